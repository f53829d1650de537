/*
 * Keeps one realtime WebSocket to a chat room and reports changes to an Observer. set picks the
 * room, token and optional game channel and connects. visible and lost open, drop and reschedule
 * the socket, and an epoch counter discards callbacks from sockets already replaced. Incoming
 * frames go through receive, which appends in-order events to messages, prepends history pages,
 * clears the pending send on its ack and maps server errors to status text or denial. Outgoing
 * chat goes through send and retry, with at most one unacknowledged message held in pending.
 * Listener callbacks are posted to the main looper before they touch any state.
 */
package org.galranix.mobile;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.UUID;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RoomStream {
    /**
     * update follows status or list changes. finance fires on a ready frame or a server refresh
     * request. denied passes an HTTP-like code when access is refused. channelClosed fires after
     * the server reports the channel closed.
     */
    interface Observer { void update(); void finance(); void denied(int code); void channelClosed(); }
    final Observer observer;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Service api;
    private WebSocket socket;
    private String token = "", id = "", game = "";
    /**
     * epoch numbers the current socket generation. delay is the reconnect backoff in milliseconds:
     * it starts at 500, doubles after each loss up to 6000, and resets on a ready frame or clear.
     */
    private int epoch = 0, delay = 500;
    /**
     * foreground gates connecting, ready turns true only after the server's ready frame, and
     * reading stops unread from counting.
     */
    private boolean foreground = false, ready = false, reading = false;
    /**
     * The single outgoing send frame still awaiting an ack, kept so retry can resend it with the
     * same client_id; it is null when nothing is outstanding.
     */
    JSONObject pending;
    /**
     * Sequence number of the last accepted event; subscriptions ask for events after it, so a
     * reconnect resumes without duplicates.
     */
    long cursor = 0;
    int unread = 0;
    String status = "未连接";
    /**
     * messages holds live events in sequence order, trimmed to the newest 150; history holds older
     * pages, oldest first.
     */
    final ArrayList<JSONObject> messages = new ArrayList<>(), history = new ArrayList<>();
    /**
     * A single Runnable instance, so removeCallbacks can cancel a reconnect that is already
     * scheduled.
     */
    final Runnable reconnect = this::connect;
    RoomStream(Observer observer) { this.observer = observer; }

    void set(Service api, String token, String id) { set(api, token, id, ""); }
    void set(Service api, String token, String id, String channelGame) {
        // With the same room, token and game, state is kept and only a missing socket is reopened.
        // Any change wipes the cursor, messages and pending before subscribing afresh.
        if (this.id.equals(id) && this.token.equals(token) && game.equals(channelGame)) {
            if (foreground && socket == null) connect();
            return;
        }
        clear();
        this.api = api;
        this.token = token;
        this.id = id;
        game = channelGame;
        connect();
    }
    void clear() {
        disconnect();
        id = "";
        game = "";
        token = "";
        api = null;
        cursor = 0;
        unread = 0;
        pending = null;
        messages.clear();
        history.clear();
        delay = 500;
    }
    void visible(boolean value) {
        foreground = value;
        if (value) connect();
        else disconnect();
    }
    void reading(boolean value) {
        reading = value;
        if (value) unread = 0;
    }
    void disconnect() {
        ui.removeCallbacks(reconnect);
        // Bumping the epoch makes callbacks from the old socket ignore themselves.
        epoch++;
        ready = false;
        WebSocket old = socket;
        socket = null;
        // The field is nulled before cancelling, so connect's socket != null guard no longer
        // blocks a new socket.
        if (old != null) old.cancel();
        status = "离线";
    }
    void connect() {
        // Returns early when hidden, unconfigured or already holding a socket, so calls from set,
        // visible and the reconnect timer never stack sockets.
        if (!foreground || api == null || id.isEmpty() || socket != null) return;
        ui.removeCallbacks(reconnect);
        // Each socket captures its own epoch value; for example, after disconnect moves epoch from
        // 3 to 4, callbacks that captured 3 are dropped.
        final int value = ++epoch;
        status = "正在连接";
        Request request = new Request.Builder()
                .url(api.origin.replaceFirst("^https:", "wss:") + "/api/v1/realtime")
                .header("Authorization", "Bearer " + token)
                .build();
        socket = api.stream.newWebSocket(request, new WebSocketListener() {
            @Override public void onOpen(WebSocket current, Response response) {
                ui.post(() -> { if (value == epoch) {
                    // Subscribing from cursor makes the server replay only events newer than the
                    // last accepted one; game is added only for game channels.
                    if (game.isEmpty()) write("subscribe", "room", id, "after", cursor);
                    else write("subscribe", "room", id, "after", cursor, "game", game);
                } });
            }
            @Override public void onMessage(WebSocket current, String text) {
                ui.post(() -> { if (value == epoch) receive(text); });
            }
            // Echoes the peer's close code to finish the close handshake, after which onClosed
            // reports the loss.
            @Override public void onClosing(WebSocket current, int code, String reason) { current.close(code, null); }
            @Override public void onClosed(WebSocket current, int code, String reason) {
                ui.post(() -> lost(value, code));
            }
            @Override public void onFailure(WebSocket current, Throwable error, Response response) {
                ui.post(() -> lost(value, 0));
            }
        });
        observer.update();
    }
    void lost(int value, int code) {
        // Ignores losses of sockets already replaced or dropped, so each socket schedules at most
        // one reconnect.
        if (value != epoch) return;
        disconnect();
        // 1008 is the policy-violation close code, treated as access denied.
        if (code == 1008) {
            observer.denied(403);
            return;
        }
        status = pending == null ? "断线，正在重连" : "发送未确认，正在重连";
        observer.update();
        if (foreground && !id.isEmpty()) {
            // The backoff runs 500, 1000, 2000 and 4000, then 6000 ms for every later attempt
            // until a ready frame resets it.
            ui.postDelayed(reconnect, delay);
            delay = Math.min(delay * 2, 6000);
        }
    }
    private boolean write(String type, Object... args) {
        try {
            JSONObject item = new JSONObject().put("type", type);
            // args alternate key and value, and each key is cast to String. The method returns
            // false when there is no socket or send refuses the frame.
            for (int i = 0; i < args.length; i += 2) item.put((String) args[i], args[i + 1]);
            return socket != null && socket.send(item.toString());
        } catch (JSONException error) {
            return false;
        }
    }
    void send(String text, String period) {
        // Checks run in order: a g5 submission without a period is reported first, then an
        // outstanding message, then bad text.
        if (game.equals("g5") && period.isEmpty()) {
            status = "当前期未开放，无法提交";
            observer.update();
            return;
        }
        if (pending != null) {
            status = "上一条消息尚未确认，可重试";
            observer.update();
            return;
        }
        // Blank text is rejected, and length is counted in code points of the untrimmed text; the
        // trimmed text is what gets sent.
        if (text.trim().isEmpty() || text.codePointCount(0, text.length()) > 1000) {
            status = "消息须为 1 至 1000 字";
            observer.update();
            return;
        }
        try {
            pending = new JSONObject().put("type", "send").put("kind", "chat")
                    .put("text", text.trim()).put("client_id", UUID.randomUUID().toString());
            if (game.equals("g5")) pending.put("period", period);
        } catch (JSONException error) {
            return;
        }
        retry();
    }
    void retry() {
        if (pending == null) return;
        // Sends only after the server's ready frame; otherwise the message stays pending for a
        // manual retry or the ready handler.
        status = ready && socket != null && socket.send(pending.toString()) ? "等待发送确认" : "发送未确认，可重试";
        observer.update();
    }
    void older() {
        // Asks for the page before the oldest loaded entry; with no history loaded, before is 0.
        long before = history.isEmpty() ? 0 : history.get(0).optLong("seq");
        if (!ready || !write("history", "before", before, "search", "")) status = "离线，无法读取历史";
        observer.update();
    }
    private void receive(String text) {
        try {
            JSONObject root = new JSONObject(text);
            // Frames tagged with another room are dropped without an update.
            if (root.has("room") && !id.equals(root.getString("room"))) return;
            switch (root.getString("type")) {
                case "ready":
                    observer.finance();
                    ready = true;
                    delay = 500;
                    status = pending == null ? "实时在线" : "已连接，有待确认消息";
                    // Only pending g5 submissions, which carry a period, are resent automatically;
                    // plain chat waits for retry.
                    if (pending != null && pending.has("period")) retry();
                    break;
                case "events":
                    JSONArray current = root.getJSONArray("items");
                    for (int i = 0; i < current.length(); i++) {
                        JSONObject item = current.getJSONObject(i);
                        long seq = item.getLong("seq");
                        // Example: with cursor 10 and items 9, 10, 11, 13, items 9 and 10 are
                        // skipped and 11 is accepted. The gap before 13 then reconnects, resuming
                        // from 11.
                        if (seq <= cursor) continue;
                        // A gap in sequence numbers forces a reconnect to resubscribe from the cursor.
                        if (seq != cursor + 1) {
                            lost(epoch, 0);
                            return;
                        }
                        cursor = seq;
                        messages.add(item);
                        if (!reading) unread++;
                    }
                    while (messages.size() > 150) messages.remove(0);
                    break;
                case "history":
                    JSONArray page = root.getJSONArray("items");
                    long oldest = history.isEmpty() ? Long.MAX_VALUE : history.get(0).optLong("seq");
                    // Walks the page backwards and inserts each item older than the previous
                    // oldest at index 0. For example, page 5, 6, 7 becomes 7, then 6, 7, then 5,
                    // 6, 7, and entries already loaded are skipped.
                    for (int i = page.length() - 1; i >= 0; i--) {
                        JSONObject item = page.getJSONObject(i);
                        if (item.getLong("seq") < oldest) history.add(0, item);
                    }
                    // A page shorter than 50 items is taken to mean the start of the room has been
                    // reached.
                    status = page.length() < 50 ? "已读到最早记录" : "已读取历史";
                    break;
                case "ack":
                    // The ack clears pending only when its client_id matches, but the status text
                    // is set either way.
                    if (pending != null && pending.optString("client_id").equals(root.optString("client_id"))) pending = null;
                    status = "已由服务器确认";
                    break;
                case "finance.refresh":
                    observer.finance();
                    // Returns without an update, since only finance data changes.
                    return;
                case "error":
                    int http = root.optInt("status");
                    if ("channel_closed".equals(root.optString("code"))) {
                        clear();
                        observer.channelClosed();
                        return;
                    }
                    // A 401, a 404, or a 403 not tied to a submission ends this room's session. A
                    // 403 carrying client_id falls through to the generic status and keeps
                    // pending.
                    if (http == 401 || http == 404 || (http == 403 && !root.has("client_id"))) {
                        clear();
                        observer.denied(http);
                        return;
                    }
                    // Only a 422 or 409 for the pending client_id drops the message; other errors
                    // keep it so retry can resend.
                    if (root.has("client_id") && pending != null && root.optString("client_id").equals(pending.optString("client_id")) && (http == 422 || http == 409)) {
                        pending = null;
                        status = root.optString("code").equals("insufficient_test_credit") ? "可用测试积分不足"
                                : http == 422 ? "该指令格式或玩法尚不支持" : "服务器拒绝本次提交";
                    } else status = "服务器返回 " + http + "，发送未确认";
                    break;
                default:
                    return;
            }
            observer.update();
        } catch (JSONException error) {
            // A malformed frame or a missing field is handled as a lost connection and triggers a
            // reconnect.
            lost(epoch, 0);
        }
    }
}
