/*
 * A dialog for picking a time on a DialCanvas, with hour and minute edit fields, an optional AM/PM
 * toggle and a light or dark color palette. Callers set the time, format, period, theme and colors
 * through setters before the dialog is created. onCreate then builds the views from those stored
 * fields, and initViews reads each color only once, so later color setters do not restyle views
 * that already exist. Pressing Done reads the time from the dial plus the period indicator, passes
 * it to the listener, can show it in a toast, and closes the dialog.
 */
package com.zoho.utils.timepickerdial;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zoho.utils.R;
import com.zoho.utils.timepickerdial.views.AmPmIndicator;
import com.zoho.utils.timepickerdial.views.DialCanvas;

public class TimePickerDialDialog extends Dialog {
	/**
	 * Initial period for the header indicator. Only "PM" selects the right side; "AM" or any other
	 * string ends up as "AM", because the left side's click rewrites the header text.
	 */
	String mAmOrPm = "AM";
	View doneSeparator;
	boolean mIsTimeToastEnabled= true;
	TextView colonSeperator;
	EditText mHourEditView, mMinuteEditView;
	TimePickerListener mTimePickerListener;
	DialCanvas mPickerDial;
	AmPmIndicator mAmPmIndicator, mAmPmIndicatorLeft, mAmPmIndicatorRight;
	Button mSetButton;
	LinearLayout timeLayout;
	FrameLayout timeDialLayout;
	/**
	 * Field initializers run after super(context) returns, so getContext() is usable here. Each
	 * color below is read once per dialog and then acts as the default that the paired dark/light
	 * setters overwrite.
	 */
	Resources res = getContext().getResources();
	int darkDoneSeperator = res.getColor(R.color.darkdone_separator_bar);
	int lightDoneSeperator = res.getColor(R.color.lightdone_separator_bar);
	int darkThemeTextColor = res.getColor(R.color.darkthemenormal_text);
	int darkThemeTextSelColor = res.getColor(R.color.darkthemeactive_text);
	int lightThemeTextColor = res.getColor(R.color.lightthemenormal_text);
	int lightThemeTextSelColor = res.getColor(R.color.lightthemeactive_text);
	int darkHeaderBackground = res.getColor(R.color.darkdial_background);
	int lightHeaderBackground = res.getColor(R.color.lightheader_background);
	int darkThemeBackground = res.getColor(R.color.darkpicker_background);
	int lightThemeBackground = res.getColor(R.color.picker_background);
	int darkDialBackground = res.getColor(R.color.darkdial_background);
	int lightDialBackground = res.getColor(R.color.dial_background);
	int darkTouchCircle = res.getColor(R.color.darktouchcircle);
	int darkRadiusLine = res.getColor(R.color.darkradiusline);
	int lightTouchCircle = res.getColor(R.color.lighttouchcircle);
	int lightRadiusLine = res.getColor(R.color.lightradiusline);
	int darkThemeInnerTimeColor = res.getColor(R.color.dark_inner_marker_text);
	int darkThemeOuterTimeColor = res.getColor(R.color.dark_outer_marker_text);
	int lightThemeInnerTimeColor = res.getColor(R.color.inner_marker_text);
	int lightThemeOuterTimeColor = res.getColor(R.color.outer_marker_text);
	int darkThemeAMPMTextColor = res.getColor(R.color.darkampmnormal_text);
	int darkThemeAMPMActiveColor = res.getColor(R.color.darkampmactive_text);
	int lightThemeAMPMTextColor = res.getColor(R.color.lightampmnormal_text);
	int lightThemeAMPMActiveColor = res.getColor(R.color.lightampmactive_text);
	int darkThemeAMPMIndicatorColor = res.getColor(R.color.darkampmactive_text);
	int lightThemeAMPMIndicatorColor = res.getColor(R.color.lightampmactive_text);
	int lightampmActiveCircleColor = res.getColor(R.color.light_active_indicator);
	int lightampmDefaultCircleColor = res.getColor(R.color.light_normal_indicator);
	int darkampmActiveCircleColor = res.getColor(R.color.dark_active_indicator);
	int darkampmDefaultCircleColor = res.getColor(R.color.dark_normal_indicator);
	Drawable darkThemeDoneButton = new ColorDrawable(res.getColor(R.color.dark_done_background));
	Drawable lightThemeDoneButton = new ColorDrawable(res.getColor(R.color.light_done_background));
	int darkThemeDoneText = res.getColor(R.color.dark_done_text_color);
	int lightThemeDoneText = res.getColor(R.color.light_done_text_color);
	/**
	 * mIs24HourFormat, mIsShowingHours, mHour and mMinute are held here until onCreate passes them
	 * to the dial.
	 */
	boolean mIs24HourFormat;
	boolean mIsShowingHours;
	int mHour = 0;
	int mMinute = 0;
	boolean mIsVibrationEnabled;
	public static final String KEY_TIME = "time_array_int";
	public static final String KEY_TIME_HOUR = "time_hour";
	public static final String KEY_TIME_MINUTE = "time_minute";
	/**
	 * Only the exact string "dark" selects the dark palette; null or any other value uses the
	 * light one.
	 */
	String dialTheme = null;

	public TimePickerDialDialog(Context context)
	{
		super(context);
	}
	public TimePickerDialDialog(Context context,String theme)
	{
		super(context);
		dialTheme = theme;
	}

	/**
	 * The title feature has to be requested before initViews calls setContentView, because Android
	 * rejects requestFeature once content has been added.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		initViews();

		// Runs after initViews so that mPickerDial exists and actually receives the stored values.
		setTime(mHour, mMinute, mIs24HourFormat, mIsShowingHours);
	}//onCreate()

	public TimePickerListener getTimePickerListener() {
		return mTimePickerListener;
	}

	public void setTimePickerListener(TimePickerListener timePickerListener) {
		mTimePickerListener = timePickerListener;
	}
	public boolean isIsTimeToastEnabled() {
		return mIsTimeToastEnabled;
	}
	public void setTimeToastEnabled(boolean isTimeToastEnabled) {
		mIsTimeToastEnabled = isTimeToastEnabled;
	}

	/**
	 * Only stores the values. They reach the dial when onCreate runs, so this must be called
	 * before the dialog is first shown.
	 */
	public void setTime(int hour,int minute)
	{
		mHour = hour;
		mMinute = minute;
	}
	public void setIs24HourFormat(boolean is24format)
	{
		mIs24HourFormat = is24format;
	}
	/**
	 * A null argument is ignored and the previous period is kept.
	 */
	public void setPeriod(String amorpm)
	{
		if(amorpm!=null)
			mAmOrPm = amorpm;
	}
	public void setIsVibrationEnabled(boolean isVibrationEnabled)
	{
		mIsVibrationEnabled = isVibrationEnabled;
	}
	public void setIsShowingHours(boolean isHours)
	{
		mIsShowingHours = isHours;
	}

	/*****for customization ****/
	public void setTheme(String theme)
	{
		dialTheme = theme;
	}

	/**
	 * Like every color setter below, this writes only the palette of the theme set at that moment,
	 * so setTheme should come first. A later theme change leaves this color in the other palette,
	 * and the value is used only when initViews runs.
	 */
	public void setSelectedTextColor(int color)
	{
		if(dialTheme != null && dialTheme.equals("dark")) {

			darkThemeTextSelColor = color;
		}
		else
			lightThemeTextSelColor = color;
	}
	public void setTextColor(int color)
	{
		if(dialTheme != null && dialTheme.equals("dark"))
			darkThemeTextColor = color;
		else 
			lightThemeTextColor = color;
	}
	public void setBackgroundColor(int color)
	{
		if(dialTheme != null && dialTheme.equals("dark"))
			darkThemeBackground = color;
		else 
			lightThemeBackground = color;
	}
	public void setTouchCircle(int color)
	{
		if(dialTheme != null && dialTheme.equals("dark"))
			darkTouchCircle = color;
		else 
			lightTouchCircle = color;
	}
	public void setRadiusLine(int color)
	{
		if(dialTheme != null && dialTheme.equals("dark"))
			darkRadiusLine = color;
		else 
			lightRadiusLine = color;
	}
	public void setDialInnerTextColor(int color)
	{
		if(dialTheme != null && dialTheme.equals("dark"))
			darkThemeInnerTimeColor = color;
		else 
			lightThemeInnerTimeColor = color;
	}

	public void setDialOuterTextColor(int color)
	{
		if(dialTheme != null && dialTheme.equals("dark"))
			darkThemeOuterTimeColor = color;
		else 
			lightThemeOuterTimeColor = color;
	}
	public void setHeaderBackgroundColor(int color)
	{
		if(dialTheme != null && dialTheme.equals("dark"))
			darkHeaderBackground = color;
		else 
			lightHeaderBackground = color;
	}
	public void setDialBackgroundColor(int color)
	{
		if(dialTheme != null && dialTheme.equals("dark"))
			darkDialBackground = color;
		else 
			lightDialBackground = color;
	}
	public void setAMPMTextColor(int color)
	{
		if(dialTheme != null && dialTheme.equals("dark"))
			darkThemeAMPMTextColor = color;
		else 
			lightThemeAMPMTextColor = color;
	}
	public void setSelectedAMPMTextColor(int color)
	{
		if(dialTheme != null && dialTheme.equals("dark"))
			darkThemeAMPMActiveColor = color;
		else 
			lightThemeAMPMActiveColor = color;
	}
	public void setSelectedAMPMCircleColor(int color)
	{
		if(dialTheme != null && dialTheme.equals("dark"))
			darkampmActiveCircleColor = color;
		else 
			lightampmActiveCircleColor = color;
	}
	public void setAMPMCircleColor(int color)
	{

		if(dialTheme != null && dialTheme.equals("dark"))
			darkampmDefaultCircleColor = color;
		else 
			lightampmDefaultCircleColor = color;
	}
	public void setDoneButton(Drawable drawable)
	{
		if(dialTheme != null && dialTheme.equals("dark"))
			darkThemeDoneButton = drawable;
		else 
			lightThemeDoneButton = drawable;
	}
	public void setDoneTextColor(int color)
	{
		if(dialTheme != null && dialTheme.equals("dark"))
			darkThemeDoneText = color;
		else 
			lightThemeDoneText = color;
	}

	/**
	 * Stores all four values and forwards them to the dial only if it exists. Before initViews
	 * runs, mPickerDial is null and nothing is forwarded.
	 */
	private void setTime(int hour, int minute,boolean is24HourFormat,boolean isHoursShown)
	{
		mHour = hour;
		mMinute = minute;
		mIs24HourFormat = is24HourFormat;
		mIsShowingHours = isHoursShown;
		if(mPickerDial != null)
		{
			mPickerDial.setTimeVars(mHour, mMinute,mIs24HourFormat,mIsShowingHours);
		}
	}

	/**
	 * Returns null before onCreate. In 12-hour mode the header indicator's text is appended after
	 * a space, so if the dial returns "10:30" and PM is selected, the result is "10:30 PM".
	 */
	public String getTime()
	{
		String time = null;
		if(mPickerDial != null)
		{
			time = mPickerDial.getTime();
			if(!mIs24HourFormat)
				time = time + " " + mAmPmIndicator.getText().toString();
		}
		return time;
	}
	/**
	 * Before the views exist this returns "AM" whatever setPeriod stored, since it reads only the
	 * indicator view.
	 */
	public String getPeriod()
	{
		if(mAmPmIndicator != null)
			return mAmPmIndicator.getText().toString();
		else 
			return "AM";
	}
	/**
	 * Reports true until the dial has been created.
	 */
	public boolean isPlottingHours()
	{
		if(mPickerDial != null)
			return mPickerDial.getIsPlottingHours();
		else 
			return true;
	}
	/**
	 * Assign color for lines that form time selection.
	 * @param color Color value
	 */
	public void setRadiusLineColor(int color)
	{
		if(dialTheme != null && dialTheme.equals("dark"))
			darkRadiusLine = color;
		else 
			lightRadiusLine = color;
	}

	/**
	 * Assign color for circle that exists on selected time;
	 * @param color Color value
	 */
	public void setTouchCircleColor(int color)
	{
		if(dialTheme != null && dialTheme.equals("dark"))
			darkTouchCircle = color;
		else 
			lightTouchCircle = color;
	}
	/**
	 * Assign color for the separator of the Done button;
	 * @param color Color value
	 */
	public void setDoneSeperatorColor(int color)
	{
		if(dialTheme != null && dialTheme.equals("dark"))
			darkDoneSeperator = color;
		else 
			lightDoneSeperator = color;
	}

	/**
	 * Assign color for the AM/PM indicator
	 * @param color Color value
	 */
	public void setAMPMIndicatorTextColor(int color)
	{
		if(dialTheme != null && dialTheme.equals("dark"))
			darkThemeAMPMIndicatorColor = color;
		else 
			lightThemeAMPMIndicatorColor = color;
	}

	/**
	 * The order matters: the layout is inflated first, then views are looked up, and the dial
	 * receives its theme before its colors.
	 */
	private void initViews()
	{
		setContentView(R.layout.timepicker_dial_main);

		timeLayout = (LinearLayout) findViewById(R.id.time);
		mHourEditView = (EditText) findViewById(R.id.hourEdit);
		colonSeperator = (TextView) findViewById(R.id.colon_separator);
		mMinuteEditView = (EditText) findViewById(R.id.minuteEdit);
		timeDialLayout = (FrameLayout) findViewById(R.id.time_dial);
		mPickerDial = (DialCanvas) findViewById(R.id.dial_canvas);
		mPickerDial.setTheme(dialTheme);
if(dialTheme != null && dialTheme.equals("dark"))
		{
			mPickerDial.setDialBackground(darkDialBackground);
			mPickerDial.setTextColor(darkThemeTextColor);
			mPickerDial.setSelectedTextColor(darkThemeTextSelColor);
			mPickerDial.setInnerTimeColor(darkThemeInnerTimeColor);
			mPickerDial.setOuterTimeColor(darkThemeOuterTimeColor);
			mPickerDial.setTouchCircle(darkTouchCircle);
			mPickerDial.setRadiusLine(darkRadiusLine);
		}else{
			mPickerDial.setDialBackground(lightDialBackground);
			mPickerDial.setTextColor(lightThemeTextColor);
			mPickerDial.setSelectedTextColor(lightThemeTextSelColor);
			mPickerDial.setInnerTimeColor(lightThemeInnerTimeColor);
			mPickerDial.setOuterTimeColor(lightThemeOuterTimeColor);
			mPickerDial.setTouchCircle(lightTouchCircle);
			mPickerDial.setRadiusLine(lightRadiusLine);
		}

		doneSeparator = findViewById(R.id.done_separator);
		mSetButton = (Button)findViewById(R.id.done_btn);
		// The listener and the toast each call getTime separately, and dismiss runs last so the
		// views are still there when the time is read.
		mSetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mTimePickerListener != null)
					mTimePickerListener.timePicked(getTime());
				if(mIsTimeToastEnabled)
					Toast.makeText(getContext(), getTime(), Toast.LENGTH_SHORT).show();
				dismiss();
			}
		});//for Set Button
		mAmPmIndicator = (AmPmIndicator)findViewById(R.id.amPmIndicator);
		// The header indicator shows only text; the circles are drawn on the left and right side
		// indicators.
		mAmPmIndicator.setBackgroundCircle(false);
		mAmPmIndicator.setText(mAmOrPm);
		if(dialTheme!=null && dialTheme.equals("dark"))
			mAmPmIndicator.setTextColor(darkThemeAMPMIndicatorColor);
		else
			mAmPmIndicator.setTextColor(lightThemeAMPMIndicatorColor);

		mAmPmIndicatorLeft = (AmPmIndicator)findViewById(R.id.AmPmIndicatorLeft);
		mAmPmIndicatorRight = (AmPmIndicator)findViewById(R.id.AmPmIndicatorRight);


		// In 24-hour format all three indicators are hidden and the side click listener is never
		// attached, so the period stays at whatever text the header was given.
		if(mIs24HourFormat)
		{
			mAmPmIndicator.setClickable(false);
			mAmPmIndicator.setVisibility(View.GONE);

			mAmPmIndicatorLeft.setClickable(false);
			mAmPmIndicatorLeft.setVisibility(View.GONE);

			mAmPmIndicatorRight.setClickable(false);
			mAmPmIndicatorRight.setVisibility(View.GONE);
		}
		else
		{
			// A single listener instance serves both sides and tells them apart by view id.
			AmPmIndicatorSideOnClickListener sideOnClickListener = new AmPmIndicatorSideOnClickListener();
			mAmPmIndicatorLeft.setOnClickListener(sideOnClickListener);
			mAmPmIndicatorRight.setOnClickListener(sideOnClickListener);
			// performClick goes through the listener attached just above, so the header text and
			// the side colors are set together. If the listener were not attached first, the click
			// would do nothing.
			if(mAmOrPm.equals("AM"))
				mAmPmIndicatorLeft.performClick();
			else if(mAmOrPm.equals("PM"))
				mAmPmIndicatorRight.performClick();
			else
				mAmPmIndicatorLeft.performClick();
		}

		// The watcher is attached only if vibration was enabled before creation. Both fields share
		// one watcher, so its last text and last time follow whichever field changed most
		// recently.
		if(mIsVibrationEnabled)
		{
			TimeViewTextWatcher timeViewTextWatcher = new TimeViewTextWatcher();
			mHourEditView.addTextChangedListener(timeViewTextWatcher);
			mMinuteEditView.addTextChangedListener(timeViewTextWatcher);
		}
		// The window background is given the same color as the dial area for the chosen theme.
		Window window = this.getWindow();
		if(dialTheme!=null && dialTheme.equals("dark"))
		{
			timeLayout.setBackgroundColor(darkHeaderBackground);
			mHourEditView.setTextColor(darkThemeTextColor);
			colonSeperator.setTextColor(darkThemeTextColor);
			timeDialLayout.setBackgroundColor(darkThemeBackground);
			doneSeparator.setBackgroundColor(darkDoneSeperator);
			mSetButton.setBackgroundDrawable(darkThemeDoneButton);
			mSetButton.setTextColor(darkThemeDoneText);
			window.setBackgroundDrawable(new ColorDrawable(darkThemeBackground));
		}
		else
		{
			timeLayout.setBackgroundColor(lightHeaderBackground);
			mHourEditView.setTextColor(lightThemeTextColor);
			colonSeperator.setTextColor(lightThemeTextColor);
			timeDialLayout.setBackgroundColor(lightThemeBackground);
			mSetButton.setBackgroundDrawable(lightThemeDoneButton);
			doneSeparator.setBackgroundColor(lightDoneSeperator);
			mSetButton.setTextColor(lightThemeDoneText);
			window.setBackgroundDrawable(new ColorDrawable(lightThemeBackground));
		}
	}//initViews()

	/**
	 * Handles a tap on either side indicator: it writes "AM" or "PM" into the header and swaps the
	 * active and default circle and text colors between the two sides. Views with any other id are
	 * ignored.
	 */
	private class AmPmIndicatorSideOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.AmPmIndicatorLeft)
			{
				mAmPmIndicator.setText("AM");

				if(dialTheme!=null && dialTheme.equals("dark"))
				{
					mAmPmIndicatorLeft.setCircleColor(darkampmActiveCircleColor);
					mAmPmIndicatorRight.setCircleColor(darkampmDefaultCircleColor);
					mAmPmIndicatorLeft.setTextColor(darkThemeAMPMActiveColor);
					mAmPmIndicatorRight.setTextColor(darkThemeAMPMTextColor);
				}
				else 
				{
					mAmPmIndicatorLeft.setCircleColor(lightampmActiveCircleColor);
					mAmPmIndicatorRight.setCircleColor(lightampmDefaultCircleColor);
					mAmPmIndicatorLeft.setTextColor(lightThemeAMPMActiveColor);
					mAmPmIndicatorRight.setTextColor(lightThemeAMPMTextColor);
				}
			}//if
			else if(v.getId() == R.id.AmPmIndicatorRight)
			{
				mAmPmIndicator.setText("PM");

				if(dialTheme!=null && dialTheme.equals("dark"))
				{
					mAmPmIndicatorRight.setCircleColor(darkampmActiveCircleColor);
					mAmPmIndicatorLeft.setCircleColor(darkampmDefaultCircleColor);
					mAmPmIndicatorRight.setTextColor(darkThemeAMPMActiveColor);
					mAmPmIndicatorLeft.setTextColor(darkThemeAMPMTextColor);
				}
				else 
				{
					mAmPmIndicatorRight.setCircleColor(lightampmActiveCircleColor);
					mAmPmIndicatorLeft.setCircleColor(lightampmDefaultCircleColor);
					mAmPmIndicatorRight.setTextColor(lightThemeAMPMActiveColor);
					mAmPmIndicatorLeft.setTextColor(lightThemeAMPMTextColor);
				}
			}
		}//onClick()
	}

	/**
	 * Gives haptic feedback for edits in the time fields, buzzing only when a change comes after a
	 * quiet gap, and buzzing longer after a longer gap.
	 */
	private class TimeViewTextWatcher implements TextWatcher
	{
		/**
		 * May be null, and afterTextChanged checks for that before using it.
		 */
		Vibrator mVibrator = (Vibrator) getContext().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		/**
		 * Each duration and interval comes from a string resource parsed as an int. A non-numeric
		 * value throws NumberFormatException when the watcher is created.
		 */
		private final int mVIBRATE_DURATION_LONG = Integer.parseInt(getContext().getApplicationContext().getResources().getString(R.string.vibrate_duration_long));
		private final int mVIBRATE_DURATION_SHORT = Integer.parseInt(getContext().getApplicationContext().getResources().getString(R.string.vibrate_duration_short));
		private final int mMAX_VIBRATE_INTERVAL = Integer.parseInt(getContext().getApplicationContext().getResources().getString(R.string.vibrate_max_interval));//in milli seconds
		private final int mINACTIVE_INTERVAL_LONG = Integer.parseInt(getContext().getApplicationContext().getResources().getString(R.string.long_inactive_period));//in milli seconds
		String mOldText = new String();
		/**
		 * The first interval is measured from the moment the watcher was created.
		 */
		long mOldTime = System.currentTimeMillis();
		boolean mCanVibrate = false;
		int mVibrateDuration = mVIBRATE_DURATION_LONG;
		long mInterval = 0;

		public TimeViewTextWatcher(){}

		@Override
		public void afterTextChanged(Editable s) {

			//do the vibration here
			if(mVibrator != null)
				if(!mOldText.equals(s.toString()))
				{

					// Example, if the maximum interval were 100 and the long inactive interval
					// 1000: a change 50 ms after the previous one does not vibrate, one after 500
					// ms gives the short buzz, and one after 1500 ms gives the long buzz.
					mInterval = System.currentTimeMillis()-mOldTime;
					if(mInterval > mMAX_VIBRATE_INTERVAL)
						mCanVibrate = true;
					else
						mCanVibrate = false;

					if(mInterval >= mINACTIVE_INTERVAL_LONG)
						mVibrateDuration = mVIBRATE_DURATION_LONG;
					else
						mVibrateDuration = mVIBRATE_DURATION_SHORT;

					if(mCanVibrate)
						mVibrator.vibrate(mVibrateDuration);

					// This is updated on every real change, vibration or not, so steady fast
					// typing keeps the interval short and the device stays quiet.
					mOldTime = System.currentTimeMillis();
				}
			// Stored even when there is no vibrator. Setting a field to the text it already has
			// counts as no change and causes no vibration.
			mOldText = s.toString();
		}

		/**
		 * Unused callbacks required by TextWatcher.
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}	
	}//TextWatcher inner class

}//Dialog
