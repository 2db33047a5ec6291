package com.zoho.vault.exceptions;

/**
 * Checked exception that carries only a message.
 */
public class ResponseFailureException extends Exception {
	
	/**
	 * Constructs a {@code ResponseFailureException} with the specified message
	 * 
	 * @param message - the exception message
	 */
	public ResponseFailureException(String message) {
		super(message);
	}

}
