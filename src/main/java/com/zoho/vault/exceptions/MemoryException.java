package com.zoho.vault.exceptions;

/**
 * Checked exception that carries only a message.
 */
public class MemoryException extends Exception {
	
	/**
	 * Constructs a {@code MemoryException} with the specified message
	 * 
	 * @param message - the exception message
	 */
	public MemoryException(String message) {
		super(message);
	}

}
