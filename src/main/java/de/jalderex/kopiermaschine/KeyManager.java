package de.jalderex.kopiermaschine;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

/**
 * Holds own private key and other public key.
 */
public class KeyManager {
	
	private PrivateKey ownPrivateKey;
	private PublicKey otherPublicKey;
	
	/**
	 * Constructor of KeyManager
	 * 
	 * @param ownPrivateKeyBytes own private key as byte array
	 * @param otherPublicKeyBytes other public key as byte array
	 * @param requestManager RequestManager to use for sending requests
	 * @throws KeySetupFailedException when any error during key setup occurs
	 */
	public KeyManager(byte[] ownPrivateKeyBytes, byte[] otherPublicKeyBytes, RequestManager requestManager) throws KeySetupFailedException {
		
		boolean saveToPropertiesFile = false;
		
		// Both keys are regenerated and exchanged when either one is missing, so a stored private
		// key is discarded if only the other public key is absent.
		if (ownPrivateKeyBytes == null || otherPublicKeyBytes == null) {
			saveToPropertiesFile = true;
			
			// receive public key from other side
			otherPublicKeyBytes = retrieveOtherPublicKey(requestManager);
			
			// generate own key pair and send public part
			try {
				KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
				keyPairGenerator.initialize(2048);
				KeyPair keyPair = keyPairGenerator.generateKeyPair();
				ownPrivateKeyBytes = keyPair.getPrivate().getEncoded();
				// The public part is sent before the config file is written, so a later read or
				// write failure leaves the server holding a key whose private part was never
				// saved.
				sendOwnPublicKey(requestManager, keyPair.getPublic().getEncoded());
			} catch (NoSuchAlgorithmException e) {
				throw new KeySetupFailedException("RSA algorithm cannot be used", e);
			}
		}
		
		// create key objects from bytes
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			// The private key must be PKCS#8 DER and the public key X.509 DER, the formats that
			// getEncoded returns for RSA keys and that the config file stores in Base64.
			ownPrivateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(ownPrivateKeyBytes));
			otherPublicKey = keyFactory.generatePublic(new X509EncodedKeySpec(otherPublicKeyBytes));
		} catch (NoSuchAlgorithmException e) {
			throw new KeySetupFailedException("RSA algorithm cannot be used", e);
		} catch (InvalidKeySpecException e) {
			throw new KeySetupFailedException("Key cannot be created from bytes", e);
		}
		
		// The file is written only after both keys have been parsed, so bytes that fail to parse
		// are never persisted.
		if (saveToPropertiesFile) {
			Properties properties = new Properties();
			
			try {
				// The file is reloaded here so that the device id, which the caller stored just
				// before, is kept when the keys are added.
				FileInputStream fis = new FileInputStream(Main.CONFIG_FILENAME);
		        properties.load(fis);
		        fis.close();
			} catch (IOException e) {
				// The underlying IOException is not passed on as the cause.
				throw new KeySetupFailedException("Error reading the config file");
			}
			
			// update properties
	        properties.setProperty(Main.PROPERTY_NAME_OWN_PRIVATE_KEY, Base64.getEncoder().encodeToString(ownPrivateKey.getEncoded()));
	        properties.setProperty(Main.PROPERTY_NAME_OTHER_PUBLIC_KEY, Base64.getEncoder().encodeToString(otherPublicKey.getEncoded()));
	        
	        // store properties
	        try {
				FileOutputStream fos = new FileOutputStream(Main.CONFIG_FILENAME);
				properties.store(fos, "");
				fos.close();
			} catch (IOException e) {
				throw new KeySetupFailedException("Error writing the config file");
			}
		}
	}
	
	/**
	 * Gets other public key from server
	 * 
	 * @param requestManager RequestManager to use for sending request
	 * @return other public key as byte array
	 * @throws KeySetupFailedException when any error occurs
	 */
	private byte[] retrieveOtherPublicKey(RequestManager requestManager) throws KeySetupFailedException {
		String base64EncodedOtherPublicKey = requestManager.retrieveOtherPublicKey();
		if (base64EncodedOtherPublicKey == null) {
			throw new KeySetupFailedException("Could not retrieve other public key");
		}
		// A value that is not valid Base64 throws IllegalArgumentException, which is not wrapped
		// in KeySetupFailedException.
		return Base64.getDecoder().decode(base64EncodedOtherPublicKey);
	}
	
	/**
	 * Sends own public key to server to store it for other side
	 * 
	 * @param requestManager RequestManager to use for sending request
	 * @param publicKeyBytes own public key as byte array
	 * @throws KeySetupFailedException when any error occurs
	 */
	private void sendOwnPublicKey(RequestManager requestManager, byte[] publicKeyBytes) throws KeySetupFailedException {
		String base64EncodedOwnPublicKey = Base64.getEncoder().encodeToString(publicKeyBytes);
		if (!requestManager.sendOwnPublicKey(base64EncodedOwnPublicKey)) {
			throw new KeySetupFailedException("Could not send own public key");
		}
	}
	
	public PrivateKey getOwnPrivateKey() {
		return ownPrivateKey;
	}
	
	public PublicKey getOtherPublicKey() {
		return otherPublicKey;
	}

}
