/*
 * Holds one process-wide set of session values (auth token, salt, iteration count, private,
 * sharing and secured keys, passphrase, login type) and app settings in memory, and offers helpers
 * used across the screens. The three timeout setters also persist their value through
 * VaultDelegate; the session values live only in fields. The fetchers getSecretTypes, getChambers
 * and getPwdPolicy call the server with the stored auth token. Each compares the status message
 * with the success string, stores a successful response through DBUtil, and reports the outcome as
 * a JSONObject with "message" and "returnValue". Other helpers map request status codes to
 * strings, build favourite JSON, handle clipboard and cookies, and pick theme colours.
 */
package com.zoho.vault.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.Loader;
import android.text.ClipboardManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.zoho.vault.R;
import com.zoho.vault.activities.LoginActivity;
import com.zoho.vault.activities.PassphraseActivity;
import com.zoho.vault.activities.SignUpActivity;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.data.DBContract;
import com.zoho.vault.exceptions.ResponseFailureException;
import com.zoho.vault.model.Chamber;
import com.zoho.vault.model.Secret;
import com.zoho.vault.util.Constants.ApplicationMode;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An enum with one constant, so INSTANCE is the only object and every field below is shared by all
 * callers for the life of the process.
 */
public enum VaultUtil {
	INSTANCE;
	/**
	 * Static and filled lazily by setAcceptCookie; removeAllCookie depends on it being set.
	 */
	private static CookieManager cookieManager = null;
	private String authToken, mSalt, privateKey, sharingKey, securedKey;
	private int iteration;
	private String loginType;
	private String headerInfo;
	private ApplicationMode appMode = ApplicationMode.OFFLINE_DEFAULT;
	/**
	 * Defaults in milliseconds until a setter runs: 1209600000 ms is 14 days, 60000 ms is one
	 * minute, and 300000 ms is five minutes.
	 */
	private long keepAlivePeriod = 1209600000; 
	private long clearClipboardTime = 60000;
	private long clearPassphraseTime = 300000;
	private String lastModified = "";
	/**
	 * Filter kinds read by performInserts; FILTER_REGULAR, or any other value, adds only the "ALL"
	 * mappings there.
	 */
	public static final int FILTER_REGULAR = 0, FILTER_CHAMBER = 1, FILTER_SECRET_TYPE = 2;
	
	public String getHeaderInfo() {
		if(headerInfo == null) {
			// Built on the first call and cached. The version appears twice, and if getVersion
			// fails it returns "", so the cached header keeps the empty version for the rest of
			// the process.
			headerInfo = "ZohoVault/"+ VaultUtil.INSTANCE.getVersion() + " (Android " + Build.VERSION.RELEASE +  "; " + Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.VERSION.SDK_INT + "/" + VaultUtil.INSTANCE.getVersion() + ")";
		}
		return headerInfo;
	}
	
	public void setSharingKey(String sharingKey) {
		this.sharingKey = sharingKey;
	    }
	
	public String getSharingKey() {
		return this.sharingKey;
	    }
	
	public void setPrivateKey(String privateKey)
	{
		this.privateKey = privateKey;
	}
	
	public void setSalt(String salt)
	{
		mSalt = salt;
	}
	
	public void setIteration(int iteration)
	{
		this.iteration = iteration;
	}
	
	
	public String getLoginType() {
		return this.loginType;
	}
	
	public void setLoginType(String login)
	{
		this.loginType = login;
	}
	
	
	public String getPrivateKey()
	{
		return privateKey;
	}
	
	public String getSalt()
	{
		return mSalt;
	}
	
	public int getIteration()
	{
		return iteration;
	}
	/**
	 * Starts as "" rather than null, so the null test in setAppMode fails only after
	 * setPassphrase(null).
	 */
	private String passphrase = "";
	public  void setPassphrase(String passphrase)
	{
		this.passphrase = passphrase;
		
	}
	public String getPassphrase()
	{
		return passphrase;
	}
	
	public String getServiceUrl() {
		// Appends a slash because changeServer stores the service URL without one.
		return VaultDelegate.dINSTANCE.getServiceUrl() + "/";
	}
	
	public void setAuthToken(String authToken)
	{
		this.authToken = authToken;
	}
	
	public String getAuthToken()
	{
		return authToken;
	}
	
	public void setKeepAlivePeriod(long keepAlivePeriod) {
		this.keepAlivePeriod = keepAlivePeriod;
		// Updates the in-memory value and also saves it through the delegate, which is the reason
		// to call this setter rather than only assign the field.
		VaultDelegate.dINSTANCE.saveKeepAlivePeriod(keepAlivePeriod);
	}
	
	public long getKeepAlivePeriod() {
		return this.keepAlivePeriod;
	}
	
	public void setClearClipBoardTime(long period) {
		this.clearClipboardTime = period;
		VaultDelegate.dINSTANCE.saveClearClipboardTime(period);
	}
	
	public long getClearClipboardTime() {
		return this.clearClipboardTime;
	}
	
	public void setClearPassphrase(long period) {
		this.clearPassphraseTime = period;
		VaultDelegate.dINSTANCE.saveClearPassphrase(period);
	}
	
	public long getClearPassphrase() {
		return this.clearPassphraseTime;
	}
	
	public void setAppMode() {
		// Picks ONLINE_MODE when a Wi-Fi or mobile network is connected, otherwise
		// OFFLINE_DEFAULT, and goes through the overload that may sync audits.
		setAppMode(INSTANCE.checkNetworkConnection()?ApplicationMode.ONLINE_MODE : ApplicationMode.OFFLINE_DEFAULT);
	}
	
	public void setAppMode(final ApplicationMode mode) {
		appMode = mode;
		// Pending audits are flushed only when switching to online with a token and a non-null
		// passphrase. The work runs on a new thread so the database count and the flush stay off
		// the caller's thread, and clearAudits runs only if the count is nonzero.
		if(passphrase != null && mode == ApplicationMode.ONLINE_MODE && authToken != null ) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					if(DBUtil.INSTANCE.getAuditsCount() != 0)
						AuditUtil.INSTANCE.clearAudits();
				}
			}).start();
		}
	}
	
	/**
	 * Maps 0 to online, 1 to user-chosen offline and 2 to default offline; any other value leaves
	 * the mode unchanged. Unlike the enum overload, this one never starts the audit flush.
	 */
	public void setAppMode(int mode) {
		if(mode == 0)
			appMode = ApplicationMode.ONLINE_MODE;
		else if(mode == 1) 
			appMode = ApplicationMode.OFFLINE_USER;
		else if(mode == 2) 
			appMode = ApplicationMode.OFFLINE_DEFAULT;		
	}
	
	public ApplicationMode getAppMode() {
		return this.appMode;
	}
	
	public boolean checkAppModeAndNetworkStatus() {
		// Both offline modes answer false whatever the network state; only ONLINE_MODE asks for
		// the live connection state.
		if(this.appMode == ApplicationMode.OFFLINE_USER ||this.appMode == ApplicationMode.OFFLINE_DEFAULT)
			return false;
		else
			return checkNetworkConnection();
	}
	
	public boolean checkNetworkConnection() {
		boolean wifiConnected = false;
		boolean mobileConnected = false;
		ConnectivityManager cm = (ConnectivityManager) VaultDelegate.dINSTANCE.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each network entry is matched by type name, case-insensitively; only "WIFI" and "MOBILE"
		// count, so other network types never make this return true.
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					wifiConnected = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					mobileConnected = true;
			}
		if (wifiConnected || mobileConnected)
			return true;
		else
			return false;
	}
	
	public String getNetworkStatus() {
		return (appMode == ApplicationMode.ONLINE_MODE) ? "Online" : "Offline";
	}
	
	public Activity getCurrentActivity() {
		// Looks up the live instance in a fixed order: VaultActivity, then PassphraseActivity,
		// SignUpActivity and LoginActivity. The result is null when none of the four has an
		// instance.
		Activity curActivity = VaultActivity.getInstance();
		if(curActivity == null) {
			curActivity = PassphraseActivity.getInstance();
			if(curActivity == null) {
				curActivity = SignUpActivity.getInstance();
				curActivity = (curActivity == null) ? LoginActivity.getInstance() : curActivity;
			}
		}
		return curActivity;
	}

	@SuppressLint({ "ServiceCast", "NewApi" })
	private void setClipBoardText(String password) {
		// Below Honeycomb the older android.text ClipboardManager only takes text; from Honeycomb
		// on, the android.content manager is given a ClipData labelled "password".
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) VaultDelegate.dINSTANCE.getSystemService(VaultDelegate.dINSTANCE.CLIPBOARD_SERVICE);
			clipboard.setText(password);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) VaultDelegate.dINSTANCE.getSystemService(VaultDelegate.dINSTANCE.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("password", password);
			clipboard.setPrimaryClip(clip);

		}
	}
	
	public void showNoNetworkMessage() {
		VaultAlert.INSTANCE.showErrorMessage(VaultUtil.INSTANCE.getCurrentActivity(), VaultDelegate.dINSTANCE.getString(R.string.no_network_connectivity_title), VaultDelegate.dINSTANCE.getString(R.string.please_check_your_network_connection), null, true);
	}
	
	public void clearClipBoard() {
		// Clears by putting an empty string on the clipboard rather than by removing the clip.
		setClipBoardText("");
	}
	
	public void copyToClipBoard(String password) {
		// A null password is ignored and no "copied" message is shown.
		if(password != null)
		{
			setClipBoardText(password);
			VaultAlert.INSTANCE.displayMessage(VaultDelegate.dINSTANCE.getString(R.string.copied_to_clipboard_msg));
		}
	}
	
	public void setAcceptCookie(WebView mAppWebView, Context context, boolean accept) {
		if(cookieManager == null) {
			// On the first call the sync manager is created with the given context before the
			// cookie manager is fetched and cached; later calls reuse the cached manager and only
			// change the accept flag.
			CookieSyncManager.createInstance(context);
			cookieManager = CookieManager.getInstance();
		}
		cookieManager.setAcceptCookie(accept);
	}
	
	public void removeAllCookie() {
		// Does nothing until setAcceptCookie has run at least once, because the manager is only
		// cached there. All cookies are removed, persistent ones included.
		if(cookieManager != null)
		{
			cookieManager.removeAllCookie();		
			cookieManager.removeExpiredCookie();
		}
	}
	
	@SuppressLint("NewApi")
	public void disableHardwareRendering(View v) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Forces a software layer from Honeycomb on; on older versions the call does nothing.
			v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
	
	public ArrayList<Secret> checkDbForAutoLogon(String mPackage) {
		return DBUtil.INSTANCE.getMatchingSecrets(mPackage);
	}
	
	public Cursor getPassPhrase() {
		return DBUtil.INSTANCE.getPassPhraseCursor();
	}
	
	public void setSecuredKey(String securedkey) {
		this.securedKey = securedkey;
	    }
	
	public String getSecuredKey() {
		// Never returns null: a null key is replaced by "" and stored, so later calls also see "".
		if(this.securedKey == null)
			this.securedKey = "";
		return this.securedKey;
	    }
	
	public String getVersion() {
		String version = "";
		try {
			// Reads versionName of this app's own package; on NameNotFoundException the trace is
			// printed and "" is returned.
			version = VaultDelegate.dINSTANCE.getPackageManager().getPackageInfo(VaultDelegate.dINSTANCE.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	public void performInserts(List<Secret> mSecrets, String mCurrentFilterVal, int mFilterActive) {
		DBUtil mDbUtil = DBUtil.INSTANCE;
		// Secrets are stored first and then mapped to the "ALL" filter under both the "online" and
		// "offline" tags. Only then is the active filter's own mapping added.
		mDbUtil.insertSecrets(mSecrets);
		mDbUtil.insertIntoFilterMapper(mSecrets, "ALL", "online");
    	mDbUtil.insertIntoFilterMapper(mSecrets, "ALL", "offline");
		if(mFilterActive == VaultUtil.FILTER_SECRET_TYPE) { 
			mDbUtil.insertIntoSecretTypeMapper(mSecrets, mCurrentFilterVal, "online");
    		mDbUtil.insertIntoSecretTypeMapper(mSecrets, mCurrentFilterVal, "offline");
		}
		else if(mFilterActive == VaultUtil.FILTER_CHAMBER) { 
			mDbUtil.insertIntoChamberMapper(mSecrets, mCurrentFilterVal, "online");
			mDbUtil.insertIntoChamberMapper(mSecrets, mCurrentFilterVal, "offline");
		}
		// The change notice comes after every insert so that observers of the raw-query URI
		// re-query once and see all the new rows.
		VaultDelegate.dINSTANCE.getContentResolver().notifyChange(DBContract.SECRETS_RAW_QUERY_URI, null);
	}
	
	public String getSaltResponse() {
	    // Root URL plus the login path resource, fetched with GET and the stored token; a
	    // ResponseFailureException is printed and null is returned.
	    String url = VaultDelegate.dINSTANCE.getRootUrl() + VaultDelegate.dINSTANCE.getResources().getString(R.string.get_login_url);
	    String response = null;
	    try {
		response = NetworkUtil.getResponse(url, VaultUtil.INSTANCE.getAuthToken(), "GET", "");
	    } catch (ResponseFailureException e) {
		e.printStackTrace();
	    }
	    return response;
	}
	
	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	    }
	
	public String getLastModified() {
		return this.lastModified;
	    }
	
	public String constructFavPostData(Cursor fav_cursor) {
		JSONObject jobj;
		JSONArray jarray;
		JSONObject[] fav_secrets;
		String json_temp = "";
		// Moves to the first row and reads exactly getCount() rows. Each row becomes {"secretid":
		// id, "favorite": flag}, where only st_is_favourite equal to 1 gives true. An empty cursor
		// gives {"favorites":[]}, and any exception returns "".
		fav_cursor.moveToFirst();
		try {
			jobj = new JSONObject();
			jarray = new JSONArray();
			fav_secrets = new JSONObject[fav_cursor.getCount()];
			for(int i = 0; i < fav_cursor.getCount(); i++) {
				fav_secrets[i] = new JSONObject();
				fav_secrets[i].put("secretid", fav_cursor.getLong(fav_cursor.getColumnIndex("st_secret_id")));
				boolean bool = (fav_cursor.getInt(fav_cursor.getColumnIndex("st_is_favourite")) == 1) ? true : false ; 
				fav_secrets[i].put("favorite", bool);
				jarray.put(fav_secrets[i]);
				fav_cursor.moveToNext();
			}
			jobj.put("favorites", jarray);
			json_temp = jobj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return json_temp;
	}
	
	// Builds the request that flips the secret's current favourite state
	public String constructFavPostData(long secret_id, int fav) {
		JSONObject jobj;
		JSONArray jarray;
		JSONObject fav_secrets;
		String json_temp = "";
		try {
			jobj = new JSONObject();
			jarray = new JSONArray();
			fav_secrets = new JSONObject();
			fav_secrets.put("secretid", secret_id);
			// The stored flag is inverted: fav 1 sends false and any other value sends true. For
			// example, secret 42 with fav 1 gives
			// {"favorites":[{"secretid":42,"favorite":false}]}.
			if(fav == 1)
				fav_secrets.put("favorite", false);
			else
				fav_secrets.put("favorite", true);
			jarray.put(fav_secrets);
			jobj.put("favorites", jarray);
			json_temp = jobj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return json_temp;
	}
	
	public void changeServer(String server) {
		VaultDelegate delegate = VaultDelegate.dINSTANCE;
		// Only "IDC" and "Local" change the delegate's root, accounts, service and image URLs and
		// the user name string. Any other name leaves them as they were, and a null name throws
		// NullPointerException.
		if(server.equals("IDC")) {
			delegate.setRootUrl("https://vault.zoho.com/");
			delegate.setAccountsUrl("https://accounts.zoho.com/");
			delegate.setServiceUrl("https://vault.zoho.com");
			delegate.setUserNameString("IAMAGENTTICKET_un");
			delegate.setImgUrl("https://contacts.zoho.com/");
		}
		else if(server.equals("Local")) {
			delegate.setRootUrl("https://vault.devlocal.example/");
			delegate.setAccountsUrl("https://accounts.devlocal.example/");
			delegate.setServiceUrl("https://vault.devlocal.example");
			delegate.setUserNameString("LOCALZOHOIAMAGENTTICKET_un");
			delegate.setImgUrl("https://contacts.devlocal.example/");
		}
	}
	
	public String getResponse(String url, String authToken, String method, String request) throws ResponseFailureException {
		// Passes straight to NetworkUtil; a failure reaches the caller as
		// ResponseFailureException.
		return NetworkUtil.getResponse(url, authToken, method, request);
	}
	
	public void insertChamberResponse(String response) {
		// Chambers are parsed and stored first, then filters are inserted.
		insertChambersIntoDB(JsonParser.generateChambersListFromJson(response));
		insertFiltersIntoDB();
	}
	
	private void insertFiltersIntoDB() {	
		DBUtil.INSTANCE.insertFilters();
	}
	public void insertSecretTypesIntoDB(String response) {
		DBUtil.INSTANCE.insertSecretTypes(response, null);
	}
	
	public void insertPasswordTypeIntoDB(String response) {
			DBUtil.INSTANCE.insertPwdPolicy(response);
	}
	
	public void deleteAllOnlineMappers(){
		// Passes the tag value "online" to the delete for the filter, chamber and secret-type
		// mapper URIs, so mappings inserted with "offline" are not requested for deletion.
		DBUtil.INSTANCE.deleteMappings(DBContract.FILTER_MAPPER_URI, "tag", "online");
		DBUtil.INSTANCE.deleteMappings(DBContract.CHAMBER_MAPPER_URI, "tag", "online");
		DBUtil.INSTANCE.deleteMappings(DBContract.SECRET_TYPE_MAPPER_URI, "tag", "online");
	}
	
	public void insertSecretsIntoDB(ArrayList<Secret> secrets) {
		DBUtil.INSTANCE.insertSecrets(secrets);
			}
	
	public void insertSecretsIntoFilterMapper(ArrayList<Secret> secrets) {
		// Maps the secrets to the first configured filter id under both tags, as performInserts
		// does for "ALL".
		DBUtil.INSTANCE.insertIntoFilterMapper(secrets, Constants.FILTER_IDS[0], "online");
		DBUtil.INSTANCE.insertIntoFilterMapper(secrets, Constants.FILTER_IDS[0], "offline");
		}
	
	public void insertSecretTypeColumnsIntoDB(JSONObject secretCols) {
		DBUtil.INSTANCE.insertSecretTypeCols(secretCols);
	}
	
	private void insertChambersIntoDB(ArrayList<Chamber> chamberList) {
		DBUtil.INSTANCE.insertChambers(chamberList);
	}

	public JSONObject getSecretTypes() {
		JSONObject jObj=new JSONObject();
		try {
			try {
				// Both requests are made before either result is checked. returnValue is 0 when
				// types and columns were both stored, 4 when the status is not success, and 1
				// otherwise. A missing column response still leaves the types stored while
				// reporting 1.
				String response = VaultUtil.INSTANCE.getResponse(UrlUtility.INSTANCE.getSecretTypesUrl(), getAuthToken(),"GET","");
				String secretTypeCols = VaultUtil.INSTANCE.getResponse(UrlUtility.INSTANCE.getSecretColsUrl(), getAuthToken(),"GET","");
				if(response != null) {
					String status = JsonParser.getStatusMessage(response);
					jObj.put("message", status);
					if(status.equals(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_text))) {
						insertSecretTypesIntoDB(response);
						if(secretTypeCols != null) {
							insertSecretTypeColumnsIntoDB(JsonParser.getSecretCols(secretTypeCols));
							jObj.put("returnValue", 0);
						}
						else {
							 jObj.put("returnValue", 1);
							 }
					}
					else {
						jObj.put("returnValue", 4);
					}
				}
				else {
					jObj.put("returnValue", 1);
					}
			} catch (ResponseFailureException e) {
				// The put inside this handler can itself throw JSONException; the outer catch is
				// the one that handles it.
				jObj.put("returnValue", 1);
				} catch (JSONException e) {
				e.printStackTrace();
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
		}
	
	
	
	public JSONObject getChambers() {
		JSONObject jObj=new JSONObject();
		try {
			try {
				String response = null;
				// Same result scheme as getSecretTypes with a single request: 0 on success after
				// storing chambers and filters, 4 for a non-success status, 1 for no response or a
				// failed request. "message" is present only when a response arrived.
				response = NetworkUtil.getResponse(UrlUtility.INSTANCE.getChambersUrl(), getAuthToken(),"GET","");
				
				if(response != null) {
					String status = JsonParser.getStatusMessage	(response);
					jObj.put("message", status);
					if(status.equals(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_text))) {
						insertChamberResponse(response);
						jObj.put("returnValue", 0);
					}
					else
						jObj.put("returnValue", 4);
				}
				else
					jObj.put("returnValue", 1);
			} catch (ResponseFailureException e) {
				jObj.put("returnValue", 1);
			} catch (JSONException e) {
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
	}
	

	public JSONObject getPwdPolicy() {
		JSONObject jObj=new JSONObject();
		try {
			try {
				// Same result scheme: 0 once the policy response is stored, 4 for a non-success
				// status, 1 for no response or a failed request.
				String response = VaultUtil.INSTANCE.getResponse(UrlUtility.INSTANCE.getPwdPolicyUrl(), getAuthToken(),"GET","");
				
				if(response != null) {
					String status = JsonParser.getStatusMessage(response);
					jObj.put("message", status);
					if(status.equals(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_text))) {
						jObj.put("message", status);
						insertPasswordTypeIntoDB(response);
						jObj.put("returnValue", 0);
					}
					else
						jObj.put("returnValue", 4);
				}
				else
					jObj.put("returnValue", 1);
			} catch (ResponseFailureException e) {
				jObj.put("returnValue", 1);
			} catch (JSONException e) {
				e.printStackTrace();
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
		 }
	
	public void toggleFocus()
	{
		InputMethodManager imm = (InputMethodManager)VaultDelegate.dINSTANCE.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard: it is shown forcibly if hidden, and hidden if it was shown
		// implicitly.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
		    InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	public  String getRequestStatus(int status)
	{
		String REQ = "";
		 
		// Codes -1 and 1 to 8 map to label strings, with 8 sharing the "approved" text of 2. Any
		// other code, such as 0 or 9, returns "".
		switch(status)
		{
			case -1: REQ =  VaultDelegate.dINSTANCE.getResources().getString(R.string.make_request);
			break;
			case 1: REQ = VaultDelegate.dINSTANCE.getResources().getString(R.string.pending_request);
			break;
			case 2: REQ = VaultDelegate.dINSTANCE.getResources().getString(R.string.approved_request);
			break;
			case 3: REQ = VaultDelegate.dINSTANCE.getResources().getString(R.string.rejected_text);
			break;
			case 4: REQ = VaultDelegate.dINSTANCE.getResources().getString(R.string.checked_out_text);
			break;
			case 5: REQ = VaultDelegate.dINSTANCE.getResources().getString(R.string.checked_in_text);
			break;
			case 6: REQ = VaultDelegate.dINSTANCE.getResources().getString(R.string.timed_out_text);
			break;
			case 7: REQ = VaultDelegate.dINSTANCE.getResources().getString(R.string.canceled_text);
			break;
			case 8: REQ = VaultDelegate.dINSTANCE.getResources().getString(R.string.approved_request);
		}
		 
		return REQ;
	}
	
	public int getRequestStatusCode(String status)
	{
		// Reverse of getRequestStatus, checked in a fixed order, so the first matching label wins.
		// The approved text gives 2, never 8, and the make-request text or any unknown text gives
		// 0. A null status throws NullPointerException.
		int code = 0;
		if(status.equals(VaultDelegate.dINSTANCE.getResources().getString(R.string.pending_request)))
			code = 1; 
		else
			if(status.equals(VaultDelegate.dINSTANCE.getResources().getString(R.string.approved_request)))
				code = 2; 
			else
				if(status.equals(VaultDelegate.dINSTANCE.getResources().getString(R.string.checked_out_text)))
					code = 4; 
				else
					if(status.equals(VaultDelegate.dINSTANCE.getResources().getString(R.string.checked_in_text)))
						code = 5;
					else
						if(status.equals(VaultDelegate.dINSTANCE.getResources().getString(R.string.rejected_text)))
							code = 3;
						else
							if(status.equals(VaultDelegate.dINSTANCE.getResources().getString(R.string.timed_out_text)))
								code = 6;
							else
								if(status.equals(VaultDelegate.dINSTANCE.getResources().getString(R.string.canceled_text)))
									code = 7;
		
		return code;
		
	}
	
	public  String getTitle(int status)
	{
		String REQ = "";
		 
		// Code 4 has no case here, so it returns "" like any unknown code; 3, 5, 6 and 7 all fall
		// back to the make-request title.
		switch(status)
		{
			case -1: REQ =  VaultDelegate.dINSTANCE.getResources().getString(R.string.make_request);
			break;
			case 1: REQ = VaultDelegate.dINSTANCE.getResources().getString(R.string.view_request);
			break;
			case 2: REQ = VaultDelegate.dINSTANCE.getResources().getString(R.string.check_out_dialog);
			break;
			case 3: REQ = VaultDelegate.dINSTANCE.getResources().getString(R.string.make_request);
			break;
			case 5: REQ = VaultDelegate.dINSTANCE.getResources().getString(R.string.make_request);
			break;
			case 6: REQ = VaultDelegate.dINSTANCE.getResources().getString(R.string.make_request);
			break;
			case 7: REQ = VaultDelegate.dINSTANCE.getResources().getString(R.string.make_request);
			break;
			case 8: REQ = VaultDelegate.dINSTANCE.getResources().getString(R.string.view_request);
		}
		 
		return REQ;
	}
	
	/**
	 * The check-out timeout is in milliseconds and is converted to whole minutes; for example
	 * 900000 becomes 15.
	 */
	public  String getMsg(int status , long checkoutTimeoutMillis)
	{
		String msg = "";
		 
		// Only code 2 formats a value into its message; code 4 and any unknown code return "".
		switch(status)
		{
			case -1: msg = VaultDelegate.dINSTANCE.getResources().getString(R.string.make_req_text);
			break;
			
			case 1: msg = VaultDelegate.dINSTANCE.getResources().getString(R.string.view_request_text);
			break;
			
			case 2: msg = String.format(VaultDelegate.dINSTANCE.getResources().getString(R.string.check_out_confirmation_msg),TimeUnit.MILLISECONDS.toMinutes(checkoutTimeoutMillis));
			break;
			
			case 3: msg = VaultDelegate.dINSTANCE.getResources().getString(R.string.make_req_text);
			break;
			
			case 5: msg = VaultDelegate.dINSTANCE.getResources().getString(R.string.make_req_text);
			break;
			
			case 6: msg = VaultDelegate.dINSTANCE.getResources().getString(R.string.make_req_text);
			break;
			
			case 7: msg = VaultDelegate.dINSTANCE.getResources().getString(R.string.make_req_text);
			break;
			
			case 8: msg = VaultDelegate.dINSTANCE.getResources().getString(R.string.approved_for_later_text);
		}
		 
		return msg;
	}

	public  String getDateandTime(Long time)
	{
		Date date = new Date(time);
		// Uses the default locale and time zone with a 24-hour clock. For example, time 0 formats
		// as "01 Jan 1970 00:00:00" when the zone is UTC. A null Long throws when it is unboxed.
		Format format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
		return format.format(date);
	}
	
	public String getSharePermission(int permission)
	{
		String ret = "";
		// Only 10, 20, 30 and 40 have labels; any other value returns "".
		switch(permission)
		{
			case 20:
				ret = VaultDelegate.dINSTANCE.getResources().getString(R.string.one_click_permission);
				break;
			case 10:
				ret = VaultDelegate.dINSTANCE.getResources().getString(R.string.manage_permission);
				break;
			case 40:
				ret = VaultDelegate.dINSTANCE.getResources().getString(R.string.modify_permission);
				break;
			case 30:
				ret = VaultDelegate.dINSTANCE.getResources().getString(R.string.view_permission);
				break;
		}
	    return ret;	
	}
	
	public Loader<Cursor> getRequestPasswordListCursor(String queryString)
	{
		return DBUtil.INSTANCE.getRequestPasswordCursor(queryString);
	}
	
	public Loader<Cursor> getRequestMadePasswordListCursor(String queryString)
	{
		return DBUtil.INSTANCE.getRequestMadePasswordCursor(queryString);
	}
	
	
	public String getTimeString(long modTime) {
		// A 12-hour clock with AM/PM, unlike the 24-hour form in getDateandTime, and it also uses
		// the default locale and zone.
		SimpleDateFormat sd = new SimpleDateFormat("MMM d, yyyy hh:mm a");
		Date date = new Date(modTime);
		return sd.format(date);
    }
	
	public boolean isAndroidL(int sdkVer) {
		// True from API 21 on, whatever the running device is; the caller supplies the version to
		// test.
		if (sdkVer >= Build.VERSION_CODES.LOLLIPOP)
			return true;
		return false;
	}
	
	public ColorStateList getThemeColorStateList() {
		// A state list is matched in order and the first match wins. The empty state array matches
		// everything, so it must stay last. Pressed, focused and activated use the theme accent,
		// and every other state uses the border colour.
		ColorStateList tintMaterialColorList = new ColorStateList(
		        new int[][] {
		            new int[]{android.R.attr.state_pressed},
		            new int[]{android.R.attr.state_focused},
		            new int[]{android.R.attr.state_activated},
		            new int[]{},
		        },
		        new int[] {
		        		VaultDelegate.dINSTANCE.getResources().getColor(fetchAccentColor()),
		        		VaultDelegate.dINSTANCE.getResources().getColor(fetchAccentColor()),
		        		VaultDelegate.dINSTANCE.getResources().getColor(fetchAccentColor()),
		        		VaultDelegate.dINSTANCE.getResources().getColor(R.color.details_border_color)
		        }
		);
		return tintMaterialColorList;
	}
	
	public int fetchAccentColor() {
		int colorId = R.color.green_theme_accent_color;
		// Themes 2 to 5 pick their own colour; any other theme id, including the first theme,
		// keeps the green default.
		switch(VaultDelegate.dINSTANCE.getAppTheme()) {
			case R.style.CustomActionBarTheme2:
				colorId = R.color.blue_theme_accent_color;
				break;
			case R.style.CustomActionBarTheme3:
				colorId = R.color.orange_theme_accent_color;
				break;
			case R.style.CustomActionBarTheme4:
				colorId = R.color.aqua_blue_theme_accent_color;
				break;
			case R.style.CustomActionBarTheme5:
				colorId = R.color.violet_theme_accent_color;
				break;
		}
		return colorId;
	}
	
	public int fetchPrimaryColor() {
		int colorId = R.color.green_theme_primary_color;
		// Same theme-to-colour mapping as fetchAccentColor, but for primary colour resources.
		switch(VaultDelegate.dINSTANCE.getAppTheme()) {
			case R.style.CustomActionBarTheme2:
				colorId = R.color.blue_theme_primary_color;
				break;
			case R.style.CustomActionBarTheme3:
				colorId = R.color.orange_theme_primary_color;
				break;
			case R.style.CustomActionBarTheme4:
				colorId = R.color.aqua_blue_theme_primary_color;
				break;
			case R.style.CustomActionBarTheme5:
				colorId = R.color.violet_theme_primary_color;
				break;
		}
		return colorId;
	}
	
	public String getJSONKeyIgnoreCase(JSONObject jobj, String keyName) {
		String key = null;
		// Scans every key and returns the key in its stored case. For example, "Name" finds a
		// stored key "name" and returns "name". If several keys differ only in case, the first one
		// in iteration order wins, and null means no match.
		Iterator<String> iter = jobj.keys();
		while(iter.hasNext()) {
			key = iter.next();
			if(key.equalsIgnoreCase(keyName))
				return key;
		}
		return null;
	}
	
	public boolean checkSplChar(String password) {
		// True when any of the nine listed characters occurs. For example, "a(b" gives true and
		// "abc" gives false, and a null password throws.
		if( password.contains("<") ||
			password.contains(">") ||
			password.contains("\"")||
			password.contains("&") ||
			password.contains("/") ||
			password.contains("(") ||
			password.contains(")") ||
			password.contains("[") ||
			password.contains("]"))
			return true;
		else
			return false;
	}
	
	public int getRegexMatchCount(String input, String regex) {
		// The pattern is compiled on every call, and the result is the total length of all
		// matches, not the number of matches. For example, with input "ab12c3", "[0-9]" finds
		// three one-character matches and "[0-9]+" finds "12" and "3"; both return 3.
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(input);
		int count = 0;
		while (m.find()) {
			count += m.group(0).length();
		}
		return count;
	} 
	
	public String getBaseUrlAlone(String url) {
		url = url.split("/")[2].split("\\.")[0];
		return url;
	}
	
	public String getServiceName() {
		return "vault";
	}
}
