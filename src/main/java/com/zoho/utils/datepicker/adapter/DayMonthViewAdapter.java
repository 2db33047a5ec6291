/*
 * Feeds a paged list of month grids, one page for each month from January of minYear through
 * December of maxYear, each drawn by a DayMonthView. getView turns a position into a year and
 * month, fills a parameter map and hands it to the view through setMonthRenderers. A recycled view
 * keeps that map as its tag, so the map is cleared and refilled rather than allocated again. The
 * year, month and date fields hold the selected date and are pushed into each view so only the
 * matching day is highlighted; setDefaults changes them and rebinds the pages.
 */
package com.zoho.utils.datepicker.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.zoho.utils.datepicker.view.DayMonthView;

import java.util.Calendar;
import java.util.HashMap;

public class DayMonthViewAdapter extends BaseAdapter {

    private final Context mContext;
    int minYear;
    int maxYear;
    int year;
    int month;
    int date;
    String datePickerTheme;
    /**
     * Colors are kept per theme: the setters below write the dark fields when the theme is exactly
     * "dark", and the light fields otherwise, including when the theme is null.
     */
    int lightCalendarTitleColor, lightCalendarTextColor, selectedDayTextColor, lightCalendarSelectionColor;
    int darkCalendarTitleColor, darkCalendarTextColor, darkCalendarSelectionColor;

    public DayMonthViewAdapter(Context context, int minYear, int maxYear, int defaultYear, int defaultMonth, int defaultDate, String theme) {
        mContext = context;
        this.minYear = minYear;
        this.maxYear = maxYear;
        year = defaultYear;
        month = defaultMonth;
        date = defaultDate;
        datePickerTheme = theme;
    }

    public int getCount() {
        // Twelve pages per year with both ends included, so minYear 2000 and maxYear 2001 give 24
        // pages.
        return (maxYear - minYear + 1) * 12;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public void setCalendarTitleColor(int color) {
        if (datePickerTheme != null && datePickerTheme.equals("dark"))
            darkCalendarTitleColor = color;
        else
            lightCalendarTitleColor = color;
    }

    public void setCalendarTextColor(int color) {
        if (datePickerTheme != null && datePickerTheme.equals("dark"))
            darkCalendarTextColor = color;
        else
            lightCalendarTextColor = color;
    }

    public void setSelectedDayTextColor(int color) {
        selectedDayTextColor = color;
    }

    public void setCalendarSelectionColor(int color) {
        if (datePickerTheme != null && datePickerTheme.equals("dark"))
            darkCalendarSelectionColor = color;
        else
            lightCalendarSelectionColor = color;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        DayMonthView v;
        HashMap<String, Integer> drawingParams = null;
        if (convertView != null) {
            // A recycled view keeps the colors and paints it was built with; only the selected
            // year and month are refreshed here.
            v = (DayMonthView) convertView;
            v.setYear(year);
            v.setMonth(month);
            drawingParams = (HashMap<String, Integer>) v.getTag();
        } else {
            v = new DayMonthView(mContext, datePickerTheme);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            v.setLayoutParams(params);
            v.setClickable(true);
            v.setYear(year);
            v.setMonth(month);
            if (datePickerTheme != null && datePickerTheme.equals("dark")) {
                v.setCalendarSelectionColor(darkCalendarSelectionColor);
                v.setCalendarTitleColor(darkCalendarTitleColor);
                v.setCalendarTextColor(darkCalendarTextColor);
            } else {
                v.setCalendarSelectionColor(lightCalendarSelectionColor);
                v.setCalendarTitleColor(lightCalendarTitleColor);
                v.setCalendarTextColor(lightCalendarTextColor);
            }
            v.setSelectedDayColor(selectedDayTextColor);
            // The paints are rebuilt because the view's constructor already ran initView before
            // these colors were set.
            v.initView();
        }
        if (drawingParams == null) {
            drawingParams = new HashMap<String, Integer>();
        }
        drawingParams.clear();

        // Positions count months from January of minYear, with a zero-based month as Calendar
        // expects: minYear 2000 and position 27 give month 3 and year 2002.
        int month = position % 12;
        int year = position / 12 + minYear;

        // Resets the row count to six and asks for layout; setMonthRenderers below stores the
        // month's real count before that measure pass runs.
        v.reuse();

        drawingParams.put(DayMonthView.viewDay, date);
        drawingParams.put(DayMonthView.viewYear, year);
        drawingParams.put(DayMonthView.viewMonth, month);
        // Every page begins its rows on Saturday.
        drawingParams.put(DayMonthView.viewWeek, Calendar.SATURDAY);

        v.setMonthRenderers(drawingParams);
        v.invalidate();

        return v;
    }

    public void setDefaults(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.date = day;
        // Rebinds the shown pages so the highlight moves to the new selection.
        notifyDataSetChanged();
    }
}
