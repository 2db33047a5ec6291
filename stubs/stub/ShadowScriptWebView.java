/*
 * Stand-in for android.webkit.WebView (the Chromium WebView of a device), not part of the app.
 * Robolectric's own WebView shadow runs no script; this one does a WebView's part and no more:
 *  - file:///android_asset/ pages are read from the app's assets and their scripts (inline and
 *    <script src>, in order) run in Rhino in a fresh scope per page: window, a minimal document
 *    (body.innerHTML), console.log, alert (-> WebChromeClient.onJsAlert), crypto.getRandomValues
 *    (SecureRandom) and the objects given to addJavascriptInterface (their @JavascriptInterface
 *    methods);
 *  - http(s) pages are fetched with GET (CookieManager cookies sent, Set-Cookie stored back, extra
 *    headers sent); their body becomes document.body.innerHTML and no page script runs;
 *  - "javascript:" URLs and evaluateJavascript run in the current page's scope;
 *  - every page load posts onPageStarted, then onPageFinished and onProgressChanged(100) to the
 *    main looper. Script errors are logged, as a browser console does. Nothing is rendered.
 * Scripts and JS-interface calls run on the main looper (a device calls the interfaces on a
 * background thread).
 * Registered in src/test/resources/robolectric.properties: shadows=stub.ShadowScriptWebView
 */
package stub;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.typedarrays.NativeArrayBufferView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowScriptWebView extends ShadowWebView {

	private static final String TAG = "WebView";
	private static final String ASSETS = "file:///android_asset/";
	private static final Pattern SCRIPT = Pattern.compile("<script\\b([^>]*)>(.*?)</script\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern SRC = Pattern.compile("\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
	private static final Pattern BODY = Pattern.compile("<body\\b[^>]*>(.*?)(</body\\s*>|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final SecureRandom RANDOM = new SecureRandom();

	@RealObject
	private WebView view;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final Map<String, Object> interfaces = new LinkedHashMap<>();
	private String url;
	private Scriptable page;
	/** Counts loads; a newer load or stopLoading() abandons the one in progress. */
	private int loads;

	private interface Source {
		Page open() throws IOException;
	}

	private static final class Page {
		final String url;
		final String html;
		final boolean scripts;

		Page(String url, String html, boolean scripts) {
			this.url = url;
			this.html = html;
			this.scripts = scripts;
		}
	}

	@Implementation
	protected void loadUrl(String url, Map<String, String> headers) {
		if (url.startsWith("javascript:")) {
			String code = percentDecode(url.substring("javascript:".length()));
			main.post(() -> run(code, url));
			return;
		}
		super.loadUrl(url, headers);
		load(url, () -> url.startsWith(ASSETS)
				? new Page(url, asset(url.substring(ASSETS.length())), true)
				: fetch(url, headers));
	}

	@Implementation
	protected void loadData(String data, String mimeType, String encoding) {
		super.loadData(data, mimeType, encoding);
		boolean base64 = "base64".equalsIgnoreCase(encoding);
		String dataUrl = "data:" + mimeType + (base64 ? ";base64" : "") + "," + data;
		load(dataUrl, () -> new Page(dataUrl, base64 ? new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8) : data, true));
	}

	@Implementation
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		super.evaluateJavascript(script, callback);
		main.post(() -> {
			String result = run(script, url);
			if (callback != null) callback.onReceiveValue(result);
		});
	}

	@Implementation
	protected void addJavascriptInterface(Object object, String name) {
		super.addJavascriptInterface(object, name);
		interfaces.put(name, object);
	}

	@Implementation
	protected String getUrl() {
		return url;
	}

	@Implementation
	protected void stopLoading() {
		loads++;
	}

	private void load(String startUrl, Source source) {
		int id = ++loads;
		url = startUrl;
		main.post(() -> {
			if (id != loads) return;
			WebViewClient client = getWebViewClient();
			if (client != null) client.onPageStarted(view, startUrl, null);
			if (id != loads) return;
			Page p;
			try {
				p = source.open();
			} catch (IOException e) {
				Log.w(TAG, "load failed: " + startUrl, e);
				p = new Page(startUrl, "", false);
				if (client != null) {
					int code = e instanceof UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP
							: e instanceof FileNotFoundException ? WebViewClient.ERROR_FILE_NOT_FOUND
							: WebViewClient.ERROR_CONNECT;
					client.onReceivedError(view, code, String.valueOf(e.getMessage()), startUrl);
				}
				if (id != loads) return;
			}
			url = p.url;
			page = newPage(p);
			if (id != loads) return;
			if (client != null) client.onPageFinished(view, url);
			WebChromeClient chrome = getWebChromeClient();
			if (chrome != null && id == loads) chrome.onProgressChanged(view, 100);
		});
	}

	private Page fetch(String pageUrl, Map<String, String> headers) throws IOException {
		CookieManager cookies = CookieManager.getInstance();
		for (int hop = 0; ; hop++) {
			HttpURLConnection c = (HttpURLConnection) new URL(pageUrl).openConnection();
			c.setInstanceFollowRedirects(false);
			String cookie = cookies.getCookie(pageUrl);
			if (cookie != null) c.setRequestProperty("Cookie", cookie);
			if (headers != null) headers.forEach(c::setRequestProperty);
			int status = c.getResponseCode();
			for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(h.getKey()) && cookies.acceptCookie()) {
					for (String value : h.getValue()) cookies.setCookie(pageUrl, value);
				}
			}
			String location = c.getHeaderField("Location");
			if (status / 100 == 3 && location != null && hop < 20) {
				c.disconnect();
				pageUrl = new URL(new URL(pageUrl), location).toString();
				continue;
			}
			// A status of 400 or more makes the error body the page, and onReceivedHttpError is
			// never called; a device WebView reports such responses through that callback.
			InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
			return new Page(pageUrl, in == null ? "" : read(in), false);
		}
	}

	private String asset(String path) throws IOException {
		return read(view.getContext().getAssets().open(path));
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream s = in) {
			return new String(s.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static Context enter() {
		Context cx = Context.enter();
		cx.setLanguageVersion(Context.VERSION_ES6);
		cx.setOptimizationLevel(-1);
		return cx;
	}

	/** A fresh global scope for a page, then its scripts in document order. */
	private Scriptable newPage(Page p) {
		Context cx = enter();
		try {
			ScriptableObject global = cx.initStandardObjects();
			global.put("window", global, global);
			Scriptable document = cx.newObject(global);
			Scriptable body = cx.newObject(global);
			Matcher b = BODY.matcher(p.html);
			body.put("innerHTML", body, b.find() ? b.group(1) : p.html);
			document.put("body", document, body);
			global.put("document", global, document);
			Scriptable console = cx.newObject(global);
			for (String level : new String[] {"log", "info", "warn", "error"}) {
				console.put(level, console, function(args -> {
					Log.i(TAG, "console: " + join(args));
					return Undefined.instance;
				}));
			}
			global.put("console", global, console);
			global.put("alert", global, function(args -> {
				WebChromeClient chrome = getWebChromeClient();
				// The onJsAlert return value is ignored and the script carries on at once, unlike
				// a device WebView, which shows its own dialog when onJsAlert returns false and
				// holds the script until the JsResult is confirmed.
				if (chrome != null) chrome.onJsAlert(view, url, join(args), new JsResult(r -> { }));
				return Undefined.instance;
			}));
			Scriptable crypto = cx.newObject(global);
			crypto.put("getRandomValues", crypto, function(args -> {
				if (args.length == 0 || !(args[0] instanceof NativeArrayBufferView)) throw ScriptRuntime.typeError("getRandomValues: not a typed array");
				NativeArrayBufferView a = (NativeArrayBufferView) args[0];
				// Any typed array of any length is filled here, whereas a browser's
				// getRandomValues rejects float arrays and throws a QuotaExceededError above 65536
				// bytes.
				byte[] random = new byte[a.getByteLength()];
				RANDOM.nextBytes(random);
				System.arraycopy(random, 0, a.getBuffer().getBuffer(), a.getByteOffset(), random.length);
				return a;
			}));
			global.put("crypto", global, crypto);
			for (Map.Entry<String, Object> e : interfaces.entrySet()) {
				global.put(e.getKey(), global, bridge(cx, global, e.getValue()));
			}
			if (p.scripts && view.getSettings().getJavaScriptEnabled()) {
				Matcher m = SCRIPT.matcher(p.html);
				while (m.find()) {
					Matcher src = SRC.matcher(m.group(1));
					if (!src.find()) {
						exec(cx, global, m.group(2), p.url);
						continue;
					}
					try {
						String scriptUrl = src.group(1).contains(":") ? src.group(1) : p.url.substring(0, p.url.lastIndexOf('/') + 1) + src.group(1);
						if (!scriptUrl.startsWith(ASSETS)) throw new FileNotFoundException(scriptUrl);
						exec(cx, global, asset(scriptUrl.substring(ASSETS.length())), scriptUrl);
					} catch (IOException e) {
						Log.e(TAG, "script not loaded: " + src.group(1), e);
					}
				}
			}
			return global;
		} finally {
			Context.exit();
		}
	}

	/** Runs code in the current page; returns its value as JSON text ("null" for undefined). */
	private String run(String code, String source) {
		if (page == null) page = newPage(new Page("about:blank", "", false));
		if (!view.getSettings().getJavaScriptEnabled()) return "null";
		Context cx = enter();
		try {
			Object value = exec(cx, page, code, source);
			Object json = NativeJSON.stringify(cx, page, value, null, null);
			return json instanceof String ? (String) json : "null";
		} finally {
			Context.exit();
		}
	}

	private static Object exec(Context cx, Scriptable scope, String code, String source) {
		try {
			return cx.evaluateString(scope, code, source, 1, null);
		} catch (RhinoException e) {
			Log.e(TAG, "Uncaught " + e.details() + " at " + e.sourceName() + ":" + e.lineNumber());
			return Undefined.instance;
		}
	}

	/** The JS face of an interface object: its public @JavascriptInterface methods only. */
	private static Scriptable bridge(Context cx, Scriptable scope, Object target) {
		Scriptable o = cx.newObject(scope);
		Map<String, List<Method>> byName = new LinkedHashMap<>();
		for (Method m : target.getClass().getMethods()) {
			if (m.isAnnotationPresent(JavascriptInterface.class)) byName.computeIfAbsent(m.getName(), k -> new ArrayList<>()).add(m);
		}
		for (Map.Entry<String, List<Method>> e : byName.entrySet()) {
			o.put(e.getKey(), o, function(args -> {
				for (Method m : e.getValue()) {
					if (m.getParameterCount() == args.length) return call(target, m, args, scope);
				}
				throw ScriptRuntime.typeError("Method not found");
			}));
		}
		return o;
	}

	private static Object call(Object target, Method m, Object[] args, Scriptable scope) {
		Class<?>[] types = m.getParameterTypes();
		Object[] javaArgs = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			Object a = args[i];
			Class<?> t = types[i];
			if (t == String.class) javaArgs[i] = a == null || a instanceof Undefined ? null : Context.toString(a);
			else if (t == boolean.class || t == Boolean.class) javaArgs[i] = Context.toBoolean(a);
			else if (t == int.class || t == Integer.class) javaArgs[i] = (int) Context.toNumber(a);
			else if (t == long.class || t == Long.class) javaArgs[i] = (long) Context.toNumber(a);
			else if (t == float.class || t == Float.class) javaArgs[i] = (float) Context.toNumber(a);
			else if (t == double.class || t == Double.class) javaArgs[i] = Context.toNumber(a);
			else javaArgs[i] = Context.jsToJava(a, t);
		}
		try {
			m.setAccessible(true);
			Object result = m.invoke(target, javaArgs);
			return m.getReturnType() == void.class ? Undefined.instance : Context.javaToJS(result, scope);
		} catch (InvocationTargetException e) {
			// the app's own exception: on a device it would crash the app, so it is not turned into a script error
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) throw (RuntimeException) cause;
			if (cause instanceof Error) throw (Error) cause;
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private interface Body {
		Object call(Object[] args);
	}

	private static BaseFunction function(Body body) {
		return new BaseFunction() {
			@Override
			public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
				return body.call(args);
			}
		};
	}

	private static String join(Object[] args) {
		StringBuilder sb = new StringBuilder();
		for (Object a : args) sb.append(sb.length() > 0 ? " " : "").append(Context.toString(a));
		return sb.toString();
	}

	/** %xx sequences of a javascript: URL are decoded (as UTF-8), as a WebView does. */
	private static String percentDecode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		while (i < s.length()) {
			int p = s.indexOf('%', i);
			if (p < 0) p = s.length();
			byte[] text = s.substring(i, p).getBytes(StandardCharsets.UTF_8);
			out.write(text, 0, text.length);
			if (p + 2 < s.length() && isHex(s.charAt(p + 1)) && isHex(s.charAt(p + 2))) {
				out.write(Integer.parseInt(s.substring(p + 1, p + 3), 16));
				i = p + 3;
			} else {
				if (p < s.length()) out.write('%');
				i = p + 1;
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static boolean isHex(char c) {
		return "0123456789abcdefABCDEF".indexOf(c) >= 0;
	}
}
