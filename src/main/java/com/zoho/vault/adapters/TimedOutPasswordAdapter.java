/*
 * Turns each row of a request cursor into one list item whose message names the secret, the
 * request time and a timed-out text, and shows the request's reason when there is one. The boolean
 * given to the constructor picks the message form: when false the message starts with the
 * requester's name, otherwise it starts with fixed request text. Child views are looked up once
 * per inflated row and kept in a holder stored as the view's tag, and the row background is set on
 * every bind.
 */
package com.zoho.vault.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zoho.vault.R;
import com.zoho.vault.util.VaultUtil;

public class TimedOutPasswordAdapter extends CursorAdapter {


	boolean isRequestMade = false;

	public TimedOutPasswordAdapter(Context context, Cursor c, boolean isRequestSent) {
		// Auto-requery is off, so the list refreshes only when the owner changes or swaps the
		// cursor.
		super(context, c, false);
		isRequestMade = isRequestSent;

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Rows from newView carry no tag yet, so the holder is built on their first bind and
		// reused afterwards.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		if (viewHolder == null) {
			viewHolder = initViewHolder(view);
		}

		String secretName = cursor.getString(cursor.getColumnIndex("secret_name"));

		long requestedTime = cursor.getLong(cursor.getColumnIndex("requested_time"));

		String time = VaultUtil.INSTANCE.getTimeString(requestedTime);

		String reason = cursor.getString(cursor.getColumnIndex("reason"));
		cursor.getString(cursor.getColumnIndex("status"));

		if (reason != null && !reason.equals("")) {
			viewHolder.reasonTextView.setText(context.getResources().getString(R.string.request_reason) + " : " + reason);
			viewHolder.reasonTextView.setVisibility(View.VISIBLE);
		} else {
			// Hide the reason view when this row has no reason.
			viewHolder.reasonTextView.setVisibility(View.GONE);
		}

		// Here requester_name must be non-null and non-empty, because its first character is
		// upper-cased; for example "bob" becomes "Bob", followed by the apostrophe string, the
		// coloured secret name, the time and the timed-out text.
		if (!isRequestMade) {
			String requester = cursor.getString(cursor.getColumnIndex("requester_name"));
			String message = (Character.toUpperCase(requester.charAt(0))) + requester.substring(1) + " " + context.getString(R.string.apostrophe)+" <font color=" +  context.getResources().getColor(R.color.details_title_text_color) + ">  " + secretName
					+ "</font> " +  context.getString(R.string.at_text) + " " + time + " "+ context.getResources().getString(R.string.timed_out_text_msg2);
			viewHolder.messageTextView.setText(Html.fromHtml(message));

		} else {
			// The coloured secret name sits in a font tag, and Html.fromHtml turns the markup into
			// styled text.
			String message = context.getString(R.string.request_for_text)+" "+context.getString(R.string.timed_out_password_msg1)+" <font color=" + context.getResources().getColor(R.color.details_title_text_color) + ">  " + secretName + "</font> "+context.getString(R.string.at_text) +" " + time+" " +context.getResources().getString(R.string.timed_out_text_msg2);
			viewHolder.messageTextView.setText(Html.fromHtml(message));
		}

		cursor.getPosition();

		view.setBackgroundResource(R.drawable.shadow_mid);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated with a null parent, so the list's layout params are not applied to the item.
		return LayoutInflater.from(context).inflate(R.layout.approved_password_listitem, null);
	}

	/**************************************************************************************************************/

	/*
	 * Initialize Cursor View Holder
	 */

	private ViewHolder initViewHolder(View view) {

		ViewHolder viewHolder = new ViewHolder();

		viewHolder.messageTextView = (TextView) view.findViewById(R.id.message);
		viewHolder.reasonTextView = (TextView) view.findViewById(R.id.reason);
		viewHolder.info = (ImageView) view.findViewById(R.id.info);

		view.setTag(viewHolder);
		return viewHolder;
	}

	/**************************************************************************************************************/

	static class ViewHolder {
		TextView messageTextView = null;
		TextView reasonTextView = null;
		ImageView info;
	}

	static class HeaderViewHolder {
		TextView headerTextView = null;
	}
}
