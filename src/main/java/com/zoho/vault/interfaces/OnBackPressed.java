package com.zoho.vault.interfaces;

/**
 * A fragment returns true to consume the back press itself.
 */
public interface OnBackPressed
{
	/**
	 * Back press callback for fragments.
	 * @return true if the back press was handled and should not be passed on
	 */
	public boolean onBackPressed();
}
