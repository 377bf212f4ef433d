package com.bridavex.jmapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;

import apistub.ApiServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Runs the app under Robolectric against the API stand-in, started once on a free loopback port;
 * the app finds it through the jmapp.server setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.ShadowPayTask.class, instrumentedPackages = "com.alipay.sdk.app")
public abstract class AppTestBase {

    /** Tests only: the Alipay stand-in answers the status a test sets here (it stays unpaid, 6001, otherwise). */
    @Implements(PayTask.class)
    public static class ShadowPayTask {
        static volatile String resultStatus = "6001";

        @Implementation
        protected String pay(String orderInfo) {
            return "resultStatus={" + resultStatus + "};memo={};result={}";
        }
    }

    protected static final ApiServer server = ApiServer.start(0);

    static {
        System.setProperty("jmapp.server", server.address());
    }

    /** Phone and password of the user that the stand-in's data seeds. */
    protected static final String PHONE = "13800138000", PASSWORD = "123456";

    /** Calls the stand-in directly (for test set-up) and returns its JSON answer. */
    protected static JSONObject post(String path, String form) throws Exception {
        return post(path, form, null);
    }

    /** The same as the token's user (none when null). */
    protected static JSONObject post(String path, String form, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.address() + "/v2/" + path).openConnection();
        if (token != null) {
            c.setRequestProperty("X-Authorization", "Bearer " + token);
        }
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return JSONObject.parseObject(scanner.useDelimiter("\\A").next());
        }
    }

    /** Signs the seeded user in and stores the account as LoginActivity does; returns the token. */
    protected static String signIn() throws Exception {
        return signIn(PHONE);
    }

    /** Signs a user (password PASSWORD) in and stores the account as LoginActivity does; returns the token. */
    protected static String signIn(String phone) throws Exception {
        JSONObject data = post("user/auth", "account=" + phone + "&password=" + PASSWORD).getJSONObject("data");
        RuntimeEnvironment.getApplication().getSharedPreferences("accounts_info", Context.MODE_PRIVATE).edit()
                .putString("token", data.getString("token")).putString("user_tel", phone)
                .putString("user_name", data.getString("user_name"))
                .putInt("expiry", data.getIntValue("expiry")).commit();
        return data.getString("token");
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive from other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
