/*
 * Stand-in for what a user does on the accounts sign-in page and on the first-vault sign-up page
 * inside the app's WebViews (Robolectric's WebView shows no pages). Shared by the tests and the
 * start command; runs on the main thread of a Robolectric test. Not part of the app.
 *   signIn: POST /signin at the stand-in accounts service, hand its cookies to CookieManager and
 *           send LoginActivity's WebView (mobile_sso_wv) on to the service URL it names.
 *   signUp: POST the new passphrase with the user's token to the stand-in's sign-up endpoint, then
 *           send SignUpActivity's WebView (mobile_signup_wv) to <sign-up URL>&signup=SUCCESS.
 */
package stub;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;

public final class SignInPage {

	private SignInPage() {
	}

	/** Returns false, leaving the app on its login page, when the stand-in refuses the password. */
	public static boolean signIn(Activity loginActivity, String email, String password) {
		StubServer server = StubServer.get();
		List<String> cookies = new ArrayList<>();
		String body = post(server.accountsUrl() + "signin",
				"email=" + enc(email) + "&password=" + enc(password), cookies);
		Map<String, Object> reply = body == null ? null : Json.parseObject(body);
		Object redirect = reply == null ? null : reply.get("redirect");
		if (!(redirect instanceof String)) return false;
		CookieManager cm = CookieManager.getInstance();
		for (String cookie : cookies) {
			cm.setCookie(StubServer.SERVICE_URL + "/", cookie);
			cm.setCookie("https://accounts." + StubServer.DOMAIN + "/", cookie);
		}
		// This is a loadUrl call rather than navigation by the page itself, so the WebViewClient's
		// shouldOverrideUrlLoading does not see it.
		webView(loginActivity, "mobile_sso_wv").loadUrl((String) redirect);
		return true;
	}

	/** Sets up the vault of the signed-in user (PBKDF2_AES); false if the stand-in refuses. */
	public static boolean signUp(Activity signUpActivity, String email, String passphrase) {
		StubServer server = StubServer.get();
		StubServer.User u = server.user(email);
		List<String> tokens = u == null ? new ArrayList<>() : server.tokens(u);
		if (tokens.isEmpty()) return false;
		String body = post(server.vaultUrl() + "api/signup",
				"token=" + enc(tokens.get(tokens.size() - 1)) + "&passphrase=" + enc(passphrase), null);
		if (body == null) return false;
		WebView wv = webView(signUpActivity, "mobile_signup_wv");
		String page = wv.getUrl();
		if (page == null || !page.contains("/api/signup")) {
			int id = signUpActivity.getResources().getIdentifier("sign_up_web_view_url", "string",
					signUpActivity.getPackageName());
			page = String.format(signUpActivity.getString(id), StubServer.SERVICE_URL);
		}
		wv.loadUrl(page + "&signup=SUCCESS");
		return true;
	}

	private static WebView webView(Activity a, String name) {
		return (WebView) a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** POSTs a form; the body on HTTP 200, else null. Set-Cookie values go into cookies. */
	private static String post(String url, String form, List<String> cookies) {
		try {
			HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
			if (c.getResponseCode() != 200) return null;
			if (cookies != null)
				for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
					if ("Set-Cookie".equalsIgnoreCase(h.getKey())) cookies.addAll(h.getValue());
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
