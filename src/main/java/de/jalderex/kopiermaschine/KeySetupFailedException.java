/*
 * Checked exception raised when keys cannot be created, exchanged, parsed or saved to the config
 * file.
 */
package de.jalderex.kopiermaschine;

public class KeySetupFailedException extends Exception {
	
	public KeySetupFailedException() {
		super();
	}
	
	public KeySetupFailedException(String message) {
		super(message);
	}
	
	public KeySetupFailedException(String message, Throwable cause) {
		super(message, cause);
	}

}
