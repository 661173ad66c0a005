// Stand-in for the chat backend: socket.io 0.9 on connect.nimbus.example, xhr-polling transport
// only (as the AndroidAsync 2.1.x client speaks it), and the realtime events the app uses.
package stubserver;

import com.google.gson.*;

import java.io.IOException;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;

import static stubserver.Store.obj;

final class SocketIo {
	/** Thrown to drop the HTTP connection unanswered: that ends a client's polling loop. */
	static final class Abort extends RuntimeException {}

	static final class Session {
		final String sid;
		final boolean virtual;
		String memberId, passKey;
		final Set<String> listening = new HashSet<>();
		final ArrayDeque<String> out = new ArrayDeque<>();
		volatile long lastSeen = System.currentTimeMillis(), lastBeat = lastSeen, beatUnanswered;
		boolean dead;

		Session(String sid, boolean virtual) { this.sid = sid; this.virtual = virtual; }
	}

	static final long POLL_MS = 10000, DEAD_MS = 25000;
	static final String SEP = "\ufffd";
	private static final Pattern XHR = Pattern.compile("/socket\\.io/1/xhr-polling/([^/]+)/?");

	private final ChatServer srv;
	private final Store st;
	final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, Integer> published = new HashMap<>();
	private final Map<String, List<Object>> pending = new HashMap<>();
	volatile int handshakes;

	SocketIo(ChatServer srv) {
		this.srv = srv;
		this.st = srv.st;
		// Drops sessions that stopped polling, or that poll but leave heartbeats unanswered (a client that disconnected).
		Thread reaper = new Thread(() -> {
			while (true) {
				try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
				long now = System.currentTimeMillis();
				for (Session s : sessions.values())
					if (!s.virtual && (now - s.lastSeen > DEAD_MS || s.beatUnanswered != 0 && now - s.beatUnanswered > DEAD_MS))
						synchronized (st) { kill(s, false); }
			}
		}, "socket.io reaper");
		reaper.setDaemon(true);
		reaper.start();
	}

	// ---- transport: handshake, long-poll GET, frames POSTed ----

	void handle(Req r) throws IOException {
		if (r.path.matches("/socket\\.io/1/?")) {
			Session s = new Session(st.secret(12), false);
			s.out.add("1::");
			sessions.put(s.sid, s);
			handshakes++;
			r.text(200, "text/plain", s.sid + ":60:60:xhr-polling");
			return;
		}
		Matcher m = XHR.matcher(r.path);
		if (!m.matches()) {
			r.json(404, obj("message", "Only xhr-polling is offered"));
			return;
		}
		Session s = sessions.get(m.group(1));
		if (s == null) throw new Abort();
		s.lastSeen = System.currentTimeMillis();
		if (r.method.equals("POST")) {
			s.beatUnanswered = 0;
			String body = r.body();
			String[] parts = body.startsWith(SEP) ? body.split(SEP) : new String[]{"", "", body};
			for (int i = 2; i < parts.length; i += 2) frame(s, parts[i]);
			r.text(200, "text/plain", "8::"); // the client reads this reply as frames too: a noop
			return;
		}
		String out = poll(s);
		if (out == null) throw new Abort();
		r.text(200, "text/plain", out);
	}

	private String poll(Session s) {
		List<String> frames = new ArrayList<>();
		synchronized (s) {
			long end = System.currentTimeMillis() + POLL_MS;
			for (long left; s.out.isEmpty() && !s.dead && (left = end - System.currentTimeMillis()) > 0; ) {
				try { s.wait(left); } catch (InterruptedException e) { break; }
			}
			frames.addAll(s.out);
			s.out.clear();
			long now = s.lastSeen = System.currentTimeMillis();
			if (s.dead) return frames.isEmpty() ? null : join(frames);
			if (frames.isEmpty() || now - s.lastBeat >= POLL_MS) {
				frames.add("2::");
				s.lastBeat = now;
				if (s.beatUnanswered == 0) s.beatUnanswered = now;
			}
		}
		return join(frames);
	}

	private static String join(List<String> frames) {
		if (frames.size() == 1) return frames.get(0);
		StringBuilder b = new StringBuilder();
		for (String f : frames) b.append(SEP).append(f.length()).append(SEP).append(f);
		return b.toString();
	}

	private void enqueue(Session s, String frame) {
		if (s.virtual) return;
		synchronized (s) {
			s.out.add(frame);
			s.notifyAll();
		}
	}

	/** Frames: 0 disconnect, 2 heartbeat, 5:<id>[+]:<endpoint>:{"name","args"} event; acks go back as 6:::<id>+[...]. */
	private void frame(Session s, String f) {
		String[] p = f.split(":", 4);
		if (p[0].equals("0")) {
			synchronized (st) { kill(s, false); }
		} else if (p[0].equals("5") && p.length == 4) {
			JsonObject ev = new JsonParser().parse(p[3]).getAsJsonObject();
			JsonArray args = ev.has("args") && ev.get("args").isJsonArray() ? ev.getAsJsonArray("args") : new JsonArray();
			JsonObject packet = args.size() > 0 && args.get(0).isJsonObject() ? args.get(0).getAsJsonObject() : new JsonObject();
			Object ack;
			synchronized (st) { ack = event(s, ev.get("name").getAsString(), packet); }
			if (p[1].endsWith("+")) enqueue(s, "6:::" + p[1] + escape(Req.GSON.toJson(Collections.singletonList(ack == null ? obj("status", "OK") : ack))));
		}
	}

	private static String escape(String json) {
		return json.replace(SEP, "\\ufffd");
	}

	// ---- pushing (all under the store's lock) ----

	/** Sends an event to every live session of the member; logged for tests. Messages wait for an offline member's next authen. */
	void push(String memberId, String event, Object payload) {
		srv.log(memberId, event, payload);
		if (event.equals("message_receive") && !online(memberId)) pending.computeIfAbsent(memberId, k -> new ArrayList<>()).add(payload);
		for (Session s : sessions.values()) if (memberId.equals(s.memberId)) enqueue(s, frame(event, payload));
	}

	private void emit(Session s, String event, Object payload) {
		srv.log(s.memberId, event, payload);
		enqueue(s, frame(event, payload));
	}

	private static String frame(String event, Object payload) {
		return "5:::" + escape(Req.GSON.toJson(obj("name", event, "args", Collections.singletonList(payload))));
	}

	boolean online(String memberId) {
		for (Session s : sessions.values()) if (memberId.equals(s.memberId)) return true;
		return false;
	}

	/** Members whose live sessions listen (chl) to the group: its online count. */
	Set<String> listeners(String groupId) {
		Set<String> ids = new LinkedHashSet<>();
		for (Session s : sessions.values()) if (s.memberId != null && s.listening.contains(groupId)) ids.add(s.memberId);
		return ids;
	}

	/** Pushes gsu to the group's listeners and online followers when its online count changed. */
	void refresh(Collection<String> groupIds) {
		for (String gid : groupIds) {
			Set<String> to = listeners(gid);
			int n = to.size();
			Integer old = published.put(gid, n);
			if (old == null ? n == 0 : old == n) continue;
			for (Store.Member m : st.members.values()) if (st.follows(m, gid) && online(m.id)) to.add(m.id);
			for (String id : to) push(id, "gsu", obj("status", "OK", "id", gid, "online_count", n));
		}
	}

	private void unlisten(Session s) {
		List<String> was = new ArrayList<>(s.listening);
		s.listening.clear();
		refresh(was);
	}

	void kill(Session s, boolean tell) {
		if (s.dead || !sessions.containsKey(s.sid)) return;
		unlisten(s);
		s.memberId = null;
		synchronized (s) {
			if (tell) {
				s.out.add("0::");
				s.notifyAll();
				// Between two polls the client would never see the frame: its next poll (it polls again
				// as soon as an answer reaches it) takes it.
				long end = System.currentTimeMillis() + 1000;
				for (long left; !s.out.isEmpty() && (left = end - System.currentTimeMillis()) > 0; )
					try { s.wait(left); } catch (InterruptedException e) { break; }
			}
			s.dead = true;
			s.notifyAll();
		}
		sessions.remove(s.sid);
	}

	void killAll(String memberId) {
		for (Session s : new ArrayList<>(sessions.values())) if (memberId == null || memberId.equals(s.memberId)) kill(s, true);
		if (memberId == null) {
			published.clear();
			pending.clear();
			handshakes = 0;
		}
	}

	/** Sessions signed in with a pass key that was just replaced get discard_pass_key and are signed out. */
	void discard(String oldPassKey) {
		for (Session s : sessions.values())
			if (oldPassKey != null && oldPassKey.equals(s.passKey) && s.memberId != null) {
				emit(s, "discard_pass_key", obj());
				unlisten(s);
				s.memberId = null;
			}
	}

	/** A session with no transport, for a test acting as the member. */
	Session virtual(String memberId) {
		Session s = sessions.get("test-" + memberId);
		if (s == null) sessions.put("test-" + memberId, s = new Session("test-" + memberId, true));
		s.memberId = memberId;
		return s;
	}

	// ---- events ----

	Object event(Session s, String name, JsonObject packet) {
		if (!s.virtual) srv.hear(s.memberId, name);
		if (name.equals("authen")) {
			Store.Member m = st.byKey(Store.text(packet, "pass_key", null));
			unlisten(s);
			s.memberId = m == null ? null : m.id;
			s.passKey = m == null ? null : m.passKey;
			List<Object> waiting = m == null ? null : pending.remove(m.id);
			if (waiting != null) for (Object msg : waiting) enqueue(s, frame("message_receive", msg));
			return m == null ? obj("status", "ERROR", "message", "Invalid pass key", "result", obj())
					: obj("status", "OK", "result", obj("registered", m.registered));
		}
		if (name.equals("ping")) return obj("status", "OK", "time", System.currentTimeMillis());
		Store.Member me = s.memberId == null ? null : st.members.get(s.memberId);
		if (me == null || !s.virtual && st.byKey(s.passKey) != me) return obj("status", "ERROR", "message", "Not signed in");
		String channelId = Store.text(packet, "channel_id", Store.text(packet, "channel", Store.text(packet, "id", null)));
		Store.Chan c = st.chan(channelId, me.id);
		Store.Message msg = st.messages.get(Store.text(packet, "msg_id", ""));
		switch (name) {
			case "chl":
			case "gf":
			case "guf":
				if (c == null || c.group == null) return obj("status", "FAIL", "id", channelId);
				if (name.equals("chl")) s.listening.add(c.id);
				else st.touchRecent(me, "g" + c.id, name.equals("gf"));
				refresh(Collections.singleton(c.id));
				return obj("status", "OK", "id", c.id, "online_count", listeners(c.id).size());
			case "chula":
				unlisten(s);
				return null;
			case "message_send":
				return send(s, me, c, packet);
			case "message_receive_rpl":
				if (msg != null) read(me, Collections.singletonList(msg));
				return null;
			case "message_read_all":
				if (c != null) read(me, st.history(c.id));
				return null;
			case "message_who_read": {
				List<Object> readers = new ArrayList<>();
				if (msg != null)
					for (Map.Entry<String, Long> e : msg.readers.entrySet())
						readers.add(obj("member_id", e.getKey(), "member_name", st.members.get(e.getKey()).name(), "time", e.getValue()));
				return obj("status", msg == null ? "FAIL" : "OK", "msg_id", Store.text(packet, "msg_id", ""), "readers", readers);
			}
			case "sa_s_v1": {
				if (c == null) return null;
				JsonObject relay = new JsonParser().parse(packet.toString()).getAsJsonObject();
				relay.addProperty("member_id", me.id);
				relay.addProperty("member_name", me.name());
				relay.addProperty("channel", c.id);
				for (String id : recipients(c, me.id, true)) push(id, "sa_r_v1", relay);
				return null;
			}
			default:
				return null;
		}
	}

	/** Who gets a channel's traffic: the other member, or the group's listeners (and, for messages, joined and following members). */
	Set<String> recipients(Store.Chan c, String from, boolean listenersOnly) {
		Set<String> to = new LinkedHashSet<>();
		if (c.group == null) {
			if (!st.blocks(c.other, from)) to.add(c.other);
		} else {
			to.addAll(listeners(c.id));
			if (!listenersOnly) to.addAll(c.group.joined);
			if (!listenersOnly) for (Store.Member m : st.members.values()) if (st.follows(m, c.id)) to.add(m.id);
		}
		to.remove(from);
		return to;
	}

	private Object send(Session s, Store.Member me, Store.Chan c, JsonObject packet) {
		String msgId = Store.text(packet, "msg_id", st.newId());
		if (c == null) return obj("status", "ERROR", "msg_id", msgId, "message", "Unknown channel");
		Store.Message msg = st.messages.get(msgId);
		if (msg == null) { // a resend of a stored message only gets its reply again
			msg = new Store.Message();
			msg.channelId = c.id;
			msg.msgId = msgId;
			msg.memberId = me.id;
			msg.memberName = me.name();
			msg.type = Store.text(packet, "type", "text");
			msg.data = Store.text(packet, "data", "");
			msg.extra = Store.text(packet, "extra", "{}");
			msg.time = st.now();
			st.messages.put(msgId, msg);
			st.history(c.id).add(msg);
			if (c.group == null) {
				st.touchRecent(me, "u" + c.other, null);
				if (!st.blocks(c.other, me.id)) st.touchRecent(st.members.get(c.other), "u" + me.id, null);
			}
			for (String id : recipients(c, me.id, false)) push(id, "message_receive", Store.row(msg, id));
		}
		Map<String, Object> rpl = obj("status", "OK", "channel_id", c.id, "msg_id", msgId, "time", msg.time);
		emit(s, "message_send_rpl", rpl);
		return rpl;
	}

	/** Marks the messages read by "me" and sends each sender the new read counts. */
	private void read(Store.Member me, List<Store.Message> msgs) {
		Map<String, List<Object>> bySender = new HashMap<>();
		String channel = null;
		for (Store.Message m : msgs) {
			if (m.memberId.equals(me.id) || m.readers.containsKey(me.id)) continue;
			m.readers.put(me.id, System.currentTimeMillis());
			channel = m.channelId;
			if (!bySender.containsKey(m.memberId)) bySender.put(m.memberId, new ArrayList<>());
			bySender.get(m.memberId).add(obj("_id", m.readers.size(), "min_time", m.time, "max_time", m.time));
		}
		for (Map.Entry<String, List<Object>> e : bySender.entrySet())
			push(e.getKey(), "message_read_count_update", obj("channel_id", channel, "data", e.getValue()));
	}

	static JsonElement tree(Object o) {
		return o instanceof JsonElement ? (JsonElement) o : o instanceof String ? new JsonParser().parse((String) o) : Req.GSON.toJsonTree(o);
	}
}
