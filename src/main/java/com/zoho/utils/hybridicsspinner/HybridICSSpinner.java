package com.zoho.utils.hybridicsspinner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner used in layouts; it behaves as the platform Spinner.
 */
public class HybridICSSpinner extends Spinner {
    /**
     * Only the XML constructor exists, so the view can be inflated from a layout but not built
     * from a Context alone.
     */
    public HybridICSSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
