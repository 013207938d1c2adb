/*
 * Runs a console program that keeps the system clipboard in step with a mobile device through a
 * server. At startup it reads the config file. It either reuses a stored device id and keys or
 * asks for an id and runs a fresh key exchange, then links a RequestManager to a KeyManager. A
 * FlavorListener sends each local copy of text or a JPEG-encoded image, and re-inserts the content
 * with an extra marker flavor so that its own write is skipped. A self-rescheduling timer task
 * polls a content timestamp and, when it changes, fetches the content and places it on the
 * clipboard with the listener detached.
 */
package de.jalderex.kopiermaschine;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;

public class Main {
	
	/**
	 * Properties file in the working directory; KeyManager also reads and rewrites it after a
	 * fresh key exchange.
	 */
	protected static final String CONFIG_FILENAME = "kopiermaschine-config.txt";
	protected static final String PROPERTY_NAME_MOBILE_DEVICE_ID = "MOBILE_DEVICE_ID";
	protected static final String PROPERTY_NAME_OWN_PRIVATE_KEY = "OWN_PRIVATE_KEY";
	protected static final String PROPERTY_NAME_OTHER_PUBLIC_KEY = "OTHER_PUBLIC_KEY";
	
	/**
	 * Can be overridden with the system property kopiermaschine.serverUrl; the paths below are
	 * passed to RequestManager in this order.
	 */
	private static final String SERVER_URL = System.getProperty("kopiermaschine.serverUrl", "https://api-server.example/api");
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String SERVER_PATH_KEY_EXCHANGE = "/key";
	private static final String SERVER_PATH_CONTENT = "/content";
	private static final String SERVER_PATH_CONTENT_TIMESTAMP = "/content/timestamp";
	private static final String SERVER_PATH_SEND_CONTENT = "/content/other";
	
	/**
	 * Representation class of the fake data flavor appended to clipboard data list
	 */
	private static final class DATA_FLAVOR_CLASS {}
	/**
	 * Unique name of fake data flavor
	 */
	private static final String DATA_FLAVOR_NAME = "kopiermaschine fake data flavor";
	/**
	 * Fake data flavor to be appended to clipboard data list
	 */
	private static final DataFlavor DATA_FLAVOR = new DataFlavor(DATA_FLAVOR_CLASS.class, DATA_FLAVOR_NAME);

	public static void main(String[] args) {
		new Main();
	}
	
	/**
	 * Written and read by the timer thread; null makes the next non-null timestamp trigger a
	 * fetch, because equals(null) is false.
	 */
	private volatile String lastTimestamp;
	private Timer timer;
	private RequestManager requestManager;
	
	private Clipboard clipboard;
	/**
	 * Kept in a field so the timer task can remove and re-add this same listener around its own
	 * clipboard writes.
	 */
	private FlavorListener flavorListener;
	
	public Main() {
		System.out.println("kopiermaschine is starting ...");
		
		// check for existing config
		File propertiesFile = new File(CONFIG_FILENAME);
		
		Properties properties = new Properties();
		
		String mobileDeviceId = "";
		byte[] ownPrivateKeyBytes = null;
		byte[] otherPublicKeyBytes = null;
		
		try {
			// createNewFile leaves an existing file untouched, so the load below also works on a
			// first run when no file exists yet.
			propertiesFile.createNewFile();
			
			// load or create properties
			FileInputStream fis = new FileInputStream(CONFIG_FILENAME);
	        properties.load(fis);
	        fis.close();
	        
	        // All three entries must be present and non-empty; otherwise mobileDeviceId stays ""
	        // and the setup branch runs, ignoring any partial key entries.
	        if (properties.getProperty(PROPERTY_NAME_MOBILE_DEVICE_ID) != null && !properties.getProperty(PROPERTY_NAME_MOBILE_DEVICE_ID).equals("")
					&& properties.getProperty(PROPERTY_NAME_OWN_PRIVATE_KEY) != null && !properties.getProperty(PROPERTY_NAME_OWN_PRIVATE_KEY).equals("")
					&& properties.getProperty(PROPERTY_NAME_OTHER_PUBLIC_KEY) != null && !properties.getProperty(PROPERTY_NAME_OTHER_PUBLIC_KEY).equals("")) {
	        	
	        	mobileDeviceId = properties.getProperty(PROPERTY_NAME_MOBILE_DEVICE_ID);
	        	ownPrivateKeyBytes = Base64.getDecoder().decode(properties.getProperty(PROPERTY_NAME_OWN_PRIVATE_KEY));
				otherPublicKeyBytes = Base64.getDecoder().decode(properties.getProperty(PROPERTY_NAME_OTHER_PUBLIC_KEY));
	        }
		} catch (IOException e) {
			System.out.println("Error reading the config file");
			e.printStackTrace();
			System.exit(1);
		}
		
		if (!mobileDeviceId.equals("")) {
			System.out.println("\nUsing device id [" + mobileDeviceId + "]");
			
			// create client to be used for sending requests
			requestManager = new RequestManager(SERVER_URL, CLIENT_ID, mobileDeviceId, SERVER_PATH_KEY_EXCHANGE, SERVER_PATH_CONTENT, SERVER_PATH_CONTENT_TIMESTAMP, SERVER_PATH_SEND_CONTENT);
			
			// create key manager from stored keys
			try {
				// Both arrays are non-null here, so KeyManager only parses the stored keys and
				// sends no requests.
				KeyManager keyManager = new KeyManager(ownPrivateKeyBytes, otherPublicKeyBytes, requestManager);
				requestManager.setKeyManager(keyManager);
			} catch (KeySetupFailedException e) {
				System.out.println("Key setup failed");
				e.printStackTrace();
				System.exit(1);
			}
			
		} else {
			// prompt for device id
			System.out.println("\nEnter the kopiermaschine device id from your mobile device here:");
			System.out.print("\n> ");
			Scanner scanner = new Scanner(System.in);
			// Only a completely empty line is rejected below; surrounding spaces are kept as part
			// of the id.
			mobileDeviceId = scanner.nextLine();
			
			// validate device id
			if (mobileDeviceId.equals("")) {
				System.out.println("This is not a valid device id");
				System.exit(1);
			}
			
			// save device id
			properties.setProperty(PROPERTY_NAME_MOBILE_DEVICE_ID, mobileDeviceId);
	        
	        // store properties
	        try {
				// The loaded properties are stored again with the device id added, so existing
				// entries survive; KeyManager later reloads this file and adds both keys.
				FileOutputStream fos = new FileOutputStream(CONFIG_FILENAME);
				properties.store(fos, "");
				fos.close();
			} catch (IOException e) {
				System.out.println("Error writing the config file");
				e.printStackTrace();
				System.exit(1);
			}
			
			// create new RequestManager to be used for sending requests
			requestManager = new RequestManager(SERVER_URL, CLIENT_ID, mobileDeviceId, SERVER_PATH_KEY_EXCHANGE, SERVER_PATH_CONTENT, SERVER_PATH_CONTENT_TIMESTAMP, SERVER_PATH_SEND_CONTENT);
			
			// create key pair
			try {
				// Null arrays make KeyManager fetch the other public key, generate a 2048-bit RSA
				// pair, upload its public part and save both keys to the config file.
				KeyManager keyManager = new KeyManager(null, null, requestManager);
				requestManager.setKeyManager(keyManager);
			} catch (KeySetupFailedException e) {
				System.out.println("Key setup failed");
				e.printStackTrace();
				System.exit(1);
			}
			
			System.out.println("\nSetup is complete!");
		}
		
		clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		// create flavor listener to react on copied content
		flavorListener = event -> {
			// suppress error messages of getContents by discarding the error stream
			PrintStream errStream = System.err;
			// System.err is replaced process-wide, so output from other threads during this short
			// window is discarded as well.
			System.setErr(new PrintStream(new OutputStream() {
			    public void write(int b) {
			    	// do nothing
			    }
			}));
			
			// retrieve copied data
			Transferable transferable = clipboard.getContents(null);
			
			// reenable error stream
			System.setErr(errStream);
			
			// check if anything could be retrieved from clipboard
			if (transferable == null) {
				System.out.println("Cannot read copied data from clipboard");
				return;
			}
			
			// The wrapper set below carries DATA_FLAVOR, so a listener event caused by that
			// setContents call ends here instead of sending the same content again.
			if (transferable.isDataFlavorSupported(DATA_FLAVOR)) {
				// do not work recursively when own data is received again
				return;
			}
			
			// prepare modified list of supported data flavors
			DataFlavor[] flavors = transferable.getTransferDataFlavors();
			// Example: a clipboard offering 2 flavors gives an array of 3, with DATA_FLAVOR at
			// index 2.
			DataFlavor[] extendedDataFlavors = new DataFlavor[flavors.length + 1];
			for (int i = 0; i < flavors.length; i++) {
				extendedDataFlavors[i] = flavors[i];
			}
			extendedDataFlavors[flavors.length] = DATA_FLAVOR;
			
			// Delegates to the original transferable for every flavor except the marker, which is
			// matched by its human-presentable name rather than by DataFlavor equality.
			Transferable wrappedTransferable = new Transferable() {
				
				/**
				 * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
				 */
				@Override
				public DataFlavor[] getTransferDataFlavors() {
					return extendedDataFlavors;
				}
				
				/**
				 * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
				 */
				@Override
				public boolean isDataFlavorSupported(DataFlavor flavor) {
					// check if supported
					if (DATA_FLAVOR_NAME.equals(flavor.getHumanPresentableName())) {
						return true;
					}
					return transferable.isDataFlavorSupported(flavor);
				}
				
				/**
				 * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
				 */
				@Override
				public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
					// return content
					if (DATA_FLAVOR_NAME.equals(flavor.getHumanPresentableName())) {
						return new DATA_FLAVOR_CLASS();
					}
					return transferable.getTransferData(flavor);
				}
				
			};
			
			// put wrapped transferable in clipboard again, to make additional flavor available
			clipboard.setContents(wrappedTransferable, null);
			
			String contentTypeToExchange = null;
			byte[] bytesToExchange = null;
			
			// Text is checked first, so content offering both text and image flavors is sent as
			// text.
			if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				contentTypeToExchange = "text/plain";
				
				// get source data
				try {
					String content = (String) transferable.getTransferData(DataFlavor.stringFlavor);
					bytesToExchange = content.getBytes("UTF-8");
				} catch (UnsupportedFlavorException | IOException e) {
					System.out.println("Error while reading copied string data from clipboard");
				}
			} else if (transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
				contentTypeToExchange = "image/jpeg";
				
				// get source data
				try {
					BufferedImage copiedImage = (BufferedImage) transferable.getTransferData(DataFlavor.imageFlavor);
					// Redrawing into a TYPE_INT_RGB image drops any transparency before the image
					// is handed to the JPEG writer.
					BufferedImage content = new BufferedImage(copiedImage.getWidth(), copiedImage.getHeight(), BufferedImage.TYPE_INT_RGB);
					content.getGraphics().drawImage(copiedImage, 0, 0, null);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ImageIO.write(content, "jpeg", baos);
					bytesToExchange = baos.toByteArray();
					baos.close();
				} catch (UnsupportedFlavorException | IOException e) {
					System.out.println("Error while reading copied image data from clipboard");
				}
			} else {
				System.out.println("Unsupported format of copied data");
			}
			
			// Null covers unsupported formats and read errors; content larger than 10,500,000
			// bytes is not sent.
			if (bytesToExchange == null) {
				// nothing to send
				return;
			} else if (bytesToExchange.length > 10500000) {
				// upper limit for content size
				System.out.println("Content to exchange is too big");
				return;
			}
			
			// send copied content
			if (requestManager.sendContent(contentTypeToExchange, bytesToExchange)) {
				System.out.println("Copied " + bytesToExchange.length + " bytes of " + contentTypeToExchange);
			} else {
				System.out.println("Could not send copied content");
			}
		};
		clipboard.addFlavorListener(flavorListener);
		
		// poll for new content via timer
		timer = new Timer();
		// A one-shot schedule; each ContentRequester schedules the next, so polls never overlap
		// and each delay counts from the end of the previous run.
		timer.schedule(new ContentRequester(), 1000);
		
		System.out.println("\nkopiermaschine is now listening to new copied data ...\n");
	}
	
	
	/**
	 * Checks the server for new content: a changed timestamp triggers one content fetch, and each
	 * path that returns normally schedules a new task one second later.
	 */
	private class ContentRequester extends TimerTask {
		
		@Override
		public void run() {
			String timestamp;
			
			// request timestamp
			timestamp = requestManager.requestContentTimestamp();
			// A failed timestamp request clears lastTimestamp, so the next successful request
			// triggers a fetch even if its timestamp is unchanged.
			if (timestamp == null) {
				lastTimestamp = null;
				timer.schedule(new ContentRequester(), 1000);
				return;
			} else if (timestamp.equals(lastTimestamp)) {
				timer.schedule(new ContentRequester(), 1000);
				return;
			}
			// Set before fetching, so if this fetch fails, it is not retried until the server
			// reports a different timestamp.
			lastTimestamp = timestamp;
			
			// request content
			RequestManager.RequestResult requestResult = requestManager.requestContent();
			if (requestResult == null) {
				timer.schedule(new ContentRequester(), 1000);
				return;
			}
			
			// The bytes are decoded as UTF-8 regardless of any charset given in the content type.
			if (requestResult.getContentType().startsWith("text/")) {
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				
				// create copyable string
				String textForClipboard;
				try {
					textForClipboard = new String(requestResult.getContent(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					System.out.println("Could not use UTF-8 encoding");
					timer.schedule(new ContentRequester(), 1000);
					return;
				}
				
				// replace existing clipboard content with retrieved text
				clipboard.removeFlavorListener(flavorListener);
				clipboard.setContents(new StringSelection(textForClipboard), null);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					System.out.println("Interrupted while waiting for insertion to clipboard");
				}
				clipboard.addFlavorListener(flavorListener);
				System.out.println("Received " + requestResult.getContent().length + " bytes of " + requestResult.getContentType());
			} else if (requestResult.getContentType().startsWith("image/")) {
				// create copyable image
				BufferedImage bufferedImage;
				try {
					BufferedImage bufferedImageTemp = ImageIO.read(new ByteArrayInputStream(requestResult.getContent()));
					// ImageIO.read returns null when no registered reader understands the bytes;
					// that case joins the IOException path.
					if (bufferedImageTemp == null) {
						// no reader available for the received data
						throw new IOException("Received image data cannot be decoded");
					}
					bufferedImage = new BufferedImage(bufferedImageTemp.getWidth(), bufferedImageTemp.getHeight(), BufferedImage.TYPE_INT_RGB);
					bufferedImage.getGraphics().drawImage(bufferedImageTemp, 0, 0, null);
				} catch (IOException e) {
					System.out.println("Cannot work with received image data of type [" + requestResult.getContentType() + "]");
					timer.schedule(new ContentRequester(), 1000);
					return;
				}
				
				// save image as file
				boolean saved = false;
				String homeDir = System.getProperty("user.home");
				if (homeDir != null && !homeDir.equals("")) {
					// The millisecond timestamp keeps file names distinct; the file is always
					// written as JPEG, whatever the received image type.
					String newImageFilename = homeDir + "/Downloads/" + "kopiermaschine-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(new Date()) + ".jpg";
					try {
						ImageIO.write(bufferedImage, "jpeg", new File(newImageFilename));
						saved = true;
					} catch (IOException e) {
						System.out.println("Cannot save received image to downloads folder");
					}
				} else {
					System.out.println("Cannot get user home directory, so cannot save received image to file");
				}
				
				// replace existing clipboard content with retrieved image
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				// The same detach, write, wait and reattach sequence as for text; the image is
				// placed on the clipboard even when saving the file failed.
				clipboard.removeFlavorListener(flavorListener);
				clipboard.setContents(new TransferableImage(bufferedImage), null);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					System.out.println("Interrupted while waiting for insertion to clipboard");
				}
				clipboard.addFlavorListener(flavorListener);
				// The byte count is that of the received data, not of the re-encoded JPEG file.
				System.out.println("Received " + (saved?"and saved ":"") + requestResult.getContent().length + " bytes of " + requestResult.getContentType());
			} else {
				System.out.println("Cannot handle received content of type [" + requestResult.getContentType() + "]");
			}
			
			// schedule next request
			timer.schedule(new ContentRequester(), 1000);
		}
		
	}
	
}
