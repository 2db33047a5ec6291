/*
 * Shows each element of the given list as one text row, using the element's toString.
 */
package com.zoho.vault.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zoho.vault.R;

import java.util.ArrayList;

public class AutofillSecretAdapter extends ArrayAdapter
{
	private final Context context;
	private final ArrayList values;


	public AutofillSecretAdapter(Context context,
                               ArrayList values) {
		super(context, R.layout.autofill_dialog1, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so each row that
		// comes into view creates fresh views.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.autofill_dialog1, parent, false);
		TextView secret = (TextView) rowView.findViewById(R.id.secret);
		// values is the same list handed to ArrayAdapter, so position indexes it directly within
		// getCount.
		secret.setText(values.get(position).toString());

		return rowView;
	}
}
