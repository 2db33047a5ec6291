/*
 * Acts as the application object that loads and persists session, server and UI settings through
 * ReadWriteSecurePreferences over the default SharedPreferences. onCreate publishes the instance
 * in the static dINSTANCE, registers an accessibility state listener on API 14 and later, and then
 * runs loadPreference, which must finish before any getter or setter touches the preferences. Most
 * setters update a cached field and write the same key at once, and most getters return the cached
 * field. A few getters read storage directly instead. loadPreference also pushes the stored mode
 * and timing values into the VaultUtil singleton.
 */
package com.zoho.vault.util;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityManager;

import com.zoho.utils.encryption.ReadWriteSecurePreferences;
import com.zoho.vault.R;
import com.zoho.vault.receivers.AccessibilityChangedReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VaultDelegate extends Application {	
	
	/**
	 * Stays null until onCreate runs. Other classes reach the application through it, so any of
	 * them that copy it earlier keep null.
	 */
	public static VaultDelegate dINSTANCE = null;
	private ReadWriteSecurePreferences readWriteSecurePreferences;
	private SharedPreferences preferences;
	VaultUtil vaultUtil = VaultUtil.INSTANCE;
	private boolean isLoggedIn,hasEverLoggedIn, isOpenIdLoggedIn;
	private String authToken, root_url,service_url,user_email,packageName,unregisteredUserMsg,accounts_url,userNameString,serverString="",img_url;
	private int close,planId,policyUsage, appTheme;
	private String app = "";
	private long loginTimeStamp,userId;
	private boolean isSaml=false,isSettingToBeShown=false,hasVaultAccount,popUpToShow=false,appAutoLogon;
	private int isWebViewMethodAvailable=-1;
	private String versionName="";
	private boolean hintShown = false;
	private boolean requesthintShown = false;
	/**
	 * Stays -1 until setTimeWhenActivityStopped stores a time.
	 */
	private long mTimeWhenActivityStopped = -1;

	@SuppressLint("NewApi")	
	@Override
	public void onCreate() {		
		super.onCreate();
		// Published before the listener is registered and preferences are loaded, so other classes
		// can reach the application as soon as onCreate starts.
		dINSTANCE = this;
		// The accessibility state listener is registered only on API 14 and later;
		// getAutoLogOnEnabled uses the same cutoff.
		if(Build.VERSION.SDK_INT >= 14){
			AccessibilityManager manager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
			manager.addAccessibilityStateChangeListener(new AccessibilityChangedReceiver());
		}
		 loadPreference();
	}
	
	private void loadPreference() {		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);		
		readWriteSecurePreferences = ReadWriteSecurePreferences.INSTANCE;
		// Encryption must be opened before any get or put below, because every read and write goes
		// through this wrapper.
		readWriteSecurePreferences.openEncryption("ZohoVaultEncryption");		
		// The flag defaults to true, so the first launch, or any launch where the flag is missing,
		// wipes all preferences once. Writing false afterwards stops the wipe from repeating.
		// removePrefs also erases the flag itself, which is why it is written back after the
		// clear.
		if(readWriteSecurePreferences.getBoolean(preferences, "clearPrefBoolean", true)){
			// Read before removePrefs because the clear erases it. setVersionName then restores
			// it.
			String oldVersion = preferences.getString("versionName", "");
			removePrefs();
			setVersionName(oldVersion);
			readWriteSecurePreferences.putBoolean(preferences, "clearPrefBoolean", false);
		}
		isLoggedIn = readWriteSecurePreferences.getBoolean(preferences, "is_logged_in", false);
			hasVaultAccount = readWriteSecurePreferences.getBoolean(preferences, "hasVaultAccount", true);
		isSaml = readWriteSecurePreferences.getBoolean(preferences, "isSaml", false);
			// These URL defaults apply only when nothing is stored under the key.
			root_url = readWriteSecurePreferences.getString(preferences, "root_url", "https://vault.zoho.com/");
			service_url = readWriteSecurePreferences.getString(preferences, "service_url", "https://vault.zoho.com");
		appAutoLogon =  readWriteSecurePreferences.getBoolean(preferences, "appAutoLogon", false);
		isSettingToBeShown = readWriteSecurePreferences.getBoolean(preferences, "isSettingToBeShown", false); 
		user_email = readWriteSecurePreferences.getString(preferences, "user_email", "");
		unregisteredUserMsg = readWriteSecurePreferences.getString(preferences, "unregisteredUserMsg", "");
		popUpToShow = readWriteSecurePreferences.getBoolean(preferences, "popUpToShow", false);
		loginTimeStamp = readWriteSecurePreferences.getLong(preferences, "loginTimeStamp", 0);
		userId = readWriteSecurePreferences.getLong(preferences, "userId", 0);
		hintShown= readWriteSecurePreferences.getBoolean(preferences, "hintShown", false);
		requesthintShown= readWriteSecurePreferences.getBoolean(preferences, "requesthintShown", false);
		isWebViewMethodAvailable = readWriteSecurePreferences.getInt(preferences, "isWebViewMethodAvailable",-1);
		hasEverLoggedIn = readWriteSecurePreferences.getBoolean(preferences,
				"has_ever_logged_in", false);
			userNameString =  readWriteSecurePreferences.getString(preferences, "userNameString", "IAMAGENTTICKET_un");
			authToken = readWriteSecurePreferences.getString(preferences, "authToken", null);
			packageName = readWriteSecurePreferences.getString(preferences, "packageName", "");
			accounts_url = readWriteSecurePreferences.getString(preferences, "accounts_url", "https://accounts.zoho.com/");
			serverString = readWriteSecurePreferences.getString(preferences, "serverString","IDC");
			img_url = readWriteSecurePreferences.getString(preferences, "img_url","https://contacts.zoho.com/");
		versionName = readWriteSecurePreferences.getString(preferences, "versionName", "");
		// Each of these three falls back to the field's current value: -1 for the stop time, and 0
		// for planId and policyUsage, since int fields start at 0.
		mTimeWhenActivityStopped = readWriteSecurePreferences.getLong(preferences, "mTimeWhenActivityStopped", mTimeWhenActivityStopped);
		planId = readWriteSecurePreferences.getInt(preferences, "planId", planId);
		policyUsage = readWriteSecurePreferences.getInt(preferences, "policyUsage", policyUsage);
			appTheme = readWriteSecurePreferences.getInt(preferences, "appTheme", R.style.CustomActionBarTheme);
		app = readWriteSecurePreferences.getString(preferences, "app" , "");
		// An empty list is seeded as a one-entry JSON array whose appName is empty, stored as the
		// text [{"appName":""}]. addCurrentApp later parses and extends this text.
		if(app.equals(""))
			try { 
				JSONObject jobj = new JSONObject();
				jobj.put("appName", "");
				JSONArray json = new JSONArray();
				json.put(jobj);
				app = json.toString();
				readWriteSecurePreferences.putString(preferences, "app", json.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		close = readWriteSecurePreferences.getInt(preferences, "close", 0);
		isOpenIdLoggedIn = readWriteSecurePreferences.getBoolean(preferences, "is_openid_logged_in", false);
			
		// Defaults: two weeks, one minute, five minutes (in milliseconds)
		vaultUtil.setAppMode(readWriteSecurePreferences.getInt(preferences, "mode",
				0));
		vaultUtil.setKeepAlivePeriod(readWriteSecurePreferences.getLong(preferences,
				"keep_alive_period", 1209600000L));
		vaultUtil.setClearClipBoardTime(readWriteSecurePreferences.getLong(preferences,
				"clear_clipboard_time", 60000L));
		vaultUtil.setClearPassphrase(readWriteSecurePreferences.getLong(preferences,
				"clear_passphrase_time", 300000L));
		
	}

	/**
	 * Reads the "email" key from storage on every call and returns null when it is absent. It is
	 * separate from user_email, which getUserEmailId returns.
	 */
	public String getUserName() {
		return readWriteSecurePreferences.getString(preferences, "email", null);
	}

	/**
	 * Reads storage rather than the cached packageName field.
	 */
	public String getpackagename() {
		return readWriteSecurePreferences.getString(preferences, "packageName", "");
	}

	public void setPackageName(String value) {
		packageName = value;
		readWriteSecurePreferences.putString(preferences, "packageName", value);
	}
	
	public void setLoggedIn(boolean isLoggedIn) {
		this.isLoggedIn = isLoggedIn;
		readWriteSecurePreferences.putBoolean(preferences, "is_logged_in", isLoggedIn);
	}
	
	public void setOpenIDLoggedIn(boolean isLoggedIn) {
		isOpenIdLoggedIn = isLoggedIn;
		readWriteSecurePreferences.putBoolean(preferences, "is_openid_logged_in", isLoggedIn);
	}
	
	public boolean isOpenIdLoggedIn() {
		return isOpenIdLoggedIn;
	}
	
	public boolean isLoggedIn() {
		return isLoggedIn;
	}
	
	public void setHasEverLoggedIn(Boolean hasEverLoggedIn) {
		this.hasEverLoggedIn = true;
		readWriteSecurePreferences.putBoolean(preferences, "has_ever_logged_in", hasEverLoggedIn);	
	}
	
	public boolean hasEverLoggedIn() {
		return hasEverLoggedIn;
	}
	
	/**
	 * These three save methods only persist a value. VaultUtil receives it at the next
	 * loadPreference unless the caller also sets it there.
	 */
	public void saveKeepAlivePeriod(long keepAlivePeriod){
		readWriteSecurePreferences.putLong(preferences, "keep_alive_period", keepAlivePeriod);
	}
	
	public void saveClearClipboardTime(long clearClipboardTime){
		readWriteSecurePreferences.putLong(preferences, "clear_clipboard_time", clearClipboardTime);
	}
	
	public void saveClearPassphrase(long clearPassphrase){
		readWriteSecurePreferences.putLong(preferences, "clear_passphrase_time", clearPassphrase);
	}
	
	/**
	 * Encodes the current mode as loadPreference expects it: ONLINE_MODE becomes 0, OFFLINE_USER
	 * becomes 1 and any other mode becomes 2. loadPreference passes this stored int to
	 * VaultUtil.setAppMode at the next start.
	 */
	public void saveAppMode(){
		int mode;
		Constants.ApplicationMode appMode = VaultUtil.INSTANCE.getAppMode();
		if (appMode == Constants.ApplicationMode.ONLINE_MODE) {
			mode = 0;
		} else if (appMode == Constants.ApplicationMode.OFFLINE_USER) {
			mode = 1;
		} else {
			mode = 2;
		}
		readWriteSecurePreferences.putInt(preferences, "mode", mode);
	}
	
	/**
	 * The raw int must use the same 0/1/2 encoding as the method above.
	 */
	public void saveAppMode(int mode){
		readWriteSecurePreferences.putInt(preferences, "mode", mode);
	}

	public void setTimeWhenActivityStopped(long time) {		
		mTimeWhenActivityStopped = time;
		readWriteSecurePreferences.putLong(preferences, "mTimeWhenActivityStopped", time);
	}
	
	public long getTimeWhenActivityStopped() {
		return mTimeWhenActivityStopped;
	}
	
	/**
	 * Parses the stored array, appends the current package name and writes the text back. For
	 * example, with package name x, [{"appName":""}] becomes [{"appName":""},{"appName":"x"}].
	 * There is no duplicate check, so repeated calls add repeated entries. On a JSONException, app
	 * and storage stay as they were.
	 */
	public void addCurrentApp()
	{
		try {
			JSONArray json = new JSONArray(app);
			JSONObject obj = new JSONObject();
			obj.put("appName", this.getpackagename());
			json.put(obj);
			app = json.toString();
			readWriteSecurePreferences.putString(preferences, "app", json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String GetIgnoredApp() {
		return app;
	}
	
	/**
	 * Returns false below API 14 whatever the stored flag says.
	 */
	public Boolean getAutoLogOnEnabled() {
		return (Build.VERSION.SDK_INT >= 14 ? appAutoLogon : false);
	}
	
	public void setAutoLogOnEnabled(boolean value) {
		appAutoLogon = value;
		readWriteSecurePreferences.putBoolean(preferences, "appAutoLogon", value);
	}
	
	/*
	 * Saml
	 */
	public Boolean getisSaml() {
		return isSaml;
	}
	
	public void setIsSaml(boolean value) {
		isSaml = value;
		readWriteSecurePreferences.putBoolean(preferences, "isSaml", value);
	}
	
	/*
	 * WebView
	 */

	public int getIsWebViewMethodAvailable() {
		return isWebViewMethodAvailable;
	}
	public void setIsWebViewMethodAvailable(int value) {
		// Stored as an int, so any value besides the -1 default round-trips unchanged.
		isWebViewMethodAvailable = value;
		readWriteSecurePreferences.putInt(preferences, "isWebViewMethodAvailable", value);
	}
	
	/*
	 * URLS
	 */
	
	
	public String getRootUrl() {
		return root_url;
	}

	public String getServiceUrl() {
		return service_url;
	}
	
	/**
	 * Each URL setter updates the cached value used by its getter and persists it in the same
	 * call.
	 */
	public void setRootUrl(String url) {
		root_url = url;
		readWriteSecurePreferences.putString(preferences, "root_url", url);
	}
	
	public void setServiceUrl(String url) {
		service_url = url;
		readWriteSecurePreferences.putString(preferences, "service_url", url);
	}
	
	public void setAccountsUrl(String url) {
		accounts_url = url;
		readWriteSecurePreferences.putString(preferences, "accounts_url", url);
	}
	
	public String getAccountsUrl() {
		return accounts_url;
	}
	
	public String getUserNameString() {
		return userNameString;
	}
	
	public void setUserNameString(String name) {
		userNameString = name;
		readWriteSecurePreferences.putString(preferences, "userNameString", name);
	}
	
	public String getImgUrl()
	{
		return img_url;
	}
	
	public void setImgUrl(String url) {
		img_url = url;
		readWriteSecurePreferences.putString(preferences, "img_url", url);
	}
	
	public String getUserEmailId() {
		return user_email;
	}
	
	public void setUserEmailId(String mail) {
		user_email = mail;
		readWriteSecurePreferences.putString(preferences, "user_email", mail);
	}
	
	public long getUserAccountId() {
		return userId;
	}
	
	/**
	 * Persisted under "userId"; loadPreference reads it back after a restart.
	 */
	public void setUserAccountId(long userId) {
		this.userId = userId;
		readWriteSecurePreferences.putLong(preferences, "userId", userId);
	}
	
	public void setVersionName(String version){
		versionName = version;
		readWriteSecurePreferences.putString(preferences, "versionName", version);
	}
	
	public String getVersionName(){
		return versionName;
	}
	
    public void setHintShown(boolean hint) {
    	hintShown = hint;
		readWriteSecurePreferences.putBoolean(preferences, "hintShown", hintShown);
    }
    
    public boolean getHintShown() {
    	return hintShown;
    }
    
    public void setRequestHintShown(boolean hint) {
    	requesthintShown = hint;
		readWriteSecurePreferences.putBoolean(preferences, "requesthintShown", requesthintShown);
    }
    
    public boolean getRequestHintShown() {
    	return requesthintShown;
    }
	
	/**
	 * Writes only to storage. getAuthToken reads storage on every call, so it never returns the
	 * authToken field that loadPreference filled.
	 */
	public void setAuthToken(String authToken) {
		readWriteSecurePreferences.putString(preferences, "authToken", authToken);
	}
	
	public String getAuthToken() {
		return readWriteSecurePreferences.getString(preferences, "authToken", null);
	}
	
	/**
	 * Stores the account flag and the message together, so both change at once.
	 */
	public void setIsVaultUser(boolean bool,String msg) {
		hasVaultAccount = bool;
		readWriteSecurePreferences.putBoolean(preferences, "hasVaultAccount", hasVaultAccount);
		unregisteredUserMsg = msg;
		readWriteSecurePreferences.putString(preferences, "unregisteredUserMsg", unregisteredUserMsg);
	}
	
	public boolean isVaultUser() {
		return hasVaultAccount;
	}
	
	public String getVaultunRegUserMsg() {
		return unregisteredUserMsg;
	}

	public boolean getPopUpToShow()
	{
		return popUpToShow;
	}
	
	public void setPopUpToShow(boolean bool) {
		popUpToShow = bool;
		readWriteSecurePreferences.putBoolean(preferences, "popUpToShow", bool);
	}

	public boolean getIsSettingsToBeShownShown()
	{
		return isSettingToBeShown;
	}

	public void setIsSettingsToBeShownShown(boolean bool) {
		isSettingToBeShown = bool;
		readWriteSecurePreferences.putBoolean(preferences, "isSettingToBeShown", bool);
	}
	
	public void setPlanId(int planId)
	{
		this.planId = planId;
		readWriteSecurePreferences.putInt(preferences, "planId", planId);
	}

	public int getPlanId()
	{
		return planId;
	}

	public void setPolicyUsage(int policyUsage)
	{
		this.policyUsage = policyUsage;
		readWriteSecurePreferences.putInt(preferences, "policyUsage", policyUsage);
	}

	public int getPolicyUsage()
	{
		return policyUsage;
	}

	public void setAppTheme(int theme) {
		appTheme = theme;
		readWriteSecurePreferences.putInt(preferences, "appTheme", theme);
	}

	public int getAppTheme()
	{
		return appTheme;
	}
	
	public void setLoginTimeStamp(long time) {
		loginTimeStamp = time;
		readWriteSecurePreferences.putLong(preferences, "loginTimeStamp", time);
	}
	
	public long getLoginTimeStamp() {
		return loginTimeStamp;
	}
	
	/**
	 * Removes the authToken and clears every other stored preference.
	 */
	public void removePrefs()
	{
		readWriteSecurePreferences.remove(preferences, "authToken");
		// commit writes synchronously, so the clear is on disk before loadPreference goes on to
		// read. Only storage is cleared; cached fields keep their values until they are loaded
		// again.
		preferences.edit().clear().commit();
	}
	
	/**
	 * Reads storage rather than the close field, which setClose updates but no getter reads.
	 */
	public int getClose()
	{
		return readWriteSecurePreferences.getInt(preferences, "close", 0);
	}

	public void setClose(int value){
		close = value;
		readWriteSecurePreferences.putInt(preferences, "close", value);
	}

	public String getServerString() {
		return serverString;
	}

	public void setServerString(String value)
	{
		serverString = value;
		readWriteSecurePreferences.putString(preferences, "serverString", value);
	}
	
}
