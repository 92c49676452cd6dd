/*
 * Drives the account screens under Robolectric against the server whose data sits in WtdApi.store.
 * Each test checks the toasts, the static fields of F, the saved AccountInfo preferences and the
 * screens started. Clicks on guarded buttons go through press, so each one clears the one-second
 * guard of OnMultiClickListener. Requests the app sends are watched through a finished-listener on
 * its Volley queue.
 */
package com.example.achc.achcywapptest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.achc.achcywapptest.Activity.ChangePassWordActivity;
import com.example.achc.achcywapptest.Activity.CreateActivity;
import com.example.achc.achcywapptest.Activity.HeartbeatService;
import com.example.achc.achcywapptest.Activity.HomeActivity;
import com.example.achc.achcywapptest.Activity.loginPageActivity;
import com.android.volley.RequestQueue;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.SharedPfUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import wtdapi.Store;
import wtdapi.WtdApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs: login, registration, password change, the login page's extras, the watchdog. */
public class AccountTest extends ServerTest {

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks a button whose listener ignores a repeat within a second. */
    private static void press(Activity a, int id) {
        // Idling a second moves the clock that SystemClock.uptimeMillis reads, so this click comes
        // at least MIN_CLICK_DELAY_TIME after any earlier one and is not dropped.
        idleFor(1000);
        click(a, id);
    }

    private static String prefs(String key) {
        // Reads the same AccountInfo file the app writes; a missing key reads as an empty string.
        return SharedPfUtils.getPreferencesUtils("AccountInfo").getString(RuntimeEnvironment.getApplication(), key);
    }

    /** The URLs of the app's calls that finish from now on, until the listener is removed. */
    private static RequestQueue.RequestFinishedListener<Object> record(List<String> urls) {
        // Each finished request adds its full URL, query string included, so a test can check what
        // went into the URL.
        RequestQueue.RequestFinishedListener<Object> l = r -> urls.add(r.getUrl());
        HttpUtil.getRequestQueue(RuntimeEnvironment.getApplication()).addRequestFinishedListener(l);
        return l;
    }

    private static String sms(String mobile) throws Exception {
        // The server stores a code per mobile once the app asks for one. Waiting first keeps the
        // read from finding no entry.
        waitFor(() -> WtdApi.store.smsCodes.containsKey(mobile));
        return WtdApi.store.smsCodes.get(mobile);
    }

    @Test
    public void loginOpensHomeWithItsFiguresAndRegistersPush() throws Exception {
        loginPageActivity a = start(loginPageActivity.class);
        press(a, R.id.login);
        // An empty form is refused at once, with no wait for any request.
        assertEquals(a.getString(R.string.lp_warning1), ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_name, PHONE);
        type(a, R.id.et_pwd, "wrong");
        press(a, R.id.login);
        waitToast("手机号或密码错误");

        type(a, R.id.et_pwd, PWD);
        // A CopyOnWriteArrayList lets the waits below read the list while finished requests keep
        // adding to it.
        List<String> urls = new CopyOnWriteArrayList<>();
        RequestQueue.RequestFinishedListener<Object> l = record(urls);
        press(a, R.id.login);
        // Both fields fill only after the login answers have come back, so their being non-empty
        // marks the login work as done.
        waitFor(() -> !F.pushKkd.isEmpty() && !F.Checkmessage.isEmpty());
        HttpUtil.getRequestQueue(a).removeRequestFinishedListener(l);
        // the password goes in the body, not in the URL
        assertTrue(urls.contains("https://api.example:38830/wtdapi/mLogin"));
        Store.Account acc = WtdApi.store.account(PHONE);
        assertEquals(acc.token, F.token);
        assertEquals("张经理", F.usernname);
        assertEquals(acc.email, F.email);
        assertEquals("true", prefs("isLogin"));
        // The expected credit and entrust totals are summed from the account's customers in the
        // store and formatted with Store.money, the form the app must show.
        double klimk = 0, sauft = 0;
        for (Store.Customer c : WtdApi.store.customersOf(acc)) {
            klimk += c.p_klimk;
            sauft += c.p_sauft;
        }
        assertEquals(Store.money(klimk), F.pushKkd);
        // 已开委托 in yuan, 本月发货 in tons
        assertEquals(Store.money(sauft), F.pushYkwt);
        assertEquals(Store.money(sauft), prefs("pushYkwt"));
        // The figure is shown with exactly three decimals, for example 12.500.
        assertTrue(F.pushByfh.matches("\\d+\\.\\d{3}"));
        // Colour "0" with a days-left message marks a password that has not expired; the expired
        // account in the next test gives "1".
        assertEquals("0", F.colour);
        assertTrue(F.Checkmessage.contains("天后到期"));

        // Five idle seconds after login, the home screen has been started.
        idleFor(5000);
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // push: the client id, then the alias bound to it 12 s after login, and the page closes
        idleFor(7000);
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(PHONE, app.getSharedPreferences("getui", 0).getString("alias", null));
        assertEquals(F.sn, app.getSharedPreferences("getui", 0).getString("alias_sn", null));
        assertFalse(F.sn.isEmpty());
        assertTrue(a.isFinishing());

        // A second login page fills both fields from what the successful login saved.
        loginPageActivity again = start(loginPageActivity.class);
        assertEquals(PHONE, text(again, R.id.et_name));
        assertEquals(PWD, text(again, R.id.et_pwd));
    }

    @Test
    public void expiredPasswordIsTold() throws Exception {
        loginPageActivity a = start(loginPageActivity.class);
        // An account whose password the server holds as expired.
        type(a, R.id.et_name, "13900139000");
        type(a, R.id.et_pwd, PWD);
        press(a, R.id.login);
        waitFor(() -> F.Checkmessage.contains("已到期"));
        assertEquals("1", F.colour);
    }

    @Test
    public void registerANewAccount() throws Exception {
        CreateActivity a = start(CreateActivity.class);
        // Validation runs on the screen itself: an empty number, then a seven-digit one, each get
        // their own warning with no request.
        press(a, R.id.et_getyam);
        assertEquals(a.getString(R.string.ct_warning1), ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_phone, "1370000");
        press(a, R.id.et_getyam);
        assertEquals(a.getString(R.string.ct_warning2), ShadowToast.getTextOfLatestToast());
        String mobile = "13700000001";
        type(a, R.id.et_phone, mobile);
        press(a, R.id.et_getyam);
        waitToast("验证码已发送");
        // Once a code is sent, the button is disabled and counts down, with its text ending in
        // seconds.
        Button getCode = (Button) a.findViewById(R.id.et_getyam);
        assertFalse(getCode.isEnabled());
        assertTrue(getCode.getText().toString().endsWith("s"));

        press(a, R.id.et_rigster);
        assertEquals(a.getString(R.string.ct_warning3), ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_username, "王五");
        type(a, R.id.et_npwd, "pw7788");
        type(a, R.id.et_rnpwd, "pw7788");
        String code = sms(mobile);
        // Picks a code that surely differs from the real one: 111111 if the real code is 000000,
        // and 000000 otherwise.
        type(a, R.id.et_yzm, code.equals("000000") ? "111111" : "000000");
        press(a, R.id.et_rigster);
        waitToast("验证码错误");
        type(a, R.id.et_yzm, code);
        press(a, R.id.et_rigster);
        waitToast("注册成功");
        // the new account, with no e-mail and no customers on file, logs in
        loginPageActivity login = next(a, loginPageActivity.class);
        type(login, R.id.et_name, mobile);
        type(login, R.id.et_pwd, "pw7788");
        press(login, R.id.login);
        waitFor(() -> !F.Checkmessage.isEmpty());
        assertEquals("", F.email);
        assertEquals("", F.pushKkd);
        idleFor(5000);
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Added to the earlier idles, more than a minute has now passed since the code was sent,
        // so the countdown has ended and the button is back.
        idleFor(55000);
        assertTrue(getCode.isEnabled());
        assertEquals(a.getString(R.string.ct_warning4), getCode.getText().toString());
    }

    @Test
    public void changePasswordFromTheMineTab() throws Exception {
        String mobile = "13700000002";
        // Sets up a fresh account directly through the server: ask for a code, register with it
        // and log in. Then it puts the phone, the token and the saved password where a logged-in
        // app keeps them.
        call("/wtdapi/verifyRegistCode?mobile=" + mobile);
        call("/wtdapi/regist?mobile=" + mobile + "&password=old111&username=x&code=" + sms(mobile));
        String r = call("/wtdapi/mLogin?mobile=" + mobile + "&password=old111");
        F.phone = mobile;
        // The token is cut out of the JSON answer as the hex string after "token":. The (?s) flag
        // lets .* cross line breaks.
        F.token = r.replaceAll("(?s).*\"token\":\"([0-9a-f]+)\".*", "$1");
        SharedPfUtils.getPreferencesUtils("AccountInfo").putString(RuntimeEnvironment.getApplication(), "pwd", "old111");

        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.rb_mine);
        click(home, R.id.tv_changepwd);
        ChangePassWordActivity a = next(home, ChangePassWordActivity.class);
        assertEquals(mobile, text(a, R.id.et_phone));
        // Each warning is checked right after its press, so each is raised on the screen: first no
        // code, then no new password, then two passwords that differ.
        press(a, R.id.change);
        assertEquals(a.getString(R.string.cpw_warning1), ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_yzm, "123456");
        press(a, R.id.change);
        assertEquals(a.getString(R.string.cpw_warning2), ShadowToast.getTextOfLatestToast());
        type(a, R.id.newPassword, "new222");
        type(a, R.id.checkNewPassword, "new223");
        press(a, R.id.change);
        assertEquals(a.getString(R.string.cpw_warning3), ShadowToast.getTextOfLatestToast());

        press(a, R.id.et_getyam);
        waitToast("验证码已发送");
        type(a, R.id.et_yzm, sms(mobile));
        type(a, R.id.checkNewPassword, "new222");
        List<String> urls = new CopyOnWriteArrayList<>();
        RequestQueue.RequestFinishedListener<Object> l = record(urls);
        press(a, R.id.change);
        waitToast("密码修改成功，请重新登录");
        HttpUtil.getRequestQueue(a).removeRequestFinishedListener(l);
        // the new password and the token go in the body, not in the URL
        assertTrue(urls.contains("https://service.example:38830/wtdapi/modifypassword"));
        // the screen stays responsive while the toast shows, and leaves a second later
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
        idleFor(1000);
        assertEquals(loginPageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Afterwards the saved password reads empty. The server now answers code 0 for the old
        // password and code 1 for the new one.
        assertEquals("", prefs("pwd"));
        assertTrue(a.isFinishing());
        assertTrue(call("/wtdapi/mLogin?mobile=" + mobile + "&password=old111").contains("\"code\":0"));
        assertTrue(call("/wtdapi/mLogin?mobile=" + mobile + "&password=new222").contains("\"code\":1"));
    }

    @Test
    public void loginPageExtras() {
        loginPageActivity a = start(loginPageActivity.class);
        // The website row opens a browser view of the jtgwurl string.
        click(a, R.id.tv_jtgw);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(a.getString(R.string.jtgwurl), web.getDataString());

        click(a, R.id.tv_forgetpwd);
        AlertDialog forgot = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.dialogtitle_1), shadowOf(forgot).getTitle().toString());
        assertEquals(a.getString(R.string.dialogmessage_1), shadowOf(forgot).getMessage().toString());

        click(a, R.id.tv_lxwm);
        AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.dialogtitle_7), shadowOf(contact).getTitle().toString());
        int[] tels = {R.id.telimg01, R.id.telimg02, R.id.telimg03};
        // Each of the three phone icons starts a direct call: i = 0 dials the number ending in 01,
        // and i = 2 the one ending in 03.
        for (int i = 0; i < 3; i++) {
            ((TextView) shadowOf(contact).getView().findViewById(tels[i])).performClick();
            Intent call = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:010-0000000" + (i + 1), call.getDataString());
        }
    }

    @Test
    public void watchdogLogsOutWhenTheAccountLogsInElsewhere() throws Exception {
        login();
        HomeActivity home = start(HomeActivity.class);
        // Home starts the heartbeat service. Robolectric only records that start, so the test
        // builds the service from the same intent and runs one start command itself.
        Intent started = shadowOf(home).getNextStartedService();
        assertEquals(HeartbeatService.class.getName(), started.getComponent().getClassName());
        ServiceController<HeartbeatService> sc = Robolectric.buildService(HeartbeatService.class, started).create().startCommand(0, 1);
        ShadowToast.reset();
        // Five idle seconds of heartbeat with a valid login must end with no threads left over.
        assertLeavesNoThreads(() -> {
            idleFor(5000);
            return null;
        });
        // One real second plus one waiting round give any late answer time to land; there is still
        // no toast while this device holds the login.
        Thread.sleep(1000);
        waitFor(() -> true);
        assertEquals(0, ShadowToast.shownToastCount());

        // A login from outside the app replaces the token, so the next heartbeat finds the app's
        // token stale.
        call("/wtdapi/mLogin?mobile=" + PHONE + "&password=" + PWD);
        idleFor(5000);
        waitToast("账号在其他设备登录，请重新登录！");
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        assertEquals("false", prefs("isLogin"));
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(login);
        assertEquals(loginPageActivity.class.getName(), login.getComponent().getClassName());
        // The login page is started from the application rather than an activity, which Android
        // allows only with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
