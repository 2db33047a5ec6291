/*
 * Shows a web page for one stored entry in a WebView and fills its login form with the entry's
 * stored user id and password, optionally submitting it. onCreateView inflates and caches the
 * layout once, then setMemberValues reads the fragment arguments and setUpWebView starts the load.
 * MyWebViewClient puts each new URL into the action bar subtitle and asks the user before going
 * past an SSL error. It swaps in an error layout when a load fails. After the first finished load
 * whose host matches the starting site, it injects the fill script once. The shared error flag
 * keeps the WebView hidden after a failed load.
 */
package com.zoho.vault.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zoho.vault.R;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;

import java.net.URI;
import java.util.ArrayList;

import org.json.JSONObject;

public class WebviewFragment extends Fragment
{
	private ProgressBar mProgressBar;
	private WebView mWebView;
	private String mUrl, sec_name;
	/**
	 * Keeps the URL from the arguments while mUrl follows navigation, so isSiteHost always
	 * compares against the first page's host.
	 */
	private String mSiteUrl;
	/**
	 * Set by onReceivedError; while true, onPageFinished leaves the WebView hidden. Only
	 * setUpWebView clears it.
	 */
	private boolean error = false;
	/**
	 * Empty defaults are what the script fills in when decrypted_values holds fewer than two
	 * entries.
	 */
	private String mPassword = "", mUserId = "";
	/**
	 * The script submits or clicks only when this equals 1; any other value only fills the fields.
	 */
	private int mIsAutoSubmit;
	/**
	 * Kept in a field so both button listeners can dismiss it; it is assigned before show(), so a
	 * click always finds it set.
	 */
	private AlertDialog sslErrordialog;
	/**
	 * Makes the fill script run at most once per fragment instance, even across redirects and
	 * later navigation inside the WebView.
	 */
	private boolean triedLogin = false;
	/**
	 * Cached so a later onCreateView reuses the same WebView and its loaded page instead of
	 * loading again.
	 */
	private View view = null;
	private TextView textView;
	private LinearLayout connection_error;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		if (view == null)
		{

			view = inflater.inflate(R.layout.frag_webview, container, false);
			mWebView = (WebView) view.findViewById(R.id.webview_main);
			mProgressBar = (ProgressBar) view.findViewById(R.id.webview_progress_bar);
			textView = (TextView) view.findViewById(R.id.webview_text);
			connection_error = (LinearLayout) view.findViewById(R.id.connection_error_layout);
			// Stays hidden until onReceivedError shows it.
			connection_error.setVisibility(View.GONE);

			// Must run before setUpWebView, which loads mUrl.
			setMemberValues();
			setUpWebView();
		}

		else
		{
			// A cached view may still be attached to its old container; detaching it first keeps
			// the framework from rejecting it as a child that already has a parent.
			if (view.getParent() != null)
			{
				((ViewGroup) view.getParent()).removeView(view);
				return view;
			}
		}
		return view;
	}

	private void setMemberValues()
	{
		final Bundle args = getArguments();
		mUrl = args.getString("url");
		mSiteUrl = mUrl;
		sec_name = args.getString("sec_name");
		mIsAutoSubmit = args.getInt("is_auto_submit");

		// Index 0 is the user id and index 1 the password; a shorter list leaves both as empty
		// strings.
		final ArrayList<String> values = args.getStringArrayList("decrypted_values");
		if (values.size() >= 2)
		{
			mUserId = values.get(0);
			mPassword = values.get(1);
		}
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(sec_name);

	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView()
	{
		WebSettings webSettings = mWebView.getSettings();
		error = false;
		// Both injection paths in evaluateJavaScript need JavaScript enabled.
		webSettings.setJavaScriptEnabled(true);
		webSettings.supportZoom();
		mWebView.canGoBack();
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new MyWebViewClient());
		// The WebView stays hidden behind the progress bar until onPageFinished reveals it.
		showProgressBarAndHideWebView();
		mWebView.loadUrl(mUrl);
	}

	private boolean isSiteHost(String url)
	{
		try
		{
			final String siteHost = new URI(mSiteUrl).getHost();
			final String pageHost = new URI(url).getHost();
			if (siteHost == null || pageHost == null)
			{
				return false;
			}
			// A fixed locale keeps lower-casing from following locale rules such as the Turkish
			// dotless i.
			final String site = siteHost.toLowerCase(java.util.Locale.US);
			final String page = pageHost.toLowerCase(java.util.Locale.US);
			return page.equals(site) || page.endsWith("." + site);
		} catch (Exception e)
		{
			return false;
		}
	}

	private void hideProgressAndShowWebView()
	{
		mProgressBar.setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
	}

	private void showProgressBarAndHideWebView()
	{
		mProgressBar.setVisibility(View.VISIBLE);
		mWebView.setVisibility(View.GONE);
	}

	@SuppressLint("NewApi")
	public void evaluateJavaScript(String javascript)
	{
		// The flag picks the route: 1 uses evaluateJavascript with a callback that ignores the
		// result, 0 loads the script as a javascript: URL, and any other value runs nothing.
		if (VaultDelegate.dINSTANCE.getIsWebViewMethodAvailable() == 1)
		{
			mWebView.evaluateJavascript(javascript, new ValueCallback<String>()
			{
				@TargetApi(11)
				@Override
				public void onReceiveValue(String value)
				{

				}
			});
		}
		else if (VaultDelegate.dINSTANCE.getIsWebViewMethodAvailable() == 0)
		{
			mWebView.loadUrl("javascript:" + javascript);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (getActivity() != null)
		{
			// Re-applies the title and the latest URL as subtitle on each resume. sec_name is
			// still null only if setMemberValues has not run.
			if (sec_name != null)
			{
				((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(sec_name);
				((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(mUrl);
			}
			
		}

	}

	private void showSSLSkipConfirmation(final SslErrorHandler handler, String message)
	{
		try
		{
			final AlertDialog.Builder alertDialog = VaultAlert.INSTANCE.getAlertDialogBuilder(getActivity());
			final View alertView = getActivity().getLayoutInflater().inflate(R.layout.dialog_latest, null);
			final TextView titleView = (TextView) alertView.findViewById(R.id.settings_title);
			final TextView msg = (TextView) alertView.findViewById(R.id.settings_subtitle);
			titleView.setText(getResources().getString(R.string.ssl_error_title));
			// String.format puts the host of the page now shown into the ssl_error_msg text. Any
			// exception while building the dialog is only printed, and no dialog is shown.
			msg.setText(String.format(getResources().getString(R.string.ssl_error_msg), new URI(mWebView.getUrl()).getHost()));
			final TextView cancel = (TextView) alertView.findViewById(R.id.cancelButton);
			cancel.setText(R.string.cancel);
			final TextView done = (TextView) alertView.findViewById(R.id.doneButton);
			done.setText(R.string.ok);

			done.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					sslErrordialog.dismiss();
					handler.proceed();
				}
			});
			cancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					sslErrordialog.dismiss();
					handler.cancel();
				}
			});
			alertDialog.setView(alertView);
			sslErrordialog = alertDialog.create();
			// With both flags off, back presses and outside taps do nothing, so the dialog closes
			// only through the two buttons, each of which resolves the handler.
			sslErrordialog.setCanceledOnTouchOutside(false);
			sslErrordialog.setCancelable(false);
			sslErrordialog.show();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private final class MyWebChromeClient extends WebChromeClient
	{
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm)
		{
			// Returning true marks each page console message as handled, so WebView does not log
			// it.
			return true;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result)
		{
			return super.onJsAlert(view, url, message, result);
		}
		
	}

	private final class MyWebViewClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// mUrl follows each navigation, so the subtitle here and in onResume shows the page
			// now loading.
			mUrl = url;
			if (getActivity() != null)
			{
				((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(mUrl);
			}

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			// Skips the dialog while the activity is finishing.
			if (!getActivity().isFinishing())
				showSSLSkipConfirmation(handler, error.toString());

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// onPageFinished still runs after a failed load; this flag stops it from replacing the
			// error text with the WebView.
			error = true;
			mWebView.setVisibility(View.INVISIBLE);
			textView.setVisibility(View.VISIBLE);
			connection_error.setVisibility(View.VISIBLE);
			textView.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.connection_error));
			mProgressBar.setVisibility(View.GONE);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		/**
		 * Runs after every page load. The script's first pass walks each form. At the form's first
		 * password field it writes the password and steps back to the nearest earlier text or
		 * email input for the user id. It submits the form when mIsAutoSubmit is 1 and sets
		 * loginform false, so no later field is filled. A password field is skipped when the page
		 * has more than one form and more than two text inputs precede it in its form. For
		 * example, with two forms, a password after three text fields is passed over.
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Fills the first login form (or loose password input) with the stored credentials
			String js = "javascript:" + "function f(mPassword,mUserId,mIsAutoSubmit)"
					+ "{" + "var childforms = document.forms.length;" + " var loginform=true;" + " for(var i=0;i<childforms;i++)" + " { "
					+ " var formelement = document.forms[i].elements;" + " var formname = document.forms[i];" + " var textfield = 0;"
					+ " for(var j = 0; j < formelement.length; j++) " +
					"{ " + " if(formelement[j].type=='text') { textfield++; } " + " if(loginform == true) "
					+ " { "
					+ " if(formelement[j].type=='password')" + "  { "

					+ "  if((childforms > 1)&&(textfield > 2)){ continue; } "

					+ "  formelement[j].value = mPassword;"
					+ " j--;"
					+ " while( j >= 0 )" + " { "
					+ " if( (formelement[j].type == 'text') || (formelement[j].type == 'email') )" + " {" + " formelement[j].value = mUserId; " + " break; " + " } "
					+ " j--; "
					+ " } " + " if (mIsAutoSubmit == 1) " + " { " + " document.forms[i].submit(); " + " } " + " loginform = false;   "
					+ " }   "
					+ " } "
					+ " }   "
					+ " } "
					+ " if(loginform != false) "
					+ " { "

					+ " var elem_leng = document.getElementsByTagName('input').length; "

					+ " for(var i=0;i < elem_leng; i++)" + " { " + " if(document.getElementsByTagName('input')[i].type =='password')" + " { " + " document.getElementsByTagName('input')[i].value = mPassword; "
					+ " var loginform =  false; " + " var j = i; " + " j--;"
					+ " while( j >= 0)" + " {   "
					+ " if((document.getElementsByTagName('input')[j].type =='text')||(document.getElementsByTagName('input')[j].type =='email'))"
					+ " {  " + " document.getElementsByTagName('input')[j].value = mUserId; " + " break; " + " } " + " j--; " + " } " + " }   "
					+ " if(loginform==false && mIsAutoSubmit==1)" + " { " + " if((document.getElementsByTagName('input')[i].type=='button')||(document.getElementsByTagName('input')[i].type=='submit'))" + " { "
					+ " document.getElementsByTagName('input')[i].click();" + " break;" + " }" + " } " + " } " + " } " + " }"

					+ " f(" + JSONObject.quote(mPassword) + "," + JSONObject.quote(mUserId) + "," + mIsAutoSubmit + ")";

			// If no form matched, a second pass fills every password input on the page, each with
			// its nearest earlier text or email input. With auto-submit, it clicks the first
			// button or submit input after the first filled password. JSONObject.quote turns each
			// credential into an escaped string literal, so a quote or backslash inside it cannot
			// break the script. The fill runs once, and only on a page whose host matches the
			// starting site.
			if (!triedLogin && isSiteHost(url))
			{
				evaluateJavaScript(js);
				triedLogin = true;
			}

			if (!error)
			
				hideProgressAndShowWebView();
				
					
			
		}
	}
}
