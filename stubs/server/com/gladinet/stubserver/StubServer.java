/*
 * Stub storage server: a stand-in for the real storage server, for local runs and tests.
 * A small JDK-only HTTP server bound to 127.0.0.1 that answers the app's JSON calls and plain
 * HTTP requests. Accounts come from <dataDir>/server.properties; files, deleted items and
 * revisions live under <dataDir>; mails are appended to <dataDir>/outbox.txt; sessions, shares,
 * devices and change records are kept in memory.
 *
 * Run: java -cp <classes> com.gladinet.stubserver.StubServer <port> <dataDir>
 * In-process: StubServer s = StubServer.start(0, dataDir); s.port(); s.stop();
 */
package com.gladinet.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StubServer {
	static final String RECENT = "ACBCC443-8F37-42EE-B2F2-7B9F222E4602";
	static final String SHARED = "69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8";
	static final String SEARCH = "4A1ADDAD-93CF-4F43-A7F3-D1036A522665";
	static final String VERS = "__vers__";

	static class Account { String email, password, fullName, guid, lock; boolean secondFactor, grantWrite; List<String> shareOff; }
	static class Session { Account acc; long expires; }
	static class Change { long id, time; String owner, path, action, email, guid, abbrev; }

	static class Share {
		String id, owner, path, shareName;
		boolean isFolder, pub;
		long size;
		final Map<String, Map<String, Object>> acls = new LinkedHashMap<>(); // by lower-case email: User, Read, Write, ...
	}

	/** An item of an owner's tree: owner email and path relative to the owner's root. */
	static class Loc {
		final String owner, path;
		Loc(String owner, String path) { this.owner = owner; this.path = path; }
	}

	/** A failed call; reason is a FAILED_REASON name. */
	@SuppressWarnings("serial")
	static class Fail extends RuntimeException {
		final String reason;
		Fail(String reason) { super(reason, null, false, false); this.reason = reason; }
	}

	final File dataDir;
	final Properties props = new Properties();
	final Map<String, Account> accounts = new LinkedHashMap<>(); // by lower-case email
	final Map<String, Session> sessions = new HashMap<>();
	final Map<String, Account> secondUser = new HashMap<>(); // second factor context -> account
	final Map<String, String> secondCode = new HashMap<>(); // second factor context -> code
	final Map<String, String> resendTokens = new HashMap<>(); // resend token -> context
	final Map<String, String> ssoSignedIn = new HashMap<>(); // sso id -> email
	final Map<String, Map<String, Map<String, Object>>> devices = new HashMap<>(); // owner -> host id -> device fields
	final List<Share> shares = new ArrayList<>();
	final List<Map<String, Object>> fileRequests = new ArrayList<>();
	final List<Change> changes = new ArrayList<>();
	final SecureRandom random = new SecureRandom();
	final long tokenMillis;
	long seq;
	HttpServer http;
	ExecutorService pool;

	StubServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		Files.createDirectories(dataDir.toPath());
		File conf = new File(dataDir, "server.properties");
		if (conf.isFile())
			try (Reader r = new InputStreamReader(new FileInputStream(conf), StandardCharsets.UTF_8)) {
				props.load(r);
			}
		for (String k : new TreeSet<>(props.stringPropertyNames())) {
			if (!k.startsWith("account.") || !k.endsWith(".password"))
				continue;
			Account a = new Account();
			a.email = k.substring("account.".length(), k.length() - ".password".length());
			a.password = prop(k, "");
			String p = "account." + a.email + ".";
			a.fullName = prop(p + "fullname", a.email);
			a.guid = prop(p + "guid", UUID.randomUUID().toString());
			a.secondFactor = prop(p + "secondfactor", "").equalsIgnoreCase("true");
			a.grantWrite = !prop(p + "grantwrite", "").equalsIgnoreCase("false");
			a.shareOff = Arrays.asList(prop(p + "shareoff", "").split(","));
			String lock = prop("lock." + a.email, null);
			a.lock = lock == null ? null : norm(lock);
			accounts.put(key(a.email), a);
			Files.createDirectories(area("files", a.email, "").toPath());
		}
		tokenMillis = Long.parseLong(prop("token.expirySeconds", "3600")) * 1000;
	}

	/** Starts a server on 127.0.0.1:port (0 = a free port) over dataDir. */
	public static StubServer start(int port, File dataDir) throws IOException {
		StubServer s = new StubServer(dataDir);
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		s.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		s.http.setExecutor(s.pool);
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public int port() { return http.getAddress().getPort(); }

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: StubServer <port> <dataDir>");
			System.exit(2);
		}
		StubServer s = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("stub storage server on http://127.0.0.1:" + s.port() + "/ over " + args[1]);
		Thread.currentThread().join();
	}

	// ---- helpers ----

	String prop(String k, String dflt) {
		String v = props.getProperty(k);
		return v == null ? dflt : v.trim();
	}

	static String key(String email) { return email.trim().toLowerCase(Locale.ROOT); }
	String base() { return "http://127.0.0.1:" + port(); }
	static String ts(long millis) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis)); }

	/** A cloud path without leading, trailing or doubled "/"; "." or ".." anywhere is INVALID_PATH. */
	static String norm(String p) {
		List<String> segs = new ArrayList<>();
		for (String seg : p.split("/")) {
			if (seg.equals("..") || seg.equals(".")) throw new Fail("INVALID_PATH");
			if (!seg.isEmpty())
				segs.add(seg);
		}
		return String.join("/", segs);
	}

	static String join(String a, String b) { return a.isEmpty() ? b : b.isEmpty() ? a : a + "/" + b; }
	static String name(String p) { return p.substring(p.lastIndexOf('/') + 1); }
	static String parent(String p) { return p.substring(0, Math.max(0, p.lastIndexOf('/'))); }

	static boolean under(String p, String folder) {
		return folder.isEmpty() || p.equals(folder) || p.startsWith(folder + "/");
	}

	/** <dataDir>/<kind>/<owner>/<path> */
	File area(String kind, String owner, String path) {
		File f = new File(new File(dataDir, kind), owner);
		return path.isEmpty() ? f : new File(f, path);
	}

	File file(Loc l) { return area("files", l.owner, l.path); }

	/** The folder holding the deleted items of folder l: ids are "<stamp>-<name>". */
	File deletedDir(Loc l) { return new File(area("deleted", l.owner, l.path), VERS); }

	File existing(Loc l) {
		File f = file(l);
		if (!f.exists()) throw new Fail("NOT_FOUND");
		return f;
	}

	static String str(Map<String, Object> a, String k) {
		Object v = a.get(k);
		return v == null ? "" : v.toString();
	}

	static boolean bool(Map<String, Object> a, String k) {
		Object v = a.get(k);
		return v instanceof Number ? ((Number) v).longValue() != 0 : v != null && v.toString().trim().equalsIgnoreCase("true");
	}

	static long lng(Map<String, Object> a, String k) {
		try {
			Object v = a.get(k);
			return v instanceof Number ? ((Number) v).longValue() : v == null ? 0 : Long.parseLong(v.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static List<String> emails(String list) {
		return Arrays.stream(list.split("[;,]")).map(String::trim).filter(e -> !e.isEmpty()).collect(Collectors.toList());
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = map("Success", true, "Reason", "");
		m.putAll(map(kv));
		return m;
	}

	static Map<String, Object> fail(String reason, Object... kv) {
		Map<String, Object> m = map("Success", false, "Reason", reason);
		m.putAll(map(kv));
		return m;
	}

	void mail(String to, String subject, String body) throws IOException {
		Files.writeString(new File(dataDir, "outbox.txt").toPath(), "To: " + to + "\nSubject: " + subject + "\n\n" + body
				+ "\n----\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	void change(Account actor, Loc l, String action) {
		Change c = new Change();
		c.id = ++seq;
		c.time = System.currentTimeMillis();
		c.owner = l.owner;
		c.path = l.path;
		c.action = action;
		c.email = actor.email;
		c.guid = actor.guid;
		c.abbrev = "";
		for (String w : actor.fullName.split("[\\s@.]+"))
			if (!w.isEmpty() && c.abbrev.length() < 2)
				c.abbrev += Character.toUpperCase(w.charAt(0));
		changes.add(c);
	}

	Share shareOf(Loc l) {
		for (Share s : shares)
			if (s.owner.equalsIgnoreCase(l.owner) && s.path.equals(l.path))
				return s;
		return null;
	}

	Share shareById(String id) {
		for (Share s : shares)
			if (s.id.equalsIgnoreCase(id))
				return s;
		return null;
	}

	Share ensureShare(Loc l) {
		Share s = shareOf(l);
		if (s == null) {
			s = new Share();
			s.id = UUID.randomUUID().toString();
			s.owner = l.owner;
			s.path = l.path;
			s.shareName = name(l.path);
			s.isFolder = file(l).isDirectory();
			s.size = file(l).isFile() ? file(l).length() : 0;
			shares.add(s);
		}
		return s;
	}

	/** Shares that have this user as a recipient and whose item still exists. */
	List<Share> sharesWith(Account me) {
		return shares.stream().filter(s -> s.acls.containsKey(key(me.email)) && file(new Loc(s.owner, s.path)).exists())
				.collect(Collectors.toList());
	}

	/**
	 * The item a cloud path names: in the user's own tree, or, for "<SHARED>/<shared item name>/rest",
	 * in the tree of the user who shared that item with this user.
	 */
	Loc resolve(Account me, String path, boolean write) {
		String p = norm(path);
		if (!p.equals(SHARED) && !p.startsWith(SHARED + "/"))
			return new Loc(me.email, p);
		String[] segs = p.split("/");
		if (segs.length > 1)
			for (Share s : sharesWith(me))
				if (name(s.path).equals(segs[1])) {
					if (write && !bool(s.acls.get(key(me.email)), "Write")) throw new Fail("ACCESS_DENIED_WRITE");
					return new Loc(s.owner, join(s.path, String.join("/", Arrays.copyOfRange(segs, 2, segs.length))));
				}
		throw new Fail("NOT_FOUND");
	}

	Map<String, Object> node(String key, File f, String fullPath, boolean shared) {
		return map("Key", key, "Size", f.isFile() ? f.length() : 0L, "LastModified", ts(f.lastModified()),
				"IsFolder", f.isDirectory(), "Attribute", shared ? 4 : 0, "FullPath", fullPath);
	}

	/** Everything in an owner's tree (root excluded) as paths relative to the root. */
	List<String> walk(String owner) throws IOException {
		Path root = area("files", owner, "").toPath();
		try (Stream<Path> st = Files.walk(root)) {
			return st.filter(p -> !p.equals(root)).map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
					.collect(Collectors.toList());
		}
	}

	static List<File> sorted(File[] files) {
		List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
		list.sort(Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(f -> f.getName().toLowerCase(Locale.ROOT)));
		return list;
	}

	static void moveIfExists(File from, File to) throws IOException {
		if (from.exists() && !to.exists()) {
			Files.createDirectories(to.getParentFile().toPath());
			Files.move(from.toPath(), to.toPath());
		}
	}

	/** After a rename or move: change records, shares, revisions and deleted items follow the item. */
	void repath(Loc from, Loc to) throws IOException {
		for (Change c : changes)
			if (c.owner.equalsIgnoreCase(from.owner) && under(c.path, from.path)) {
				c.owner = to.owner;
				c.path = to.path + c.path.substring(from.path.length());
			}
		for (Share s : shares)
			if (s.owner.equalsIgnoreCase(from.owner) && under(s.path, from.path)) {
				s.owner = to.owner;
				s.path = to.path + s.path.substring(from.path.length());
			}
		moveIfExists(area("revisions", from.owner, from.path), area("revisions", to.owner, to.path));
		moveIfExists(area("deleted", from.owner, from.path), area("deleted", to.owner, to.path));
	}

	static List<Integer> revisionNumbers(File revs) {
		List<Integer> list = new ArrayList<>();
		for (File r : sorted(revs.listFiles()))
			if (r.isFile() && r.getName().matches("\\d{1,9}"))
				list.add(Integer.parseInt(r.getName()));
		list.sort(Comparator.reverseOrder());
		return list;
	}

	// ---- plain HTTP ----

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/namespace/n.svc/"))
				jsonCall(ex, path.substring("/namespace/n.svc/".length()));
			else if (path.equals("/storage/u.svc/download.dn"))
				download(ex);
			else if (path.equals("/storage/proxiedupload.up"))
				upload(ex);
			else if (path.startsWith("/avatar/"))
				avatar(ex, path.substring("/avatar/".length()));
			else if (path.equals("/management/builtinapps/fileoperator.aspx"))
				fileOperator(ex);
			else if (path.equals("/sso/login"))
				ssoLogin(ex);
			else if (path.startsWith("/public/"))
				publicLink(ex, path.substring("/public/".length()));
			else
				send(ex, 404, "text/plain", "not found");
		} catch (Fail f) { // a path that is invalid, missing or not writable
			send(ex, status(f), "text/plain", f.reason);
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			q.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String urlPath(String path) {
		return Arrays.stream(path.split("/")).map(seg -> URLEncoder.encode(seg, StandardCharsets.UTF_8).replace("+", "%20"))
				.collect(Collectors.joining("/"));
	}

	static String contentType(String name) {
		String t = URLConnection.guessContentTypeFromName("f" + name.substring(Math.max(0, name.lastIndexOf('.'))));
		return t == null ? "application/octet-stream" : t;
	}

	void jsonCall(HttpExchange ex, String method) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, Object> reply;
		try {
			Object parsed = body.isBlank() ? null : Json.parse(body);
			@SuppressWarnings("unchecked")
			Map<String, Object> args = parsed instanceof Map ? (Map<String, Object>) parsed : new HashMap<>();
			synchronized (this) {
				reply = call(method, args, ex.getRequestHeaders().getFirst("x-glad-token"));
			}
		} catch (Fail f) {
			reply = fail(f.reason);
		} catch (IllegalArgumentException e) {
			reply = fail("UNKNOWN_REASON", "Context", e.getMessage());
		}
		send(ex, 200, "application/json", Json.write(reply));
	}

	/** The account of a session token, or Fail INVALID_TOKEN / INVALID_TOKEN_EXPIRED. */
	Account session(String token) {
		Session s = token == null ? null : sessions.get(token);
		if (s == null) throw new Fail("INVALID_TOKEN");
		if (System.currentTimeMillis() > s.expires) throw new Fail("INVALID_TOKEN_EXPIRED");
		return s.acc;
	}

	/** The account of a plain request's x-glad-token, or null. */
	Account httpSession(HttpExchange ex) {
		try {
			return session(ex.getRequestHeaders().getFirst("x-glad-token"));
		} catch (Fail f) {
			return null;
		}
	}

	/** HTTP status for a failed path lookup in a plain request. */
	static int status(Fail f) {
		return f.reason.equals("INVALID_PATH") ? 400 : f.reason.equals("ACCESS_DENIED_WRITE") ? 403 : 404;
	}

	void download(HttpExchange ex) throws IOException {
		String f = query(ex).getOrDefault("f", "").replace(':', '+').replace('|', '#');
		synchronized (this) {
			Account me = httpSession(ex);
			File file = me == null ? null : file(resolve(me, f, false));
			if (me == null)
				send(ex, 401, "text/plain", "invalid token");
			else if (!file.isFile())
				send(ex, 404, "text/plain", "not found");
			else
				send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
		}
	}

	void upload(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String alt = ex.getRequestHeaders().getFirst("x-glad-altpath");
		synchronized (this) {
			Account me = httpSession(ex);
			int code = me == null ? 401
					: alt == null ? 400 : storeUpload(me, URLDecoder.decode(alt, StandardCharsets.UTF_8), body);
			send(ex, code, "text/plain", code == 200 ? "OK" : code == 401 ? "invalid token" : "upload refused");
		}
	}

	/** Stores an upload; an existing file's old content becomes the next revision. Returns the HTTP status. */
	int storeUpload(Account me, String cloudPath, byte[] body) throws IOException {
		Loc l = resolve(me, cloudPath, true);
		Account owner = accounts.get(key(l.owner));
		File f = file(l);
		if (l.path.isEmpty())
			return 400;
		if (owner != null && l.path.equals(owner.lock) || f.isDirectory())
			return 409;
		if (!f.getParentFile().isDirectory())
			return 404;
		boolean existed = f.exists();
		if (existed) {
			File revs = area("revisions", l.owner, l.path);
			Files.createDirectories(revs.toPath());
			int next = revisionNumbers(revs).stream().findFirst().orElse(0) + 1;
			Files.move(f.toPath(), new File(revs, String.valueOf(next)).toPath());
		}
		Files.write(f.toPath(), body);
		change(me, l, existed ? "Uploaded" : "Created");
		return 200;
	}

	void avatar(HttpExchange ex, String guid) throws IOException {
		File png = new File(new File(dataDir, "avatars"), guid + ".png");
		if (guid.matches("[A-Za-z0-9-]+") && png.isFile())
			send(ex, 200, "image/png", Files.readAllBytes(png.toPath()));
		else
			send(ex, 404, "text/plain", "no avatar");
	}

	void fileOperator(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		String f = q.getOrDefault("f", "");
		send(ex, 200, "text/html", html("File operator", "<p>File: <b>" + esc(name(f)) + "</b></p><p>Path: " + esc(f)
				+ "</p><p>Action: " + esc(q.getOrDefault("a", "")) + "</p>"));
	}

	void ssoLogin(HttpExchange ex) throws IOException {
		String id = query(ex).getOrDefault("id", "");
		String user = prop("sso.user", "");
		String page = "<p>Sign-in failed: " + (id.isEmpty() ? "no id given." : "no SSO user is configured.") + "</p>";
		synchronized (this) {
			if (!id.isEmpty() && accounts.containsKey(key(user))) {
				ssoSignedIn.put(id, user);
				page = "<p>Signed in as " + esc(user) + ". You can return to the app.</p>";
			}
		}
		send(ex, 200, "text/html", html("Single sign-on", page));
	}

	/** /public/<share id>[/<path inside a shared folder>]: a file's bytes or a folder's listing. */
	void publicLink(HttpExchange ex, String rest) throws IOException {
		String id = rest.split("/", 2)[0];
		String sub, title;
		File f;
		synchronized (this) {
			Share s = shareById(id);
			sub = norm(rest.substring(id.length()));
			if (s == null || !s.pub) {
				send(ex, 404, "text/plain", "not found");
				return;
			}
			title = join(name(s.path), sub);
			f = file(new Loc(s.owner, join(s.path, sub)));
			if (f.isFile()) {
				send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
				return;
			}
		}
		if (!f.isDirectory()) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		StringBuilder b = new StringBuilder("<ul>");
		for (File c : sorted(f.listFiles()))
			b.append("<li><a href=\"").append(esc("/public/" + id + "/" + urlPath(join(sub, c.getName())))).append("\">")
					.append(esc(c.getName())).append(c.isDirectory() ? "/" : "").append("</a></li>");
		send(ex, 200, "text/html", html(title, b.append("</ul>").toString()));
	}

	// ---- JSON calls ----

	Map<String, Object> call(String method, Map<String, Object> a, String token) throws IOException {
		switch (method) {
		case "HelloWorld": return ok();
		case "GetBrandingSettings": return branding();
		case "Login": return login(a);
		case "SecondLogin": return secondLogin(a);
		case "Send2FCode": return send2FCode(a);
		case "WebLogin": return webLogin(a);
		default: break;
		}
		Account me = session(token);
		Map<String, Map<String, Object>> myDevices = devices.computeIfAbsent(key(me.email), k -> new LinkedHashMap<>());
		Map<String, Object> device = myDevices.get(str(a, "HostId"));
		switch (method) {
		case "Logout":
			sessions.remove(token);
			return ok();
		case "PingDevice":
			device = myDevices.computeIfAbsent(str(a, "HostId"), k -> map("Wipe", false));
			for (String k : new String[] {"HostId", "Model", "Version", "Battery", "Charging", "Mac"})
				device.put(k, a.getOrDefault(k, ""));
			device.put("LastContact", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
			return ok("Context", bool(device, "Wipe") ? "True" : "False");
		case "CheckWipe": return ok("Context", device != null && bool(device, "Wipe") ? "True" : "False");
		case "ListDevices": {
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> d : myDevices.values()) {
				Map<String, Object> shown = new LinkedHashMap<>(d);
				shown.remove("Charging");
				list.add(shown);
			}
			return ok("Devices", list);
		}
		case "MarkWipe":
			if (device == null) throw new Fail("NOT_FOUND");
			device.put("Wipe", true);
			return ok();
		case "Dir": return dir(me, a);
		case "FileInfo": {
			String p = norm(str(a, "Path"));
			Loc l = resolve(me, p, false);
			return ok("Node", node(name(p), existing(l), p, p.startsWith(SHARED + "/") || shareOf(l) != null));
		}
		case "FileChanges": return fileChanges(me, a);
		case "Revisions": return revisions(me, a);
		case "MakeDir": return makeDir(me, a);
		case "Rename": return rename(me, a);
		case "DeleteFile":
		case "DeleteFolder": return delete(me, a);
		case "Copy": return copyOrMove(me, a, false);
		case "Move": return copyOrMove(me, a, true);
		case "Restore": return restore(me, a);
		case "CanShare":
			existing(resolve(me, str(a, "Path"), false));
			return !me.shareOff.contains(str(a, "Capability")) ? ok("Context", "True")
					: ok("Context", "False", "Context1", str(a, "Capability") + " is turned off for this account.");
		case "CheckEmails": {
			List<String> unknown = emails(str(a, "Emails"));
			unknown.removeIf(e -> accounts.containsKey(key(e)));
			return ok("Context", String.join(";", unknown), "Context1", me.grantWrite ? "True" : "False");
		}
		case "ShareFileFolder": return shareFileFolder(me, a);
		case "ShareRequest": return shareRequest(me, a);
		case "PeerEnumShareACL": {
			Share s = shareOf(resolve(me, str(a, "Path"), false));
			if (s == null) throw new Fail("SHARE_DOESNT_EXIST");
			return aclReply(s);
		}
		case "PeerAddShare": return peerAddShare(me, a);
		case "PeerAddShareAcl": {
			Share s = shareById(str(a, "ShareId"));
			if (s == null) throw new Fail("SHARE_DOESNT_EXIST");
			if (!s.owner.equalsIgnoreCase(me.email)) throw new Fail("ACCESS_DENIED");
			s.acls.put(key(str(a, "User")), map("User", str(a, "User").trim(), "Read", bool(a, "Read"),
					"Write", bool(a, "Write"), "Delete", bool(a, "Delete"), "ExpireMin", lng(a, "ExpireMin")));
			return ok();
		}
		case "PeerEnableDisableSharePublicLink": {
			Loc l = resolve(me, str(a, "Path"), false);
			existing(l);
			Share s = ensureShare(l);
			s.pub = bool(a, "Enable");
			return aclReply(s);
		}
		default: return fail("UNKNOWN_REASON", "Context", "unknown method " + method);
		}
	}

	Map<String, Object> branding() {
		Map<String, Object> meta = new LinkedHashMap<>();
		for (String k : new TreeSet<>(props.stringPropertyNames()))
			if (k.startsWith("branding."))
				meta.put(k.substring("branding.".length()), prop(k, "").replace("{base}", base()));
		return ok("MetaList", List.of(meta));
	}

	Map<String, Object> loginOk(Account acc) {
		String token = UUID.randomUUID().toString();
		Session s = new Session();
		s.acc = acc;
		s.expires = System.currentTimeMillis() + tokenMillis;
		sessions.put(token, s);
		return ok("Context", token, "Context1", acc.guid, "FullName", acc.fullName, "UserId", acc.email);
	}

	void mailCode(String ctx) throws IOException {
		String code = String.format("%06d", random.nextInt(1000000));
		secondCode.put(ctx, code);
		mail(secondUser.get(ctx).email, "Verification code", "Your verification code is " + code);
	}

	Map<String, Object> login(Map<String, Object> a) throws IOException {
		Account acc = accounts.get(key(str(a, "User")));
		if (acc == null || !acc.password.equals(str(a, "Password"))) throw new Fail("AUTH_FAILED");
		if (!acc.secondFactor)
			return loginOk(acc);
		String ctx = UUID.randomUUID().toString(), resend = UUID.randomUUID().toString();
		secondUser.put(ctx, acc);
		resendTokens.put(resend, ctx);
		mailCode(ctx);
		return fail("", "SecondContext", ctx, "SecondAuthToken", resend);
	}

	Map<String, Object> secondLogin(Map<String, Object> a) {
		String ctx = str(a, "SecondContext");
		String code = secondCode.get(ctx);
		if (code == null || !code.equals(str(a, "Code").trim())) throw new Fail("AUTH_FAILED");
		secondCode.remove(ctx);
		resendTokens.values().remove(ctx);
		return loginOk(secondUser.remove(ctx));
	}

	Map<String, Object> send2FCode(Map<String, Object> a) throws IOException {
		String ctx = resendTokens.get(str(a, "SecondAuthToken"));
		if (ctx == null) throw new Fail("AUTH_FAILED");
		mailCode(ctx);
		return ok();
	}

	Map<String, Object> webLogin(Map<String, Object> a) {
		String email = ssoSignedIn.get(str(a, "SsoId"));
		Account acc = email == null ? null : accounts.get(key(email));
		if (acc == null) throw new Fail("AUTH_FAILED");
		return loginOk(acc);
	}

	Map<String, Object> dir(Account me, Map<String, Object> a) throws IOException {
		String p = norm(str(a, "Path"));
		String filter = str(a, "Filter").toLowerCase(Locale.ROOT);
		String first = p.split("/")[0];
		List<Map<String, Object>> out = new ArrayList<>();
		if (first.equals(RECENT) || first.equals(SEARCH)) {
			List<String> items = walk(me.email);
			if (first.equals(RECENT)) {
				items.removeIf(r -> !file(new Loc(me.email, r)).isFile());
				items.sort(Comparator.comparingLong((String r) -> -file(new Loc(me.email, r)).lastModified()));
				items = items.subList(0, Math.min(50, items.size()));
			}
			for (String r : items)
				out.add(node(name(r), file(new Loc(me.email, r)), r, shareOf(new Loc(me.email, r)) != null));
		} else if (p.equals(SHARED)) {
			for (Share s : sharesWith(me))
				out.add(node(name(s.path), file(new Loc(s.owner, s.path)), SHARED + "/" + name(s.path), true));
		} else {
			Loc l = resolve(me, p, false);
			File d = file(l);
			if (!d.isDirectory()) throw new Fail("NOT_FOUND");
			boolean showDeleted = bool(a, "ShowDeleted");
			for (File c : sorted(d.listFiles())) {
				boolean shared = shareOf(new Loc(l.owner, join(l.path, c.getName()))) != null;
				out.add(node(c.getName(), c, join(p, c.getName()), shared));
				if (showDeleted)
					out.get(out.size() - 1).put("Deleted", false);
			}
			for (File c : showDeleted ? sorted(deletedDir(l).listFiles()) : new ArrayList<File>()) {
				String nm = c.getName().substring(c.getName().indexOf('-') + 1);
				Map<String, Object> n = node(nm, c, join(p, nm), false);
				n.put("Deleted", true);
				n.put("OrigKey", c.getName());
				out.add(n);
			}
		}
		if (!filter.isEmpty())
			out.removeIf(n -> !n.get("Key").toString().toLowerCase(Locale.ROOT).contains(filter));
		return ok("Contents", out);
	}

	Map<String, Object> fileChanges(Account me, Map<String, Object> a) {
		Loc l = resolve(me, str(a, "Path"), false);
		List<Object> list = new ArrayList<>();
		for (int i = changes.size() - 1; i >= 0; i--) {
			Change c = changes.get(i);
			if (c.owner.equalsIgnoreCase(l.owner) && under(c.path, l.path))
				list.add(map("ResolvedFileName", name(c.path), "ResolvedUserId", c.guid, "UserEmail", c.email,
						"Action", c.action, "TraceTime", ts(c.time), "ChangeId", c.id, "AbbrevName", c.abbrev));
		}
		return ok("Changes", list);
	}

	Map<String, Object> revisions(Account me, Map<String, Object> a) {
		Loc l = resolve(me, str(a, "Path"), false);
		if (!existing(l).isFile()) throw new Fail("NOT_FOUND");
		File revs = area("revisions", l.owner, l.path);
		List<Object> list = new ArrayList<>();
		for (int n : revisionNumbers(revs)) {
			File f = new File(revs, String.valueOf(n));
			list.add(map("Key", name(l.path), "Size", f.length(), "LastModified", ts(f.lastModified()), "Version", n));
		}
		return ok("Revisions", list);
	}

	Map<String, Object> makeDir(Account me, Map<String, Object> a) throws IOException {
		Loc l = resolve(me, str(a, "Path"), true);
		File f = file(l);
		if (l.path.isEmpty() || f.exists()) throw new Fail("DIR_ALREADY_EXIST");
		if (!f.getParentFile().isDirectory()) throw new Fail("NOT_FOUND");
		Files.createDirectory(f.toPath());
		change(me, l, "Created");
		return ok();
	}

	Map<String, Object> rename(Account me, Map<String, Object> a) throws IOException {
		Loc l = resolve(me, str(a, "Path"), true);
		String newName = str(a, "NewName").trim();
		if (l.path.isEmpty() || newName.isEmpty() || newName.contains("/") || !norm(newName).equals(newName))
			throw new Fail("INVALID_PATH");
		File f = existing(l);
		Loc to = new Loc(l.owner, join(parent(l.path), newName));
		if (to.path.equals(l.path))
			return ok();
		if (file(to).exists()) throw new Fail("NAME_ALREADY_EXIST");
		Files.move(f.toPath(), file(to).toPath());
		repath(l, to);
		change(me, to, "Renamed");
		return ok();
	}

	/** DeleteFile and DeleteFolder: the item moves to the deleted area of its folder. */
	Map<String, Object> delete(Account me, Map<String, Object> a) throws IOException {
		Loc l = resolve(me, str(a, "Path"), true);
		if (l.path.isEmpty()) throw new Fail("INVALID_PATH");
		File f = existing(l);
		boolean folder = f.isDirectory();
		File bin = deletedDir(new Loc(l.owner, parent(l.path)));
		Files.createDirectories(bin.toPath());
		long stamp = System.currentTimeMillis();
		while (new File(bin, stamp + "-" + name(l.path)).exists())
			stamp++;
		Files.move(f.toPath(), new File(bin, stamp + "-" + name(l.path)).toPath());
		change(me, l, folder ? "deletefolder" : "Deleted");
		return ok();
	}

	Map<String, Object> copyOrMove(Account me, Map<String, Object> a, boolean move) throws IOException {
		Loc src = resolve(me, str(a, "Path"), move);
		Loc destFolder = resolve(me, str(a, "DestFolder"), true);
		if (src.path.isEmpty()) throw new Fail("INVALID_PATH");
		File f = existing(src);
		if (!file(destFolder).isDirectory()) throw new Fail("NOT_FOUND");
		Loc to = new Loc(destFolder.owner, join(destFolder.path, name(src.path)));
		if (file(to).exists()) throw new Fail("SAME_NAME_FILE_EXIST");
		if (to.owner.equalsIgnoreCase(src.owner) && under(to.path, src.path)) throw new Fail("INVALID_PATH");
		Path from = f.toPath(), dest = file(to).toPath();
		if (move) {
			Files.move(from, dest);
			repath(src, to);
		} else {
			try (Stream<Path> st = Files.walk(from)) {
				for (Path p : (Iterable<Path>) st::iterator)
					if (Files.isDirectory(p))
						Files.createDirectories(dest.resolve(from.relativize(p).toString()));
					else
						Files.copy(p, dest.resolve(from.relativize(p).toString()));
			}
		}
		change(me, to, move ? "movefile" : "copyfolderfiles");
		return ok();
	}

	/** Path "<folder>/__vers__/<id>": brings deleted item <id> of that folder back. */
	Map<String, Object> restore(Account me, Map<String, Object> a) throws IOException {
		String[] segs = norm(str(a, "Path")).split("/");
		int n = segs.length;
		if (n < 2 || !segs[n - 2].equals(VERS)) throw new Fail("INVALID_PATH");
		Loc folder = resolve(me, String.join("/", Arrays.copyOfRange(segs, 0, n - 2)), true);
		File item = new File(deletedDir(folder), segs[n - 1]);
		if (!item.exists() || segs[n - 1].indexOf('-') < 0) throw new Fail("NOT_FOUND");
		Loc to = new Loc(folder.owner, join(folder.path, segs[n - 1].substring(segs[n - 1].indexOf('-') + 1)));
		if (file(to).exists()) throw new Fail("SAME_NAME_FILE_EXIST");
		Files.createDirectories(file(to).getParentFile().toPath());
		Files.move(item.toPath(), file(to).toPath());
		change(me, to, "restore");
		return ok();
	}

	Map<String, Object> aclReply(Share s) {
		return ok("ShareObject", map("ShareId", s.id, "ShareName", s.shareName, "Path", s.path, "IsFolder", s.isFolder),
				"ACLs", new ArrayList<>(s.acls.values()), "HasPublicUri", s.pub,
				"PublicUri", s.pub ? base() + "/public/" + s.id : "");
	}

	Map<String, Object> peerAddShare(Account me, Map<String, Object> a) {
		Loc l = resolve(me, str(a, "Path"), false);
		existing(l);
		Share s = shareOf(l);
		if (s != null)
			return fail("SHARE_ALREADY_EXIST", "Guid", s.id);
		s = ensureShare(l);
		if (!str(a, "ShareName").isEmpty())
			s.shareName = str(a, "ShareName");
		if (a.containsKey("IsFolder"))
			s.isFolder = bool(a, "IsFolder");
		if (a.containsKey("Size"))
			s.size = lng(a, "Size");
		return ok("Guid", s.id);
	}

	Map<String, Object> shareFileFolder(Account me, Map<String, Object> a) throws IOException {
		Loc l = resolve(me, str(a, "Path"), false);
		existing(l);
		if (l.path.isEmpty()) throw new Fail("INVALID_PATH");
		Share s = ensureShare(l);
		boolean write = lng(a, "Permission") > 0;
		String notes = str(a, "Notes");
		for (String e : emails(str(a, "Emails"))) {
			s.acls.put(key(e), map("User", e, "Read", true, "Write", write, "Delete", write, "ExpireMin", 0L));
			mail(e, "Shared: " + name(l.path), me.fullName + " (" + me.email + ") shared \"" + name(l.path) + "\" with you ("
					+ (write ? "read and write" : "read only") + ")." + (notes.isEmpty() ? "" : "\nNotes: " + notes));
		}
		return ok("Context", s.id);
	}

	Map<String, Object> shareRequest(Account me, Map<String, Object> a) throws IOException {
		Loc l = resolve(me, str(a, "Path"), false);
		existing(l);
		String nm = l.path.isEmpty() ? "/" : name(l.path);
		Map<String, Object> request = new LinkedHashMap<>(a);
		request.put("Owner", l.owner);
		request.put("OwnerPath", l.path);
		fileRequests.add(request);
		for (String e : emails(str(a, "Emails")))
			mail(e, "File request: " + nm, me.fullName + " (" + me.email + ") asks you to upload files to \"" + nm + "\"."
					+ (str(a, "Message").isEmpty() ? "" : "\nMessage: " + str(a, "Message"))
					+ (str(a, "Notes").isEmpty() ? "" : "\nNotes: " + str(a, "Notes")));
		return ok();
	}
}
