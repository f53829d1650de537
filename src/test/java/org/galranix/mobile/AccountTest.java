/*
 * Exercises MainActivity's account flows end to end through Driver: server settings, registration,
 * login, keeping the session across restarts, the stored session token and the profile page. Each
 * test gets a new server and a new activity from the Driver rule, so no account or token carries
 * from one test to the next. see and tap wait until the connecting message has gone, so each step
 * starts after the request of the step before has finished.
 */
package org.galranix.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import javax.crypto.AEADBadTagException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 to 3 and 14: server settings, register, log in, profile; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Builds the server and starts the activity before each test, then destroys and closes both
     * afterwards; tests reach the controller, activity and server through it.
     */
    @Rule public final Driver app = new Driver();

    @Test public void startsOnServerSettingsAndShowsTheManifestVersion() {
        app.see(" · 服务器设置").see("HTTPS 来源地址");
        app.room().tap("个人中心").see("个人中心").tap("检查版本");
        // Reads the latest AlertDialog, so it must run right after the tap that opens the version
        // dialog.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(" Android 1.0.0"));
    }

    @Test public void serverSettingsRefuseAPlainAddressAndSaveAnHttpsOne() {
        // A plain http address is refused with the address-or-CA message; connect() then supplies
        // the server's https origin and its CA.
        app.type("服务器地址", "http://localhost:1").tap("保存连接").see("地址或 CA 无效，请检查 HTTPS 地址及证书");
        app.connect().see(app.server.origin()).see("服务器地址已保存");
    }

    @Test public void registersAndRefusesATakenAccount() {
        app.connect().tap("注册新账号").see("注册手机账号");
        // The mismatch is reported and the form stays open, so the next step can retype both
        // passwords and submit again.
        app.type("登录账号", "new_player").type("密码", "a-long-password").type("确认密码", "another-password").tap("提交注册").see("两次密码不一致");
        app.type("确认密码", "a-long-password").type("密码", "a-long-password").tap("提交注册").see("注册成功，请登录").see("用户登录");
        // A second registration of the same name must come back as taken.
        app.tap("注册新账号").type("登录账号", "new_player").type("密码", "a-long-password").type("确认密码", "a-long-password").tap("提交注册").see("账号已被注册");
        app.tap("已有账号，去登录").login("new_player", "a-long-password").see("暂无已加入的房间或申请");
    }

    @Test public void accountAndPasswordRules() {
        app.connect();
        // Four bad pairs: a two-character name, a name with a hyphen, an 11-character password,
        // and a 129-character password.
        for (String[] bad : new String[][]{{"ab", "a-long-password"}, {"bad-name", "a-long-password"}, {"good_name", "short-pass1"}, {"good_name", "x".repeat(129)}}) {
            app.login(bad[0], bad[1]).see("请检查账号及密码长度");
        }
        // No login request reaches the server for any of them, so all four are refused inside the
        // app.
        assertFalse(app.server.calls().toString().contains("/mobile/login"));
    }

    @Test public void logsInKeepsTheSessionAndRefusesAWrongPassword() {
        app.connect().login(Driver.USER, "wrong-password-1").see("登录失败、会话过期或账号已停用");
        app.login(Driver.USER, Driver.PASSWORD).see("演示玩家\ndemo_user");
        // start() destroys and rebuilds the activity; seeing the profile again shows the session
        // outlived the restart.
        app.start().see("演示玩家\ndemo_user");
    }

    @Test public void restartOnAGameChatComesBackToThatChat() {
        app.room().tap("幸运飞艇").see("第 120 期已开盘");
        Bundle saved = new Bundle();
        app.controller.saveInstanceState(saved);
        app.controller.pause().stop().destroy();
        // The activity is rebuilt here outside Driver.start(), so Driver's controller and activity
        // fields are replaced by hand; later see and tap read app.activity.
        app.controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
        app.activity = app.controller.get();
        app.see("第 120 期已开盘").see("发送");
    }

    @Test public void theSessionIsBoundToTheOriginAndCa() throws Exception {
        app.connect().login(Driver.USER, Driver.PASSWORD).see("演示玩家\ndemo_user");
        SharedPreferences pref = app.activity.getSharedPreferences("connection", Context.MODE_PRIVATE);
        // Opens a Vault over the same "connection" preferences the app writes, and reads the token
        // under origin, newline, stored CA.
        Vault vault = new Vault(pref);
        String context = app.server.origin() + "\n" + pref.getString("ca", "");
        assertFalse(vault.get(context).isEmpty());
        // Reading under another CA must fail AES-GCM authentication; reaching the throw means the
        // token was readable and fails the test.
        try { vault.get(app.server.origin() + "\n" + "another CA"); throw new AssertionError("another CA read the token"); }
        catch (AEADBadTagException expected) {}
        // commit() writes synchronously, so the changed origin is in place before start() rebuilds
        // the activity.
        pref.edit().putString("origin", "https://localhost:1").commit();
        app.start().see("用户登录").see("https://localhost:1");
        // After the origin changed, the token under the old origin and CA reads empty.
        assertTrue(vault.get(context).isEmpty());
    }

    @Test public void profileSavesTheNicknameAndLogsOut() {
        app.connect().login(Driver.USER, Driver.PASSWORD).tap("个人中心").see("个人中心");
        // A lone space is refused like a 41-character name, so neither reaches the server.
        app.type("显示昵称", " ").tap("保存昵称").see("昵称长度应为 1–40 字符");
        app.type("显示昵称", "x".repeat(41)).tap("保存昵称").see("昵称长度应为 1–40 字符");
        app.type("显示昵称", "新昵称").tap("保存昵称").see("新昵称\n账号 demo_user");
        // The accepted name is saved with a PATCH to the profile path, as recorded by the server.
        assertTrue(app.server.calls().contains("PATCH /api/v1/mobile/profile"));
        app.tap("安全设置").see("当前会话由服务器验证，退出后需重新登录。").tap("返回个人中心").tap("退出登录").see("已安全退出").see("用户登录");
    }
}
