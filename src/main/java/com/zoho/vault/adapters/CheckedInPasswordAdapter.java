/*
 * Binds checked-in access records from a cursor into the shared approved list item layout. Each
 * row shows an HTML-styled message ending in the checked-in text, an optional reason line and an
 * accent-tinted info icon. With isRequestMade the message begins with the request-for text.
 * Otherwise it begins with the requester's capitalized name, followed directly by the apostrophe
 * string.
 */
package com.zoho.vault.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zoho.vault.R;
import com.zoho.vault.util.VaultUtil;

public class CheckedInPasswordAdapter extends CursorAdapter {

	static class HeaderViewHolder {
		TextView headerTextView = null;
	}

	static class ViewHolder {

		TextView messageTextView = null;
		TextView reasonTextView = null;
		ImageView info;

	}

	Context con = null;
	boolean isRequestMade = false;

	public CheckedInPasswordAdapter(Context context, Cursor c, boolean isRequestMade) {
		// False registers a content observer without automatic requery.
		super(context, c, false);
		this.isRequestMade = isRequestMade;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// newView sets no tag, so the holder is created on the first bind of each inflated row and
		// reused afterwards.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		if (viewHolder == null) {
			viewHolder = initViewHolder(view);
		}

		applyViewHolder(view, viewHolder, cursor, context);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.approved_password_listitem, null);
	}

	private ViewHolder initViewHolder(View view) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.messageTextView = (TextView) view.findViewById(R.id.message);
		viewHolder.reasonTextView = (TextView) view.findViewById(R.id.reason);
		viewHolder.info = (ImageView) view.findViewById(R.id.info);

		view.setTag(viewHolder);
		return viewHolder;
	}

	private void applyViewHolder(View view, ViewHolder viewHolder, Cursor cursor, Context context) {

		String secret_name = cursor.getString(cursor.getColumnIndex("secret_name"));
		long requestedTime = cursor.getLong(cursor.getColumnIndex("requested_time"));

		String timeString = VaultUtil.INSTANCE.getTimeString(requestedTime);

		String reason = cursor.getString(cursor.getColumnIndex("reason"));
		
		String status = cursor.getString(cursor.getColumnIndex("status"));
		// A null or empty reason hides the line with GONE, so the message takes its space.
		if (reason != null && !reason.equals("")) {
			viewHolder.reasonTextView.setVisibility(View.VISIBLE);
			viewHolder.reasonTextView.setText(context.getResources().getString(R.string.request_reason) + " : " + reason);
		} else {
			viewHolder.reasonTextView.setVisibility(View.GONE);
		}

		if (isRequestMade) {

			// The secret name sits in a font tag colored with the resource's integer value;
			// Html.fromHtml converts the markup to styled text.
			String display_msg = context.getString(R.string.request_for_text) + " <font color="
					+ context.getResources().getColor(R.color.details_title_text_color) + ">" + "  " + secret_name + "</font>" + " "
					+ context.getString(R.string.at_text) + " " + timeString + " " + context.getString(R.string.checked_in_access_for_text);

			viewHolder.messageTextView.setText(Html.fromHtml(display_msg));

		} else {

			String requestor_name = cursor.getString(cursor.getColumnIndex("requester_name"));
			// Requires a non-empty requester_name; "carol" yields "Carol" with no space before the
			// apostrophe string.
			String display_msg = Character.toUpperCase(requestor_name.charAt(0))
					+ requestor_name.substring(1)
					+ context.getString(R.string.apostrophe)
					+ " <font color="
					+ context.getResources().getColor(R.color.details_title_text_color) + ">" + "  " + secret_name + "</font>" + " "
					+ context.getString(R.string.at_text) + " " + timeString + " " + context.getString(R.string.checked_in_access_for_text);

			viewHolder.messageTextView.setText(Html.fromHtml(display_msg));

		}

		cursor.getPosition();

		// Set on every bind, so new and recycled rows look alike.
		view.setBackgroundResource(R.drawable.shadow_mid);

		// The accent color is fetched on each bind, so rows pick up a changed accent when they
		// rebind.
		ColorFilter cf = new PorterDuffColorFilter(context.getResources().getColor(VaultUtil.INSTANCE.fetchAccentColor()),
				PorterDuff.Mode.SRC_ATOP);
		viewHolder.info.setColorFilter(cf);
		viewHolder.info.setVisibility(View.VISIBLE);

	}
}
