/*
 * Tests the heartbeat, which on each 8-second tick of looper time reloads what the current page
 * shows; the finance refresh pushed on the live stream; the stream's reconnect; and the message
 * shown for each failed status. Changes on the server are made through Driver.call from another
 * session, so the app learns of them only by its own refresh.
 */
package org.galranix.mobile;

import static org.junit.Assert.fail;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: the heartbeat, the finance refresh and the live stream's reconnect; and failed()'s messages. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    /**
     * Advancing the looper clock by this much makes one heartbeat tick due.
     */
    private static final Duration BEAT = Duration.ofSeconds(8);
    @Rule public final Driver app = new Driver();

    @Test public void heartbeatRedrawsTheRoomListWhenTheServerChanged() throws Exception {
        app.connect().login(Driver.USER, Driver.PASSWORD).see("确认加入 660066");
        // Joined from another session; only the heartbeat's reload can show the room as enterable.
        app.call(Driver.USER, Driver.PASSWORD, "POST", "/rooms/join", new JSONObject().put("number", "660066"));
        app.advance(BEAT);
        app.see("进入 660066");
    }

    @Test public void heartbeatReadsWhatThePageShows() {
        app.connect().login(Driver.USER, Driver.PASSWORD).see("确认加入 660066");
        beat("GET /api/v1/mobile/home");
        app.tap("个人中心").see("安全设置");
        beat("GET /api/v1/me");
        app.tap("返回房间列表").tap("进入 520131").see("彩票大厅");
        beat("GET /api/v1/rooms/r1/mobile");
        app.tap("客服").see("您好");
        beat("GET /api/v1/rooms/r1/support/me");
        app.tap("返回").tap("幸运飞艇").live().tap("开奖网").see("第 1 页");
        // On the draw page the heartbeat reloads page 1.
        beat("GET /api/v1/rooms/r1/games/g0/draws?page=1");
    }

    @Test public void aServerErrorInARoomOnlyMarksItUnverifiedAndA401EndsTheSession() {
        app.room();
        // A 503 on the room reload keeps the lobby open and marks it unverified; a 401 on the next
        // reload ends the session.
        app.server.failNext("GET /api/v1/rooms/r1/mobile", 503);
        app.advance(BEAT);
        app.see("连接中断，房间信息待重新验证").see("彩票大厅");
        app.server.failNext("GET /api/v1/rooms/r1/mobile", 401);
        app.advance(BEAT);
        app.see("登录失败、会话过期或账号已停用").see("用户登录");
    }

    @Test public void theLiveStreamReconnectsAndReplaysWhatItMissed() throws Exception {
        app.room().tap("幸运飞艇").live();
        app.server.drop();
        app.see("断线，正在重连");
        // Sent while the app is disconnected; it appears only after the reconnect replays what was
        // missed.
        app.say("lucky_star", "lucky-star-password", "g0", "断线时的消息");
        app.advance(Duration.ofMillis(500));
        app.live().see("断线时的消息");
    }

    @Test public void theWalletRefreshesWhenTheServerSaysSo() throws Exception {
        app.room().tap("测试积分").see("余额 1457");
        // A debit of 77 from another session; the open wallet page updates with no tap.
        app.call(Driver.USER, Driver.PASSWORD, "POST", "/rooms/r1/test-wallet", new JSONObject().put("direction", "debit").put("requestId", "other-session").put("units", 77));
        app.see("提现 77 · 待审核").see("待审冻结 77");
    }

    @Test public void failedRequestsSayWhatWentWrong() {
        app.connect().login(Driver.USER, Driver.PASSWORD).see("确认加入 660066");
        String[][] cases = {{"403", "房间不可访问：可能已停用或成员资格已撤销"}, {"404", "房间不可访问"}, {"409", "账号已被注册"}, {"422", "字段格式不正确"},
                {"429", "尝试过于频繁，请稍后重试"}, {"503", "数据库或服务暂不可用"}, {"500", "连接失败，请检查地址、网络和证书"}};
        for (String[] each : cases) {
            app.server.failNext("GET /api/v1/mobile/home", Integer.parseInt(each[0]));
            // Reconnecting restores the room list before the next status is tried.
            app.tap("刷新房间与审核状态").see(each[1]).tap("重新连接").see("确认加入 660066");
        }
    }

    /** Lets the heartbeat run once and checks the call it made. */
    private void beat(String call) {
        // Only calls made after this count are searched, so an earlier request to the same path
        // cannot satisfy the check.
        int before = app.server.calls().size();
        app.advance(BEAT);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            List<String> calls = app.server.calls();
            if (calls.subList(before, calls.size()).contains(call)) return;
            // Idles again while waiting, since the heartbeat's request and its result are handled
            // on the main looper.
            app.idle();
        }
        fail("no " + call + " in " + app.server.calls().subList(before, app.server.calls().size()));
    }
}
