/*
 * Shows one file attached to a secret by downloading its encrypted contents, decrypting them
 * inside a WebView, then writing and displaying the result. In online mode FileDownloadTask
 * fetches the file JSON in the background and keeps the encrypted data in contents. Its
 * onPostExecute loads the bundled decryption page, whose onPageFinished hands over the keys and
 * starts decryption. The page calls back through WebInterface.getValue1 with a data URI, which
 * postHandler decodes on the UI thread, writes under a local name and shows through loadFile.
 * Offline, or when the task's result is null or the failure text, loadFile reads a stored copy
 * under that local name instead.
 */
package com.zoho.vault.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zoho.vault.R;
import com.zoho.vault.exceptions.ResponseFailureException;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.Encryptor;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.NetworkUtil;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileViewFragment extends Fragment {

	/**
	 * Inflated once and reused; arguments are read and the download started only while this is
	 * null.
	 */
	private View view = null;
	long file_id;
	String sec_name;
	long sec_id;

	private ImageView mImgView;
	private TextView emptyView;
	private ProgressBar mProgressBar;
	/**
	 * The handler of the window's decor view, used to move JavaScript bridge callbacks onto the UI
	 * thread.
	 */
	private Handler mHandler;
	/**
	 * Created in code rather than found in the layout; it runs the decryption page and script.
	 */
	WebView mWebView;
	TextView mTextView;
	VaultUtil vaultUtil = VaultUtil.INSTANCE;
	/**
	 * Selects the shared-key path in onPageFinished and startDecryption.
	 */
	boolean isShared;
	/**
	 * Starts as the name from the arguments and is later rewritten to the local storage name, e.g.
	 * id 42 and "my file.png" give "42_my%20file.png".
	 */
	String file_name;
	/**
	 * Keeps the name as given, for the action bar subtitle, after file_name is rewritten.
	 */
	String original_file_name;
	/**
	 * The encrypted data string from the download response, passed to the page when decryption
	 * starts.
	 */
	String contents;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.file_layout, container, false);
			mImgView = (ImageView) view.findViewById(R.id.file_contents);
			emptyView = (TextView) view.findViewById(R.id.emptyView);
			mProgressBar = (ProgressBar) view.findViewById(R.id.file_progress);
			Bundle bundle = getArguments();
			mWebView = new WebView(getActivity());
			mTextView = (TextView) view.findViewById(R.id.file_contents_text);

			file_id = bundle.getLong("file_id", 0);
			file_name = bundle.getString("file_name");
			original_file_name = file_name;
			sec_name = bundle.getString("secName");
			sec_id = bundle.getLong("sec_id", 0);
			isShared = bundle.getBoolean("isShared", false);
			mHandler = getActivity().getWindow().getDecorView().getHandler();

			((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(sec_name);
			((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(original_file_name);

			// Only the progress bar shows until loadFile picks the image, text or empty view.
			setLoading(true, false, false);

			startDownload();

		} else {
			// parent may already have this layout attached, so remove it
			// before returning it
			if (view.getParent() != null) {
				ViewGroup parent = (ViewGroup) view.getParent();
				parent.removeView(view);
				return view;
			}
		}

		return view;
	}

	private void setLoading(boolean isLoading, boolean isImageView, boolean isTextView) {

		// Each flag shows its view or removes it from layout; emptyView is not touched here and
		// callers show it separately.
		mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		mImgView.setVisibility(isImageView ? View.VISIBLE : View.GONE);
		mTextView.setVisibility(isTextView ? View.VISIBLE : View.GONE);
	}

	private void startDownload() {
		if (vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
			String file_url_params_format = VaultDelegate.dINSTANCE.getResources().getString(
					R.string.secret_file_url);
			// The resource is a format string that takes the secret id and then the file id, and
			// is appended to the root URL below.
			String file_url_params = String.format(file_url_params_format, sec_id, file_id);

			String fileDetailsUrl = VaultDelegate.dINSTANCE.getRootUrl() + file_url_params;
			new FileDownloadTask().execute(fileDetailsUrl);
		} else {
			// Offline, this builds the same local name the online path writes to, so a copy saved
			// on an earlier online view can be read.
			file_name = file_name.replaceAll(" ", "%20");
			file_name = file_id + "_" + file_name;
			loadFile();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebview() {
		// The decryption page needs JavaScript, and the bridge object exposes WebInterface's
		// annotated methods to it.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new WebInterface(getActivity()), "ZohoVaultJs");
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				// Returning true consumes console messages so the WebView does not log them
				// itself.
				return true;
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The keys must be set in the page before decryption starts, which is why
				// startDecryption follows them. All values go through JSONObject.quote.
				if (!isShared) {
					evaluateJavaScript("setSecretKey("
							+ JSONObject.quote(VaultUtil.INSTANCE.getPassphrase()) + ")");
				} else {
					evaluateJavaScript("setSharedSecretKey("
							+ JSONObject.quote(VaultUtil.INSTANCE.getPassphrase()) + ", "
							+ JSONObject.quote(VaultUtil.INSTANCE.getSharingKey()) + ", "
							+ JSONObject.quote(VaultUtil.INSTANCE.getPrivateKey()) + ", "
							+ JSONObject.quote(VaultUtil.INSTANCE.getSecuredKey()) + ")");
				}

				startDecryption(contents);
			}
		});

		// Loading the asset page triggers onPageFinished above, which sets the keys and starts
		// decryption.
		mWebView.loadUrl("file:///android_asset/decrypt.html");
	}

	private void startDecryption(String value) {
		String securedKey = VaultUtil.INSTANCE.getSecuredKey();
		if (!isShared) {
			// Own secrets pass the secured key; shared ones pass an empty string after the keys
			// were given to setSharedSecretKey.
			evaluateJavaScript("Vault.fileDecrypt(" + JSONObject.quote(value) + ", " + JSONObject.quote(securedKey) + ")");
		} else {
			evaluateJavaScript("Vault.fileDecrypt(" + JSONObject.quote(value) + ", '')");
		}

	}

	@SuppressLint("NewApi")
	public void evaluateJavaScript(String str) {
		// The delegate flag picks the path: 1 uses evaluateJavascript with an empty result
		// callback, 0 loads a javascript: URL, and any other value runs nothing.
		if (VaultDelegate.dINSTANCE.getIsWebViewMethodAvailable() == 1) {
			mWebView.evaluateJavascript(str, new ValueCallback<String>() {
				@TargetApi(11)
				@Override
				public void onReceiveValue(String s) {

				}
			});
		} else if (VaultDelegate.dINSTANCE.getIsWebViewMethodAvailable() == 0) {
			mWebView.loadUrl("javascript:" + str);
		}
	}

	public class WebInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		public WebInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void writeLog(String log) {
			Log.e("Zoho Vault", "File viewer fragment---->" + log);
		}

		@JavascriptInterface
		public void getValue1(String jsonForm) {
			postHandler(jsonForm);
		}
	}

	private void postHandler(final String contents) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// the decrypted value is a data URI; the part after the first comma is the Base64 payload
				StringTokenizer st = new StringTokenizer(contents);
				st.nextToken(",");
				String base64Data = st.nextToken(",");

				// The decoded bytes are the plain file; writeFile stores them under the rewritten
				// name, which loadFile then reads back.
				byte[] extracted_contents = Base64.decode(base64Data.getBytes(), Base64.DEFAULT);

				Encryptor.INSTANCE.writeFile(file_name, extracted_contents);
				loadFile();
			}
		});
	}

	private void loadFile() {
		FileInputStream fis = null;
		try {
			// Opened to detect a missing file: FileNotFoundException here leads to the empty view,
			// while the bytes come from Encryptor.readFile.
			fis = VaultDelegate.dINSTANCE.openFileInput(file_name);

			byte[] file_contents = Encryptor.INSTANCE.readFile(file_name);

			MimeTypeMap.getSingleton();
			MimeTypeMap.getFileExtensionFromUrl(file_name);
			FileNameMap fileNameMap = URLConnection.getFileNameMap();

			// The type is guessed from the file name's extension alone. Only image and text types
			// are displayed. For any other type, the empty view is shown.
			String type = fileNameMap.getContentTypeFor(file_name);

			if (type != null && type.contains("image")) {
				// The Base64 round trip returns the same bytes, which BitmapFactory decodes into
				// the image.
				byte[] fi = Base64.decode(Base64.encodeToString(file_contents, Base64.DEFAULT), Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(fi, 0, fi.length);
				mImgView.setImageBitmap(bitmap);
				setLoading(false, true, false);
			} else if (type != null && type.contains("text")) {
				String filecontentString = Base64.encodeToString(file_contents, Base64.DEFAULT);
				// The bytes are turned into text with the platform's default charset.
				String decoded_string = new String(Base64.decode(filecontentString.getBytes(), Base64.DEFAULT));
				mTextView.setText(decoded_string);
				mTextView.setMovementMethod(new ScrollingMovementMethod());
				setLoading(false, false, true);
			} else {
				setLoading(false, false, false);
				emptyView.setVisibility(View.VISIBLE);
			}

		} catch (FileNotFoundException e) {
			setLoading(false, false, false);
			emptyView.setVisibility(View.VISIBLE);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class FileDownloadTask extends AsyncTask<String, Void, String> {

		String response;

		@Override
		protected String doInBackground(String... urls) {
			String result = null;

			// Connection and mode are checked again here; if either fails, the request is skipped
			// and contents, null unless set before, is returned.
			if (vaultUtil.checkNetworkConnection()
					&& vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
				try {
					response = NetworkUtil.getResponse(urls[0], vaultUtil.getAuthToken(),
							"POST", "");
					if (response != null) {
						// The status text is compared with the success string resource; any other
						// status returns the literal "failed".
						String responseText = JsonParser.getStatusMessage(response);

						if (responseText.equals(VaultDelegate.dINSTANCE.getResources().getString(
								R.string.success_response_text))) {

							JSONObject json_response = new JSONObject(response);
							JSONObject operation = json_response.getJSONObject("operation");
							JSONObject details = operation.getJSONObject("details");
							// FILEDATA holds a JSON array encoded as a string; only its first
							// entry is used.
							JSONArray file_info_array = new JSONArray(details.getString("FILEDATA"));
							JSONObject file_info = file_info_array.getJSONObject(0);

							// Renamed here so the later writeFile in postHandler stores under the
							// local name.
							file_name = file_name.replaceAll(" ", "%20");
							file_name = file_id + "_" + file_name;
							contents = file_info.getString("data");

						} else {
							return "failed";
						}
					}
				} catch (ResponseFailureException e) {
					// Any failure returns null, which onPostExecute handles by loading the stored
					// copy.
					e.printStackTrace();
					return result;
				} catch (Exception e) {
					e.printStackTrace();
					return result;
				}
			}
			// Reached on success, on a null response, or when the request was skipped; in the last
			// two cases contents may be null.
			result = contents;
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result == null
					|| result.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(
							R.string.failed_response_text))) {
				file_name = file_name.replaceAll(" ", "%20");
				file_name = file_id + "_" + file_name;
				loadFile();
			} else {
				// A result that is not null and not the failure text is the encrypted data in
				// contents, so the decryption page is loaded.
				setUpWebview();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			// The title and subtitle are set again on each resume once the arguments have been
			// read.
			if (sec_name != null) {
				((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(sec_name);
				((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(original_file_name);
			}
		}

	}
}
