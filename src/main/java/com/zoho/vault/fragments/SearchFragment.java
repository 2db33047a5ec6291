/*
 * Shows secret search results in a list backed by a cursor loader, refreshing from the server
 * first when the app is in online mode and the network is up. onCreateView reads the query and
 * filter arguments, builds the list, shows the progress bar and calls handleSearchQuery. Either a
 * GetFilteredSecrets task runs and its onFinishTask restarts the loader, or the loader is
 * restarted directly; onLoadFinished then swaps the cursor in and updates the footer. Taps open a
 * secret through access-control checks that end in calls on the host activity's
 * SearchVaultActivityCallback. Long presses start a multi-select action mode whose rows can be
 * deleted through DeletionTask, with longpress, count and isActionModeOpen shared between the list
 * listeners and modeCallBack.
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
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.adapters.SecretsCursorAdapter;
import com.zoho.vault.asynctasks.DeletionTask;
import com.zoho.vault.asynctasks.GetFilteredSecrets;
import com.zoho.vault.data.DBContract;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class SearchFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		GetFilteredSecrets.ActivityCallback,DeletionTask.ActivityCallBack{

	/**
	 * Loader id; onCreateLoader builds a loader only for this id and returns null for any other.
	 */
	public static final int SECRETS_LOADER = 1;
	private SearchVaultActivityCallback mCallback;
	private CursorAdapter mAdapter;
	private ListView mListView;
	private View mEmptyView;
	private String mAuthToken;


	/**
	 * True while multi-select is active: set by the first online long press and cleared in
	 * onDestroyActionMode, it makes plain taps toggle selection instead of opening a secret.
	 */
	private boolean longpress = false;

	/**
	 * Number of selected rows shown in the action mode title; each toggle adds or subtracts one,
	 * it is reset to 0 when the action mode is created or destroyed, and reaching 0 finishes the
	 * action mode.
	 */
	private int count = 0;
	private boolean isActionModeOpen = false;
	private ActionMode mActionMode;
	private android.app.AlertDialog deletedialog;
	/**
	 * Filled together with secret_name_list in one pass of constructSecretIds, so index i of both
	 * lists refers to the same row.
	 */
	private ArrayList<Long> id_list;
	private ArrayList<String> secret_name_list;
	private VaultUtil vaultUtil = VaultUtil.INSTANCE;
	private android.app.AlertDialog accessControlOperationDialog;
	/**
	 * Read from the tapped row: 0 opens the secret directly, 1 applies access control, and any
	 * other value leads to the offline error alert.
	 */
	private int isAccessControlConfigured;
	private ImageView emptyViewImg;
	private TextView emptyViewText;
	private ProgressBar mProgressBar;
	private String mCurrentFilterVal;
	boolean isOnline = false;
	private String query;
	private DBUtil dbUtil = DBUtil.INSTANCE;
	View mFooterView;
	int mFilterActive;
	View mParentView;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Needs an arguments bundle with the filter and query keys; without one getArguments()
		// returns null and the next lines throw.
		mParentView = inflater.inflate(R.layout.search_list, container, false);
		mAuthToken = VaultUtil.INSTANCE.getAuthToken();
		Bundle args = getArguments();
		mFilterActive = args.getInt("mFilterActive");
		mCurrentFilterVal = args.getString("mCurrentFilterVal");
		query = args.getString("query");
		// The isOnline flag records whether the app is online. It is passed to the secrets query and
		// cleared again if the server fetch fails.
		if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE){
			isOnline = true;
		}else{
			isOnline = false;
		}
		// initListView must run first, because setLoading uses mProgressBar and mListView and
		// loader results are swapped into mAdapter.
		initListView();
		setLoading(true);
		handleSearchQuery();
		return mParentView;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		Loader<Cursor> loader = null;
		switch (i) {
			case SECRETS_LOADER:
				// The loader filters by the current filter value and type, the online flag and the
				// search text taken from the arguments.
				loader = dbUtil.getSecretsCursor(getActivity().getApplicationContext(), mCurrentFilterVal, mFilterActive,isOnline,true, query);
				break;
		}
		return loader;
	}


	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		setLoading(false);
		mAdapter.swapCursor(cursor);
		// Runs after the swap so the footer count reflects the new cursor, for example 3 rows
		// gives the showing text, 3, then the secrets text.
		setFooterText();

	}

	private void setFooterText(){
		TextView footerView = (TextView) mFooterView.findViewById(R.id.footer_text);
		String footer_text = VaultDelegate.dINSTANCE.getResources().getString(R.string.secrets_showing_text)+" "+ mAdapter.getCount()+" "+getString(R.string.secrets_text)+".";
		footerView.setText(footer_text);
		// The empty view is attached only when there are no rows, so a non-empty result keeps the
		// list visible.
		if (mAdapter.getCount() == 0) {
			mListView.setEmptyView(mEmptyView);
		}
	}

	@Override
	public boolean onBackPressed() {
		// Returns true only when an action mode was open and has been finished, so the back press
		// is reported as handled; otherwise false.
		boolean flag = false;
		if(isActionModeOpen){
			if(mActionMode!=null){
				mActionMode.finish();
			}
			flag = true;
		}
		else{
			flag = false;
		}
		return flag;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// Drops the old cursor so the adapter no longer reads from it once the loader resets.
		mAdapter.swapCursor(null);
	}

	/**
	 * With online mode and a network, the server fetch runs first and onFinishTask restarts the
	 * loader; offline or without a network, the loader reads local data at once. The task gets the
	 * query, the filter type as text, "0" and the filter value.
	 */
	private void handleSearchQuery(){
		if( VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
			if (VaultUtil.INSTANCE.checkNetworkConnection()) {
				new GetFilteredSecrets(SearchFragment.this,true).execute(query, mFilterActive + "", 0 + "", mCurrentFilterVal);
			} else {
				getLoaderManager().restartLoader(SECRETS_LOADER, null, SearchFragment.this);
			}
		}else{
			getLoaderManager().restartLoader(SECRETS_LOADER, null, SearchFragment.this);
		}
	}

	private void initListView() {

		mListView = (ListView) mParentView.findViewById(R.id.secrets_listview);
		mListView.setFastScrollEnabled(true);
		mProgressBar = (ProgressBar) mParentView.findViewById(R.id.secrets_update_progress);
		mEmptyView = mParentView.findViewById(R.id.emptyView);
		emptyViewImg = (ImageView) mEmptyView.findViewById(R.id.emptyImage);
		// SRC_ATOP tints the no-secret drawable with the empty-view colour while keeping its
		// shape.
		ColorFilter inActive = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(R.color.empty_view_img_color), PorterDuff.Mode.SRC_ATOP);
		Drawable drawable = VaultDelegate.dINSTANCE.getResources().getDrawable(R.drawable.no_secret);
		drawable.setColorFilter(inActive);
		emptyViewImg.setImageDrawable(drawable);
		emptyViewText = (TextView) mEmptyView.findViewById(R.id.emptyMessage);
		emptyViewText.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.no_matching_sec_found));
		// Starts with no cursor; rows appear only after onLoadFinished swaps one in.
		mAdapter = new SecretsCursorAdapter(getActivity(), null);
		mFooterView =  ((LayoutInflater)getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.footer_secrets_list, null, false);
		mFooterView.setClickable(false);
		// The footer is added before setAdapter and passed isSelectable false, so it cannot be
		// chosen as a row.
		mListView.addFooterView(mFooterView, null, false);
		mListView.setAdapter(mAdapter);
		mListView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.listview_layout_animation));
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Multi-select works only in online mode; offline a toast is shown, and true is
				// still returned so the press is consumed.
				if( VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
					if (!longpress ) {
						longpress = true;
						// startActionMode runs onCreateActionMode, which sets count to 0, so the
						// pressed row then becomes the first selection with count 1.
						mActionMode = ((ActionBarActivity) getActivity()).startActionMode(modeCallBack);
					}
					if (longpress) {
						Set<Integer> set = ((SecretsCursorAdapter) mAdapter).getCurrentCheckedPosition();
						if (!set.contains(position)) {
							((SecretsCursorAdapter) mAdapter).setNewSelection(position, true);
							count = count + 1;
						} else {
							((SecretsCursorAdapter) mAdapter).removeSelection(position);
							count = count - 1;
						}
						mActionMode.setTitle(count + " secret(s) selected");
						// Deselecting the last row finishes the action mode, whose destroy
						// callback clears the remaining selection state.
						if (count == 0) {
							mActionMode.finish();
						}
					}
				}else{
					Toast.makeText(getActivity(),getString(R.string.app_offline),Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// While selecting, taps toggle rows the same way long presses do.
				if (longpress) {
					Set<Integer> set = ((SecretsCursorAdapter) mAdapter).getCurrentCheckedPosition();
					if (!set.contains(position)) {
						((SecretsCursorAdapter) mAdapter).setNewSelection(position, true);
						count = count + 1;
					} else {
						((SecretsCursorAdapter) mAdapter).removeSelection(position);
						count = count - 1;
					}
					mActionMode.setTitle(count + " "+getString(R.string.sec_selected_text));
					if (count == 0) {
						mActionMode.finish();
					}
				} else {
					Cursor cursor = mAdapter.getCursor();
					// moveToPosition fails for positions past the cursor, such as the footer at
					// index equal to the row count, so those taps do nothing.
					if (cursor.moveToPosition(position)) {
						int indexSecretId = cursor.getColumnIndex("st_secret_id");
						Long secId = cursor.getLong(indexSecretId);
						checkAccessControl(position);
					}
				}
			}
		});
	}

	/**
	 * Reads the access-control fields of the row and routes the tap: open directly, check an
	 * existing checkout, ask for confirmation, or show the offline error.
	 */
	private void checkAccessControl(int position) {
		Long secretId = null;
		int requestStatus = 0;
		Long checkOutTimeout = null;
		Long checkedOutTime = null;
		Long reqId = null;
		String secretName = "";
		Cursor cursor = mAdapter.getCursor();
		if (cursor.moveToPosition(position)) {
			isAccessControlConfigured = cursor.getInt(cursor.getColumnIndex("st_access_control_configured"));
			int indexSecretId = cursor.getColumnIndex("st_secret_id");
			secretId = cursor.getLong(indexSecretId);
			requestStatus = cursor.getInt(cursor.getColumnIndex("st_request_status"));
			checkOutTimeout = cursor.getLong(cursor.getColumnIndex("st_checkout_timeout"));
			// Subtracting the timeout here and adding it back in isCheckoutValid compares the
			// current time with st_remaining_checkout_validity itself; for example, validity
			// 1,000,000 and timeout 600,000 give 400,000, then an expiry of 1,000,000.
			checkedOutTime = cursor.getLong(cursor.getColumnIndex("st_remaining_checkout_validity")) - checkOutTimeout;
			reqId = cursor.getLong(cursor.getColumnIndex("st_request_id"));
			secretName = cursor.getString(cursor.getColumnIndex("st_secret_name"));
		}
		if (isAccessControlConfigured == 0) {
				displaySecretDetails(secretId, secretName);
		} else if (isAccessControlConfigured == 1 && VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
			// Status 4 with a valid checkout opens the secret; an expired checkout sets the local
			// secret and request records to -1 and passes -1 to the callback.
			if (requestStatus == 4) {
				if (isCheckoutValid(checkOutTimeout, checkedOutTime)) {
					displaySecretDetails(secretId, secretName);
				} else {
					dbUtil.updateAfterCheckIn(-1, secretId);
					dbUtil.updateAccessRequest(reqId, -1, DBContract.PWD_REQUEST_MADE_URI);
					showAccessControlDetails(-1, secretId, secretName, reqId, checkOutTimeout);
				}

			} else {
				showOperationConfirmation(checkOutTimeout, reqId, secretId, requestStatus, secretName);
			}
		} else {
			((VaultActivity) getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.app_in_offline_mode));
		}
	}

	/**
	 * The comparison is strict, so a current time equal to the expiry counts as expired.
	 */
	private boolean isCheckoutValid(Long timeOut,Long checkedOutTime){
		Long currentTime = System.currentTimeMillis();
		Long expiryTime = checkedOutTime+timeOut;
		if(currentTime < expiryTime){
			return true;
		}
		else{
			return  false;
		}
	}

	/**
	 * Title and message depend on the request status; OK forwards the status to the host callback
	 * and then dismisses. Nothing is shown while the activity is finishing.
	 */
	private void showOperationConfirmation(final Long timeout, final Long reqId, final Long secretId, final int reqStatus, final String secName) {

		if(!getActivity().isFinishing()) {
			AlertDialog.Builder alert = VaultAlert.INSTANCE.getAlertDialogBuilder(getActivity());
			final View alertView = getActivity().getLayoutInflater().inflate(R.layout.dialog_latest, null);
			final TextView title = (TextView) alertView.findViewById(R.id.settings_title);
			final TextView msg = (TextView) alertView.findViewById(R.id.settings_subtitle);
			title.setText(vaultUtil.getTitle(reqStatus));
			msg.setText(vaultUtil.getMsg(reqStatus, timeout));
			TextView doneButton = (TextView) alertView.findViewById(R.id.doneButton);
			doneButton.setText(R.string.ok);
			alertView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					accessControlOperationDialog.dismiss();
				}
			});
			alertView.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					showAccessControlDetails(reqStatus, secretId, secName, reqId, timeout);
					accessControlOperationDialog.dismiss();
				}
			});
			alert.setView(alertView);
			// The field is set before show, and the button listeners read it at click time to
			// dismiss this dialog.
			accessControlOperationDialog = alert.create();
			accessControlOperationDialog.show();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		if (getActivity() != null) {
			((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(VaultDelegate.dINSTANCE.getResources().getString(R.string.search_result_for)+" "+query);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement SearchVaultActivityCallback; otherwise attaching
			// throws a ClassCastException naming the activity.
			mCallback = (SearchVaultActivityCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSecretSelectedListener");
		}

	}

	/**
	 * The progress bar and the list are never visible together: one is shown while the other is
	 * hidden.
	 */
	public void setLoading(boolean isLoading) {
		mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
		mListView.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
	}


	/**
	 * Implemented by the host activity; the fragment calls it to open a secret or start the
	 * access-control flow.
	 */
	public interface SearchVaultActivityCallback {

		void lockDrawer();

		void onAccessControlConfigured(int requestStatus, Long secretId, String secretName, Long reqId, Long timeOut);

		void searchSecretClicked(long secretId, String secretName);

		void unlockDrawer();
	}

	/**
	 * Walks the checked positions in the set's iteration order and records each row's id and name
	 * side by side for DeletionTask.
	 */
	private void constructSecretIds(){
		id_list = new ArrayList<>();
		secret_name_list = new ArrayList<>();
		String name;
		Cursor cursor = mAdapter.getCursor();
		Set<Integer> pos = ((SecretsCursorAdapter) mAdapter).getCurrentCheckedPosition();
		Iterator<Integer> itr = pos.iterator();
		while(itr.hasNext()){
			cursor.moveToPosition(itr.next());
			int indexSecretId = cursor.getColumnIndex("st_secret_id");
			Long secId = cursor.getLong(indexSecretId);
			name = cursor.getString(cursor.getColumnIndex("st_secret_name"));
			id_list.add(secId);
			secret_name_list.add(name);
		}
	}

	private ActionMode.Callback modeCallBack = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			count = 0;
			// Sets the counter to 0 before the first selection is counted, and marks the action
			// mode open for onBackPressed.
			getActivity().getMenuInflater().inflate(R.menu.contextual_action_bar_menu, menu);
			isActionModeOpen = true;
			mFooterView.setClickable(false);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false means the menu is never changed after creation.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.item_delete:
					// Deletion needs online mode; ids and names are collected at this moment, then
					// confirmation is asked.
					if( VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
						constructSecretIds();
						performDeletion();
					}
					else{
						Toast.makeText(getActivity(),getString(R.string.app_offline),Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
			}
			// Returns true for every item, so each click is reported as handled.
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			((SecretsCursorAdapter) mAdapter).clearSelection();
			isActionModeOpen = false;
			longpress = false;
			count = 0;
			if (mAdapter.getCount() == 0 ) {
				mEmptyView.setVisibility(View.VISIBLE);
				mListView.setEmptyView(mEmptyView);
			}
		}
	};

	private void performDeletion(){
		showDeleteConfirmation();
	}

	private void showDeleteConfirmation(){

		if(!getActivity().isFinishing()) {
			AlertDialog.Builder alert = VaultAlert.INSTANCE.getAlertDialogBuilder(getActivity());
			final View alertView = getActivity().getLayoutInflater().inflate(R.layout.dialog_latest, null);
			final TextView title = (TextView) alertView.findViewById(R.id.settings_title);
			final TextView msg = (TextView) alertView.findViewById(R.id.settings_subtitle);
			title.setText(getString(R.string.delete));
			msg.setText(getString(R.string.deletion_confirmation));
			final TextView doneButton = (TextView) alertView.findViewById(R.id.doneButton);
			doneButton.setText(R.string.ok);
			alertView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					deletedialog.dismiss();
				}
			});
			alertView.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The task receives the lists built when delete was chosen; a later change in
					// selection does not alter them.
					DeletionTask task = new DeletionTask(SearchFragment.this, getActivity(), id_list, secret_name_list);
					task.execute("");
					deletedialog.dismiss();
				}
			});
			alert.setView(alertView);
			deletedialog = alert.create();
			deletedialog.show();
		}

	}

	/**
	 * Finishes the action mode if one was started; its destroy callback resets the selection.
	 */
	public void closeActionMode(){
		if(mActionMode!=null){

			mActionMode.finish();
		}
	}

	@Override
	public void onPreExecute() {

	}

	@Override
	public void onFinishTask(String result, int resourceCount, String statusText) {
		// The task can finish after the fragment is detached, so nothing touches views or the
		// activity then.
		if(isAdded()){
			// A null result means the request failed. The isOnline flag is then set to false, so the
			// following loader query runs with that value instead of the online one.
			if (result == null){
					setLoading(false);
					isOnline = false;
					((VaultActivity) getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.problem_try_again));
					getLoaderManager().restartLoader(SECRETS_LOADER, null, SearchFragment.this);
				}
			else if(result.contains("failed")){
				setLoading(false);
				((VaultActivity) getActivity()).showErrorAlert(statusText);
				getLoaderManager().restartLoader(SECRETS_LOADER, null, SearchFragment.this);
			}
			else {
				// On success the loader is restarted to show the filtered results.
				getLoaderManager().restartLoader(SECRETS_LOADER, null, SearchFragment.this);
			}
		}
	}

	@Override
	public void onFinishDeletionTask() {
		// Updates the footer from the current adapter count, then clears the selection and ends
		// the action mode; deletion is started only from inside the action mode.
		setFooterText();
		((SecretsCursorAdapter) mAdapter).clearSelection();
		mActionMode.finish();

	}


	private void displaySecretDetails(Long secretId, String secretName) {
		// Hands the chosen secret to the host activity, which opens it.
		mCallback.searchSecretClicked(secretId, secretName);

	}

	private void showAccessControlDetails(int requestStatus,Long secretId,String secretName,Long requestId,Long timeOut){
		// Passes every access-control detail of the row to the host activity for the request or
		// checkout flow.
		mCallback.onAccessControlConfigured(requestStatus,secretId,secretName,requestId,timeOut);

	}

}
