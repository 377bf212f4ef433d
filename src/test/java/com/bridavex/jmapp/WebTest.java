/*
 * Drives the app's web page activity and a few related pages under Robolectric, checking what each
 * page loads and which intents, preferences, dialogs and toasts follow. page() builds a
 * MobileActivity from an intent, and web() reads its WebView's shadow, which records the last
 * loaded URL, headers, data and registered script interfaces. bridge() fetches the object
 * registered for page scripts, and tests call its jumpUrl with JSON strings just as a page would.
 * When a page should be answered, sent() parses the last "javascript:receiveData(...)" URL back
 * into JSON. Tests that need an account, token or order use the base class's signIn and post and
 * OrderTest's helpers against the shared server.
 */
package com.bridavex.jmapp;

import static com.bridavex.jmapp.OrderTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bridavex.jmapp.activity.HtmlActivity;
import com.bridavex.jmapp.activity.IndexActivity;
import com.bridavex.jmapp.activity.JmPresentActivity;
import com.bridavex.jmapp.activity.LoginActivity;
import com.bridavex.jmapp.activity.MessageActivity;
import com.bridavex.jmapp.activity.MobileActivity;
import com.bridavex.jmapp.activity.PayResultActivity;
import com.bridavex.jmapp.activity.TextActivity;
import com.bridavex.jmapp.application.LocalApplication;
import com.bridavex.jmapp.http.URLImageParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The web container and its bridge, the html and text pages, the messages page. */
public class WebTest extends ListTestBase {

    /** A MOBILE_URL page loads with the bearer header; the bridge's "web" opens a page whose "response" comes back to it. */
    @Test
    public void webPageLoadsWithTokenAndBridgeOpensPages() throws Exception {
        // The returned token is the one the page must send as its bearer header.
        String token = signIn();
        // With complete_url false the url is a path, and the next assertion shows the page
        // resolving it against the mobile site.
        MobileActivity a = page(new Intent().putExtra("url", "/user/info").putExtra("complete_url", false));
        ShadowWebView web = web(a);
        assertEquals("https://m.travelapp.example/user/info", web.getLastLoadedUrl());
        assertEquals("Bearer " + token, web.getLastAdditionalHttpHeaders().get("X-Authorization"));
        // The user agent keeps the WebView's default and gains an app marker, so only the marker
        // is checked.
        assertTrue(((WebView) a.findViewById(R.id.web_view)).getSettings().getUserAgentString().contains("; BridavexApp/"));

        // A "web" call with request "request" starts a child page instead of loading the url in
        // this one.
        bridge(a).jumpUrl("{\"type\":\"web\",\"url\":\"https://m.travelapp.example/a\",\"is_open_url\":true,\"request\":\"request\",\"json\":\"{}\"}");
        Intent open = shadowOf(a).getNextStartedActivity();
        // The child's json extra carries toJavascript true, marking it as a page whose answer must
        // go back to its opener.
        assertTrue(JSONObject.parseObject(open.getStringExtra("json")).getBooleanValue("toJavascript"));
        // Building the child from the very intent gives it the extras the bridge set.
        MobileActivity child = page(open);
        assertEquals("https://m.travelapp.example/a", web(child).getLastLoadedUrl());
        // In the child, request "response" finishes the page and sets its result from json,
        // instead of opening url b.
        bridge(child).jumpUrl("{\"url\":\"https://m.travelapp.example/b\",\"is_open_url\":true,\"request\":\"response\",\"json\":\"{\\\"k\\\":2}\"}");
        assertTrue(child.isFinishing());
        // Robolectric does not pass results between activities built on their own, so the child's
        // result code and intent are handed to the opener here.
        shadowOf(a).receiveResult(open, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // The opener forwards the child's json to its page, so receiveData gets {"k":2}.
        assertEquals(2, sent(a).getIntValue("k"));
    }

    /** Bridge calls: order asks for a login, token signs in, then order, service, user, share, payment and finish act. */
    @Test
    public void bridgeCallsAct() throws Exception {
        MobileActivity a = page(new Intent().putExtra("url", "/user/info").putExtra("complete_url", false));
        MobileActivity bridge = bridge(a);
        // Nobody is signed in yet, so "order" opens the login page rather than the order list.
        bridge.jumpUrl("{\"type\":\"order\"}");
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        String phone = OrderTest.register();
        // The server's user/auth answer holds the token and its expiry in epoch seconds, both
        // passed on as the page would.
        JSONObject user = post("user/auth", "account=" + phone + "&password=" + PASSWORD).getJSONObject("data");
        bridge.jumpUrl("{\"type\":\"token\",\"token\":\"" + user.getString("token") + "\",\"phone\":\"" + phone
                + "\",\"expiry\":" + user.getIntValue("expiry") + "}");
        // A "token" call must store the token in the accounts preferences and in the application
        // object alike.
        assertEquals(user.getString("token"), RuntimeEnvironment.getApplication()
                .getSharedPreferences("accounts_info", Context.MODE_PRIVATE).getString("token", null));
        assertEquals(user.getString("token"), LocalApplication.getInstance().getUserToken());
        // Now signed in, the same "order" call opens the order list path.
        bridge.jumpUrl("{\"type\":\"order\"}");
        assertEquals("/User/order.html", shadowOf(a).getNextStartedActivity().getStringExtra("url"));

        bridge.jumpUrl("{\"type\":\"service\"}");
        // "service" shows a dialog; its call button starts a dial intent for the service number.
        ShadowDialog.getLatestDialog().findViewById(R.id.call_phone).performClick();
        assertEquals("tel:02000000000", shadowOf(a).getNextStartedActivity().getDataString());
        bridge.jumpUrl("{\"type\":\"user\"}");
        assertEquals(IndexActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // "user" returns to the index page and stores tab index 3 as the one to show.
        assertEquals(3, a.getSharedPreferences("mutual", 0).getInt("default_index_fragment", 0));
        // Counting toasts before and after catches any toast the "share" call might raise.
        int toasts = ShadowToast.shownToastCount();
        bridge.jumpUrl("{\"type\":\"share\",\"json\":\"{\\\"title\\\":\\\"T\\\",\\\"url\\\":\\\"https://m.travelapp.example/a\\\"}\"}");
        assertEquals(toasts, ShadowToast.shownToastCount());

        String id = OrderTest.order(user.getString("token"), 1006);
        // The static pay result is set before paying and put back in finally, so a failed wait
        // cannot leak it into later tests.
        ShadowPayTask.resultStatus = "9000";
        try {
            bridge.jumpUrl("{\"type\":\"payment\",\"json\":\"{\\\"payment_type\\\":\\\"alipay\\\",\\\"order_id\\\":" + id + "}\"}");
            // Peeking leaves the started intent in place for getNextStartedActivity below.
            waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        } finally {
            ShadowPayTask.resultStatus = "6001";
        }
        Intent result = shadowOf(a).getNextStartedActivity();
        assertEquals(PayResultActivity.class.getName(), result.getComponent().getClassName());
        // The pay result status reaches the result page unchanged.
        assertEquals("9000", result.getStringExtra("result_status"));
        bridge.jumpUrl("{\"type\":\"finish\"}");
        assertTrue(a.isFinishing());
    }

    /** The bridge's "login" opens the login page, and after a login the page is sent the new token. */
    @Test
    public void bridgeLoginSendsNewToken() {
        MobileActivity a = page(new Intent().putExtra("url", "/user/info").putExtra("complete_url", false));
        // Without a sign-in the first load carries no bearer header.
        assertFalse(web(a).getLastAdditionalHttpHeaders().containsKey("X-Authorization"));
        bridge(a).jumpUrl("{\"type\":\"login\"}");
        Intent login = shadowOf(a).getNextStartedActivity();
        // Building the login page from the page's intent keeps whatever extras the bridge set for
        // it.
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) l.findViewById(R.id.user_name)).setText(PHONE);
        ((EditText) l.findViewById(R.id.user_pass)).setText(PASSWORD);
        l.findViewById(R.id.login_submit).performClick();
        // The login request completes later, so the test waits until the login page finishes.
        waitFor(l::isFinishing);
        // The login result is handed back by hand, as in the first test.
        shadowOf(a).receiveResult(login, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
        // After a login the page is told "login" with the token the application now holds.
        JSONObject sent = sent(a);
        assertEquals("login", sent.getString("type"));
        assertNotNull(sent.getString("userToken"));
        assertEquals(LocalApplication.getInstance().getUserToken(), sent.getString("userToken"));
        // The page now counts as signed in, so "order" opens the order list, not the login page.
        bridge(a).jumpUrl("{\"type\":\"order\"}");
        assertEquals("/User/order.html", shadowOf(a).getNextStartedActivity().getStringExtra("url"));
    }

    /** An outside page loads as given but gets neither the token nor the bridge, links to it or to the own site over http carry no token, a tel link is skipped. */
    @Test
    public void outsidePagesGetNoTokenOrBridge() throws Exception {
        String token = signIn();
        // A full outside URL is given without complete_url and loads unchanged.
        MobileActivity a = page(new Intent().putExtra("url", "https://outside.example/a"));
        assertEquals("https://outside.example/a", web(a).getLastLoadedUrl());
        assertFalse(web(a).getLastAdditionalHttpHeaders().containsKey("X-Authorization"));
        // The bridge object is reached directly, as an outside page script would; its token call
        // must leave the stored token as signIn left it.
        bridge(a).jumpUrl("{\"type\":\"token\",\"token\":\"other\"}");
        assertEquals(token, a.getSharedPreferences("accounts_info", 0).getString("token", null));
        // Returning true means the WebView itself does not load the tel link.
        assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(a.findViewById(R.id.web_view), "tel:02000000000"));

        MobileActivity own = page(new Intent().putExtra("url", "/user/info").putExtra("complete_url", false).putExtra("is_open_url", true));
        // The own page's client loads an outside link itself, which is why the shadow records it,
        // but without the bearer header.
        web(own).getWebViewClient().shouldOverrideUrlLoading(own.findViewById(R.id.web_view), "https://outside.example/b");
        assertEquals("https://outside.example/b", web(own).getLastLoadedUrl());
        assertFalse(web(own).getLastAdditionalHttpHeaders().containsKey("X-Authorization"));
        // Even the own site over plain http gets no header; only the https link below carries the
        // token.
        web(own).getWebViewClient().shouldOverrideUrlLoading(own.findViewById(R.id.web_view), "http://m.travelapp.example/c");
        assertFalse(web(own).getLastAdditionalHttpHeaders().containsKey("X-Authorization"));
        web(own).getWebViewClient().shouldOverrideUrlLoading(own.findViewById(R.id.web_view), "https://m.travelapp.example/c");
        assertEquals("Bearer " + token, web(own).getLastAdditionalHttpHeaders().get("X-Authorization"));
    }

    /** WeChat pay from a page opened without a type reaches the WeChat check; a failed order request closes the progress dialog. */
    @Test
    public void paymentFromPageWithoutType() throws Exception {
        String id = OrderTest.order(signIn(), 1006);
        // The intent has no type extra; payment must still work from such a page.
        MobileActivity a = page(new Intent().putExtra("url", "/User/order.html").putExtra("complete_url", false));
        String pay = "{\"type\":\"payment\",\"json\":\"{\\\"payment_type\\\":\\\"wxpay\\\",\\\"order_id\\\":" + id + "}\"}";
        bridge(a).jumpUrl(pay);
        settle();
        // Without the payment app installed, a wxpay call ends in this toast.
        assertEquals("请先安装微信或选用其他支付方式", ShadowToast.getTextOfLatestToast());
        // Added to the base class's failing list so that this payment's order request fails.
        failing.add("order/");
        bridge(a).jumpUrl(pay);
        settle();
        // After the failure the progress dialog must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The fixed page loads its url under its title; HtmlActivity shows a caller's html text and closes on return. */
    @Test
    public void htmlPagesShowUrlOrText() {
        // Built with no extras, this page shows a fixed title and URL.
        JmPresentActivity fixed = Robolectric.buildActivity(JmPresentActivity.class).setup().get();
        assertEquals("示例旅行", text(fixed.getWindow().getDecorView(), R.id.bar_title));
        assertEquals("http://m.travel-app.example/about", web(fixed).getLastLoadedUrl());
        // data_type "data" makes the page load html_content as data, which the shadow records as
        // the last loaded data rather than a URL.
        HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, new Intent().putExtra("bar_title", "须知")
                .putExtra("data_type", "data").putExtra("html_content", "<p>须知</p>")).setup().get();
        assertEquals("须知", text(html.getWindow().getDecorView(), R.id.bar_title));
        assertEquals("<p>须知</p>", web(html).getLastLoadData().data);
        html.findViewById(R.id.bar_return).performClick();
        assertTrue(html.isFinishing());
    }

    /** The text page shows the title and text it is given, each of several html images in its own place, and closes on return. */
    @Test
    public void textPageShowsTitleAndText() {
        TextActivity a = Robolectric.buildActivity(TextActivity.class, new Intent().putExtra("bar_title", "说明")
                .putExtra("text_content", "退改规则")).setup().get();
        assertEquals("说明", text(a.getWindow().getDecorView(), R.id.bar_title));
        assertEquals("退改规则", text(a.getWindow().getDecorView(), R.id.text_content));
        TextView content = a.findViewById(R.id.text_content);
        // Each img tag gets its own drawable from URLImageParser, fetched from the server's image
        // path.
        Spanned html = Html.fromHtml("<img src=\"" + server.address() + "/images/a.png\"><img src=\"" + server.address()
                + "/images/b.png\">", new URLImageParser(a, content), null);
        // The text is set before waiting so the parser has a view to refresh once images arrive.
        content.setText(html);
        // One ImageSpan per img tag, in tag order.
        ImageSpan[] images = html.getSpans(0, html.length(), ImageSpan.class);
        // A drawable's bounds get a height only once its image has loaded; both are waited for, so
        // one loaded image cannot pass for the other.
        waitFor(() -> images[0].getDrawable().getBounds().height() > 0 && images[1].getDrawable().getBounds().height() > 0);
        a.findViewById(R.id.bar_return).performClick();
        assertTrue(a.isFinishing());
    }

    /** The Mine tab's message icon opens the messages page. */
    @Test
    public void mineMessageIconOpensMessages() {
        // commit writes the preferences at once, before the activity reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("jm_app", 0).edit().putString("first_open", "1").commit();
        // Tab index 3 is the same one the bridge's "user" call stores.
        RuntimeEnvironment.getApplication().getSharedPreferences("mutual", 0).edit().putInt("default_index_fragment", 3).commit();
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // Running the main looper lets posted work finish, so the tab's views exist before the
        // click.
        shadowOf(Looper.getMainLooper()).idle();
        index.findViewById(R.id.user_message).performClick();
        Intent next = shadowOf(index).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
        Activity m = Robolectric.buildActivity(MessageActivity.class, next).setup().get();
        // The first child of the content view is the page layout; its second child holds the
        // empty-list text checked next.
        ViewGroup page = (ViewGroup) ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("暂无消息", ((TextView) page.getChildAt(1)).getText().toString());
    }

    private static MobileActivity page(Intent intent) {
        // setup() takes the activity through create, start and resume, so the web view has loaded
        // by the time it returns.
        return Robolectric.buildActivity(MobileActivity.class, intent).setup().get();
    }

    private static ShadowWebView web(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.web_view));
    }

    /** The page's bridge object, as the page sees it. */
    private static MobileActivity bridge(MobileActivity a) {
        // The activity registers itself under this name, so the bridge is the same MobileActivity.
        return (MobileActivity) web(a).getJavascriptInterface("bridavexApp");
    }

    /** The JSON last sent to the page's receiveData. */
    private static JSONObject sent(MobileActivity a) {
        String js = web(a).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:receiveData("));
        // "javascript:receiveData(" is 23 characters and the last one is ")", so
        // "javascript:receiveData({\"k\":2})" yields {"k":2}.
        return JSONObject.parseObject(js.substring(23, js.length() - 1));
    }
}
