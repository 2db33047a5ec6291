/*
 * A modal date picker built around a working Calendar. A header shows its weekday, month, day and
 * year, and a frame below switches between a scrolling list of month calendars and a list of
 * years. Callers create it with newInstance or a constructor, then set the date, theme and colors
 * before showing it. onCreate builds the views and applies the dark or light color set chosen by
 * the theme string. Year taps and month-list taps end in updateValues, which copies cal into the
 * header and the selected fields; Done passes those fields to the listener and dismisses the
 * dialog.
 */
package com.zoho.utils.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zoho.utils.R;
import com.zoho.utils.datepicker.adapter.DayMonthViewAdapter;
import com.zoho.utils.datepicker.adapter.YearViewAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class DatePickerDialog extends Dialog implements View.OnClickListener {

    /**
     * Inclusive year bounds. They are static, so every dialog shares them. init validates against
     * them and both lists size themselves from them: with these defaults the year list has 138
     * rows, and month-list rows count months from January 1900.
     */
    private static int maxYear = 2037;
    private static int minYear = 1900;
    /**
     * Which list setView last marked as active. -1 means neither, so the first setView call always
     * marks its view.
     */
    private int currentView = -1;
    /**
     * Holds the most recently constructed or started dialog. Every constructor and every start
     * overwrites it, and stopping that dialog clears it, so getInstance may return null.
     */
    public static DatePickerDialog dialog = null;
    /**
     * Working date. It starts at the current moment and is written by init, setDate, resumeState
     * and year taps; every header refresh reads it.
     */
    Calendar cal = Calendar.getInstance();

    /**
     * View codes passed to setView: 0 is the month list and 1 is the year list.
     */
    private int monthView = 0;
    private int yearView = 1;

    // Week Format
    private SimpleDateFormat weekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());

    // Month Format
    private SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());

    // Date Format
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd", Locale.getDefault());

    // Year Format
    private SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());

    // Typeface
    private HashMap<String, Typeface> fonts = new HashMap<>();

    // Date Listener
    private DatePickerListener dateListener = null;

    // Adapter
    DayMonthViewAdapter dayAdapter;
    /**
     * Created by addYearView. setView case 1 calls into it, so the year view can't be shown before
     * onCreate.
     */
    YearViewAdapter adapter;

    // Picker Views
    FrameLayout animator;
    ListView monthLayout;
    RelativeLayout centerLayout;
    ListView yearLayout;
    TextView dayTextView;
    TextView monthTextView;
    TextView dateTextView;
    TextView yearTextView;
    Button done;

    // Selected Values
    int selectedDay;
    /**
     * Together with selectedDay above, this is the date handed to the listener on Done. These
     * fields stay 0 until updateValues, onSaveInstanceState, resumeState or a year tap fills them;
     * month is 0-based, as in Calendar.
     */
    int selectedMonth;
    int selectedYear;
    View doneSeperator;
    String datePickerTheme;

    // Resource reference
    Resources res = getContext().getResources();
    
    // Theme
    
    int darkDoneSeperator = res.getColor(R.color.darkthemedone_seperator);
    int lightDoneSeperator = res.getColor(R.color.lightthemedone_seperator);

    /**
     * Each color below has a dark and a light copy, read from resources while the instance is
     * initialized. Every setter and view step uses the dark copy only when datePickerTheme equals
     * "dark"; any other value, null included, selects the light copy.
     */
    int darkBackgroundColor = res.getColor(R.color.darkTheme_Bg);
    int lightBackgroundColor = res.getColor(R.color.lightTheme_Bg);

    int darkHeaderBackgroundColor = res.getColor(R.color.datedarkheader_background);
    int lightHeaderBackgroundColor = res.getColor(R.color.datelightheader_background);

    int darkHeaderTextColor= res.getColor(R.color.darkheadertext_color);
    int lightHeaderTextColor= res.getColor(R.color.lightheadertext_color);

    int darkBodyBackgroundColor = res.getColor(R.color.darkcenter_background);
    int lightBodyBackgroundColor = res.getColor(R.color.lightcenter_background);

    int darkTextColor = res.getColor(R.color.datedarkthemenormal_text);
    int darkSelectedTextColor = res.getColor(R.color.datedarkthemeactive_text);

    int lightTextColor = res.getColor(R.color.datelightthemenormal_text);
    int lightSelectedTextColor = res.getColor(R.color.datelightthemeactive_text);

    Drawable darkDoneBackgroundColor = new ColorDrawable(res.getColor(R.color.darkthemedone_bg));
    Drawable lightDoneBackgroundColor = new ColorDrawable(res.getColor(R.color.lightthemedone_bg));

    int darkDoneTextColor = res.getColor(R.color.darkthemedonetext);
    int lightDoneTextColor = res.getColor(R.color.lightthemedonetext);

    int darkThemeCalendarTitleColor = res.getColor(R.color.darkcalendartitle);
    int lightThemeCalendarTitleColor = res.getColor(R.color.lightcalendartitle);

    int darkThemeCalendarTextColor = res.getColor(R.color.datedarkthemenormal_text);
    int lightThemeCalendarTextColor = res.getColor(R.color.datelightthemenormal_text);
    /**
     * These two apply in both themes.
     */
    int selectedDayTextColor = Color.WHITE;
    int selectedYearTextColor = Color.WHITE;

    int darkThemeCalendarSelectionColor = res.getColor(R.color.darktheme_touchcircle);
    int lightThemeCalendarSelectionColor = res.getColor(R.color.lighttheme_touchcircle);
    
    /**
     * setYearSelectionColor tints these objects in place, and addYearView passes the one for the
     * current theme to the year adapter.
     */
    Drawable darkYearSelection = res.getDrawable(R.drawable.darkovalshape);
    Drawable lightYearSelection = res.getDrawable(R.drawable.lightovalshape);
    
    // Constructor
    public DatePickerDialog(Context context) {
        super(context);
        dialog = this;
    }

    public DatePickerDialog(Context context, String datePickerTheme) {
        super(context);
        // Only the value "dark" selects the dark colors.
        this.datePickerTheme = datePickerTheme;
        this.dialog = this;
    }

    // DatePickerDialog's Instance
    public static DatePickerDialog getInstance() {
        return dialog;
    }

    @Override
    protected void onStart() {
        super.onStart();
        dialog = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the slot only if no other dialog has taken it since.
        if (dialog == this) {
            dialog = null;
        }
    }

    public static DatePickerDialog newInstance(Context context, DatePickerListener callBack,
                                               int year, int month, int day) {
        // Same as the full form with vibrate set to true.
        return newInstance(context, callBack, year, month, day, true);
    }

    // Creates a dialog with the given listener and default date
    public static DatePickerDialog newInstance(Context context, DatePickerListener callBack,
                                               int year, int month, int day, boolean vibrate) {
        // The field initializers above read resources, so the dialog needs a real context.
        DatePickerDialog ret = new DatePickerDialog(context);
        ret.init(callBack, year, month, day, vibrate);
        return ret;
    }

    // Sets the listener and validates and sets the default date
    public void init(DatePickerListener callBack, int year, int month, int day,
                     boolean vibrate) {
        // The checks use the current static bounds, so setMinYear or setMaxYear must run first to
        // widen them. Month and day are not checked, and month is 0-based.
        if (year > maxYear)
            throw new IllegalArgumentException("year end must < " + maxYear);
        if (year < minYear)
            throw new IllegalArgumentException("year end must > " + minYear);

        this.dateListener = callBack;
        // Calendar is lenient by default, so an out-of-range day rolls into the next month when
        // cal is next read. For example, year 2023, month 1, day 30 reads back as March 2.
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
    }

    // Set Default date
    public void setDate(int year, int month, int day) {
        // Unlike init, this does not check the year. Views that are already built keep their text
        // until updateValues runs.
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
    }

    // Get Selected Date as Date type
    public Date getDate() {
        // Builds the date from the selected fields, not from cal. It reflects the last
        // updateValues or year tap, not any later setDate.
        GregorianCalendar gc = new GregorianCalendar(selectedYear,
                selectedMonth, selectedDay);
        return gc.getTime();
    }

    // callBack accessors
    public DatePickerListener getDatePickerListener() {
        return dateListener;
    }

    // callBack accessors
    public void setDatePickerListener(DatePickerListener callBack) {
        this.dateListener = callBack;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, which initViews calls.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        initViews();
    }

    /**
     * This does not override Dialog's onSaveInstanceState, because the signature differs, so the
     * host must call it and later pass the same bundle to resumeState. It refreshes the selected
     * fields from cal, then stores each as a decimal string; month stays 0-based.
     */
    public void onSaveInstanceState(Bundle overAllBundle) {
        selectedYear = cal.get(Calendar.YEAR);
        selectedMonth = cal.get(Calendar.MONTH);
        selectedDay = cal.get(Calendar.DATE);
        overAllBundle.putString("year", String.valueOf(selectedYear));
        overAllBundle.putString("month", String.valueOf(selectedMonth));
        overAllBundle.putString("date", String.valueOf(selectedDay));
    }

    public void resumeState(Bundle bundle) {
        // If a key is missing, getString returns null and Integer.parseInt throws
        // NumberFormatException. Views are not refreshed here; the restored date shows once
        // onCreate or updateValues reads cal.
        int year = Integer.parseInt(bundle.getString("year"));
        int month = Integer.parseInt(bundle.getString("month"));
        int date = Integer.parseInt(bundle.getString("date"));
        this.selectedYear = year;
        cal.set(Calendar.YEAR, selectedYear);
        this.selectedMonth = month;
        cal.set(Calendar.MONTH, selectedMonth);
        this.selectedDay = date;
        cal.set(Calendar.DAY_OF_MONTH, this.selectedDay);
    }

    /**
     * Call this before the color setters below, which write the dark or light copy based on the
     * theme at call time. It must also come before onCreate, which applies the colors.
     */
    public void setTheme(String theme){
    	datePickerTheme = theme;
    }
    
    /**
     * Like the other themed setters, this only stores the color. The month, date and year header
     * colors are reapplied on every setView. Most other colors take effect only when onCreate or a
     * list rebuild reads them.
     */
    public void setSelectedTextColor(int color){
    	if(datePickerTheme != null && datePickerTheme.equals("dark")){
    		darkSelectedTextColor = color;
    	}else{
    		lightSelectedTextColor = color;
    	}
    }

    public void setCalendarTitleColor(int color){
    	if(datePickerTheme != null && datePickerTheme.equals("dark")){
    		darkThemeCalendarTitleColor = color;
    	}else{
    		lightThemeCalendarTitleColor = color;
    	}
    }
    
    public void setCalendarSelectionColor(int color){
    	if(datePickerTheme !=null && datePickerTheme.equals("dark")){
    		darkThemeCalendarSelectionColor = color;
    	}else{
    		lightThemeCalendarSelectionColor = color;
    	}
    }
    
    /**
     * Applies in both themes and is read whenever the month adapter is built.
     */
    public void setSelectedDayTextColor(int color){
    	selectedDayTextColor = color;
    }
    
    /**
     * Applies in both themes and is read only in addYearView.
     */
    public void setSelectedYearTextColor(int color){
    	selectedYearTextColor = color;
    }
    
    public void setCalendarTextColor(int color){
    	if(datePickerTheme != null && datePickerTheme.equals("dark")){
    		darkThemeCalendarTextColor = color;
    	}else{
    		lightThemeCalendarTextColor = color;
    	}
    }
    
    public void setTextColor(int color){
    	if(datePickerTheme != null && datePickerTheme.equals("dark")){
    		darkTextColor = color;
    	}
    	else{
    		lightTextColor = color;
    	}
    }
    
    
    public void setHeaderTextColor(int color){
    	if(datePickerTheme != null && datePickerTheme.equals("dark")){
    		darkHeaderTextColor = color;
    	}
    	else{
    		lightHeaderTextColor = color;
    	}
    }
    
    public void setBodyBackgroundColor(int color){
    	if(datePickerTheme != null && datePickerTheme.equals("dark")){
    		darkBodyBackgroundColor = color;
    	}
    	else{
    		lightBodyBackgroundColor = color;
    	}
    }
    
    public void setBackgroundColor(int color){
    	if(datePickerTheme != null && datePickerTheme.equals("dark")){
    		darkBackgroundColor = color;
    	}
    	else{
    		lightBackgroundColor = color;
    	}
    }
    
    public void setHeaderBackgroundColor(int color){
    	if(datePickerTheme != null && datePickerTheme.equals("dark")){
    		darkHeaderBackgroundColor = color;
    	}
    	else{
    		lightHeaderBackgroundColor = color;
    	}
    }
    public void setDoneButton(Drawable buttonColor){
    	if(datePickerTheme != null && datePickerTheme.equals("dark")){
    		darkDoneBackgroundColor = buttonColor;
    	}else{
    		lightDoneBackgroundColor = buttonColor;
    	}
    }

    public void setDoneTextColor(int color){
    	if(datePickerTheme != null && datePickerTheme.equals("dark")){
    		darkDoneTextColor = color;
    	}
    	else{
    		lightDoneTextColor = color;
    	}
    }
    
    /**
     * Writes the static bound, so it affects every dialog and every later init check. Set it
     * before onCreate, because the year list and month-list positions are computed from it.
     */
    public void setMaxYear(int year){
    	maxYear = year;
    }
    
    /**
     * The lower-bound counterpart of setMaxYear. Month-list positions count months from January of
     * this year.
     */
    public void setMinYear(int year){
    	minYear = year;
    }

    /**
     * Copies the date from newDate into cal and the selected fields field by field. Year is set
     * first, then month, then day. When newDate is cal itself this just refreshes the header and
     * syncs the selected fields.
     */
    public void updateValues(Calendar newDate) {

        // Retrieves and updates the date values
        Date setDate = newDate.getTime();
        // The weekday is upper-cased in the default locale, and the month uses the short MMM name.
        dayTextView.setText(weekFormat.format(setDate).toUpperCase(Locale.getDefault()));
        monthTextView.setText(monthFormat.format(setDate));
        dateTextView.setText(dateFormat.format(setDate));
        yearTextView.setText(yearFormat.format(setDate));
        selectedYear = newDate.get(newDate.YEAR);
        cal.set(cal.YEAR, selectedYear);
        selectedMonth = newDate.get(newDate.MONTH);
        cal.set(cal.MONTH, selectedMonth);
        selectedDay = newDate.get(newDate.DATE);
        cal.set(cal.DATE, selectedDay);
        // dayAdapter is still null during the first call from initViews, which runs before
        // addMonthView creates it.
        if(dayAdapter != null){
        dayAdapter.setDefaults(selectedYear, selectedMonth, selectedDay);
        }
    }
    public void setDoneSeperatorColor(int color){
    	if(datePickerTheme != null && datePickerTheme.equals("dark")){
    		darkDoneSeperator = color;
    	}
    	else{
    		lightDoneSeperator = color;
    	}
    }
    /**
     * SRC_IN keeps the drawable's shape and alpha but replaces its color. The stored drawable is
     * tinted in place, not replaced.
     */
    public void setYearSelectionColor(int color){
    	if(datePickerTheme != null && datePickerTheme.equals("dark")){
    		darkYearSelection.setColorFilter(color,PorterDuff.Mode.SRC_IN);
    	}
    	else{
    		lightYearSelection.setColorFilter(color,PorterDuff.Mode.SRC_IN);
    	}
    }

    /**
     * Order matters here. Views are looked up only after setContentView. updateValues fills the
     * header and selected fields before setView and the two list builders use them, and
     * addYearView reads the year text that updateValues wrote.
     */
    private void initViews() {

        // Setting the View
        setContentView(R.layout.activity_date_picker);

        // Getting Window
        Window window = getWindow();

        // Views
        dayTextView = (TextView) this
                .findViewById(R.id.date_picker_day);
        monthTextView = (TextView) this
                .findViewById(R.id.date_picker_month);
        monthTextView.setOnClickListener(this);
        dateTextView = (TextView) this
                .findViewById(R.id.date_picker_date);
        dateTextView.setOnClickListener(this);
        yearTextView = (TextView) this
                .findViewById(R.id.date_picker_year);
        yearTextView.setOnClickListener(this);

        // Picker Layout
        centerLayout = (RelativeLayout) this
                .findViewById(R.id.centerLayout);

        // Month,Year View
        animator = (FrameLayout) this.findViewById(R.id.animator);
        monthLayout = (ListView) this
                .findViewById(R.id.monthLayout);
        yearLayout = (ListView) this
                .findViewById(R.id.yearLayout);
        
        doneSeperator = findViewById(R.id.done_seperator1);
        // Done Click
        done = (Button) this.findViewById(R.id.done);
        // Done reports the selected fields, not cal, and then closes the dialog; with no listener
        // it just closes.
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dateListener != null) {
                    dateListener.onDateSelected(selectedYear, selectedMonth,
                            selectedDay);
                }
                dismiss();
            }
        });

        // The weekday row takes the header colors. Month and date start in the selected color
        // because the month list is shown first.
        if (datePickerTheme != null && datePickerTheme.equals("dark")) {
            dayTextView.setBackgroundColor(darkHeaderBackgroundColor);
            dayTextView.setTextColor(darkHeaderTextColor);
            window.setBackgroundDrawable(new ColorDrawable(
                    darkBackgroundColor));
            centerLayout.setBackgroundColor(darkBodyBackgroundColor);
            monthTextView.setTextColor(darkSelectedTextColor);
            dateTextView.setTextColor(darkSelectedTextColor);
            yearTextView.setTextColor(darkTextColor);
            done.setBackgroundDrawable(darkDoneBackgroundColor);
            done.setTextColor(darkDoneTextColor);
            doneSeperator.setBackgroundColor(darkDoneSeperator);
            animator.setBackgroundColor(darkBackgroundColor);
        } else {
            dayTextView.setBackgroundColor(lightHeaderBackgroundColor);
            dayTextView.setTextColor(lightHeaderTextColor);
            window.setBackgroundDrawable(new ColorDrawable(
                    lightBackgroundColor));
            centerLayout.setBackgroundColor(lightBodyBackgroundColor);
            monthTextView.setTextColor(lightSelectedTextColor);
            dateTextView.setTextColor(lightSelectedTextColor);
            yearTextView.setTextColor(lightTextColor);
            done.setBackgroundDrawable(lightDoneBackgroundColor);
            done.setTextColor(lightDoneTextColor);
            doneSeperator.setBackgroundColor(lightDoneSeperator);
            animator.setBackgroundColor(lightBackgroundColor);
        }

        // This local shadows the field and holds 0, the month list.
        int currentView = this.monthView;

        // Date updating
        updateValues(cal);
        // force sets the header's selected flags even if currentView already holds 0.
        setView(currentView, true);
        setCurrentDate();
        // Clears the frame so both lists can be added back, since addView rejects a view that
        // still has a parent. The year list goes in first, so the month list sits above it, and
        // setView's visibility settings decide which one shows.
        animator.removeAllViews();
        addYearView();
        addMonthView();
    }

    private void addYearView() {
        // One row per year from minYear to maxYear inclusive, so a year's row index is year minus
        // minYear. For example, 2024 with the default bounds is row 124.
        ArrayList<String> years = new ArrayList<String>();
        for (int year = minYear; year <= maxYear; year++) {
            years.add(String.format("%d", year));
        }
        adapter = new YearViewAdapter(getContext(),
                R.layout.year_layout, years,datePickerTheme);
        if (datePickerTheme != null && datePickerTheme.equals("dark")) {
            adapter.setTextColor(darkThemeCalendarTextColor);
            adapter.setSelection(darkYearSelection);
        } else {
            adapter.setTextColor(lightThemeCalendarTextColor);
            adapter.setSelection(lightYearSelection);
        }
        adapter.setSelectedYearTextColor(selectedYearTextColor);
        // An empty ColorDrawable is transparent, so it hides the list's press highlight.
        yearLayout.setSelector(new ColorDrawable());
        yearLayout.setAdapter(adapter);
        // Reads the header text set by updateValues, so this must run after it.
        String defaultyear = yearTextView.getText().toString();
        adapter.setSelectedYear(defaultyear);
        yearLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View item,
                                    int position, long id) {

                // The year comes from the tapped row's text, not from its position.
                TextView text = (TextView) item.findViewById(R.id.yearvalue);
                String selectedyear = text.getText().toString();
                adapter.setSelectedYear(selectedyear);
                adapter.notifyDataSetChanged();
                selectedYear = Integer.valueOf(selectedyear);
                cal.set(cal.YEAR, selectedYear);
                // Month-list row for the new year. For example, with minYear 1900, year 2024 and
                // May (4): 124 * 12 + 4 = 1492.
                int newPos = (selectedYear - minYear) * 12 + selectedMonth;

                // Update Calendar
                dayAdapter = new DayMonthViewAdapter(getContext(),
                        minYear, maxYear, selectedYear, selectedMonth,
                        selectedDay,datePickerTheme);
                // The month adapter is rebuilt for the new year with the theme's calendar colors,
                // the same way addMonthView builds it.
                if (datePickerTheme != null && datePickerTheme.equals("dark")) {
                    dayAdapter.setCalendarTextColor(darkThemeCalendarTextColor);
                    dayAdapter.setCalendarTitleColor(darkThemeCalendarTitleColor);
                    dayAdapter.setCalendarSelectionColor(darkThemeCalendarSelectionColor);
                } else {
                    dayAdapter.setCalendarTextColor(lightThemeCalendarTextColor);
                    dayAdapter.setCalendarTitleColor(lightThemeCalendarTitleColor);
                    dayAdapter.setCalendarSelectionColor(lightThemeCalendarSelectionColor);
                }
                dayAdapter.setSelectedDayTextColor(selectedDayTextColor);
                // Swapping in the new adapter resets the list, so the position is set again below.
                monthLayout.setAdapter(dayAdapter);
                dayAdapter.notifyDataSetChanged();
                monthLayout.setSelection(newPos);
                setView(monthView);
                // If Feb 29 is carried into a non-leap year, it rolls to March 1 when updateValues
                // reads cal, and the header and selected fields then show March.
                updateValues(cal);
            }
        });

        // Adding views
        animator.addView(yearLayout);
    }

    // Adds MonthView to the animator
    private void addMonthView() {

        // Month View
        dayAdapter = new DayMonthViewAdapter(getContext(), minYear,
                maxYear, selectedYear, selectedMonth, selectedDay,datePickerTheme);
        if (datePickerTheme != null && datePickerTheme.equals("dark")) {
            dayAdapter.setCalendarTextColor(darkThemeCalendarTextColor);
            dayAdapter.setCalendarTitleColor(darkThemeCalendarTitleColor);
            dayAdapter.setCalendarSelectionColor(darkThemeCalendarSelectionColor);
        } else {
            dayAdapter.setCalendarTextColor(lightThemeCalendarTextColor);
            dayAdapter.setCalendarTitleColor(lightThemeCalendarTitleColor);
            dayAdapter.setCalendarSelectionColor(lightThemeCalendarSelectionColor);
        }
        dayAdapter.setSelectedDayTextColor(selectedDayTextColor);
        monthLayout.setAdapter(dayAdapter);
        // Same row formula as the year tap and setView: the number of months since January of
        // minYear.
        int whichPosition = (selectedYear - minYear) * 12
                + selectedMonth;
        monthLayout.setSelection(whichPosition);
        monthLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                               @Override
                                               public void onItemClick(AdapterView<?> parent, View view,
                                                                       int position, long id) {
                                                   // Only re-reads cal into the header and selected
                                                   // fields; this handler does not change the date
                                                   // itself.
                                                   updateValues(cal);
                                               }

                                           }
        );

        // Adding views
        animator.addView(monthLayout);
    }

    // Set Current Date
    private void setCurrentDate() {

        // Retrieves and update the current date
        Date currentDate = cal.getTime();
        // Sets the month, date and year text again from cal. The weekday keeps the text
        // updateValues gave it.
        monthTextView.setText(monthFormat.format(currentDate));
        dateTextView.setText(dateFormat.format(currentDate));
        yearTextView.setText(yearFormat.format(currentDate));
    }

    // View Click
    @Override
    public void onClick(View v) {

        // Getting View's id
        int item = v.getId();
        // The weekday text has no click listener, so only these three ids reach this method.
        if (item == R.id.date_picker_year) {
            setView(yearView);
        } else if (item == R.id.date_picker_month || item == R.id.date_picker_date) {
            setView(monthView);
        }
    }

    /**
     * Uses yearLayout, which exists only after onCreate.
     */
    public boolean isShowingYearView() {
        return yearLayout.getVisibility() == View.VISIBLE;
    }

    public void showYearView() {
        setView(yearView);
    }

    private void setView(int nextView) {
        setView(nextView, false);
    }

    /**
     * Header colors are applied on every call; the selected flags change only when the view
     * changes or force is set. Any code other than 0 or 1 does nothing.
     */
    private void setView(int nextView, boolean force) {

        // 0 shows the month view, 1 the year view
        switch (nextView) {
            case 0:
                if (datePickerTheme != null && datePickerTheme.equals("dark")) {
                    monthTextView.setTextColor(darkSelectedTextColor);
                    dateTextView.setTextColor(darkSelectedTextColor);
                    yearTextView.setTextColor(darkTextColor);
                } else {
                    monthTextView.setTextColor(lightSelectedTextColor);
                    dateTextView.setTextColor(lightSelectedTextColor);
                    yearTextView.setTextColor(lightTextColor);

                }
                yearLayout.setVisibility(View.GONE);
                monthLayout.setVisibility(View.VISIBLE);
                int whichPosition = (selectedYear - minYear) * 12
                        + selectedMonth;
                // Scrolls to the selected month on every switch.
                monthLayout.setSelection(whichPosition);
                if (currentView != nextView || force) {
                    dateTextView.setSelected(true);
                    monthTextView.setSelected(true);
                    yearTextView.setSelected(false);
                    currentView = nextView;
                }
                break;
            case 1:
                if (datePickerTheme != null && datePickerTheme.equals("dark")) {
                    monthTextView.setTextColor(darkTextColor);
                    dateTextView.setTextColor(darkTextColor);
                    yearTextView.setTextColor(darkSelectedTextColor);
                } else {
                    monthTextView.setTextColor(lightTextColor);
                    dateTextView.setTextColor(lightTextColor);
                    yearTextView.setTextColor(lightSelectedTextColor);
                }
                // Year row index; for example, 2024 minus 1900 gives 124.
                int pos = selectedYear - minYear;
                adapter.setSelectedYear(String.valueOf(selectedYear));
                yearLayout.setSelection(pos);
                monthLayout.setVisibility(View.GONE);
                yearLayout.setVisibility(View.VISIBLE);
                if (currentView != nextView || force) {
                    dateTextView.setSelected(false);
                    monthTextView.setSelected(false);
                    yearTextView.setSelected(true);
                    currentView = nextView;
                }
                break;
        }
    }

    // Returns the given fontName's Typeface
    public Typeface getTypeFace(String mTypefaceName, Context context) {
        // The cache belongs to this dialog, so each asset path is loaded once per dialog and then
        // reused.
        Typeface typeface = fonts.get(mTypefaceName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(),
                    mTypefaceName);

            fonts.put(mTypefaceName, typeface);
        }
        return typeface;
    }

    // Returns the number of days in the given month
    public static int getMonthDays(int mMonth, int mYear) {
        // mMonth uses Calendar's 0-based constants, and any other value throws.
        switch (mMonth) {
            case Calendar.JANUARY:
            case Calendar.MARCH:
            case Calendar.MAY:
            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.OCTOBER:
            case Calendar.DECEMBER:
                return 31;

            case Calendar.APRIL:
            case Calendar.JUNE:
            case Calendar.SEPTEMBER:
            case Calendar.NOVEMBER:
                return 30;

            case Calendar.FEBRUARY:
                Calendar cal = Calendar.getInstance();
                cal.set(mYear, mMonth, 1);
                // Setting day 1 keeps the set from rolling over; getActualMaximum then gives 29
                // for 2024 and 28 for 2023.
                return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        throw new IllegalArgumentException("Invalid Month");
    }
}
