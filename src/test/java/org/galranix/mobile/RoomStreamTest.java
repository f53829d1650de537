/*
 * Tests RoomStream directly against a MockWebServer over HTTPS that upgrades every request to a
 * websocket the test scripts frame by frame. Frames the stream sends are queued in heard, frames
 * for the stream go out through the peer's socket, and observer callbacks are logged in told.
 * Setup makes a new CA and localhost certificate each run, gives the CA PEM to Service, and
 * expects a first subscribe from cursor 0. The stream reports through the main looper, so helpers
 * poll and idle until an effect shows, bounded at 10 seconds.
 */
package org.galranix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RoomStream's rules, against a websocket peer that the test scripts frame by frame. */
@RunWith(RobolectricTestRunner.class)
public class RoomStreamTest {
    private final MockWebServer peer = new MockWebServer();
    private final BlockingQueue<JSONObject> heard = new LinkedBlockingQueue<>();
    private final List<String> told = new ArrayList<>();
    /**
     * Written by the peer's thread on each open and read by the test thread; each reconnect
     * replaces it.
     */
    private volatile WebSocket socket;
    private RoomStream stream;
    private Service api;

    @Before public void start() throws Exception {
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
        // The leaf is signed by the new CA and names localhost, matching the origin given to
        // Service.
        HeldCertificate leaf = new HeldCertificate.Builder().signedBy(ca).addSubjectAlternativeName("localhost").build();
        peer.useHttps(new HandshakeCertificates.Builder().heldCertificate(leaf, ca.certificate()).build().sslSocketFactory(), false);
        peer.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override public void onOpen(WebSocket current, Response response) { socket = current; }
                    @Override public void onMessage(WebSocket current, String text) {
                        try { heard.add(new JSONObject(text)); } catch (JSONException error) { throw new AssertionError(error); }
                    }
                    // Answers the stream's close with the same code so the close completes.
                    @Override public void onClosing(WebSocket current, int code, String reason) { current.close(code, null); }
                });
            }
        });
        peer.start();
        api = new Service("https://localhost:" + peer.getPort(), ca.certificatePem());
        stream = new RoomStream(new RoomStream.Observer() {
            @Override public void update() { told.add("update"); }
            @Override public void finance() { told.add("finance"); }
            @Override public void denied(int code) { told.add("denied " + code); }
            @Override public void channelClosed() { told.add("closed"); }
        });
        stream.visible(true);
        stream.set(api, "token", "r1", "g0");
        // A stream that has heard nothing subscribes from cursor 0.
        assertEquals(0, hear("subscribe").getLong("after"));
    }
    @After public void stop() throws Exception {
        stream.clear();
        peer.shutdown();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    private JSONObject hear(String type) throws Exception {
        // Frames of other types are dropped while searching, so an earlier unread frame is lost to
        // later calls.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; idle()) {
            JSONObject frame = heard.poll();
            if (frame != null && frame.getString("type").equals(type)) return frame;
            Thread.sleep(10);
        }
        throw new AssertionError("no " + type);
    }
    /** Sends a frame and waits until the stream has told its observer of it. */
    private void say(String frame) throws InterruptedException {
        int before = told.size();
        socket.send(frame);
        // Waits for told to grow, so only frames that reach the observer can be sent this way;
        // others go through socket.send directly.
        for (long end = System.currentTimeMillis() + 10000; told.size() == before; idle()) {
            if (System.currentTimeMillis() > end) fail("no reaction to " + frame);
            Thread.sleep(10);
        }
    }
    /** A frame of this type for the room, with chat items of these seqs. */
    private static String frame(String type, String room, int... seqs) {
        StringBuilder items = new StringBuilder();
        // frame("events", "r1", 1, 2) gives items
        // [{"seq":1,"kind":"chat","text":"m1"},{"seq":2,"kind":"chat","text":"m2"}].
        for (int seq : seqs) items.append(items.length() == 0 ? "" : ",").append("{\"seq\":").append(seq).append(",\"kind\":\"chat\",\"text\":\"m").append(seq).append("\"}");
        return "{\"type\":\"" + type + "\",\"room\":\"" + room + "\",\"items\":[" + items + "]}";
    }
    private void waitFor(Duration time) { shadowOf(Looper.getMainLooper()).idleFor(time); }

    @Test public void replaysAreSkippedAGapResubscribesAndHistoryIsPrependedOnce() throws Exception {
        say(frame("events", "r1", 1, 2));
        // Seqs 1 and 2 repeat; only 3 is new, so the cursor is 3 and three messages are kept.
        say(frame("events", "r1", 1, 2, 3));
        assertEquals(3, stream.cursor);
        assertEquals(3, stream.messages.size());
        // A frame for another room, sent without waiting.
        socket.send(frame("events", "another room", 4));
        // Seq 5 after cursor 3 skips 4: the cursor stays 3 and the status turns to reconnecting.
        say(frame("events", "r1", 5));
        assertEquals(3, stream.cursor);
        assertEquals("断线，正在重连", stream.status);
        // After 500 ms of looper time the stream subscribes again from cursor 3.
        waitFor(Duration.ofMillis(500));
        assertEquals(3, hear("subscribe").getLong("after"));
        say("{\"type\":\"ready\",\"room\":\"r1\"}");
        say(frame("events", "r1", 4));
        assertEquals(4, stream.cursor);
        say(frame("history", "r1", 10, 11, 12));
        // The second page overlaps at 10 and 11; those are kept once and 8 and 9 go in front,
        // giving 8 to 12.
        say(frame("history", "r1", 8, 9, 10, 11));
        List<Long> seqs = new ArrayList<>();
        for (JSONObject item : stream.history) seqs.add(item.getLong("seq"));
        assertEquals(List.of(8L, 9L, 10L, 11L, 12L), seqs);
        assertEquals("已读到最早记录", stream.status);
    }

    @Test public void aPendingSendIsKeptUntilItsAckOrAFinalRefusal() throws Exception {
        say("{\"type\":\"ready\",\"room\":\"r1\"}");
        stream.send("大1", "");
        String id = hear("send").getString("client_id");
        // An ack for another client_id leaves the pending send in place.
        say("{\"type\":\"ack\",\"client_id\":\"another\"}");
        assertNotNull(stream.pending);
        say("{\"type\":\"error\",\"status\":500,\"client_id\":\"" + id + "\"}");
        assertEquals("服务器返回 500，发送未确认", stream.status);
        // A 403 naming the send keeps it pending; the 409 after it drops it.
        say("{\"type\":\"error\",\"status\":403,\"client_id\":\"" + id + "\"}");
        assertNotNull(stream.pending);
        say("{\"type\":\"error\",\"status\":409,\"client_id\":\"" + id + "\"}");
        assertNull(stream.pending);
        assertEquals("服务器拒绝本次提交", stream.status);
        stream.send("大2", "");
        // 422 with insufficient_test_credit has a status text of its own.
        say("{\"type\":\"error\",\"status\":422,\"code\":\"insufficient_test_credit\",\"client_id\":\"" + hear("send").getString("client_id") + "\"}");
        assertEquals("可用测试积分不足", stream.status);
        stream.send("大3", "");
        say("{\"type\":\"ack\",\"client_id\":\"" + hear("send").getString("client_id") + "\"}");
        assertNull(stream.pending);
        say("{\"type\":\"finance.refresh\",\"room\":\"r1\"}");
        // A 403 with no client_id goes to denied(403) and leaves nothing pending.
        say("{\"type\":\"error\",\"status\":403}");
        assertEquals(List.of("finance", "denied 403"), told.subList(told.size() - 2, told.size()));
        assertNull(stream.pending);
    }

    @Test public void aClosedChannelAndAPolicyCloseEndTheStream() throws Exception {
        say("{\"type\":\"error\",\"status\":404,\"code\":\"channel_closed\"}");
        assertEquals("closed", told.get(told.size() - 1));
        stream.set(api, "token", "r1", "g0");
        hear("subscribe");
        // A policy close, 1008, is reported to the observer as denied 403.
        socket.close(1008, null);
        for (long end = System.currentTimeMillis() + 10000; !told.contains("denied 403"); idle()) if (System.currentTimeMillis() > end) fail("not denied");
    }

    @Test public void reconnectsBackOffUntilReady() throws Exception {
        // Delays double, 500, 1000, 2000, between failed reconnects; the ready frame before the
        // fourth round sets them back to 500. The first round sees one request, from setup, so it
        // sends no ready.
        for (int delay : new int[]{500, 1000, 2000, 500}) {
            if (delay == 500 && peer.getRequestCount() > 1) say("{\"type\":\"ready\",\"room\":\"r1\"}");
            int connections = peer.getRequestCount();
            socket.close(1001, null);
            for (long end = System.currentTimeMillis() + 10000; !stream.status.equals("断线，正在重连"); idle()) if (System.currentTimeMillis() > end) fail("not lost");
            // One millisecond short of the delay no new connection is made; the real 200 ms sleep
            // gives a stray one time to show.
            waitFor(Duration.ofMillis(delay - 1));
            Thread.sleep(200);
            assertEquals(connections, peer.getRequestCount());
            waitFor(Duration.ofMillis(1));
            hear("subscribe");
            assertTrue(peer.getRequestCount() > connections);
        }
    }
}
