/*
 * Runs the main screen after unlock: a navigation drawer fragment sits beside one content
 * container, and the secret list, secret details, settings, search, access-request screens and
 * others are swapped into that container on request. onCreate sends the user to login when no
 * passphrase is held. Otherwise it builds the toolbar and drawer, loads chamber and secret-type
 * lists from database cursors into drawer groups, and adds the "drawer" and "secrets" fragments
 * that most later methods look up by tag. The drawer's group and child position picks the current
 * filter, which search, add, edit, bulk download and download-timestamp updates all read. Online
 * and offline mode changes come from the menu, the network receiver and onStart. onStop records a
 * stop time that onStart checks against the keep-alive and forget-passphrase periods.
 */
package com.zoho.vault.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zoho.utils.customapprate.CustomAppRate;
import com.zoho.vault.R;
import com.zoho.vault.asynctasks.FavoritesTask;
import com.zoho.vault.asynctasks.GetChambersTask;
import com.zoho.vault.asynctasks.GetShareDetailsTask;
import com.zoho.vault.asynctasks.LogOutTask;
import com.zoho.vault.asynctasks.RefreshSecretTypesTask;
import com.zoho.vault.data.DBContract;
import com.zoho.vault.fragments.AboutFragment;
import com.zoho.vault.fragments.AccessControlMakeRequestFragment;
import com.zoho.vault.fragments.AccessControlViewRequestFragment;
import com.zoho.vault.fragments.AccessRequestDetailFragment;
import com.zoho.vault.fragments.AccessRequestFragment;
import com.zoho.vault.fragments.AddSecret;
import com.zoho.vault.fragments.AutoLoginFirstFragment;
import com.zoho.vault.fragments.AutoLoginSecondFragment;
import com.zoho.vault.fragments.EditSecret;
import com.zoho.vault.fragments.FeedbackFragment;
import com.zoho.vault.fragments.FileViewFragment;
import com.zoho.vault.fragments.NavigationDrawerFragment;
import com.zoho.vault.fragments.PasswordGeneratorFragment;
import com.zoho.vault.fragments.PasswordPolicyFragment;
import com.zoho.vault.fragments.RequestsMadeFragment;
import com.zoho.vault.fragments.SearchAdminRequests;
import com.zoho.vault.fragments.SearchFragment;
import com.zoho.vault.fragments.SearchRequestsMade;
import com.zoho.vault.fragments.SecretDetailsFragment;
import com.zoho.vault.fragments.SecretsFragment;
import com.zoho.vault.fragments.SettingsFragment;
import com.zoho.vault.fragments.WebviewFragment;
import com.zoho.vault.interfaces.OnBackPressed;
import com.zoho.vault.model.Group;
import com.zoho.vault.model.SharedUser;
import com.zoho.vault.services.BulkDownloadService;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.UrlUtility;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interfaces of many fragments and async tasks, so each of them calls back
 * into this one instance to change screens, refresh lists or show alerts.
 */
@SuppressLint("NewApi")
public class VaultActivity extends ActionBarActivity implements SecretsFragment.VaultActivityCallback,
		SettingsFragment.VaultActivityCallback,
		SearchFragment.SearchVaultActivityCallback,
		AboutFragment.VaultActivityAboutUsCallback, PasswordGeneratorFragment.VaultActivityPwdCallback, AddSecret.VaultActivityAddCallback,
		EditSecret.VaultActivityEditCallback,
		RequestsMadeFragment.VaultActivityCallback, SearchAdminRequests.VaultActivityCallback,
		SearchRequestsMade.VaultActivityCallback,
		FavoritesTask.ActivityCallback, AccessRequestFragment.VaultActivityCallback,
		RefreshSecretTypesTask.ActivityCallback, GetChambersTask.ActivityCallback, SecretDetailsFragment.VaultActivityCallback,
		AutoLoginFirstFragment.VaultActivityCallback, AutoLoginSecondFragment.VaultActivityCallback

{
	@SuppressWarnings("unused")
	public static final String TAG = VaultActivity.class.getSimpleName();

	/**
	 * Null-checked in several places because the passphrase-missing branch of onCreate never sets
	 * a layout, so it stays null for that instance.
	 */
	private DrawerLayout mDrawerLayout;
	/**
	 * Created only in initialiseDrawer. onConfigurationChanged and onOptionsItemSelected use it
	 * without a null check, so they rely on onCreate having taken the branch that builds the
	 * drawer.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	private boolean closingDrawer = false;

	/**
	 * onDestroy clears the passphrase only while this is false. Paths that hand over to the
	 * passphrase screen set it to true, and logout and exit paths set it to false.
	 */
	private boolean finish = false; // variable for checking activity end

	/**
	 * Holds one of the FILTER_* constants and is written only by getCurrentFilterVal, from the
	 * drawer's group position.
	 */
	private int mFilterActive = 0; // filter kind: regular, chamber or secret type

	/**
	 * A string id: an entry of Constants.FILTER_IDS for the filters group, or a chamber or
	 * secret-type id written in decimal for the other two groups.
	 */
	private String mCurrentFilterVal = "ALL"; // current filter/chamber/secret type id. Default value: ALL

	private VaultDelegate delegate = VaultDelegate.dINSTANCE;

	private VaultUtil vaultUtil = VaultUtil.INSTANCE;
	private DBUtil dbUtil = DBUtil.INSTANCE;

	/**
	 * The buttons' click listeners reach the dialog through this field, so it must be assigned
	 * before the dialog is shown, as changeMode does.
	 */
	private AlertDialog goOnlinealertDialog = null; // the mode change dialog.
													// given out here can be
													// accessed by multiple
													// methods
	public int resume_Val = 0; // resume_val variable tracks from which fragment
								// the activity is being resumed - clicked
								// secrets or details fragment

	private AlertDialog logoutdialog; // logout dialog variable

	private AlertDialog errordialog; // error dialog variable

	private AlertDialog passphrasedialog;

	private AlertDialog sharedDetails;

	private Menu mMenu;

	boolean mNetworkStatusBeforeStart;

	private boolean isAddSecretFragVisible = false;
	/**
	 * True while a pushed detail screen is shown. It makes the home button act as back, and it
	 * makes the back key pop the fragment back stack instead of sending the task to the
	 * background.
	 */
	public boolean isDrawerLocked = false;

	private Toolbar toolbar;

	/**
	 * first lets the network receiver skip only its first delivery in this instance's life.
	 * menu_clicked is true after the user picked offline from the menu, which makes goOffline
	 * choose OFFLINE_USER and the receiver ignore network changes.
	 */
	private boolean first = true;
	private boolean menu_clicked = false;

	private SecretDetailsFragment secretDetailsFragment;

	/**
	 * Stays -1 until the first onStop, so onStart skips both timeout checks when the activity
	 * starts for the first time.
	 */
	private long mTimeWhenActivityStopped = -1;

	/**
	 * Parallel lists: index i of the names, ids and owner ids describes the same chamber row.
	 * Drawer child positions in the chambers group index straight into them, and so do
	 * doBulkDownload and getCurrentFilterVal.
	 */
	private ArrayList<String> mChamberNames = new ArrayList<String>();
	private ArrayList<Long> mChamberIds = new ArrayList<Long>();
	private ArrayList<Long> mChamberUserIds = new ArrayList<Long>();
	/**
	 * Parallel lists as well: index i of the type names and ids is the same secret-type row,
	 * matching child positions in the secret types group.
	 */
	private ArrayList<String> mSecretTypes = new ArrayList<String>();
	private ArrayList<Long> mSecretTypeIds = new ArrayList<Long>();

	public static final int FILTER_REGULAR = 0;
	public static final int FILTER_CHAMBER = 1;
	public static final int FILTER_SECRET_TYPE = 2;

	/**
	 * Keyed by drawer group position from 0 upward with no gaps, which lets getActionBarTitle
	 * compare a position against size().
	 */
	SparseArray<Group> groups = new SparseArray<Group>();

	DownloadCompleteReceiver receiver = null;
	CustomBroadcastReceiverBulkDownload bulkDownloadReceiver = null;
	Boolean receiverRegistered = false;

	NetworkChangeReceiver networkReceiver = null;
	boolean networkReceiverRegistered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate, so views inflated later pick it up.
		setTheme(VaultDelegate.dINSTANCE.getAppTheme());
		super.onCreate(savedInstanceState);

		// No passphrase in memory means the secrets can't be shown. The login screen is started
		// and no layout is set, so drawer fields stay null for this instance.
		if ((vaultUtil.getPassphrase() == null)) {
			Intent i = new Intent(this, LoginActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			VaultDelegate.dINSTANCE.saveAppMode(0);
			startActivity(i);
		} else {
			setContentView(R.layout.layout_vault_main);
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			showActionBarshadow(true);
			// Order matters here: initialiseViews sets mDrawerLayout, which initialiseMenu needs
			// to build the toggle. The lists and groups must exist before the drawer fragment
			// reads them through getGroups.
			try {
				initialiseViews();
				initialiseMenu();
				
				updateFav();
				// Pops every back stack entry, so fragments restored by the system are dropped
				// before a fresh drawer and secrets fragment are added.
				getSupportFragmentManager().popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
				// The flag is handed to the drawer fragment. When it is set, settings open on top
				// of the secret list and the flag is cleared, so the next creation starts on the
				// list again.
				initSecretsFragment(VaultDelegate.dINSTANCE
						.getIsSettingsToBeShownShown());
				if (VaultDelegate.dINSTANCE.getIsSettingsToBeShownShown()) {
					displaySettings();
					VaultDelegate.dINSTANCE
							.setIsSettingsToBeShownShown(false);
				}
				if (isDrawerLocked) {
					lockDrawer();
				}

				showRatePopup();
				VaultDelegate.dINSTANCE.setVersionName(vaultUtil.getVersion());
			} catch (IllegalArgumentException e) {
				if (e.getMessage().contains(
						getResources()
								.getString(R.string.memory_exception_msg))) {
					catchMemoryException();
				}
			}
		}
	}

	@Override
	public ArrayList<Long> getChamberIds() {
		return mChamberIds;
	}

	/**
	 * index is a child position in the chambers group and must be below mChamberUserIds.size().
	 * The result is true when that chamber's ct_user_id equals the current account id.
	 */
	public boolean checkChamberOwnerId(int index) {
		if (mChamberUserIds.get(index) == VaultDelegate.dINSTANCE
				.getUserAccountId()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public ArrayList<Long> getSecretTypeIds() {
		return mSecretTypeIds;
	}

	/**
	 * Starts login with FLAG_ACTIVITY_CLEAR_TOP and then the passphrase screen on top of it, and
	 * finishes. finish is set true so onDestroy keeps the passphrase.
	 */
	private void catchMemoryException() {
		Intent i = new Intent(this, LoginActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		VaultDelegate.dINSTANCE.saveAppMode(0);
		startActivity(i);
		finish = true;
		startPassPhraseActivity();
		finish();
	}

	private void initialiseViews() {

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Both receivers are only created here. onResume, which runs after onCreate, registers
		// them, and its null checks skip registration in the instance that went to login.
		receiver = new DownloadCompleteReceiver();
		networkReceiver = new NetworkChangeReceiver();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Two separate timeouts are checked. keepAlivePeriod counts from the login timestamp,
		// while the forget period counts from the last onStop. For example, a keep-alive of
		// 3600000 ms with a login at time T expires at T+3600000 even if the app was in the
		// background only briefly.
		long keepAlivePeriod = vaultUtil.getKeepAlivePeriod();
		long forgetPassphrasePeriod = VaultUtil.INSTANCE.getClearPassphrase();
		long diff = System.currentTimeMillis() - mTimeWhenActivityStopped;

		// if network issues happen while app in background make sure
		// go offline
		if (!vaultUtil.checkNetworkConnection()
				&& vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
			// Reached on any start while the stored mode is online but the device has no
			// connection, so a dropout that happened in the background switches to offline before
			// the screen is used.
			goOffline();
			VaultAlert.INSTANCE.displayMessage(getResources().getString(
					R.string.offline_no_network));
		}

		// Skipped on the first start, while no stop time has been recorded yet.
		if (mTimeWhenActivityStopped != -1) {

			// A keep-alive of -1 turns the login expiry check off. When the check does run,
			// checkLoggedIn logs out or closes the app depending on mode, and it takes priority
			// over the passphrase check.
			if (keepAlivePeriod != -1
					&& (System.currentTimeMillis() >= (VaultDelegate.dINSTANCE
							.getLoginTimeStamp() + keepAlivePeriod))) {
				checkLoggedIn();
			} else if (diff > forgetPassphrasePeriod) {
				// The activity was stopped longer than the forget period, so the passphrase screen
				// is shown. finish is true so onDestroy does not wipe the passphrase.
				finish = true;
				startPassPhraseActivity();
				finish();
			}
		}
		// The drawer selection or mode may have changed while stopped, so the menu is rebuilt and
		// the title taken again from the current group and child.
		supportInvalidateOptionsMenu();
		getSupportActionBar().setTitle(getActionBarTitle());
	}

	public void performLogOut() {
		showLogoutConfirmation();
	}

	/**
	 * Online with a token runs LogOutTask. OFFLINE_USER just closes the activity. In any other
	 * mode nothing happens.
	 */
	public void checkLoggedIn() {
		if (vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE
				&& vaultUtil.getAuthToken() != null) {
			// false makes onDestroy clear the passphrase once the logout closes this activity.
			finish = false;
			new LogOutTask(this).execute();
		} else if (vaultUtil.getAppMode() == Constants.ApplicationMode.OFFLINE_USER) {
			// A user who chose offline mode has no server session to end, so the activity simply
			// finishes and onDestroy clears the passphrase.
			finish = false;
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// -1 marks the activity as in the foreground. onStop stores the real stop time again.
		VaultDelegate.dINSTANCE.setTimeWhenActivityStopped(-1L);
		// getInstance returns this activity only between onResume and onPause; at other times it
		// returns null.
		VaultActivity.thisActivity = this;
		// The receivers are registered in onResume and removed in onPause, so network changes and
		// download broadcasts are handled only while the screen is in front.
		registerReceiver();
		registerNetworkReceiver();
		// Commits queued by callbacks while paused are applied now, so tag lookups see the
		// fragments the user is about to interact with.
		getSupportFragmentManager().executePendingTransactions();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared so a paused activity is never handed out through getInstance.
		VaultActivity.thisActivity = null;
		deRegisterReceiver();
		deRegisterNetworkReceiver();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Read back in onStart to measure how long the app stayed in the background.
		mTimeWhenActivityStopped = System.currentTimeMillis();
		CustomAppRate.INSTANCE.dismissPopUpWindow();
		VaultDelegate.dINSTANCE.setTimeWhenActivityStopped(mTimeWhenActivityStopped);
	}

	static Activity thisActivity = null;

	public static Activity getInstance() {
		return thisActivity;
	}

	/**
	 * Adds the fragments that the rest of this class finds by tag: "drawer" in the left drawer and
	 * "secrets" in the content container. Both go on the back stack.
	 */
	private void initSecretsFragment(boolean isThemeChanged) {

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// The isThemeChanged argument tells the drawer fragment that this creation came from a
		// theme change.
		NavigationDrawerFragment drawer_frag = new NavigationDrawerFragment();
		Bundle bundle=new Bundle();
		bundle.putBoolean("isThemeChanged", isThemeChanged);
		drawer_frag.setArguments(bundle);

		// A second transaction, committed before ft even though ft was begun first. Commits run in
		// commit order, so the drawer is attached before the secret list.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.left_drawer, drawer_frag, "drawer")
				.addToBackStack("drawer").commit();

		SecretsFragment mSecretsFragment = new SecretsFragment();
		Bundle bundle2 = new Bundle();
		// Group 0 with child 0 is the first entry of the filters group, the all-secrets list.
		bundle2.putInt("group", 0);
		bundle2.putInt("child", 0);
		mSecretsFragment.setArguments(bundle2);

		ft.replace(R.id.secrets_frag_container, mSecretsFragment, "secrets")
				.addToBackStack("secrets").commit();
		// Runs both commits now, so getFragmentByTag("drawer") and getFragmentByTag("secrets")
		// return them straight after onCreate.
		getSupportFragmentManager().executePendingTransactions();

	}

	/**
	 * this initialises the lists names-secretType which contains a combination of custom and default, names - chamber, etc
	 */
	private void generateLists() {
		// All five lists are cleared first, so each refresh replaces the data instead of appending
		// duplicates. Column 0 is read as the id and column 1 as the name, and the owner id is
		// found by its column name.
		mChamberIds.clear();
		mChamberNames.clear();
		mSecretTypeIds.clear();
		mSecretTypes.clear();
		mChamberUserIds.clear();

		Cursor cursor = dbUtil.getChambersCursor();
		// On an empty cursor moveToFirst leaves isAfterLast true, so the loop never runs and the
		// lists stay empty.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			mChamberIds.add(cursor.getLong(0));
			mChamberUserIds.add(cursor.getLong(cursor
					.getColumnIndex("ct_user_id")));
			mChamberNames.add(cursor.getString(1));
			cursor.moveToNext();
		}
		cursor.close();

		cursor = dbUtil.getSecretTypesCursor();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			mSecretTypeIds.add(cursor.getLong(0));
			mSecretTypes.add(cursor.getString(1));
			cursor.moveToNext();
		}
		cursor.close();
	}

	/**
	 * Rebuilds the drawer groups from the current lists. Run it after generateLists, or the
	 * chamber and type groups show stale names.
	 */
	private void initGroups() {

		groups.clear();

		Group filter = new Group(getResources().getString(R.string.filters));

		// The order of these five entries must match Constants.FILTER_IDS, because a child
		// position in this group indexes that array in doBulkDownload and getCurrentFilterVal.
		String[] filter_list_array = {
				getResources().getString(R.string.all_secrets),
				getResources().getString(R.string.favourites_text),
				getResources().getString(R.string.shared_by_me_text),
				getResources().getString(R.string.shared_to_me_text),
				getResources().getString(R.string.all_shared_secrets_text) };
		filter.setChildren(Arrays.asList(filter_list_array));

		Group chamber = new Group(getResources().getString(R.string.chambers));
		chamber.setChildren(mChamberNames);

		Group secretTypes = new Group(getResources().getString(
				R.string.secret_types));
		secretTypes.setChildren(mSecretTypes);

		Group access_control_requests = new Group(
				getResources().getString(R.string.access_control_req_text));
		String[] req_array = {
				getResources().getString(R.string.admin_req_text),
				getResources().getString(R.string.req_made_text) };

		Group other = new Group(getResources().getString(R.string.others));
		String[] others_array = {
				getResources().getString(R.string.password_generator),
				getResources().getString(R.string.action_settings) };

		other.setChildren(Arrays.asList(others_array));
		access_control_requests.setChildren(Arrays.asList(req_array));

		groups.append(0, filter);
		groups.append(1, chamber);
		groups.append(2, secretTypes);
		// For plan ids 8016 and 8002 the access-requests group takes position 3 and "others" moves
		// to 4. For every other plan "others" is at 3. Code that reads group positions must allow
		// for both layouts.
		if (VaultDelegate.dINSTANCE.getPlanId() == 8016 || VaultDelegate.dINSTANCE.getPlanId()==8002) {
				groups.append(3, access_control_requests);
				groups.append(4, other);
		}else{
			groups.append(3, other);
		}
	}

	public SparseArray<Group> getGroups() {
		return groups;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The toggle is null when onCreate went to login, hence the guard before syncState.
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (mDrawerToggle != null)
			mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/* Called whenever we call invalidateOptionsMenu() */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The offline action is hidden whether or not the drawer is closing. Mode changes reach
		// changeMode from elsewhere.
		if (mDrawerLayout != null) {
			// the offline action is hidden in both drawer states
			if (closingDrawer) {
				menu.findItem(R.id.action_offline).setVisible(false);
			} else {
				menu.findItem(R.id.action_offline).setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.vault, menu);
		// Kept so disableMenu can enable or disable the search item later.
		mMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isActionBarActionPerformed = true;
		// While the drawer is unlocked the toggle takes home taps to open or close it. When the
		// drawer is locked, or the toggle declines the item, the switch handles it and home acts
		// like the back key.
		if (isDrawerLocked || !mDrawerToggle.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {

			case android.R.id.home:
				onBackPressed();
				break;

			case R.id.action_offline:
				changeMode();
				break;

			default:
				isActionBarActionPerformed = super.onOptionsItemSelected(item);
				break;
			}
		}
		return isActionBarActionPerformed;
	}

	@Override
	public void onBackPressed() {
		// The shown fragment gets the first chance through OnBackPressed. Only when it returns
		// false does the activity close the drawer, pop the back stack, or move to the background.
		boolean onBackPressedHandledByFragment = false;
		Fragment fragment = getCurrentFragment();
		if (fragment instanceof OnBackPressed) {
			onBackPressedHandledByFragment = ((OnBackPressed) fragment)
					.onBackPressed();
		}

		if (!onBackPressedHandledByFragment) {
			hideKeyboard();
			if (mDrawerLayout != null
					&& mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
				mDrawerLayout.closeDrawer(Gravity.LEFT);
			} else if (isDrawerLocked) {
				// Locked means a detail screen was pushed, so the default handling pops it off the
				// fragment back stack.
				super.onBackPressed();
			} else {
				// On the top-level list the task goes to the background instead of finishing, so
				// the activity and its fragments stay alive.
				this.moveTaskToBack(true);
			}
		}
	}

	/**
	 * hideSoftInputFromWindow needs a window token, so nothing happens when no view has focus.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusedView = getCurrentFocus();
		if (focusedView != null) {
			imm.hideSoftInputFromWindow(focusedView
					.getWindowToken(), 0);
		}
	}

	/**
	 * Sends favourite changes stored offline to the server, with a loader, when the screen opens
	 * online.
	 */
	private void updateFav() {
		if (vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
			checkFav(true);
		}
	}

	public void changeMode() {
		// From online, a menu tap always goes offline as OFFLINE_USER. From offline there are
		// three outcomes: back online when both a token and a network exist, a confirm dialog when
		// there is a network but no token, and an error otherwise.
		if (vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
			menu_clicked = true;
			goOffline();

			VaultAlert.INSTANCE.displayMessage(getResources().getString(
					R.string.switch_to_offline_mode));
		} else {
			if (vaultUtil.getAuthToken() != null
					&& vaultUtil.checkNetworkConnection()) {
				menu_clicked = false;
				goOnline();
				// On GoOnline, fav has to be updated
				checkFav(false);
				VaultAlert.INSTANCE.displayMessage(getResources().getString(
						R.string.switch_back_to_online_mode));
			} else if (vaultUtil.checkNetworkConnection()
					&& vaultUtil.getAuthToken() == null) {
				// Built fresh on each request, then kept in the field the dialog's buttons use to
				// cancel it.
				goOnlinealertDialog = getGoOnlineDialog();
				if (!isFinishing()) {
					goOnlinealertDialog.show();
				}
			} else {
				VaultAlert.INSTANCE.showErrorMessage(getResources().getString(
						R.string.make_sure_connnected), true);
			}
		}

	}

	private View createCustomGoOnlineView() {
		View alertView = getLayoutInflater().inflate(R.layout.dialog_latest,
				null);

		TextView title = (TextView) alertView.findViewById(R.id.settings_title);
		TextView msg = (TextView) alertView
				.findViewById(R.id.settings_subtitle);

		title.setText(R.string.mode_change);
		msg.setText(R.string.mode_change_msg_2);

		TextView cancel = ((TextView) alertView.findViewById(R.id.cancelButton));
		cancel.setText(R.string.exit);

		TextView done = (TextView) alertView.findViewById(R.id.doneButton);
		done.setText(R.string.proceed);

		alertView.findViewById(R.id.cancelButton).setOnClickListener(
				new View.OnClickListener() {

					// Cancel only closes the dialog. The builder made it non-cancelable, so this
					// button and Proceed are the only ways out.
					@Override
					public void onClick(View v) {
						// if "cancel" is clicked just cancel the dialog
						goOnlinealertDialog.cancel();
					}

				});

		alertView.findViewById(R.id.doneButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Proceed saves online mode, sets result code 10 for the starting activity
						// and finishes. finish is false, so onDestroy clears the passphrase.
						vaultUtil.setAppMode(Constants.ApplicationMode.ONLINE_MODE);
						VaultDelegate.dINSTANCE.saveAppMode();
						VaultActivity.this.setResult(10);
						finish = false;
						finish();

					}
				});

		return alertView;
	}

	private void goOffline() {

		// menu_clicked tells a user's choice (OFFLINE_USER) apart from a forced switch
		// (OFFLINE_DEFAULT). Only OFFLINE_DEFAULT is switched back to online automatically when
		// the network returns.
		if (menu_clicked)
			vaultUtil.setAppMode(Constants.ApplicationMode.OFFLINE_USER);
		else
			vaultUtil.setAppMode(Constants.ApplicationMode.OFFLINE_DEFAULT);

		// Tell drawer about the status
		((NavigationDrawerFragment) getFragmentByTag("drawer")).setStatus();

		// The casts assume the "drawer" and "secrets" fragments are present, which
		// initSecretsFragment sets up in onCreate.
		SecretsFragment frag = (SecretsFragment) getFragmentByTag("secrets");
		frag.setPullDownToRefresh(false);
		frag.setModeChangedHandled(false);
		((NavigationDrawerFragment) getFragmentByTag("drawer"))
				.notifyAdapter();

		// Mode-dependent buttons on any open fragment are refreshed before the mode is saved.
		toggleAddMenu();
		VaultDelegate.dINSTANCE.saveAppMode();
	}

	/**
	 * Enables pull-to-refresh again, then tells the drawer and the open fragments about online
	 * mode, as goOffline does for offline.
	 */
	private void goOnline() {

		vaultUtil.setAppMode(Constants.ApplicationMode.ONLINE_MODE);

		// Tell drawer about status
		((NavigationDrawerFragment) getFragmentByTag("drawer")).setStatus();

		SecretsFragment frag = (SecretsFragment) getFragmentByTag("secrets");
		frag.setPullDownToRefresh(true);
		frag.setModeChangedHandled(false);
		((NavigationDrawerFragment) getFragmentByTag("drawer"))
				.notifyAdapter();
		
		toggleAddMenu();
		VaultDelegate.dINSTANCE.saveAppMode();
	}

	private AlertDialog getGoOnlineDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// Non-cancelable, so back or an outside tap can't dismiss it. Only its own buttons close
		// it.
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setView(createCustomGoOnlineView());
		return alertDialogBuilder.create();
	}

	/**
	 * groupPos chooses where the id comes from: Constants.FILTER_IDS for group 0, the chamber list
	 * for 1, the secret-type list for 2. Any other group sends a null id. For example, group 1
	 * child 2 with chamber ids [5, 9, 14] sends "14".
	 */
	public void doBulkDownload(int groupPos, int childPos) {
		VaultAlert.INSTANCE.displayMessage(getResources().getString(
				R.string.downloading_msg_1));

		Intent i = new Intent(this, BulkDownloadService.class);
		String id = null;
		if (groupPos == 0) {
			id = Constants.FILTER_IDS[childPos];
		} else if (groupPos == 1) {
			id = Long.toString(mChamberIds.get(childPos));
		} else if (groupPos == 2) {
			id = Long.toString(mSecretTypeIds.get(childPos));
		}
		i.putExtra("filter_id_value", id);
		i.putExtra("filter_type", groupPos);
		i.putExtra("filter_name", groups.get(groupPos).getChildren()
				.get(childPos));
		i.putExtra("child_pos", childPos);

		// The service reports problems through the create_dialog_bulkdownload broadcast. The null
		// check registers the receiver only once per activity.
		IntentFilter filter = new IntentFilter("create_dialog_bulkdownload");
		// The receiver for the bulk-download dialog broadcast is registered once, on the first call.
		if (bulkDownloadReceiver == null)
			registerReceiver(bulkDownloadReceiver = new CustomBroadcastReceiverBulkDownload(), filter);
		

		// Start the bulk download service for the selected filter
		startService(i);
	}

	// Grid view Signs the onItemClick event for Secrets Fragment
	@Override
	public void onSecretClicked(long id, String secName) {
		// A tap in the secret grid opens details the same way as a search result does.
		clickSecret(id, secName);
	}

	/**
	 * Locks the drawer and pushes the details fragment with tag "details", which toggleAddMenu
	 * looks up. isCheckOutNeeded 0 here differs from the check-out path in
	 * onAccessControlConfigured, which passes 1.
	 */
	public void clickSecret(long id, String secretName) {
		lockDrawer();

		secretDetailsFragment = new SecretDetailsFragment();
		Bundle args = new Bundle();
		args.putLong("secret_id", id);
		args.putString("secName", secretName);
		args.putInt("isCheckOutNeeded", 0);
		secretDetailsFragment.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		// Fragment replacing code
		transaction.replace(R.id.secrets_frag_container, secretDetailsFragment,
				"details");
		transaction.addToBackStack("details");

		transaction.commit();

	}

	//Handle event for passwordpolicy click from secretdetails fragment
	@Override
	public void showPwdPolicy(long policyId) {
		// The policy fragment is pushed with tag "pwdpolicy" on top of the details screen. The
		// drawer is locked, so back returns to details.
		lockDrawer();

		Bundle args = new Bundle();
		args.putLong("policyId", policyId);

		PasswordPolicyFragment fg = new PasswordPolicyFragment();
		fg.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.secrets_frag_container, fg, "pwdpolicy");
		transaction.addToBackStack("pwdpolicy");
		transaction.commit();

	}

	@Override
	public void onFeedbackClicked() {
		lockDrawer();

		FeedbackFragment feedbackFragment = new FeedbackFragment();

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		// Added without a tag, so getFragmentByTag can't find this screen. It is left only through
		// back.
		transaction.replace(R.id.secrets_frag_container, feedbackFragment);

		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void lockDrawer() {
		// The flag is set even when no drawer layout exists, since onBackPressed and
		// onOptionsItemSelected read it.
		isDrawerLocked = true; // Applies for all devices
		if (mDrawerLayout != null) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			// Turning the indicator off stops the toggle from showing the drawer icon while a
			// pushed screen is up.
			mDrawerToggle.setDrawerIndicatorEnabled(false);
		}
	}

	@Override
	public void unlockDrawer() {
		isDrawerLocked = false;
		if (mDrawerLayout != null) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			mDrawerToggle.setDrawerIndicatorEnabled(true);
		}

		// Asks for onPrepareOptionsMenu to run again now that the top-level screen is back.
		supportInvalidateOptionsMenu();
	}

	@Override
	public String getActionBarTitle() {
		List<String> list = new ArrayList<String>();
		// Both positions are range-checked, so a stale drawer position gives an empty title
		// instead of an exception. For example, group 0 child 1 gives the favourites label. Group
		// 3 with child 5 finds no such child and gives "".
		if (getCurGroupPosition() < groups.size()) {
			list = groups.get(getCurGroupPosition()).getChildren();
			if (getCurChildPosition() < list.size()) {
				return list.get(getCurChildPosition());
			} else {
				return "";
			}
		} else {
			return "";
		}
	}

	@Override
	public String getActionBarSubtitle() {
		// No subtitle is ever shown; null is returned to the callback.
		return null;
	}

	@Override
	public void onUrlClicked(ArrayList<String> decryptedValues, String url,
			int isAutoSubmit, String sec_name) {

		// Auto-login pages need the server, so any mode other than online shows an error instead
		// of opening the web view.
		if (vaultUtil.getAppMode() != Constants.ApplicationMode.ONLINE_MODE) {
			showErrorAlert(getResources().getString(
					R.string.offline_url_click_msg));
		} else {
			lockDrawer();
			WebviewFragment webviewFragment = new WebviewFragment();
			Bundle args = new Bundle();
			args.putStringArrayList("decrypted_values", decryptedValues);
			args.putString("url", url);
			args.putString("sec_name", sec_name);
			args.putInt("is_auto_submit", isAutoSubmit);
			webviewFragment.setArguments(args);

			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();

			transaction
					.replace(R.id.secrets_frag_container, webviewFragment);

			transaction.addToBackStack(null);
			transaction.commit();
		}

	}

	@Override
	public void onRequestClicked(long id, boolean reqMade) {
		lockDrawer();

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		Bundle args = new Bundle();
		Fragment fragment = new AccessRequestDetailFragment();

		args.putLong("request_id", id);
		// The flag for whether this is a request the user made is stored under the key "is_". The
		// receiving fragment must read the same key.
		args.putBoolean("is_", reqMade);

		fragment.setArguments(args);

		transaction.replace(R.id.secrets_frag_container, fragment,
				"access_request_detail");
		transaction.addToBackStack("access_request_detail");
		transaction.commit();
	}

	@Override
	public void showAccessibilitySetting() {
		lockDrawer();
		AutoLoginSecondFragment fg = new AutoLoginSecondFragment();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.secrets_frag_container, fg);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	// Download complete Intent filter To update the size
	private void deRegisterReceiver() {
		// The flag guards the call, because unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		if (receiverRegistered) {
			unregisterReceiver(receiver);
			receiverRegistered = false;
		}
	}

	private void registerReceiver() {
		if (!receiverRegistered && receiver != null) {
			// Listens for the app's download-complete action so the drawer can redraw its list.
			registerReceiver(receiver, new IntentFilter(
					"com.zoho.vault.download_complete"));
			receiverRegistered = true;
		}
	}

	// Network Change
	private void deRegisterNetworkReceiver() {
		// Also called from onDestroy; after onPause has already run, the flag makes that second
		// call do nothing.
		if (networkReceiverRegistered) {
			unregisterReceiver(networkReceiver);
			networkReceiverRegistered = false;
		}
	}

	private void registerNetworkReceiver() {
		if (!networkReceiverRegistered && networkReceiver != null) {
			// Standard connectivity change broadcast, handled by NetworkChangeReceiver.
			registerReceiver(networkReceiver, new IntentFilter(
					android.net.ConnectivityManager.CONNECTIVITY_ACTION));
			networkReceiverRegistered = true;
		}
	}

	/**
	 * The task reports back through onFinishChambersTask, which rebuilds the drawer and applies
	 * the current filter again.
	 */
	public void refreshChambers() {
		new GetChambersTask(this).execute(UrlUtility.INSTANCE
				.getChambersUrl());
	}

	/**
	 * The task reports back through onFinishRefreshTypesTask.
	 */
	public void refreshSecretTypes(boolean isAdd) {
		new RefreshSecretTypesTask(this).execute(UrlUtility.INSTANCE
				.getSecretTypesUrl());
	}

	@Override
	public void startAlertAnimation(String message, boolean isError) {

		// Fills and colours the bottom alert banner: the danger colour for errors, the good colour
		// otherwise. It then slides the banner in.
		TextView alertTextView = (TextView) findViewById(R.id.vault_alert);
		alertTextView.setText(message);
		alertTextView.setBackgroundColor(getResources().getColor(
				isError ? R.color.danger : R.color.good));

		Animation showAlertAnim = AnimationUtils.loadAnimation(this,
				R.anim.alert_anim_from_botton);

		alertTextView.startAnimation(showAlertAnim);
	}

	@Override
	public void performLogoutfromSettings() {
		performLogOut();
	}

	public void displayPasswordGeneratorFragment() {

		// The new fragment takes tag "pwd", which onRefreshPolicyClicked and toggleAddMenu use to
		// find it.
		PasswordGeneratorFragment fragmentByTag = ((PasswordGeneratorFragment) getFragmentByTag("pwd"));
		PasswordGeneratorFragment pwd_fragment = new PasswordGeneratorFragment();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		transaction.replace(R.id.secrets_frag_container, pwd_fragment,
				"pwd");
		transaction.addToBackStack("pwd");
		transaction.commit();
	}

	public void replaceFragment(Fragment frag) {
		// The given fragment takes the "secrets" tag, so lookups by that tag return it while it is
		// shown. The pending commit is run and the menu rebuilt at once.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.secrets_frag_container, frag, "secrets")
				.addToBackStack("secrets").commit();
		getSupportFragmentManager().executePendingTransactions();
		supportInvalidateOptionsMenu();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deRegisterNetworkReceiver();
		// Unless a passphrase hand-off set finish to true, the passphrase is cleared to empty when
		// the activity is destroyed.
		if (!finish) {
			vaultUtil.setPassphrase("");
		}

	}

	/**
	 * Builds the confirm dialog from the shared dialog layout and skips it when the activity is
	 * already finishing.
	 */
	@SuppressLint("NewApi")
	private void showLogoutConfirmation() {
		if (!isFinishing()) {
			AlertDialog.Builder alert = VaultAlert.INSTANCE
					.getAlertDialogBuilder(this);

			View alertView = getLayoutInflater().inflate(
					R.layout.dialog_latest, null);

			TextView title = (TextView) alertView
					.findViewById(R.id.settings_title);
			TextView msg = (TextView) alertView
					.findViewById(R.id.settings_subtitle);

			title.setText(getString(R.string.action_logout));
			msg.setText(getString(R.string.logout_confirmation));

			TextView ok_button = (TextView) alertView
					.findViewById(R.id.doneButton);
			ok_button.setText(R.string.ok);

			alertView.findViewById(R.id.doneButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// false makes onDestroy clear the passphrase once LogOutTask closes
							// the activity.
							finish = false;
							new LogOutTask(VaultActivity.this).execute();
							logoutdialog.dismiss();
						}
					});

			alertView.findViewById(R.id.cancelButton).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							logoutdialog.dismiss();
						}

					});

			alert.setView(alertView);

			// Kept in a field because the button listeners dismiss it through this reference.
			logoutdialog = alert.create();
			logoutdialog.show();
		}

	}

	private void getCurrentFilterVal() {
		// Each group other than 0 and 1 is read as a secret type, so callers should run this only
		// while a filter, chamber or type is selected. A child position past the list end throws
		// IndexOutOfBoundsException. For example, group 1 child 0 with chamber ids [42, 57] gives
		// FILTER_CHAMBER and "42".
		if (getCurGroupPosition() == 0) {
			mFilterActive = FILTER_REGULAR;
			mCurrentFilterVal = Constants.FILTER_IDS[getCurChildPosition()];
		} else if (getCurGroupPosition() == 1) {
			mFilterActive = FILTER_CHAMBER;
			mCurrentFilterVal = Long.toString(mChamberIds
					.get(getCurChildPosition()));
		} else {
			mFilterActive = FILTER_SECRET_TYPE;
			mCurrentFilterVal = Long.toString(mSecretTypeIds
					.get(getCurChildPosition()));
		}

	}

	// Handles a secret click from the search results
	@Override
	public void searchSecretClicked(long id, String secName) {
		// A search hit opens details the same way as a grid tap.
		clickSecret(id, secName);
	}

	@Override
	public void setNewSecretTypes() {
		// Reloads only the two secret-type lists. The drawer groups are not rebuilt here;
		// refreshNewSecretTypes does that afterwards.
		Cursor cursor = dbUtil.getSecretTypesCursor();
		cursor.moveToFirst();
		mSecretTypeIds.clear();
		mSecretTypes.clear();
		while (!cursor.isAfterLast()) {
			mSecretTypeIds.add(cursor.getLong(0));
			mSecretTypes.add(cursor.getString(1));
			cursor.moveToNext();
		}
		cursor.close();
	}

	@Override
	public void refreshNewSecretTypes() {
		// Rebuilds the groups from the current lists and, when the drawer fragment exists, gives
		// it the new data.
		initGroups();

		if (getFragmentByTag("drawer") != null)
			((NavigationDrawerFragment) getFragmentByTag("drawer"))
					.notifyAdapter(groups);

	}

	@Override
	public void refreshPolicy() {
		onRefreshPolicyClicked();
	}

	@Override
	public void onRefreshPolicyClicked() {
		// A policy refresh needs online mode and a network. It does nothing when the "pwd"
		// fragment is not shown.
		if (vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE
				&& vaultUtil.checkNetworkConnection()) {
			PasswordGeneratorFragment pwd_fragment = (PasswordGeneratorFragment) getFragmentByTag("pwd");
			if (pwd_fragment != null) {
				pwd_fragment.refreshPolicy(true);
			}
		} else if (!vaultUtil.checkNetworkConnection()) {
			// The no-network case is checked first, so a missing network is reported even when the
			// mode is also offline.
			showErrorAlert(getResources().getString(
					R.string.no_network_connectivity_title));
		} else {
			// There is a network but the mode is offline, so the message asks the user to go
			// online.
			showErrorAlert(getResources().getString(R.string.refresh_offline));
		}
	}

	@Override
	public void updateLastDownloadedAdapter() {
		long time = System.currentTimeMillis();
		getCurrentFilterVal();
		// Stamps the current time on the selected filter, chamber or secret-type row. For example,
		// group 2 with type id 7 sets stt_downloaded_at to now where stt_secret_type_id is "7".
		// Groups above 2 update nothing.
		if (getCurGroupPosition() == 0) {
			updateDownloadedAt(time, mCurrentFilterVal, DBContract.FILTERS_URI,
					"ft_downloaded_at", "ft_filter_id");
		} else if (getCurGroupPosition() == 1) {
			updateDownloadedAt(time, mCurrentFilterVal, DBContract.CHAMBERS_URI,
					"ct_downloaded_at", "ct_chamber_id");
		} else if (getCurGroupPosition() == 2) {
			updateDownloadedAt(time, mCurrentFilterVal, DBContract.SECRET_TYPES_URI,
					"stt_downloaded_at",
					"stt_secret_type_id");
		}

		if (getFragmentByTag("drawer") != null)
			((NavigationDrawerFragment) getFragmentByTag("drawer"))
					.notifyAdapter();
	}

	private void updateDownloadedAt(long time, String filterValue,
			Uri tableUri, String columnName, String idColumnName) {
		ContentValues updateValues = new ContentValues();
		updateValues.put(columnName, time);

		// Which rows to update (based on the ID)
		String selectionClause = idColumnName + " = ? ";
		// The id is passed as a selection argument instead of being put into the SQL text.
		String[] selectionArgs = { filterValue };

		// The content resolver updates every row whose id column equals filterValue; when none
		// match, nothing changes.
		getContentResolver().update(tableUri, updateValues,
				selectionClause, selectionArgs);
	}

	@Override
	public void onAboutClicked() {
		lockDrawer();
		com.zoho.vault.fragments.AboutFragment aboutFragment = new com.zoho.vault.fragments.AboutFragment();

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.secrets_frag_container, aboutFragment);

		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Opens the same feedback screen as onFeedbackClicked, with the drawer locked and no tag.
	 */
	@Override
	public void onMailIdClicked() {
		lockDrawer();
		com.zoho.vault.fragments.FeedbackFragment feedbackFragment = new com.zoho.vault.fragments.FeedbackFragment();

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.secrets_frag_container, feedbackFragment);

		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void onSettingsClicked() {
		showSettings();
	}

	/**
	 * status picks the screen. -1, 3, 5, 6 and 7 open the make-request fragment. 1 and 8 open the
	 * view-request fragment with the request id. 2 opens secret details with check-out enabled and
	 * its timeout.
	 */
	@Override
	public void onAccessControlConfigured(int status, Long id,
			String secretName, Long reqId, Long timeOut) {
		lockDrawer();
		Bundle args = new Bundle();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		// Every status not listed falls to default: the drawer is already locked, but the begun
		// transaction is never committed, so the screen stays as it was.
		switch (status) {
		case -1:
			Fragment fragment = new AccessControlMakeRequestFragment();
			args.putString("secName", secretName);
			args.putLong("sec_id", id);
			args.putInt("sec_request_status", status);
			fragment.setArguments(args);

			transaction.replace(
					R.id.secrets_frag_container, fragment,
					"access_control");
			transaction.addToBackStack("access_control");
			transaction.commit();
			break;

		case 1:
			fragment = new AccessControlViewRequestFragment();
			args.putString("secName", secretName);
			args.putLong("sec_id", id);
			args.putLong("request_id", reqId);
			args.putInt("request_status", status);
			fragment.setArguments(args);
			transaction.replace(
					R.id.secrets_frag_container, fragment,
					"access_control");
			transaction.addToBackStack("access_control");
			transaction.commit();
			break;

		// isCheckOutNeeded 1 and check_out_timeout tell the details fragment this view comes from
		// an approved request. It replaces secretDetailsFragment under tag "details".
		case 2:
			args.putLong("secret_id", id);
			args.putInt("isCheckOutNeeded", 1);
			args.putLong("check_out_timeout", timeOut);
			args.putLong("request_id", reqId);
			secretDetailsFragment = new SecretDetailsFragment();
			secretDetailsFragment.setArguments(args);

			transaction.replace(R.id.secrets_frag_container,
					secretDetailsFragment, "details");
			transaction.addToBackStack("details");
			transaction.commit();
			break;

		case 3:
			fragment = new AccessControlMakeRequestFragment();
			args.putString("secName", secretName);
			args.putLong("sec_id", id);
			args.putInt("sec_request_status", status);
			fragment.setArguments(args);
			transaction.replace(
					R.id.secrets_frag_container, fragment,
					"access_control");
			transaction.addToBackStack("access_control");
			transaction.commit();
			break;

		case 5:
			fragment = new AccessControlMakeRequestFragment();
			args.putString("secName", secretName);
			args.putLong("sec_id", id);
			args.putInt("sec_request_status", status);
			fragment.setArguments(args);
			transaction.replace(
					R.id.secrets_frag_container, fragment,
					"access_control");
			transaction.addToBackStack("access_control");
			transaction.commit();
			break;

		case 6:
			fragment = new AccessControlMakeRequestFragment();
			args.putString("secName", secretName);
			args.putLong("sec_id", id);
			args.putInt("sec_request_status", status);
			fragment.setArguments(args);
			transaction.replace(
					R.id.secrets_frag_container, fragment,
					"access_control");
			transaction.addToBackStack("access_control");
			transaction.commit();
			break;

		case 7:
			fragment = new AccessControlMakeRequestFragment();
			args.putString("secName", secretName);
			args.putLong("sec_id", id);
			args.putInt("sec_request_status", status);
			fragment.setArguments(args);
			transaction.replace(
					R.id.secrets_frag_container, fragment,
					"access_control");
			transaction.addToBackStack("access_control");
			transaction.commit();
			break;

		case 8:
			fragment = new AccessControlViewRequestFragment();
			args.putString("secName", secretName);
			args.putLong("sec_id", id);
			args.putLong("request_id", reqId);
			args.putInt("request_status", status);
			fragment.setArguments(args);
			transaction.replace(
					R.id.secrets_frag_container, fragment,
					"access_control");
			transaction.addToBackStack("access_control");
			transaction.commit();
			break;

		default:

			break;
		}

	}

	/**
	 * Tag "settings" lets setAutoLogin find this fragment. Unlike most pushed screens, the drawer
	 * is not locked here.
	 */
	private void showSettings() {

		com.zoho.vault.fragments.SettingsFragment settingsFragment = new com.zoho.vault.fragments.SettingsFragment();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.secrets_frag_container, settingsFragment,
				"settings");
		transaction.addToBackStack("settings");

		transaction.commit();
	}

	@Override
	public void replaceWithSearchResults(String query) {
		// The current filter is worked out first, so the search covers only the selected filter,
		// chamber or secret type.
		getCurrentFilterVal();
		lockDrawer();

		Bundle args = new Bundle();
		args.putInt("mFilterActive", mFilterActive);
		args.putString("mCurrentFilterVal", mCurrentFilterVal);
		args.putString("query", query);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		SearchFragment search_frag = new SearchFragment();
		search_frag.setArguments(args);
		ft.replace(R.id.secrets_frag_container, search_frag, "search_secret")
				.addToBackStack("search_secret").commit();
		// Runs the commit now, so the search fragment is attached before control returns to the
		// caller.
		getSupportFragmentManager().executePendingTransactions();
	}

	@Override
	public void replaceWithSearchRequestsResults(String sec_name,
			String req_by, String status) {
		lockDrawer();

		Bundle args = new Bundle();
		args.putString("sec_name", sec_name);
		args.putString("req_by", req_by);
		args.putString("status", status);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		SearchAdminRequests search_frag = new SearchAdminRequests();
		search_frag.setArguments(args);
		// Admin-request search and made-request search share the "search_req" tag, so only one of
		// them can be found by tag at a time.
		ft.replace(R.id.secrets_frag_container, search_frag, "search_req")
				.addToBackStack("search_req").commit();
		getSupportFragmentManager().executePendingTransactions();
	}

	@Override
	public void replaceWithSearchRequestsMadeResults(String sec_name,
			String status) {
		lockDrawer();

		Bundle args = new Bundle();
		args.putString("sec_name", sec_name);
		args.putString("status", status);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		SearchRequestsMade search_frag = new SearchRequestsMade();
		search_frag.setArguments(args);
		ft.replace(R.id.secrets_frag_container, search_frag, "search_req")
				.addToBackStack("search_req").commit();
		getSupportFragmentManager().executePendingTransactions();
	}

	@Override
	public void displaySettings() {
		showSettings();
	}

	@Override
	public void unlockNavDrawer() {
		unlockDrawer();
	}

	private void showRatePopup() {
		String versionName = VaultDelegate.dINSTANCE.getVersionName();
		// The rate popup is shown in online mode on the first launch after a version change (an
		// empty stored version means a fresh install and does not count), or when the rate
		// dialog's timer has run out and the app is not rated. The stored version is then updated
		// either way.
		if (!versionName.equals("")
				&& !versionName.equals(vaultUtil.getVersion())
				&& vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
			CustomAppRate.INSTANCE.showRateUsPopUpWindow(this, getWindow(),
					getLayoutInflater());
		} else if (CustomAppRate.INSTANCE.isRateDialogTimeExpired(this) && !CustomAppRate.INSTANCE.isAppRated(this)
				&& vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
			CustomAppRate.INSTANCE.showRateUsPopUpWindow(this, getWindow(),
					getLayoutInflater());
		}
		VaultDelegate.dINSTANCE.setVersionName(vaultUtil.getVersion());
	}

	public void toggleFavorite(long id, int isFav, View v) {
		String params = vaultUtil.constructFavPostData(id, isFav);
		// executeOnExecutor is used on SDK levels above 11, so the favourite request runs on the
		// thread pool instead of waiting in the serial AsyncTask queue.
		if (Build.VERSION.SDK_INT > 11) {
			new FavoritesTask(v, true, this)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							UrlUtility.INSTANCE.getFavUrl(),
							params);
		} else {
			new FavoritesTask(v, true, this).execute(
					UrlUtility.INSTANCE.getFavUrl(),
					params);
		}
	}

	// Mode isn't changed here - just the audits are cleared for this API
	private void clearAuditsOnline() {
		if (vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
			vaultUtil.setAppMode(vaultUtil.getAppMode());
		}
	}

	/**
	 * Passes the current drawer filter along with the requested type and chamber ids, then pushes
	 * the add screen under tag "add" with the drawer locked.
	 */
	@Override
	public void addSecret(String type_id, String chamber_type) {
		isAddSecretFragVisible = true;
		lockDrawer();
		AddSecret add_frag = new AddSecret();
		Bundle args = new Bundle();
		getCurrentFilterVal();
		args.putString("mCurrentFilterVal", mCurrentFilterVal);
		args.putInt("mFilterActive", mFilterActive);
		args.putString("type_id", type_id);
		args.putString("chamber_type_id", chamber_type);
		add_frag.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		transaction.replace(R.id.secrets_frag_container, add_frag, "add");
		transaction.addToBackStack("add");

		transaction.commit();
	}

	/**
	 * getFavChanged returns the favourite changes not yet sent. When there are any, they are
	 * posted in one request. displayLoader is true from onCreate and false after a mode change.
	 */
	private void checkFav(boolean displayLoader) {

		Cursor cursor = dbUtil.getFavChanged();
		if (cursor != null && cursor.getCount() != 0) {
			String params = vaultUtil.constructFavPostData(cursor);
			// Spaces in the root URL plus path are replaced by %20 before the request is built.
			String favUrl = (VaultDelegate.dINSTANCE
					.getRootUrl() + getResources().getString(
					R.string.secret_favorites_url))
					.replaceAll(" ", "%20");
			if (Build.VERSION.SDK_INT > 11) {
				new FavoritesTask(null, displayLoader, this)
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, favUrl,
								params);
			} else {
				new FavoritesTask(null, displayLoader, this).execute(
						favUrl, params);
			}

		}
		// The cursor is closed even when it held no rows.
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * The argument goes straight to setEnabled, so passing true enables the search item. Nothing
	 * happens before the menu is created.
	 */
	public void disableMenu(boolean enabled) {
		if (mMenu != null && mMenu.findItem(R.id.action_filter_search) != null) {
			mMenu.findItem(R.id.action_filter_search).setEnabled(enabled);
		}
	}

	@Override
	public void openEditSecret(String name, long sec_id, long sec_type_id,
			long policy_id, ArrayList<String> details_list,
			ArrayList<String> decrypted_values, int cust_col_count,
			JSONArray cust_col_array) {

		EditSecret edit_frag = new EditSecret();
		resume_Val = 0;
		Bundle args = new Bundle();
		args.putLong("sec_id", sec_id);
		getCurrentFilterVal();
		args.putString("mCurrentFilterVal", mCurrentFilterVal);
		args.putInt("mFilterActive", mFilterActive);
		args.putLong("sec_type_id", sec_type_id);
		args.putLong("policy_id", policy_id);
		args.putString("sec_name", name);
		args.putInt("cust_col_count", cust_col_count);
		// A Bundle can't hold a JSONArray, so the custom columns are passed as JSON text and are
		// left out when absent.
		if (cust_col_array != null) {
			args.putString("cust_col_array", cust_col_array.toString());
		}
		args.putStringArrayList("sec_details", details_list);
		args.putStringArrayList("sec_decrypted_details", decrypted_values);
		edit_frag.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		vaultUtil.toggleFocus();
		transaction.replace(R.id.secrets_frag_container, edit_frag, "edit");
		transaction.addToBackStack("edit");

		transaction.commit();

	}

	@Override
	public void setResumeVal() {
		resume_Val = 1;
	}

	@Override
	public int getResumeVal() {
		return resume_Val;
	}

	@Override
	public void setResumeValSecFrag() {
		resume_Val = 0;
	}

	public void showErrorAlert(String msg) {

		// Skipped while finishing, because showing a dialog on a finishing activity can fail. The
		// message text picks one of four dialog variants.
		if (!isFinishing()) {

			AlertDialog.Builder alert = VaultAlert.INSTANCE
					.getAlertDialogBuilder(this);

			View alertView = getLayoutInflater().inflate(
					R.layout.dialog_latest, null);

			TextView title = (TextView) alertView
					.findViewById(R.id.settings_title);
			TextView msgView = (TextView) alertView
					.findViewById(R.id.settings_subtitle);

			title.setText(getResources().getString(R.string.error));

			TextView done = (TextView) alertView.findViewById(R.id.doneButton);
			done.setText(R.string.ok);
			// The cancel button is hidden in every variant; only the done button remains.
			alertView.findViewById(R.id.cancelButton).setVisibility(View.GONE);

			// Matching uses contains, so a server message that only includes INVALID_TICKET still
			// triggers the session reset.
			if (msg.contains("INVALID_TICKET")) {
				// to avoid invalid token
				VaultDelegate.dINSTANCE.setAuthToken(null);

				// The token is read from vaultUtil to delete its row in the tokens table. This
				// read must stay before vaultUtil.setAuthToken(null) below.
				String[] selectionArgs = { VaultUtil.INSTANCE.getAuthToken() };

				VaultActivity.this.getContentResolver().delete(
						DBContract.TOKENS_URI,
						"token = ?", selectionArgs);

				vaultUtil.setAuthToken(null);
				delegate.setAuthToken(null);
				delegate.setLoggedIn(false);
				msgView.setText(R.string.invalid_ticket);
				done.setText(R.string.logout);
				done.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						errordialog.dismiss();
						startLoginActivity();
						finish();
					}
				});

				alert.setView(alertView);
				errordialog = alert.create();
				// The session-error dialogs can't be dismissed by back or by tapping outside. The
				// user must press the logout button, which opens login and finishes.
				errordialog.setCanceledOnTouchOutside(false);
				errordialog.setCancelable(false);
				errordialog.show();
			} else if (msg.contains("INVALID_PASSPHRASE_SYNC")) {
				// to avoid invalid token
				VaultDelegate.dINSTANCE.setAuthToken(null);
				// Same reset as the ticket case, except that no token row is deleted from the
				// database.
				vaultUtil.setAuthToken(null);
				delegate.setAuthToken(null);
				delegate.setLoggedIn(false);
				msgView.setText(R.string.passphrase_not_in_sync);
				done.setText(R.string.logout);
				done.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						errordialog.dismiss();
						startLoginActivity();
						finish();
					}
				});

				alert.setView(alertView);
				errordialog = alert.create();
				errordialog.setCanceledOnTouchOutside(false);
				errordialog.setCancelable(false);
				errordialog.show();
			} else if (msg.contains(getResources().getString(
					R.string.please_subscribe))) {
				// A subscription message keeps its own text. The button runs LogOutTask instead of
				// opening login directly.
				msgView.setText(msg);
				done.setText(R.string.logout);
				done.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new LogOutTask(VaultActivity.this).execute();
						errordialog.dismiss();
					}
				});

				alert.setView(alertView);
				errordialog = alert.create();
				errordialog.setCanceledOnTouchOutside(false);
				errordialog.setCancelable(false);
				errordialog.show();
			} else {
				msgView.setText(msg);
				done.setText(R.string.ok);

				done.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						errordialog.dismiss();
					}
				});

				alert.setView(alertView);

				errordialog = alert.create();
				// Only this plain error variant closes when the user taps outside it.
				errordialog.setCanceledOnTouchOutside(true);
				errordialog.show();
			}

		}

	}

	/**
	 * Shows a blocking error whose only button finishes the activity. finish is false, so
	 * onDestroy clears the passphrase.
	 */
	@Override
	public void showPassphrasePage(String msg) {
		if (!isFinishing()) {
			AlertDialog.Builder alert = VaultAlert.INSTANCE
					.getAlertDialogBuilder(this);

			View alertView = getLayoutInflater().inflate(
					R.layout.dialog_latest, null);

			TextView title = (TextView) alertView
					.findViewById(R.id.settings_title);
			TextView msgView = (TextView) alertView
					.findViewById(R.id.settings_subtitle);

			title.setText(getString(R.string.error));
			msgView.setText(msg);

			TextView ok_button = (TextView) alertView
					.findViewById(R.id.doneButton);
			ok_button.setText(R.string.ok);

			alertView.findViewById(R.id.doneButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish = false;
							finish();
							passphrasedialog.dismiss();

						}
					});

			alertView.findViewById(R.id.cancelButton).setVisibility(View.GONE);
			passphrasedialog = alert.create();
			passphrasedialog.setCanceledOnTouchOutside(false);
			passphrasedialog.setCancelable(false);
			passphrasedialog.show();
		}
	}

	/**
	 * Opens the file viewer for one attachment of a secret with the drawer locked. The fragment
	 * has no tag and is left through back.
	 */
	@Override
	public void downloadFile(long sec_id, long file_id, String file_name,
			boolean isShared, String sec_name) {
		lockDrawer();

		FileViewFragment fileViewFragment = new FileViewFragment();
		Bundle args = new Bundle();
		args.putLong("sec_id", sec_id);
		args.putLong("file_id", file_id);
		args.putString("file_name", file_name);
		args.putBoolean("isShared", isShared);
		args.putString("secName", sec_name);
		fileViewFragment.setArguments(args);

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		transaction
				.replace(R.id.secrets_frag_container, fileViewFragment);

		transaction.addToBackStack(null);
		transaction.commit();
	}

	/*
	 * This method returns the fragment with the given tag
	 */
	public Fragment getFragmentByTag(String tag) {
		// Returns null when no fragment has the tag. Most callers that go on to cast the result
		// check for null first.
		return getSupportFragmentManager().findFragmentByTag(tag);
	}

	private void initialiseMenu() {
		// The drawer toggle is built first. generateLists must run before initGroups, because the
		// groups take their children from those lists.
		initialiseDrawer();
		clearAuditsOnline();
		generateLists();
		initGroups();

	}

	private void initialiseDrawer() {
		// This toggle forwards open and close events to the drawer fragment and hides the current
		// fragment's menu while the drawer moves.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open) {
			@Override
			public void onDrawerClosed(View view) {
				if (getFragmentByTag("drawer") != null)
					((NavigationDrawerFragment) getFragmentByTag("drawer"))
							.onDrawerClosed();
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				super.onDrawerStateChanged(newState);

				// While the drawer is dragged or settling, the shown fragment's menu items are
				// hidden, so they don't appear over the drawer.
				if ((newState == DrawerLayout.STATE_DRAGGING || newState == DrawerLayout.STATE_SETTLING)
						&& getCurrentFragment() != null) {
					getCurrentFragment().setMenuVisibility(false);
				}

				// At rest, the fragment's menu comes back only if the drawer ended up closed.
				if (newState == DrawerLayout.STATE_IDLE) {
					if (mDrawerLayout != null
							&& mDrawerLayout.isDrawerVisible(Gravity.START)) {
						if (getCurrentFragment() != null) {
							getCurrentFragment().setMenuVisibility(false);
						}
					} else {
						if (getCurrentFragment() != null) {
							getCurrentFragment().setMenuVisibility(true);
						}
					}
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				if (getFragmentByTag("drawer") != null)
					((NavigationDrawerFragment) getFragmentByTag("drawer"))
							.onDrawerOpened();

			}
		};
		// With the toggle as listener, drawer events reach the overrides above.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				Gravity.LEFT);
		mDrawerToggle.setDrawerIndicatorEnabled(true);

	}

	/**
	 * Reads back the lock state and the add-screen flag saved under the keys "drawerLocked" and
	 * "add".
	 */
	private void restoreSavedInstanceState(Bundle savedInstanceState) {
		isDrawerLocked = savedInstanceState.getBoolean("drawerLocked");
		isAddSecretFragVisible = savedInstanceState.getBoolean("add");
	}

	public Fragment getCurrentFragment() {
		Fragment current = null;
		List<Fragment> frag_list = getSupportFragmentManager().getFragments();
		// Walks the list from the end and returns the last non-null entry. The list can hold null
		// slots, and the result is null when every slot is null or the list is empty.
		for (int i = frag_list.size() - 1; i >= 0; i--) {
			current = frag_list.get(i);
			if (current != null)
				break;
		}
		return current;
	}

	@Override
	public void onFinishRefreshTypesTask(int result, String message) {
		// result 1 shows a retry message and 4 shows the server message. Both rebuild the drawer.
		// 0 also applies the current filter again. Any other code does nothing.
		if (result == 1) {
			VaultAlert.INSTANCE.displayMessage(getResources().getString(
					R.string.problem_try_again));
			refreshDrawer();
		} else if (result == 4) {
			showErrorAlert(message);
			refreshDrawer();
		} else if (result == 0) {
			refreshDrawer();
			SecretsFragment secFrag = (SecretsFragment) getFragmentByTag("secrets");
			NavigationDrawerFragment drawerFrag = (NavigationDrawerFragment) getFragmentByTag("drawer");
			// Parsed as a || (b && c). When the selection is not in the types group, or still fits
			// the new list, the same filter is applied again. For example, child 3 when only 2
			// types remain goes to the next branch and resets to child 0.
			if (getCurGroupPosition() != 2 || mSecretTypeIds.size() > 0
					&& getCurChildPosition() < mSecretTypeIds.size()) {
				if (secFrag != null) {
					secFrag.handleFilterClicked(getCurGroupPosition(),
							getCurChildPosition());
 
				}
			} else if (mSecretTypeIds.size() > 0
					&& getCurChildPosition() >= mSecretTypeIds.size()) {
				// Types remain but the selected index is gone, so the first type is selected.
				if (secFrag != null && drawerFrag != null) {
					drawerFrag.setCurChildPosition(0);
					secFrag.handleFilterClicked(getCurGroupPosition(), 0);
				}
			} else {
				// The types group is selected but no types remain, so the selection falls back to
				// the first filter and the first group is expanded.
				if (secFrag != null && drawerFrag != null) {
					drawerFrag.setCurChildPosition(0);
					drawerFrag.setCurGroupPosition(0);
					secFrag.handleFilterClicked(0, 0);
					drawerFrag.expandFirstGroup();
				}
			}

		}
	}

	/**
	 * Rebuilds the drawer whatever the result. Unlike onFinishRefreshTypesTask, it does not apply
	 * a filter again.
	 */
	public void refreshTypes(int result, String message) {
		if (result == 1) {
			VaultAlert.INSTANCE.displayMessage(getResources().getString(
					R.string.problem_try_again));
			refreshDrawer();
		} else if (result == 4) {
			showErrorAlert(message);
			refreshDrawer();
		} else {
			refreshDrawer();
		}
	}

	public void refreshDrawer() {
		// Reloads the lists from the database and rebuilds the groups before anything reads them,
		// then gives the drawer the new groups.
		generateLists();
		initGroups();

		// The secret list is told that the header refresh has finished, when it is shown.
		SecretsFragment frag = (SecretsFragment) getFragmentByTag("secrets");
		if (frag != null) {
			frag.refreshOfHeaderDone();
		}

		if (getFragmentByTag("drawer") != null)
			((NavigationDrawerFragment) getFragmentByTag("drawer"))
					.notifyAdapter(groups);
	}

	@Override
	public void onFinishChambersTask(int result, String message) {

		SecretsFragment secFrag = (SecretsFragment) getFragmentByTag("secrets");
		NavigationDrawerFragment drawerFrag = (NavigationDrawerFragment) getFragmentByTag("drawer");
		if (result == 1) {
			// no internet connection
			VaultAlert.INSTANCE.displayMessage(getResources().getString(
					R.string.problem_try_again));
			refreshDrawer();
		} else if (result == 0) {
			refreshDrawer();
			VaultAlert.INSTANCE.displayMessage(getResources().getString(
					R.string.refresh_complete));
			// Same recovery as for secret types, but for the chambers group: the same selection
			// when still valid, child 0 when it ran past the end, and the first filter when no
			// chambers remain.
			if (getCurGroupPosition() != 1 || mChamberIds.size() > 0
					&& getCurChildPosition() < mChamberIds.size()) {
				if (secFrag != null) {
					secFrag.handleFilterClicked(getCurGroupPosition(),
							getCurChildPosition());
				}
			} else if (mChamberIds.size() > 0
					&& getCurChildPosition() >= mChamberIds.size()) {
				// The drawer child was just set to 0, so reading it back through
				// getCurChildPosition gives 0 here.
				if (secFrag != null && drawerFrag != null) {
					drawerFrag.setCurChildPosition(0);
					secFrag.handleFilterClicked(getCurGroupPosition(),
							getCurChildPosition());
				}
			} else {
				if (secFrag != null && drawerFrag != null) {
					drawerFrag.setCurChildPosition(0);
					drawerFrag.setCurGroupPosition(0);
					secFrag.handleFilterClicked(0, 0);
					drawerFrag.expandFirstGroup();
				}
			}
		} else {
			// Any result other than 0 or 1 shows the task's message and still rebuilds the drawer.
			showErrorAlert(message);
			refreshDrawer();
		}

	}

	/**
	 * Restarts the secret list's loader so favourite stars show the server's state once
	 * FavoritesTask finishes.
	 */
	@Override
	public void onFavFinishTask() {
		Fragment fg = getFragmentByTag("secrets");
		if (fg != null) {
			((SecretsFragment) fg).restartLoader();
		}
	}

	/**
	 * Falls back to 0, the filters group, while no drawer fragment exists.
	 */
	public int getCurGroupPosition() {
		return getFragmentByTag("drawer") != null ? ((NavigationDrawerFragment) getFragmentByTag("drawer"))
				.getCurGroupPosition() : 0;
	}

	public int getCurChildPosition() {
		return getFragmentByTag("drawer") != null ? ((NavigationDrawerFragment) getFragmentByTag("drawer"))
				.getCurChildPosition() : 0;
	}

	/**
	 * The positions are ignored; every drawer is closed.
	 */
	public void closeDrawer(int groupPosition, int childPosition) {
		mDrawerLayout.closeDrawers();
	}

	/**
	 * While registered, each download-complete broadcast redraws the drawer list.
	 */
	public class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (((NavigationDrawerFragment) VaultActivity.this
					.getFragmentByTag("drawer")) != null)
				((NavigationDrawerFragment) VaultActivity.this
						.getFragmentByTag("drawer")).notifyAdapter();

		}
	}

	public void showSharedDetails(long secId, int sharingLevel,
			int isAccessControlConfigured, int reqStatus) {
		// Sharing details are allowed when access control is not configured, or when it is
		// configured with request status 4. They also need sharing level 10. For example,
		// configured with status 2 gives the denial message.
		if (isAccessControlConfigured == 0
				|| (isAccessControlConfigured == 1 && reqStatus == 4)) {
			if (sharingLevel == 10) {
				// get the API response for Shared users
				new GetShareDetailsTask(this, secId).execute(UrlUtility.INSTANCE
						.getShareDetailsUrl(secId));
			} else {
				showErrorAlert(getResources().getString(
						R.string.share_permission_denial));
			}
		} else {
			showErrorAlert(getResources().getString(
					R.string.share_permission_denial));
		}
	}

	/**
	 * Offline version of showSharedDetails: same checks, but it reads cached JSON instead of
	 * calling the server.
	 */
	public void loadSharedDetailsFromDB(String sharedData, long secId,
			int sharingLevel, int isAccessControlConfigured, int reqStatus) {
		if (isAccessControlConfigured == 0
				|| (isAccessControlConfigured == 1 && reqStatus == 4)) {
			if (sharingLevel == 10) {
				// Null or empty cached data means nothing was stored offline, so an explanation is
				// shown instead of an empty list.
				if (sharedData == null || sharedData.equals("")) {
					showErrorAlert(getResources().getString(
							R.string.details_offline_cache));
				} else {
					showSharedDetailsPopUp(getSharedUsers(sharedData, secId),
							JsonParser.getSecretNameFromSharedUserArray(
									sharedData, secId));
				}
			} else {
				showErrorAlert(getResources().getString(
						R.string.share_permission_denial));
			}
		} else {
			showErrorAlert(getResources().getString(
					R.string.share_permission_denial));
		}
	}

	public void finishGetSharedDetails(String response, long secId) {
		String message = JsonParser.getStatusMessage(response);
		// The status message is compared with the success text ignoring case. Any other status
		// text is shown to the user as the error.
		if (message.equalsIgnoreCase(getResources().getString(
				R.string.success_response_text)))// Success
		{
			showSharedDetailsPopUp(getSharedUsers(response, secId),
					JsonParser.getSecretNameFromSharedUserArray(response, secId));
		} else // Show Errors
		{
			showErrorAlert(message);
		}
	}

	private void showSharedDetailsPopUp(ArrayList<SharedUser> users,
			String secName) {
		if (!isFinishing()) {
			AlertDialog.Builder alert = VaultAlert.INSTANCE
					.getAlertDialogBuilder(this);

			View alertView = getLayoutInflater().inflate(
					R.layout.shared_user_layout, null);

			LinearLayout enclosingLayout = (LinearLayout) alertView
					.findViewById(R.id.sharedUser);

			View itemView;
			TextView sharedUserEmail;
			TextView sharedUserPermission;

			// One row is inflated per user. An empty list gives a dialog with only the title and
			// the OK button.
			for (int i = 0; i < users.size(); i++) {
				itemView = getLayoutInflater().inflate(
						R.layout.shared_user_item, null);
				sharedUserEmail = (TextView) itemView.findViewById(R.id.email);
				sharedUserEmail.setText(users.get(i).getEmail());
				sharedUserPermission = (TextView) itemView
						.findViewById(R.id.permission);
				// The numeric permission is turned into display text by
				// VaultUtil.getSharePermission.
				sharedUserPermission.setText(""
						+ vaultUtil.getSharePermission(users.get(i)
								.getPermission()));
				enclosingLayout.addView(itemView);
			}

			TextView title = (TextView) alertView
					.findViewById(R.id.settings_title);
			title.setText(getResources().getString(
					R.string.shares_user_details_title));

			TextView done = (TextView) alertView.findViewById(R.id.doneButton);
			done.setText(R.string.ok);
			done.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sharedDetails.dismiss();
				}
			});

			alert.setView(alertView);
			sharedDetails = alert.create();
			sharedDetails.show();
		}
	}

	/**
	 * Builds SharedUser objects from the array that JsonParser finds for this secret id. A null
	 * array gives an empty list.
	 */
	public ArrayList<SharedUser> getSharedUsers(String response, long id) {
		ArrayList<SharedUser> userList = new ArrayList<SharedUser>();
		SharedUser user;
		try {
			JSONArray jsonArray = JsonParser.getSharedUserArray(response, id);
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject temp = jsonArray.getJSONObject(i);
					// optString and optInt give empty or zero values for missing keys instead of
					// throwing.
					user = new SharedUser(temp.optString("USERNAME"),
							temp.optString("EMAIL"), temp.optInt("SHARINGLEVEL"));
					userList.add(user);
				}
			}
		} catch (JSONException e) {
			// A malformed entry ends parsing, and the users read before it are still returned.
			e.printStackTrace();
		}
		return userList;
	}

	/**
	 * Tag "access_requests" lets toggleAddMenu enable or disable refresh on this screen.
	 */
	public void displayAccessRequestFragment() {
		AccessRequestFragment access_request_fragment = new AccessRequestFragment();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.secrets_frag_container,
				access_request_fragment, "access_requests");
		transaction.addToBackStack("access_requests");
		transaction.commit();
	}

	/**
	 * Tag "requests_made" is used the same way by toggleAddMenu.
	 */
	public void displayRequestsMadeFragment() {
		RequestsMadeFragment request_made_fragment = new RequestsMadeFragment();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.secrets_frag_container,
				request_made_fragment, "requests_made");
		transaction.addToBackStack("requests_made");
		transaction.commit();
	}

	public class NetworkChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			// Only the first delivery in this instance's life is skipped. CONNECTIVITY_ACTION is
			// sticky, so registering delivers the current state at once. While menu_clicked is
			// true, every change is ignored, keeping the user's offline choice.
			if (first || menu_clicked) {
				first = false;
			} else {

				// Going offline happens only from online mode. The goOffline call here runs with
				// menu_clicked false, so the mode becomes OFFLINE_DEFAULT.
				if (!vaultUtil.checkNetworkConnection()) {
					if (vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
						goOffline();
						VaultAlert.INSTANCE
								.showErrorMessage(
										VaultUtil.INSTANCE.getCurrentActivity(),
										getResources().getString(
												R.string.info_title_text),
										getString(R.string.offline_no_network),
										null, true);
					}
				} else if (vaultUtil.getAuthToken() != null
						&& vaultUtil.getAppMode() != Constants.ApplicationMode.ONLINE_MODE
						&& vaultUtil.getAppMode() != Constants.ApplicationMode.OFFLINE_USER) {
					// a token is needed before switching back to online mode
					goOnline();
					// Online mode comes back only when a token exists and the mode is neither
					// online nor OFFLINE_USER. Favourite changes stored offline are then sent
					// without a loader.
					checkFav(false);
					VaultAlert.INSTANCE.displayMessage(getResources().getString(
							R.string.network_avail_online));
				}

				// Runs after every handled broadcast, even when the mode did not change, so the
				// drawer and mode-dependent buttons match the current state.
				if (((NavigationDrawerFragment) VaultActivity.this
						.getFragmentByTag("drawer")) != null)
					((NavigationDrawerFragment) VaultActivity.this
							.getFragmentByTag("drawer")).notifyAdapter();
				toggleAddMenu();
			}
		}

	}

	public void showActionBar(final boolean show) {
		if (show) {
			getSupportActionBar().show();
		} else {
			getSupportActionBar().hide();
		}
	}

	/**
	 * When isAndroidL is false for this SDK level, a separate shadow view below the toolbar is
	 * shown. Otherwise that view is hidden.
	 */
	public void showActionBarshadow(final boolean show) {
		if (show && !vaultUtil.isAndroidL(android.os.Build.VERSION.SDK_INT)) {
			findViewById(R.id.view_shadow).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.view_shadow).setVisibility(View.GONE);
		}
	}

	/**
	 * Removes the shadow: the shadow view's height is set to 0, or the toolbar elevation to 0,
	 * depending on isAndroidL.
	 */
	public void reduceActionBarshadow() {
		if (!vaultUtil.isAndroidL(android.os.Build.VERSION.SDK_INT)) {
			View view = findViewById(R.id.view_shadow);
			view.getLayoutParams().height = 0;
			view.requestLayout();
			view.setVisibility(View.VISIBLE);
		} else {
			toolbar.setElevation(0);
		}
	}

	public void setActualActionBarshadow() {
		if (!vaultUtil.isAndroidL(android.os.Build.VERSION.SDK_INT)) {
			View view = findViewById(R.id.view_shadow);
			// Restores the normal 4 dp shadow, converted to pixels, in whichever way the SDK level
			// uses.
			view.getLayoutParams().height = dpToPx(4);
			view.requestLayout();
			view.setVisibility(View.VISIBLE);
		} else {
			toolbar.setElevation(dpToPx(4));
		}
	}

	public void showShadow(int imageViewHeight, int scrollY) {
		if (imageViewHeight > scrollY) {
			// Integer scaling from 0 up to 8 as the scroll approaches the image height. For
			// example, height 300 and scrollY 150 give 150*9/300 = 4. Once scrollY reaches the
			// height nothing is updated, so the last value stays. A zero height never reaches the
			// division for a non-negative scroll.
			int elevation = (scrollY * 9) / imageViewHeight; // gradually
			// increase the shadow
			if (VaultUtil.INSTANCE.isAndroidL(android.os.Build.VERSION.SDK_INT))
				toolbar.setElevation(elevation);
			else {
				View view = findViewById(R.id.view_shadow);
				view.getLayoutParams().height = elevation;
				view.requestLayout();
			}
		}
	}

	/**
	 * Converts with the display density and rounds. For example, 4 dp at density 2.0 gives 8 px.
	 */
	private int dpToPx(int dp) {
		Resources r = getApplicationContext().getResources();
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
	}

	// Updates the mode dependent controls of the open fragments
	private void toggleAddMenu() {
		// Each fragment is looked up by tag and skipped when absent. Each tag maps to one fragment
		// type, which the casts depend on.
		Fragment secrets_frag = VaultActivity.this.getFragmentByTag("secrets");
		if (secrets_frag != null) {
			((SecretsFragment) secrets_frag).toggleFAB();
		}
		Fragment secret_Details = VaultActivity.this.getFragmentByTag("details");
		if (secret_Details != null) {
			((SecretDetailsFragment) secret_Details).toggleFAB();
		}

		Fragment pwd_gen = VaultActivity.this
				.getFragmentByTag("pwd");
		if (pwd_gen != null) {
			((PasswordGeneratorFragment) pwd_gen).toggleRefreshOnNetworkChange();
		}

		Fragment admin_req = VaultActivity.this.getFragmentByTag("access_requests");
		if (admin_req != null) {
			((AccessRequestFragment) admin_req).setRefreshEnabled();
		}

		Fragment req_made = VaultActivity.this.getFragmentByTag("requests_made");
		if (req_made != null) {
			((RequestsMadeFragment) req_made).setRefreshEnabled();
		}
	}

	/**
	 * Lets other code choose whether onDestroy clears the passphrase; true keeps it.
	 */
	public void setFinish(boolean finishing) {
		this.finish = finishing;
	}

	/**
	 * First auto-login step, pushed without a tag. setAutoLogin later pops it together with the
	 * second step.
	 */
	@Override
	public void showAccessibility() {
		lockDrawer();
		AutoLoginFirstFragment fg = new AutoLoginFirstFragment();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.secrets_frag_container, fg);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void setAutoLogin() {
		Fragment fg = getFragmentByTag("settings");
		if (fg != null) {
			// Starts at 0, so when the accessibility setting is missing nothing is popped and only
			// the settings text is refreshed.
			int accessibilityEnabled = 0;

			try {
				// Settings.Secure.ACCESSIBILITY_ENABLED is 1 while an accessibility service is on.
				accessibilityEnabled = Settings.Secure.getInt(
						this.getContentResolver(),
						android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}

			// Pops both auto-login screens pushed over settings, leaving settings on top. This
			// assumes both steps are on the back stack.
			if (accessibilityEnabled == 1) {
				getSupportFragmentManager().popBackStackImmediate();// remove
																	// auto
																	// login
																	// fragment1
				getSupportFragmentManager().popBackStackImmediate();// remove
																	// auto
																	// login
																	// fragment2
			}
			((SettingsFragment) fg).setAutoLogonText();
		}

	}

	/**
	 * Shows the bulk download service's "dialog_data" text through showErrorAlert.
	 */
	public class CustomBroadcastReceiverBulkDownload extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("create_dialog_bulkdownload")) {
				String msg = intent.getStringExtra("dialog_data");
				showErrorAlert(msg);
			}
		}
	}

	/* Starts the passphrase activity */
	private void startPassPhraseActivity() {
		// Starts the passphrase screen. Callers set finish to true first, so the passphrase
		// survives onDestroy.
		Intent intent = new Intent(VaultActivity.this,
				PassphraseActivity.class);
		startActivity(intent);
	}

	/* Starts the login activity */
	private void startLoginActivity() {
		// The server is reset from the delegate's stored server string before login starts, so
		// login talks to that server.
		vaultUtil.changeServer(VaultDelegate.dINSTANCE.getServerString());
		Intent intent = new Intent(VaultActivity.this, LoginActivity.class);
		startActivity(intent);
	}
}
