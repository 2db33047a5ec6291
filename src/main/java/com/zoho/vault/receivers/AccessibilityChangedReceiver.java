/*
 * Implements the accessibility state listener: each time accessibility turns on or off, the new
 * state is passed to the shared VaultDelegate as its auto-logon setting.
 */
package com.zoho.vault.receivers;

import android.annotation.SuppressLint;
import android.view.accessibility.AccessibilityManager;

import com.zoho.vault.util.VaultDelegate;

@SuppressLint("NewApi")
public class AccessibilityChangedReceiver implements
		AccessibilityManager.AccessibilityStateChangeListener {
	

	VaultDelegate del = VaultDelegate.dINSTANCE;

	@Override
	public void onAccessibilityStateChanged(boolean enabled) {
		del.setAutoLogOnEnabled(enabled);
	}
}
