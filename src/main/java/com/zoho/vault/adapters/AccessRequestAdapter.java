/*
 * Binds rows of an access-request cursor into list items showing the secret name, status, request
 * time and, for received requests, the requester. Each row's view holder is built on its first
 * bind and kept as the view's tag. When the adapter lists requests the user made, it also keeps a
 * position-keyed selection map. The selection methods update that map and call
 * notifyDataSetChanged, and each rebind draws the check marks from it.
 */
package com.zoho.vault.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zoho.vault.R;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import java.util.HashMap;
import java.util.Set;

public class AccessRequestAdapter extends CursorAdapter {

	/**
	 * Caches the row's child views so findViewById runs once per inflated row, not on every bind.
	 */
	static class ViewHolder {

		ImageView checked;
		TextView secNameTextView = null;
		TextView reqNameTextView = null;
		TextView statusTextView = null;
		TextView timeTextView = null;

	}

	Context con = null;
	boolean isRequestMade = false;

	/**
	 * Keys are cursor positions, not request ids, so after a cursor swap the old keys point at
	 * whatever rows now sit there.
	 */
	private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();

	public AccessRequestAdapter(Context context, Cursor c, boolean isRequestMade) {
		// True asks CursorAdapter to requery on content changes, unlike the other adapters here,
		// which pass false.
		super(context, c, true);
		this.isRequestMade = isRequestMade;

		con = context;

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// newView sets no tag, so the first bind of each inflated row finds null and builds the
		// holder, while recycled rows reuse it.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		if (viewHolder == null) {
			viewHolder = initViewHolder(view);
		}

		applyViewHolder(viewHolder, cursor, context);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.pwd_request_list_item, null);
	}

	private ViewHolder initViewHolder(View view) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.secNameTextView = (TextView) view.findViewById(R.id.sec_name);
		// The selected state lets the secret name scroll if the layout enables marquee
		// ellipsizing.
		viewHolder.secNameTextView.setSelected(true);
		viewHolder.statusTextView = (TextView) view.findViewById(R.id.status);
		viewHolder.timeTextView = (TextView) view.findViewById(R.id.req_time);
		viewHolder.reqNameTextView = (TextView) view.findViewById(R.id.requester_name);
		viewHolder.checked = (ImageView) view.findViewById(R.id.img_checked);
		view.setTag(viewHolder);
		return viewHolder;
	}

	private void applyViewHolder(ViewHolder viewHolder, Cursor cursor, Context context) {
		String secret_name = cursor.getString(cursor.getColumnIndex("secret_name"));
		long requestedTime = cursor.getLong(cursor.getColumnIndex("requested_time"));

		String timeString = VaultUtil.INSTANCE.getTimeString(requestedTime);

		String reason = cursor.getString(cursor.getColumnIndex("reason"));

		int status = cursor.getInt(cursor.getColumnIndex("status"));
		long request_id = cursor.getLong(cursor.getColumnIndex("request_id"));

		viewHolder.statusTextView.setText(VaultUtil.INSTANCE.getRequestStatus(status));
		viewHolder.timeTextView.setText(timeString);
		viewHolder.secNameTextView.setText(secret_name);

		// For requests the user made, the requester line is hidden; otherwise it reads as the
		// localized label, then " : ", then the name.
		if (isRequestMade) {
			viewHolder.reqNameTextView.setVisibility(View.GONE);
		} else {
			String requestor_name = cursor.getString(cursor.getColumnIndex("requester_name"));
			viewHolder.reqNameTextView.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.requested_by_text) + " : "
					+ requestor_name);
		}

		viewHolder.reqNameTextView.setTag(R.id.request_id, cursor.getLong(cursor.getColumnIndex("request_id")));
		viewHolder.reqNameTextView.setTag(R.id.request_id, cursor.getLong(cursor.getColumnIndex("request_id")));

		if (isRequestMade) {

			// Only key membership is tested here, so a position stored with false still counts.
			Set<Integer> currentCheckedPosition = getCurrentCheckedPosition();

			// Check marks are shown only while at least one row is selected
			if (currentCheckedPosition.size() > 0) {
				viewHolder.checked.setVisibility(View.VISIBLE);
				// With selection {2}, row 2 gets the checked icon and row 0 the unchecked one, and
				// both are tinted with the accent color via SRC_ATOP.
				if (currentCheckedPosition.contains(cursor.getPosition())) {
					viewHolder.checked.setImageResource(R.drawable.checked);
					ColorFilter cf = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(
						VaultUtil.INSTANCE.fetchAccentColor()), PorterDuff.Mode.SRC_ATOP);
					viewHolder.checked.setColorFilter(cf);

				} else {
					viewHolder.checked.setImageResource(R.drawable.unchecked);
					ColorFilter cf = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(
						VaultUtil.INSTANCE.fetchAccentColor()), PorterDuff.Mode.SRC_ATOP);
					viewHolder.checked.setColorFilter(cf);

				}
			} else {
				// INVISIBLE keeps the icon's space, so rows do not shift when selection starts or
				// ends.
				viewHolder.checked.setVisibility(View.INVISIBLE);
			}
		}

	}

	public void setNewSelection(int position, boolean value) {
		mSelection.put(position, value);
		notifyDataSetChanged();
	}

	public boolean isPositionChecked(int position) {
		Boolean result = mSelection.get(position);
		return result == null ? false : result;
	}

	public Set<Integer> getCurrentCheckedPosition() {
		// Returns the live key view of the current map; clearSelection swaps in a new map, so a
		// set obtained earlier keeps the old keys.
		return mSelection.keySet();
	}

	public void removeSelection(int position) {
		mSelection.remove(position);
		notifyDataSetChanged();
	}

	public void clearSelection() {
		mSelection = new HashMap<Integer, Boolean>();
		notifyDataSetChanged();
	}
}
