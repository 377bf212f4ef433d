/*
 * Tests the payment screen and the pay-result screen. order posts an order with two adults and two
 * extras and returns its data; payment opens PaymentActivity for it with plan_type 1 and waits
 * until its content shows. pay picks a payment method, sets the Alipay status ShadowPayTask will
 * report, clicks next and waits for the loading view to hide. It also joins new threads named
 * Thread-, so the payment callback has run before the started intent is read. UnionPay outcomes
 * are fed straight into onActivityResult with request code 10.
 */
package com.bridavex.jmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bridavex.jmapp.activity.IndexActivity;
import com.bridavex.jmapp.activity.PayResultActivity;
import com.bridavex.jmapp.activity.PaymentActivity;

import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PaymentTest extends AppTestBase {

    private static PaymentActivity payment(JSONObject order) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra("order_id", order.getString("id")).putExtra("plan_type", 1);
        PaymentActivity p = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        waitFor(() -> p.findViewById(R.id.payment_contianer).getVisibility() == View.VISIBLE);
        return p;
    }

    private static JSONObject order() throws Exception {
        return post("order", "line_id=1007&date_id=100700&contact[name]=Wang&contact[phone]=13912345678"
                + "&contact[code]=11010519491231002X&standard[1007000][1][adult]=2&safe[bxj1]=1&safe[bxj2]=1").getJSONObject("data");
    }

    /** Clicks next (reload, then pay) and returns the screen started once the payment has answered, or null. */
    private static Intent pay(PaymentActivity p, int type, String alipayStatus) throws InterruptedException {
        p.findViewById(type).performClick();
        // Set after the method is picked but before next is clicked, so the payment started by
        // next sees it.
        ShadowPayTask.resultStatus = alipayStatus;
        try {
            // A snapshot of the live threads, so the payment's own threads can be told apart from
            // the others afterwards.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            p.findViewById(R.id.next).performClick();
            waitFor(() -> p.findViewById(R.id.loading).getVisibility() == View.GONE);
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Joins only threads created by the click that still carry the default Thread-
                // name, waiting up to 10 s for each.
                if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                    t.join(10000);
                }
            }
        } finally {
            // The finally block puts back 6001 even if a wait throws, so a status set here cannot
            // reach a later call.
            ShadowPayTask.resultStatus = "6001";
        }
        // Runs the results the worker threads posted to the main looper, which is where the result
        // screen is started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(p).getNextStartedActivity();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int icon(Activity a) {
        // getCreatedFromResId returns the resource id the drawable was loaded from, so it can be
        // compared with a mipmap id.
        return shadowOf(((ImageView) a.findViewById(R.id.state_mark)).getDrawable()).getCreatedFromResId();
    }

    /** order/{id}/pay shown; WeChat, UnionPay and Alipay end unpaid; Alipay paid opens the paid result. */
    @Test
    public void payingAnOrder() throws Exception {
        JSONObject order = order();
        PaymentActivity p = payment(order);
        assertEquals(order.getString("order_no"), text(p, R.id.order_no));
        // The total comes from the server's order data and is shown with the fixed saving text
        // appended.
        assertEquals("订单总额：￥" + order.getString("total_price") + " （节省400元）", text(p, R.id.order_money));
        // Without WeChat installed, nothing starts and the screen asks for another method.
        assertNull(pay(p, R.id.pay_weixin, "6001"));
        assertEquals("请先安装微信或选用其他支付方式", ShadowToast.getTextOfLatestToast());
        assertNull(pay(p, R.id.pay_yinlian, "6001"));
        assertNull(pay(p, R.id.pay_zhifubao, "6001"));
        // The same PaymentActivity is reused; status 9000 starts the result screen.
        Intent result = pay(p, R.id.pay_zhifubao, "9000");
        PayResultActivity r = Robolectric.buildActivity(PayResultActivity.class, result).setup().get();
        assertEquals("支付成功", text(r, R.id.pay_title));
        assertEquals(R.mipmap.pay_ic_paycomplay, icon(r));
    }

    /** The paid result; home, and view orders opening the home screen on the Mine tab. */
    @Test
    public void payResultButtons() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayResultActivity.class).putExtra("result_status", "9000");
        PayResultActivity r = Robolectric.buildActivity(PayResultActivity.class, intent).setup().get();
        // A paid result has no pay-again button.
        assertEquals(View.GONE, r.findViewById(R.id.btn_again_pay).getVisibility());
        r.findViewById(R.id.btn_to_home).performClick();
        assertEquals(IndexActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        r.findViewById(R.id.btn_view_order).performClick();
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, shadowOf(r).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(index.getSupportFragmentManager().findFragmentByTag("minefragment").isAdded());
        // View orders opens IndexActivity on the mine fragment and stores index 0 under
        // default_index_fragment in the "mutual" preferences.
        assertEquals(0, index.getSharedPreferences("mutual", Context.MODE_PRIVATE).getInt("default_index_fragment", -1));
    }

    /** Result codes: Alipay 8000 pending and 4000 failed (pay again goes back), UnionPay success, fail and cancel. */
    @Test
    public void payResultCodes() throws Exception {
        // One payment screen serves every case below, each call to pay clicking next again.
        PaymentActivity p = payment(order());
        Intent pending = pay(p, R.id.pay_zhifubao, "8000");
        PayResultActivity r = Robolectric.buildActivity(PayResultActivity.class, pending).setup().get();
        assertEquals("支付结果确认中", text(r, R.id.pay_title));
        assertEquals(R.mipmap.pay_ic_paycomplay, icon(r));
        assertEquals(View.VISIBLE, r.findViewById(R.id.btn_view_order).getVisibility());
        Intent failed = pay(p, R.id.pay_zhifubao, "4000");
        // The Alipay status reaches the result screen unchanged through result_status.
        assertEquals("4000", failed.getStringExtra("result_status"));
        r = Robolectric.buildActivity(PayResultActivity.class, failed).setup().get();
        assertEquals("支付失败", text(r, R.id.pay_title));
        assertEquals(R.mipmap.pay_ic_nopay, icon(r));
        assertEquals(View.GONE, r.findViewById(R.id.btn_view_order).getVisibility());
        r.findViewById(R.id.btn_again_pay).performClick();
        // Pay again only finishes the result screen, returning to the payment.
        assertTrue(r.isFinishing());
        // Each row pairs a UnionPay pay_result with the expected result_status; cancel expects no
        // screen at all, so its expected value is null.
        String[][] union = {{"success", "9000"}, {"fail", "0"}, {"cancel", null}};
        for (String[] u : union) {
            shadowOf(p).callOnActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("pay_result", u[0]));
            // A missing start maps to null so the comparison also covers the cancel row.
            Intent next = shadowOf(p).getNextStartedActivity();
            assertEquals(u[1], next == null ? null : next.getStringExtra("result_status"));
        }
    }
}
