// Stand-in for VK's API, the app's own statistics server, the online counter and photo hosts, for tests and the start; not part of the app.
package standin;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HTTP proxy on 127.0.0.1 that answers every request itself, computed from a JSON data set and from
 * what was sent. Plain http arrives as absolute URIs; https arrives as CONNECT, then TLS on the same socket.
 */
public final class StandInServer {
	private static final String[] PROXY_PROPS = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
	private static final String JSON_TYPE = "application/json; charset=utf-8";
	private static final Comparator<JSONObject> NEWEST_FIRST = (a, b) -> a.optLong("date") != b.optLong("date")
			? Long.compare(b.optLong("date"), a.optLong("date")) : Long.compare(b.optLong("mid"), a.optLong("mid"));

	private final ServerSocket server;
	private final int port;
	private final Set<Socket> open = new HashSet<Socket>();   // guarded by itself
	private boolean stopped;                                  // guarded by open
	private SSLContext tls;                                   // made at the first CONNECT

	private final Object online;
	private final Map<String, Long> tokens = new HashMap<String, Long>();
	private final Set<String> captcha = new HashSet<String>();
	private final Map<Long, JSONObject> profiles = new LinkedHashMap<Long, JSONObject>();
	private final Map<Long, List<JSONObject>> messages = new HashMap<Long, List<JSONObject>>();  // newest first
	private final Map<Long, List<JSONObject>> arriving = new HashMap<Long, List<JSONObject>>();  // join once paging starts
	private final JSONArray cities;
	private final Map<Long, Long> totals = new LinkedHashMap<Long, Long>();  // uid -> amount, oldest first
	private final List<String> log = new ArrayList<String>();
	private final JSONArray posts = new JSONArray();
	private final JSONArray photos = new JSONArray();

	private StandInServer(JSONObject data) throws Exception {
		online = data.isNull("online") ? null : data.opt("online");
		JSONObject t = data.optJSONObject("tokens");
		for (String token : keys(t)) tokens.put(token, t.getLong(token));
		JSONArray c = data.optJSONArray("captcha");
		for (int i = 0; c != null && i < c.length(); i++) captcha.add(c.getString(i));
		for (JSONObject p : objects(data.optJSONArray("profiles"))) profiles.put(p.getLong("uid"), p);
		readMessages(data.optJSONObject("messages"), messages);
		readMessages(data.optJSONObject("arriving"), arriving);
		cities = data.has("cities") ? data.getJSONArray("cities") : new JSONArray();
		for (JSONObject x : objects(data.optJSONArray("totals"))) record(x.getLong("uid"), x.getLong("amount"));
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		port = server.getLocalPort();
	}

	private static void readMessages(JSONObject m, Map<Long, List<JSONObject>> into) throws JSONException {
		for (String owner : keys(m)) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject x : objects(m.optJSONArray(owner))) {
				JSONObject item = obj("mid", x.optLong("mid"), "uid", x.optLong("uid"), "date", x.optLong("date"), "out", x.optInt("out", 0));
				if (x.has("chat_id")) item.put("chat_id", x.opt("chat_id")).put("chat_active", x.optString("chat_active"));
				list.add(item);
			}
			Collections.sort(list, NEWEST_FIRST);
			into.put(Long.parseLong(owner.trim()), list);
		}
	}

	/** Starts a server on a free port of 127.0.0.1 with the given data and points Java's proxy properties at it. */
	public static StandInServer start(String dataJson) throws Exception {
		final StandInServer s = new StandInServer(new JSONObject(dataJson == null || dataJson.trim().isEmpty() ? "{}" : dataJson));
		daemon("standin-accept-" + s.port, s::acceptLoop);
		String p = String.valueOf(s.port);
		for (int i = 0; i < PROXY_PROPS.length; i += 2) {
			System.setProperty(PROXY_PROPS[i], "127.0.0.1");
			System.setProperty(PROXY_PROPS[i + 1], p);
		}
		return s;
	}

	public static StandInServer start(File dataFile) throws Exception {
		return start(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
	}

	public int getPort() { return port; }

	/** Closes the server socket and every open connection, and clears the proxy properties that point here. */
	public void stop() {
		synchronized (open) {
			if (stopped) return;
			stopped = true;
			closeQuietly(server);
			for (Socket s : open) closeQuietly(s);
			open.clear();
		}
		String p = String.valueOf(port);
		for (int i = 0; i < PROXY_PROPS.length; i += 2) {
			if (p.equals(System.getProperty(PROXY_PROPS[i + 1]))) {
				System.clearProperty(PROXY_PROPS[i]);
				System.clearProperty(PROXY_PROPS[i + 1]);
			}
		}
	}

	/** One entry per request, "METHOD host path?query" (CONNECT is not logged, only the requests inside its tunnel). */
	public synchronized List<String> requests() { return new ArrayList<String>(log); }

	public synchronized JSONArray posts() { return copy(posts); }

	public synchronized JSONArray photos() { return copy(photos); }

	public synchronized JSONObject totals() {
		JSONObject o = new JSONObject();
		for (Map.Entry<Long, Long> e : totals.entrySet()) put(o, String.valueOf(e.getKey()), e.getValue());
		return o;
	}

	// ---- connections ----

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				synchronized (open) {
					if (stopped) { s.close(); return; }
					open.add(s);
				}
				daemon("standin-conn-" + s.getPort(), () -> serve(s));
			} catch (IOException e) {
				// closed by stop(), or one failed accept: the loop condition decides
			}
		}
	}

	private void serve(Socket raw) {
		Socket s = raw;
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String tunnel = null;
			for (Request r; (r = Request.read(in, out, tunnel)) != null; ) {
				if (r.method.equals("CONNECT")) {
					if (tunnel != null || in.available() > 0) return;  // nested CONNECT or data before the handshake
					SSLContext context = tlsContext();
					out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					// A proxy answers CONNECT by relaying bytes to the named host; this stub ends
					// TLS itself with the key from the standin.keystore file, so the client is
					// shown that certificate, not the host's.
					SSLSocket t = (SSLSocket) context.getSocketFactory().createSocket(s, r.host, s.getPort(), true);
					t.setUseClientMode(false);
					s = t;
					in = new BufferedInputStream(t.getInputStream());
					out = t.getOutputStream();
					tunnel = r.host;
					continue;
				}
				Response a;
				try { a = answer(r); } catch (Exception e) { a = json(500, obj("error", String.valueOf(e))); }
				boolean close = "close".equalsIgnoreCase(r.header("connection"))
						|| r.version.equals("HTTP/1.0") && !"keep-alive".equalsIgnoreCase(r.header("connection"));
				a.write(out, close);
				if (close) return;
			}
		} catch (Exception e) {
			// malformed request, client gone, or stopped: the connection ends
			if (!(e instanceof IOException)) System.err.println("StandInServer: " + e);
		} finally {
			closeQuietly(s);
			closeQuietly(raw);
			synchronized (open) { open.remove(raw); }
		}
	}

	private synchronized SSLContext tlsContext() throws Exception {
		if (tls == null) {
			String path = System.getProperty("standin.keystore");
			if (path == null) throw new IllegalStateException("System property standin.keystore is not set");
			char[] password = "changeit".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(path)) { ks.load(in, password); }
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			tls = context;
		}
		return tls;
	}

	// ---- answers ----

	private synchronized Response answer(Request r) throws Exception {
		log.add(r.method + " " + r.host + " " + r.path + (r.query == null ? "" : "?" + r.query));
		// HEAD and all other methods get 405 here, while HTTP requires a general-purpose server to
		// support HEAD as well as GET.
		if (!r.method.equals("GET") && !r.method.equals("POST")) return json(405, obj("error", "method not allowed: " + r.method));
		if (r.method.equals("GET")) {
			for (Map.Entry<Long, JSONObject> e : profiles.entrySet())
				if (r.url.equals(e.getValue().optString("photo_medium"))) return png(e.getKey());
		}
		Map<String, String> p = new HashMap<String, String>();
		parseForm(r.query, p);
		String type = r.header("content-type");
		if (r.method.equals("POST") && type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(r.body, StandardCharsets.UTF_8), p);
		}
		if (r.host.equals("api.vk.com") && r.path.startsWith("/method/")) return json(200, vk(r.path.substring(8), p, r.body));
		if (r.host.equals("online-counter.example") && r.path.equals("/vidjets/online") && online != null) return json(200, obj("count", online));
		if (r.host.equals("message-stats.example")) {
			Response a = stats(r.path, p);
			if (a != null) return a;
		}
		return json(404, obj("error", "not found", "url", r.url));
	}

	private JSONObject vk(String method, Map<String, String> p, byte[] body) throws JSONException {
		String token = p.get("access_token");
		Long me = token == null ? null : tokens.get(token);
		// VK lists the sent parameters in request_params; this stub always gives an empty array.
		if (me == null) return obj("error", obj("error_code", 5, "error_msg", "User authorization failed: invalid access_token.",
				"request_params", new JSONArray()));
		// captcha_sid is always 1 here, whereas VK issues a new sid with each captcha.
		if (captcha.contains(token)) return obj("error", obj("error_code", 14, "error_msg", "Captcha needed",
				"captcha_sid", "1", "captcha_img", "http://api.vk.com/captcha.php?sid=1"));
		if (method.equals("messages.get")) {
			List<JSONObject> list = messagesOf(me, integer(p.get("out"), 0));
			return obj("response", page(list, integer(p.get("offset"), 0), Math.min(integer(p.get("count"), 20), 200)));
		}
		if (method.equals("execute.getMessagesMin")) {
			List<JSONObject> arrived = arriving.remove(me);  // new messages shift the older ones
			if (arrived != null) {
				messages.computeIfAbsent(me, k -> new ArrayList<JSONObject>()).addAll(arrived);
				Collections.sort(messages.get(me), NEWEST_FIRST);
			}
			List<JSONObject> list = messagesOf(me, integer(p.get("isout"), 0));
			int offset = integer(p.get("offset"), 0);
			JSONArray pages = new JSONArray();
			for (int k = 0; k < 15; k++) pages.put(page(list, offset + 200 * k, 200));
			return obj("response", pages);
		}
		if (method.equals("getProfiles")) {
			JSONArray found = new JSONArray();
			String ids = p.containsKey("user_ids") ? p.get("user_ids") : p.get("uids");
			for (String id : ids == null ? new String[0] : ids.split(",")) {
				Long uid = number(id.trim());
				JSONObject pr = uid == null ? null : profiles.get(uid);
				if (pr == null) continue;
				JSONObject o = obj("uid", uid, "first_name", pr.optString("first_name"), "last_name", pr.optString("last_name"),
						"photo_medium", pr.optString("photo_medium"));
				if (pr.has("deactivated")) o.put("deactivated", pr.get("deactivated"));
				else o.put("city", pr.optLong("city", 0));
				found.put(o);
			}
			return obj("response", found);
		}
		// VK saves a wall photo only from an earlier upload, named by the server, photo and hash
		// parameters; this stub ignores those, records just the request body's size and numbers
		// photos from 1.
		if (method.equals("photos.saveWallPhoto")) {
			int id = photos.length() + 1;
			photos.put(obj("id", id, "owner_id", me, "size", body.length));
			return obj("response", new JSONArray().put(obj("id", id, "owner_id", me)));
		}
		if (method.equals("wall.post")) {
			String owner = p.get("owner_id");
			Long ownerNumber = number(owner);
			posts.put(obj("owner_id", owner == null ? me : ownerNumber != null ? ownerNumber : owner,
					"message", text(p.get("message")), "attachments", text(p.get("attachments"))));
			return obj("response", obj("post_id", posts.length()));
		}
		return obj("error", obj("error_code", 3, "error_msg", "Unknown method passed."));
	}

	private List<JSONObject> messagesOf(long owner, int out) {
		List<JSONObject> all = messages.get(owner), list = new ArrayList<JSONObject>();
		for (JSONObject m : all == null ? Collections.<JSONObject>emptyList() : all) if (m.optInt("out") == out) list.add(m);
		return list;
	}

	/** [total, items from offset, at most count]. */
	private static JSONArray page(List<JSONObject> list, int offset, int count) {
		JSONArray a = new JSONArray().put(list.size());
		int from = Math.max(offset, 0), to = (int) Math.min(list.size(), (long) from + Math.max(count, 0));
		for (int i = from; i < to; i++) a.put(list.get(i));
		return a;
	}

	private Response stats(String path, Map<String, String> p) {
		if (path.equals("/api/amount")) {
			Long uid = number(p.get("uid")), amount = number(p.get("amount"));
			if (uid == null || amount == null) return json(400, obj("response", 0, "error", "uid and amount must be numbers"));
			record(uid, amount);
			return json(200, obj("response", 1, "uid", uid, "amount", amount));
		}
		List<Long> uids = new ArrayList<Long>(totals.keySet());
		if (path.equals("/api/last")) {
			Collections.reverse(uids);
			return json(200, users(uids));
		}
		if (path.equals("/api/top")) return json(200, users(byAmount(uids)));
		if (path.equals("/api/city")) {
			Long city = number(p.get("city_id"));
			List<Long> inCity = new ArrayList<Long>();
			for (Long uid : uids) if (city != null && city == cityOf(uid)) inCity.add(uid);
			return json(200, users(byAmount(inCity)));
		}
		if (path.equals("/api/cities")) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject c : objects(cities)) {
				long sum = 0;
				for (Map.Entry<Long, Long> e : totals.entrySet()) if (cityOf(e.getKey()) == c.optLong("id")) sum += e.getValue();
				list.add(obj("id", c.optLong("id"), "title", c.optString("title"), "count", sum));
			}
			Collections.sort(list, (a, b) -> Long.compare(b.optLong("count"), a.optLong("count")));
			return json(200, new JSONArray(list));
		}
		return null;
	}

	private void record(long uid, long amount) {
		totals.remove(uid);
		totals.put(uid, amount);
	}

	private long cityOf(long uid) {
		JSONObject pr = profiles.get(uid);
		return pr == null ? 0 : pr.optLong("city", 0);
	}

	private List<Long> byAmount(List<Long> uids) {
		List<Long> sorted = new ArrayList<Long>(uids);
		Collections.sort(sorted, (a, b) -> Long.compare(totals.get(b), totals.get(a)));
		return sorted;
	}

	private JSONArray users(List<Long> uids) {
		JSONArray a = new JSONArray();
		for (Long uid : uids) {
			JSONObject pr = profiles.get(uid);
			if (pr == null) pr = new JSONObject();
			a.put(obj("uid", uid, "fname", pr.optString("first_name"), "lname", pr.optString("last_name"),
					"photo", pr.optString("photo_medium"), "city", cityOf(uid), "count", totals.get(uid)));
		}
		return a;
	}

	/** A 16x16 PNG filled with one colour derived from the uid. */
	private static Response png(long uid) throws IOException {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		int rgb = (int) ((uid * 2654435761L) >>> 4) & 0xBFBFBF | 0x303030;
		for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return new Response(200, "image/png", b.toByteArray());
	}

	// ---- HTTP ----

	private static final class Request {
		String method, version, host, path, query, url;
		final Map<String, String> headers = new HashMap<String, String>();
		byte[] body;

		String header(String name) { return headers.get(name); }

		/** The next request, or null at a clean end of stream; malformed input throws. */
		static Request read(InputStream in, OutputStream out, String tunnel) throws IOException {
			String line = readLine(in);
			if (line == null) return null;
			String[] parts = line.split(" ");
			if (parts.length != 3 || !parts[2].startsWith("HTTP/")) throw new IOException("malformed request line: " + line);
			Request r = new Request();
			r.method = parts[0];
			r.version = parts[2];
			for (String h = readLine(in); ; h = readLine(in)) {
				if (h == null) throw new IOException("end of stream in headers");
				if (h.isEmpty()) break;
				int colon = h.indexOf(':');
				if (colon <= 0) throw new IOException("malformed header: " + h);
				r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
			}
			// Chunked request bodies end the connection here, though HTTP/1.1 servers must accept
			// the chunked transfer coding.
			if (r.headers.containsKey("transfer-encoding")) throw new IOException("only Content-Length bodies are read");
			Long length = r.headers.containsKey("content-length") ? number(r.header("content-length")) : Long.valueOf(0);
			if (length == null || length < 0 || length > Integer.MAX_VALUE) throw new IOException("malformed Content-Length");
			if ("100-continue".equalsIgnoreCase(r.header("expect"))) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
			r.body = new byte[length.intValue()];
			for (int n = 0, k; n < r.body.length; n += k) {
				if ((k = in.read(r.body, n, r.body.length - n)) < 0) throw new IOException("end of stream in body");
			}
			String target = parts[1], authority = target, rest = "";  // CONNECT host:port
			if (target.startsWith("/")) {                               // origin form: Host header, or the tunnel's host
				authority = r.header("host") != null ? r.header("host") : tunnel;
				rest = target;
				r.url = (tunnel != null ? "https://" : "http://") + authority + target;
			} else if (target.matches("(?i)https?://.*")) {            // absolute form, as proxies get it
				int start = target.indexOf("//") + 2, end = start;
				while (end < target.length() && target.charAt(end) != '/' && target.charAt(end) != '?') end++;
				authority = target.substring(start, end);
				rest = target.substring(end);
				r.url = target;
			} else if (!r.method.equals("CONNECT")) {
				throw new IOException("malformed request target: " + target);
			}
			if (authority == null || authority.isEmpty()) throw new IOException("no host");
			int colon = authority.startsWith("[") ? authority.indexOf(']') + 1 : authority.indexOf(':');
			r.host = (colon > 0 ? authority.substring(0, colon) : authority).toLowerCase(Locale.ROOT);
			if (!rest.startsWith("/")) rest = "/" + rest;
			int q = rest.indexOf('?');
			r.path = q < 0 ? rest : rest.substring(0, q);
			r.query = q < 0 ? null : rest.substring(q + 1);
			return r;
		}

		/** A line without its CR LF, decoded as UTF-8; null at end of stream before any byte. */
		private static String readLine(InputStream in) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int c; (c = in.read()) != '\n'; ) {
				if (c < 0) {
					if (b.size() == 0) return null;
					throw new IOException("end of stream in a line");
				}
				if (b.size() > 65536) throw new IOException("line too long");
				b.write(c);
			}
			String s = new String(b.toByteArray(), StandardCharsets.UTF_8);
			return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
		}
	}

	private static final class Response {
		final int code;
		final String type;
		final byte[] body;

		Response(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }

		void write(OutputStream out, boolean close) throws IOException {
			String reason = code == 200 ? "OK" : code == 400 ? "Bad Request" : code == 404 ? "Not Found"
					: code == 405 ? "Method Not Allowed" : "Internal Server Error";
			String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
					+ "\r\n" + (close ? "Connection: close\r\n" : "") + "\r\n";
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(head.getBytes(StandardCharsets.ISO_8859_1));
			b.write(body);
			b.writeTo(out);
			out.flush();
		}
	}

	private static Response json(int code, Object value) {
		return new Response(code, JSON_TYPE, value.toString().getBytes(StandardCharsets.UTF_8));
	}

	// ---- small helpers ----

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	private static String decode(String s) {
		try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; /* not valid percent-encoding: as it is */ }
	}

	private static Long number(String s) {
		try { return s == null ? null : Long.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
	}

	private static int integer(String s, int fallback) {
		Long n = number(s);
		return n == null ? fallback : (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, n));
	}

	private static String text(String s) { return s == null ? "" : s; }

	private static JSONObject obj(Object... keysAndValues) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	private static void put(JSONObject o, String key, Object value) {
		try { o.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
	}

	private static List<JSONObject> objects(JSONArray a) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) list.add(a.optJSONObject(i));
		return list;
	}

	private static List<String> keys(JSONObject o) {
		List<String> list = new ArrayList<String>();
		for (Iterator<String> it = o == null ? Collections.<String>emptyIterator() : o.keys(); it.hasNext(); ) list.add(it.next());
		return list;
	}

	private static JSONArray copy(JSONArray a) {
		try { return new JSONArray(a.toString()); } catch (JSONException e) { throw new IllegalStateException(e); }
	}

	private static void daemon(String name, Runnable body) {
		Thread t = new Thread(body, name);
		t.setDaemon(true);
		t.start();
	}

	private static void closeQuietly(Closeable c) {
		try { c.close(); } catch (IOException e) { /* already closed */ }
	}
}
