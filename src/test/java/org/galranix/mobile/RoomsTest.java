/*
 * Tests the room list with every membership state, favourites, finding and joining rooms by
 * number, invitations, and the lobby with its notices, info pages and leaving. Calls are checked
 * in the server's log of made requests.
 */
package org.galranix.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4 to 6: the room list, finding and joining a room, the room lobby; and their rules. */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {
    @Rule public final Driver app = new Driver();

    @Test public void roomListShowsEveryStateRefreshesAndNotifies() {
        app.connect().login(Driver.USER, Driver.PASSWORD)
                .see("开放一号厅  ·  已加入").see("审核制二号厅  ·  审核中").see("邀请制三号厅  ·  审核通过")
                .see("房间关系  ·  已撤销").see("停用五号厅  ·  房间不可用").see("确认加入 660066");
        // The manual refresh must add at least one home request to the log.
        int homes = count("GET /api/v1/mobile/home");
        app.tap("刷新房间与审核状态").see("开放一号厅  ·  已加入");
        assertTrue(count("GET /api/v1/mobile/home") > homes);
        // System notices show the pending application; push is not connected.
        app.tap("系统通知").see("系统推送尚未接入").see("审核制二号厅 · 审核中");
    }

    @Test public void favouritesAreKeptPerServerAccountAndRoom() {
        app.connect().login(Driver.USER, Driver.PASSWORD).tap("收藏房间").see("★");
        // The favourites filter hides every room not starred.
        app.tap("收藏").see("开放一号厅  ·  已加入");
        assertFalse(app.screen().contains("审核制二号厅"));
        SharedPreferences pref = app.activity.getSharedPreferences("connection", Context.MODE_PRIVATE);
        // Favourites live in the "connection" preferences under favorite, origin, account and
        // room, so another account starts with none.
        assertTrue(pref.getBoolean("favorite:" + app.server.origin() + ":demo_user:r1", false));
        // The second account has no favourites; the full list shows the room unstarred.
        app.tap("退出账号").see("用户登录").login("lucky_star", "lucky-star-password").see("幸运星\nlucky_star").tap("收藏").see("暂无收藏的授权房间");
        app.tap("全部房间").see("开放一号厅  ·  已加入").see("☆");
    }

    @Test public void newPlayerFindsJoinsChatsAndAsksForCredit() {
        app.connect().tap("注册新账号").type("登录账号", "new_player").type("密码", "a-long-password").type("确认密码", "a-long-password").tap("提交注册").see("注册成功，请登录");
        app.login("new_player", "a-long-password").see("暂无已加入的房间或申请");
        // Seven digits, five digits, and a letter are all refused by the format check.
        for (String bad : new String[]{"1234567", "12345", "12a456"}) app.type("6 或 8 位数字房号", bad).tap("查询房间").see("请输入 6 或 8 位数字房号");
        // A well-formed unknown number comes back inaccessible; reconnecting restores the page.
        app.type("6 或 8 位数字房号", "999999").tap("查询房间").see("房间不可访问");
        // An 8-digit number opens an application that is then listed as pending.
        app.tap("重新连接").type("6 或 8 位数字房号", "88001234").tap("查询房间").see("房号 88001234").tap("提交入房申请").see("审核制二号厅  ·  审核中");
        app.type("6 或 8 位数字房号", "520131").tap("查询房间").see("开放一号厅").tap("加入开放房间").see("彩票大厅").see("开放一号厅\n房号 520131");
        app.tap("幸运飞艇").live().tap("输入指令").tap("大").tap("5").tap("0").tap("发送指令").see("已由服务器确认").see("大50");
        app.tap("上分").see("申请充值测试积分").type("积分数量", "300").tap("申请充值测试积分").see("充值 300 · 待审核");
    }

    @Test public void invitationIsConfirmed() {
        app.connect().login(Driver.USER, Driver.PASSWORD).tap("确认加入 660066").see("邀请制三号厅\n房号 660066").see("极速赛车");
    }

    @Test public void lobbyShowsGamesNoticesRoomPagesAndLeaves() {
        app.room().see("幸运飞艇").see("20261216-119期　03 07 01 10 05 02 09 04 06 08  · 来源已读取").see("快乐十分\n").see("来源待核 · 开封盘时间待核")
                .see("房间公告 · 今晚 23:00 起维护十分钟。");
        // The 停售彩种 entry is absent from the lobby.
        assertFalse(app.screen().contains("停售彩种"));
        app.tap("房间公告").see("实时在线").see("今晚 23:00 起维护十分钟。").see("本房仅用于测试积分，请勿线下交易。");
        app.tap("读取更早公告记录").see("已读到最早记录").tap("返回房间");
        app.tap("房间信息").see("房号 520131").see("准入方式：开放加入").tap("常见问题").see("如何上分？").see("在钱包页提交充值测试积分申请，等待审核。").tap("返回房间");
        app.tap("房间信息").tap("房间成员").see("已加入成员 2 人").tap("返回房间");
        // Leaving asks for confirmation, then returns to the profile and room list.
        app.tap("房间信息").tap("退出当前房间").see("确认退出当前房间？").tap("确定退出").see("演示玩家\ndemo_user");
        app.see("审核制二号厅");
        // The left room no longer appears in the list.
        assertFalse(app.screen().contains("开放一号厅"));
    }

    private int count(String call) {
        int n = 0;
        // Counts exact matches only, so a path with a query string is not counted.
        for (String made : app.server.calls()) if (made.equals(call)) n++;
        return n;
    }
}
