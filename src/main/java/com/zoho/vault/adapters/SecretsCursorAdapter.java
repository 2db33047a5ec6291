/*
 * Binds each row of a secrets cursor to a list item showing name, description, favourite star,
 * lock icon and a sharing icon, and keeps a map of selected row positions. While the map has any
 * key, every row switches to a checkbox look, its sharing icon is hidden, and a tap on the star
 * hands the row position to the fragment instead of toggling the favourite. Row values the click
 * listeners need are stored as keyed view tags during bindView, and the listeners read them back
 * at click time. Each selection change calls notifyDataSetChanged so visible rows are bound again
 * with the new state.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.fragments.SecretsFragment;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import java.util.HashMap;
import java.util.Set;

public class SecretsCursorAdapter extends CursorAdapter {

	SecretsFragment fragment;
	/**
	 * The click handlers cast this context to VaultActivity, so the adapter must be created with
	 * that activity as its context.
	 */
	Context con;
	CursorAdapter mCursorAdapter;

	private boolean longpress = false;
	/**
	 * Keys are cursor positions; bindView and checkPos treat any key as selected, whatever Boolean
	 * it holds, and an empty map means normal (non-selection) mode.
	 */
	private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();

	public SecretsCursorAdapter(Context context, Cursor c) {
		// The two-argument CursorAdapter constructor enables auto-requery.
		super(context, c);
		con = context;
	}

	/**
	 * This form also stores the fragment; with the other constructor fragment stays null and taps
	 * on the star during selection have no effect.
	 */
	public SecretsCursorAdapter(Context context, Cursor c, SecretsFragment fragment) {
		this(context, c);
		this.con = context;
		this.fragment = fragment;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		return LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_secret, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		ViewHolder holder = (ViewHolder) view.getTag();

		if (holder == null) {
			holder = initViewHolder(view);
		}

		// A new listener is set on each bind, but it reads the secret id, sharing level, details,
		// access flag and request status from the tapped view's tags, so it always uses the values
		// from that view's latest bind.
		holder.shared.setOnClickListener(new View.OnClickListener() {

			@Override
            public void onClick(View view) {
				long sec_id = (Long) view.getTag(R.id.sec_id);
				int sharting_level = (Integer) view.getTag(R.id.sharing_level);
				String share_details = (String) view.getTag(R.id.share_details);
				int isAccessControlConfirgured = (Integer) view.getTag(R.id.access_control);
                int requestStatus = (Integer) view.getTag(R.id.req_status);
				// In online mode only the id and flags are passed to the activity; otherwise the
				// stored shared-details string from the cursor is passed too.
				if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
					((VaultActivity) con).showSharedDetails(sec_id, sharting_level, isAccessControlConfirgured, requestStatus);
				} else {
					((VaultActivity) con).loadSharedDetailsFromDB(share_details, sec_id, sharting_level, isAccessControlConfirgured, requestStatus);
				}

			}
		});

		holder.favImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				long sec_id = (Long) v.getTag(R.id.sec_id);
				int isFav = (Integer) v.getTag(R.id.fav_val);
				int position = (Integer) v.getTag(R.id.position);
				// The row view from bindView, not the star itself, is passed on, together with the
				// favourite value and position saved in the star's tags.
				toggleFavorite(sec_id, isFav, view, position);
			}
		});
		
		VaultUtil.INSTANCE.disableHardwareRendering(holder.dottedLine);
		
        holder.secretName.setText(cursor.getString(cursor.getColumnIndex("st_secret_name")));
		// Example: with positions {2, 5} in the map, row 5 shows a tinted checked image and row 3
		// a tinted unchecked one; with an empty map the check image is hidden and the sharing icon
		// is chosen instead.
		Set<Integer> set = getCurrentCheckedPosition();
		if (set.size() > 0) {
			holder.shared.setVisibility(View.INVISIBLE);
			holder.checked.setVisibility(View.VISIBLE);
			if (set.contains(cursor.getPosition())) {
				holder.checked.setImageResource(R.drawable.checked);
				ColorFilter tint = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(
						VaultUtil.INSTANCE.fetchAccentColor()), android.graphics.PorterDuff.Mode.SRC_ATOP);
				holder.checked.setColorFilter(tint);
			} else {
				holder.checked.setImageResource(R.drawable.unchecked);
				ColorFilter tint = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(
						VaultUtil.INSTANCE.fetchAccentColor()), android.graphics.PorterDuff.Mode.SRC_ATOP);
				holder.checked.setColorFilter(tint);

			}
		} else {
			holder.checked.setVisibility(View.GONE);
			// st_sharing_direction must be non-null, since checkShared calls equals on it;
			// "SHARED_TO_ME" maps to 1 and the shared-to-me icon, "SHARED_BY_ME" to 2 and the
			// shared-by-me icon, and any other text to 0, which hides the icon while keeping its
			// space.
			int isShared = checkShared(cursor.getString(cursor.getColumnIndex("st_sharing_direction")));
			ColorFilter tint = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(R.color.favorite_grey), android.graphics.PorterDuff.Mode.SRC_ATOP);

			switch (isShared) {

			case 0:
				holder.shared.setVisibility(View.INVISIBLE);
				break;

			case 1:
				holder.shared.setVisibility(View.VISIBLE);
				holder.shared.setImageResource(R.drawable.child_shared_tome);
				holder.shared.setColorFilter(tint);
				break;

			case 2:
				holder.shared.setVisibility(View.VISIBLE);
				holder.shared.setImageResource(R.drawable.child_shared_byme);
				holder.shared.setColorFilter(tint);
				break;
			}
		}
		

		String secretDesc = cursor.getString(cursor.getColumnIndex("st_desc"));

		// Both null and empty descriptions show the no-description placeholder string.
		if (secretDesc == null || "".equals(secretDesc)) {
			holder.secretDesc.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.no_desc));
		} else {
			holder.secretDesc.setText(secretDesc);
		}

		int isFav = cursor.getInt(cursor.getColumnIndex("st_is_favourite"));

		int showLock = cursor.getInt(cursor.getColumnIndex("st_display_ac_icon"));
		// Only the exact value 1 shows the tinted lock; any other value hides it but keeps its
		// space.
		if (showLock == 1) {
			ColorFilter tint = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(R.color.secret_list_desc),
					android.graphics.PorterDuff.Mode.SRC_ATOP);
			holder.lockImg.setVisibility(View.VISIBLE);
			holder.lockImg.setColorFilter(tint);
		} else {
			holder.lockImg.setVisibility(View.INVISIBLE);
		}

		// Tags keyed by resource ids let one view carry several values; these must be set on every
		// bind because the click handlers unbox them and would fail on a missing tag.
		holder.favImage.setTag(R.id.sec_id, cursor.getLong(cursor.getColumnIndex("st_secret_id")));
		holder.favImage.setTag(R.id.fav_val, cursor.getInt(cursor.getColumnIndex("st_is_favourite")));
		holder.favImage.setTag(R.id.position, cursor.getPosition());

		holder.shared.setTag(R.id.sec_id, cursor.getLong(cursor.getColumnIndex("st_secret_id")));
		holder.shared.setTag(R.id.share_details, cursor.getString(cursor.getColumnIndex("st_shared_details")));
		holder.shared.setTag(R.id.sharing_level, cursor.getInt(cursor.getColumnIndex("st_sharing_level")));
		holder.shared.setTag(R.id.access_control, cursor.getInt(cursor.getColumnIndex("st_access_control_configured")));
        holder.shared.setTag(R.id.req_status, cursor.getInt(cursor.getColumnIndex("st_request_status")));

		// Only 1 counts as a favourite; any other value draws the grey unfavourite image.
		if (isFav == 1) {
			holder.favImage.setImageResource(R.drawable.favorite);
			ColorFilter tint = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(R.color.favorite_yellow),
					android.graphics.PorterDuff.Mode.SRC_ATOP);
			holder.favImage.setColorFilter(tint);
			holder.favImage.setVisibility(View.VISIBLE);

		} else {
			holder.favImage.setImageResource(R.drawable.unfavorite);
			ColorFilter tint = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(R.color.favorite_grey),
					android.graphics.PorterDuff.Mode.SRC_ATOP);
			holder.favImage.setColorFilter(tint);
			holder.favImage.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Matching is exact and case-sensitive on the two direction strings.
	 */
	private int checkShared(String sharingDirection) {
		if (sharingDirection.equals("SHARED_TO_ME")) {
			return 1;
		}
		if (sharingDirection.equals("SHARED_BY_ME")) {
			return 2;
		}
		return 0;

	}

	/**************************************************************************************************************/

	/*
	 * Initialize Cursor View Holder
	 */

	private ViewHolder initViewHolder(View view) {

		ViewHolder viewHolder = new ViewHolder();

		viewHolder.secretName = (TextView) view.findViewById(R.id.secret_name);
		viewHolder.secretName.setSelected(true);
		viewHolder.fm = (FrameLayout) view.findViewById(R.id.sec_layout);
		viewHolder.secretDesc = (TextView) view.findViewById(R.id.secret_desc);
		viewHolder.favImage = (ImageView) view.findViewById(R.id.secret_fav_image);
		viewHolder.checked = (ImageView) view.findViewById(R.id.img_checked);
		viewHolder.shared = (ImageView) view.findViewById(R.id.img_shared);
		viewHolder.lockImg = (ImageView) view.findViewById(R.id.lock_img);
		viewHolder.dottedLine=view.findViewById(R.id.secret_list_dotted_sep);
		view.setTag(viewHolder);
		return viewHolder;
	}

	/**
	 * With an empty selection map the current favourite value goes to the activity's
	 * toggleFavorite; with any selection the tap is treated as a selection change and the position
	 * goes to the fragment if one was given.
	 */
	private void toggleFavorite(long secID, int isFav, View v, int position) {
		if (mSelection.size() == 0) {
			((VaultActivity) con).toggleFavorite(secID, isFav, v);
		}
		else {
			if(fragment != null)
				fragment.updateDeletionList(position);
		}
	}

	/**************************************************************************************************************/

	static class ViewHolder {
		TextView secretName;
		FrameLayout fm;
		TextView secretDesc;
		ImageView favImage;
		ImageView lockImg;
		ImageView checked;
		ImageView shared;
		View dottedLine;
	}

	/**
	 * Storing false still adds a key, so bindView will show that row as checked; removeSelection
	 * is the way to uncheck one row.
	 */
	public void setNewSelection(int position, boolean value) {
		mSelection.put(position, value);
		notifyDataSetChanged();
	}

	public boolean isPositionChecked(int position) {
		Boolean result = mSelection.get(position);
		// A position that was never stored reads as false.
		return result == null ? false : result;
	}

	/**
	 * HashMap.keySet returns a view backed by the current map, so it follows later puts and
	 * removes but not a map replaced by clearSelection.
	 */
	public Set<Integer> getCurrentCheckedPosition() {
		return mSelection.keySet();
	}

	public void removeSelection(int position) {
		mSelection.remove(position);
		notifyDataSetChanged();
	}

	public void clearSelection() {
		// The map is replaced rather than cleared, so sets obtained earlier from
		// getCurrentCheckedPosition keep the old positions.
		mSelection = new HashMap<Integer, Boolean>();
		notifyDataSetChanged();
	}

	public void setLongPressEnabled(boolean bool) {
		this.longpress = bool;
		
	}

	/**
	 * Uses the same key-presence test as bindView, so the result matches what the row shows.
	 */
	public boolean checkPos(int pos) {

		Set<Integer> set = getCurrentCheckedPosition();
		return set.contains(pos);
	}

}
