/*
 * Drives the home screen's mine and service tabs and the settings screen under Robolectric,
 * clicking views and checking the Intent each click starts. The tab helper commits the guide flag
 * before building IndexActivity, and started empties the queue of started activities first so each
 * click is judged by what it alone started. The mine test runs once signed out and once after
 * signIn. Before the signed-in run, the stored user tel is removed, so the tel check there cannot
 * pass on what signIn saved.
 */
package com.bridavex.jmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bridavex.jmapp.activity.IndexActivity;
import com.bridavex.jmapp.activity.LoginActivity;
import com.bridavex.jmapp.activity.MobileActivity;
import com.bridavex.jmapp.activity.SystemSetActivity;
import com.bridavex.jmapp.application.LocalApplication;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The mine and service tabs and the settings page. */
public class MineTest extends AppTestBase {

    /** Opens IndexActivity (guide already seen) and picks the tab. */
    private static IndexActivity tab(int tab) {
        // commit writes synchronously, so the flag is already stored when setup reads the
        // preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("jm_app", Context.MODE_PRIVATE).edit().putString("first_open", "1").commit();
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        index.findViewById(tab).performClick();
        // Runs whatever the click posted to the main looper, so the chosen tab is in place before
        // the caller reads its views.
        shadowOf(index.getMainLooper()).idle();
        return index;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the view and returns the activity it starts, or null. */
    private static Intent started(Activity a, int id) {
        // Drains intents queued earlier, for example by setup, so the read after the click returns
        // only what this click started.
        while (shadowOf(a).getNextStartedActivity() != null) {
            continue;
        }
        a.findViewById(id).performClick();
        shadowOf(a.getMainLooper()).idle();
        // Yields null when the click started nothing, which the signed-in name row relies on.
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> type, Intent intent) {
        // Compares class names only; a null intent throws here and fails the test.
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    /** Login gate when logged out; user/info name, web and order entries and settings when logged in. */
    @Test
    public void mineTab() throws Exception {
        IndexActivity out = tab(R.id.tools_llyt_mine);
        assertEquals("点击登陆", text(out, R.id.user_login));
        // Signed out, the name, favourites and tourism order rows all lead to LoginActivity, while
        // the about row opens a page without asking for a login.
        assertOpens(LoginActivity.class, started(out, R.id.user_login));
        assertOpens(LoginActivity.class, started(out, R.id.btn_user_favorites));
        assertOpens(LoginActivity.class, started(out, R.id.btn_tourism_order));
        assertEquals("/user/about", started(out, R.id.btn_about_as).getStringExtra("url"));

        signIn();
        // With user_tel gone, the PHONE check below depends on the signed-in tab storing the tel
        // again, not on what signIn saved.
        RuntimeEnvironment.getApplication().getSharedPreferences("accounts_info", Context.MODE_PRIVATE).edit().remove("user_tel").commit();
        IndexActivity in = tab(R.id.tools_llyt_mine);
        // The user's name arrives after an asynchronous request, so the test polls rather than
        // reading it right after setup.
        waitFor(() -> "旅行者".equals(text(in, R.id.user_login)));
        assertEquals(PHONE, LocalApplication.getInstance().getUserTel());
        assertNull(started(in, R.id.user_login));
        Intent web = started(in, R.id.order_list_pay);
        assertOpens(MobileActivity.class, web);
        assertEquals("/user/order?state=1", web.getStringExtra("url"));
        // The default of true makes this fail unless the extra is present and set to false.
        assertFalse(web.getBooleanExtra("complete_url", true));
        Intent orders = started(in, R.id.btn_visa_order);
        assertOpens(MobileActivity.class, orders);
        assertEquals("/User/order/type/visa.html", orders.getStringExtra("url"));
        assertEquals("订单列表", orders.getStringExtra("title"));
        assertEquals("/User/order.html", started(in, R.id.btn_all_order).getStringExtra("url"));
        assertOpens(SystemSetActivity.class, started(in, R.id.to_system_set));
    }

    /** The service tab calls the service number. */
    @Test
    public void serviceTab() {
        IndexActivity index = tab(R.id.tools_llyt_service);
        assertEquals("客服中心", text(index, R.id.bar_title));
        Intent call = started(index, R.id.call_phone);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02000000000", call.getDataString());
    }

    /** Version label, clear cache, sign out clears the token and returns home. */
    @Test
    public void settings() throws Exception {
        signIn();
        SystemSetActivity set = Robolectric.buildActivity(SystemSetActivity.class).setup().get();
        assertEquals("设置", text(set, R.id.bar_title));
        assertEquals("版本 V1.0.0", text(set, R.id.system_version));
        // An empty file in the cache dir gives clear-cache something observable to delete.
        File cached = new File(set.getCacheDir(), "page.tmp");
        cached.createNewFile();
        // Only the click and the looper idle matter here; the returned intent is ignored.
        started(set, R.id.clear_cache);
        assertFalse(cached.exists());
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, set.findViewById(R.id.sign_out).getVisibility());
        // Sign out must both start IndexActivity and leave no user token behind.
        assertOpens(IndexActivity.class, started(set, R.id.sign_out));
        assertNull(LocalApplication.getInstance().getUserToken());
    }
}
