package com.zoho.vault.exceptions;

/**
 * Checked exception that carries only a message.
 */
public class StatusCode500Exception extends Exception {
	
	/**
	 * Constructs a {@code StatusCode500Exception} with the specified message
	 * 
	 * @param message - the exception message
	 */
	public StatusCode500Exception(String message) {
		super(message);
	}

}
