package com.zoho.vault.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zoho.vault.R;

/**
 * Explains why sign-in failed when the account has reached its limit of sign-in sessions.
 */
public class InfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
	}

	/**
	 * XML onClick of the OK button.
	 */
	public void closeInfo(View view) {
		// Finishing returns to the screen that started this one.
		finish();
	}
}
