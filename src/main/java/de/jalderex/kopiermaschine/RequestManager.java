/*
 * Exchanges public keys with a server over HTTP and sends and fetches content protected by hybrid
 * encryption. The constructor prebuilds every request with the client-id and device-id headers.
 * Content is AES-CBC encrypted under a key derived with PBKDF2 from a random password and salt.
 * The password, salt and IV are joined with "|" and RSA encrypted with the other side's public
 * key. The wire format is Base64(RSA part) + "|" + Base64(AES part). setKeyManager must be called
 * before requestContent or sendContent, and every failure is printed and returned as null or
 * false.
 */
package de.jalderex.kopiermaschine;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RequestManager {

    /**
     * One client is shared by every call, so its connection pool and threads are reused across
     * requests.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    /**
     * GET requests are built once and replayed unchanged, while the POST targets keep builders
     * because their body differs on each call.
     */
    private final Request keyRetrieveRequest;
    private final Request.Builder keySendRequestBuilder;
    private final Request contentRequest;
    private final Request contentTimestampRequest;
    private final Request.Builder sendContentRequestBuilder;

    /**
     * Stays null until setKeyManager runs, and requestContent and sendContent dereference it
     * without a check.
     */
    private KeyManager keyManager;

    /**
     * Each URL is serverUrl and the path concatenated as given, with no separator added, so one of
     * the two must supply the slash.
     */
    public RequestManager(String serverUrl, String clientId, String deviceId,
                          String serverPathKeyExchange, String serverPathContent, String serverPathContentTimestamp, String serverPathSendContent) {
        this.keyRetrieveRequest = new Request.Builder()
                .url(serverUrl + serverPathKeyExchange)
                .header("client-id", clientId)
                .header("device-id", deviceId)
                .build();
        this.keySendRequestBuilder = new Request.Builder()
                .url(serverUrl + serverPathKeyExchange)
                .header("client-id", clientId)
                .header("device-id", deviceId);
        this.contentRequest = new Request.Builder()
                .url(serverUrl + serverPathContent)
                .header("client-id", clientId)
                .header("device-id", deviceId)
                .build();
        this.contentTimestampRequest = new Request.Builder()
                .url(serverUrl + serverPathContentTimestamp)
                .header("client-id", clientId)
                .header("device-id", deviceId)
                .build();
        this.sendContentRequestBuilder = new Request.Builder()
                .url(serverUrl + serverPathSendContent)
                .header("client-id", clientId)
                .header("device-id", deviceId);
    }

    public void setKeyManager(KeyManager keyManager) {
        this.keyManager = keyManager;
    }

    /**
     * Fetches the other side's key as text, returning null for a non-2xx status, an empty body or
     * an I/O error.
     */
    public String retrieveOtherPublicKey() {
        try {
            Response response = httpClient.newCall(keyRetrieveRequest).execute();

            if (!response.isSuccessful()) {
                response.close();
                return null;
            }

            // string() reads the whole body and closes the response.
            String base64KeyBytes = response.body().string();

            if (base64KeyBytes == null || base64KeyBytes.equals("")) {
                return null;
            }

            return base64KeyBytes;
        } catch (IOException e) {
            System.out.println("Error calling kopiermaschine server for other public key");
        }

        return null;
    }

    /**
     * Posts the caller's Base64 key as text/plain on the shared builder; method() replaces the
     * body set by any earlier call.
     */
    public boolean sendOwnPublicKey(String base64KeyBytes) {
        try {
            Request keySendRequest = keySendRequestBuilder
                    .method("POST", RequestBody.create(base64KeyBytes, MediaType.get("text/plain")))
                    .build();

            Response response = httpClient.newCall(keySendRequest).execute();
            // Only the status is needed, so the body is released at once.
            response.close();

            // The status code is kept on the Response object, so reading it after close() still
            // works.
            if (response.isSuccessful()) {
                return true;
            }

            return false;
        } catch (IOException e) {
            System.out.println("Error sending own public key to kopiermaschine server");
        }

        return false;
    }

    /**
     * Same pattern as retrieveOtherPublicKey, but aimed at the timestamp path; the text is
     * returned as received.
     */
    public String requestContentTimestamp() {
        try {
            Response response = httpClient.newCall(contentTimestampRequest).execute();

            if (!response.isSuccessful()) {
                response.close();
                return null;
            }

            String timestamp = response.body().string();

            if (timestamp == null || timestamp.equals("")) {
                return null;
            }

            return timestamp;
        } catch (IOException e) {
            System.out.println("Error calling kopiermaschine server for content timestamp");
        }

        return null;
    }

    /**
     * Downloads the body, splits it, RSA-decrypts the password, salt and IV with the own private
     * key, derives the AES key and decrypts the content.
     */
    public RequestResult requestContent() {
        String contentType;
        byte[] rsaEncryptedAesPasswordSaltIv;
        byte[] aesEncryptedContent;

        try {
            Response response = httpClient.newCall(contentRequest).execute();

            if (!response.isSuccessful()) {
                response.close();
                return null;
            }

            // Falls back to text/plain when the header is missing or empty.
            contentType = "text/plain";

            if (response.header("content-type") != null && !response.header("content-type").equals("")) {
                contentType = response.header("content-type");
            }

            // | as split character
            String responseBody = new String(response.body().bytes());

            // The split uses the first "|", which cannot occur inside Base64 text, so "A|B"
            // decodes A as the RSA part and B as the AES part.
            rsaEncryptedAesPasswordSaltIv = Base64.getDecoder().decode(responseBody.substring(0, responseBody.indexOf("|")));
            aesEncryptedContent = Base64.getDecoder().decode(responseBody.substring(responseBody.indexOf("|") + 1));
        } catch (IOException e) {
            System.out.println("Error calling kopiermaschine server for content");
            return null;
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            // no | in the body, or a part that is not Base64
            System.out.println("Received content is not in the expected format");
            return null;
        }

        byte[] content;

        try {
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // The sender encrypted with this side's public key, so only the matching private key
            // opens the password, salt and IV.
            rsaCipher.init(Cipher.DECRYPT_MODE, keyManager.getOwnPrivateKey());

            // | as split character
            String aesPasswordSaltIv = new String(rsaCipher.doFinal(rsaEncryptedAesPasswordSaltIv));

            // The layout is password, first "|", salt, last "|", IV, so "p|S|I" gives password "p"
            // and decodes salt from "S" and IV from "I".
            String password = aesPasswordSaltIv.substring(0, aesPasswordSaltIv.indexOf("|"));
            byte[] salt = Base64.getDecoder().decode(aesPasswordSaltIv.substring(aesPasswordSaltIv.indexOf("|") + 1, aesPasswordSaltIv.lastIndexOf("|")));
            byte[] iv = Base64.getDecoder().decode(aesPasswordSaltIv.substring(aesPasswordSaltIv.lastIndexOf("|") + 1));

            // The 8192 iterations, 256-bit length and PBKDF2WithHmacSHA1 must match sendContent.
            // Otherwise the key differs, and the padding check usually throws BadPaddingException,
            // giving null.
            KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 8192, 256);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            SecretKey secretKey = new SecretKeySpec(secretKeyFactory.generateSecret(keySpec).getEncoded(), "AES");

            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

            content = aesCipher.doFinal(aesEncryptedContent);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidKeySpecException | InvalidAlgorithmParameterException e) {
            System.out.println("Could not decrypt received content");
            return null;
        }

        return new RequestResult(contentType, content);
    }

    /**
     * Encrypts content for the other side and posts it, returning true only on a 2xx status.
     */
    public boolean sendContent(String contentType, byte[] content) {
        byte[] encryptedContent;

        try {
            // A UUID without dashes is 32 hex characters and never contains "|", so the receiver's
            // split stays unambiguous.
            String randomPassword = UUID.randomUUID().toString().replaceAll("-", "");
            byte[] randomSalt = new byte[8];
            new SecureRandom().nextBytes(randomSalt);

            // These parameters mirror requestContent, which re-derives the same key from the
            // password and salt it receives.
            KeySpec keySpec = new PBEKeySpec(randomPassword.toCharArray(), randomSalt, 8192, 256);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            SecretKey secretKey = new SecretKeySpec(secretKeyFactory.generateSecret(keySpec).getEncoded(), "AES");

            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // No IV is passed, so the provider generates a random one, which is read back so it
            // can travel to the receiver.
            aesCipher.init(Cipher.ENCRYPT_MODE, secretKey);
            AlgorithmParameters algorithmParameters = aesCipher.getParameters();
            byte[] iv = algorithmParameters.getParameterSpec(IvParameterSpec.class).getIV();

            byte[] aesEncryptedContent = aesCipher.doFinal(content);

            // | as split character
            String aesPasswordSaltIv = randomPassword + "|" + Base64.getEncoder().encodeToString(randomSalt)
                    + "|" + Base64.getEncoder().encodeToString(iv);

            // The RSA plaintext is 32 password characters, "|", 12 Base64 characters for the
            // 8-byte salt, "|" and 24 for the 16-byte IV. That makes 70 bytes, well within one
            // PKCS#1 block.
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.ENCRYPT_MODE, keyManager.getOtherPublicKey());
            byte[] rsaEncryptedAesPasswordSaltIv = rsaCipher.doFinal(aesPasswordSaltIv.getBytes());

            // This builds the same "RSA part|AES part" text that requestContent splits on its
            // first "|".
            encryptedContent = (Base64.getEncoder().encodeToString(rsaEncryptedAesPasswordSaltIv)
                + "|" + Base64.getEncoder().encodeToString(aesEncryptedContent)).getBytes();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | InvalidKeySpecException | InvalidParameterSpecException e) {
            System.out.println("Could not encrypt content to send - " + e.getClass().getName());
            return false;
        }

        try {
            // The content type is sent unencrypted as a header, and requestContent reads it back
            // from the response header. On the reused builder, header() and method() replace the
            // values from the previous call.
            Request sendContentRequest = sendContentRequestBuilder
                    .header("content-type", contentType)
                    .method("POST", RequestBody.create(encryptedContent))
                    .build();

            Response response = httpClient.newCall(sendContentRequest).execute();
            // Only the status is needed, so the body is released at once.
            response.close();

            if (response.isSuccessful()) {
                return true;
            }

            return false;
        } catch (IOException e) {
            System.out.println("Error while sending content");
            return false;
        }
    }

    /**
     * Pairs the content type with the decrypted bytes. As an inner class, each instance also holds
     * a reference to its RequestManager.
     */
    public class RequestResult {
        private final String contentType;
        private final byte[] content;

        public RequestResult(String contentType, byte[] content) {
            this.contentType = contentType;
            this.content = content;
        }

        public String getContentType() {
            return contentType;
        }

        /**
         * Returns the stored array itself, so changes made by the caller show through later calls.
         */
        public byte[] getContent() {
            return content;
        }
    }
}
