/*
 * Runs wallet flows end to end through Driver, a JUnit rule holding the app and a server. Each
 * step chains a tap, type or pick with see, which expects that text on screen. assertFalse on
 * screen() proves a text is absent. The expected figures rest on the account data the server is
 * loaded with.
 */
package org.galranix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 12 and 13: the test-credit wallet and its records. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    @Rule public final Driver app = new Driver();

    @Test public void walletShowsFundsAndFilesRequests() {
        // The figures must agree: gross 180 less refunds 20 gives effective 160, and with nothing
        // pending nothing is frozen.
        app.room().tap("测试积分").see("账面积分　1457\n累计输赢　19").see("余额 1457  ·  待审冻结 0").see("毛受理 180 · 撤单退款 20 · 有效受理 160")
                .see("提现 200 · 已驳回").see("充值 1000 · 已批准");
        // Zero, one above the limit and a leading zero all get the 1 to 1000000 note.
        for (String bad : new String[]{"0", "1000001", "012"}) app.type("积分数量", bad).tap("申请充值测试积分").see("输入 1 至 1000000 的整数");
        app.type("积分数量", "300").tap("申请充值测试积分").see("充值 300 · 待审核");
        app.type("积分数量", "100").tap("申请提现测试积分").see("提现 100 · 待审核").see("待审冻结 100");
        // 1400 exceeds 1457 − 100 frozen = 1357, so it is refused. After refreshing, only the 100
        // withdrawal is listed.
        app.type("积分数量", "1400").tap("申请提现测试积分").see("余额不足或申请冲突，请核对历史").tap("查看余额").see("提现 100 · 待审核");
        assertFalse(app.screen().contains("提现 1400"));
    }

    @Test public void gameWalletTabsOfferOneDirectionEach() {
        // Each game tab offers one direction only: 上分 shows just the credit button and 下分 just the
        // debit one, also after returning to the room.
        app.room().tap("幸运飞艇").live().tap("输入指令").tap("上分").see("申请充值测试积分");
        assertFalse(app.screen().contains("申请提现测试积分"));
        app.tap("下分").see("申请提现测试积分");
        assertFalse(app.screen().contains("申请充值测试积分"));
        app.tap("返回房间").tap("上分").see("申请充值测试积分");
        assertFalse(app.screen().contains("申请提现测试积分"));
    }

    @Test public void aRequestWhoseReplyWasLostIsResentWithItsRequestId() {
        app.room().tap("测试积分").see("余额 1457");
        // Status 0 lets the next wallet POST take effect but loses its reply, so the app cannot
        // know the outcome.
        app.server.failNext("POST /api/v1/rooms/r1/test-wallet", 0);
        // After reconnecting, the app keeps the unconfirmed request and hides the credit button
        // until it is checked.
        app.type("积分数量", "250").tap("申请充值测试积分").see("请求超时，请重试").tap("重新连接").tap("进入 520131").tap("测试积分").see("等待确认：充值 250");
        assertFalse(app.screen().contains("申请充值测试积分"));
        app.tap("核对上次提交").see("充值 250 · 待审核").see("申请充值测试积分");
        String screen = app.screen();
        // Equal first and last positions mean 充值 250 appears once: the resend carried the same
        // request id and filed nothing new.
        assertEquals(screen.indexOf("充值 250"), screen.lastIndexOf("充值 250"));
    }

    @Test public void recordsAreFilteredAndPaged() {
        // The first orders page shows no previous button.
        app.room().tap("测试积分").tap("游戏记录").see("极速赛车 · 已结算").see("冠军 · 大 · 每项 50 积分").see("受理赔率 v3 · 大 1.98").see("结算返还 99 · 净输赢 +49")
                .see("撤单退款 20").see("结算冲正 -19.8").see("订单 o7");
        assertFalse(app.screen().contains("上一页"));
        app.tap("下一页").see("期号未记录").see("赔率快照：未记录").see("第一球 · 8 · 每项 10 积分");
        assertFalse(app.screen().contains("下一页"));
        app.tap("上一页").see("订单 o7").tap("筛选状态").pick("已撤单").see("撤单退款 20");
        assertFalse(app.screen().contains("订单 o7"));
        // Filters combine: cancelled plus 幸运飞艇 matches nothing, and resetting the state keeps the
        // game filter, so 极速赛车 rows stay hidden.
        app.tap("筛选彩种").pick("幸运飞艇").see("暂无符合条件的记录").tap("筛选状态").pick("全部状态").see("幸运飞艇 · 已受理");
        assertFalse(app.screen().contains("极速赛车 ·"));
        app.tap("返回钱包").tap("申请记录").see("上分 1000 · 已批准").see("申请编号 q1").tap("筛选状态").pick("已驳回").see("下分 200 · 已驳回");
        assertFalse(app.screen().contains("上分 1000"));
        app.tap("返回钱包").tap("积分账变").see("代理返佣入账　+5 测试积分").see("回水明细 12-15 有效受理 300 × 1%").see("游戏扣分　-50 测试积分").see("极速赛车");
        app.tap("下一页").see("上分到账　+1000 测试积分").tap("筛选类型").pick("下分扣除").see("下分扣除　-100 测试积分");
        assertFalse(app.screen().contains("上分到账"));
    }
}
