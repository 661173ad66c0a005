// Stand-in for the chat backend: the REST API on api.chatservice.example (/v1/...) and the Ion
// endpoints on api.app.example and api.talkapp.example.
package stubserver;

import java.io.IOException;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.Store.obj;

final class Rest {
	private static final Map<String, Object> OK = obj("status", "OK");
	private final ChatServer srv;
	private final Store st;

	Rest(ChatServer srv) {
		this.srv = srv;
		this.st = srv.st;
	}

	void handle(Req r) throws IOException {
		Object out;
		try {
			synchronized (st) {
				out = r.host.equals("api.chatservice.example") ? v1(r) : ion(r);
			}
		} catch (Req.Fail f) {
			r.json(f.code, obj("message", f.getMessage()));
			return;
		}
		r.json(200, out);
	}

	/** The path's groups when method and path match. */
	private static String[] at(Req r, String method, String regex) {
		Matcher m = Pattern.compile(regex).matcher(r.path);
		if (!r.method.matches(method) || !m.matches()) return null;
		String[] g = new String[m.groupCount() + 1];
		for (int i = 0; i < g.length; i++) g[i] = m.group(i);
		return g;
	}

	private static Req.Fail fail(int code, String message) {
		return new Req.Fail(code, message);
	}

	private Object v1(Req r) {
		String[] a;
		if (at(r, "POST", "/v1/auth/anonymous") != null) {
			String device = r.param("device_id", "");
			if (device.isEmpty()) throw fail(400, "device_id is required");
			Store.Member m = null;
			for (Store.Member x : st.members.values()) if (device.equals(x.deviceId)) m = x;
			if (m == null) (m = st.newMember()).deviceId = device;
			return auth(m);
		}
		if (at(r, "POST", "/v1/auth/authen") != null) {
			Store.Member m = st.byEmail(r.param("email", ""));
			if (m == null || m.password == null || !m.password.equals(r.param("password"))) throw fail(401, "Wrong e-mail or password");
			return auth(m);
		}
		Store.Member me = st.byKey(r.param("pass_key"));
		if (me == null) throw fail(401, "Invalid pass key");

		if (at(r, "POST", "/v1/auth/binding") != null) {
			String email = r.param("email", "").trim(), password = r.param("password", "");
			if (me.registered) throw fail(400, "User already registered");
			if (st.byEmail(email) != null) throw fail(400, "Email already registered");
			me.email = email;
			me.password = password;
			me.registered = true;
			return st.profile(me);
		}
		if (at(r, "GET", "/v1/me/profile") != null) return st.profile(me);
		if (at(r, "POST", "/v1/me/profile") != null) {
			me.firstName = r.param("first_name", me.firstName).trim();
			me.lastName = r.param("last_name", me.lastName).trim();
			me.telNo = r.param("tel_no", me.telNo);
			me.status = r.param("status", me.status);
			me.gender = r.param("gender", me.gender);
			me.birthDate = (long) num(r.param("birth_date", "" + me.birthDate), -1);
			if (r.files.containsKey("image")) me.imageId = store(r, "image");
			return st.profile(me);
		}
		if (at(r, "GET", "/v1/me/configs") != null) return obj("receive_freecall", me.receiveFreecall);
		if (at(r, "POST", "/v1/me/configs") != null) {
			if ("receive_freecall".equals(r.param("key"))) me.receiveFreecall = Boolean.parseBoolean(r.param("value"));
			return OK;
		}
		if (at(r, "POST", "/v1/me/change_password") != null) {
			if (me.password == null || !me.password.equals(r.param("current_password"))) throw fail(400, "Invalid current password");
			me.password = r.param("new_password");
			return OK;
		}
		if (at(r, "POST", "/v1/me/update_location") != null) {
			double lat = num(r.param("lat"), Store.NONE), lng = num(r.param("lng"), Store.NONE);
			if (Math.abs(lat) <= 90 && Math.abs(lng) <= 180) {
				me.lat = lat;
				me.lng = lng;
			}
			me.hideLocation = Boolean.parseBoolean(r.param("hide", "" + me.hideLocation));
			return OK;
		}
		if (at(r, "GET", "/v1/me/my_groups") != null) {
			List<Object> out = new ArrayList<>();
			for (Store.Group g : st.groups.values()) if (g.mods.contains(me.id)) out.add(group(g));
			return out;
		}
		if (at(r, "GET", "/v1/channels/recent_channels") != null) return recent(me);
		if (at(r, "POST|DELETE", "/v1/channels/recent_channels") != null) {
			Store.Chan c = st.chan(r.param("id"), me.id);
			if (c == null) throw fail(404, "Channel not found");
			String key = c.group != null ? "g" + c.id : "u" + c.other;
			if (r.method.equals("DELETE")) me.recent.remove(key);
			else st.touchRecent(me, key, c.group != null ? Boolean.parseBoolean(r.param("follow")) : null);
			return OK;
		}
		if (at(r, "GET", "/v1/groups") != null) return groups(me, r.param("sort", "hit"), r.param("q", "").toLowerCase(Locale.ROOT));
		if (at(r, "POST", "/v1/groups") != null) {
			if (!me.registered) throw fail(403, "Registration required");
			Store.Group g = new Store.Group();
			g.id = st.newId();
			g.created = System.currentTimeMillis();
			g.mods.add(me.id);
			edit(r, g);
			st.groups.put(g.id, g);
			st.touchRecent(me, "g" + g.id, true);
			return group(g);
		}
		if ((a = at(r, "GET", "/v1/groups/([^/]+)")) != null) return group(groupOf(a[1]));
		if ((a = at(r, "POST", "/v1/groups/([^/]+)")) != null) {
			Store.Group g = groupOf(a[1]);
			if (!g.mods.contains(me.id)) throw fail(403, "Only a moderator can edit the group");
			edit(r, g);
			return group(g);
		}
		if ((a = at(r, "GET", "/v1/groups/([^/]+)/online_users")) != null) {
			List<Object> out = new ArrayList<>();
			for (String id : srv.io.listeners(groupOf(a[1]).id)) out.add(st.user(st.members.get(id), me));
			return out;
		}
		if ((a = at(r, "POST", "/v1/(groups|users)/([^/]+)/report")) != null) {
			if (a[1].equals("groups")) groupOf(a[2]);
			else userOf(a[2]);
			st.reports.add(a[1] + "/" + a[2] + " by " + me.id + ": " + r.param("message", ""));
			return OK;
		}
		if (at(r, "GET", "/v1/users/blocked_users") != null) {
			List<Object> out = new ArrayList<>();
			for (Map.Entry<String, Long> e : me.blocked.entrySet()) out.add(obj("id", e.getKey(), "name", st.members.get(e.getKey()).name(), "time", e.getValue()));
			return out;
		}
		if (at(r, "POST", "/v1/users/blocked_users") != null) {
			srv.block(me.id, userOf(r.param("id")).id);
			return OK;
		}
		if ((a = at(r, "DELETE", "/v1/users/blocked_users/([^/]+)")) != null) {
			me.blocked.remove(a[1]);
			return OK;
		}
		if (at(r, "GET", "/v1/users") != null) {
			String gender = r.param("gender", "all"), q = r.param("q", "").toLowerCase(Locale.ROOT);
			List<Store.Member> found = new ArrayList<>();
			for (Store.Member u : st.members.values())
				if (u != me && !me.blocked.containsKey(u.id) && !st.blocks(u.id, me.id) && (gender.equals("all") || gender.equals(u.gender))
						&& u.name().toLowerCase(Locale.ROOT).contains(q)) found.add(u);
			found.sort(Comparator.comparingDouble((Store.Member u) -> far(me, u.hideLocation ? Store.NONE : u.lat, u.lng)).thenComparing(Store.Member::name));
			List<Object> out = new ArrayList<>();
			for (Store.Member u : found) out.add(st.user(u, me));
			return out;
		}
		if ((a = at(r, "GET", "/v1/users/([^/]+)")) != null) return st.user(userOf(a[1]), me);
		if (at(r, "POST", "/v1/support/view_click") != null) {
			String key = r.param("key", "");
			st.clicks.put(key, st.clicks.containsKey(key) ? st.clicks.get(key) + 1 : 1);
			return obj("status", "OK", "key", key, "count", st.clicks.get(key));
		}
		if ((a = at(r, "GET", "/v1/sticker_sets(/([^/]+))?")) != null) {
			if (a[2] == null) return st.stickerSets;
			if (srv.stickerSet(a[2]) == null) throw fail(404, "Sticker set not found");
			return srv.stickerSet(a[2]);
		}
		if (at(r, "POST", "/v1/calling/new_call") != null) return newCall(me, userOf(r.param("member_id")));
		if (at(r, "POST", "/v1/messages/upload") != null) {
			if (r.files.isEmpty()) throw fail(400, "No file part");
			return obj("id", store(r, r.files.containsKey("file") ? "file" : r.files.keySet().iterator().next()));
		}
		throw fail(404, "Not found");
	}

	private Object auth(Store.Member m) {
		srv.io.discard(st.signIn(m));
		return obj("member_id", m.id, "pass_key", m.passKey, "is_registered", m.registered);
	}

	private Store.Group groupOf(String id) {
		Store.Chan c = st.chan(id, null);
		if (c == null || c.group == null) throw fail(404, "Group not found");
		return c.group;
	}

	/** Gives both members SIP credentials and each other's contact; the callee's comes as v2_calling_invite. */
	Object newCall(Store.Member me, Store.Member callee) {
		if (st.blocks(callee.id, me.id)) throw fail(403, "Request denied");
		srv.io.push(callee.id, "v2_calling_invite", obj("credential", credential(callee), "contact", contact(me)));
		return obj("credential", credential(me), "contact", contact(callee));
	}

	private Store.Member userOf(String id) {
		Store.Member m = id == null ? null : st.members.get(id);
		if (m == null) throw fail(404, "User not found");
		return m;
	}

	private Map<String, Object> group(Store.Group g) {
		return st.group(g, srv.io.listeners(g.id).size());
	}

	/** Distance for sorting: unknown places last. */
	private static double far(Store.Member me, double lat, double lng) {
		return me.lat == Store.NONE || lat == Store.NONE ? Double.MAX_VALUE : Store.km(me.lat, me.lng, lat, lng);
	}

	private void edit(Req r, Store.Group g) {
		String name = r.param("name", g.name == null ? "" : g.name).trim(), type = r.param("type", g.type), password = r.param("password", "");
		if (name.length() < 3) throw fail(400, "Group name is too short");
		for (Store.Group o : st.groups.values()) if (o != g && o.name.equalsIgnoreCase(name)) throw fail(400, "Duplicated group name");
		if (type.equals("private") && password.isEmpty() && g.password.isEmpty()) throw fail(400, "A private group needs a password");
		g.name = name;
		g.description = r.param("description", g.description);
		g.type = type;
		g.password = type.equals("open") ? "" : password.isEmpty() ? g.password : password;
		if (r.param("lat") != null && r.param("lng") != null) {
			g.lat = num(r.param("lat"), Store.NONE);
			g.lng = num(r.param("lng"), Store.NONE);
		}
		if (r.files.containsKey("image")) g.imageId = store(r, "image");
	}

	/** sort: hit (most joined), recommended (flagged first), nearby (closest first), new (newest first); q: name or description. */
	private List<Object> groups(Store.Member me, String sort, String q) {
		List<Store.Group> found = new ArrayList<>();
		for (Store.Group g : st.groups.values()) if ((g.name + " " + g.description).toLowerCase(Locale.ROOT).contains(q)) found.add(g);
		Comparator<Store.Group> byHits = (x, y) -> y.hits - x.hits;
		found.sort(sort.equals("new") ? (x, y) -> Long.compare(y.created, x.created)
				: sort.equals("nearby") ? Comparator.comparingDouble((Store.Group g) -> far(me, g.lat, g.lng)).thenComparing(byHits)
				: sort.equals("recommended") ? Comparator.comparing((Store.Group g) -> !g.recommended).thenComparing(byHits) : byHits);
		List<Object> out = new ArrayList<>();
		for (Store.Group g : found) out.add(group(g));
		return out;
	}

	private List<Object> recent(Store.Member me) {
		List<Map.Entry<String, Store.Recent>> entries = new ArrayList<>(me.recent.entrySet());
		entries.sort((x, y) -> Long.compare(y.getValue().time, x.getValue().time));
		List<Object> out = new ArrayList<>();
		for (Map.Entry<String, Store.Recent> e : entries) {
			String id = e.getKey().substring(1), time = Store.time(e.getValue().time);
			Store.Group g = e.getKey().startsWith("g") ? st.groups.get(id) : null;
			Store.Member u = e.getKey().startsWith("u") && !me.blocked.containsKey(id) ? st.members.get(id) : null;
			if (g != null) out.add(obj("id", e.getKey(), "name", g.name, "image_id", g.imageId, "description", g.description,
					"follow", e.getValue().follow, "online_count", srv.io.listeners(id).size(), "time", time));
			if (u != null) out.add(obj("id", e.getKey(), "name", u.name(), "image_id", u.imageId, "description", u.status, "follow", false, "time", time));
		}
		return out;
	}

	private Map<String, Object> credential(Store.Member m) {
		if (m.sipPassword == null) m.sipPassword = st.secret(8);
		return obj("address", "sip:" + m.id + "@sip.chatservice.example", "password", m.sipPassword, "stun_server", "stun.chatservice.example:3478");
	}

	private Map<String, Object> contact(Store.Member m) {
		return obj("id", m.id, "name", m.name(), "image_url", "https://static.nimbus.example/image/" + m.imageId, "address", "sip:" + m.id + "@sip.chatservice.example");
	}

	private String store(Req r, String part) {
		String id = st.newId();
		st.media.put(id, r.files.get(part));
		st.mediaTypes.put(id, r.fileTypes.get(part));
		return id;
	}

	private static double num(String s, double def) {
		try { return Double.parseDouble(s.trim()); } catch (Exception e) { return def; }
	}

	// ---- Ion endpoints: {"status": ..., "result": ...} ----

	private Object ion(Req r) {
		if (r.host.equals("api.app.example") && r.path.equals("/service/check_version")) {
			String min = System.getProperty("stubs.minVersion", "");
			return obj("status", !min.isEmpty() && older(r.param("version", ""), min) ? "UN_SUPPORT" : "OK");
		}
		if (!r.host.equals("api.talkapp.example")) throw fail(404, "Not found");
		Store.Member me = st.byKey(r.param("pass_key"));
		if (me == null) return obj("status", "PASS_KEY_REJECTED", "error_message", "invalid pass key.");
		if (r.path.equals("/service/resolve_location")) { // the last place the member reported, else the place of the request's address
			Object place = me.lat != Store.NONE ? obj("lat", me.lat, "lng", me.lng) : st.addressPlaces.get(r.ex.getRemoteAddress().getAddress().getHostAddress());
			return place == null ? obj("status", "ZERO_RESULTS", "error_message", "location could not be resolved.") : obj("status", "OK", "result", place);
		}
		Store.Chan c = st.chan(r.param("channel_id"), me.id);
		if (c == null) return obj("status", "INVALID_ID", "error_message", "invalid channel id.");
		if (r.path.equals("/channel/join")) {
			if (c.group == null && st.blocks(c.other, me.id)) return obj("status", "REQUEST_DENIED", "error_message", "request denied.");
			Store.Group g = c.group;
			if (g != null && g.locked() && !g.mods.contains(me.id) && !g.password.equals(r.param("password", "")))
				return obj("status", "INVALID_REQUEST", "error_message", "invalid password.");
			if (g != null && g.joined.add(me.id)) g.hits++;
			st.touchRecent(me, g != null ? "g" + g.id : "u" + c.other, null);
			return obj("status", "OK", "result", obj("password", g != null ? g.password : "", "mods", g != null ? g.mods : new ArrayList<>()));
		}
		if (r.path.equals("/message/load")) { // the newest 20 messages older than last_time
			if (c.group != null && c.group.locked() && !c.group.joined.contains(me.id) && !c.group.mods.contains(me.id))
				return obj("status", "REQUEST_DENIED", "error_message", "join the group first.");
			double last = num(r.param("last_time", ""), Long.MAX_VALUE);
			List<Object> rows = new ArrayList<>();
			for (Store.Message m : st.history(c.id)) if (m.time < last) rows.add(Store.row(m, me.id));
			return obj("status", "OK", "result", obj("data", rows.subList(Math.max(0, rows.size() - 20), rows.size())));
		}
		throw fail(404, "Not found");
	}

	/** Dotted version compare: "1.2.9" is older than "1.10". */
	static boolean older(String version, String min) {
		String[] a = version.split("[^0-9]+"), b = min.split("[^0-9]+");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0, y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
			if (x != y) return x < y;
		}
		return false;
	}
}
