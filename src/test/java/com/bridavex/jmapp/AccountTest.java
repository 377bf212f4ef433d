/*
 * Drives the account screens under Robolectric against the ApiServer that AppTestBase starts: each
 * test launches an activity, fills its fields by view id, clicks, then idles or polls the main
 * looper until the HTTP answer has been handled. Flows that cross screens are wired by hand. The
 * intent a screen started for result launches the next screen, and that screen's result code and
 * intent go back through receiveResult. SMS codes are read from the server's log, not from the UI.
 * New phone numbers come from one shared counter, so register and reset tests never reuse the
 * seeded account or each other's numbers.
 */
package com.bridavex.jmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.bridavex.jmapp.activity.LoginActivity;
import com.bridavex.jmapp.activity.RegisterActivity;
import com.bridavex.jmapp.activity.ResetPassActivity;
import com.bridavex.jmapp.activity.SubmitNewPassctivity;
import com.bridavex.jmapp.activity.SystemSetActivity;
import com.bridavex.jmapp.application.LocalApplication;
import com.bridavex.jmapp.http.AsyncHttpPost;
import com.bridavex.jmapp.util.JDateKit;
import com.bridavex.jmapp.util.JStringKit;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Login, register and password reset and the rules they rest on. */
public class AccountTest extends AppTestBase {

    /**
     * Seeds an 11-digit number in the 137 range: the offset is below 90000000, so 13700000000 plus
     * it stays 11 digits and passes isPhone. Starting from the clock makes runs differ, and
     * incrementAndGet gives each caller its own number.
     */
    private static final AtomicLong PHONES = new AtomicLong(13700000000L + System.nanoTime() % 90000000L);

    /**
     * setup() runs the activity through create, start and resume, so its views and listeners exist
     * before a test touches them.
     */
    private static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void fill(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Idling the main looper after the click runs whatever the click posted, such as dialogs,
     * toasts or countdown ticks, before the caller asserts.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(a.getMainLooper()).idle();
    }

    /** Clicks send_verify_sms, waits for the countdown and returns the code from the stand-in's log. */
    private static String smsCode(Activity a, String phone) {
        click(a, R.id.send_verify_sms);
        // The button label changes to the countdown text only once the server has accepted the
        // request, so a code is in the log by then.
        waitFor(() -> text(a, R.id.send_verify_sms).endsWith("秒后重发"));
        return server.lastSms(phone);
    }

    private static void logIn(LoginActivity login, String pass) {
        fill(login, R.id.user_pass, pass);
        click(login, R.id.login_submit);
    }

    /**
     * Each given toast must have been shown. No dialog may appear and the activity must stay open,
     * which is how a check that sent nothing shows itself. Toasts are reset so the next call
     * starts from none.
     */
    private static void assertRefused(Activity a, int button, String... toasts) {
        click(a, button);
        for (String t : toasts) {
            assertTrue(t, ShadowToast.showedToast(t));
        }
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(a.isFinishing());
        ShadowToast.reset();
    }

    /** user/auth, token and expiry saved in accounts_info, read back by getUserToken. */
    @Test
    public void login() {
        // A null intent launches the login screen as a fresh start, with no phone handed over.
        LoginActivity login = launch(LoginActivity.class, null);
        fill(login, R.id.user_name, PHONE);
        logIn(login, PASSWORD);
        // The reply arrives on another thread, so polling is needed. Login finishes with result
        // code 200 and the token in the userToken extra.
        waitFor(login::isFinishing);
        assertEquals(200, shadowOf(login).getResultCode());
        String token = shadowOf(login).getResultIntent().getStringExtra("userToken");
        SharedPreferences prefs = login.getSharedPreferences("accounts_info", Context.MODE_PRIVATE);
        assertEquals(token, prefs.getString("token", null));
        assertEquals(PHONE, prefs.getString("user_tel", null));
        // The stored expiry must lie more than an hour (3600 of getCurrentTime's units) past now.
        assertTrue(prefs.getInt("expiry", 0) > JDateKit.getCurrentTime() + 3600);
        // Clearing the cached token forces getUserToken to read accounts_info again, so the
        // assertion proves the stored copy, not the in-memory one.
        LocalApplication.getInstance().setUserToken(null);
        assertEquals(token, LocalApplication.getInstance().getUserToken());
        assertEquals("旅行者", LocalApplication.getInstance().getUserName());
    }

    /** AsyncHttpPost's login check reports a reply without braces or without a result as a failure (what -1). */
    @Test
    public void loginCheckUnreadableReply() {
        // Two replies, one per loginCheck call. The first, "ok", has no braces. The second parses
        // but has no result. A third call would exhaust the iterator.
        Iterator<String> replies = Arrays.asList("ok", "{\"code\":1}").iterator();
        // Replaces the shared HttpUtils with one that answers at once on the calling thread with
        // the next reply, so no network is involved.
        LocalApplication.getInstance().httpUtils = new HttpUtils() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> void send(HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
                callBack.onSuccess(new ResponseInfo<>((T) replies.next()));
            }
        };
        List<Integer> whats = new ArrayList<>();
        // Messages go to the main looper, so nothing is recorded until it is idled below.
        AsyncHttpPost post = new AsyncHttpPost(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                whats.add(msg.what);
            }
        });
        post.loginCheck();
        post.loginCheck();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(-1, -1), whats);
    }

    /** Sign-up code with the countdown, user/sign_up, phone back on the login form, then login. */
    @Test
    public void register() {
        String phone = String.valueOf(PHONES.incrementAndGet());
        LoginActivity login = launch(LoginActivity.class, null);
        click(login, R.id.register);
        // The intent login started for result is reused to launch the register screen, so its
        // result can be routed back by the same request.
        Intent toRegister = shadowOf(login).getNextStartedActivityForResult().intent;
        RegisterActivity reg = launch(RegisterActivity.class, toRegister);
        fill(reg, R.id.user_phone, phone);
        String code = smsCode(reg, phone);
        // A second tap while the countdown runs must be refused with the "too frequent" toast, not
        // send another code.
        click(reg, R.id.send_verify_sms);
        assertEquals("验证码发送过于频繁，请1分钟后重试", ShadowToast.getTextOfLatestToast());
        // Advancing 61 seconds of looper time runs the countdown past its one minute, after which
        // the button offers to resend.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals("重发验证码", text(reg, R.id.send_verify_sms));
        fill(reg, R.id.verify_code, code);
        fill(reg, R.id.user_pass, "secret1");
        fill(reg, R.id.confirm_pass, "secret1");
        click(reg, R.id.register_submit);
        waitFor(reg::isFinishing);
        assertEquals("注册成功，请登陆", ShadowToast.getTextOfLatestToast());
        // Handing register's result back to login is what fills the login form with the new phone.
        shadowOf(login).receiveResult(toRegister, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        assertEquals(phone, text(login, R.id.user_name));
        logIn(login, "secret1");
        waitFor(login::isFinishing);
        assertEquals(200, shadowOf(login).getResultCode());
    }

    /** Forget code, user/forget, new password, phone back on the login form; old password refused. */
    @Test
    public void resetPassword() throws Exception {
        String phone = String.valueOf(PHONES.incrementAndGet());
        // The account is created straight on the server, so only the reset path goes through the
        // UI.
        post("user/verify_sms", "type=sign&phone=" + phone);
        post("user/sign_up", "phone=" + phone + "&password=oldpass&verify_code=" + server.lastSms(phone));
        LoginActivity login = launch(LoginActivity.class, null);
        fill(login, R.id.user_name, phone);
        click(login, R.id.reset_pass);
        Intent toReset = shadowOf(login).getNextStartedActivityForResult().intent;
        ResetPassActivity reset = launch(ResetPassActivity.class, toReset);
        // The reset screen is prefilled with the phone typed on the login form.
        assertEquals(phone, text(reset, R.id.user_phone));
        fill(reset, R.id.verify_code, smsCode(reset, phone));
        click(reset, R.id.next_submit);
        waitFor(() -> shadowOf(reset).peekNextStartedActivityForResult() != null);
        IntentForResult toSubmit = shadowOf(reset).getNextStartedActivityForResult();
        assertEquals(SubmitNewPassctivity.class.getName(), toSubmit.intent.getComponent().getClassName());
        SubmitNewPassctivity submit = launch(SubmitNewPassctivity.class, toSubmit.intent);
        fill(submit, R.id.user_pass, "newpass");
        fill(submit, R.id.confirm_pass, "newpass");
        click(submit, R.id.pass_submit);
        waitFor(submit::isFinishing);
        // The new-password result goes back to the reset screen, which closes at once. Its own
        // result then goes back to login.
        shadowOf(reset).receiveResult(toSubmit.intent, shadowOf(submit).getResultCode(), shadowOf(submit).getResultIntent());
        assertTrue(reset.isFinishing());
        shadowOf(login).receiveResult(toReset, shadowOf(reset).getResultCode(), shadowOf(reset).getResultIntent());
        assertEquals(phone, text(login, R.id.user_name));
        // The old password is refused with the wrong-account toast and the screen stays open. Only
        // the new one logs in.
        logIn(login, "oldpass");
        waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        logIn(login, "newpass");
        waitFor(login::isFinishing);
        assertEquals(200, shadowOf(login).getResultCode());
    }

    /** The form checks of login, register, reset and new password: each shows its toast and sends nothing. */
    @Test
    public void formChecks() {
        LoginActivity login = launch(LoginActivity.class, null);
        // An empty user name is refused first. Passwords are then bounded at 4 to 20 characters:
        // "123" (3) and a 21-digit string both fail.
        assertRefused(login, R.id.login_submit, "请输入正确的用户名");
        fill(login, R.id.user_name, PHONE);
        fill(login, R.id.user_pass, "123");
        assertRefused(login, R.id.login_submit, "密码长度应是4-20位字符之间");
        fill(login, R.id.user_pass, "123456789012345678901");
        assertRefused(login, R.id.login_submit, "密码长度应是4-20位字符之间");

        RegisterActivity reg = launch(RegisterActivity.class, null);
        // Ten digits fails the phone rule, and no code may reach the server's log.
        fill(reg, R.id.user_phone, "1380013800");
        assertRefused(reg, R.id.send_verify_sms, "请填写正确的手机号码");
        assertNull(server.lastSms("1380013800"));
        fill(reg, R.id.user_pass, "abc");
        // With a bad phone, a 3-character password and no code, all three toasts appear, so
        // register reports every failed check from one tap.
        assertRefused(reg, R.id.register_submit, "请填写正确的手机号码", "密码长度应是4-20位字符之间", "请输入验证码");
        fill(reg, R.id.user_phone, "13911112222");
        fill(reg, R.id.verify_code, "123456");
        fill(reg, R.id.user_pass, "abcd");
        // Everything else is valid here, so only the mismatch between abcd and abce is left to
        // refuse.
        fill(reg, R.id.confirm_pass, "abce");
        assertRefused(reg, R.id.register_submit, "两次输入的密码不一致");

        ResetPassActivity reset = launch(ResetPassActivity.class, null);
        // Reset refuses a number with a letter, then a valid number without a code.
        fill(reset, R.id.user_phone, "2380013800a");
        assertRefused(reset, R.id.next_submit, "请填写正确的手机号码");
        fill(reset, R.id.user_phone, PHONE);
        assertRefused(reset, R.id.next_submit, "请输入验证码");

        SubmitNewPassctivity submit = launch(SubmitNewPassctivity.class, null);
        // The new-password screen checks emptiness, then length, then that the confirmation (""
        // here) matches.
        assertRefused(submit, R.id.pass_submit, "请输入用户密码");
        fill(submit, R.id.user_pass, "abc");
        assertRefused(submit, R.id.pass_submit, "密码长度应是4-20位字符之间");
        fill(submit, R.id.user_pass, "abcd");
        assertRefused(submit, R.id.pass_submit, "两次输入的密码不一致");
    }

    /** The server's refusals (taken number, wrong code) are shown as its message and the page stays. */
    @Test
    public void serverRefusals() {
        RegisterActivity reg = launch(RegisterActivity.class, null);
        fill(reg, R.id.user_phone, PHONE);
        // PHONE is the seeded account, so the server refuses the code. The button keeps its first
        // label because no countdown starts.
        click(reg, R.id.send_verify_sms);
        waitFor(() -> "该手机号码已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("获取验证码", text(reg, R.id.send_verify_sms));
        fill(reg, R.id.user_phone, String.valueOf(PHONES.incrementAndGet()));
        // A fresh number with a code the server never sent: the server's refusal is shown and
        // registration stays open.
        fill(reg, R.id.verify_code, "000000");
        fill(reg, R.id.user_pass, "abcd");
        fill(reg, R.id.confirm_pass, "abcd");
        click(reg, R.id.register_submit);
        waitFor(() -> "验证码错误或已失效".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reg.isFinishing());

        ShadowToast.reset();
        ResetPassActivity reset = launch(ResetPassActivity.class, null);
        fill(reset, R.id.user_phone, PHONE);
        fill(reset, R.id.verify_code, "000000");
        click(reset, R.id.next_submit);
        waitFor(() -> "验证码错误或已失效".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code on the reset screen must not open the new-password screen.
        assertNull(shadowOf(reset).getNextStartedActivityForResult());
    }

    /** An expired account reads as logged out: getUserToken is null and settings hide sign out. */
    @Test
    public void tokenExpiry() throws Exception {
        signIn();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("accounts_info", Context.MODE_PRIVATE);
        // An expiry one unit in the past makes the stored account count as logged out, though the
        // token is still saved.
        prefs.edit().putInt("expiry", JDateKit.getCurrentTime() - 1).commit();
        assertNull(LocalApplication.getInstance().getUserToken());
        assertNull(LocalApplication.getInstance().getUserTel());
        SystemSetActivity set = launch(SystemSetActivity.class, null);
        // The settings screen reads the same state, so sign out is hidden.
        assertEquals(View.GONE, set.findViewById(R.id.sign_out).getVisibility());
    }

    /** JStringKit's phone and ID-card checks. */
    @Test
    public void phoneAndIdChecks() {
        assertTrue(JStringKit.isPhone("13800138000"));
        // Each fails for one reason: null, empty, 10 digits, 12 digits, a leading 2, or a letter.
        for (String bad : new String[]{null, "", "1380013800", "138001380001", "23800138000", "1380013800a"}) {
            assertFalse(bad, JStringKit.isPhone(bad));
            assertTrue(bad, JStringKit.notPhone(bad));
        }
        assertFalse(JStringKit.notPhone("13800138000"));
        // Accepted IDs are 15 digits, or 18 characters whose last is a digit or an X in either
        // case.
        for (String id : new String[]{"110101800101001", "11010119800101001X", "11010119800101001x", "110101198001010012"}) {
            assertTrue(id, JStringKit.isIdCard(id));
        }
        // Refused IDs: 17 and 19 characters, an X that is not last, and 16 digits.
        for (String bad : new String[]{null, "11010119800101001", "1101011980010100123", "11010119800101X012", "1101018001010011"}) {
            assertFalse(bad, JStringKit.isIdCard(bad));
        }
    }
}
