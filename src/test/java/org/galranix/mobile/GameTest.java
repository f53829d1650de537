/*
 * Tests the options panel, the draw history page and the support chat of room r1 through Driver.
 * The panel counts one bet per chosen position and option pair and confirms through the server
 * only for games whose command rules it accepts.
 */
package org.galranix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 9 to 11: the options panel, draw history and support chat. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    @Rule public final Driver app = new Driver();

    @Test public void optionsPanelSendsAChampionBetAndNotesTheOthers() {
        app.room().tap("极速赛车").live().tap("选项投注").see("共0注单");
        // Confirming with nothing chosen shows the hint with the 1 to 999999 range.
        app.tap("确认测试单").see("请选择位置和选项，并输入 1 至 999999 测试积分");
        app.tap("选择小").tap("快捷金额100").see("共1注单").see("下注总额：100").tap("确认测试单").see("已由服务器确认").see("小100");
        app.tap("返回房间").tap("幸运飞艇").live().tap("选项投注");
        // Two positions times two options is four bets; at 20 each the total is 80.
        app.tap("位置冠军").tap("位置亚军").tap("选择大").tap("选择单").type("请输入下注金额", "20").see("共4注单").see("下注总额：80");
        // This game's chosen play is not sent; the panel shows the rules-pending message.
        app.tap("确认测试单").see("本游戏所选玩法的指令规则待核验");
        app.tap("返回群聊").tap("切换游戏").tap("五球时时彩").live().tap("选项投注").tap("分组第一球").tap("选择第一球大").tap("选择第一球8").see("共2注单");
    }

    @Test public void drawHistoryPagesFiltersAndRefreshes() {
        app.room().tap("幸运飞艇").live().tap("开奖网").see("幸运飞艇 · 开奖历史").see("来源已读取　最近更新 2026-12-16 09:58").see("当前期 20261216-120 · 已开盘")
                .see("第 1 页").see("20261216-119期　03 07 01 10 05 02 09 04 06 08").see("20261216-117期　结果冲突待核");
        app.tap("下一页").see("第 2 页").see("20261215-287期").tap("上一页").see("第 1 页");
        // Slashes fail the YYYY-MM-DD check before any query.
        app.type("来源日期 YYYY-MM-DD", "2026/12/15").tap("查询开奖").see("日期格式 YYYY-MM-DD");
        app.type("来源日期 YYYY-MM-DD", "2026-12-15").tap("查询开奖").see("20261215-288期");
        assertFalse(app.screen().contains("20261216-119期"));
        assertFalse(app.screen().contains("下一页"));
        // The call count before refreshing marks where the refresh's request lands in the server's
        // log.
        int calls = app.server.calls().size();
        app.tap("刷新开奖").see("20261215-288期");
        // The refresh repeats page 1 of the queried date.
        assertEquals("GET /api/v1/rooms/r1/games/g0/draws?page=1&date=2026-12-15", app.server.calls().get(calls));
        app.type("来源日期 YYYY-MM-DD", "2026-01-01").tap("查询开奖").see("该日期暂无可核对的开奖");
    }

    @Test public void supportShowsTheThreadAndResendsALostMessageOnce() {
        app.room().tap("客服").see("您好，这里是本房客服").type("输入消息", "你好").tap("发送").see("我　").see("你好");
        // The next support post fails with status 0, which the app reports as a timeout.
        app.server.failNext("POST /api/v1/rooms/r1/support/me", 0);
        app.type("输入消息", "再问一次").tap("发送").see("请求超时，请重试").tap("重新连接").tap("进入 520131").tap("客服").see("你好");
        // The unsent text is still in the field after reconnecting and reopening support.
        assertEquals("再问一次", app.field("输入消息"));
        app.tap("发送").see("再问一次");
        String screen = app.screen();
        // The resent message appears exactly once, so the lost post was not stored twice.
        assertTrue(screen.indexOf("再问一次") == screen.lastIndexOf("再问一次"));
    }
}
