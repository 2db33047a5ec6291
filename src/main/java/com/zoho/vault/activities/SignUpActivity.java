/*
 * Hosts a sign-up page in a WebView. The page URL is formatted from a string resource and the
 * delegate's service URL, and each load sends an Authorization header built from the stored auth
 * token. When offline, the web view is hidden behind a no-network panel and a connectivity
 * receiver reloads the page once the connection returns; load errors show an error panel. Page
 * starts are watched: the sign-up URL shows a progress overlay, and that URL followed by
 * "&signup=SUCCESS" moves on to the passphrase screen. The static thisActivity is non-null only
 * while the activity is resumed.
 */
package com.zoho.vault.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zoho.vault.R;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import java.util.HashMap;

public class SignUpActivity extends ActionBarActivity {

	/**
	 * Result code set when back closes the screen.
	 */
	public static final int SIGNUP_FINISH_ACTIVITY = 50;

	private VaultDelegate delegate = VaultDelegate.dINSTANCE;

	private NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();

	private LinearLayout connectionErrorLayout;
	private TextView connectionErrorText;
	private RelativeLayout loginProgressLayout;
	private LinearLayout noNetworkLayout;
	private LinearLayout themeLogoLayout;

	private WebView mWebView;
	HashMap<String, String> authHeaders;
	/**
	 * Keeps the receiver registered at most once and unregistered only if it was registered.
	 */
	private boolean receiverRegistered;
	/**
	 * Set at the start of loadWebViewUrl, even when offline, so reloadUrl and the receiver reload
	 * this exact address later.
	 */
	private String tempWebViewUrl;

	static Activity thisActivity = null;
	private VaultUtil vaultUtil = VaultUtil.INSTANCE;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_signup);

		loginProgressLayout = (RelativeLayout) findViewById(R.id.login_progress_layout);

		themeLogoLayout = (LinearLayout) findViewById(R.id.theme_logo_layout);
		noNetworkLayout = (LinearLayout) findViewById(R.id.no_network_layout);
		connectionErrorLayout = (LinearLayout) findViewById(R.id.connection_error_layout);
		connectionErrorText = (TextView) findViewById(R.id.connection_error);

		// Must run before loadWebViewUrl, which needs mWebView and its clients in place for the
		// first load.
		loadWebView();
		loadWebViewUrl();
	}

	public void loadWebViewUrl() {

		tempWebViewUrl = String.format(getResources().getString(R.string.sign_up_web_view_url),delegate.getServiceUrl());

		if (!VaultUtil.INSTANCE.checkNetworkConnection()) {
			registerReceiver();
		} else {
			authHeaders = new HashMap<String, String>();
			// The header map is rebuilt for each load, so it carries the token current at that
			// moment. shouldOverrideUrlLoading reuses this map for links on the same host.
			String authorization = "Zoho-authtoken " + VaultUtil.INSTANCE.getAuthToken();
			authHeaders.put("Authorization", authorization);

			mWebView.loadUrl(String.format(getResources().getString(
							R.string.sign_up_web_view_url),
							delegate.getServiceUrl()), authHeaders);
		}
	}
	@SuppressLint("SetJavaScriptEnabled")
	public void loadWebView() {

		mWebView = new WebView(this);
		mWebView = (WebView) findViewById(R.id.mobile_signup_wv);

		WebSettings webSettings = mWebView.getSettings();

		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		mWebView.setWebChromeClient(new CustomWebChromeClient());
		mWebView.setWebViewClient(new SignUpWebViewClient());
		webSettings.setJavaScriptEnabled(true);

		webViewRequestFocus();
	}

	private void webViewRequestFocus() {
		// Returns false so the WebView still handles every touch; on down and up it only takes
		// focus if missing, so fields in the page can receive input.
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

	private void deRegisterReceiver() {
		if (receiverRegistered) {
			unregisterReceiver(networkChangeReceiver);
			receiverRegistered = false;
		}
	}

	/**
	 * Swaps to the no-network panel on every call, even when the receiver was already registered.
	 */
	private void registerReceiver() {
		if (!receiverRegistered) {
			registerReceiver(networkChangeReceiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
			receiverRegistered = true;
		}
		mWebView.setVisibility(View.GONE);
		loginProgressLayout.setVisibility(View.GONE);
		noNetworkLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * Reload handler. When online, it switches the app to online mode, hides both error panels,
	 * fades the view in and reloads the saved URL with a fresh header. Otherwise it only shows a
	 * toast.
	 */
	public void reloadUrl(View reload) {
		if (mWebView != null && vaultUtil.checkNetworkConnection()) {
			vaultUtil
					.setAppMode(Constants.ApplicationMode.ONLINE_MODE);
			noNetworkLayout.setVisibility(View.GONE);
			connectionErrorLayout.setVisibility(View.GONE);
			webViewAnimation();
			mWebView.setVisibility(View.VISIBLE);
			authHeaders = new HashMap<String, String>();
			String authorization = "Zoho-authtoken " + VaultUtil.INSTANCE.getAuthToken();
			authHeaders.put("Authorization", authorization);
			mWebView.loadUrl(tempWebViewUrl, authHeaders);
		} else {
			Toast.makeText(
					thisActivity,
					getResources().getString(
							R.string.please_check_your_network_connection),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Blanks the page and shows the error panel over a grey web view background. The receiver is
	 * registered so a later connectivity broadcast can reload the page.
	 */
	public void showError(String errorDesc) {

		if (!receiverRegistered) {
			registerReceiver(networkChangeReceiver, new IntentFilter(
							ConnectivityManager.CONNECTIVITY_ACTION));
			receiverRegistered = true;
		}

		mWebView.setVisibility(View.VISIBLE);
		noNetworkLayout.setVisibility(View.GONE);

		mWebView.loadData("<html></html", "text/html", "UTF-8");

		loginProgressLayout.setVisibility(View.GONE);
		mWebView.setBackgroundColor(Color.parseColor("#EEEEEE"));
		connectionErrorLayout.setVisibility(View.VISIBLE);
		connectionErrorText.setText(getResources().getString(
				R.string.webview_load_error));
	}

	public void showWebView() {
		mWebView.setVisibility(View.VISIBLE);
		webViewAnimation();
		// The progress overlay stays for 600 ms, so it is still covering while the fade-in starts.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				loginProgressLayout.setVisibility(View.GONE);
			}
		}, 600);
	}

	public void webViewAnimation() {
		Animation fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.webview_fade_in);
		mWebView.startAnimation(fadeInAnim);
	}

	private void startPassphraseActivity() {

		// Unregistered before finish so the receiver does not outlive this screen.
		deRegisterReceiver();
		Intent intent = new Intent(SignUpActivity.this, PassphraseActivity.class);
		intent.putExtra("passphrase_text",getResources().getString(R.string.text_reenter_passphrase));
		startActivity(intent);
		finish();

	}

	@Override
	public void onBackPressed() {
		// A showing alert popup is dismissed first; only when none is showing does back set the
		// result and close.
		PopupWindow popUpwindow = VaultAlert.INSTANCE.getPopUpInstance();
		if (popUpwindow != null && popUpwindow.isShowing()) {
			popUpwindow.dismiss();
		} else {
			setResult(SIGNUP_FINISH_ACTIVITY);
			finish();
		}

	}

	class SignUpWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			if (isSignUpServiceUrl(url)) {
				webView.loadUrl(url,authHeaders);
			} else {
				webView.loadUrl(url);
			}
			return true;
		}

		public void onReceivedHttpAuthRequest(WebView view,HttpAuthHandler handler, String host, String realm) {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// the default handling cancels the load on certificate errors
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Any load error replaces the page with the error panel.
			showError(description);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// If the formatted URL is U, a page starting at U&signup=SUCCESS triggers the
			// hand-off, while any other URL containing U shows the progress overlay. Both checks
			// use contains, so extra text around U still matches.
			String checkUrl = String.format(getResources().getString(
					R.string.sign_up_web_view_url),
					delegate.getServiceUrl())
					+ "&signup=SUCCESS";
			if (!url.contains(checkUrl)) {
				if (url.contains(String.format(getResources().getString(
						R.string.sign_up_web_view_url),
						delegate.getServiceUrl()))) {
					loginProgressLayout.setVisibility(View.VISIBLE);
				}
			}
			if (url.contains(checkUrl)) {
				Toast.makeText(
						thisActivity,
						getResources().getString(
								R.string.passphrase_registered),
						Toast.LENGTH_SHORT).show();

				SignUpActivity.this.startPassphraseActivity();
			}
		}
	}

	public static Activity getInstance() {
		return thisActivity;
	}

	/**
	 * Compares only scheme and host, ignoring case; path and port are ignored. A null URL, saved
	 * URL, target host or target scheme yields false.
	 */
	private boolean isSignUpServiceUrl(String url) {
		if (url == null || tempWebViewUrl == null) {
			return false;
		}
		Uri target = Uri.parse(url);
		Uri service = Uri.parse(tempWebViewUrl);
		String targetHost = target.getHost();
		String targetScheme = target.getScheme();
		return targetHost != null && targetHost.equalsIgnoreCase(service.getHost())
				&& targetScheme != null && targetScheme.equalsIgnoreCase(service.getScheme());
	}

	final class CustomWebChromeClient extends WebChromeClient {

		public void onProgressChanged(WebView webView, int newProgress) {
			// At 100 the page is revealed only when online. Offline, the no-network panel set by
			// registerReceiver stays.
			if (newProgress == 100) {
				if (VaultUtil.INSTANCE.checkNetworkConnection()) {
					showWebView();
				}
			}
		}
	}

	protected void onResume() {
		super.onResume();
		// getInstance returns this only between onResume and onPause and null otherwise; toasts
		// use it as their context.
		thisActivity = this;
	}

	protected void onPause() {
		super.onPause();
		thisActivity = null;
	}

	/**
	 * onStop and onDestroy both dismiss a showing popup so it does not remain after the screen is
	 * gone.
	 */
	protected void onStop() {
		super.onStop();
		PopupWindow popUpwindow = VaultAlert.INSTANCE.getPopUpInstance();
		if (popUpwindow != null && popUpwindow.isShowing()) {
			popUpwindow.dismiss();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		PopupWindow popUpwindow = VaultAlert.INSTANCE.getPopUpInstance();
		if (popUpwindow != null && popUpwindow.isShowing()) {
			popUpwindow.dismiss();
		}
	}

	public class NetworkChangeReceiver extends BroadcastReceiver {

		/**
		 * Acts only when a broadcast finds a connection; broadcasts for a lost connection are
		 * ignored. The web view is not made visible here; showWebView does that once progress
		 * reaches 100.
		 */
		public void onReceive(Context context, Intent intent) {
			if (mWebView != null) {
				if (vaultUtil.checkNetworkConnection()) {
					vaultUtil
							.setAppMode(Constants.ApplicationMode.ONLINE_MODE);
					noNetworkLayout.setVisibility(View.GONE);
					connectionErrorLayout.setVisibility(View.GONE);
					webViewAnimation();
					mWebView.clearView();
					authHeaders = new HashMap<String, String>();
					String authorization = "Zoho-authtoken " + VaultUtil.INSTANCE.getAuthToken();
					authHeaders.put("Authorization", authorization);
					mWebView.loadUrl(tempWebViewUrl, authHeaders);

				}
			}

		}
	};

}
