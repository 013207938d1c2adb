/*
 * Runs the program end to end as child JVMs against one RelayServer process, started once before
 * all tests on a free loopback port. Each Program gets its own temporary directory and a fixed
 * stdin, and a reader thread collects its output, which tests poll for expected lines. The request
 * method plays the phone side through the /phone routes, while the program reaches the /api
 * routes. After each test, every process started is destroyed, so no program keeps polling the
 * relay into the next test.
 */
package de.jalderex.kopiermaschine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the program as a user does, in a child JVM, against stubs/RelayServer.java on a free
 * loopback port, and uses the clipboard of the same display (run under xvfb-run).
 */
public class MainTest {
	
	private static Process relay;
	private static String relayUrl;
	private Program program;
	/**
	 * Holds every child program, including ones not stored in program, so stopPrograms can end
	 * them all.
	 */
	private final List<Process> started = new ArrayList<>();
	
	/** A started program and everything it has printed so far. */
	private class Program {
		final Process process;
		final Path dir;
		/**
		 * A StringBuffer because the reader thread appends while the test thread searches it.
		 */
		final StringBuffer output = new StringBuffer();
		
		Program(Path dir, String input) throws IOException {
			this.dir = dir;
			// The test JVM's own java binary and classpath make Main resolvable. With the working
			// directory and user.home both set to dir, the config file and the Downloads folder
			// the tests inspect are inside it.
			ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"-cp", System.getProperty("java.class.path"),
					"-Dkopiermaschine.serverUrl=" + relayUrl + "/api",
					"-Duser.home=" + dir,
					Main.class.getName());
			// Merges stderr into the same stream, so error messages can be awaited too.
			builder.directory(dir.toFile()).redirectErrorStream(true);
			process = builder.start();
			started.add(process);
			// Drains output continuously so a full pipe cannot stall the child. Each byte becomes
			// one char, so "ü" (two UTF-8 bytes) shows up as two chars; awaited texts are ASCII.
			Thread reader = new Thread(() -> {
				try (InputStream in = process.getInputStream()) {
					int b;
					while ((b = in.read()) != -1) {
						output.append((char) b);
					}
				} catch (IOException e) {
					// process ended
				}
			});
			// A daemon thread does not keep the test JVM alive.
			reader.setDaemon(true);
			reader.start();
			// Input is written in full and then closed, so the program sees end of input right
			// after it; with "" it sees end of input at once.
			process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
			process.getOutputStream().close();
		}
		
		/** Waits up to 20 seconds for the text to be printed. */
		void await(String text) throws InterruptedException {
			// At most 200 sleeps of 100 ms, that is 20 seconds; it checks before sleeping, so text
			// already printed returns at once.
			for (int i = 0; i < 200 && output.indexOf(text) < 0; i++) {
				Thread.sleep(100);
			}
			assertTrue(output.indexOf(text) >= 0, "expected [" + text + "] in:\n" + output);
		}
		
		int exitCode() throws InterruptedException {
			// A timeout fails here with the output shown, instead of exitValue throwing on a
			// running process.
			assertTrue(process.waitFor(20, TimeUnit.SECONDS), "still running:\n" + output);
			return process.exitValue();
		}
	}
	
	@BeforeAll
	static void startRelay() throws Exception {
		int port;
		// Port 0 lets the OS pick a free port; the socket is closed so RelayServer can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		relayUrl = "http://127.0.0.1:" + port;
		// The java launcher runs the single source file directly; inheritIO puts its output in the
		// test log.
		relay = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RelayServer.java", String.valueOf(port))
				.inheritIO().start();
		// Up to 300 tries of 100 ms. Any HTTP answer means it is listening, since request returns
		// null on 404 rather than throwing; only connection errors cause a retry.
		for (int i = 0; i < 300; i++) {
			try {
				request("GET", "/api/content/timestamp", "none", null, null);
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("RelayServer did not start");
	}
	
	@AfterAll
	static void stopRelay() {
		relay.destroy();
	}
	
	@AfterEach
	void stopPrograms() throws InterruptedException {
		for (Process process : started) {
			process.destroy();
			// Waits, so the next start does not overlap a dying process on the same directory or
			// device id.
			process.waitFor(10, TimeUnit.SECONDS);
		}
		started.clear();
	}
	
	/** Sends one request to the stand-in; answers the body, or null on any status but 200. */
	private static byte[] request(String method, String path, String deviceId, String contentType, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(relayUrl + path).openConnection();
		connection.setRequestMethod(method);
		// Always sent; RelayServer keys its state by this header.
		connection.setRequestProperty("device-id", deviceId);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("content-type", contentType);
			connection.getOutputStream().write(body);
		}
		// getResponseCode sends the request; any status other than 200, such as a 404 for no
		// content, yields null.
		if (connection.getResponseCode() != 200) {
			return null;
		}
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}
	
	/** Registers a phone for the device id and pairs a newly started program with it. */
	private Program paired(String deviceId) throws Exception {
		// The phone key pair must exist before the program pairs, or fetching the phone key fails
		// as in the unregistered case.
		request("POST", "/phone/register", deviceId, null, null);
		program = new Program(Files.createTempDirectory("kopiermaschine"), deviceId + "\n");
		// Returns only once the program is polling, so later requests are seen.
		program.await("kopiermaschine is now listening");
		return program;
	}
	
	private static Properties config(Path dir) throws IOException {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(dir.resolve(Main.CONFIG_FILENAME).toFile())) {
			properties.load(in);
		}
		return properties;
	}
	
	@Test
	void pairsOnceThenStartsFromSavedConfig() throws Exception {
		Path dir = paired("desk-pair").dir;
		program.await("Setup is complete!");
		Properties properties = config(dir);
		assertEquals("desk-pair", properties.getProperty(Main.PROPERTY_NAME_MOBILE_DEVICE_ID));
		assertFalse(properties.getProperty(Main.PROPERTY_NAME_OWN_PRIVATE_KEY, "").isEmpty());
		assertFalse(properties.getProperty(Main.PROPERTY_NAME_OTHER_PUBLIC_KEY, "").isEmpty());
		// Ends the first process so only the second one runs against the same directory.
		stopPrograms();
		
		program = new Program(dir, "");
		program.await("kopiermaschine is now listening");
		assertTrue(program.output.indexOf("Using device id [desk-pair]") >= 0, program.output.toString());
		assertFalse(program.output.indexOf("Enter the kopiermaschine device id") >= 0, program.output.toString());
		// Properties.equals compares every entry, so the second start must not rewrite the id or
		// keys.
		assertEquals(properties, config(dir));
	}
	
	@Test
	void pairingRefusesEmptyAndUnregisteredDeviceIds() throws Exception {
		Program empty = new Program(Files.createTempDirectory("kopiermaschine"), "\n");
		empty.await("This is not a valid device id");
		assertEquals(1, empty.exitCode());
		
		Program unregistered = new Program(Files.createTempDirectory("kopiermaschine"), "no-such-phone\n");
		unregistered.await("Key setup failed");
		assertEquals(1, unregistered.exitCode());
		// The entered id is saved even though key setup failed, but no private key is.
		Properties properties = config(unregistered.dir);
		assertEquals("no-such-phone", properties.getProperty(Main.PROPERTY_NAME_MOBILE_DEVICE_ID));
		assertEquals(null, properties.getProperty(Main.PROPERTY_NAME_OWN_PRIVATE_KEY));
	}
	
	@Test
	void sendsCopiedTextAndImageWithAlpha() throws Exception {
		paired("desk-send");
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		String text = "Grüße vom Desktop";
		clipboard.setContents(new StringSelection(text), null);
		// "Grüße vom Desktop" is 17 chars but 19 UTF-8 bytes, since ü and ß take two each.
		program.await("Copied " + text.getBytes(StandardCharsets.UTF_8).length + " bytes of text/plain");
		// RelayServer decrypts with the phone's private key, so a match shows the program
		// encrypted for the registered phone.
		assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), request("GET", "/phone/content", "desk-send", null, null));
		
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
		// Alpha 0x80 makes one pixel half transparent; the program must still send a non-empty
		// JPEG.
		image.setRGB(3, 4, 0x80ff0000);
		clipboard.setContents(new TransferableImage(image), null);
		program.await("bytes of image/jpeg");
		assertFalse(program.output.indexOf("Copied 0 bytes") >= 0, program.output.toString());
		BufferedImage received = ImageIO.read(new ByteArrayInputStream(request("GET", "/phone/content", "desk-send", null, null)));
		assertNotNull(received);
		assertEquals(40, received.getWidth());
		assertEquals(30, received.getHeight());
		
		// 10,500,001 one-byte chars must be refused.
		clipboard.setContents(new StringSelection("x".repeat(10500001)), null);
		program.await("Content to exchange is too big");
	}
	
	@Test
	void receivesTextAndImagesAndRejectsOtherTypes() throws Exception {
		Path home = paired("desk-receive").dir;
		// Received images are saved in this folder; it is created empty so exactly one file can be
		// counted.
		Files.createDirectory(home.resolve("Downloads"));
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		// "vom Telefon" is 11 ASCII chars, so 11 bytes.
		request("POST", "/phone/content", "desk-receive", "text/plain", "vom Telefon".getBytes(StandardCharsets.UTF_8));
		program.await("Received 11 bytes of text/plain");
		assertEquals("vom Telefon", clipboard.getData(DataFlavor.stringFlavor));
		// later polls see the same timestamp and fetch nothing; the clipboard write is not sent back
		Thread.sleep(2500);
		// The first and last "Received" are at the same index only when it was printed once.
		assertEquals(program.output.indexOf("Received"), program.output.lastIndexOf("Received"), program.output.toString());
		assertFalse(program.output.indexOf("Copied") >= 0, program.output.toString());
		
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(50, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		request("POST", "/phone/content", "desk-receive", "image/png", png.toByteArray());
		program.await("Received and saved " + png.size() + " bytes of image/png");
		File[] saved = home.resolve("Downloads").toFile().listFiles();
		assertEquals(1, saved.length);
		// Saved as .jpg although PNG was sent; the pattern allows digits and hyphens after the
		// prefix.
		assertTrue(saved[0].getName().matches("kopiermaschine-[-0-9]+\\.jpg"), saved[0].getName());
		assertEquals(50, ImageIO.read(saved[0]).getWidth());
		// The received 50×20 image is also on the clipboard; getHeight(null) needs no observer for
		// a loaded image.
		assertEquals(20, ((Image) clipboard.getData(DataFlavor.imageFlavor)).getHeight(null));
		
		request("POST", "/phone/content", "desk-receive", "application/pdf", new byte[] {1, 2, 3});
		program.await("Cannot handle received content of type [application/pdf]");
		
		// a body that is not in the wire format is refused and polling goes on
		request("POST", "/phone/raw", "desk-receive", "text/plain", "ohne Trennzeichen".getBytes(StandardCharsets.UTF_8));
		program.await("Received content is not in the expected format");
		// "danach" is 6 bytes; receiving it shows the format error did not stop polling.
		request("POST", "/phone/content", "desk-receive", "text/plain", "danach".getBytes(StandardCharsets.UTF_8));
		program.await("Received 6 bytes of text/plain");
	}
	
}
