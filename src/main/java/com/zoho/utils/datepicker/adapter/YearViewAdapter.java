/*
 * Lists year strings, one row per entry, in rows inflated from year_layout whose TextView is
 * cached in a ViewHolder tag. getView gives the row whose text equals selectedYear the selection
 * drawable and the selected text color, and gives every other row no background and the plain text
 * color. For that reason the color and selection setters need to run before the list is first
 * drawn.
 */
package com.zoho.utils.datepicker.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zoho.utils.R;

import java.util.ArrayList;

public class YearViewAdapter extends ArrayAdapter<String> {

    private ArrayList<String> years;
    String selectedYear;
    String pickerTheme;
    Drawable yearSelection;
    int textColor, selectedTextColor;

    public YearViewAdapter(Context context, int textViewResourceId, ArrayList<String> years, String theme) {
        super(context, textViewResourceId, years);
        this.years = years;
        pickerTheme = theme;
    }

    public void setSelectedYearTextColor(int color) {
        selectedTextColor = color;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setSelection(Drawable drawable) {
        yearSelection = drawable;
    }

    /**
     * Must be called before the first getView; with a null year the comparison throws, the
     * exception is only logged, and the row stays unstyled.
     */
    public void setSelectedYear(String year) {
        selectedYear = year;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View listItemView = convertView;
        String name = years.get(position);
        if (listItemView == null) {
            ViewHolder perfHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            listItemView = inflater.inflate(R.layout.year_layout, parent, false);
            iniListItems(listItemView, perfHolder);
            listItemView.setTag(perfHolder);
        }
        // New rows get their holder just above, and recycled rows keep the one set when they were
        // created.
        ViewHolder holder = (ViewHolder) listItemView.getTag();
        try {
            holder.yearname.setText(name);
            if (selectedYear.equals(name)) {
                holder.yearname.setBackgroundDrawable(yearSelection);
                holder.yearname.setTextColor(selectedTextColor);
            } else {
                // Background and color are reset because a recycled row may have been the selected
                // row earlier.
                holder.yearname.setBackgroundDrawable(null);
                holder.yearname.setTextColor(textColor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listItemView;
    }

    private void iniListItems(View listItemView, ViewHolder holder) {
        holder.yearname = (TextView) listItemView.findViewById(R.id.yearvalue);
    }

    public static class ViewHolder {
        /**
         * Cached so findViewById runs once per inflated row, not on every bind.
         */
        TextView yearname;
    }
}
