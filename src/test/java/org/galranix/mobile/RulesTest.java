/*
 * Checks two pieces of app logic under Robolectric. The first is Service's constructor, which must
 * accept only a bare https origin, normalise it, and reject a non-blank certificate text that does
 * not parse. The second is the GameOptions panel's bet rules. Each panel test calls panel() first.
 * That builds a real Activity and hosts a GameOptions on it, whose Actions callback records notes
 * and submitted contents in the shared lists. The test then drives the panel by finding views by
 * content description and clicking them. Results are read back from the summary row and the last
 * note.
 */
package org.galranix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Service's address checks and the options panel's amount, count and confirm rules. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void serviceTakesOnlyABareHttpsOrigin() throws Exception {
        // Each address breaks one rule: plain http, user info, a path, a query, a fragment, or
        // another scheme. The address doubles as the failure message.
        for (String bad : new String[]{"http://localhost", "https://user@host", "https://host/api", "https://host?x=1", "https://host#top", "wss://host"})
            assertThrows(bad, IllegalArgumentException.class, () -> new Service(bad, ""));
        // Unparseable addresses only have to throw; the exception type is left open.
        for (String malformed : new String[]{"https://", "https://exa mple.com"}) assertThrows(Exception.class, () -> new Service(malformed, ""));
        assertThrows(Exception.class, () -> new Service("https://host", "not a certificate"));
        // Surrounding spaces and a trailing slash are dropped, while the host's case and the port
        // are kept.
        assertEquals("https://Host:8443", new Service(" https://Host:8443/ ", "").origin);
        // Blank certificate text is accepted, unlike the non-certificate text above.
        assertEquals("https://host", new Service("https://host", "  ").origin);
    }

    /**
     * JUnit builds a new RulesTest for every test method, so each test starts with empty lists and
     * its own panel.
     */
    private final List<String> notes = new ArrayList<>(), sent = new ArrayList<>();
    private GameOptions panel;

    private GameOptions panel(String game) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        panel = new GameOptions(activity, game, new GameOptions.Actions() {
            @Override public void note(String note) { notes.add(note); }
            @Override public void back() {}
            @Override public void submit(String content) { sent.add(content); }
        });
        activity.setContentView(panel);
        return panel;
    }
    /**
     * Depth-first in child order; the first match wins. When nothing matches the result is null,
     * and tap then fails with a NullPointerException.
     */
    private View find(ViewGroup group, String description) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A missing description counts as empty text.
            if (description.contentEquals(child.getContentDescription() == null ? "" : child.getContentDescription())) return child;
            View inside = child instanceof ViewGroup ? find((ViewGroup) child, description) : null;
            if (inside != null) return inside;
        }
        return null;
    }
    private void tap(String... descriptions) { for (String description : descriptions) find(panel, description).performClick(); }
    private void amount(String value) { ((EditText) find(panel, "测试积分数量")).setText(value); }
    /** The total and the count that the panel shows. */
    private String summary() {
        // Climbs two levels up from the quick-amount-10 button and takes that container's second
        // child as the summary row. A layout change breaks this before any rule does.
        ViewGroup row = (ViewGroup) ((ViewGroup) find(panel, "快捷金额10").getParent().getParent()).getChildAt(1);
        return ((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText();
    }

    @Test public void quickBetsMultiplyChoicesByPositionsAndNeedAValidAmount() {
        panel("g0");
        // Two positions times three choices gives 6 bets, and at amount 50 the total is 6 × 50 =
        // 300.
        tap("位置冠军", "位置亚军", "选择大", "选择小", "选择单", "快捷金额50");
        assertEquals("下注总额：300 共6注单", summary());
        // Each bad amount zeroes the total but keeps the count at 6, and confirming only adds the
        // range note.
        for (String bad : new String[]{"", "0", "012", "1234567"}) {
            amount(bad);
            assertEquals("下注总额：0 共6注单", summary());
            tap("确认测试单");
            assertEquals("请选择位置和选项，并输入 1 至 999999 测试积分", notes.get(notes.size() - 1));
        }
        // 999999 passes the amount check, so the refusal here is the different note on the chosen
        // play's rules, and nothing is submitted.
        amount("999999");
        tap("确认测试单");
        assertEquals("本游戏所选玩法的指令规则待核验", notes.get(notes.size() - 1));
        assertTrue(sent.isEmpty());
    }

    @Test public void onlyAChampionBetIsSentAndItsChoicesKeepTheirOrder() {
        panel("g5");
        // With no position tapped the content is 单大 then 20: choices in tap order, then the
        // amount. This shows the champion position is already selected.
        tap("选择单", "选择大", "快捷金额20", "确认测试单");
        assertEquals(List.of("单大20"), sent);
        // Adding the runner-up position turns the play into one whose rules are refused.
        tap("位置亚军", "确认测试单");
        assertEquals("本游戏所选玩法的指令规则待核验", notes.get(notes.size() - 1));
        // Tapping both positions again toggles both off, so the selection-and-amount note returns.
        tap("位置亚军", "位置冠军", "确认测试单");
        assertEquals("请选择位置和选项，并输入 1 至 999999 测试积分", notes.get(notes.size() - 1));
    }

    @Test public void otherGroupsCountEachChoiceOnceAndSwitchingGroupsClearsThem() {
        panel("g2");
        // Tapping the group that is already open keeps its two choices, so the count is 2.
        tap("分组第一球", "选择第一球大", "选择第一球8", "分组第一球");
        assertTrue(summary().endsWith("共2注单"));
        tap("分组整合");
        assertTrue(summary().endsWith("共0注单"));
        // Here each choice counts once, with no multiplying by positions.
        tap("选择总和-龙虎和龙", "选择第五球双");
        assertTrue(summary().endsWith("共2注单"));
    }
}
