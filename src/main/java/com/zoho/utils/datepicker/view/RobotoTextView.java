/*
 * A TextView that, when built from a layout, applies the Roboto Regular typeface loaded from the
 * fonts asset path through the shared DatePickerDialog.
 */
package com.zoho.utils.datepicker.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zoho.utils.datepicker.DatePickerDialog;

public class RobotoTextView extends TextView {
    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        String style = "Regular";
        String font_name = "fonts/Roboto-" + style + ".ttf";
        setFont(context, font_name);
    }

    protected void setFont(Context context, String font_name) {
        // In the layout editor's preview the typeface lookup is skipped and the default font is
        // kept.
        if (!isInEditMode()) {
            Typeface textTypeface = DatePickerDialog.getInstance().getTypeFace(font_name, context);
            setTypeface(textTypeface);
        }
    }

    public void setNotes(String text) {
        setText(text);
    }
}
