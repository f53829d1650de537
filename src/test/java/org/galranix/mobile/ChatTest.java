/*
 * Tests the game chat page: live messages, the on-screen command keypad, acknowledged and retried
 * sends, a game with no open period, and paged history. Messages from others come from Driver.say
 * over a websocket of their own, so the app shows them only through its own live stream.
 */
package org.galranix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 7 and 8: a game's chat over the live stream, and its history. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @Rule public final Driver app = new Driver();

    @Test public void gameChatShowsLiveMessagesAndSendsFromTheKeypad() throws Exception {
        app.room().tap("幸运飞艇").live().see("冠军 大 100").see("房管　");
        app.say("lucky_star", "lucky-star-password", "g0", "小 20");
        app.see("小 20");
        app.tap("输入指令").tap("大").tap("1").tap("2");
        // Keypad taps append to the command field; the delete key then removes the last character,
        // leaving "大1".
        assertEquals("大12", app.field("输入指令"));
        app.tap("删除");
        assertEquals("大1", app.field("输入指令"));
        app.tap("发送指令").see("已由服务器确认").see("大1");
        // A confirmed send empties the field, and the repeat key refills it with the command just
        // sent.
        assertEquals("", app.field("输入指令"));
        app.tap("重复");
        assertEquals("大1", app.field("输入指令"));
        app.tap("取消");
        // 45 taps leave 40 characters, so the field stops growing at 40.
        for (int i = 0; i < 45; i++) app.tap("8");
        assertEquals(40, app.field("输入指令").length());
        app.tap("切换游戏").tap("极速赛车").live().see("大50");
        app.tap("输入指令").tap("小").tap("1").tap("0").tap("发送指令").see("已由服务器确认").see("小10");
    }

    @Test public void anUnacknowledgedCommandIsDiscardedOrRetried() {
        app.room().tap("幸运飞艇").live();
        // Cuts the live connection, so the next send stays unconfirmed.
        app.server.drop();
        app.see("断线，正在重连");
        app.tap("输入指令").tap("大").tap("发送指令").see("发送未确认，可重试").tap("取消待发消息").see("已取消本地重试");
        assertFalse(app.screen().contains("重试待发消息"));
        app.tap("小").tap("发送指令").see("发送未确认，可重试");
        // 500 ms on the looper clock lets the reconnect timer fire; the pending message then stays
        // until retried by hand.
        app.advance(Duration.ofMillis(500));
        app.see("已连接，有待确认消息").tap("重试待发消息").see("已由服务器确认").see("小");
        assertFalse(app.screen().contains("重试待发消息"));
    }

    @Test public void g5RefusesACommandWhileNoPeriodIsOpen() {
        app.connect().login(Driver.USER, Driver.PASSWORD).tap("确认加入 660066").tap("极速赛车").live().see("当前期待核");
        app.tap("输入指令").tap("大").tap("发送指令").see("当前期未开放，无法提交");
        // The refused command stays in the field.
        assertEquals("大", app.field("输入指令"));
    }

    @Test public void historyLoadsOlderMessagesPageByPage() throws Exception {
        // 55 lines: the first history page shows 第5 to 第54, fifty items, and loading older reaches
        // 第0 and the world's earlier message.
        String[] lines = new String[55];
        for (int i = 0; i < lines.length; i++) lines[i] = "第" + i + "条";
        app.say("lucky_star", "lucky-star-password", "g0", lines);
        app.room().tap("幸运飞艇").live().tap("输入指令").tap("查").see("已读取历史").see("第54条").see("第5条");
        assertFalse(app.screen().contains("第4条"));
        app.tap("加载更早消息").see("已读到最早记录").see("第0条").see("冠军 大 100");
    }
}
