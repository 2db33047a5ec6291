/*
 * Draws one month as a title, a row of short weekday names and a grid of day numbers, and turns a
 * tap on a day into a date sent to the shared DatePickerDialog. Callers set colors and the
 * selected year and month, call initView to build the paints, then pass a map to
 * setMonthRenderers. That method derives the first weekday, the day count, the highlighted day and
 * the row count, which onMeasure and onDraw then use. Drawing and hit-testing share one layout of
 * seven equal columns and rows of rowHeight below a header of monthHeader pixels, so
 * getSelectedDay reverses the arithmetic of renderMonthNumbers.
 */
package com.zoho.utils.datepicker.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.zoho.utils.R;
import com.zoho.utils.datepicker.DatePickerDialog;

import java.security.InvalidParameterException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class DayMonthView extends View {
    /**
     * These are keys of the map passed to setMonthRenderers; month and year are required, while
     * the selected day and the first weekday are optional.
     */
    public static String viewMonth = "month";
    public static String viewYear = "year";
    public static String viewDay = "selected_day";
    public static String viewWeek = "week_start";
    private String viewHeight = "height";
    private int month;
    private int year;
    private int width;
    private int height = 40;
    private int monthHeader;
    private int dayTextSize;
    private int monthTextSize;
    private int dayTextColor;
    private int selectionColor;
    private int numRows = 6;
    private int seperatorHeight = 1;
    private int minHeight = 10;
    private int monthtitleColor;
    private int padding = 0;
    private int numTextSize;
    private int selectedCircle;
    private boolean isToday = false;
    /**
     * selectedDay comes from the map; today and isToday mark the day the circle is drawn on, set
     * either by matching the selected date or by a tap.
     */
    private int selectedDay = -1;
    private int today = -1;
    /**
     * The Calendar constant of the weekday in the first column, from 1 for Sunday to 7 for
     * Saturday.
     */
    private int week = 1;
    private int days = 7;
    private int totalBoxs = days;
    /**
     * The day-of-week constant of the first of the shown month.
     */
    private int weekStartDate = 0;
    private int rowHeight = height;
    private final StringBuilder builder;
    private final Formatter format;
    private final Calendar calendar;
    private final Calendar labelCalendar;
    private DatePickerDialog dialog = DatePickerDialog.getInstance();
    /**
     * The number of rows the view measures itself for; it stays six until setMonthRenderers stores
     * the month's real count.
     */
    private int mNumRows = numRows;
    private DateFormatSymbols formatSymbols = new DateFormatSymbols();
    private Paint titlePaint;
    private Paint dayNumberPaint;
    private Paint selectionCirclePaint;
    private Paint weekdayPaint;
    private SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
    private SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());

    String datePickerTheme;
    int lightCalendarTitleColor, lightCalendarTextColor, selectedDayColor;
    int darkCalendarTitleColor, darkCalendarTextColor, darkCalendarSelectionColor, lightCalendarSelectionColor;
    int selectedMonth, selectedYear;

    public DayMonthView(Context context, String theme) {
        super(context);
        datePickerTheme = theme;
        Resources res = context.getResources();
        labelCalendar = Calendar.getInstance();
        calendar = Calendar.getInstance();
        builder = new StringBuilder(50);
        format = new Formatter(builder, Locale.getDefault());
        numTextSize = res.getDimensionPixelSize(R.dimen.day_number_size);
        monthTextSize = res.getDimensionPixelSize(R.dimen.month_label_size);
        dayTextSize = res.getDimensionPixelSize(R.dimen.month_day_label_text_size);
        monthHeader = res.getDimensionPixelOffset(R.dimen.month_list_item_header_height);
        selectedCircle = res.getDimensionPixelSize(R.dimen.day_number_select_circle_radius);
        // The calendar height less the header is split into six rows, the most any month needs, so
        // a six-row month fills it exactly.
        rowHeight = (res.getDimensionPixelOffset(R.dimen.calendar_height) - monthHeader) / 6;
        // This first pass builds paints with every color still zero; the adapter sets the colors
        // and calls initView again.
        initView();
    }

    public void setCalendarTitleColor(int color) {
        if (datePickerTheme != null && datePickerTheme.equals("dark"))
            darkCalendarTitleColor = color;
        else
            lightCalendarTitleColor = color;
    }

    public void setSelectedDayColor(int color) {
        selectedDayColor = color;

    }

    public void setCalendarTextColor(int color) {
        if (datePickerTheme != null && datePickerTheme.equals("dark"))
            darkCalendarTextColor = color;
        else
            lightCalendarTextColor = color;
    }

    public void setCalendarSelectionColor(int color) {
        if (datePickerTheme != null && datePickerTheme.equals("dark"))
            darkCalendarSelectionColor = color;
        else
            lightCalendarSelectionColor = color;
    }

    private int findTotalRows() {
        int offset = findOffDay();
        int dividend = (totalBoxs + offset) / days;
        int remainder = (totalBoxs + offset) % days;
        // Rounds the cell count up to whole weeks: a 31-day month with two blank leading cells
        // needs 33 cells, which is four full rows plus one partial row, so five rows.
        return dividend + ((remainder > 0) ? 1 : 0);
    }

    private void renderDayLabels(Canvas canvas) {
        int y = monthHeader - (dayTextSize / 2);
        int dayWidthHalf = (width - padding * 2) / (days * 2);

        for (int i = 0; i < days; i++) {
            // With week 7, i = 0 gives 0; reading DAY_OF_WEEK back from the lenient labelCalendar
            // turns that into 7, keeping the index inside the 1..7 range used for the weekday
            // names.
            int calendarDay = (week + i) % days;
            // Each column is centred at an odd multiple of half a column: with width 700 and no
            // padding the half-width is 50, so the centres fall at 50, 150 and so on up to 650.
            int x = (2 * i + 1) * dayWidthHalf + padding;
            labelCalendar.set(Calendar.DAY_OF_WEEK, calendarDay);
            canvas.drawText(formatSymbols.getShortWeekdays()[labelCalendar.get(Calendar.DAY_OF_WEEK)].toUpperCase(Locale.getDefault()), x, y, weekdayPaint);
        }
    }

    private void renderMonth(Canvas canvas) {
        int x = (width + 2 * padding) / 2;
        int y = ((monthHeader - dayTextSize) / 2) + (monthTextSize / 3);
        String monthAndYearText = getMonthAndYearString();
        canvas.drawText(monthAndYearText, x, y, titlePaint);
    }

    private int findOffDay() {
        // Counts the blank leading cells as the forward distance from the first column's weekday
        // to the first of the month, wrapping past Saturday: week 7 and a month that starts on
        // Monday (2) give 2 + 7 - 7 = 2 blanks.
        int endOffset = weekStartDate < week ? weekStartDate + days : weekStartDate;
        return endOffset - week;
    }

    private String getMonthAndYearString() {
        builder.setLength(0);
        Date dt = calendar.getTime();
        return monthFormat.format(dt) + " " + yearFormat.format(dt);
    }

    private boolean checkDay(int monthDay, GregorianCalendar currentTime) {
        // This is true only on the page whose year and month match selectedYear and selectedMonth,
        // and only for that day.
        if (selectedYear == currentTime.get(Calendar.YEAR) && selectedMonth == currentTime.get(Calendar.MONTH) && monthDay == currentTime.get(Calendar.DAY_OF_MONTH))
            return true;
        else
            return false;
    }

    private void renderMonthNumbers(Canvas canvas) {
        int y = (((rowHeight + numTextSize) / 2) - seperatorHeight) + monthHeader;
        int paddingDay = (width - 2 * padding) / (2 * days);
        int dayOffset = findOffDay();
        int day = 1;
        while (day <= totalBoxs) {
            int x = paddingDay * (1 + dayOffset * 2) + padding;
            if (isToday && today == day) {
                // The circle is drawn first so the number paints over it, and its centre is raised
                // by a third of the text size so it sits around the digits rather than on the
                // baseline.
                canvas.drawCircle(x, y - (numTextSize / 3), selectedCircle, selectionCirclePaint);
                dayNumberPaint.setColor(selectedDayColor);
            } else {
                // One paint serves every day, so its color is set on each pass; otherwise the
                // highlight color would carry over to the following days.
                dayNumberPaint.setColor(dayTextColor);
            }
            canvas.drawText(String.format("%d", day), x, y, dayNumberPaint);
            dayOffset++;
            if (dayOffset == days) {
                dayOffset = 0;
                y += rowHeight;
            }
            day++;
        }
    }

    public void getSelectedDay(float x, float y) {
        if (x < padding || x > width - padding || y < monthHeader) {
            return;
        }
        // Touches in the header, on a blank leading cell or below the last day are ignored.
        int yDay = (int) (y - monthHeader) / rowHeight;
        // This reverses renderMonthNumbers: with width 700, no padding, two blank cells and a tap
        // at x 360 in the second row, column 3 gives 3 - 2 + 1 + 7 = 9.
        int day = (int) (((x - padding) * days) / (width - padding - padding)) - findOffDay() + 1 + (days * yDay);
        if (day < 1 || day > totalBoxs) {
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        // The day is sent to the dialog and also kept as the circled day for the next draw.
        dialog.updateValues(cal);
        today = day;
        isToday = true;
    }

    public void setYear(int year) {
        selectedYear = year;
    }

    public void setMonth(int month) {
        selectedMonth = month;
    }

    /**
     * Copies the current theme's colors into new paints, so it must run after the color setters;
     * dayNumberPaint gets its color per day while drawing.
     */
    public void initView() {
        if (datePickerTheme != null && datePickerTheme.equals("dark")) {
            dayTextColor = darkCalendarTextColor;
            monthtitleColor = darkCalendarTitleColor;
            selectionColor = darkCalendarSelectionColor;
        } else {
            dayTextColor = lightCalendarTextColor;
            monthtitleColor = lightCalendarTitleColor;
            selectionColor = lightCalendarSelectionColor;
        }
        titlePaint = new Paint();
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize(monthTextSize);
        titlePaint.setColor(monthtitleColor);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setStyle(Paint.Style.FILL);
        selectionCirclePaint = new Paint();
        selectionCirclePaint.setFakeBoldText(true);
        selectionCirclePaint.setAntiAlias(true);
        selectionCirclePaint.setColor(selectionColor);
        selectionCirclePaint.setTextAlign(Paint.Align.CENTER);
        selectionCirclePaint.setStyle(Paint.Style.FILL);
        weekdayPaint = new Paint();
        weekdayPaint.setAntiAlias(true);
        weekdayPaint.setTextSize(dayTextSize);
        weekdayPaint.setColor(dayTextColor);
        weekdayPaint.setStyle(Paint.Style.FILL);
        weekdayPaint.setTextAlign(Paint.Align.CENTER);
        weekdayPaint.setFakeBoldText(true);
        dayNumberPaint = new Paint();
        dayNumberPaint.setAntiAlias(true);
        dayNumberPaint.setTextSize(numTextSize);
        dayNumberPaint.setStyle(Paint.Style.FILL);
        dayNumberPaint.setTextAlign(Paint.Align.CENTER);
        dayNumberPaint.setFakeBoldText(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        renderMonth(canvas);
        renderDayLabels(canvas);
        renderMonthNumbers(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is taken as given, and the height fits the header plus the month's rows, so a
        // five-row month is shorter than a six-row one.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (mNumRows * rowHeight) + monthHeader);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // This width drives all column and hit-test math, and it stays zero until the first size
        // change.
        width = w;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                float x = event.getX();
                float y = event.getY();
                getSelectedDay(x, y);
                break;
        }
        // Returning true also consumes ACTION_DOWN, which the view needs in order to receive the
        // matching ACTION_UP.
        return true;
    }

    public void reuse() {
        mNumRows = numRows;
        requestLayout();
    }

    public void setMonthRenderers(HashMap<String, Integer> drwaingParams) {
        // Both keys are checked before any field changes, so a rejected map leaves the view as it
        // was.
        if (!drwaingParams.containsKey(viewMonth) || !drwaingParams.containsKey(viewYear)) {
            throw new InvalidParameterException("You must specify month and year for this view");
        }
        // The map is stored as the tag so an adapter can clear and refill it when this view is
        // recycled.
        setTag(drwaingParams);
        if (drwaingParams.containsKey(viewHeight)) {
            rowHeight = drwaingParams.get(viewHeight);
            // A row height given in the map is raised to at least minHeight, which is 10 pixels.
            if (rowHeight < minHeight) {
                rowHeight = minHeight;
            }
        }
        if (drwaingParams.containsKey(viewDay)) {
            selectedDay = drwaingParams.get(viewDay);
        }
        month = drwaingParams.get(viewMonth);
        year = drwaingParams.get(viewYear);
        GregorianCalendar currentTime = new GregorianCalendar(year, month, selectedDay);
        // The highlight is cleared before the scan so a recycled view does not keep the previous
        // page's circle.
        isToday = false;
        today = -1;
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        weekStartDate = calendar.get(Calendar.DAY_OF_WEEK);
        if (drwaingParams.containsKey(viewWeek)) {
            week = drwaingParams.get(viewWeek);
        } else {
            // Without a week key, the first column follows the default locale's first day of the
            // week.
            week = calendar.getFirstDayOfWeek();
        }
        totalBoxs = DatePickerDialog.getMonthDays(month, year);
        for (int i = 0; i < totalBoxs; i++) {
            if (checkDay(i + 1, currentTime)) {
                isToday = true;
                today = i + 1;
            }
        }
        mNumRows = findTotalRows();
    }
}
