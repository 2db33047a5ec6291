/*
 * Hosts a date picker dialog that a button opens, and keeps track of whether the dialog is open
 * when the activity is recreated. The showing flag is written to the bundle, read back in onCreate
 * and onRestoreInstanceState, and used in onResume to reopen the dialog. The pause, stop and
 * destroy callbacks refresh the flag from the dialog. A fresh start seeds today's date, a
 * recreated one hands the bundle to the picker, and the chosen date is only logged.
 */
package com.zoho.utils.datepicker;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zoho.utils.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePickerActivity extends Activity {

	Button invoker;

	DatePickerDialog picker;

	boolean showing = false;

	private final String isPickerShowing = "key_is_picker_showing";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {

			showing = savedInstanceState.getBoolean(isPickerShowing);
		}

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.datepicker_main);

		picker = new DatePickerDialog(this, "dark");

		// Calendar.MONTH is zero-based, so March is passed as 2; the GregorianCalendar in the
		// listener reads it the same way.
		if (savedInstanceState == null) {

			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int date = cal.get(Calendar.DAY_OF_MONTH);
			picker.setDate(year, month, date);
		} else {

			picker.resumeState(savedInstanceState);
		}

		init();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The flag comes from the bundle or the last pause, so a dialog that was open before a
		// rotation reopens here.
		if (showing) {

			picker.show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		showing = picker.isShowing();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (picker != null) {

			showing = picker.isShowing();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (picker != null) {

			picker.dismiss();

			showing = picker.isShowing();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Read from the dialog, not the flag, so it records the dialog's state before onDestroy
		// dismisses it.
		outState.putBoolean(isPickerShowing, picker.isShowing());
		picker.onSaveInstanceState(outState);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		showing = savedInstanceState.getBoolean(isPickerShowing);
	}

	/** Initialize the Button and the DatePickerListener **/
	private void init() {

		invoker = (Button) findViewById(R.id.dateinvoker);
		invoker.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				picker.show();

				showing = picker.isShowing();
			}
		});

		picker.setDatePickerListener(new DatePickerListener() {

			@Override
			public void onDateSelected(int year, int month, int date) {

				Log.e("Selected Date", new GregorianCalendar(year, month, date)
						.getTime().toString());

			}
		});
	}
}
