/*
 * Lists strings from its own ArrayList instead of the ArrayAdapter's internal storage. Each row
 * shows one string beside an icon tinted with a fixed colour.
 */
package com.zoho.vault.adapters;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zoho.vault.R;
import com.zoho.vault.util.VaultDelegate;

import java.util.ArrayList;

public class OptionsAdapter extends ArrayAdapter {
    private ArrayList<String> secret_names;
    private Context context;

    public OptionsAdapter(Context context, int textViewResourceId, ArrayList<String> secret_names) {
        // The superclass is given no items, so getCount and getItem are overridden to read
        // secret_names instead.
        super(context, textViewResourceId);
        this.secret_names = secret_names;
        this.context = context;
    }

    @Override
    public View getView(int pos, View view, ViewGroup p) {
        View v = view;
        ViewHolder holder = null;
        // A new row is inflated without a parent; a holder is built whenever the row carries no
        // tag.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.option_list_item, null);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        if (holder == null) {
            holder = new ViewHolder();
            holder.secret_name = (TextView) v.findViewById(R.id.secret);
            holder.icon = (ImageView) v.findViewById(R.id.secret_key);
            v.setTag(holder);
        }
        // Any failure during binding, such as a position past the end of the list, is printed, and
        // the row is returned as it stands.
        try {
            holder.secret_name.setText(secret_names.get(pos).toString());
            ColorFilter colorFilter = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(R.color.secret_details_value), PorterDuff.Mode.SRC_ATOP);
            holder.icon.setColorFilter(colorFilter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return v;
    }

    public int getCount() {
        return secret_names.size();
    }

    public Object getItem(int pos) {
        return secret_names.get(pos);
    }

    public long getItemId(int pos) {
        // The position doubles as the id, so ids change when the list changes.
        return pos;
    }

    class ViewHolder {
        TextView secret_name;
        ImageView icon;
    }
}
