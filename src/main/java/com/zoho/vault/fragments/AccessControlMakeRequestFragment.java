/*
 * Collects a reason and an optional future date and time for an access request on one secret,
 * checks them, and sends them as a JSON string through MakeRequestTask, with this fragment passed
 * as its callback. onCreateView binds the views, wires the listeners and reads the secret id and
 * name from the arguments bundle. The date and time pickers fill the year, month, day, hours and
 * mins fields, which getParams later turns into JSON. onFinishRequestTask handles the server
 * reply. The sent and home flags, set there and in onPause, decide whether the back stack is
 * popped at once or on the next onResume.
 */
package com.zoho.vault.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zoho.utils.datepicker.DatePickerDialog;
import com.zoho.utils.datepicker.DatePickerListener;
import com.zoho.utils.timepickerdial.TimePickerDialDialog;
import com.zoho.utils.timepickerdial.TimePickerListener;
import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.asynctasks.MakeRequestTask;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessControlMakeRequestFragment extends Fragment implements MakeRequestTask.ActivityCallBack {
    View mParentView = null;
    private EditText comments;
    private RadioGroup requestTimeGroup;
    private LinearLayout requestLaterLayout;
    /**
     * True while the "later" radio button is checked; it turns on the date and time checks in the
     * Done handler and makes getParams add a futureTime object.
     */
    private boolean requestLater;
    private Long secretId;
    private TextView secretName;
    private int requestStatus;
    private LinearLayout mContainer;
    /**
     * sent becomes true after a successful reply; home is true from onPause until the next
     * onResume. Together they let a success that arrives while paused pop this screen once it
     * resumes.
     */
    private boolean sent = false;
    private boolean home = false;
    private TimePickerDialDialog mPicker;
    private TextView timePicker;
    private TextView datePicker;
    private RadioButton requestNow;
    /**
     * Chosen date; month holds the 1-based month from the date callback (March is 3). All three
     * stay 0 until a date passes the range check.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Hour (0 to 23) and minute read by setTime; they keep their earlier values if parsing fails.
     */
    private int hours;
    private int mins;
    private DatePickerDialog mDatePicker;
    /**
     * Window for the date check in showDatePicker, which accepts whole-day differences 0 through
     * limitInDays - 2, that is 0 to 5.
     */
    private int limitInDays = 7;

    /**
     * Views are bound before setListeners, because the listeners use requestTimeGroup, the two
     * picker views and mParentView.
     */
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mParentView = inflater.inflate(R.layout.make_request, null);
        mContainer = (LinearLayout) mParentView.findViewById(R.id.container);
        secretName = (TextView) mParentView.findViewById(R.id.secret_detail_name);
        comments = (EditText) mParentView.findViewById(R.id.comments);
        requestTimeGroup = (RadioGroup) mParentView.findViewById(R.id.make_request_time);
        RadioButton requestNow = (RadioButton) mParentView.findViewById(R.id.make_request_now);
        datePicker = (TextView) mParentView.findViewById(R.id.datePicker);
        timePicker = (TextView) mParentView.findViewById(R.id.timePicker);
        requestLaterLayout = (LinearLayout) mParentView.findViewById(R.id.requestLater);
        // Checked before the change listener is attached, so onCheckedChanged does not fire and
        // requestLater keeps its default of false.
        requestNow.setChecked(true);
        setListeners();
        setActionBarTitle();
        // Needs an arguments bundle; it supplies the secret id that the Done handler passes to
        // MakeRequestTask.
        getArgumentsDetails();
        animateContainer();
        return mParentView;
    }

    private void setListeners() {
        requestTimeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Any other id, including -1 when the group is cleared, counts as "now" and hides
                // the date and time row.
                if (id == R.id.make_request_later) {
                    requestLater = true;
                    requestLaterLayout.setVisibility(View.VISIBLE);
                } else {
                    requestLater = false;
                    requestLaterLayout.setVisibility(View.GONE);
                }
            }
        });
        mParentView.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // A picker whose text still equals its placeholder string has not been set. The
                // date is checked before the time, so only one error shows per tap.
                if (requestLater == true) {
                    if (datePicker.getText().toString().equals(VaultDelegate.dINSTANCE.getResources().getString(R.string.select_date_string))) {
                        ((VaultActivity) getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.enter_request_date));
                        return;
                    } else if (timePicker.getText().toString().equals(VaultDelegate.dINSTANCE.getResources().getString(R.string.select_time_string))) {
                        ((VaultActivity) getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.enter_request_time));
                        return;
                    }
                }
                String reason = comments.getText().toString();
                // A reason made only of whitespace is rejected like an empty one, but the
                // untrimmed text is what gets sent.
                if (!reason.trim().equals("")) {
                    // reject reasons containing special characters
                    if (VaultUtil.INSTANCE.getRegexMatchCount(reason, "[<>\"&\\/()\\[\\]\\^\\`\\~\\#\\%\\*\\+\\={}\\|\\\\\\;]+") == 0) {
                        String params = getParams(reason);
                        // The request goes out only in online mode; otherwise an offline error is
                        // shown and nothing is sent.
                        if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                            new MakeRequestTask(AccessControlMakeRequestFragment.this, secretId).execute(params);
                        } else {
                            ((VaultActivity) getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.app_in_offline_mode));
                        }
                    } else {
                        ((VaultActivity) getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.invalid_reason));
                    }
                } else {
                    ((VaultActivity) getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.enter_request_reason));
                }
            }
        });
        datePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
        timePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker();
            }
        });
    }

    /**
     * Runs first in the Done handler, so the keyboard is gone before any error alert appears.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(comments.getWindowToken(), 0);
    }

    private void showDatePicker() {
        mDatePicker = new DatePickerDialog(getActivity(), "light");
        mDatePicker.setHeaderBackgroundColor(VaultDelegate.dINSTANCE.getResources().getColor(VaultUtil.INSTANCE.fetchAccentColor()));
        mDatePicker.setDoneTextColor(VaultDelegate.dINSTANCE.getResources().getColor(R.color.black));
        mDatePicker.setTextColor(VaultDelegate.dINSTANCE.getResources().getColor(R.color.dialog_grey_button));
        mDatePicker.setSelectedTextColor(VaultDelegate.dINSTANCE.getResources().getColor(R.color.white));
        mDatePicker.setYearSelectionColor(VaultDelegate.dINSTANCE.getResources().getColor(VaultUtil.INSTANCE.fetchAccentColor()));
        mDatePicker.setSelectedDayTextColor(VaultDelegate.dINSTANCE.getResources().getColor(R.color.white));
        mDatePicker.setHeaderTextColor(VaultDelegate.dINSTANCE.getResources().getColor(R.color.white));
        mDatePicker.setBodyBackgroundColor(VaultDelegate.dINSTANCE.getResources().getColor(VaultUtil.INSTANCE.fetchAccentColor()));
        mDatePicker.setCalendarSelectionColor(VaultDelegate.dINSTANCE.getResources().getColor(VaultUtil.INSTANCE.fetchAccentColor()));
        mDatePicker.setDatePickerListener(new DatePickerListener() {
            @Override
            public void onDateSelected(int year, int month, int date) {
                // The picker reports a 0-based month; adding one gives the calendar month that is
                // shown and stored by setDate.
                int actual_month = month + 1;
                // Example: at 15:00 today, choosing today gives a diff of -15 h, which truncates
                // toward zero to 0 and is accepted. Choosing yesterday gives -39 h, which becomes
                // -1 and is rejected.
                int days = getDiffInDays(date + " " + actual_month + " " + year);
                // The upper bound is limitInDays - 1 = 6, exclusive. A rejected date leaves the
                // earlier text and fields untouched and shows an error.
                if (days >= 0 && days < (limitInDays - 1)) {
                    datePicker.setText(date + "-" + actual_month + "-" + year);
                    setDate(date, actual_month, year);
                } else {
                    ((VaultActivity) getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.date_limit_check));
                }
            }
        });

        // The picker always opens on today's date rather than on an earlier choice; Calendar.MONTH
        // is 0-based, like the month the picker reports back.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int date = cal.get(Calendar.DATE);
        mDatePicker.setDate(year, month, date);
        mDatePicker.show();
    }

    private void showTimePicker() {
        mPicker = new TimePickerDialDialog(getActivity());
        // 24-hour mode matches the HH:mm pattern that setTime parses.
        mPicker.setIs24HourFormat(true);
        mPicker.setIsVibrationEnabled(false);
        mPicker.setIsShowingHours(true);
        mPicker.setTimeToastEnabled(false);
        mPicker.setDoneTextColor(VaultDelegate.dINSTANCE.getResources().getColor(R.color.black));
        mPicker.setTextColor(VaultDelegate.dINSTANCE.getResources().getColor(R.color.dialog_grey_button));
        mPicker.setSelectedTextColor(VaultDelegate.dINSTANCE.getResources().getColor(R.color.white));
        mPicker.setTouchCircleColor(VaultDelegate.dINSTANCE.getResources().getColor(VaultUtil.INSTANCE.fetchAccentColor()));
        mPicker.setHeaderBackgroundColor(VaultDelegate.dINSTANCE.getResources().getColor(VaultUtil.INSTANCE.fetchAccentColor()));
        mPicker.setRadiusLineColor(VaultDelegate.dINSTANCE.getResources().getColor(VaultUtil.INSTANCE.fetchAccentColor()));
        mPicker.setTimePickerListener(new TimePickerListener() {
            @Override
            public void timePicked(String timeAsString) {
                // The string is shown even if setTime cannot parse it; in that case hours and mins
                // keep their earlier values.
                timePicker.setText(timeAsString);
                setTime(timeAsString);
            }
        });
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        mPicker.setTime(hour, min);
        mPicker.show();
    }

    private void setTime(String time) {
        try {

            // Parsing gives a Date on the epoch day, and only the hour and minute are read back in
            // the same default time zone. Example: "09:05" gives hours 9 and mins 5.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
            Date date = formatter.parse(time);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            hours = cal.get(Calendar.HOUR_OF_DAY);
            mins = cal.get(Calendar.MINUTE);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void setDate(int date, int month, int year) {
        this.day = date;
        this.month = month;
        this.year = year;

    }

    private String getParams(String comments) {
        JSONObject jObj = null;
        try {
            jObj = new JSONObject();
            jObj.put("reason", comments);
            jObj.put("requestlater", requestLater);
            // Turns the stored 1-based month back into 0-based: March (3) is sent as 2. futureTime
            // is added only when requestLater is true, and in that case the Done handler has
            // already required a date.
            int actualMonth = month - 1;
            if (requestLater == true) {
                JSONObject futureTime = new JSONObject();
                futureTime.put("year", year);
                futureTime.put("month", actualMonth);
                futureTime.put("day", day);
                futureTime.put("hour", hours);
                futureTime.put("min", mins);
                jObj.put("futureTime", futureTime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Example output: {"reason":"...","requestlater":false}; when later is chosen it also
        // carries futureTime with year, month, day, hour and min.
        return jObj.toString();
    }

    private void getArgumentsDetails() {
        // Bundle getLong and getInt return 0 for missing keys, so an absent sec_id becomes 0.
        Bundle bundle = getArguments();
        secretName.setText(bundle.getString("secName"));
        secretId = bundle.getLong("sec_id");
        requestStatus = bundle.getInt("sec_request_status");
    }

    private void setActionBarTitle() {
        VaultActivity activity = (VaultActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(VaultDelegate.dINSTANCE.getResources().getString(R.string.make_request));

        }
    }

    private void animateContainer() {
        mContainer.setVisibility(View.VISIBLE);
        // Visibility is set first, so the container still shows when the fragment is detached and
        // the animation is skipped.
        if (getActivity() != null) {
            Animation containerAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_secret_details);
            containerAnimation.setDuration(300);
            mContainer.startAnimation(containerAnimation);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle();
        // The success arrived while paused, so the pop happens now that the screen is back. If
        // nothing was sent, home is cleared so a later success pops at once.
        if (sent && home) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else if (!sent && home) {
            home = false;
        }
    }

    @Override
    public void onFinishRequestTask(String response) {
        // Success means the status text equals the localized success string, ignoring case; any
        // other text is shown as an error.
        String message = JsonParser.getStatusMessage(response);
        if (message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
            VaultAlert.INSTANCE.showMessage(JsonParser.getOperationMessage(response), Toast.LENGTH_SHORT);
            sent = true;
            // While paused, the pop is left to onResume rather than done from the background.
            if (!home) {
                getActivity().getSupportFragmentManager().popBackStack();
            }

        } else {
            ((VaultActivity) getActivity()).showErrorAlert(message);
        }
    }

    /**
     * Parses a "day month year" string as midnight local time and returns the whole days from now
     * until then, truncated toward zero. On a parse error it returns 0.
     */
    private int getDiffInDays(String requestedForDate) {
        SimpleDateFormat myFormat = new SimpleDateFormat("dd MM yyyy");
        int days = 0;
        try {
            Date now = new Date();
            Date requestedDate = myFormat.parse(requestedForDate);
            long diff = requestedDate.getTime() - now.getTime();
            days = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return days;
    }

    @Override
    public void onPause() {
        // Set before the superclass call, so a reply handled while paused defers its pop to
        // onResume.
        home = true;
        super.onPause();
    }
}
