// Stand-in for the chat backend: one HTTPS server on 127.0.0.1:443 that answers every host the
// app uses (routed by Host header): the REST API, the Ion endpoints, socket.io 0.9, and the static
// image, thumbor, sticker, audio and web hosts. Tests start it in-process with start(); main runs
// it alone. Everything lives in memory, starting from stubs/server/seed.json.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static stubserver.Store.obj;

public final class ChatServer {
    /** One event the server pushed to a member over the socket. */
    public static final class Pushed {
        public final String to, event;
        public final JsonElement payload;

        Pushed(String to, String event, JsonElement payload) { this.to = to; this.event = event; this.payload = payload; }

        @Override
        public String toString() { return event + " -> " + to + " " + payload; }
    }

    private static ChatServer running;

    final Store st = new Store();
    final SocketIo io;
    private final Rest rest;
    private final List<Pushed> log = new ArrayList<>();

    private ChatServer() {
        io = new SocketIo(this);
        rest = new Rest(this);
        st.seed(seed());
    }

    /** Starts the server once per JVM and returns the running instance. */
    public static synchronized ChatServer start() {
        if (running == null) {
            ChatServer s = new ChatServer();
            try {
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
        int port = Integer.parseInt(System.getProperty("stubs.port", "443"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                route(ex);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in chat server");
                t.setDaemon(true);
                return t;
            }
        }));
        server.start();
    }

    private static String seed() {
        try {
            File f = new File(System.getProperty("stubs.seed", "stubs/server/seed.json"));
            InputStream in = f.exists() ? new FileInputStream(f) : ChatServer.class.getResourceAsStream("/seed.json");
            if (in != null) try (InputStream i = in) {
                return new String(Req.readAll(i), StandardCharsets.UTF_8);
            }
        } catch (IOException ignored) {
        }
        return "{}";
    }

    private void route(HttpExchange ex) throws IOException {
        Req r = new Req(ex);
        try {
            if (r.host.equals("connect.nimbus.example")) io.handle(r);
            else if (r.host.startsWith("api.")) rest.handle(r);
            else if (!serveStatic(r, r.host, r.path)) r.json(404, obj("message", "Not found"));
        } catch (SocketIo.Abort a) {
            throw a;
        } catch (RuntimeException e) {
            e.printStackTrace();
            r.json(500, obj("message", String.valueOf(e)));
        }
    }

    // ---- static hosts ----

    private static final Pattern IMAGE = Pattern.compile("/image/([^/?]+)"), STICKER = Pattern.compile("/sticker/([^/_]+)/(main|preview)\\.png"),
            ZIP = Pattern.compile("/sticker/zip/([^/_]+)\\.zip"), AUDIO = Pattern.compile("/streaming_audio/([^/]+)\\.mp3");

    private boolean serveStatic(Req r, String host, String path) throws IOException {
        Matcher m;
        if (host.equals("img.nimbus.example")) {
            // Thumbor: /<signature>/<options>/<source url>; the source is served as it is.
            String p = path.contains("%") ? URLDecoder.decode(path, "UTF-8") : path;
            int i = p.indexOf("http://") >= 0 ? p.indexOf("http://") : p.indexOf("https://");
            if (i < 0) {
                Matcher h = Pattern.compile("/([a-z0-9.-]+\\.example)(/.*)").matcher(p);
                return h.find() && serveStatic(r, h.group(1), h.group(2));
            }
            String inner = p.substring(p.indexOf("//", i) + 2);
            int slash = inner.indexOf('/');
            return slash > 0 && serveStatic(r, inner.substring(0, slash), inner.substring(slash));
        }
        if (host.equals("www.chatservice.example") && path.equals("/user/forgot_password.php")) {
            r.text(200, "text/html", "<html><body><h1>Forgot password</h1><form method=\"post\">E-mail: <input name=\"email\"> <button>Send</button></form></body></html>");
            return true;
        }
        if (!host.startsWith("static.")) return false;
        byte[] data = null;
        String type = "image/png";
        synchronized (st) {
            if ((m = IMAGE.matcher(path)).matches()) {
                data = st.media.get(m.group(1));
                type = data == null ? type : st.mediaTypes.get(m.group(1));
                if (data == null) data = png(m.group(1).hashCode(), 96);
            } else if ((m = AUDIO.matcher(path)).matches() && st.media.containsKey(m.group(1))) {
                data = st.media.get(m.group(1));
                type = "audio/mpeg";
            } else if ((m = STICKER.matcher(path)).matches() && stickerSet(m.group(1)) != null) {
                data = png(m.group(1).hashCode() + (m.group(2).equals("main") ? 0 : 77), m.group(2).equals("main") ? 128 : 320);
            } else if ((m = ZIP.matcher(path)).matches() && stickerSet(m.group(1)) != null) {
                data = zip(stickerSet(m.group(1)));
                type = "application/zip";
            }
        }
        if (data == null) return false;
        r.send(200, type, data);
        return true;
    }

    private String[] stickerSet(String id) {
        for (String[] s : st.stickerSets) if (s[0].equals(id)) return s;
        return null;
    }

    private static final int[] COLOURS = {0xE53935, 0x8E24AA, 0x1E88E5, 0x43A047, 0xFDD835, 0xFB8C00, 0x00ACC1, 0x6D4C41};

    /** A plain square PNG in one of a few colours. */
    static byte[] png(int seed, int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(COLOURS[Math.abs(seed % COLOURS.length)]));
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Folder <id>/ with icon.png, thumbnail/<n>.png and image/<n>.png; the last sticker's name has two parts. */
    private static byte[] zip(String[] set) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            String id = set[0];
            int count = Math.max(1, Integer.parseInt(set[3]));
            for (String dir : new String[]{"", "thumbnail/", "image/"}) {
                z.putNextEntry(new ZipEntry(id + "/" + dir));
                z.closeEntry();
            }
            z.putNextEntry(new ZipEntry(id + "/icon.png"));
            z.write(png(id.hashCode(), 64));
            z.closeEntry();
            for (int n = 1; n <= count; n++) {
                String name = n == count && count > 1 ? (n - 1) + "_" + 2 : String.valueOf(n);
                z.putNextEntry(new ZipEntry(id + "/thumbnail/" + name + ".png"));
                z.write(png(n, 96));
                z.closeEntry();
                z.putNextEntry(new ZipEntry(id + "/image/" + name + ".png"));
                z.write(png(n, 256));
                z.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // ---- API for tests acting as the other member ----

    void log(String to, String event, Object payload) {
        log.add(new Pushed(to, event, SocketIo.tree(payload)));
        if (log.size() > 5000) log.remove(0);
    }

    /** Clears accounts, messages, sockets and the event log; the seed is loaded again. */
    public void reset() {
        synchronized (st) {
            io.killAll(null);
            st.members.clear();
            st.passKeys.clear();
            st.groups.clear();
            st.channels.clear();
            st.messages.clear();
            st.media.clear();
            st.mediaTypes.clear();
            st.stickerSets.clear();
            st.reports.clear();
            st.clicks.clear();
            log.clear();
            st.seed(seed());
        }
    }

    /** A registered e-mail account with a pass key; returns its member id. */
    public String createAccount(String email, String password, String name) {
        synchronized (st) {
            Store.Member m = st.newMember();
            m.email = email;
            m.password = password;
            m.registered = true;
            m.firstName = name == null ? "" : name;
            st.signIn(m);
            return m.id;
        }
    }

    /** The member's current pass key (one is made if the member never signed in). */
    public String passKeyOf(String memberId) {
        synchronized (st) {
            Store.Member m = st.members.get(memberId);
            if (m.passKey == null) st.signIn(m);
            return m.passKey;
        }
    }

    /** Signs the member in again as from another device: a new pass key, and discard_pass_key to the old one. */
    public String signInElsewhere(String memberId) {
        synchronized (st) {
            io.discard(st.signIn(st.members.get(memberId)));
            return st.members.get(memberId).passKey;
        }
    }

    /** Pushes an event (payload: a Map, bean, JsonElement or JSON string) to the member's sockets. */
    public void deliver(String memberId, String event, Object payload) {
        synchronized (st) {
            io.push(memberId, event, SocketIo.tree(payload));
        }
    }

    /**
     * Handles a socket event as if the member sent it from a device of its own (e.g. "message_send",
     * "sa_s_v1", "chl", "message_receive_rpl"); returns what the ack would carry.
     */
    public JsonElement act(String memberId, String event, Object payload) {
        synchronized (st) {
            JsonElement p = SocketIo.tree(payload == null ? new JsonObject() : payload);
            Object ack = io.event(io.virtual(memberId), event, p.isJsonObject() ? p.getAsJsonObject() : new JsonObject(), true);
            return SocketIo.tree(ack == null ? obj("status", "OK") : ack);
        }
    }

    /** Events pushed so far with that name (all events when null), oldest first. */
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

    /** Creates a group moderated by ownerId ("private" when a password is given); returns its id. */
    public String createGroup(String ownerId, String name, String password) {
        synchronized (st) {
            Store.Group g = new Store.Group();
            g.id = st.newId();
            g.name = name;
            g.created = System.currentTimeMillis();
            if (password != null && !password.isEmpty()) {
                g.type = "private";
                g.password = password;
            }
            g.mods.add(ownerId);
            st.groups.put(g.id, g);
            return g.id;
        }
    }

    /** memberId blocks targetId: their one-to-one channel leaves memberId's recent list. */
    public void block(String memberId, String targetId) {
        synchronized (st) {
            Store.Member m = st.members.get(memberId);
            m.blocked.put(targetId, System.currentTimeMillis());
            m.recent.remove("u" + targetId);
        }
    }

    /** Drops the member's sockets (every member's when null), as a server restart would. */
    public void dropSockets(String memberId) {
        synchronized (st) {
            io.killAll(memberId);
        }
    }

    public boolean isOnline(String memberId) {
        return io.online(memberId);
    }

    /** Reports sent with users/{id}/report and groups/{id}/report, as "users/<id> by <member>: <message>". */
    public List<String> reports() {
        synchronized (st) {
            return new ArrayList<>(st.reports);
        }
    }

    /** The member ids of the seed's users by e-mail, for tests. */
    public String memberIdOf(String email) {
        synchronized (st) {
            Store.Member m = st.byEmail(email);
            return m == null ? null : m.id;
        }
    }

}
