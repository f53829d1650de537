/*
 * Stand-in for the central game server, for the start and the tests only. It is not the real
 * server: it answers the app's REST calls under /api/v1 and its websocket at /api/v1/realtime over
 * real HTTPS on localhost, from in-memory state loaded from a world file (see world.json beside
 * this file). It has no game rules, odds, settlement or admin side.
 */
package server;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CentralServer implements Closeable {
    private static final int PAGE = 5, HISTORY = 50;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** Ends a call with an HTTP status other than 200. */
    private static final class Refused extends Exception { final int code; Refused(int code) { this.code = code; } }

    private final MockWebServer web = new MockWebServer();
    private final HeldCertificate ca;
    private final Map<String, JSONObject> rooms = new LinkedHashMap<>(), accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    /** Events by channel: the room id, or room id + "/" + game code. */
    private final Map<String, List<JSONObject>> channels = new HashMap<>();
    private final Map<String, Set<String>> acknowledged = new HashMap<>();
    private final List<Live> live = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    /** For tests of the app's error paths: the call that is to fail, and its status, 0 for a lost reply. */
    private String faulty;
    private int fault;

    public CentralServer(Path world) throws IOException, JSONException {
        JSONObject root = new JSONObject(new String(Files.readAllBytes(world), StandardCharsets.UTF_8));
        JSONArray list = root.getJSONArray("rooms");
        for (int i = 0; i < list.length(); i++) {
            JSONObject room = list.getJSONObject(i);
            rooms.put(room.getString("id"), room);
            JSONObject events = room.optJSONObject("events");
            for (Iterator<String> it = events == null ? null : events.keys(); it != null && it.hasNext();) {
                String game = it.next();
                JSONArray items = events.getJSONArray(game);
                for (int j = 0; j < items.length(); j++) post(channel(room.getString("id"), game), items.getJSONObject(j));
            }
        }
        JSONObject people = root.getJSONObject("accounts");
        for (Iterator<String> it = people.keys(); it.hasNext();) {
            String name = it.next();
            JSONObject account = people.getJSONObject(name), given = account.optJSONObject("rooms"), memberships = new JSONObject();
            for (Iterator<String> ids = given == null ? null : given.keys(); ids != null && ids.hasNext();) {
                String id = ids.next();
                memberships.put(id, new JSONObject().put("state", given.getString(id)).put("changed_at", now()));
            }
            account.put("rooms", memberships);
            for (String kind : new String[]{"requests", "orders", "ledger"}) if (!account.has(kind)) account.put(kind, new JSONArray());
            accounts.put(name, account);
        }
        ca = new HeldCertificate.Builder().certificateAuthority(0).commonName("Central server stand-in CA").build();
        HeldCertificate leaf = new HeldCertificate.Builder().signedBy(ca).commonName("localhost").addSubjectAlternativeName("localhost").build();
        web.useHttps(new HandshakeCertificates.Builder().heldCertificate(leaf, ca.certificate()).build().sslSocketFactory(), false);
        web.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                // The websocket at /api/v1/realtime; every other call goes through route.
                if (request.getRequestUrl().encodedPath().equals("/api/v1/realtime")) return new MockResponse().withWebSocketUpgrade(new Live(bearer(request.getHeader("Authorization"))));
                try {
                    synchronized (CentralServer.this) {
                        String call = request.getMethod() + " " + request.getPath();
                        calls.add(call);
                        boolean failing = call.equals(faulty);
                        if (failing) faulty = null;
                        if (failing && fault != 0) throw new Refused(fault);
                        JSONObject body = route(request);
                        // A lost reply: the call took effect, but its answer never arrives.
                        return failing ? new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE) : reply(200, body);
                    }
                } catch (Refused refused) {
                    return reply(refused.code, new JSONObject());
                } catch (JSONException | RuntimeException error) {
                    return reply(422, new JSONObject());
                }
            }
        });
        web.start();
    }

    /** The HTTPS origin that the app's server settings take. */
    public String origin() { return "https://" + web.getHostName() + ":" + web.getPort(); }
    /** The CA's PEM text that the app's server settings take. */
    public String caPem() { return ca.certificatePem(); }

    /** Makes the next such call ("METHOD /path?query") answer this status; 0 lets it take effect and loses its reply. */
    public synchronized void failNext(String call, int status) { faulty = call; fault = status; }
    /** The REST calls answered so far, as "METHOD /path?query". */
    public synchronized List<String> calls() { return new ArrayList<>(calls); }

    /** Closes every live socket ("going away"), as a restart of the server would. */
    public synchronized void drop() {
        for (Live socket : live) socket.ws.close(1001, null);
        live.clear();
    }

    @Override public void close() throws IOException {
        drop();
        web.shutdown();
    }

    private static MockResponse reply(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }
    private static String now() { return STAMP.format(Instant.now()); }
    private static String channel(String room, String game) { return game.isEmpty() ? room : room + "/" + game; }
    private static String bearer(String header) { return header != null && header.startsWith("Bearer ") ? header.substring(7) : ""; }

    private JSONObject post(String channel, JSONObject event) throws JSONException {
        List<JSONObject> events = channels.computeIfAbsent(channel, key -> new ArrayList<>());
        event.put("seq", events.size() + 1);
        if (!event.has("at")) event.put("at", now());
        events.add(event);
        return event;
    }

    private JSONObject route(RecordedRequest request) throws Refused, JSONException {
        HttpUrl url = request.getRequestUrl();
        String method = request.getMethod(), path = url.encodedPath();
        if (!path.startsWith("/api/v1/")) throw new Refused(404);
        path = path.substring(7);
        String text = request.getBody().readUtf8();
        JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        if (method.equals("POST") && path.equals("/auth/register")) {
            String login = body.getString("login"), password = body.getString("password");
            if (!login.matches("[a-zA-Z0-9_]{3,48}") || password.length() < 12 || password.length() > 128) throw new Refused(422);
            if (accounts.containsKey(login)) throw new Refused(409);
            accounts.put(login, new JSONObject().put("password", password).put("display_name", login).put("rooms", new JSONObject())
                    .put("requests", new JSONArray()).put("orders", new JSONArray()).put("ledger", new JSONArray()));
            return new JSONObject();
        }
        if (method.equals("POST") && path.equals("/mobile/login")) {
            JSONObject account = accounts.get(body.getString("login"));
            if (account == null || !account.getString("password").equals(body.getString("password"))) throw new Refused(401);
            String token = UUID.randomUUID().toString();
            tokens.put(token, body.getString("login"));
            return new JSONObject().put("token", token);
        }
        String token = bearer(request.getHeader("Authorization")), name = tokens.get(token);
        if (name == null) throw new Refused(401);
        JSONObject account = accounts.get(name), memberships = account.getJSONObject("rooms");
        switch (method + " " + path) {
            case "POST /auth/logout": tokens.remove(token); return new JSONObject();
            case "GET /me": return profile(name);
            case "PATCH /mobile/profile":
                String display = body.getString("displayName").trim();
                if (display.isEmpty() || display.length() > 40) throw new Refused(422);
                account.put("display_name", display);
                return profile(name);
            case "GET /mobile/home": return home(name);
            case "POST /mobile/lookup": JSONObject room = byNumber(body.getString("number"));
                return new JSONObject().put("title", room.getString("title")).put("number", room.getString("number")).put("admission", room.getString("admission"));
            case "POST /rooms/join": return join(account, byNumber(body.getString("number")));
        }
        String[] parts = path.split("/");
        if (parts.length < 4 || !parts[1].equals("rooms") || !rooms.containsKey(parts[2])) throw new Refused(404);
        JSONObject room = rooms.get(parts[2]), membership = memberships.optJSONObject(parts[2]);
        if (membership == null || !"joined".equals(membership.getString("state")) || !room.optBoolean("available", true)) throw new Refused(403);
        String rest = path.substring(("/rooms/" + parts[2]).length());
        switch (method + " " + rest) {
            case "GET /mobile": return snapshot(room);
            case "DELETE /membership/me":
                memberships.remove(parts[2]);
                return new JSONObject();
            case "GET /support/me": return support(account, room);
            case "POST /support/me":
                String said = body.getString("text").trim(), requestId = body.getString("requestId");
                if (said.isEmpty()) throw new Refused(422);
                JSONArray thread = thread(account, room);
                for (int i = 0; i < thread.length(); i++) if (requestId.equals(thread.getJSONObject(i).optString("requestId"))) return support(account, room);
                thread.put(new JSONObject().put("customer", true).put("at", now()).put("body", said).put("requestId", requestId));
                return support(account, room);
            case "GET /test-wallet": return wallet(account, room);
            case "POST /test-wallet": return request(name, account, room, body);
            case "GET /test-wallet/statistics": return statistics(account, room);
            case "GET /test-wallet/orders": return records(account, room, "orders", url, "state");
            case "GET /test-wallet/requests": return records(account, room, "requests", url, "state");
            case "GET /test-wallet/ledger": return records(account, room, "ledger", url, "kind");
        }
        if (method.equals("GET") && parts.length == 6 && parts[3].equals("games") && parts[5].equals("draws")) return draws(room, parts[4], url);
        throw new Refused(404);
    }

    private JSONObject profile(String name) throws JSONException {
        return new JSONObject().put("display_name", accounts.get(name).getString("display_name")).put("login_key", name);
    }

    private JSONObject byNumber(String number) throws Refused, JSONException {
        for (JSONObject room : rooms.values()) if (room.getString("number").equals(number)) return room;
        throw new Refused(404);
    }

    private JSONObject home(String name) throws JSONException {
        JSONObject memberships = accounts.get(name).getJSONObject("rooms");
        JSONArray list = new JSONArray();
        for (Iterator<String> it = memberships.keys(); it.hasNext();) {
            String id = it.next();
            JSONObject room = rooms.get(id), membership = memberships.getJSONObject(id);
            if (room == null) continue;
            boolean blocked = "blocked".equals(membership.getString("state"));
            list.put(new JSONObject().put("room_id", id).put("number", blocked ? JSONObject.NULL : room.getString("number"))
                    .put("title", blocked ? JSONObject.NULL : room.getString("title")).put("state", membership.getString("state"))
                    .put("available", room.optBoolean("available", true)).put("changed_at", membership.getString("changed_at")));
        }
        return new JSONObject().put("profile", profile(name)).put("rooms", list);
    }

    private JSONObject join(JSONObject account, JSONObject room) throws Refused, JSONException {
        JSONObject memberships = account.getJSONObject("rooms"), membership = memberships.optJSONObject(room.getString("id"));
        String state = membership == null ? "" : membership.getString("state");
        if (state.equals("blocked") || !room.optBoolean("available", true)) throw new Refused(403);
        String next = state.equals("joined") || state.equals("invited") || room.getString("admission").equals("open") ? "joined" : "pending";
        if (!next.equals(state)) memberships.put(room.getString("id"), new JSONObject().put("state", next).put("changed_at", now()));
        return new JSONObject().put("state", next).put("roomId", room.getString("id"));
    }

    private int members(String id) throws JSONException {
        int count = 0;
        for (JSONObject account : accounts.values()) {
            JSONObject membership = account.getJSONObject("rooms").optJSONObject(id);
            if (membership != null && "joined".equals(membership.getString("state"))) count++;
        }
        return count;
    }

    private JSONObject snapshot(JSONObject room) throws JSONException {
        JSONObject draws = new JSONObject(), given = room.optJSONObject("draws");
        for (Iterator<String> it = given == null ? null : given.keys(); it != null && it.hasNext();) {
            String code = it.next();
            JSONObject game = given.getJSONObject(code);
            JSONObject latest = game.getJSONArray("items").optJSONObject(0);
            if (latest != null) draws.put(code, new JSONObject().put("period", latest.getString("period")).put("numbers", latest.getJSONArray("numbers"))
                    .put("status", game.getString("status")).put("stale", game.optBoolean("stale")).put("checked", game.getString("checked")));
        }
        JSONObject notice = null;
        for (JSONObject event : channels.getOrDefault(room.getString("id"), new ArrayList<>())) if ("notice".equals(event.optString("kind"))) notice = event;
        JSONObject g5 = given == null ? null : given.optJSONObject("g5");
        return new JSONObject().put("title", room.getString("title")).put("number", room.getString("number")).put("admission", room.getString("admission"))
                .put("members", members(room.getString("id"))).put("faq", room.optJSONArray("faq")).put("games", room.getJSONArray("games"))
                .put("draws", draws).put("presentation", room.optJSONObject("presentation")).put("latestNotice", notice == null ? JSONObject.NULL : notice)
                .put("g5Timing", g5 == null ? JSONObject.NULL : g5.opt("timing"));
    }

    private JSONObject draws(JSONObject room, String code, HttpUrl url) throws Refused, JSONException {
        JSONObject given = room.optJSONObject("draws"), game = given == null ? null : given.optJSONObject(code);
        if (game == null) return new JSONObject().put("status", "unavailable").put("checked", JSONObject.NULL).put("timing", JSONObject.NULL).put("items", new JSONArray()).put("more", false);
        String date = url.queryParameter("date");
        int page = Integer.parseInt(url.queryParameter("page"));
        if (page < 1 || (date != null && !date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))) throw new Refused(422);
        JSONArray all = game.getJSONArray("items"), items = new JSONArray();
        int matched = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (date != null && !item.getString("opened").startsWith(date)) continue;
            if (matched >= (page - 1) * PAGE && matched < page * PAGE) items.put(item);
            matched++;
        }
        return new JSONObject().put("status", game.getString("status")).put("checked", game.getString("checked"))
                .put("timing", game.opt("timing")).put("items", items).put("more", matched > page * PAGE);
    }

    private JSONArray thread(JSONObject account, JSONObject room) throws JSONException {
        JSONObject threads = account.optJSONObject("support");
        if (threads == null) account.put("support", threads = new JSONObject());
        if (!threads.has(room.getString("id"))) threads.put(room.getString("id"), new JSONArray());
        return threads.getJSONArray(room.getString("id"));
    }

    private JSONObject support(JSONObject account, JSONObject room) throws JSONException {
        return new JSONObject().put("welcome", room.optString("welcome")).put("items", thread(account, room));
    }

    /** The rows of one of the account's lists that belong to a room. */
    private static List<JSONObject> mine(JSONObject account, String list, JSONObject room) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray rows = account.getJSONArray(list);
        for (int i = 0; i < rows.length(); i++) if (room.getString("id").equals(rows.getJSONObject(i).getString("room"))) out.add(rows.getJSONObject(i));
        return out;
    }

    private JSONObject wallet(JSONObject account, JSONObject room) throws JSONException {
        JSONArray entries = new JSONArray();
        for (JSONObject row : mine(account, "requests", room)) entries.put(new JSONObject().put("direction", row.getString("kind")).put("units", row.getLong("amount")).put("state", row.getString("state")));
        return new JSONObject().put("entries", entries);
    }

    private JSONObject request(String name, JSONObject account, JSONObject room, JSONObject body) throws Refused, JSONException {
        String direction = body.getString("direction"), requestId = body.getString("requestId");
        long units = body.getLong("units");
        if (!direction.matches("credit|debit") || units < 1 || units > 1000000) throw new Refused(422);
        for (JSONObject row : mine(account, "requests", room)) if (requestId.equals(row.optString("requestId"))) return row;
        if (direction.equals("debit") && units > statistics(account, room).getLong("available")) throw new Refused(409);
        JSONObject row = new JSONObject().put("id", "q" + UUID.randomUUID().toString().substring(0, 8)).put("room", room.getString("id")).put("kind", direction)
                .put("amount", units).put("state", "pending").put("at", now()).put("requestId", requestId);
        // Newest first, as the lists of the world file are.
        JSONArray rows = account.getJSONArray("requests"), next = new JSONArray().put(row);
        for (int i = 0; i < rows.length(); i++) next.put(rows.get(i));
        account.put("requests", next);
        for (Live socket : live) if (name.equals(socket.account) && room.getString("id").equals(socket.room)) socket.ws.send(new JSONObject().put("type", "finance.refresh").put("room", socket.room).toString());
        return row;
    }

    private JSONObject statistics(JSONObject account, JSONObject room) throws JSONException {
        long balance = 0, rebate = 0, reserved = 0, gross = 0, refunded = 0, net = 0, dayNet = 0;
        String today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString();
        for (JSONObject row : mine(account, "ledger", room)) {
            balance += row.getLong("amount");
            if (row.getString("kind").equals("rebate")) rebate += row.getLong("amount");
        }
        for (JSONObject row : mine(account, "requests", room)) if (row.getString("kind").equals("debit") && row.getString("state").equals("pending")) reserved += row.getLong("amount");
        for (JSONObject row : mine(account, "orders", room)) {
            gross += row.getLong("amount");
            if (row.getString("state").equals("cancelled")) refunded += row.getLong("amount");
            if (row.getString("state").equals("settled") && !row.isNull("net")) {
                net += row.getLong("net");
                if (Instant.parse(row.getString("at")).atZone(ZoneId.of("Asia/Shanghai")).toLocalDate().toString().equals(today)) dayNet += row.getLong("net");
            }
        }
        return new JSONObject().put("room", room.getString("id")).put("balance", balance).put("net", net).put("rebate", rebate).put("reserved", reserved)
                .put("gross", gross).put("refunded", refunded).put("effective", gross - refunded).put("businessDate", today).put("dayNet", dayNet)
                .put("available", balance - reserved).put("asOf", now());
    }

    private JSONObject records(JSONObject account, JSONObject room, String list, HttpUrl url, String filter) throws JSONException {
        String game = url.queryParameter("game"), value = url.queryParameter(filter), before = url.queryParameter("before");
        List<JSONObject> rows = new ArrayList<>();
        boolean after = before == null;
        for (JSONObject row : mine(account, list, room)) {
            if (!after) { after = row.getString("id").equals(before); continue; }
            if ((game == null || game.equals(row.optString("game"))) && (value == null || value.equals(row.getString(filter)))) rows.add(row);
        }
        JSONArray items = new JSONArray();
        for (JSONObject row : rows.subList(0, Math.min(PAGE, rows.size()))) items.put(row);
        JSONObject out = new JSONObject().put("items", items).put("next", rows.size() > PAGE ? rows.get(PAGE - 1).getString("id") : JSONObject.NULL);
        if (list.equals("orders")) {
            JSONArray games = new JSONArray(), given = room.getJSONArray("games");
            for (int i = 0; i < given.length(); i++) games.put(new JSONObject().put("code", given.getJSONObject(i).getString("code")).put("title", given.getJSONObject(i).getString("title")));
            out.put("games", games);
        }
        return out;
    }

    /** One live websocket; its room and channel are set by subscribe. */
    private final class Live extends WebSocketListener {
        final String token;
        WebSocket ws;
        String account, room, channel;
        Live(String token) { this.token = token; }

        @Override public void onOpen(WebSocket socket, Response response) { synchronized (CentralServer.this) { ws = socket; live.add(this); } }
        @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(code, null); }
        @Override public void onClosed(WebSocket socket, int code, String reason) { synchronized (CentralServer.this) { live.remove(this); } }
        @Override public void onFailure(WebSocket socket, Throwable error, Response response) { synchronized (CentralServer.this) { live.remove(this); } }

        @Override public void onMessage(WebSocket socket, String text) {
            synchronized (CentralServer.this) {
                try { receive(new JSONObject(text)); } catch (JSONException error) { socket.close(1003, null); }
            }
        }

        private void error(int status, String code, String clientId) throws JSONException {
            JSONObject frame = new JSONObject().put("type", "error").put("status", status).put("code", code);
            if (clientId != null) frame.put("client_id", clientId);
            ws.send(frame.toString());
        }

        private void receive(JSONObject frame) throws JSONException {
            String type = frame.getString("type");
            if (type.equals("subscribe")) {
                String name = tokens.get(token), id = frame.getString("room"), game = frame.optString("game");
                if (name == null) { error(401, "unauthorized", null); return; }
                JSONObject membership = accounts.get(name).getJSONObject("rooms").optJSONObject(id);
                if (membership == null || !"joined".equals(membership.getString("state")) || !rooms.containsKey(id)) { error(403, "forbidden", null); return; }
                account = name;
                room = id;
                channel = channel(id, game);
                long after = frame.optLong("after");
                JSONArray items = new JSONArray();
                for (JSONObject event : channels.getOrDefault(channel, new ArrayList<>())) if (event.getLong("seq") > after) items.put(event);
                ws.send(new JSONObject().put("type", "events").put("room", id).put("items", items).toString());
                ws.send(new JSONObject().put("type", "ready").put("room", id).toString());
                return;
            }
            if (channel == null || tokens.get(token) == null) { error(401, "unauthorized", frame.optString("client_id", null)); return; }
            List<JSONObject> events = channels.getOrDefault(channel, new ArrayList<>());
            if (type.equals("history")) {
                long before = frame.optLong("before");
                String search = frame.optString("search");
                List<JSONObject> older = new ArrayList<>();
                for (JSONObject event : events) if ((before == 0 || event.getLong("seq") < before) && event.getString("text").contains(search)) older.add(event);
                ws.send(new JSONObject().put("type", "history").put("room", room).put("items", new JSONArray(older.subList(Math.max(0, older.size() - HISTORY), older.size()))).toString());
            } else if (type.equals("send")) {
                String clientId = frame.getString("client_id"), text = frame.getString("text").trim();
                Set<String> seen = acknowledged.computeIfAbsent(channel, key -> new HashSet<>());
                if (!seen.contains(clientId)) {
                    if (text.isEmpty()) { error(422, "invalid_text", clientId); return; }
                    JSONObject event = post(channel, new JSONObject().put("kind", "chat").put("sender", account).put("manager_sender", false).put("text", text));
                    seen.add(clientId);
                    String broadcast = new JSONObject().put("type", "events").put("room", room).put("items", new JSONArray().put(event)).toString();
                    for (Live other : live) if (channel.equals(other.channel)) other.ws.send(broadcast);
                }
                ws.send(new JSONObject().put("type", "ack").put("room", room).put("client_id", clientId).toString());
            }
        }
    }
}
