/*
 * Broadcast receiver that keeps the shared VaultDelegate singleton in a field; its onReceive takes
 * no action on the intent it gets.
 */
package com.zoho.vault.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zoho.vault.util.VaultDelegate;

@SuppressLint("NewApi")
public class InputMethodChangedReceiver extends BroadcastReceiver {
	

	VaultDelegate del = VaultDelegate.dINSTANCE;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
