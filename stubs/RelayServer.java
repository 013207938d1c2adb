/*
 * Stand-in for the kopiermaschine server AND the paired mobile device, for trying and testing the
 * desktop program on this machine. It is not part of the program.
 *
 * Start: java stubs/RelayServer.java PORT   (listens on 127.0.0.1 only, state in memory)
 *
 * Server side, as the program's RequestManager calls it (headers client-id and device-id):
 *   GET  /api/key                the phone's public key (Base64 X.509), 404 when no phone registered
 *   POST /api/key                the desktop's public key (Base64), kept for the phone
 *   POST /api/content/other      encrypted content from the desktop, with its content-type
 *   GET  /api/content/timestamp  timestamp of the newest content from the phone, 404 when none
 *   GET  /api/content            that content, encrypted, with its content-type
 * Phone side (driven with curl, header device-id):
 *   POST /phone/register         makes the phone's RSA key pair for that device id
 *   POST /phone/content          raw bytes with a content-type: encrypted for the desktop and made
 *                                the newest content; 404 when the desktop has sent no key yet
 *   POST /phone/raw              bytes made the newest content as they are, as a phone that
 *                                encrypts for itself would send them
 *   GET  /phone/content          the newest content from the desktop, decrypted; 404 when none
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RelayServer {

	/** What the server holds for one device id. */
	static class Device {
		KeyPair phoneKeyPair;
		PublicKey desktopPublicKey;
		String toDesktopType, toDesktopBody, toDesktopTimestamp;
		String toPhoneType, toPhoneBody;
	}

	static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				respond(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		System.out.println("RelayServer listening on http://127.0.0.1:" + args[0]);
	}

	static void handle(HttpExchange exchange) throws Exception {
		String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		String deviceId = String.valueOf(exchange.getRequestHeaders().getFirst("device-id"));
		String contentType = exchange.getRequestHeaders().getFirst("content-type");
		byte[] body = exchange.getRequestBody().readAllBytes();
		Device device = DEVICES.computeIfAbsent(deviceId, id -> new Device());
		synchronized (device) {
			switch (route) {
				case "GET /api/key":
					if (device.phoneKeyPair == null) {
						respond(exchange, 404, "text/plain", new byte[0]);
					} else {
						respond(exchange, 200, "text/plain", Base64.getEncoder().encode(device.phoneKeyPair.getPublic().getEncoded()));
					}
					return;
				case "POST /api/key":
					byte[] keyBytes = Base64.getDecoder().decode(new String(body, StandardCharsets.UTF_8).trim());
					device.desktopPublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
					respond(exchange, 200, "text/plain", new byte[0]);
					return;
				case "POST /api/content/other":
					device.toPhoneType = contentType;
					device.toPhoneBody = new String(body, StandardCharsets.UTF_8);
					respond(exchange, 200, "text/plain", new byte[0]);
					return;
				case "GET /api/content/timestamp":
					if (device.toDesktopTimestamp == null) {
						respond(exchange, 404, "text/plain", new byte[0]);
					} else {
						respond(exchange, 200, "text/plain", device.toDesktopTimestamp.getBytes(StandardCharsets.UTF_8));
					}
					return;
				case "GET /api/content":
					if (device.toDesktopBody == null) {
						respond(exchange, 404, "text/plain", new byte[0]);
					} else {
						respond(exchange, 200, device.toDesktopType, device.toDesktopBody.getBytes(StandardCharsets.UTF_8));
					}
					return;
				case "POST /phone/register":
					KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
					keyPairGenerator.initialize(2048);
					device.phoneKeyPair = keyPairGenerator.generateKeyPair();
					respond(exchange, 200, "text/plain", ("registered " + deviceId + "\n").getBytes(StandardCharsets.UTF_8));
					return;
				case "POST /phone/content":
				case "POST /phone/raw":
					boolean raw = route.endsWith("/raw");
					if (!raw && device.desktopPublicKey == null) {
						respond(exchange, 404, "text/plain", "desktop has sent no key yet\n".getBytes(StandardCharsets.UTF_8));
						return;
					}
					device.toDesktopType = contentType == null ? "text/plain" : contentType;
					device.toDesktopBody = raw ? new String(body, StandardCharsets.UTF_8) : encrypt(device.desktopPublicKey, body);
					device.toDesktopTimestamp = Instant.now().toString();
					respond(exchange, 200, "text/plain", (device.toDesktopTimestamp + "\n").getBytes(StandardCharsets.UTF_8));
					return;
				case "GET /phone/content":
					if (device.toPhoneBody == null || device.phoneKeyPair == null) {
						respond(exchange, 404, "text/plain", new byte[0]);
					} else {
						respond(exchange, 200, device.toPhoneType, decrypt(device.phoneKeyPair, device.toPhoneBody));
					}
					return;
				default:
					respond(exchange, 404, "text/plain", new byte[0]);
			}
		}
	}

	static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().set("content-type", contentType);
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** AES key from password and salt: PBKDF2WithHmacSHA1, 8192 rounds, 256 bits. */
	static SecretKey aesKey(String password, byte[] salt) throws Exception {
		PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 8192, 256);
		return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec).getEncoded(), "AES");
	}

	/** Wire format: Base64(RSA(password|Base64(salt)|Base64(iv)))|Base64(AES(content)). */
	static String encrypt(PublicKey publicKey, byte[] content) throws Exception {
		String password = UUID.randomUUID().toString().replace("-", "");
		byte[] salt = new byte[8];
		byte[] iv = new byte[16];
		SecureRandom random = new SecureRandom();
		random.nextBytes(salt);
		random.nextBytes(iv);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, aesKey(password, salt), new IvParameterSpec(iv));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, publicKey);
		Base64.Encoder b64 = Base64.getEncoder();
		String passwordSaltIv = password + "|" + b64.encodeToString(salt) + "|" + b64.encodeToString(iv);
		return b64.encodeToString(rsa.doFinal(passwordSaltIv.getBytes(StandardCharsets.UTF_8))) + "|" + b64.encodeToString(aes.doFinal(content));
	}

	static byte[] decrypt(KeyPair keyPair, String wire) throws Exception {
		Base64.Decoder b64 = Base64.getDecoder();
		String[] parts = wire.split("\\|");
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
		String[] passwordSaltIv = new String(rsa.doFinal(b64.decode(parts[0])), StandardCharsets.UTF_8).split("\\|");
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, aesKey(passwordSaltIv[0], b64.decode(passwordSaltIv[1])), new IvParameterSpec(b64.decode(passwordSaltIv[2])));
		return aes.doFinal(b64.decode(parts[1]));
	}
}
