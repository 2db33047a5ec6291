/*
 * Binds canceled requests from a cursor into the approved-password list item layout, with an
 * HTML-styled message and an optional reason line. For the user's own requests, the message is a
 * request for the secret at a time plus the canceled text. Otherwise it begins with the
 * requester's capitalized name and the apostrophe string, and ends with the full name in
 * parentheses.
 */
package com.zoho.vault.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zoho.vault.R;
import com.zoho.vault.util.VaultUtil;

public class CanceledPasswordAdapter extends CursorAdapter {

	static class HeaderViewHolder {
		TextView headerTextView = null;
	}

	static class ViewHolder {

		TextView messageTextView = null;
		TextView reasonTextView = null;

	}

	boolean isRequestMade = false;

	public CanceledPasswordAdapter(Context context, Cursor c, boolean isRequestMade) {
		// False keeps the content observer but turns off automatic requery.
		super(context, c, false);
		this.isRequestMade = isRequestMade;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder is built on the first bind, since newView leaves the tag unset.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		if (viewHolder == null) {
			viewHolder = initViewHolder(view);
		}

		applyViewHolder(view, viewHolder, cursor, context);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Reuses the approved list item layout; its info icon is not touched here, so it keeps the
		// visibility the layout gives it.
		return inflater.inflate(R.layout.approved_password_listitem, null);
	}

	private ViewHolder initViewHolder(View view) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.messageTextView = (TextView) view.findViewById(R.id.message);
		viewHolder.reasonTextView = (TextView) view.findViewById(R.id.reason);
		view.setTag(viewHolder);
		return viewHolder;
	}

	private void applyViewHolder(View view, ViewHolder viewHolder, Cursor cursor, Context context) {

		String secret_name = cursor.getString(cursor.getColumnIndex("secret_name"));
		long requestedTime = cursor.getLong(cursor.getColumnIndex("requested_time"));

		String timeString = VaultUtil.INSTANCE.getTimeString(requestedTime);

		String reason = cursor.getString(cursor.getColumnIndex("reason"));
		String status = cursor.getString(cursor.getColumnIndex("status"));
		// Empty and null reasons are treated alike, and the line is removed with GONE.
		if (reason != null && !reason.equals("")) {
			viewHolder.reasonTextView.setVisibility(View.VISIBLE);
			viewHolder.reasonTextView.setText(context.getResources().getString(R.string.request_reason) + " : " + reason);
		} else {
			viewHolder.reasonTextView.setVisibility(View.GONE);
		}

		if (isRequestMade) {
			String display_msg = context.getString(R.string.request_for_text) + " <font color="
					+ context.getResources().getColor(R.color.details_title_text_color) + ">" + "  " + secret_name + "</font>" + " "
					+ context.getString(R.string.at_text) + " " + timeString + " " + context.getString(R.string.canceled_text2);
			viewHolder.messageTextView.setText(Html.fromHtml(display_msg));
		} else {
			String requestor_name = cursor.getString(cursor.getColumnIndex("requester_name"));
			// Needs a non-empty requester_name; for "bob" the message starts "Bob", and the raw
			// name is appended again in parentheses after the canceled text.
			String display_msg = Character.toUpperCase(requestor_name.charAt(0))
					+ requestor_name.substring(1)
					+ " "
					+ context.getString(R.string.apostrophe)
					+ " <font color="
					+ context.getResources().getColor(R.color.details_title_text_color)
					+ ">"
					+ "  "
					+ secret_name
					+ "</font>"
					+ " "
					+ context.getString(R.string.at_text)
					+ " "
					+ timeString
					+ " "
					+ context.getString(R.string.canceled_text2)

					+ "(" + requestor_name + ")";

			viewHolder.messageTextView.setText(Html.fromHtml(display_msg));

		}

		cursor.getPosition();

		// Applied on each bind so every row, new or recycled, gets the same background.
		view.setBackgroundResource(R.drawable.shadow_mid);

	}
}
