/*
 * Drives MainActivity through its visible views as a user would, against a fresh CentralServer
 * loaded from the sample world file for each test. Robolectric runs the app on the main looper, so
 * every wait loop sleeps briefly and then idles the looper to let posted callbacks and network
 * results land. Screen text comes from the showing dialog and the activity window; see, tap and
 * type poll it for up to 20 seconds and on timeout fail with the whole screen. Methods return this
 * so steps chain, and connect, login and room are built from type, tap and see.
 */
package org.galranix.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.CentralServer;

/** Drives MainActivity as a user would, against a fresh central server's stand-in for each test. */
final class Driver extends ExternalResource {
    /**
     * The sample world's account that most tests log in with.
     */
    static final String USER = "demo_user", PASSWORD = "demo-password-1";
    CentralServer server;
    /**
     * start() and tests that rebuild the activity replace these two together; after() destroys
     * whatever controller is current.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Override protected void before() throws Exception {
        host.Host.install();
        server = new CentralServer(Paths.get("stubs/server/world.json"));
        start();
    }

    /** A new MainActivity, as after the process was started again. */
    Driver start() {
        // Any earlier activity is taken through pause, stop and destroy first, so only one
        // instance is live.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the looper work already due, so the first page is drawn before the test goes on.
        idle();
        return this;
    }

    /**
     * Runs only work that is due now; timers further ahead need advance.
     */
    void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /** Lets the main looper's clock run on, as the heartbeat and reconnect timers need. */
    void advance(Duration time) { shadowOf(Looper.getMainLooper()).idleFor(time); }

    private static void collect(View view, List<View> out) {
        // A hidden view and its whole subtree are skipped, so text on pages not shown never
        // matches.
        if (!view.isShown()) return;
        out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
    List<View> views() {
        List<View> out = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is collected first, so its views come before the activity's and win in
        // find.
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), out);
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }
    private static String text(View view) {
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }
    String screen() {
        StringBuilder out = new StringBuilder();
        // One line per non-empty TextView in tree order; EditText is a TextView, so typed field
        // content appears too.
        for (View view : views()) if (!text(view).isEmpty()) out.append(text(view)).append('\n');
        return out.toString();
    }
    private View find(String label) {
        // && binds tighter than ||: a non-EditText whose text equals the label, or any view whose
        // content description equals it, matches; the first in views() order is returned.
        for (View view : views()) if (!(view instanceof EditText) && text(view).equals(label) || label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) return view;
        return null;
    }

    /** Waits until the screen shows the text and no request runs, or fails with what it shows. */
    Driver see(String text) {
        long end = System.currentTimeMillis() + 20000;
        // Also keeps waiting while the connecting message shows, so text seen during a request
        // counts only after that request ends.
        for (String screen = screen(); !screen.contains(text) || screen.contains("正在连接中央服务器…"); screen = screen()) {
            if (System.currentTimeMillis() > end) fail("no \"" + text + "\" in:\n" + screen());
            sleep();
        }
        return this;
    }
    /** Waits until the live stream is ready, which the chat page shows by hiding its status. */
    Driver live() {
        long end = System.currentTimeMillis() + 20000;
        // Ready means neither status text is on screen; the loop exits as soon as both are gone.
        for (String screen = screen(); screen.contains("正在连接") || screen.contains("离线"); screen = screen()) {
            if (System.currentTimeMillis() > end) fail("not live:\n" + screen);
            sleep();
        }
        return this;
    }
    /** Taps the view whose text or content description is the label, once it is there and no request runs. */
    Driver tap(String label) {
        long end = System.currentTimeMillis() + 20000;
        View view;
        // The view is looked up again on each pass, since the screen can be redrawn while waiting.
        while ((view = find(label)) == null || screen().contains("正在连接中央服务器…")) {
            if (System.currentTimeMillis() > end) fail("no \"" + label + "\" to tap in:\n" + screen());
            sleep();
        }
        view.performClick();
        // Lets the click's immediate looper work finish before the next step.
        idle();
        return this;
    }
    /** Types into the field with this hint. */
    Driver type(String hint, String value) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // The first field whose hint matches gets the value; setText replaces all of its
            // content.
            for (View view : views()) if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) {
                ((EditText) view).setText(value);
                return this;
            }
            sleep();
        }
        fail("no field \"" + hint + "\" in:\n" + screen());
        // fail always throws; this return only satisfies the method's return type.
        return this;
    }
    /** Picks an item of the dialog's list. */
    Driver pick(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        // Matches the item's exact text, clicks it and idles so the choice takes effect.
        for (int i = 0; i < items.length; i++) if (items[i].toString().equals(item)) { shadowOf(dialog).clickOnItem(i); idle(); return this; }
        fail("no item " + item);
        return this;
    }
    private void sleep() {
        // An interrupt ends the test as a failure instead of being swallowed.
        try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        idle();
    }

    Driver connect() {
        // Waiting for the login page shows the settings were accepted.
        return type("服务器地址", server.origin()).type("CA 公钥证书 Base64", server.caPem()).tap("保存连接").see("用户登录");
    }
    Driver login(String user, String password) {
        return type("登录账号", user).type("密码", password).tap("登录");
    }
    /** Connects, logs in as the sample world's demo_user and enters room 520131. */
    Driver room() {
        return connect().login(USER, PASSWORD).tap("进入 520131").see("彩票大厅");
    }

    /** What the field with this hint holds. */
    String field(String hint) {
        for (View view : views()) if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) return ((EditText) view).getText().toString();
        throw new AssertionError("no field " + hint);
    }

    private static String login(Service api, String user, String password) throws Exception {
        // The returned token is used as the bearer for later calls of that session.
        return api.call("POST", "/mobile/login", new JSONObject().put("login", user).put("password", password), "").getString("token");
    }
    /** A call of the user's own, from another session than the app's. */
    JSONObject call(String user, String password, String method, String path, JSONObject body) throws Exception {
        // A Service of its own, so these calls log in as a second session and leave the app's
        // session alone.
        Service api = new Service(server.origin(), server.caPem());
        return api.call(method, path, body, login(api, user, password));
    }

    /** Another user, over a websocket of its own, says each text in room r1's game channel; returns once all are acknowledged. */
    void say(String user, String password, String game, String... texts) throws Exception {
        Service api = new Service(server.origin(), server.caPem());
        String token = login(api, user, password);
        BlockingQueue<String> acks = new LinkedBlockingQueue<>();
        // The websocket URL is the origin with https: turned into wss:, authorised with this
        // session's bearer token.
        WebSocket socket = api.stream.newWebSocket(new Request.Builder().url(server.origin().replace("https:", "wss:") + "/api/v1/realtime").header("Authorization", "Bearer " + token).build(), new WebSocketListener() {
            // Only frames containing "ack" are queued; everything else the server pushes is
            // ignored.
            @Override public void onMessage(WebSocket current, String text) { if (text.contains("\"ack\"")) acks.add(text); }
            @Override public void onClosing(WebSocket current, int code, String reason) { current.close(code, null); }
        });
        // Subscribes with the largest possible cursor, so it asks for no earlier messages to be
        // replayed.
        socket.send(new JSONObject().put("type", "subscribe").put("room", "r1").put("game", game).put("after", Long.MAX_VALUE).toString());
        for (String text : texts) socket.send(new JSONObject().put("type", "send").put("kind", "chat").put("text", text).put("client_id", UUID.randomUUID().toString()).toString());
        // One ack is awaited per text, up to 10 seconds each; acks are counted, not matched to
        // their client_id.
        for (String ignored : texts) if (acks.poll(10, TimeUnit.SECONDS) == null) fail("no ack");
        socket.close(1000, null);
    }

    @Override protected void after() {
        controller.pause().stop().destroy();
        // An IOException from closing the server becomes a test failure.
        try { server.close(); } catch (java.io.IOException error) { throw new AssertionError(error); }
    }
}
