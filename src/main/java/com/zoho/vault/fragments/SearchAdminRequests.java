/*
 * Shows the results of a search over admin access requests, filtered by secret name, requester and
 * status taken from the fragment's arguments. In online mode the search runs through
 * SearchRequestsTask with the name and requester URL-encoded. Offline, loader 1 queries the local
 * database with the same filters. Results fill a ListView through AccessRequestAdapter, with
 * either an empty view or a footer that shows the count. The host activity must implement
 * VaultActivityCallback, which receives the clicked request's id.
 */
package com.zoho.vault.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zoho.utils.hybridicsspinner.HybridICSSpinner;
import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.adapters.AccessRequestAdapter;
import com.zoho.vault.asynctasks.SearchRequestsTask;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class SearchAdminRequests extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{
	/**
	 * Inflated only once and then kept, so the list and its loaded results carry over when
	 * onCreateView runs again.
	 */
	View parentView = null;
	View emptyView;
	ViewPager viewPager = null;
	View footer_view;
	AccessRequestAdapter adapter = null;
	ListView ls;
	AlertDialog searchPopUp;
	private String sec_name,req_by,status;
	private HybridICSSpinner status_spinner;
	private LinearLayout enclosingLayout;
	ArrayList<String> status_list = new ArrayList<String>();
	VaultActivityCallback mCallback;
	private Menu menu;
	private TextView emptyViewText;
	private ImageView emptyViewImg;
	private Handler mHandler;

	/**
	 * onAttach casts the host activity to this interface, so any activity that hosts this fragment
	 * must implement it.
	 */
	public interface VaultActivityCallback {
		void onRequestClicked(long request_id, boolean isRequestMade);
		String getActionBarTitle();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (VaultActivityCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSecretSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Only the first call builds the view; later calls reuse it.
		if (parentView == null) {
			// A view can have only one parent, so a reused view is detached from its old container
			// before it is returned.
			parentView = inflater.inflate(R.layout.search_requests_layout, null);
			ls = (ListView) parentView.findViewById(R.id.layoutlistview);

			if (adapter == null) {
				adapter = new AccessRequestAdapter(getActivity(), null, false);
			}

			ls.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.listview_layout_animation));
			mHandler = new Handler();
			ls.setAdapter(adapter);
			LayoutInflater inflater1 = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footer_view = inflater1.inflate(R.layout.footer_secrets_list, null, false);
			footer_view.setClickable(false);
			ls.addFooterView(footer_view, null, false);

			emptyView = parentView.findViewById(R.id.emptyView);
			emptyViewImg = (ImageView)emptyView.findViewById(R.id.emptyImage);
			emptyViewText = (TextView)emptyView.findViewById(R.id.emptyMessage);
			emptyViewText.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.no_matching_req_found));
			// SRC_ATOP tints only the drawable's non-transparent pixels with the empty-view
			// colour.
			ColorFilter colorFilter = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(R.color.empty_view_img_color), PorterDuff.Mode.SRC_ATOP);
			Drawable d = VaultDelegate.dINSTANCE.getResources().getDrawable(R.drawable.no_admin_req);
			d.setColorFilter(colorFilter);
			emptyViewImg.setImageDrawable(d);
			ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int arg2, long arg3) {
					if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
						// The request id comes from a tag on the row's requester_name view, not
						// from the row-id argument.
						Long request_id = (Long) ((TextView) view.findViewById(R.id.requester_name)).getTag(R.id.request_id);
						// Requests to approve open with isRequestMade false, as from their list.
						mCallback.onRequestClicked(request_id, false);
					} else {
						((VaultActivity)getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.app_in_offline_mode));
					}
				}
			});
			
			// getArgs must run before initFragment because the search reads the fields it sets.
			// The fragment must be created with an arguments Bundle, or getArguments returns null
			// here.
			getArgs();
			initFragment();
			
		} else {
			if (parentView.getParent() != null)
				((ViewGroup) parentView.getParent()).removeView(parentView);
		}
		// Set again on every call so the row animation also replays when a cached view is reused.
		ls.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.listview_layout_animation));
		return parentView;
	}

	private void getArgs(){
		Bundle bundle = getArguments();
		sec_name = bundle.getString("sec_name");
		req_by = bundle.getString("req_by");
		status = bundle.getString("status");
	}

	/**
	 * While loading, the list and the empty view are both hidden. Leaving the loading state shows
	 * only the list, and the empty view keeps whatever visibility it had.
	 */
	public void setLoading(boolean isLoading) {
		if(isLoading == true){
			ls.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
		}
		else {
			ls.setVisibility(View.VISIBLE);
		}
	}

	private void initFragment() {
		if(VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
			setLoading(true);
			try {
				// Only sec_name and req_by are encoded; status is passed unchanged. For example,
				// "my db" becomes "my+db". URLEncoder.encode throws on null, so both values must
				// be present.
				new SearchRequestsTask(this, parentView, footer_view, false).execute(URLEncoder.encode(sec_name,"UTF-8"), URLEncoder.encode(req_by, "UTF-8"), status);
			} catch (UnsupportedEncodingException e) {
				new SearchRequestsTask(this, parentView, footer_view, false).execute(sec_name, req_by, status);
			}
		}
		else {
			// Offline searches take their filters from the fields, so the loader needs no argument
			// Bundle.
			getLoaderManager().initLoader(1, null, this);
		}
	}

	/**
	 * Builds the footer text as the showing string, a space, the count, a space, the requests
	 * string and a period. A count of 3 gives "<showing> 3 <requests>.".
	 */
	private void setFooterText(TextView view,int count){
		String footer_text = VaultDelegate.dINSTANCE.getResources().getString(R.string.secrets_showing_text) + " "+count+" "+VaultDelegate.dINSTANCE.getResources().getString(R.string.requests_text)+".";
		view.setText(footer_text);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		// The online branch returns an unfiltered cursor. The offline branch passes the filters
		// and converts the status text to a status code.
		if(VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE)
			return DBUtil.INSTANCE.getSearchAdminRequestPasswordCursor(getActivity().getApplicationContext());
		else
			return DBUtil.INSTANCE.getOfflineSearchAdminRequestPasswordCursor(getActivity().getApplicationContext(),sec_name,req_by, VaultUtil.INSTANCE.getRequestStatusCode(status));
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor){
		adapter.swapCursor(cursor);
		// The count comes from the adapter alone, so the footer row is not included. A count of
		// zero shows the empty view; otherwise the list is shown and the footer is updated with
		// the count.
		if (adapter.getCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			ls.setEmptyView(emptyView);
		}
		else {
			setLoading(false);
			TextView footer = (TextView)footer_view.findViewById(R.id.footer_text);
			setFooterText(footer,adapter.getCount());
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// Clears the adapter's cursor reference when the loader is reset, so rows are no longer
		// read from that cursor.
		adapter.swapCursor(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is set on every resume, so it is restored whenever this fragment comes back to
		// the foreground.
		if (getActivity() != null) {
			((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(VaultDelegate.dINSTANCE.getResources().getString(R.string.search_request_text));
		}
	}
}
