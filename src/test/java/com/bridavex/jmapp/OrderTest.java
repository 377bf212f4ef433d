/*
 * Exercises the order list, the order detail and the way into payment against the server at
 * server.address(). Each test registers fresh users with random phones, signs them in and places
 * orders through form posts before building activities. loaded and restarted wait on the list
 * fragment's loading view. ids reads OrderItem ids without the footer. scroll reports the end
 * through the list's private scroll listener, and tapEnd sends real touch events. The one-second
 * sleeps step past a GET cache so a reload reaches the server again, and failing requests come
 * from the failing list ListTestBase checks.
 */
package com.bridavex.jmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bridavex.jmapp.activity.HtmlActivity;
import com.bridavex.jmapp.activity.LoginActivity;
import com.bridavex.jmapp.activity.MobileActivity;
import com.bridavex.jmapp.activity.OrderInfoActivity;
import com.bridavex.jmapp.activity.OrderListActivity;
import com.bridavex.jmapp.activity.PaymentActivity;
import com.bridavex.jmapp.entity.OrderItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The order list and the order detail, with orders placed on the stand-in for new users. */
public class OrderTest extends ListTestBase {

    /** The list loads the user's orders page by page; a row opens its detail, its pay button the payment. */
    @Test
    public void orderListPagesAndOpensDetailAndPayment() throws Exception {
        // store=true leaves the app signed in; after the loop, last holds the fifth and newest
        // order, which the first row must show.
        String token = auth(register(), true), last = null;
        for (int i = 0; i < 5; i++) {
            last = order(token, 1008);
        }
        OrderListActivity a = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        // Setup also starts a web page for "/user/order"; reading it here clears it from the
        // queue, so later reads see only starts made by the list.
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(MobileActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("/user/order", web.getStringExtra("url"));
        ListView list = loaded(a);
        // Five orders exist but only four come on the first page, so the fifth must arrive through
        // paging.
        assertEquals(4, ids(list).size());
        tapEnd(list);
        // Tapping the footer row must start nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(last, text(row, R.id.order_id));
        assertEquals("门票", text(row, R.id.order_type));
        assertEquals("待付款", text(row, R.id.pay_state));
        // With order/lists failing, the next-page request fails; settle waits for that failure,
        // then the second scroll asks for the same page again and gets the fifth order.
        failing.add("order/lists");
        scroll(list);
        settle();
        failing.clear();
        scroll(list);
        waitFor(() -> ids(list).size() == 5);
        // Once the last page has loaded, the footer is removed.
        assertEquals(0, list.getFooterViewsCount());

        list.performItemClick(row, 0, 0);
        OrderInfoActivity info = Robolectric.buildActivity(OrderInfoActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        waitFor(() -> info.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        assertEquals("长隆野生动物世界门票", text(info.getWindow().getDecorView(), R.id.order_title));
        // The row view came from getView, so this click goes through the adapter's button
        // listener, and the start lands on the list activity.
        row.findViewById(R.id.pay_button).performClick();
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(last, pay.getStringExtra("order_id"));
        PaymentActivity p = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
        waitFor(() -> p.findViewById(R.id.payment_contianer).getVisibility() == View.VISIBLE);
        // The three section titles are joined into one string so a single assertion covers all of
        // them.
        assertEquals("游玩日期：票种取票人信息", text(p.getWindow().getDecorView(), R.id.date_out_tile)
                + text(p.getWindow().getDecorView(), R.id.standard_title) + text(p.getWindow().getDecorView(), R.id.contacts_title));
    }

    /** Rules: signed out, it asks for a login; state tabs and the type picker filter on the server, an empty page shows the empty view, paging ends with a toast. */
    @Test
    public void orderListFiltersByStateAndType() throws Exception {
        OrderListActivity out = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        // Signed out, the list ends up empty and LoginActivity is started.
        assertTrue(ids(loaded(out)).isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
        Thread.sleep(1100); // past the one-second GET cache of the refused list
        String token = auth(register(), true);
        // Orders are placed ticket, hotel, tour; the list shows them newest first, so tour, hotel,
        // ticket.
        String ticket = order(token, 1008), hotel = order(token, 1010), tour = order(token, 1002);
        // Cancelling the ticket order on the server moves it out of the unpaid tab and into the
        // cancelled tab.
        as(token, "order/" + ticket + "/cancel", "");
        ActivityController<OrderListActivity> c = Robolectric.buildActivity(OrderListActivity.class).setup();
        OrderListActivity a = c.get();
        ListView all = loaded(a);
        assertEquals(Arrays.asList(tour, hotel, ticket), ids(all));
        scroll(all);
        // All three orders fit on the first page, so reaching the end asks for nothing more and
        // shows the no-more-data toast.
        assertEquals("没有更多的数据", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.order_list_no).performClick();
        assertEquals(Arrays.asList(tour, hotel), ids(loaded(a)));
        a.findViewById(R.id.order_list_cancel).performClick();
        assertEquals(Arrays.asList(ticket), ids(loaded(a)));
        a.findViewById(R.id.bar_title).performClick();
        // Item 1 of the type picker selects hotels while the cancelled tab is still on; the only
        // cancelled order is the ticket, so the list is empty and the empty view shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(ids(loaded(a)).isEmpty());
        assertEquals("酒店订单", text(a.getWindow().getDecorView(), R.id.bar_title));
        assertEquals(View.VISIBLE, view(a).findViewById(R.id.empty_data).getVisibility());
        a.findViewById(R.id.order_list_all).performClick();
        assertEquals(Arrays.asList(hotel), ids(loaded(a)));

        // Coming back to the list reloads it: an emptied page drops the old rows, a filled one hides the empty view.
        a.findViewById(R.id.order_list_no).performClick();
        assertEquals(Arrays.asList(hotel), ids(loaded(a)));
        as(token, "order/" + hotel + "/cancel", "");
        // With the hotel order now cancelled, the reload under the unpaid tab and hotel type finds
        // nothing and drops the old row.
        assertTrue(ids(restarted(c)).isEmpty());
        assertEquals(View.VISIBLE, view(a).findViewById(R.id.empty_data).getVisibility());
        String hotel2 = order(token, 1010);
        ListView again = restarted(c);
        assertEquals(Arrays.asList(hotel2), ids(again));
        assertEquals(View.GONE, view(a).findViewById(R.id.empty_data).getVisibility());
        // Clears earlier toasts so the check below can only pass on a toast from this scroll.
        ShadowToast.reset();
        scroll(again);
        assertEquals("没有更多的数据", ShadowToast.getTextOfLatestToast());
    }

    /** The owner sees the whole order; itinerary and contract open as pages, pay opens the payment, cancel closes it on the server. */
    @Test
    public void orderDetailShowsOpensPaysAndCancels() throws Exception {
        String token = auth(register(), true), id = order(token, 1001);
        OrderInfoActivity a = Robolectric.buildActivity(OrderInfoActivity.class, new Intent().putExtra("order_id", id)).setup().get();
        View root = a.getWindow().getDecorView();
        waitFor(() -> root.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        assertEquals("三亚双飞5日游", text(root, R.id.order_title));
        assertEquals("Li", text(root, R.id.contact_name));
        assertEquals(View.VISIBLE, root.findViewById(R.id.order_money_contianer).getVisibility());

        a.findViewById(R.id.look_over_stroke).performClick();
        // The itinerary button passes a URL as html_content; the contract page loads a URL built
        // from the server address and the product id 1001.
        assertEquals("https://m.travelapp.example/pshow_1001", shadowOf(a).getNextStartedActivity().getStringExtra("html_content"));
        a.findViewById(R.id.look_over_contarct).performClick();
        HtmlActivity page = Robolectric.buildActivity(HtmlActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("查看合同", text(page.getWindow().getDecorView(), R.id.bar_title));
        assertEquals(server.address() + "/v2/product/1001/contract",
                shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        a.findViewById(R.id.to_pay).performClick();
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        // The detail passes plan_type 1 to the payment.
        assertEquals(1, pay.getIntExtra("plan_type", 0));

        a.findViewById(R.id.cancel_order).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "订单已成功取消".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, root.findViewById(R.id.order_money_contianer).getVisibility());
        assertEquals("8", as(token, "order/" + id, "").getJSONObject("data").getString("order_state"));
    }

    /** Signed out, the detail opens the login; a closed login closes the detail, a login loads it. */
    @Test
    public void orderDetailWaitsForLogin() throws Exception {
        // store=false places the order without signing the app in, so the detail must ask for a
        // login.
        String phone = register(), id = order(auth(phone, false), 1003);
        Intent start = new Intent().putExtra("order_id", id);
        OrderInfoActivity closed = Robolectric.buildActivity(OrderInfoActivity.class, start).setup().get();
        Intent login = shadowOf(closed).getNextStartedActivity();
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        l.findViewById(R.id.close_page).performClick();
        // Hands back the closed login's result code with no data; the detail must then finish.
        shadowOf(closed).receiveResult(login, shadowOf(l).getResultCode(), null);
        assertTrue(closed.isFinishing());

        // A second detail with the same intent; this time the login form is filled in and
        // submitted.
        OrderInfoActivity a = Robolectric.buildActivity(OrderInfoActivity.class, start).setup().get();
        login = shadowOf(a).getNextStartedActivity();
        LoginActivity l2 = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) l2.findViewById(R.id.user_name)).setText(phone);
        ((EditText) l2.findViewById(R.id.user_pass)).setText(PASSWORD);
        l2.findViewById(R.id.login_submit).performClick();
        waitFor(l2::isFinishing);
        // Passes both the result code and the result intent, after which the detail loads the
        // order.
        shadowOf(a).receiveResult(login, shadowOf(l2).getResultCode(), shadowOf(l2).getResultIntent());
        waitFor(() -> a.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        assertFalse(a.isFinishing());
        assertEquals("厦门鼓浪屿3日游", text(a.getWindow().getDecorView(), R.id.order_title));
    }

    /** Order detail rule: another user's order shows its header only, without standards, contact or payment. */
    @Test
    public void orderDetailHidesOwnerSectionsFromOthers() throws Exception {
        // The order belongs to the first user, whose token is not stored; the second user becomes
        // the signed-in one.
        String id = order(auth(register(), false), 1004);
        auth(register(), true);
        OrderInfoActivity a = Robolectric.buildActivity(OrderInfoActivity.class, new Intent().putExtra("order_id", id)).setup().get();
        waitFor(() -> a.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        assertEquals("杭州西湖乌镇3日游", text(a.getWindow().getDecorView(), R.id.order_title));
        // Each owner-only section must be GONE, not merely empty.
        for (int section : new int[]{R.id.standard, R.id.contact_contianer, R.id.pay_info, R.id.order_money_contianer}) {
            assertEquals(View.GONE, a.findViewById(section).getVisibility());
        }
    }

    /** Registers a new user on the stand-in and returns the phone. */
    static String register() throws Exception {
        // The suffix lies between 10000000 and 99999999, giving an 11-digit phone, so each call
        // creates a separate account and tests do not share orders.
        String phone = "139" + ThreadLocalRandom.current().nextInt(10000000, 100000000);
        post("user/verify_sms", "type=sign&phone=" + phone);
        // The code is read from server.lastSms for this phone, so verify_sms must be posted before
        // sign_up.
        post("user/sign_up", "phone=" + phone + "&password=" + PASSWORD + "&verify_code=" + server.lastSms(phone));
        return phone;
    }

    /** Logs the phone in and returns the token; stores the account as LoginActivity does when asked. */
    static String auth(String phone, boolean store) throws Exception {
        // With store false, only data.token from user/auth is returned and nothing is saved in the
        // app.
        return store ? signIn(phone) : post("user/auth", "account=" + phone + "&password=" + PASSWORD).getJSONObject("data").getString("token");
    }

    /** Places an order for one adult on the product's first date and returns its id. */
    static String order(String token, int product) throws Exception {
        // The date and standard keys are derived from the product; for 1008, date_id is 100800 and
        // the standard key is 1008000, with one adult.
        return as(token, "order", "line_id=" + product + "&date_id=" + product * 100 + "&standard[" + product * 1000
                + "][1][adult]=1&contact[name]=Li&contact[phone]=13900000001&contact[code]=440101199001011234")
                .getJSONObject("data").getString("id");
    }

    /** Calls the stand-in as the token's user. */
    static JSONObject as(String token, String path, String form) throws Exception {
        return post(path, form, token);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View view(OrderListActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.order_fragment_contianer);
        // Returns null when no fragment is in the container; the callers then throw on
        // findViewById.
        return f == null ? null : f.getView();
    }

    /** Runs the pending fragment change, then waits for the current list to finish loading. */
    private static ListView loaded(OrderListActivity a) {
        // Idles first so a pending fragment change has run; otherwise view(a) could return the
        // previous fragment's view.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> view(a).findViewById(R.id.loading).getVisibility() == View.GONE);
        return view(a).findViewById(R.id.order_list);
    }

    /** Stops and starts the activity again, past the one-second GET cache, and waits for the list to reload. */
    private static ListView restarted(ActivityController<OrderListActivity> c) throws InterruptedException {
        // Sleeps 1100 ms to get past the GET cache, then runs pause to resume as when the user
        // comes back to the screen.
        Thread.sleep(1100);
        c.pause().stop().restart().start().resume();
        return loaded(c.get());
    }

    /** Scrolls the list to its end and taps its last view, the footer, as a finger would. */
    private static void tapEnd(ListView list) {
        // Lets layout and posted work run so the child positions read below are valid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Scrolls half a screen at a time until the last position is visible, capped at ten steps
        // so a list that cannot scroll further does not loop forever.
        for (int i = 0; i < 10 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight() / 2);
        }
        View end = list.getChildAt(list.getChildCount() - 1);
        // The centre of the last child, in the list's own coordinates, which dispatchTouchEvent
        // expects.
        float x = end.getLeft() + end.getWidth() / 2f, y = end.getTop() + end.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down at the same point, so the list reads it as a tap
        // on the footer.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        // Only footers are subtracted, so every item from position 0 must be an OrderItem or the
        // cast fails.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            ids.add(((OrderItem) list.getItemAtPosition(i)).id);
        }
        return ids;
    }

    /** Reports the list's end as shown and the scrolling stopped, through its scroll listener. */
    private static void scroll(ListView list) {
        AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
        // First visible 0 and visible count equal to the total tell the listener the whole list is
        // on screen; unlike scrollToEnd in ListTestBase, nothing waits for the request afterwards.
        l.onScroll(list, 0, list.getCount(), list.getCount());
        l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }
}
