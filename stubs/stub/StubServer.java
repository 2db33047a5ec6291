/*
 * Stand-in for the app's server: the vault API, the accounts service that signs a user in and
 * revokes tokens (POST /signin, /login, logout, SAML check and token page), the contacts photo,
 * the feedback upload and the first vault setup page (sign-up).
 * It is a stand-in for tests and the start command, not the real service: HTTPS on 127.0.0.1
 * (com.sun.net.httpserver), everything in memory, paths as the contract's URL templates.
 * It also runs a tiny HTTP CONNECT tunnel and installs a ProxySelector, so that portless
 * https://*.devlocal.example/ URLs reach it too. Secret ciphertexts are stored verbatim; the
 * server never decrypts them (StubCrypto is used only where the stand-in seeds data as a client).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

	public static final String DOMAIN = "devlocal.example";
	/** The "Local" preset's service URL (no port, no trailing '/'). */
	public static final String SERVICE_URL = "https://vault." + DOMAIN;
	public static final String INVALID_TICKET = "INVALID_TICKET";
	public static final String PASSPHRASE_SYNC = "INVALID_PASSPHRASE_SYNC";
	public static final String NOT_REGISTERED = "USER_NOT_REGISTERED";
	private static final int REQUEST_PAGE = 50;

	private static StubServer instance;

	/** Starts the server on first use; every call points the portless tunnel at this instance. */
	public static synchronized StubServer get() {
		if (instance == null) instance = new StubServer();
		ProxySelector.setDefault(instance.selector);
		return instance;
	}

	private final HttpsServer server;
	private final ServerSocket tunnel;
	private final ProxySelector selector;

	private long seq;
	private byte[] orgKey;
	private SecretType webType;
	private final List<User> users = new ArrayList<>();
	private final Map<String, User> tokens = new LinkedHashMap<>();
	private final Set<String> revoked = new LinkedHashSet<>();
	private final List<SecretType> types = new ArrayList<>();
	private final List<Chamber> chambers = new ArrayList<>();
	private final List<Policy> policies = new ArrayList<>();
	private final List<Secret> secrets = new ArrayList<>();
	private final List<Request> requests = new ArrayList<>();
	private final List<Map<String, Object>> audits = new ArrayList<>();
	private final List<Map<String, String>> feedback = new ArrayList<>();
	private final Map<String, User> samlDomains = new LinkedHashMap<>();
	private final Map<String, Object[]> failures = new LinkedHashMap<>();

	private StubServer() {
		try {
			char[] pw = System.getProperty("stub.tls.password", "changeit").toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("stub.tls.keystore"))) {
				ks.load(in, pw);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "stub-http")));
			server.createContext("/", this::handle);
			tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			// the dispatcher thread inherits daemon status from the thread that starts it
			Thread starter = daemon(server::start, "stub-start");
			starter.start();
			starter.join();
			daemon(this::acceptTunnel, "stub-tunnel").start();
		} catch (Exception e) {
			throw new IllegalStateException("stub server could not start", e);
		}
		final SocketAddress proxy = new InetSocketAddress(InetAddress.getLoopbackAddress(), tunnel.getLocalPort());
		selector = new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
				boolean ours = host.endsWith("." + DOMAIN) && (uri.getPort() == -1 || uri.getPort() == 443)
						&& "https".equalsIgnoreCase(uri.getScheme());
				return Collections.singletonList(ours ? new Proxy(Proxy.Type.HTTP, proxy) : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		};
		reset();
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	// ---------------------------------------------------------------- Java API for tests

	public int port() {
		return server.getAddress().getPort();
	}

	/** Root URL with the port, as the app computes it after sign-in (dcl_bd cookie). */
	public String vaultUrl() {
		return "https://vault." + DOMAIN + ":" + port() + "/";
	}

	public String accountsUrl() {
		return "https://accounts." + DOMAIN + ":" + port() + "/";
	}

	/** Forgets everything; keeps only the default "Web Account" type and the default policy. */
	public synchronized void reset() {
		seq = 100;
		orgKey = StubCrypto.random(32);
		users.clear();
		tokens.clear();
		revoked.clear();
		types.clear();
		chambers.clear();
		policies.clear();
		secrets.clear();
		requests.clear();
		audits.clear();
		feedback.clear();
		samlDomains.clear();
		failures.clear();
		webType = addType("Web Account", field("username", "User Name", "text", true),
				field("password", "Password", "password", true), field("attachment", "File", "file", false));
		addPolicy("Standard", 8, 16, true);
	}

	/** A user with a PBKDF2_AES vault (random SALT, 1000 iterations); passphrase null: no vault yet. */
	public User addUser(String email, String password, String passphrase) {
		return addUser(email, password, passphrase, "PBKDF2_AES", null, 1000);
	}

	/** login "SHA256" or "PBKDF2_AES"; salt null picks a random one; passphrase null: no vault yet. */
	public synchronized User addUser(String email, String password, String passphrase, String login, String salt,
			int iteration) {
		User u = new User(email, password);
		if (passphrase != null) createVault(u, passphrase, login, salt, iteration);
		return u;
	}

	public synchronized User user(String email) {
		for (User u : users) if (u.email.equalsIgnoreCase(email)) return u;
		return null;
	}

	/** Issues a token as the sign-in page would (no HTTP). */
	public synchronized String signIn(User u) {
		String t = StubCrypto.hex(StubCrypto.random(20));
		tokens.put(t, u);
		return t;
	}

	/** The user's tokens that are not revoked, oldest first. */
	public synchronized List<String> tokens(User u) {
		List<String> l = new ArrayList<>();
		for (Map.Entry<String, User> e : tokens.entrySet())
			if (e.getValue() == u && !revoked.contains(e.getKey())) l.add(e.getKey());
		return l;
	}

	public synchronized Set<String> revokedTokens() {
		return new LinkedHashSet<>(revoked);
	}

	public static Field field(String name, String label, String type, boolean mandatory) {
		return new Field(name, label, type, mandatory);
	}

	public synchronized SecretType addType(String name, Field... fields) {
		SecretType t = new SecretType(++seq, name);
		Collections.addAll(t.fields, fields);
		types.add(t);
		return t;
	}

	public synchronized Chamber addChamber(User owner, String name, String description, boolean shared) {
		Chamber c = new Chamber(++seq, owner, name, description);
		c.shared = shared;
		chambers.add(c);
		return c;
	}

	/** A policy; its other rules are public fields. */
	public synchronized Policy addPolicy(String name, int min, int max, boolean isDefault) {
		Policy p = new Policy(++seq, name);
		p.min = min;
		p.max = max;
		p.isDefault = isDefault;
		policies.add(p);
		return p;
	}

	public synchronized List<Policy> policies() {
		return new ArrayList<>(policies);
	}

	/** A "Web Account" secret; values are column NAME / plaintext pairs, encrypted as the app would. */
	public Secret addSecret(User owner, String name, String... columnValues) {
		return addSecret(owner, webType, name, columnValues);
	}

	public synchronized Secret addSecret(User owner, SecretType type, String name, String... columnValues) {
		Secret s = new Secret(owner, type, name);
		for (int k = 0; k + 1 < columnValues.length; k += 2) s.set(columnValues[k], columnValues[k + 1]);
		return s;
	}

	public synchronized Secret secret(long id) {
		for (Secret s : secrets) if (s.id == id) return s;
		return null;
	}

	public synchronized Secret secretNamed(String name) {
		for (Secret s : secrets) if (s.name.equals(name)) return s;
		return null;
	}

	/** The secrets the user sees (own and shared to them). */
	public synchronized List<Secret> secrets(User viewer) {
		return visible(viewer);
	}

	/** Makes the SSO check (samlCheck) accept the domain and its token page sign the user in. */
	public synchronized void addSamlDomain(String domain, User u) {
		samlDomains.put(domain.toLowerCase(Locale.ROOT), u);
	}

	/** A pending request, as if the requester had made it in the app (makeRequest). */
	public synchronized Request addRequest(Secret s, User requester, String reason) {
		return new Request(s, requester, reason);
	}

	public synchronized List<Request> requests() {
		for (Request r : requests) r.refresh();
		return new ArrayList<>(requests);
	}

	/** An approver's approval or rejection, as if made in the app (approve / reject). */
	public synchronized Request decide(Request r, User approver, boolean approve, String reason) {
		r.refresh();
		record(r, approver, approve, reason);
		return r;
	}

	/** The requester's check-out of an approved request, as if made in the app (checkout). */
	public synchronized Request checkOut(Request r) {
		r.refresh();
		if (r.status != 2) throw new IllegalStateException("not approved");
		r.status = 4;
		r.checkoutAt = System.currentTimeMillis();
		return r;
	}

	/** Audit entries as the app sent them, plus "user" (the sender's email). */
	public synchronized List<Map<String, Object>> audits() {
		return new ArrayList<>(audits);
	}

	/** Feedback uploads: part name to value ("uploadfile" holds the attached file's text). */
	public synchronized List<Map<String, String>> feedback() {
		return new ArrayList<>(feedback);
	}

	/**
	 * Makes an endpoint fail until clearFailures(): an endpoint is named as in ROUTES ("openVault"
	 * with authPass, "openVaultWithoutPass" without). Status 200 or 400 answers the failed envelope
	 * with the message; any other status answers that status with no body.
	 */
	public synchronized void fail(String endpoint, int httpStatus, String message) {
		failures.put(endpoint, new Object[] {httpStatus, message});
	}

	public synchronized void clearFailures() {
		failures.clear();
	}

	private void createVault(User u, String passphrase, String login, String salt, int iteration) {
		u.login = login == null ? "PBKDF2_AES" : login;
		u.salt = salt == null ? StubCrypto.hex(StubCrypto.random(8)) : salt;
		u.iteration = iteration > 0 ? iteration : 1000;
		if (u.login.equals("SHA256")) {
			u.dataKey = StubCrypto.sha256(passphrase);
			u.verifier = StubCrypto.sha256Hex(StubCrypto.sha256Hex(passphrase) + u.salt);
		} else if (u.login.equals("PBKDF2_AES")) {
			u.dataKey = StubCrypto.pbkdf2(passphrase, u.salt, u.iteration);
			u.verifier = StubCrypto.encrypt(u.dataKey, "{\"check\":\"ok\"}");
		} else {
			throw new IllegalArgumentException("login type " + u.login);
		}
		u.lastModified = String.valueOf(System.currentTimeMillis());
		if (u.inOrg) u.sharingKey = StubCrypto.encrypt(u.dataKey, StubCrypto.hex(orgKey));
	}

	// ---------------------------------------------------------------- model

	public static final class Field {
		public final String name, label, type;
		public final boolean mandatory;

		Field(String name, String label, String type, boolean mandatory) {
			this.name = name;
			this.label = label;
			this.type = type;
			this.mandatory = mandatory;
		}
	}

	public static final class SecretType {
		public final long id;
		public final String name;
		public boolean status = true;
		public final List<Field> fields = new ArrayList<>();

		SecretType(long id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public static final class Policy {
		public final long id;
		public String name, description = "", notAllowed = "";
		public int min, max, specialCount = 1, age = 90;
		public boolean isDefault, beginWithLetter, mixedCase = true, numerals = true, special = true;

		Policy(long id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public final class Chamber {
		public final long id, created = System.currentTimeMillis();
		public final User owner;
		public String name, description;
		public boolean shared;
		public final Set<Long> secretIds = new LinkedHashSet<>();

		Chamber(long id, User owner, String name, String description) {
			this.id = id;
			this.owner = owner;
			this.name = name;
			this.description = description;
		}
	}

	public final class User {
		public final long id;
		public final String email;
		public String name, password;
		/** "SHA256" or "PBKDF2_AES"; null until the vault is set up. */
		public String login, salt;
		public int iteration;
		/** PBKDF2_AES: the PASSPHRASE token; SHA256: sha256hex(sha256hex(passphrase) + SALT). */
		public String verifier = "";
		/** LASTMODFIEDTIME; a test may change it to provoke INVALID_PASSPHRASE_SYNC. */
		public String lastModified;
		public int planId, policyUsage = 1;
		public String sharingKey = "", privateKey = "";
		/** The key the user's pages encrypt with (client side; kept for seeding and read-back). */
		public byte[] dataKey;
		public boolean inOrg;
		public final Set<Long> favourites = new LinkedHashSet<>();

		User(String email, String password) {
			synchronized (StubServer.this) {
				this.id = ++seq;
				this.email = email;
				this.name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
				this.password = password;
				users.add(this);
			}
		}

		public boolean hasVault() {
			return salt != null;
		}

		/** Joins the server's organisation: SHARINGKEY wraps the organisation key for this user. */
		public User joinOrg() {
			synchronized (StubServer.this) {
				inOrg = true;
				if (dataKey != null) sharingKey = StubCrypto.encrypt(dataKey, StubCrypto.hex(orgKey));
				return this;
			}
		}
	}

	public static final class FileEntry {
		public final String column, name;
		public final long fileId;
		/** token of "data:<mime>;base64,<bytes>", verbatim. */
		public final String data;

		FileEntry(String column, String name, long fileId, String data) {
			this.column = column;
			this.name = name;
			this.fileId = fileId;
			this.data = data;
		}
	}

	public final class Secret {
		public final long id;
		public final User owner;
		public SecretType type;
		public String name, url = "", description = "", tags = "", classification = "P";
		/** ISSHARED "YES": values are under the organisation key. */
		public boolean shared, autologin, autosubmit;
		public long policyId, created = System.currentTimeMillis(), modified = created;
		/** SECRETDATA: column NAME to ciphertext, verbatim. */
		public final Map<String, String> data = new LinkedHashMap<>();
		/** SECURENOTE ciphertext and CUSTOMCOLUMN base64, verbatim. */
		public String note = "", customColumn = "";
		public final List<FileEntry> files = new ArrayList<>();
		/** users the secret is shared with, and their SHARINGLEVEL (10 manage, 20, 30 view, 40 modify). */
		public final Map<User, Integer> shares = new LinkedHashMap<>();
		public boolean accessControlled;
		public int checkoutMinutes;
		public final List<User> approvers = new ArrayList<>();

		Secret(User owner, SecretType type, String name) {
			synchronized (StubServer.this) {
				this.id = ++seq;
				this.owner = owner;
				this.type = type;
				this.name = name;
				this.policyId = defaultPolicy();
				secrets.add(this);
			}
		}

		private byte[] key() {
			byte[] k = shared ? orgKey : owner.dataKey;
			if (k == null) throw new IllegalStateException(owner.email + " has no vault");
			return k;
		}

		/** Stores the column's value encrypted as the app would. */
		public Secret set(String column, String plaintext) {
			synchronized (StubServer.this) {
				data.put(column, StubCrypto.encrypt(key(), plaintext));
				return this;
			}
		}

		public Secret note(String plaintext) {
			synchronized (StubServer.this) {
				note = StubCrypto.encrypt(key(), plaintext);
				return this;
			}
		}

		@SuppressWarnings("unchecked")
		public Secret customColumn(String label, String plaintext, String type) {
			synchronized (StubServer.this) {
				List<Object> cols = new ArrayList<>();
				if (!customColumn.isEmpty()) cols = (List<Object>) Json.parseObject(
						new String(Base64.getMimeDecoder().decode(customColumn), StandardCharsets.UTF_8)).get("customcol");
				cols.add(Json.obj("colname", label, "value", StubCrypto.encrypt(key(), plaintext), "type", type));
				customColumn = Base64.getEncoder().encodeToString(
						Json.write(Json.obj("customcol", cols)).getBytes(StandardCharsets.UTF_8));
				return this;
			}
		}

		/** A file in a file column: the column's value is a token of the column NAME. */
		public Secret file(String column, String fileName, String mime, byte[] bytes) {
			synchronized (StubServer.this) {
				set(column, column);
				files.removeIf(f -> f.column.equals(column));
				files.add(new FileEntry(column, fileName, ++seq, StubCrypto.encrypt(key(),
						"data:" + mime + ";base64," + Base64.getEncoder().encodeToString(bytes))));
				return this;
			}
		}

		/** Classification E under the organisation key; call before setting values. */
		public Secret enterprise() {
			synchronized (StubServer.this) {
				if (!data.isEmpty() || !note.isEmpty() || !customColumn.isEmpty())
					throw new IllegalStateException("call enterprise() before setting values");
				shared = true;
				classification = "E";
				return this;
			}
		}

		public Secret favouriteOf(User u) {
			synchronized (StubServer.this) {
				u.favourites.add(id);
				return this;
			}
		}

		public Secret inChamber(Chamber c) {
			synchronized (StubServer.this) {
				c.secretIds.add(id);
				return this;
			}
		}

		public Secret shareWith(User u, int level) {
			synchronized (StubServer.this) {
				shares.put(u, level);
				return this;
			}
		}

		/** Access control: users other than the approvers must request, get approval and check out. */
		public Secret accessControl(int checkoutMinutes, User... approvers) {
			synchronized (StubServer.this) {
				accessControlled = true;
				this.checkoutMinutes = checkoutMinutes;
				this.approvers.clear();
				Collections.addAll(this.approvers, approvers);
				return this;
			}
		}

		/** Read-back for assertions: the column's plaintext ("" if missing or not decryptable). */
		public String plain(String column) {
			synchronized (StubServer.this) {
				return StubCrypto.decrypt(key(), data.get(column));
			}
		}

		public String plainNote() {
			synchronized (StubServer.this) {
				return StubCrypto.decrypt(key(), note);
			}
		}
	}

	public final class Request {
		public final long id, created = System.currentTimeMillis();
		public final Secret secret;
		public final User requester;
		public String reason;
		public boolean requestLater;
		public long futureTime, checkoutAt;
		/** request status code */
		public int status = 1;
		/** {username, user_auto_id, reason, status} per approver who acted */
		public final List<Map<String, Object>> approvals = new ArrayList<>();

		Request(Secret secret, User requester, String reason) {
			synchronized (StubServer.this) {
				this.id = ++seq;
				this.secret = secret;
				this.requester = requester;
				this.reason = reason == null ? "" : reason;
				requests.add(this);
			}
		}

		void refresh() {
			long now = System.currentTimeMillis();
			if (status == 8 && now >= futureTime) status = 2;
			if (status == 4 && now > checkoutAt + secret.checkoutMinutes * 60000L) status = 6;
		}

		boolean open() {
			refresh();
			return status == 1 || status == 2 || status == 4 || status == 8;
		}
	}

	private long defaultPolicy() {
		for (Policy p : policies) if (p.isDefault) return p.id;
		return policies.isEmpty() ? 0 : policies.get(0).id;
	}

	// ---------------------------------------------------------------- HTTP

	private static final String[][] ROUTES = {
			{"loginInfo", "api/user/login"}, {"openVault", "api/vault/open"}, {"secretTypes", "api/secrettypes"},
			{"secretTypeColumns", "api/secrettypes/columns"}, {"chambers", "api/chambers"}, {"policies", "api/policies"},
			{"secrets", "api/secrets"}, {"chamberSecrets", "api/chambers/secrets"}, {"addSecret", "api/secrets/add"},
			{"editSecret", "api/secrets/edit"}, {"deleteSecrets", "api/secrets/delete"}, {"favourites", "api/secrets/favorites"},
			{"sharing", "api/secrets/(\\d+)/sharing"}, {"audit", "api/audit"}, {"fileData", "api/secrets/(\\d+)/files/(\\d+)"},
			{"samlCheck", "api/saml/check"}, {"makeRequest", "api/accessrequests/secret/(\\d+)"}, {"viewRequest", "api/accessrequests/(\\d+)"},
			{"cancelRequest", "api/accessrequests/(\\d+)/cancel"}, {"checkout", "api/accessrequests/(\\d+)/checkout"},
			{"checkin", "api/accessrequests/secret/(\\d+)/checkin"}, {"requestsToApprove", "api/accessrequests/toapprove"},
			{"requestsMade", "api/accessrequests/made"}, {"searchRequestsToApprove", "api/accessrequests/toapprove/search"},
			{"searchRequestsMade", "api/accessrequests/made/search"}, {"approve", "api/accessrequests/(\\d+)/approve"},
			{"reject", "api/accessrequests/(\\d+)/reject"}, {"forceCheckin", "api/accessrequests/(\\d+)/forcecheckin"},
			{"deleteRequests", "api/accessrequests/delete"}, {"logout", "api/token/delete"}, {"photo", "api/user/photo"},
			{"feedback", "api/feedback"}, {"signIn", "signin"}, {"loginPage", "login"}, {"home", "home"},
			{"samlToken", "saml/authtoken"}, {"signUp", "api/signup"}};
	private static final Pattern[] PATTERNS = new Pattern[ROUTES.length];

	static {
		for (int k = 0; k < ROUTES.length; k++) PATTERNS[k] = Pattern.compile(ROUTES[k][1]);
	}

	private static final class Call {
		final HttpExchange ex;
		final String method, path;
		final byte[] body;
		final Map<String, List<String>> query, form;
		long arg1, arg2;

		Call(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod();
			String p = ex.getRequestURI().getRawPath();
			path = p.startsWith("/") ? p.substring(1) : p;
			body = ex.getRequestBody().readAllBytes();
			query = parseForm(ex.getRequestURI().getRawQuery());
			form = parseForm(new String(body, StandardCharsets.UTF_8));
		}

		String q(String k) {
			List<String> l = query.get(k);
			return l == null ? null : l.get(0);
		}

		String f(String k) {
			List<String> l = form.get(k);
			return l == null ? null : l.get(0);
		}

		String header(String k) {
			return ex.getRequestHeaders().getFirst(k);
		}

		String token() {
			String a = header("Authorization");
			return a != null && a.startsWith("Zoho-authtoken ") ? a.substring(15).trim() : null;
		}
	}

	private static Map<String, List<String>> parseForm(String s) {
		Map<String, List<String>> m = new LinkedHashMap<>();
		if (s == null || s.isEmpty()) return m;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq));
			String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
			m.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static final class Reply {
		int status = 200;
		final String type;
		final byte[] body;
		final List<String> cookies = new ArrayList<>();

		Reply(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}
	}

	private static Reply json(Object o) {
		return new Reply("application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
	}

	private static Reply html(String s) {
		return new Reply("text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply text(String s) {
		return new Reply("text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply status(int status) {
		Reply r = text("");
		r.status = status;
		return r;
	}

	private static Map<String, Object> result(String status, String message) {
		return Json.obj("status", status, "message", message);
	}

	private static Reply failed(String message) {
		return json(Json.obj("operation", Json.obj("result", result("failed", message))));
	}

	/** success envelope with lower-case "details" */
	private static Reply ok(String message, Object details) {
		return json(Json.obj("operation", Json.obj("result", result("success", message), "details", details)));
	}

	/** success envelope with capital "Details" (access requests) */
	private static Reply okD(String message, Object details) {
		return json(Json.obj("operation", Json.obj("result", result("success", message), "Details", details)));
	}

	private void handle(HttpExchange ex) {
		try {
			Call c = new Call(ex);
			Reply r;
			synchronized (this) {
				r = route(c);
			}
			for (String ck : r.cookies) ex.getResponseHeaders().add("Set-Cookie", ck);
			ex.getResponseHeaders().set("Content-Type", r.type);
			ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
			if (r.body.length > 0) ex.getResponseBody().write(r.body);
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private Reply route(Call c) {
		String id = null;
		for (int k = 0; k < ROUTES.length && id == null; k++) {
			Matcher m = PATTERNS[k].matcher(c.path);
			if (m.matches()) {
				id = ROUTES[k][0];
				if (m.groupCount() > 0) c.arg1 = Long.parseLong(m.group(1));
				if (m.groupCount() > 1) c.arg2 = Long.parseLong(m.group(2));
			}
		}
		if (id == null) return status(404);
		if (id.equals("openVault") && c.q("authPass") == null) id = "openVaultWithoutPass";
		Object[] f = failures.get(id);
		if (f != null) {
			int st = (Integer) f[0];
			if (st != 200 && st != 400) return status(st);
			Reply r = failed((String) f[1]);
			r.status = st;
			return r;
		}
		switch (id) {
			case "signIn": return signInPost(c);
			case "loginPage": return html(LOGIN_PAGE);
			case "home": return html("<!DOCTYPE html><html><body><p>Signed in.</p></body></html>");
			case "samlToken": return samlToken(c);
			case "signUp": return signUp(c);
			case "samlCheck": return samlCheck(c);
			case "logout": return logout(c);
			case "photo": return photo(c);
			case "feedback": return feedbackUpload(c);
			default:
		}
		User u = tokenUser(c.token());
		if (u == null) return failed(INVALID_TICKET);
		String last = c.header("LastPassphraseChange");
		if (!id.equals("loginInfo") && last != null && !last.isEmpty() && !last.equals(u.lastModified))
			return failed(PASSPHRASE_SYNC);
		if (!u.hasVault()) return failed(NOT_REGISTERED);
		switch (id) {
			case "loginInfo": return loginInfo(u);
			case "openVault":
			case "openVaultWithoutPass": return openVault(u, c);
			case "secretTypes": return secretTypes();
			case "secretTypeColumns": return secretTypeColumns();
			case "chambers": return chambersOf(u);
			case "policies": return policiesReply();
			case "secrets": return list(u, c, false);
			case "chamberSecrets": return list(u, c, true);
			case "addSecret": return addSecret(u, c);
			case "editSecret": return editSecret(u, c);
			case "deleteSecrets": return deleteSecrets(u, c);
			case "favourites": return favourites(u, c);
			case "sharing": return sharing(u, c);
			case "audit": return audit(u, c);
			case "fileData": return fileData(u, c);
			case "makeRequest": return makeRequest(u, c);
			case "viewRequest": return viewRequest(u, c);
			case "cancelRequest": return cancelRequest(u, c);
			case "checkout": return checkout(u, c);
			case "checkin": return checkin(u, c);
			case "requestsToApprove": return requestList(u, c, false, false);
			case "requestsMade": return requestList(u, c, true, false);
			case "searchRequestsToApprove": return requestList(u, c, false, true);
			case "searchRequestsMade": return requestList(u, c, true, true);
			case "approve": return decide(u, c, true);
			case "reject": return decide(u, c, false);
			case "forceCheckin": return forceCheckin(u, c);
			case "deleteRequests": return deleteRequests(u, c);
			default: return status(404);
		}
	}

	private User tokenUser(String token) {
		return token == null || revoked.contains(token) ? null : tokens.get(token);
	}

	// ---------------------------------------------------------------- vault API

	private static Map<String, Object> userJson(User u) {
		return Json.obj("EMAIL", u.email, "USERID", String.valueOf(u.id), "NAME", u.name);
	}

	private Reply loginInfo(User u) {
		return ok("User details fetched", Json.obj("USER", userJson(u), "SALT", u.salt, "LOGIN", u.login,
				"ITERATION", u.iteration, "PASSPHRASE", u.login.equals("PBKDF2_AES") ? u.verifier : "",
				"LASTMODFIEDTIME", u.lastModified));
	}

	private Reply openVault(User u, Call c) {
		if (u.login.equals("SHA256") && !u.verifier.equals(c.q("authPass"))) return failed("Invalid passphrase");
		List<Object> l = new ArrayList<>();
		int limit = intOr(c.q("limit"), -1);
		for (Secret s : visible(u)) if (limit <= 0 || l.size() < limit) l.add(secretJson(s, u, false));
		return ok("Vault opened", Json.obj("SHARINGKEY", u.sharingKey, "PRIVATEKEY", u.privateKey,
				"PLANID", u.planId, "POLICY_USAGE", u.policyUsage, "SECRETS", l, "USER", userJson(u)));
	}

	private Reply secretTypes() {
		List<Object> l = new ArrayList<>();
		for (SecretType t : types)
			l.add(Json.obj("SECRETTYPEID", String.valueOf(t.id), "TYPENAME", t.name, "STATUS", t.status));
		return ok("Secret types fetched", Json.obj("SECRETTYPES", l));
	}

	private Reply secretTypeColumns() {
		Map<String, Object> m = new LinkedHashMap<>();
		for (SecretType t : types) {
			List<Object> fl = new ArrayList<>();
			for (Field f : t.fields)
				fl.add(Json.obj("NAME", f.name, "LABEL", f.label, "TYPE", f.type, "ISMANDATORY", f.mandatory));
			m.put(String.valueOf(t.id), Json.obj("NAME", t.name, "FIELDS", fl));
		}
		return ok("Secret type columns fetched", Json.obj("SECRETTYPECOLUMNS", m));
	}

	private Reply chambersOf(User u) {
		List<Object> l = new ArrayList<>();
		List<Secret> mine = visible(u);
		for (Chamber c : chambers) {
			if (c.owner != u && !c.shared) continue;
			int count = 0;
			for (Secret s : mine) if (c.secretIds.contains(s.id)) count++;
			l.add(Json.obj("CHAMBERID", String.valueOf(c.id), "CHAMBERNAME", c.name, "DESCRIPTION", c.description,
					"CREATIONTIME", String.valueOf(c.created), "USERID", String.valueOf(c.owner.id),
					"SECRETCOUNT", count, "ISSHARED", c.shared));
		}
		return ok("Chambers fetched", Json.obj("CHAMBERS", l));
	}

	private Reply policiesReply() {
		List<Object> l = new ArrayList<>();
		for (Policy p : policies)
			l.add(Json.obj("PASSWDRULE_AUTO_ID", String.valueOf(p.id), "PASSWDRULENAME", p.name,
					"PASSWDRULEDESC", p.description, "MINLENGTH", p.min, "MAXLENGTH", p.max,
					"NUMOFSPCLCHAR", p.specialCount, "PASSWORDAGE", p.age, "ISDEFAULT", p.isDefault,
					"BEGINWITHLETTER", p.beginWithLetter, "REQMIXEDCASE", p.mixedCase, "REQNUMERALS", p.numerals,
					"REQSPCLCHAR", p.special, "NOTREQCHARS", p.notAllowed));
		return ok("Policies fetched", Json.obj("POLICIES", l));
	}

	private List<Secret> visible(User u) {
		List<Secret> l = new ArrayList<>();
		for (Secret s : secrets) if (s.owner == u || s.shares.containsKey(u)) l.add(s);
		return l;
	}

	private Secret visibleSecret(User u, String id) {
		try {
			Secret s = secret(Long.parseLong(id.trim()));
			return s != null && (s.owner == u || s.shares.containsKey(u)) ? s : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static int level(Secret s, User u) {
		return s.owner == u ? 10 : s.shares.getOrDefault(u, 0);
	}

	private static String direction(Secret s, User u) {
		if (s.owner != u) return s.shares.containsKey(u) ? "SHARED_TO_ME" : "";
		return s.shares.isEmpty() ? "" : "SHARED_BY_ME";
	}

	/** access control applies to this viewer */
	private static boolean controlled(Secret s, User u) {
		return s.accessControlled && !s.approvers.contains(u);
	}

	private Request latestRequest(Secret s, User u) {
		Request last = null;
		for (Request r : requests) if (r.secret == s && r.requester == u) last = r;
		if (last != null) last.refresh();
		return last;
	}

	/** A secret as the viewer sees it; updated = the addSecret/editSecret dialect, both spellings. */
	private Map<String, Object> secretJson(Secret s, User u, boolean updated) {
		boolean ac = controlled(s, u);
		Request r = ac ? latestRequest(s, u) : null;
		int rs = r == null ? -1 : r.status;
		boolean hide = ac && rs != 4;
		long remaining = rs == 4 ? Math.max(0, (r.checkoutAt + s.checkoutMinutes * 60000L - System.currentTimeMillis()) / 1000) : 0;
		List<Object> files = new ArrayList<>();
		for (FileEntry f : s.files)
			files.add(Json.obj("column", f.column, "name", f.name, "fileId", String.valueOf(f.fileId)));
		Map<String, Object> m = Json.obj("SECRETID", String.valueOf(s.id), "SECRETNAME", s.name,
				"SECRETTYPEID", String.valueOf(s.type.id), "SECRETURL", s.url, "DESCRIPTION", s.description,
				"TAGS", s.tags, "CLASSIFICATION", s.classification, "ISSHARED", s.shared ? "YES" : "NO",
				"ISFAVOURITE", u.favourites.contains(s.id), "AUTOLOGIN", s.autologin, "AUTOSUBMIT", s.autosubmit,
				"CREATIONTIME", String.valueOf(s.created), "LASTMODFIEDTIME", String.valueOf(s.modified),
				"SECRETDATA", hide ? new LinkedHashMap<>() : new LinkedHashMap<>(s.data), "SECURENOTE", s.note,
				"CUSTOMCOLUMN", hide ? "" : s.customColumn, "FILES", files.isEmpty() ? "" : files,
				"SHARINGLEVEL", level(s, u), "SHARINGDIRECTION", direction(s, u), "POLICYID", String.valueOf(s.policyId),
				"accesssctrlconfigured", ac, "requeststatus", rs, "accessrequestid", r == null ? "0" : String.valueOf(r.id),
				"userid", String.valueOf(s.owner.id), "checkout_timeout", s.checkoutMinutes, "timeremaining", remaining,
				"displayaccctrlicon", s.accessControlled);
		if (updated) {
			m.put("accounttype", String.valueOf(s.type.id));
			m.put("autologon", s.autologin);
			m.put("isfavourites", u.favourites.contains(s.id));
			m.put("notes", s.note);
			m.put("sharingtype", direction(s, u));
		}
		return m;
	}

	private Reply list(User u, Call c, boolean byChamber) {
		List<Secret> l = visible(u);
		if (byChamber) {
			Chamber ch = null;
			for (Chamber x : chambers) if (String.valueOf(x.id).equals(c.q("chamberId"))) ch = x;
			final Chamber chamber = ch;
			l.removeIf(s -> chamber == null || !chamber.secretIds.contains(s.id));
		}
		String filter = c.q("filter");
		if (filter != null) l.removeIf(s -> !inFilter(s, u, filter, c.q("secretTypeId")));
		String name = c.q("secretName");
		if (name != null && !name.isEmpty()) {
			String n = name.toLowerCase(Locale.ROOT);
			l.removeIf(s -> !s.name.toLowerCase(Locale.ROOT).contains(n));
		}
		int start = Math.max(1, intOr(c.q("startIndex"), 1));
		int limit = intOr(c.q("limit"), -1);
		List<Object> out = new ArrayList<>();
		for (int k = start - 1; k < l.size() && (limit <= 0 || out.size() < limit); k++)
			out.add(secretJson(l.get(k), u, false));
		return ok("Secrets fetched", Json.obj("SECRETS", out));
	}

	private static boolean inFilter(Secret s, User u, String filter, String typeId) {
		switch (filter) {
			case "FAVOURITE": return u.favourites.contains(s.id);
			case "SHARED_BY_ME": return direction(s, u).equals("SHARED_BY_ME");
			case "SHARED_TO_ME": return direction(s, u).equals("SHARED_TO_ME");
			case "SHARED_ALL": return !direction(s, u).isEmpty();
			case "SECRET_TYPE": return String.valueOf(s.type.id).equals(typeId);
			default: return true;
		}
	}

	private static int intOr(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	private static long longOr(Object o, long dflt) {
		try {
			return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o).trim());
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	private static boolean bool(Object o) {
		return Boolean.TRUE.equals(o) || "true".equalsIgnoreCase(String.valueOf(o));
	}

	/** The fields addSecret and editSecret share; absent keys leave the secret as it is. */
	private Reply applyForm(Secret s, Call c) {
		String data = c.f("SECRET_DATA");
		if (data != null) {
			Map<String, Object> d = Json.parseObject(data);
			if (d == null) return failed("SECRET_DATA is not a JSON object");
			for (Map.Entry<String, Object> e : d.entrySet()) s.data.put(e.getKey(), String.valueOf(e.getValue()));
		}
		if (c.f("IS_SHARED") != null) s.shared = "YES".equalsIgnoreCase(c.f("IS_SHARED"));
		if (c.f("CLASSIFICATION") != null) s.classification = c.f("CLASSIFICATION");
		if (c.f("SECRETURL") != null) s.url = c.f("SECRETURL");
		if (c.f("DESCRIPTION") != null) s.description = c.f("DESCRIPTION");
		if (c.f("SECURE_NOTES") != null) s.note = c.f("SECURE_NOTES");
		if (c.f("SECRET_TAGS") != null) s.tags = c.f("SECRET_TAGS");
		if (c.f("POLICYID") != null) s.policyId = longOr(c.f("POLICYID"), s.policyId);
		s.modified = System.currentTimeMillis();
		return null;
	}

	private Reply addSecret(User u, Call c) {
		String name = c.f("SECRETNAME");
		if (name == null || name.trim().isEmpty()) return failed("Secret name is required");
		SecretType type = null;
		for (SecretType t : types) if (String.valueOf(t.id).equals(c.f("secretTypeId"))) type = t;
		if (type == null) return failed("Unknown secret type");
		if (c.f("SECRET_DATA") != null && Json.parseObject(c.f("SECRET_DATA")) == null)
			return failed("SECRET_DATA is not a JSON object");
		Secret s = new Secret(u, type, name);
		applyForm(s, c);
		for (Chamber ch : chambers)
			if (String.valueOf(ch.id).equals(c.f("CHAMBERID")) && (ch.owner == u || ch.shared)) ch.secretIds.add(s.id);
		return ok("Secret added", Json.obj("SECRETS", secretJson(s, u, true)));
	}

	private Reply editSecret(User u, Call c) {
		Secret s = visibleSecret(u, String.valueOf(c.f("SECRET_AUTO_ID")));
		if (s == null) return failed("Secret not found");
		int level = level(s, u);
		if (level != 10 && level != 40) return failed("You may not modify this secret");
		String name = c.f("SECRETNAME");
		if (name != null && !name.trim().isEmpty()) s.name = name;
		Reply bad = applyForm(s, c);
		if (bad != null) return bad;
		return ok("Secret modified", Json.obj("SECRETS", secretJson(s, u, true)));
	}

	private Reply deleteSecrets(User u, Call c) {
		List<Object> deleted = new ArrayList<>(), undeleted = new ArrayList<>();
		List<String> ids = c.query.getOrDefault("secretId", Collections.emptyList());
		for (String id : ids) {
			Secret s = visibleSecret(u, id);
			if (s == null) continue;
			if (level(s, u) != 10) {
				undeleted.add(s.name);
				continue;
			}
			secrets.remove(s);
			for (Chamber ch : chambers) ch.secretIds.remove(s.id);
			for (User x : users) x.favourites.remove(s.id);
			deleted.add(String.valueOf(s.id));
		}
		return ok("Secrets deleted", Json.obj("DELETED", deleted, "UNDELETED", undeleted));
	}

	@SuppressWarnings("unchecked")
	private static List<Object> inputList(Call c, String key) {
		Map<String, Object> in = c.f("INPUT_DATA") == null ? null : Json.parseObject(c.f("INPUT_DATA"));
		Object l = in == null ? null : in.get(key);
		return l instanceof List ? (List<Object>) l : new ArrayList<>();
	}

	private static Map<String, Object> input(Call c) {
		Map<String, Object> in = c.f("INPUT_DATA") == null ? null : Json.parseObject(c.f("INPUT_DATA"));
		return in == null ? new LinkedHashMap<>() : in;
	}

	private Reply favourites(User u, Call c) {
		for (Object o : inputList(c, "favorites")) {
			if (!(o instanceof Map)) continue;
			Map<?, ?> e = (Map<?, ?>) o;
			Secret s = visibleSecret(u, String.valueOf(e.get("secretid")));
			if (s == null) continue;
			if (bool(e.get("favorite"))) u.favourites.add(s.id);
			else u.favourites.remove(s.id);
		}
		return ok("Favourites updated", Json.obj());
	}

	private Reply sharing(User u, Call c) {
		Secret s = visibleSecret(u, String.valueOf(c.arg1));
		if (s == null) return failed("Secret not found");
		if (level(s, u) != 10) return failed("You may not view the sharing details");
		List<Object> l = new ArrayList<>();
		for (Map.Entry<User, Integer> e : s.shares.entrySet())
			l.add(Json.obj("USERNAME", e.getKey().name, "EMAIL", e.getKey().email, "SHARINGLEVEL", e.getValue()));
		return ok("Sharing details fetched",
				Json.obj(String.valueOf(s.id), Json.obj("SECRETNAME", s.name, "SHAREDTOUSERS", l)));
	}

	@SuppressWarnings("unchecked")
	private Reply audit(User u, Call c) {
		for (Object o : inputList(c, "operationDetails")) {
			if (!(o instanceof Map)) continue;
			Map<String, Object> e = new LinkedHashMap<>((Map<String, Object>) o);
			boolean seen = false;
			for (Map<String, Object> a : audits)
				seen |= String.valueOf(a.get("operatedOnId")).equals(String.valueOf(e.get("operatedOnId")))
						&& String.valueOf(a.get("timestamp")).equals(String.valueOf(e.get("timestamp")));
			if (seen) continue;
			e.put("user", u.email);
			audits.add(e);
		}
		return ok("Audit recorded", Json.obj());
	}

	private Reply fileData(User u, Call c) {
		Secret s = visibleSecret(u, String.valueOf(c.arg1));
		if (s == null) return failed("Secret not found");
		if (level(s, u) == 20) return failed("You may not download this file");
		if (controlled(s, u)) {
			Request r = latestRequest(s, u);
			if (r == null || r.status != 4) return failed("Check out the secret first");
		}
		for (FileEntry f : s.files)
			if (f.fileId == c.arg2)
				return ok("File fetched", Json.obj("FILEDATA",
						Collections.singletonList(Json.obj("data", f.data, "name", f.name))));
		return failed("File not found");
	}

	// ---------------------------------------------------------------- access control

	private Map<String, Object> requestJson(Request r) {
		r.refresh();
		return Json.obj("status", r.status, "requeststatus", r.status, "accessrequestid", String.valueOf(r.id),
				"request_auto_id", String.valueOf(r.id), "approvals", new ArrayList<Object>(r.approvals),
				"checkout_timeout", r.secret.checkoutMinutes, "requestlater", r.requestLater,
				"futuretime", String.valueOf(r.futureTime), "reason", r.reason,
				"secret_auto_id", String.valueOf(r.secret.id), "secretname", r.secret.name,
				"username", r.requester.name, "timestamp", String.valueOf(r.created),
				"TIMESTAMP", String.valueOf(r.created));
	}

	private Request requestFor(User u, long id) {
		for (Request r : requests)
			if (r.id == id && (r.requester == u || r.secret.approvers.contains(u))) return r;
		return null;
	}

	private Reply makeRequest(User u, Call c) {
		Secret s = visibleSecret(u, String.valueOf(c.arg1));
		if (s == null) return failed("Secret not found");
		if (!controlled(s, u)) return failed("Access control is not configured for this secret");
		Request last = latestRequest(s, u);
		if (last != null && last.open()) return failed("A request for this secret is already open");
		Map<String, Object> in = input(c);
		Request r = new Request(s, u, in.get("reason") == null ? "" : String.valueOf(in.get("reason")));
		r.requestLater = bool(in.get("requestlater"));
		if (r.requestLater && in.get("futureTime") instanceof Map) {
			Map<?, ?> t = (Map<?, ?>) in.get("futureTime");
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.set((int) longOr(t.get("year"), 1970), (int) longOr(t.get("month"), 0), (int) longOr(t.get("day"), 1),
					(int) longOr(t.get("hour"), 0), (int) longOr(t.get("min"), 0));
			r.futureTime = cal.getTimeInMillis();
		}
		return okD("Request raised", requestJson(r));
	}

	private Reply viewRequest(User u, Call c) {
		Request r = requestFor(u, c.arg1);
		return r == null ? failed("Request not found") : okD("Request details fetched", requestJson(r));
	}

	private Reply cancelRequest(User u, Call c) {
		Request r = requestFor(u, c.arg1);
		if (r == null || r.requester != u) return failed("Request not found");
		r.refresh();
		if (r.status != 1 && r.status != 2 && r.status != 8) return failed("This request can no longer be cancelled");
		r.status = 7;
		return okD("Request cancelled", requestJson(r));
	}

	private Reply checkout(User u, Call c) {
		Request r = requestFor(u, c.arg1);
		if (r == null || r.requester != u) return failed("Request not found");
		r.refresh();
		if (r.status == 2) {
			r.status = 4;
			r.checkoutAt = System.currentTimeMillis();
		}
		if (r.status != 4) return failed("The request is not approved");
		Map<String, Object> d = requestJson(r);
		d.put("secretData", new LinkedHashMap<>(r.secret.data));
		d.put("customcolumn", r.secret.customColumn);
		return okD("Secret checked out", d);
	}

	private Reply checkin(User u, Call c) {
		Secret s = visibleSecret(u, String.valueOf(c.arg1));
		Request r = s == null ? null : latestRequest(s, u);
		if (r == null || r.status != 4) return failed("The secret is not checked out");
		r.status = 5;
		return okD("Secret checked in", requestJson(r));
	}

	private Reply requestList(User u, Call c, boolean made, boolean search) {
		List<Object> l = new ArrayList<>();
		String name = search ? c.q("secretName") : null, by = search ? c.q("requester") : null;
		int status = search ? intOr(c.q("status"), 0) : 0;
		List<Request> all = new ArrayList<>(requests);
		Collections.reverse(all);
		for (Request r : all) {
			r.refresh();
			if (made ? r.requester != u : !r.secret.approvers.contains(u)) continue;
			if (name != null && !r.secret.name.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) continue;
			if (by != null && !(r.requester.name + " " + r.requester.email).toLowerCase(Locale.ROOT)
					.contains(by.toLowerCase(Locale.ROOT))) continue;
			if (status != 0 && r.status != status) continue;
			l.add(Json.obj("request_auto_id", String.valueOf(r.id), "username", r.requester.name, "reason", r.reason,
					"secretname", r.secret.name, "TIMESTAMP", String.valueOf(r.created), "status", r.status));
		}
		int page = search ? 1 : Math.max(1, intOr(c.q("page"), 1));
		int from = Math.min(l.size(), (page - 1) * REQUEST_PAGE);
		List<Object> out = search ? l : new ArrayList<>(l.subList(from, Math.min(l.size(), from + REQUEST_PAGE)));
		return okD("Requests fetched", out);
	}

	private Reply decide(User u, Call c, boolean approve) {
		Request r = requestFor(u, c.arg1);
		if (r == null || !r.secret.approvers.contains(u)) return failed("Request not found");
		r.refresh();
		if (approve ? r.status != 1 : (r.status != 1 && r.status != 2 && r.status != 8))
			return failed("The request is no longer pending");
		record(r, u, approve, input(c).get("reason"));
		return okD(approve ? "Request approved" : "Request rejected", requestJson(r));
	}

	private void record(Request r, User u, boolean approve, Object reason) {
		long now = System.currentTimeMillis();
		r.status = !approve ? 3 : r.requestLater && r.futureTime > now ? 8 : 2;
		r.approvals.add(Json.obj("username", u.name, "user_auto_id", String.valueOf(u.id),
				"reason", reason == null ? "" : String.valueOf(reason), "status", approve ? 2 : 3));
	}

	private Reply forceCheckin(User u, Call c) {
		Request r = requestFor(u, c.arg1);
		if (r == null || !r.secret.approvers.contains(u)) return failed("Request not found");
		r.refresh();
		if (r.status != 4) return failed("The secret is not checked out");
		r.status = 5;
		return okD("Secret checked in", requestJson(r));
	}

	private Reply deleteRequests(User u, Call c) {
		List<Object> deleted = new ArrayList<>();
		for (String id : String.valueOf(c.q("ids")).split(",")) {
			Request r = requestFor(u, longOr(id, -1));
			if (r == null) continue;
			requests.remove(r);
			deleted.add(String.valueOf(r.id));
		}
		return okD("Requests deleted", Json.obj("deleted", deleted));
	}

	// ---------------------------------------------------------------- accounts, photo, feedback

	private static final String LOGIN_PAGE = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
			+ "<title>Sign in</title></head><body><h3>Sign in</h3>"
			+ "<form id=\"f\" method=\"post\" action=\"/signin\">"
			+ "<p><input name=\"email\" type=\"email\" placeholder=\"Email\"></p>"
			+ "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
			+ "<p><button type=\"submit\">Sign in</button></p></form><p id=\"e\"></p>"
			+ "<script>document.getElementById('f').onsubmit=function(){var f=this,x=new XMLHttpRequest();"
			+ "x.open('POST','/signin');x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
			+ "x.onload=function(){var r=JSON.parse(x.responseText);if(r.redirect){location.href=r.redirect;}"
			+ "else{document.getElementById('e').textContent=r.error;}};"
			+ "x.send('email='+encodeURIComponent(f.email.value)+'&password='+encodeURIComponent(f.password.value));"
			+ "return false;};</script></body></html>";

	private Reply signInPost(Call c) {
		User u = user(String.valueOf(c.f("email")));
		if (u == null || !u.password.equals(c.f("password"))) return json(Json.obj("error", "Invalid email or password"));
		Reply r = json(Json.obj("redirect", SERVICE_URL + "/home"));
		r.cookies.add("IAMAUTHTOKEN=" + signIn(u) + "; Domain=" + DOMAIN + "; Path=/");
		r.cookies.add("dcl_bd=" + DOMAIN + ":" + port() + "; Domain=" + DOMAIN + "; Path=/");
		return r;
	}

	private Reply samlCheck(Call c) {
		String d = String.valueOf(c.q("domain"));
		if (!samlDomains.containsKey(d.toLowerCase(Locale.ROOT))) return json(Json.obj("saml", false));
		String enc = URLEncoder.encode(d, StandardCharsets.UTF_8);
		return json(Json.obj("saml", true, "authtoken_url", "https://accounts." + DOMAIN + "/saml/authtoken?domain=" + enc));
	}

	private Reply samlToken(Call c) {
		User u = samlDomains.get(String.valueOf(c.q("domain")).toLowerCase(Locale.ROOT));
		if (u == null) return html("<html><body>\nUnknown domain\n</body></html>");
		Reply r = html("<html><body>\nAUTHTOKEN=" + signIn(u) + "\n</body></html>");
		r.cookies.add("SAMLSESSION=" + StubCrypto.hex(StubCrypto.random(8)) + "; Path=/");
		return r;
	}

	private Reply logout(Call c) {
		String t = c.q("authtoken");
		if (t == null || !tokens.containsKey(t) || revoked.contains(t)) return text("RESULT=FALSE");
		revoked.add(t);
		return text("RESULT=TRUE");
	}

	private Reply signUp(Call c) {
		String done = SERVICE_URL + "/api/signup?client=mobile&signup=SUCCESS";
		if (c.method.equals("POST")) {
			User u = tokenUser(c.f("token"));
			String pass = c.f("passphrase");
			String err = u == null ? "Sign in first." : u.hasVault() ? "The vault is already set up."
					: pass == null || pass.isEmpty() ? "Enter a passphrase." : null;
			if (err == null) {
				try {
					createVault(u, pass, c.f("login"), null, 1000);
				} catch (IllegalArgumentException e) {
					err = "Unknown login type.";
				}
			}
			if (err != null) {
				Reply r = html("<!DOCTYPE html><html><body><p>" + err + "</p></body></html>");
				r.status = 400;
				return r;
			}
			return html("<!DOCTYPE html><html><head><meta http-equiv=\"refresh\" content=\"0;url=" + done + "\"></head>"
					+ "<body><p>Vault created. <a href=\"" + done + "\">Continue</a></p></body></html>");
		}
		if ("SUCCESS".equals(c.q("signup"))) return html("<!DOCTYPE html><html><body><p>Vault created.</p></body></html>");
		String t = c.token();
		if (tokenUser(t) == null) return html("<!DOCTYPE html><html><body><p>Sign in first.</p></body></html>");
		return html("<!DOCTYPE html><html><head><title>Set up your vault</title></head><body><h3>Set up your vault</h3>"
				+ "<form method=\"post\" action=\"/api/signup\"><input type=\"hidden\" name=\"token\" value=\"" + t + "\">"
				+ "<p><input name=\"passphrase\" type=\"password\" placeholder=\"Passphrase\"></p>"
				+ "<p><button type=\"submit\">Create vault</button></p></form></body></html>");
	}

	private Reply photo(Call c) {
		User u = tokenUser(c.token());
		if (u == null) return status(401);
		return new Reply("image/png", png(48, 48, (int) (0x3060a0 + u.id * 0x1f3d5b) & 0x7f7f7f));
	}

	/** A solid-colour PNG, made in code. */
	private static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < h; y++) {
					z.write(0);
					for (int x = 0; x < w; x++) z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			chunk(out, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(OutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int n = data.length;
		long v = crc.getValue();
		out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
		out.write(t);
		out.write(data);
		out.write(new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
	}

	/** Multipart form: each part's value is UTF-8 text. */
	private Reply feedbackUpload(Call c) {
		String ct = String.valueOf(c.header("Content-Type"));
		int b = ct.indexOf("boundary=");
		if (b < 0) return status(400);
		String boundary = "--" + ct.substring(b + 9).trim();
		Map<String, String> parts = new LinkedHashMap<>();
		for (String part : new String(c.body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
			if (part.startsWith("\r\n")) part = part.substring(2);
			int sep = part.indexOf("\r\n\r\n");
			if (sep < 0) continue;
			String head = part.substring(0, sep);
			String value = part.substring(sep + 4);
			if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
			Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (!m.find()) continue;
			parts.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		feedback.add(parts);
		return text("OK");
	}

	// ---------------------------------------------------------------- CONNECT tunnel

	private void acceptTunnel() {
		while (!tunnel.isClosed()) {
			try {
				Socket s = tunnel.accept();
				daemon(() -> pipeConnect(s), "stub-tunnel-conn").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void pipeConnect(Socket client) {
		try (Socket c = client) {
			InputStream in = c.getInputStream();
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("\r\n\r\n")) {
				int ch = in.read();
				if (ch < 0) return;
				head.append((char) ch);
			}
			OutputStream out = c.getOutputStream();
			// Only the first bytes are checked for "CONNECT ". Any other request, such as a plain
			// proxied GET, gets a bare 405 and the socket is closed. A general HTTP proxy would
			// forward that request instead.
			if (!head.toString().startsWith("CONNECT ")) {
				out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			// The host and port named in the CONNECT line are never read, so every tunnel ends at
			// this server's HTTPS port. A standard HTTP proxy would instead connect to whatever
			// authority the request names. The ProxySelector above only routes https URLs under
			// DOMAIN here, on no port or port 443.
			try (Socket up = new Socket(InetAddress.getLoopbackAddress(), port())) {
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Thread back = daemon(() -> copy(up, c), "stub-tunnel-back");
				back.start();
				copy(c, up);
				back.join();
			}
		} catch (Exception ignored) {
		}
	}

	private static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException ignored) {
		}
		try {
			to.close();
			from.close();
		} catch (IOException ignored) {
		}
	}
}
