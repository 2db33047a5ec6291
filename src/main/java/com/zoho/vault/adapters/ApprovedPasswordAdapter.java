/*
 * Binds approval records from a cursor into list items that show an HTML-styled message and an
 * optional reason line. The wording depends on isRequestMade. The user's own requests read as a
 * request for the secret at a time, followed by the approval text. Other requests start with the
 * requester's name, followed by the approved-access text. Each bound row gets the same background
 * and an accent-tinted info icon.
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
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

public class ApprovedPasswordAdapter extends CursorAdapter {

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

	public ApprovedPasswordAdapter(Context context, Cursor c, boolean isRequestMade) {
		// False registers a content observer without automatic requery.
		super(context, c, false);
		this.isRequestMade = isRequestMade;

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder is created on the first bind because newView does not set a tag.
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
		// Null and empty reasons both hide the reason line with GONE, so it takes no space.
		if (reason != null && !reason.equals("")) {
			viewHolder.reasonTextView.setVisibility(View.VISIBLE);
			viewHolder.reasonTextView.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.request_reason) + " : " + reason);
		} else {
			viewHolder.reasonTextView.setVisibility(View.GONE);
		}

		if (isRequestMade) {
			// The secret name is wrapped in a font tag whose color is the resource's integer
			// value, and Html.fromHtml turns the string into styled text.
			String display_msg = context.getString(R.string.request_for_text) + " <font color="
					+ VaultDelegate.dINSTANCE.getResources().getColor(R.color.details_title_text_color) + ">" + "  " + secret_name + "</font>"
							+ " " + context.getString(R.string.at_text) + " " + timeString + " " + context.getString(R.string.approve_text);
			viewHolder.messageTextView.setText(Html.fromHtml(display_msg));
		} else {

			String requestor_name = cursor.getString(cursor.getColumnIndex("requester_name"));
			// Requires a non-empty requester_name; only the first character is upper-cased, so
			// "alice" becomes "Alice".
			String display_msg = Character.toUpperCase(requestor_name.charAt(0))
					+ requestor_name.substring(1)
					+ " "
					+ context.getString(R.string.approved_access_for_text)
					+ " <font color="
					+ context.getResources().getColor(R.color.details_title_text_color) + ">" + "  " + secret_name + "</font>" + " "
					+ context.getString(R.string.at_text) + " " + timeString;

			viewHolder.messageTextView.setText(Html.fromHtml(display_msg));

		}

		// Set on every bind so that recycled rows keep the same background.
		view.setBackgroundResource(R.drawable.shadow_mid);

		// The accent color is looked up on each bind, so a changed accent shows up when rows
		// rebind.
		ColorFilter cf = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(
			VaultUtil.INSTANCE.fetchAccentColor()), PorterDuff.Mode.SRC_ATOP);
		viewHolder.info.setColorFilter(cf);
		viewHolder.info.setVisibility(View.VISIBLE);

	}
}
