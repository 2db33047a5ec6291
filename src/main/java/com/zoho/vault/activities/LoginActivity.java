/*
 * Runs the sign-in screen. At start-up it decides whether to skip straight to PassphraseActivity,
 * using a stored token and the offline modes, or to show a login page in a WebView. If it shows
 * the page, it watches the WebView's navigation until it can take an auth token from cookies or,
 * for SAML sign-in, from the page text. onCreate calls checkIntentAction, getAllViewsById and
 * proceedToNextActivity in that order; the last either starts the next activity or calls
 * loadWebview and checkActivity, whose logo animation ends in loadWebViewUrl. redirectIntoApp
 * stores the captured token, resets the local database and hands over to PassphraseActivity. A
 * connectivity receiver, registered at most once through receiverRegistered, reloads the last
 * login URL when the network returns.
 */
package com.zoho.vault.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zoho.vault.R;
import com.zoho.vault.data.DBHelper;
import com.zoho.vault.data.DatabaseProvider;
import com.zoho.vault.exceptions.ResponseFailureException;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.UrlUtility;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;
import com.zoho.vault.views.CustomEditText;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ServiceCast")
public class LoginActivity extends Activity {

	private WebView mWebView;
	/**
	 * Set in onResume and cleared in onPause, so getInstance returns this activity only while it
	 * is in the foreground and null otherwise.
	 */
	private static Activity thisActivity;
	private RadioGroup radioGroup;
	/**
	 * loadingUrl holds the URL of the page most recently started; parseToken uses it for its host
	 * check and the SSL dialog uses it for its message. loadingServiceUrl is the service URL split
	 * on "//", and index 1 is the part after the scheme, which onPageStarted matches against each
	 * URL.
	 */
	private String loadingUrl, loadingServiceUrl[];
	private AlertDialog dialog, serverDialog, samlDialog, sslErrordialog, httpDialog;
	private VaultUtil vaultUtil = VaultUtil.INSTANCE;
	private VaultDelegate vaultDelegate = VaultDelegate.dINSTANCE;
	/**
	 * Set by saveServer and consumed by the next onPageFinished, which clears the WebView history
	 * once so back navigation cannot return to pages from the previous server.
	 */
	private boolean changeServer = false;
	private TextView samlButton, connectionErrorText;
	private ImageView logo_img;
	/**
	 * PASSPHRASE_ACTIVITY is the request code for PassphraseActivity. onActivityResult finishes on
	 * FINISH_ACTIVITY and rebuilds the login WebView on LOAD_WEBVIEW.
	 */
	public static final int PASSPHRASE_ACTIVITY = 0, FINISH_ACTIVITY = 10, LOAD_WEBVIEW = 20;

	private LinearLayout themeLogoLayout, noNetworkLayout, connectionErrorLayout, xiaomi_layout;
	/**
	 * Token taken from the IAMAUTHTOKEN cookie in getCookie or from SAML page text in parseToken.
	 * redirectIntoApp copies it into the delegate and VaultUtil, and onPageStarted treats an empty
	 * value as not signed in yet.
	 */
	private String authToken = null;
	/**
	 * tempWebViewUrl is the login URL last built by loadWebViewUrl, reused by
	 * NetworkChangeReceiver and reloadUrl. location and base_domain come from the dcl_pfx and
	 * dcl_bd cookies and set the prefix and domain of the URLs built in getCookie. location keeps
	 * its value across calls; base_domain is reset on each call.
	 */
	private String tempWebViewUrl, location = "", base_domain = "";
	/**
	 * Host of the authtoken_url returned by the SAML check; parseToken ignores page text unless
	 * the last started page has this host.
	 */
	private String samlTokenHost;
	/**
	 * Name-to-value pairs read from cookies in getCookie; redirectIntoApp empties it after the
	 * hand-over.
	 */
	private Map<String, String> cookieValues = new HashMap<String, String>();
	private VaultDelegate delegate = VaultDelegate.dINSTANCE;
	private VaultAlert alert = VaultAlert.INSTANCE;
	/**
	 * onReceivedError sets error, and the next onPageStarted then skips showing the progress
	 * layout, for example for the blank page that showError loads. receiverRegistered tracks
	 * whether networkChangeReceiver is registered, because unregistering a receiver that is not
	 * registered throws IllegalArgumentException.
	 */
	private boolean error = false, receiverRegistered;
	VaultDelegate del = VaultDelegate.dINSTANCE;
	private RelativeLayout loginProgressLayout;
	private View tabletLayout;
	private NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so the inflated views
		// pick it up.
		setTheme(VaultDelegate.dINSTANCE.getAppTheme());
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.layout_login2);
		// If checkIntentAction finishes the activity, no views are looked up and nothing is
		// loaded.
		if (checkIntentAction()) {
			getAllViewsById();
			// Cookies must be accepted before any page loads, because the token is read from the
			// WebView cookie store.
			vaultUtil.setAcceptCookie(mWebView, this, true);
			proceedToNextActivity();
		}
	}

	/**
	 * Chooses one of three start-up paths. With a non-online mode and a stored token, a user who
	 * has logged in before goes straight to PassphraseActivity; otherwise nothing more happens
	 * here. In online mode with no network, a previous login and a token, a vault user is asked to
	 * confirm offline use, and any other user is switched to OFFLINE_USER and sent on. In every
	 * other case the mode becomes ONLINE_MODE when a network exists, the WebView is configured and
	 * checkActivity decides.
	 */
	private void proceedToNextActivity() {
		if (vaultUtil.getAppMode() != Constants.ApplicationMode.ONLINE_MODE && vaultDelegate.getAuthToken() != null) {
			if (delegate.hasEverLoggedIn()) {
				// The receiver is unregistered before finishing so it is not left registered to a
				// finished activity.
				deRegisterReceiver();
				Intent passphraseIntent = new Intent(LoginActivity.this, PassphraseActivity.class);
				startActivity(passphraseIntent);
				finish();
			}
		} else if ((vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE && !vaultUtil.checkNetworkConnection() && delegate.hasEverLoggedIn() && vaultDelegate.getAuthToken() != null)) {
			if (vaultDelegate.isVaultUser()) {
				if (!isFinishing()) {
					// No dialog is shown on an activity that is already finishing.
					confirmOffline();
				}
			} else {
				if (vaultDelegate.getAuthToken() != null) {
					vaultUtil.setAppMode(Constants.ApplicationMode.OFFLINE_USER);
					Intent passphraseIntent = new Intent(LoginActivity.this, PassphraseActivity.class);
					startActivity(passphraseIntent);
					finish();
				}
			}
		} else {
			if (vaultUtil.checkNetworkConnection()) {
				vaultUtil.setAppMode(Constants.ApplicationMode.ONLINE_MODE);
			}
			loadWebview();
			checkActivity();
		}
	}

	/**
	 * Finishes and returns false when this activity is not the task root yet was started by a
	 * launcher MAIN intent. A launcher tap on a task that is already running therefore brings back
	 * the existing screen instead of stacking a second login screen. Any other start returns true.
	 */
	private boolean checkIntentAction() {
		if (!isTaskRoot()) {
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
				finish();
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a dialog that cannot be cancelled. Only its two buttons or the back key close it;
	 * back is handled on key release when the event is not cancelled, and it finishes the
	 * activity.
	 */
	private void confirmOffline() {
		if (!isFinishing()) {
			AlertDialog.Builder builder = VaultAlert.INSTANCE.getAlertDialogBuilder(this);
			View custom_view = createCustomOfflineView();
			builder.setView(custom_view);
			builder.setCancelable(false);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
						finish();
						return true;
					}
					return false;
				}
			});

			dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Builds the offline prompt from the shared dialog layout. Exit dismisses the dialog and
	 * finishes; Proceed sets OFFLINE_DEFAULT and starts PassphraseActivity before finishing. Both
	 * handlers use the dialog field, which confirmOffline assigns before the view can be clicked.
	 */
	private View createCustomOfflineView() {
		View alertView = getLayoutInflater().inflate(R.layout.dialog_latest, null);
		TextView title = (TextView) alertView.findViewById(R.id.settings_title);
		TextView msg = (TextView) alertView.findViewById(R.id.settings_subtitle);
		title.setText(R.string.confirm_offline);
		msg.setText(R.string.confirm_offline_message);
		((TextView) alertView.findViewById(R.id.cancelButton)).setText(R.string.exit);
		((TextView) alertView.findViewById(R.id.doneButton)).setText(R.string.proceed);
		alertView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		alertView.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vaultUtil.setAppMode(Constants.ApplicationMode.OFFLINE_DEFAULT);
				Intent passphraseIntent = new Intent(LoginActivity.this, PassphraseActivity.class);
				startActivity(passphraseIntent);
				finish();
				dialog.dismiss();
			}
		});
		return alertView;
	}

	@Override
	public void onResume() {
		super.onResume();
		thisActivity = this;
	}

	@Override
	public void onPause() {
		super.onPause();
		thisActivity = null;
	}

	public static Activity getInstance() {
		return thisActivity;
	}

	public void getAllViewsById() {
		mWebView = (WebView) findViewById(R.id.mobile_sso_wv);
		webViewAnimation();
		logo_img = (ImageView) findViewById(R.id.logo_img);
		samlButton = (TextView) findViewById(R.id.saml_button);
		@SuppressWarnings("unused")
		PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.secret_details_label), PorterDuff.Mode.SRC_ATOP);
		Drawable samlImg = getResources().getDrawable(R.drawable.sso);
		// The SSO icon is tinted with the label colour and placed at the right end of the SAML
		// button.
		samlImg.setColorFilter(getResources().getColor(R.color.secret_details_label), PorterDuff.Mode.SRC_ATOP);
		samlButton.setCompoundDrawablesWithIntrinsicBounds(null, null, samlImg, null);
		themeLogoLayout = (LinearLayout) findViewById(R.id.theme_logo_layout);
		noNetworkLayout = (LinearLayout) findViewById(R.id.no_network_layout);
		connectionErrorLayout = (LinearLayout) findViewById(R.id.connection_error_layout);
		connectionErrorText = (TextView) findViewById(R.id.connection_error);
		tabletLayout = findViewById(R.id.tablet_layout);
		loginProgressLayout = (RelativeLayout) findViewById(R.id.login_progress_layout);

		// A long press on the logo is the only way to open the server settings popup.
		logo_img.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showServerSettingsPopup();
				return true;
			}
		});
	}

	/**
	 * Attaches the chrome and view clients and enables JavaScript, which both the restyling
	 * scripts and the SAML parseToken bridge need. onActivityResult calls this again after setting
	 * mWebView to null, which is why the view is looked up here.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void loadWebview() {
		mWebView = (WebView) findViewById(R.id.mobile_sso_wv);
		WebSettings webSettings = mWebView.getSettings();
		mWebView.setWebChromeClient(new CustomWebChromeClient());
		mWebView.setWebViewClient(new LoginWebViewClient());
		webSettings.setJavaScriptEnabled(true);
		webViewRequestFocus();
	}

	/**
	 * A touch down or up gives the WebView focus when it lacks it, so the page's text fields can
	 * take input. Returning false leaves the event to the WebView's own handling.
	 */
	private void webViewRequestFocus() {
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
				}
				return false;
			}
		});
	}

	/**
	 * Builds the login URL from the web_view_url format, with the accounts URL, app version and
	 * service URL as its three arguments. It keeps the URL in tempWebViewUrl for later reloads,
	 * and clears SAML mode first so the page is treated as a normal login. When offline it only
	 * registers the receiver and shows the no-network layout; the receiver loads tempWebViewUrl
	 * once connectivity returns.
	 */
	public void loadWebViewUrl() {
		VaultDelegate.dINSTANCE.setIsSaml(false);
		tempWebViewUrl = String.format(getResources().getString(R.string.web_view_url), delegate.getAccountsUrl(), vaultUtil.getVersion(), delegate.getServiceUrl());
		if (!vaultUtil.checkNetworkConnection()) {
			registerReceiver();
		} else {
			mWebView.loadUrl(String.format(getResources().getString(R.string.web_view_url), delegate.getAccountsUrl(), vaultUtil.getVersion(), delegate.getServiceUrl()));
		}
	}

	/**
	 * Fades the WebView in only when tabletLayout is null.
	 */
	public void webViewAnimation() {
		if (tabletLayout == null) {
			Animation fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.webview_fade_in);
			mWebView.startAnimation(fadeInAnim);
		}
	}

	/**
	 * Shows the webview and hides the progress layout after a short delay
	 */

	public void showWebView() {
		mWebView.setVisibility(View.VISIBLE);
		webViewAnimation();

		// The progress layout stays on screen for 600 ms after the WebView becomes visible.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loginProgressLayout.setVisibility(View.GONE);
			}
		}, 600);
	}

	/**
	 * Copies the stored token into VaultUtil; if there is a token, the login page is skipped
	 * entirely. Without one, with or without a network, the logo animation runs and its last step
	 * calls loadWebViewUrl.
	 */
	public void checkActivity() {
		final String authToken = vaultDelegate.getAuthToken();
		vaultUtil.setAuthToken(authToken);
		if (vaultUtil.getAuthToken() != null) {
			startPassphraseActivity();
		} else {
			if (vaultUtil.checkNetworkConnection() && authToken == null) {
				startCustomLogoAnimationForXiaomiStore();
			} else {
				startCustomLogoAnimationForXiaomiStore();
			}
		}
	}

	/**
	 * Clears every cookie, whether persistent, expired or session, after the service reports an
	 * error. createInstance is called first because older platform versions require a
	 * CookieSyncManager before CookieManager is used.
	 */
	public void removeCookiesonError() {
		CookieSyncManager.createInstance(LoginActivity.this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		cookieManager.removeExpiredCookie();
		cookieManager.removeSessionCookie();
	}

	/**
	 * After an OpenID login, all cookies are removed and the flag is reset. Otherwise only expired
	 * and session cookies are removed, so persistent cookies survive.
	 */
	public void removeCookies() {
		CookieSyncManager.createInstance(LoginActivity.this);
		CookieManager cookieManager = CookieManager.getInstance();
		if (vaultDelegate.isOpenIdLoggedIn()) {
			cookieManager.removeAllCookie();
			vaultDelegate.setOpenIDLoggedIn(false);
		} else {
			cookieManager.removeExpiredCookie();
			cookieManager.removeSessionCookie();
		}
	}

	/**
	 * Sets the OpenID flag from the cookie name. " zidp=1" trims to "zidp" and sets the flag true,
	 * while "zsignvia=x" sets it false. Because getCookie calls this for each matching cookie in
	 * order, the last such cookie decides the flag.
	 */
	private void openIdOperations(String cookie) {
		String[] zsignArray = cookie.split("=");
		if (zsignArray[0] != null && zsignArray[0].trim().equals("zidp")) {
			vaultDelegate.setOpenIDLoggedIn(true);
		} else {
			vaultDelegate.setOpenIDLoggedIn(false);
		}
	}

	private void getCookie(String url) {
		String cookieStr = null;
		String[] cookieArray, splitEqualArray;
		CookieManager cookieManager = CookieManager.getInstance();
		// Reset to a fixed default domain on each call; a dcl_bd cookie overrides it below.
		base_domain = "zoho.com";
		cookieStr = cookieManager.getCookie(url);
		if (!(TextUtils.isEmpty(cookieStr))) {
			cookieArray = cookieStr.split(";");
			String prefix;
			for (String cookie : cookieArray) {
				splitEqualArray = cookie.split("=");
				if (cookie != null && cookie.contains("IAMAUTHTOKEN")) {
					cookieValues.put(splitEqualArray[0].trim(), splitEqualArray[1].trim());
					authToken = cookieValues.get("IAMAUTHTOKEN");
					// The login time is stamped when the token is found.
					delegate.setLoginTimeStamp(System.currentTimeMillis());
				} else if (cookie != null && cookie.contains("dcl_pfx")) {
					cookieValues.put(splitEqualArray[0].trim(), splitEqualArray[1].trim());
					location = cookieValues.get("dcl_pfx");
				} else if (cookie != null && cookie.contains("dcl_bd")) {
					cookieValues.put(splitEqualArray[0].trim(), splitEqualArray[1].trim());

					base_domain = cookieValues.get("dcl_bd");
				} else if (cookie.contains("zsignvia")) {
					openIdOperations(cookie);
				} else if (cookie.contains("zidp")) {
					openIdOperations(cookie);
				}
			}
			if (location != null && !location.equals("") && !location.equals("us")) {
				prefix = "https://" + location + "-";
			} else {
				prefix = "https://";
			}

			String new_root_url = prefix + vaultUtil.getServiceName() + "." + base_domain + "/";
			delegate.setRootUrl(new_root_url);

			String new_acc_url = prefix + "accounts" + "." + base_domain + "/";
			delegate.setAccountsUrl(new_acc_url);
			String new_img_url = prefix + "contacts" + "." + base_domain + "/";
			delegate.setImgUrl(new_img_url);
		}
	}

	/* Injecting JS call in url to override the login page */

	public void injectJsCall(String url) {
		// Restyles the loaded page by URL substring, and only outside SAML mode. Tests run in
		// order and the first match wins, so a URL containing "/tfa/recovery" takes the "/tfa"
		// branch. On tablets that branch applies the tablet login and tablet TFA styles after the
		// mobile TFA style. The openid and goauth pages get the error layout.
		if (!vaultDelegate.getisSaml())
			if (url.contains("/login")) {
				if (tabletLayout == null) {
					customLayoutForMobiles();
				} else {
					customLayoutForTablets();
				}
			} else if (url.contains("/register")) {
				signUpLayout();
			} else if (url.contains("/tfa") || url.contains("/password")) {
				tfaLayoutForMobiles();
				if (tabletLayout != null) {
					customLayoutForTablets();
					tfaLayoutForTablets();
				}
			} else if (url.contains("tfa/recovery")) {
				if (tabletLayout != null) {
					tfaRecoveryLayoutForTablets();
				}
			} else if (url.contains("openid") || url.contains("goauth")) {
				errorLayout();
			}
	}

	/**
	 * JSONObject.quote turns the email into a double-quoted JavaScript string literal with quotes
	 * and backslashes escaped, so it can be assigned to the lid field directly.
	 */
	public void setUserName() {
		if (delegate.getUserEmailId() != null) {
			evaluateJavaScript("document.getElementById('lid').value=" + JSONObject.quote(delegate.getUserEmailId()));
		}
	}

	/**
	 * Widens the submit button, hides the second separator and replaces the text of both footers.
	 * Each statement is a separate evaluation, so a missing element stops only its own script.
	 */
	public void customLayoutForMobiles() {
		evaluateJavaScript("document.getElementById('submit_but').style.width='100%'");
		evaluateJavaScript("document.querySelectorAll('.separator')[1].style.display='none'");
		evaluateJavaScript("document.getElementById('mobilefooter').innerHTML='&copy; 2014, Zoho Corp. All Rights Reserved.'");
		evaluateJavaScript("document.getElementById('gappsfooter').innerHTML='&copy; 2014, Zoho Corp. All Rights Reserved.'");
	}

	/**
	 * Hides the page logos and replaces the footer text on TFA and password pages.
	 */
	public void tfaLayoutForMobiles() {
		evaluateJavaScript("document.querySelector('.logocolor').style.display='none';document.querySelector('.mobilelogo').style.display='none'");
		evaluateJavaScript("document.getElementsByClassName('otheracc-topborder')[0].innerHTML='&copy; 2014, Zoho Corp. All Rights Reserved.'");
	}

	/**
	 * Flattens the .ver-mobile container to full width on a grey background, with no border,
	 * shadow or top margin.
	 */
	public void tfaLayoutForTablets() {
		evaluateJavaScript("document.body.style.backgroundColor='#EEEEEE';document.body.className='';var tfaParent=document.querySelector('.ver-mobile');tfaParent.style.width='100%';tfaParent.style.boxShadow='0px 0px 0px 0px';tfaParent.style.border='0px';tfaParent.style.borderRadius='0px';tfaParent.style.marginTop='0%';tfaParent.style.backgroundColor='#EEEEEE'");
	}

	/**
	 * Applies the same flattening to the .rec-mobile recovery container.
	 */
	public void tfaRecoveryLayoutForTablets() {
		evaluateJavaScript(
				"var recMobile=document.querySelector('.rec-mobile');recMobile.style.width='100%';recMobile.style.backgroundColor='#EEEEEE';recMobile.style.borderRadius='0px';recMobile.style.boxShadow='0px 0px 0px 0px';recMobile.style.border='0px';recMobile.style.marginTop='0%'");
	}

	/**
	 * Flattens the .mobile-login card to full width on grey, pulls the inner table up by 30%,
	 * widens the submit button and hides the mobile footer. Because it is one script, it stops at
	 * the first missing element.
	 */
	public void customLayoutForTablets() {
		evaluateJavaScript("document.querySelector('.signninusingspan').style.backgroundColor='#EEEEEE';var mobileLogin=document.querySelector('.mobile-login');mobileLogin.style.width='100%';mobileLogin.style.borderRadius='0px';mobileLogin.style.backgroundColor='#EEEEEE';mobileLogin.style.boxShadow='0px 0px 0px 0px';mobileLogin.style.border='0px';document.getElementById('inntbl').style.marginTop='-30%';document.body.style.backgroundColor='#EEEEEE';document.body.className='';document.getElementById('submit_but').style.width='100%';document.getElementById('mobilefooter').style.display='none';");
	}

	/**
	 * Hides the logos and greys the body on the openid and goauth pages.
	 */
	public void errorLayout() {
		evaluateJavaScript("document.querySelector('.zohologo').style.display='none';document.querySelector('.bodycolor').style.backgroundColor='#EEEEEE';document.querySelector('.logocolor').style.display='none'");
	}

	/**
	 * Slides the logo in after a 500 ms offset; when the slide ends, it shows the SAML button and
	 * loads the login URL. It is a shorter form of the animation chain that checkActivity uses,
	 * without the fade steps.
	 */
	public void startLogoAnimation() {
		final Animation logoAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_from_center);
		logoAnimation.setStartOffset(500);
		themeLogoLayout.startAnimation(logoAnimation);

		logoAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				samlButton.setVisibility(View.VISIBLE);
				if (vaultUtil.checkNetworkConnection()) {
					loadWebViewUrl();
				} else {
					loadWebViewUrl();
				}
			}
		});
	}

	/**
	 * Chains three animations and then loads the login page. The logo slides in after 500 ms; when
	 * it ends, the secondary layout is shown and fades in with an 800 ms offset. When the fade-in
	 * ends, the layout fades out with a 1600 ms offset. When that ends, the layout is hidden and,
	 * 100 ms later, the SAML button appears and loadWebViewUrl runs. The login page is requested
	 * only after the whole chain.
	 */
	public void startCustomLogoAnimationForXiaomiStore() {
		xiaomi_layout = (LinearLayout) findViewById(R.id.xiaomi_layout);

		final Animation logoAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_from_center);
		final Animation xiaomiAnimationIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		final Animation xiaomiAnimationOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		logoAnimation.setStartOffset(500);
		xiaomiAnimationIn.setStartOffset(800);
		xiaomiAnimationOut.setStartOffset(1600);
		xiaomiAnimationIn.setStartTime(100);

		themeLogoLayout.startAnimation(logoAnimation);

		logoAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				xiaomi_layout.setVisibility(View.VISIBLE);
				xiaomi_layout.startAnimation(xiaomiAnimationIn);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		xiaomiAnimationIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				xiaomi_layout.startAnimation(xiaomiAnimationOut);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		xiaomiAnimationOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animationout) {

			}

			@Override
			public void onAnimationRepeat(Animation animationout) {

			}

			@Override
			public void onAnimationEnd(Animation animationout) {
				xiaomi_layout.setVisibility(View.GONE);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						samlButton.setVisibility(View.VISIBLE);
						if (vaultUtil.checkNetworkConnection()) {
							loadWebViewUrl();
						} else {
							loadWebViewUrl();
						}
					}
				}, 100);
			}
		});
	}
	/**
	 * When offline, registers the receiver and shows only the no-network layout; when online,
	 * unregisters the receiver.
	 */
	public void callNetworkReceiver() {
		if (!vaultUtil.checkNetworkConnection()) {
			registerReceiver();
			mWebView.setVisibility(View.GONE);
			loginProgressLayout.setVisibility(View.GONE);
			noNetworkLayout.setVisibility(View.VISIBLE);
		} else {
			deRegisterReceiver();
		}
	}

	/**
	 * Marks the user as logged in, unregisters the receiver, opens PassphraseActivity with a
	 * left-to-right transition and finishes this activity. The login flags are set before the next
	 * activity starts so it sees them.
	 */
	private void startPassphraseActivity() {
		delegate.setLoggedIn(true);
		delegate.setHasEverLoggedIn(true);
		deRegisterReceiver();
		Intent intent = new Intent(LoginActivity.this, PassphraseActivity.class);
		startActivityForResult(intent, PASSPHRASE_ACTIVITY);
		overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_exit);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// LOAD_WEBVIEW from PassphraseActivity rebuilds the login WebView and reruns
		// checkActivity; FINISH_ACTIVITY closes this screen. Other codes are ignored.
		switch (requestCode) {
			case PASSPHRASE_ACTIVITY:
				if (resultCode == FINISH_ACTIVITY) {
					finish();
				} else if (resultCode == LOAD_WEBVIEW) {
					mWebView = null;
					loadWebview();
					checkActivity();
				}
				break;
		}
	}

	/**
	 * Unregisters only when the flag says the receiver is registered, so repeated calls do
	 * nothing.
	 */
	private void deRegisterReceiver() {
		if (receiverRegistered) {
			unregisterReceiver(networkChangeReceiver);
			receiverRegistered = false;
		}
	}

	/**
	 * Registers for connectivity changes at most once, then swaps the WebView and progress layout
	 * for the no-network layout on every call.
	 */
	private void registerReceiver() {
		if (!receiverRegistered) {
			registerReceiver(networkChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
			receiverRegistered = true;
		}
		mWebView.setVisibility(View.GONE);
		loginProgressLayout.setVisibility(View.GONE);
		noNetworkLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Goes back in the WebView's history unless the current URL is a login page or the data: error
	 * page, or there is no history. In those cases the default back action finishes the activity.
	 * When offline, a network error message is shown but the back step still happens. With no
	 * WebView, back does nothing.
	 */
	@Override
	public void onBackPressed() {
		if (mWebView != null) {
			String url = mWebView.getUrl();
			if (mWebView.canGoBack() && !mWebView.getUrl().contains("login") && !mWebView.getUrl().contains("data:text")) {
				if (!vaultUtil.checkNetworkConnection()) {
					VaultAlert.INSTANCE.displayMessage(getString(R.string.common_network_error));
				}
				mWebView.goBack();
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Watches the login WebView. It handles HTTP auth and SSL error prompts, turns load errors
	 * into the error layout, and in onPageStarted recognises the service's own pages to extract
	 * the token.
	 */
	class LoginWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// Any URL containing "mailto" is consumed and not loaded; all other URLs follow the
			// default handling.
			return url.contains("mailto") ? true : super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			if (!isFinishing()) {
				showHttpAuthRequestPopupView(handler, host);
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// In SAML mode the user is asked whether to continue. Otherwise an inline error page
			// replaces the content, and its data: URL matches the "data:text" check in
			// onBackPressed.
			if (!isFinishing()) {
				// for the saml page, let the user decide whether to continue
				if (VaultDelegate.dINSTANCE.getisSaml())
					showSSLSkipConfirmation(handler, error.toString());
				else
					mWebView.loadData("<html><head></head><body><center>" + "SSL Error" + "<center></body></html", "text/html", "UTF-8");
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// error is set before showError so that the blank page it loads does not bring back
			// the progress layout in onPageStarted.
			error = true;
			showError(description);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			loadingUrl = url;
			loadingServiceUrl = vaultUtil.getServiceUrl().split("//");
			// The progress layout is shown unless the previous load failed; error is then reset so
			// only one page start is affected.
			if (!error) {
				loginProgressLayout.setVisibility(View.VISIBLE);
			}
			error = false;
			// The WebView stays hidden until CustomWebChromeClient reports full progress.
			mWebView.setVisibility(View.GONE);
			// A service page containing "error" first clears all cookies.
			if (url.contains(loadingServiceUrl[1]) && url.contains("error")) {
				removeCookiesonError();
				String[] urlArray = url.split("=");
				// The message is the text after the first "=": a URL ending "msg=X&y=1" yields
				// "X&y". If it equals the authtoken limit message, the login page reloads and
				// InfoActivity opens; otherwise the text is shown.
				if (urlArray[1].equals(getResources().getString(R.string.authtoken_limit_msg))) {
					mWebView.loadUrl(String.format(getResources().getString(R.string.web_view_url), delegate.getAccountsUrl(), vaultUtil.getVersion(), delegate.getServiceUrl()));
					Intent infoIntent = new Intent(LoginActivity.this, InfoActivity.class);
					startActivity(infoIntent);
				} else {
					VaultAlert.INSTANCE.displayMessage(urlArray[1]);
				}
			} else if (url.contains(loadingServiceUrl[1] + "jsp/")) {
				mWebView.loadUrl(String.format(getResources().getString(R.string.web_view_url), delegate.getAccountsUrl(), vaultUtil.getVersion(), delegate.getServiceUrl()));
			} else if (url.contains(loadingServiceUrl[1]) && !url.contains("error") && !url.contains("login.html")) {
				getCookie(url);
				if ((TextUtils.isEmpty(authToken))) {
					mWebView.loadUrl(String.format(getResources().getString(R.string.web_view_url), delegate.getAccountsUrl(), vaultUtil.getVersion(), delegate.getServiceUrl()));
				} else {
					// Cookies are trimmed before the hand-over, and loading stops so the service
					// page is not shown.
					removeCookies();
					redirectIntoApp();
					mWebView.stopLoading();
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (changeServer) {
				mWebView.clearHistory();
				changeServer = false;
			}
			if (!vaultUtil.checkNetworkConnection()) {
				if (!receiverRegistered) {
					registerReceiver(networkChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
					receiverRegistered = true;
				}
				mWebView.setVisibility(View.GONE);
				loginProgressLayout.setVisibility(View.GONE);
			} else {
				if (vaultDelegate.getisSaml()) {
					String cookie = CookieManager.getInstance().getCookie(url);
					if (cookie != null) {
						view.loadUrl("javascript:window.SCRIPT_INTERFACE.parseToken(document.body.innerHTML);");
					} else return;
				}
				injectJsCall(url);
			}
		}
	}

	/**
	 * Reacts to connectivity broadcasts. Once a network is available and the WebView exists, it
	 * returns to ONLINE_MODE, hides the error overlays and reloads tempWebViewUrl. Broadcasts
	 * received while still offline are ignored.
	 */
	public class NetworkChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (mWebView != null && vaultUtil.checkNetworkConnection()) {
				vaultUtil.setAppMode(Constants.ApplicationMode.ONLINE_MODE);
				noNetworkLayout.setVisibility(View.GONE);
				connectionErrorLayout.setVisibility(View.GONE);
				webViewAnimation();
				error = false;
				mWebView.clearView();
				mWebView.loadUrl(tempWebViewUrl);
			}
		}
	}

	/**
	 * Registers the receiver so that a returning network reloads the page. It then replaces the
	 * WebView content with a blank page on a grey background and shows the connection error layout
	 * with a fixed message.
	 */
	public void showError(String errorDesc) {
		if (!receiverRegistered) {
			registerReceiver(networkChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
			receiverRegistered = true;
		}
		mWebView.setVisibility(View.VISIBLE);
		noNetworkLayout.setVisibility(View.GONE);
		mWebView.loadData("<html></html", "text/html", "UTF-8");
		loginProgressLayout.setVisibility(View.GONE);
		mWebView.setBackgroundColor(getResources().getColor(R.color.background_eee));
		connectionErrorLayout.setVisibility(View.VISIBLE);
		connectionErrorText.setText(getResources().getString(R.string.webview_load_error));
	}

	/**
	 * Retry button handler set from the layout. It reloads tempWebViewUrl when online and
	 * otherwise shows a short toast. error is cleared first so the reload shows the progress
	 * layout.
	 */
	public void reloadUrl(View reload) {
		error = false;
		if (mWebView != null && vaultUtil.checkNetworkConnection()) {
			vaultUtil.setAppMode(Constants.ApplicationMode.ONLINE_MODE);
			noNetworkLayout.setVisibility(View.GONE);
			connectionErrorLayout.setVisibility(View.GONE);
			webViewAnimation();
			mWebView.setVisibility(View.VISIBLE);
			mWebView.loadUrl(tempWebViewUrl);
		} else {
			alert.showMessage(getResources().getString(R.string.please_check_your_network_connection), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Preselects the radio button that matches the current root URL; an empty root URL selects the
	 * external server. Any later selection saves that button's label as the server string and
	 * dismisses the dialog. The listener is attached after the preselection, so the preselection
	 * does not trigger it.
	 */
	private void showServerSettingsPopup() {
		if (!isFinishing()) {
			AlertDialog.Builder alertDialog = VaultAlert.INSTANCE.getAlertDialogBuilder(this);
			final View server_settings = getLayoutInflater().inflate(R.layout.server_settings_layout, null);
			TextView titleView = (TextView) server_settings.findViewById(R.id.settings_title);
			titleView.setText(getResources().getString(R.string.server_settings));
			radioGroup = (RadioGroup) server_settings.findViewById(R.id.radioServer);
			String str = delegate.getRootUrl();
			if (str.equals("") || str.equals("https://vault.zoho.com/")) {
				RadioButton radioButton = (RadioButton) server_settings.findViewById(R.id.external_server);
				radioButton.setChecked(true);
			} else if (str.equals("https://vault.devlocal.example/")) {
				RadioButton radioButton = (RadioButton) server_settings.findViewById(R.id.local_server);
				radioButton.setChecked(true);
			}
			alertDialog.setView(server_settings);
			serverDialog = alertDialog.create();
			serverDialog.setCanceledOnTouchOutside(true);
			serverDialog.setCancelable(true);
			serverDialog.show();
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					RadioButton radioButton = (RadioButton) server_settings.findViewById(checkedId);
					saveServer(radioButton.getText().toString());
					if (serverDialog != null && serverDialog.isShowing()) {
						serverDialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * Stores and applies the chosen server and sets changeServer so the next finished page clears
	 * the history. It then hides the overlays, blanks the WebView and reloads the login URL for
	 * the new server.
	 */
	private void saveServer(String str) {
		VaultDelegate.dINSTANCE.setServerString(str);
		vaultUtil.changeServer(str);
		changeServer = true;
		noNetworkLayout.setVisibility(View.GONE);
		connectionErrorLayout.setVisibility(View.GONE);
		webViewAnimation();
		mWebView.clearView();
		loadWebViewUrl();
	}

	/**
	 * Reveals the WebView only when a page reaches 100% progress and a network is present.
	 */
	final class CustomWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView web, int newProgress) {
			if (newProgress == 100 && vaultUtil.checkNetworkConnection()) {
				showWebView();
			}
		}
	}

	/**
	 * Runs a script through WebView.evaluateJavascript where it exists, and otherwise through a
	 * javascript: URL. The choice is cached in the delegate as -1 (unknown), 0 (use loadUrl) or 1
	 * (use evaluateJavascript). SDK 18 caches 0; SDK 19 or later finds the method by reflection
	 * and caches 1; a NoSuchMethodException caches 0 and falls back to loadUrl. The script's
	 * result is discarded.
	 */
	@SuppressLint("NewApi")
	public void evaluateJavaScript(final String javascript) {
		try {
			if (VaultDelegate.dINSTANCE.getIsWebViewMethodAvailable() == -1) {
				if (Build.VERSION.SDK_INT < 19) {
					VaultDelegate.dINSTANCE.setIsWebViewMethodAvailable(0);
				} else {
					mWebView.getClass().getMethod("evaluateJavascript", String.class, ValueCallback.class);
					VaultDelegate.dINSTANCE.setIsWebViewMethodAvailable(1);
				}
			}

			if (VaultDelegate.dINSTANCE.getIsWebViewMethodAvailable() == 1) {
				mWebView.evaluateJavascript(javascript, new ValueCallback<String>() {
					@Override
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public void onReceiveValue(String s) {

					}
				});
			} else if (VaultDelegate.dINSTANCE.getIsWebViewMethodAvailable() == 0) {
				mWebView.loadUrl("javascript:" + javascript);
			}
		} catch (NoSuchMethodException e1) {
			VaultDelegate.dINSTANCE.setIsWebViewMethodAvailable(0);
			mWebView.loadUrl("javascript:" + javascript);
		}
	}

	/**
	 * Hides both logos on the register page.
	 */
	private void signUpLayout() {
		evaluateJavaScript("document.querySelector('.logocolor').style.display='none';document.querySelector('.logo').style.display='none'");
	}

	/**
	 * Handles the SAML check JSON. If "saml" is true, it enables SAML mode, keeps the host of
	 * authtoken_url for parseToken, exposes this activity to pages as SCRIPT_INTERFACE and loads
	 * that URL. The interface is added before the load so that the loaded page can reach it.
	 * Otherwise an invalid-domain error is shown and the login page reloads. Malformed JSON is
	 * only logged.
	 */
	private void checkIsSaml(String result) {
		if (result != null) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(result);
				if (jsonObject.optBoolean("saml")) {
					vaultDelegate.setIsSaml(jsonObject.optBoolean("saml"));
					samlTokenHost = Uri.parse(jsonObject.getString("authtoken_url")).getHost();

					mWebView.addJavascriptInterface(this, "SCRIPT_INTERFACE");
					mWebView.loadUrl(jsonObject.getString("authtoken_url"));

				} else {
					VaultAlert.INSTANCE.showErrorMessage(getResources().getString(R.string.invalid_domain), true);
					loadWebViewUrl();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Called from page JavaScript on a WebView background thread, not the UI thread. The text is
	 * used only when samlTokenHost and loadingUrl are both known and their hosts match, ignoring
	 * case. Text containing "AUTHTOKEN=" is parsed as properties, so a line "AUTHTOKEN=abc" gives
	 * the token "abc", which is time-stamped and passed on through redirectIntoApp.
	 */
	@JavascriptInterface
	public void parseToken(String result) {
		String pageUrl = loadingUrl;
		if (samlTokenHost == null || pageUrl == null || !samlTokenHost.equalsIgnoreCase(Uri.parse(pageUrl).getHost())) {
			return;
		}
		if (result.contains("AUTHTOKEN=")) {
			final Properties properties = parseCookie(result);
			authToken = properties.getProperty("AUTHTOKEN");
			delegate.setLoginTimeStamp(System.currentTimeMillis());

			redirectIntoApp();
		}
	}

	/**
	 * Reads the text with Properties.load, which takes one key=value pair per line. It then clears
	 * non-persistent cookies and posts the WebView cache clear to the UI thread, because WebView
	 * calls must not run on the bridge thread. Returns null if reading fails.
	 */
	private Properties parseCookie(String result) {
		try {
			InputStream in = new ByteArrayInputStream(result.getBytes("UTF-8"));
			final Properties properties = new Properties();
			properties.load(in);
			removeCookies();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mWebView.clearCache(true);
				}
			});

			return properties;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Hands a captured token to the app. It deletes vault.db, creates a new DBHelper, stores the
	 * token in the delegate and in VaultUtil, turns off the pop-up flag and starts
	 * PassphraseActivity. The token is stored before the hand-over so the next activity finds it;
	 * cookieValues is emptied last.
	 */
	private void redirectIntoApp() {
		VaultDelegate.dINSTANCE.deleteDatabase("vault.db");
		DatabaseProvider.dbHelper = new DBHelper(getApplicationContext());
		vaultDelegate.setAuthToken(authToken);
		vaultUtil.setAuthToken(authToken);
		VaultDelegate.dINSTANCE.setPopUpToShow(false);
		startPassphraseActivity();
		cookieValues.clear();
	}

	/**
	 * Lets the user continue past an SSL error, where OK calls handler.proceed, or return to the
	 * login page with Cancel. The message names the host of loadingUrl. Any failure while building
	 * the dialog, such as an unparsable URL, is only logged and no dialog appears.
	 */
	private void showSSLSkipConfirmation(final SslErrorHandler handler, String error) {
		try {
			AlertDialog.Builder alertDialog = VaultAlert.INSTANCE.getAlertDialogBuilder(LoginActivity.this);
			View alertView = getLayoutInflater().inflate(R.layout.dialog_latest, null);
			TextView titleView = (TextView) alertView.findViewById(R.id.settings_title);
			TextView msg = (TextView) alertView.findViewById(R.id.settings_subtitle);
			titleView.setText(getResources().getString(R.string.ssl_error_title));
			msg.setText(String.format(getResources().getString(R.string.ssl_error_msg), new URI(loadingUrl).getHost()));
			TextView cancel = (TextView) alertView.findViewById(R.id.cancelButton);
			cancel.setText(R.string.cancel);
			TextView done = (TextView) alertView.findViewById(R.id.doneButton);
			done.setText(R.string.ok);

			done.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sslErrordialog.dismiss();
					handler.proceed();
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sslErrordialog.dismiss();
					loadWebViewUrl();
				}
			});

			alertDialog.setView(alertView);
			sslErrordialog = alertDialog.create();
			sslErrordialog.setCanceledOnTouchOutside(false);
			sslErrordialog.setCancelable(false);
			sslErrordialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for HTTP authentication credentials for host. OK passes the typed user name and
	 * password to handler.proceed; Cancel dismisses the dialog and reloads the login page.
	 * Touching outside or pressing back cannot close the dialog, so one of the buttons must be
	 * used.
	 */
	private void showHttpAuthRequestPopupView(final HttpAuthHandler handler, String host) {
		if (!isFinishing()) {
			try {
				AlertDialog.Builder alertDialog = VaultAlert.INSTANCE.getAlertDialogBuilder(LoginActivity.this);
				View alertView = getLayoutInflater().inflate(R.layout.http_auth_request_layout, null);
				final CustomEditText username = (CustomEditText) alertView.findViewById(R.id.user_name);
				final CustomEditText password = (CustomEditText) alertView.findViewById(R.id.password);
				TextView titleView = (TextView) alertView.findViewById(R.id.settings_title);
				TextView msg = (TextView) alertView.findViewById(R.id.settings_subtitle);
				titleView.setText(getResources().getString(R.string.enter_credentials));
				msg.setText(String.format(getResources().getString(R.string.http_authentication_msg), host));
				TextView cancel = (TextView) alertView.findViewById(R.id.cancelButton);
				cancel.setText(R.string.cancel);
				TextView done = (TextView) alertView.findViewById(R.id.doneButton);
				done.setText(R.string.ok);

				done.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						httpDialog.dismiss();
						handler.proceed(username.getText().toString(), password.getText().toString());
					}
				});
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						httpDialog.dismiss();
						loadWebViewUrl();
					}
				});

				alertDialog.setView(alertView);
				httpDialog = alertDialog.create();
				httpDialog.setCanceledOnTouchOutside(false);
				httpDialog.setCancelable(false);
				httpDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * SAML button handler set from the layout. When online, it asks for a domain and runs
	 * SamlLogin with it on OK; when offline, it shows a short no-connectivity toast.
	 */
	public void askSaml(View view) {
		if (VaultUtil.INSTANCE.checkNetworkConnection()) {
			if (!isFinishing()) {
				try {
					AlertDialog.Builder alertDialog = VaultAlert.INSTANCE.getAlertDialogBuilder(LoginActivity.this);
					View alertView = getLayoutInflater().inflate(R.layout.saml_domain, null);
					final CustomEditText domainName = (CustomEditText) alertView.findViewById(R.id.saml_domain);
					TextView titleView = (TextView) alertView.findViewById(R.id.settings_title);
					titleView.setText(getResources().getString(R.string.saml_login_name));
					TextView cancel = (TextView) alertView.findViewById(R.id.cancelButton);
					cancel.setText(R.string.cancel);
					TextView done = (TextView) alertView.findViewById(R.id.doneButton);
					done.setText(R.string.ok);

					done.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							samlDialog.dismiss();
							SamlLogin login = new SamlLogin(domainName.getText().toString());
							login.execute();

						}
					});
					cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							samlDialog.dismiss();
						}
					});

					alertDialog.setView(alertView);
					samlDialog = alertDialog.create();
					samlDialog.setCanceledOnTouchOutside(true);
					samlDialog.setCancelable(true);
					samlDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			VaultAlert.INSTANCE.showMessage(getResources().getString(R.string.no_network_connectivity_title), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Checks a SAML domain off the UI thread with a GET to the SAML check URL and shows a progress
	 * dialog meanwhile.
	 */
	class SamlLogin extends AsyncTask<String, Void, String> {
		String domain = "";

		public SamlLogin(String domain) {
			this.domain = domain;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			VaultAlert.INSTANCE.showProgressDialog(LoginActivity.this, null, VaultDelegate.dINSTANCE.getResources().getString(R.string.verifying_domain));
		}

		@Override
		protected String doInBackground(String... params) {
			String response = "";
			try {
				// A ResponseFailureException is only logged, which leaves the empty string as the
				// result.
				response = vaultUtil.getResponse(UrlUtility.INSTANCE.getSamlCheckUrl(domain), null, "GET", "");
			} catch (ResponseFailureException e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			VaultAlert.INSTANCE.dismissProgressDialog();
			// A null result or a failed status shows an error and reloads the login page. A
			// response that mentions "saml" goes to checkIsSaml. Any other result only dismisses
			// the progress dialog.
			if (result == null) {
				VaultAlert.INSTANCE.showErrorMessage(getResources().getString(R.string.problem_try_again), true);
				loadWebViewUrl();
			} else if (JsonParser.getStatus(result).equalsIgnoreCase(getResources().getString(R.string.failed_response_text))) {
				VaultAlert.INSTANCE.showErrorMessage(JsonParser.getStatusMessage(result), true);
				loadWebViewUrl();
			} else if (result.contains("saml")) {
				checkIsSaml(result);
			}
		}
	}
}
