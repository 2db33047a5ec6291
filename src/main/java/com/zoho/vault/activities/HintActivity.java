package com.zoho.vault.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zoho.vault.R;

/**
 * One-time overlay that explains the gestures of the lists; a tap anywhere closes it.
 */
public class HintActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hint);
	}

	/**
	 * XML onClick of the overlay.
	 */
	public void closeHint(View view) {
		// Finishing returns to the screen that started the overlay.
		finish();
	}
}
