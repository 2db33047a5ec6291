/*
 * Hosts a button that opens a TimePickerDialDialog and keeps the dialog's time, period, hour or
 * minute mode and visibility across pauses and recreation. Fields carry that state: onCreate and
 * onRestoreInstanceState read it from the saved Bundle, and onResume builds a fresh dialog from it
 * and reopens the dialog if it was showing. onStop records visibility and dismisses the dialog,
 * and onSaveInstanceState copies the dialog's current values back before saving. A picked time is
 * only logged.
 */
package com.zoho.utils.timepickerdial;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zoho.utils.R;

public class HomeActivity extends Activity {

    TimePickerDialDialog picker;

    boolean isPickerShowing = false;

    boolean mIs24HourTimeFormat = false;
    boolean mIsShowingHours = true;
    String mAmOrPm="AM";
    /**
     * Hour and minute; onCreate falls back to {0,0} when a restored Bundle has no stored array.
     */
    int [] mTime={9,43};//{hour{0-23},minute{0-59}}

    private final String mKEY_IS_PICKER_SHOWING="key_is_picker_showing";
    private final String mKEY_TIME="key_array_time";
    private final String mKEY_AM_OR_PM="key_am_or_pm";
    private final String mKEY_IS_SHOWING_HOUR="key_is_showing_hour";

    private final boolean mEnableVibration=true;

    Button invoker;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!=null){
            mTime=savedInstanceState.getIntArray(mKEY_TIME);
            if (mTime==null){
                mTime= new int[] {0,0};
            }
            isPickerShowing =savedInstanceState.getBoolean(mKEY_IS_PICKER_SHOWING);
            mAmOrPm=savedInstanceState.getString(mKEY_AM_OR_PM);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.invoker_main);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mIs24HourTimeFormat=DateFormat.is24HourFormat(getApplicationContext());
        // A new dialog is built on every resume from the fields, so any earlier one is dismissed
        // first rather than left open.
        if(picker!=null)
            picker.dismiss();
        picker = new TimePickerDialDialog(this);
        picker.setTime(mTime[0], mTime[1]);
        picker.setIs24HourFormat(mIs24HourTimeFormat);
        picker.setPeriod(mAmOrPm);
        picker.setIsVibrationEnabled(mEnableVibration);
        picker.setIsShowingHours(mIsShowingHours);
        init();

        if(isPickerShowing)
            picker.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // picker is set by onResume, which always runs before onPause.
        isPickerShowing=picker.isShowing();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(picker!=null) {
            // Visibility is read before dismiss, which would otherwise make isShowing false and
            // stop onResume from reopening it.
            isPickerShowing=picker.isShowing();
            picker.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(picker!=null){
            String tempTime= picker.getTime();
            if(tempTime!=null) {
                // The pattern splits on a colon or a space, so a string such as "09:43 AM" gives
                // "09", "43" and "AM", and only the first two tokens are parsed.
                String[] timeTokens = tempTime.split(":|\\ ");
                mTime[0] = Integer.parseInt(timeTokens[0]);
                mTime[1] = Integer.parseInt(timeTokens[1]);
            }
            outState.putIntArray(mKEY_TIME,mTime);
            outState.putBoolean(mKEY_IS_PICKER_SHOWING, isPickerShowing);
            outState.putString(mKEY_AM_OR_PM, picker.getPeriod());
            outState.putBoolean(mKEY_IS_SHOWING_HOUR, picker.isPlottingHours());
        }


        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs after onCreate and before onResume, so these values are the ones the new
        // dialog receives; it is also the only place mIsShowingHours is restored.
        mTime= savedInstanceState.getIntArray(mKEY_TIME);
        isPickerShowing=savedInstanceState.getBoolean(mKEY_IS_PICKER_SHOWING);
        mAmOrPm = savedInstanceState.getString(mKEY_AM_OR_PM);
        mIsShowingHours = savedInstanceState.getBoolean(mKEY_IS_SHOWING_HOUR);
    }

    private void init(){
        invoker = (Button)findViewById(R.id.invoker);
        invoker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.show();
                // Visibility is read back right after show so that a later save records it.
                isPickerShowing=picker.isShowing();
            }

        });
        // init runs from onResume, so this listener is attached to each newly built dialog.
        picker.setTimePickerListener(new TimePickerListener() {

            @Override
            public void timePicked(String timeAsString) {
                Log.e("TimeValue",timeAsString);
            }
        });
        picker.setTimeToastEnabled(false);
    }

}
