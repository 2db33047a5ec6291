package com.zoho.vault.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Layout that holds a field together with its label.
 */
public class FloatLabelLayout extends LinearLayout {

    public FloatLabelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
