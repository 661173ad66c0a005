// Stand-in for the chat backend: one HTTPS server on 127.0.0.1:443 that answers every host the
// app uses (routed by Host header): the REST API, the Ion endpoints, socket.io 0.9, and the static
// image, thumbor, sticker, audio and web hosts. Tests start it in-process with start(); main runs
// it alone. Everything lives in memory, starting from stubs/server/seed.json.
// System properties: stubs.keystore, stubs.port, stubs.seed, stubs.minVersion, stubs.trace.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.*;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.*;

import javax.imageio.ImageIO;
import javax.net.ssl.*;

import static stubserver.Store.obj;

public final class ChatServer {
	/** One event the server pushed to a member over the socket. */
	public static final class Pushed {
		public final String to, event;
		public final JsonElement payload;

		Pushed(String to, String event, JsonElement payload) { this.to = to; this.event = event; this.payload = payload; }

		public String toString() { return event + " -> " + to + " " + payload; }
	}

	private static ChatServer running;

	final Store st = new Store();
	final SocketIo io = new SocketIo(this);
	private final Rest rest = new Rest(this);
	private final List<Pushed> log = new ArrayList<>();
	private final List<String> heard = new ArrayList<>();

	/** Starts the server once per JVM and returns the running instance. */
	public static synchronized ChatServer start() {
		if (running == null) {
			ChatServer s = new ChatServer();
			try {
				s.st.seed(seed());
				s.open();
			} catch (Exception e) {
				throw new IllegalStateException("stand-in chat server could not start", e);
			}
			running = s;
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in chat server on https://127.0.0.1:" + System.getProperty("stubs.port", "443"));
		Thread.currentThread().join();
	}

	private void open() throws Exception {
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/keystore.p12"))) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// One HTTPS server per JVM, kept where every class loader sees it: a later instance (as in another
		// Robolectric sandbox) takes over its handler.
		HttpsServer server = (HttpsServer) System.getProperties().get("stubserver.https");
		if (server != null) server.removeContext("/");
		else {
			int port = Integer.parseInt(System.getProperty("stubs.port", "443"));
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
			// TLS 1.2 only: the AndroidAsync 2.1.x client (socket.io, Ion) stalls in a TLS 1.3 handshake.
			server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
				@Override
				public void configure(HttpsParameters params) {
					SSLParameters p = getSSLContext().getDefaultSSLParameters();
					p.setProtocols(new String[]{"TLSv1.2"});
					params.setSSLParameters(p);
				}
			});
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stand-in chat server");
				t.setDaemon(true);
				return t;
			}));
			server.start();
			System.getProperties().put("stubserver.https", server);
		}
		server.createContext("/", this::route);
	}

	private static String seed() throws IOException {
		File f = new File(System.getProperty("stubs.seed", "stubs/server/seed.json"));
		InputStream in = f.exists() ? new FileInputStream(f) : ChatServer.class.getResourceAsStream("/seed.json");
		if (in == null) return "{}";
		try (InputStream i = in) {
			return new String(Req.readAll(i), StandardCharsets.UTF_8);
		}
	}

	private void route(HttpExchange ex) throws IOException {
		Req r = new Req(ex);
		if (Boolean.getBoolean("stubs.trace")) System.out.println(r.method + " " + r.host + r.path + " " + r.params);
		try {
			if (r.host.equals("connect.nimbus.example")) io.handle(r);
			else if (r.host.startsWith("api.")) rest.handle(r);
			else if (!serveStatic(r, r.host, r.path)) r.json(404, obj("message", "Not found"));
		} catch (SocketIo.Abort a) {
			throw a; // the HTTP server then closes the connection unanswered
		} catch (RuntimeException e) {
			e.printStackTrace();
			r.json(500, obj("message", String.valueOf(e)));
		}
	}

	// ---- static hosts ----

	private static final Pattern MEDIA = Pattern.compile("/(image|file|video)/([^/?]+)"), STICKER = Pattern.compile("/sticker/([^/_]+)/(main|preview)\\.png"),
			STICKER_PIC = Pattern.compile("/sticker/([^/_]+)/(image|thumbnail)/([^/]+)\\.png"), ZIP = Pattern.compile("/sticker/zip/([^/_]+)\\.zip"),
			AUDIO = Pattern.compile("/streaming_audio/([^/]+)\\.mp3"), THUMBOR_SOURCE = Pattern.compile("/(?:https?:/+)?([a-z0-9.-]+\\.example)(/.*)");

	private boolean serveStatic(Req r, String host, String path) throws IOException {
		Matcher m;
		if (host.equals("img.nimbus.example")) { // thumbor: /<signature>/<options>/<source url>; the source is served as it is
			m = THUMBOR_SOURCE.matcher(path.contains("%") ? URLDecoder.decode(path, "UTF-8") : path);
			return m.find() && serveStatic(r, m.group(1), m.group(2));
		}
		if (host.equals("www.chatservice.example") && path.equals("/user/forgot_password.php")) {
			r.text(200, "text/html", "<html><body><h1>Forgot password</h1><form method=\"post\">E-mail: <input name=\"email\"> <button>Send</button></form></body></html>");
			return true;
		}
		if (!host.startsWith("static.")) return false;
		byte[] data = null;
		String type = "image/png";
		synchronized (st) {
			if ((m = MEDIA.matcher(path)).matches()) { // uploads; an unknown image id gets a placeholder
				data = st.media.get(m.group(2));
				type = data == null ? type : st.mediaTypes.get(m.group(2));
				if (data == null && m.group(1).equals("image")) data = png(m.group(2).hashCode(), 96);
			} else if ((m = AUDIO.matcher(path)).matches() && st.media.containsKey(m.group(1))) {
				data = st.media.get(m.group(1));
				type = "audio/mpeg";
			} else if ((m = STICKER.matcher(path)).matches() && stickerSet(m.group(1)) != null) {
				data = png(m.group(1).hashCode() + m.group(2).length(), m.group(2).equals("main") ? 128 : 320);
			} else if ((m = STICKER_PIC.matcher(path)).matches() && stickerSet(m.group(1)) != null && names(stickerSet(m.group(1))).contains(m.group(3))) {
				data = png(m.group(3).hashCode(), m.group(2).equals("image") ? 256 : 96);
			} else if ((m = ZIP.matcher(path)).matches() && stickerSet(m.group(1)) != null) {
				data = zip(stickerSet(m.group(1)));
				type = "application/zip";
			}
		}
		if (data == null) return false;
		r.send(200, type, data);
		return true;
	}

	Store.StickerSet stickerSet(String id) {
		for (Store.StickerSet s : st.stickerSets) if (s.id.equals(id)) return s;
		return null;
	}

	private static final int[] COLOURS = {0xE53935, 0x8E24AA, 0x1E88E5, 0x43A047, 0xFDD835, 0xFB8C00, 0x00ACC1, 0x6D4C41};

	/** A plain square PNG in one of a few colours. */
	static byte[] png(int seed, int size) throws IOException {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), COLOURS[Math.abs(seed % COLOURS.length)]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** The set's sticker names, 1 to count; the last one has two parts ("5_2"), with no "5" beside it. */
	private static List<String> names(Store.StickerSet set) {
		List<String> names = new ArrayList<>();
		for (int n = 1; n <= Math.max(1, set.count); n++) names.add(n == set.count && n > 1 ? n + "_2" : String.valueOf(n));
		return names;
	}

	/** Folder <id>/ with icon.png, thumbnail/<n>.png and image/<n>.png for each of names(set). */
	private static byte[] zip(Store.StickerSet set) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bytes)) {
			for (String dir : new String[]{"", "thumbnail/", "image/"}) z.putNextEntry(new ZipEntry(set.id + "/" + dir));
			z.putNextEntry(new ZipEntry(set.id + "/icon.png"));
			z.write(png(set.id.hashCode(), 64));
			for (String name : names(set)) {
				z.putNextEntry(new ZipEntry(set.id + "/thumbnail/" + name + ".png"));
				z.write(png(name.hashCode(), 96));
				z.putNextEntry(new ZipEntry(set.id + "/image/" + name + ".png"));
				z.write(png(name.hashCode(), 256));
			}
		}
		return bytes.toByteArray();
	}

	// ---- API for tests acting as the other member ----

	void log(String to, String event, Object payload) {
		log.add(new Pushed(to, event, SocketIo.tree(payload)));
		if (log.size() > 5000) log.remove(0);
	}

	void hear(String memberId, String event) {
		heard.add(memberId + " " + event);
		if (heard.size() > 5000) heard.remove(0);
	}

	/** How many times the member's device sent the socket event (acts through act() not counted). */
	public int heard(String memberId, String event) {
		synchronized (st) {
			return Collections.frequency(heard, memberId + " " + event);
		}
	}

	/** Clears accounts, messages, sockets and the event log, and loads the seed again. */
	public void reset() {
		synchronized (st) {
			io.killAll(null);
			log.clear();
			heard.clear();
			try {
				st.seed(seed());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/** The member id of an e-mail account; null if none. */
	public String memberIdOf(String email) {
		synchronized (st) {
			Store.Member m = st.byEmail(email);
			return m == null ? null : m.id;
		}
	}

	/** Signs the member in as from another device: a new pass key, and discard_pass_key to the sockets of the old one. */
	public String signInElsewhere(String memberId) {
		synchronized (st) {
			io.discard(st.signIn(st.members.get(memberId)));
			return st.members.get(memberId).passKey;
		}
	}

	/**
	 * Handles a socket event as if the member sent it from a device of its own ("message_send",
	 * "sa_s_v1", "chl", "message_receive_rpl", ...); returns what the ack carries. The member then
	 * counts as online, and what is pushed to it shows in pushed().
	 */
	public JsonElement act(String memberId, String event, Object payload) {
		synchronized (st) {
			JsonElement p = SocketIo.tree(payload == null ? new JsonObject() : payload);
			Object ack = io.event(io.virtual(memberId), event, p.isJsonObject() ? p.getAsJsonObject() : new JsonObject());
			return SocketIo.tree(ack == null ? obj("status", "OK") : ack);
		}
	}

	/** memberId calls calleeId as through calling/new_call; returns the caller's credential and contact. */
	public JsonElement newCall(String memberId, String calleeId) {
		synchronized (st) {
			return SocketIo.tree(rest.newCall(st.members.get(memberId), st.members.get(calleeId)));
		}
	}

	/** Stores a file as a member's upload would (for example a voice message's mp3); returns its media id. */
	public String upload(byte[] data, String type) {
		synchronized (st) {
			String id = st.newId();
			st.media.put(id, data);
			st.mediaTypes.put(id, type);
			return id;
		}
	}

	/** Events pushed so far with that name (all when null), oldest first. */
	public List<Pushed> pushed(String event) {
		synchronized (st) {
			List<Pushed> out = new ArrayList<>();
			for (Pushed p : log) if (event == null || p.event.equals(event)) out.add(p);
			return out;
		}
	}

	/** The stored messages of a channel ("<group id>" or "#a##b#"), as message/load rows. */
	public List<JsonElement> messages(String channelId) {
		synchronized (st) {
			List<JsonElement> out = new ArrayList<>();
			Store.Chan c = st.chan(channelId, null);
			if (c != null) for (Store.Message m : st.history(c.id)) out.add(SocketIo.tree(Store.row(m, null)));
			return out;
		}
	}

	/** The group of that name as groups/{id} shows it, with its password; null if none. */
	public JsonElement groupNamed(String name) {
		synchronized (st) {
			for (Store.Group g : st.groups.values())
				if (g.name.equals(name)) {
					JsonObject o = SocketIo.tree(st.group(g, 0)).getAsJsonObject();
					o.addProperty("password", g.password);
					return o;
				}
			return null;
		}
	}

	/** The member's last reported place, {lat, lng}; null while none is known. */
	public double[] locationOf(String memberId) {
		synchronized (st) {
			Store.Member m = st.members.get(memberId);
			return m.lat == Store.NONE ? null : new double[]{m.lat, m.lng};
		}
	}

	/** memberId blocks targetId: no messages, audio or calls from the target, and it leaves memberId's lists. */
	public void block(String memberId, String targetId) {
		synchronized (st) {
			Store.Member m = st.members.get(memberId);
			m.blocked.put(targetId, System.currentTimeMillis());
			m.recent.remove("u" + targetId);
		}
	}

	/** The member's profile as me/profile gives it, with its settings hide_location and receive_freecall. */
	public JsonObject profile(String memberId) {
		synchronized (st) {
			Store.Member m = st.members.get(memberId);
			JsonObject o = SocketIo.tree(st.profile(m)).getAsJsonObject();
			o.addProperty("hide_location", m.hideLocation);
			o.addProperty("receive_freecall", m.receiveFreecall);
			return o;
		}
	}

	/** Changes the member's status as the member would from another device (me/profile). */
	public void setStatus(String memberId, String status) {
		synchronized (st) {
			st.members.get(memberId).status = status;
		}
	}

	/** Drops the member's sockets (everyone's when null) with a socket.io disconnect. */
	public void dropSockets(String memberId) {
		synchronized (st) {
			io.killAll(memberId);
		}
	}

	public boolean isOnline(String memberId) { return io.online(memberId); }

	/** socket.io sessions the app opened since the last reset, and those still open. */
	public int socketsOpened() { return io.handshakes; }

	public int socketsOpen() {
		int n = 0;
		for (SocketIo.Session s : io.sessions.values()) if (!s.virtual) n++;
		return n;
	}

	/** How often support/view_click counted the key. */
	public int clicks(String key) {
		synchronized (st) {
			return st.clicks.containsKey(key) ? st.clicks.get(key) : 0;
		}
	}

	/** Whether the member follows the group (recent_channels follow, gf/guf). */
	public boolean follows(String memberId, String groupId) {
		synchronized (st) {
			return st.follows(st.members.get(memberId), groupId);
		}
	}

	/** Reports sent through users/{id}/report and groups/{id}/report: "users/<id> by <member>: <message>". */
	public List<String> reports() {
		synchronized (st) {
			return new ArrayList<>(st.reports);
		}
	}
}
