package com.zoho.vault.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zoho.vault.R;

import java.util.List;

/**
 * Spinner adapter over a list of names; each row is the given layout, whose TextView has the id
 * text1.
 */
public class CustomArray extends ArrayAdapter<String> {

    public CustomArray(Context context, int layout, List<String> items) {
        // R.id.text1 is the app's own id, not android.R.id.text1, so every layout passed in needs
        // a TextView with that id.
        super(context, layout, R.id.text1, items);
    }
}
