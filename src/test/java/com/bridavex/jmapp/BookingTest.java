/*
 * Tests booking: OrderActivity gathers date, standards, counts, insurance, station and agreement,
 * and passes them as intent extras to OrderContactsActivity. That screen posts the order and
 * starts PaymentActivity. Helpers reach each price line by standard row and price-type index, read
 * back its displayed count, and change spinners so that the activity's selection listener runs.
 * Some tests give OrderContactsActivity hand-built extras, then fetch the stored order from the
 * server to check what was sent. Entries in ListTestBase's failing and answers are set before the
 * request they should affect, then cleared when later requests should go through.
 */
package com.bridavex.jmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bridavex.jmapp.activity.HtmlActivity;
import com.bridavex.jmapp.activity.OrderActivity;
import com.bridavex.jmapp.activity.OrderContactsActivity;
import com.bridavex.jmapp.activity.PaymentActivity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BookingTest extends ListTestBase {

    /**
     * plan_type 1 is the plan whose contacts screen asks for traveller forms, as
     * bookingFromFormToPayment shows.
     */
    private static OrderActivity order(int productId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class)
                .putExtra("product_id", productId).putExtra("plan_type", 1);
        OrderActivity a = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        // The main container turns visible only after the product data has loaded, so tests may
        // read the form once this returns.
        waitFor(() -> a.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The price line of a standard's price type. */
    private static ViewGroup line(Activity a, int standard, int type) {
        // Rows of standard_contianer are standards. Each row's standard_tr_contianer holds one
        // line per price type, with index 0 taken as adult, as the order_price_type extras in
        // countsAndCaps show.
        ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(R.id.standard_contianer)).getChildAt(standard);
        return (ViewGroup) ((ViewGroup) row.findViewById(R.id.standard_tr_contianer)).getChildAt(type);
    }

    /**
     * Taps the button the given number of times with no looper idling. Returns the displayed
     * count, which is empty when the line holds nobody.
     */
    private static String tap(ViewGroup line, int button, int times) {
        for (int i = 0; i < times; i++) {
            line.findViewById(button).performClick();
        }
        return ((TextView) line.findViewById(R.id.buy_number)).getText().toString();
    }

    /** Selects as a device does: Robolectric's legacy spinner shadow keeps the selection and passes no item view. */
    private static void select(Spinner spinner, int position) {
        // The property is set only around this one call, so every other spinner and test keeps
        // Robolectric's default behaviour.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            spinner.setSelection(position);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        // Idling runs the selection callback the spinner posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** The default date (the first with stock) prices the standards with its own reduction. */
    @Test
    public void defaultDateReductionPricesStandards() {
        OrderActivity a = order(1005);
        waitFor(() -> ((ViewGroup) a.findViewById(R.id.standard_contianer)).getChildCount() > 0);
        // The first date carries the sold-out suffix, so the default date is a later one, and its
        // price shows no reduction part.
        assertTrue(((Spinner) a.findViewById(R.id.select_out_date)).getItemAtPosition(0).toString().endsWith("【已售罄】"));
        assertEquals("￥599", ((TextView) line(a, 0, 0).findViewById(R.id.standard_price)).getText().toString());
    }

    /** Dates, standards, counts, insurance, station, policy and contract, contacts, POST order, payment. */
    @Test
    public void bookingFromFormToPayment() throws Exception {
        OrderActivity a = order(1001);
        waitFor(() -> a.findViewById(R.id.reduce_notice).getVisibility() == View.VISIBLE);
        Spinner dates = a.findViewById(R.id.select_out_date);
        // The spinner lists four dates. The third is sold out but still listed with the suffix.
        assertEquals(4, dates.getCount());
        assertTrue(dates.getItemAtPosition(2).toString().endsWith("【已售罄】"));
        assertEquals("￥2999 - 50", ((TextView) line(a, 0, 0).findViewById(R.id.standard_price)).getText().toString());
        select(dates, 1);
        // The date change shows a dialog while prices and insurance reload. The test waits until
        // it is gone and both insurance items are back.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && ((ViewGroup) a.findViewById(R.id.safe_item_contianer)).getChildCount() == 2);
        assertEquals("￥2399 - 50", ((TextView) line(a, 1, 1).findViewById(R.id.standard_price)).getText().toString());
        View second = ((ViewGroup) a.findViewById(R.id.standard_contianer)).getChildAt(1);
        // Tapping a standard's title opens its price lines, which must be visible before they are
        // tapped.
        second.findViewById(R.id.standard).performClick();
        assertEquals(View.VISIBLE, second.findViewById(R.id.standard_tr_contianer).getVisibility());
        assertEquals("2", tap(line(a, 0, 0), R.id.plus_one, 2));
        tap(line(a, 1, 1), R.id.plus_one, 2);
        // Two taps then one minus leave a count of 1 on the second standard's child line.
        assertEquals("1", tap(line(a, 1, 1), R.id.minus_one, 1));
        ViewGroup safe = a.findViewById(R.id.safe_item_contianer);
        select((Spinner) safe.getChildAt(0).findViewById(R.id.transport_spinner), 1);
        // With three people: 8397 = 2 × 2999 + 2399, the reduction is 3 × 50 = 150, insurance is
        // 30 for each of 3, and the total is 8397 − 150 + 90 = 8337.
        assertEquals("8397", text(a, R.id.product_money));
        assertEquals("150", text(a, R.id.reduce_moeny));
        assertEquals("30*3", text(a, R.id.safe_info));
        assertEquals("订单总额：￥8337", text(a, R.id.order_money));
        select((Spinner) a.findViewById(R.id.station_spinner), 1);
        // Choosing the refund policy shows its text and hides the pre-order text.
        a.findViewById(R.id.pact_refund).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.pact_refund_text).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pact_preordain_text).getVisibility());
        a.findViewById(R.id.product_contract).performClick();
        HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("查看合同", text(html, R.id.bar_title));
        assertEquals(server.address() + "/v2/product/1001/contract", shadowOf((WebView) html.findViewById(R.id.web_view)).getLastLoadedUrl());
        // With the agreement unchecked, next only shows a toast and starts nothing.
        a.findViewById(R.id.next).performClick();
        assertEquals("请先阅读并同意预订协议", ShadowToast.getTextOfLatestToast());
        ((CheckBox) a.findViewById(R.id.accept_agreement)).setChecked(true);
        a.findViewById(R.id.next).performClick();

        OrderContactsActivity c = Robolectric.buildActivity(OrderContactsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The contacts screen shows the total passed from the order form unchanged.
        assertEquals("订单总额：￥8337", text(c, R.id.order_money));
        type(c, R.id.contact_name, "张三");
        type(c, R.id.contact_phone, "13912345678");
        type(c, R.id.contact_id_card, "11010519491231002X");
        ViewGroup travelers = c.findViewById(R.id.order_traveler_contianer);
        // One traveller form for each of the three people counted.
        assertEquals(3, travelers.getChildCount());
        for (int i = 0; i < 3; i++) {
            // Each form copies the contact's details and still needs a gender chosen before the
            // order can be posted.
            travelers.getChildAt(i).findViewById(R.id.copy_contact).performClick();
            select((Spinner) travelers.getChildAt(i).findViewById(R.id.traveler_gender), 1);
        }
        c.findViewById(R.id.next).performClick();
        waitFor(() -> shadowOf(c).peekNextStartedActivity() != null);
        Intent paying = shadowOf(c).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), paying.getComponent().getClassName());

        PaymentActivity p = Robolectric.buildActivity(PaymentActivity.class, paying).setup().get();
        waitFor(() -> p.findViewById(R.id.payment_contianer).getVisibility() == View.VISIBLE);
        // The payment screen reads the order back, showing the same total with the 150 saved, the
        // date ten days from today, and the chosen station's pick-up line.
        assertEquals("订单总额：￥8337 （节省150元）", text(p, R.id.order_money));
        assertEquals(LocalDate.now().plusDays(10).toString(), text(p, R.id.date_out));
        assertEquals("08:00 | 白云机场", text(p, R.id.pick_up_location));
        assertEquals(3, ((ViewGroup) p.findViewById(R.id.traveler_contianer)).getChildCount());
    }

    /** Counts: nothing chosen, the per-standard stock shared by adult and child, max_number per order, minus clearing at 1. */
    @Test
    public void countsAndCaps() {
        OrderActivity a = order(1001);
        // With no people chosen, next is refused before the agreement is even checked.
        a.findViewById(R.id.next).performClick();
        assertEquals("请至少选择一位出行人", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.accept_agreement).performClick();
        ((ViewGroup) a.findViewById(R.id.standard_contianer)).getChildAt(1).findViewById(R.id.standard).performClick();
        String stock = ((TextView) line(a, 1, 0).findViewById(R.id.standard_inventory)).getText().toString();
        // The inventory text has a two-character prefix before the stock number n.
        int n = Integer.parseInt(stock.substring(2));
        // Nine taps stop at n, the stock of the second standard.
        assertEquals(String.valueOf(n), tap(line(a, 1, 0), R.id.plus_one, 9));
        // Adult and child draw on the same stock, so with all n taken the child line stays empty.
        assertEquals("", tap(line(a, 1, 1), R.id.plus_one, 1));
        tap(line(a, 1, 0), R.id.minus_one, 1);
        // After one adult is removed, one place is free, so two child taps yield only 1.
        assertEquals("1", tap(line(a, 1, 1), R.id.plus_one, 2));
        // The order holds at most nine people, so the first standard takes 9 − n. For n = 4, that
        // is 3 adults + 1 child + 5 = 9.
        assertEquals(String.valueOf(9 - n), tap(line(a, 0, 0), R.id.plus_one, 9));
        // One minus at a count of 1 clears the line. A second minus on an empty line leaves it
        // empty.
        assertEquals("", tap(line(a, 1, 1), R.id.minus_one, 1));
        assertEquals("", tap(line(a, 1, 1), R.id.minus_one, 1));
        // The freed child place goes to the first standard, keeping the order at nine.
        assertEquals(String.valueOf(9 - n + 1), tap(line(a, 0, 0), R.id.plus_one, 1));
        a.findViewById(R.id.next).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // The cleared child line drops out of the extras, leaving only the two adult lines in
        // standard order.
        assertEquals(Arrays.asList(9 - n + 1, n - 1), next.getIntegerArrayListExtra("order_stand_number"));
        assertEquals(Arrays.asList("adult", "adult"), next.getStringArrayListExtra("order_price_type"));
    }

    /** Discount (reduce type 2) on the standards and the total; insurance bought by default, then not, in the total and the extras. */
    @Test
    public void discountAndInsuranceInTotal() {
        OrderActivity a = order(1003);
        waitFor(() -> a.findViewById(R.id.reduce_notice).getVisibility() == View.VISIBLE);
        // Reduce type 2 shows the price with a factor, here 0.95.
        assertEquals("￥1299 X 0.95", ((TextView) line(a, 0, 0).findViewById(R.id.standard_price)).getText().toString());
        tap(line(a, 0, 0), R.id.plus_one, 1);
        // One adult: the saving is 1299 × 0.05 = 64.95, shown as 65. The total is 1299 − 65 + 15 =
        // 1249.
        assertEquals("65", text(a, R.id.reduce_moeny));
        assertEquals("15*1", text(a, R.id.safe_info));
        assertEquals("订单总额：￥1249", text(a, R.id.order_money));
        ViewGroup safe = a.findViewById(R.id.safe_item_contianer);
        assertEquals(1, safe.getChildCount());
        // Position 1 of this product's single insurance item turns it off, so insurance reads 0
        // and the total falls to 1299 − 65 = 1234.
        select((Spinner) safe.getChildAt(0).findViewById(R.id.transport_spinner), 1);
        assertEquals("0", text(a, R.id.safe_info));
        assertEquals("订单总额：￥1234", text(a, R.id.order_money));
        a.findViewById(R.id.accept_agreement).performClick();
        a.findViewById(R.id.next).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(1234, next.getIntExtra("order_count_money", 0));
        // The declined insurance goes to the next screen as bxj2 "0", next to the 1234 total.
        assertEquals("0", next.getStringExtra("bxj2"));
    }

    /** Changing the date (a product without insurance) drops the chosen people with the old standards, so next asks again. */
    @Test
    public void dateChangeClearsCounts() {
        OrderActivity a = order(1004);
        tap(line(a, 0, 0), R.id.plus_one, 2);
        ((CheckBox) a.findViewById(R.id.accept_agreement)).setChecked(true);
        // The agreement stays checked, so the only reason left to refuse next is the counts the
        // date change dropped.
        select((Spinner) a.findViewById(R.id.select_out_date), 1);
        settle();
        // With no insurance to load, the date change's dialog must still close.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        a.findViewById(R.id.next).performClick();
        assertEquals("请至少选择一位出行人", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Stations or insurance not loading (no network) still shows the form and closes the date change's dialog. */
    @Test
    public void stationAndInsuranceFailing() {
        // Set before launch, so the station request of the first load is the one that fails, and
        // the station block stays hidden.
        failing.add("product/1001/station");
        OrderActivity a = order(1001);
        assertEquals(View.GONE, a.findViewById(R.id.station_contianer).getVisibility());
        failing.add("product/1001/safe");
        // The insurance failure applies to this date change. The dialog closes anyway and the new
        // date's prices still show.
        select((Spinner) a.findViewById(R.id.select_out_date), 1);
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("￥2399 - 50", ((TextView) line(a, 1, 1).findViewById(R.id.standard_price)).getText().toString());
    }

    /** A plan without traveller forms: an unreadable answer (an error page) ends in a message, then the order keeps insurance and station. */
    @Test
    public void ticketOrderWithErrorPage() throws Exception {
        // Extras as OrderActivity would send them for one adult on plan type 3, which shows no
        // traveller forms.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderContactsActivity.class)
                .putExtra("product_id", "1002").putExtra("plan_type", 3).putExtra("date_id", "100200")
                .putIntegerArrayListExtra("order_stand_date_id", new ArrayList<>(Arrays.asList(1002000)))
                .putStringArrayListExtra("order_stand_name", new ArrayList<>(Arrays.asList("经济团")))
                .putStringArrayListExtra("order_stand_type", new ArrayList<>(Arrays.asList("1")))
                .putStringArrayListExtra("order_price_type", new ArrayList<>(Arrays.asList("adult")))
                .putIntegerArrayListExtra("order_stand_number", new ArrayList<>(Arrays.asList(1)))
                .putExtra("order_count_money", 1639).putExtra("bxj1", "1").putExtra("bxj2", "1").putExtra("station_id", "10020");
        OrderContactsActivity c = Robolectric.buildActivity(OrderContactsActivity.class, intent).setup().get();
        type(c, R.id.contact_name, "张三");
        type(c, R.id.contact_phone, "13912345678");
        type(c, R.id.contact_id_card, "11010519491231002X");
        // The order request gets an HTML page instead of JSON. The screen shows its general error
        // toast and closes its dialog.
        answers.put("order", "<html>502 Bad Gateway</html>");
        c.findViewById(R.id.next).performClick();
        settle();
        assertEquals("请求遇到错误，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // With the answer cleared, the same tap posts the order, and the server's copy keeps the
        // total and the station from station_id.
        answers.clear();
        c.findViewById(R.id.next).performClick();
        settle();
        JSONObject order = post("order/" + shadowOf(c).getNextStartedActivity().getStringExtra("order_id"), "").getJSONObject("data");
        assertEquals("1639", order.getString("total_price"));
        assertEquals("广州南站", order.getJSONObject("extra").getString("station_place"));
    }

    /** Contact and traveller checks in their order, then the order as the server stored it (man types, sex, ID types). */
    @Test
    public void contactChecks() throws Exception {
        // One adult and one child on the same standard, total 2678.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderContactsActivity.class)
                .putExtra("product_id", "1002").putExtra("plan_type", 1).putExtra("date_id", "100200")
                .putIntegerArrayListExtra("order_stand_date_id", new ArrayList<>(Arrays.asList(1002000, 1002000)))
                .putStringArrayListExtra("order_stand_name", new ArrayList<>(Arrays.asList("经济团", "经济团")))
                .putStringArrayListExtra("order_stand_type", new ArrayList<>(Arrays.asList("1", "1")))
                .putStringArrayListExtra("order_price_type", new ArrayList<>(Arrays.asList("adult", "child")))
                .putIntegerArrayListExtra("order_stand_number", new ArrayList<>(Arrays.asList(1, 1)))
                .putExtra("order_count_money", 2678).putExtra("bxj1", "1").putExtra("bxj2", "1").putExtra("station_id", "10020");
        OrderContactsActivity c = Robolectric.buildActivity(OrderContactsActivity.class, intent).setup().get();
        ViewGroup rows = c.findViewById(R.id.order_number_contianer);
        // The second count row and traveller form are labelled as the child.
        assertEquals("儿童数量", ((TextView) rows.getChildAt(1).findViewById(R.id.item_left)).getText().toString());
        View t1 = ((ViewGroup) c.findViewById(R.id.order_traveler_contianer)).getChildAt(0);
        View t2 = ((ViewGroup) c.findViewById(R.id.order_traveler_contianer)).getChildAt(1);
        assertEquals("儿童", ((TextView) t2.findViewById(R.id.traveler_generation)).getText().toString());
        // Each step fixes the previous complaint and checks the next. A single space counts as an
        // empty name, a 10-digit number starting with 2 fails the phone format, and a 16-character
        // ID fails the ID check.
        Object[][] steps = {
                {R.id.contact_name, " ", "请填写联系人姓名"}, {R.id.contact_name, "李四", "请填写联系人手机号码"},
                {R.id.contact_phone, "2391234567", "联系人手机号码格式不正确"}, {R.id.contact_phone, "13912345678", "请填写联系人身份证号码"},
                {R.id.contact_id_card, "1101051949123100", "联系人身份证号码不正确"}, {R.id.contact_id_card, "11010519491231002X", "请填写 旅客1 的姓名信息"}};
        for (Object[] step : steps) {
            type(c, (Integer) step[0], (String) step[1]);
            c.findViewById(R.id.next).performClick();
            assertEquals(step[2], ShadowToast.getTextOfLatestToast());
        }
        ((TextView) t1.findViewById(R.id.traveler_name)).setText("李小");
        c.findViewById(R.id.next).performClick();
        assertEquals("请选择 旅客1 的性别", ShadowToast.getTextOfLatestToast());
        select((Spinner) t1.findViewById(R.id.traveler_gender), 2);
        ((TextView) t1.findViewById(R.id.traveler_phone)).setText("123");
        c.findViewById(R.id.next).performClick();
        assertEquals("旅客1 的手机号码格式不正确", ShadowToast.getTextOfLatestToast());
        ((TextView) t1.findViewById(R.id.traveler_phone)).setText("");
        c.findViewById(R.id.next).performClick();
        assertEquals("请填写 旅客1 的证件号码", ShadowToast.getTextOfLatestToast());
        ((TextView) t1.findViewById(R.id.traveler_id_card)).setText("E12345678");
        select((Spinner) t1.findViewById(R.id.traveler_id_card_type), 2);
        // The contact ID changes to a valid 15-digit one before copying, so traveller 2 receives
        // it.
        type(c, R.id.contact_id_card, "110105491231002");
        t2.findViewById(R.id.copy_contact).performClick();
        assertEquals("已复制联系人信息", ShadowToast.getTextOfLatestToast());
        select((Spinner) t2.findViewById(R.id.traveler_gender), 1);
        c.findViewById(R.id.next).performClick();
        waitFor(() -> shadowOf(c).peekNextStartedActivity() != null);
        JSONObject order = post("order/" + shadowOf(c).getNextStartedActivity().getStringExtra("order_id"), "").getJSONObject("data");
        String[] travelers = new String[2];
        for (int i = 0; i < 2; i++) {
            JSONObject t = order.getJSONArray("traveler").getJSONObject(i);
            travelers[i] = String.join(" ", t.getString("type"), t.getString("name"), t.getString("sex"), t.getString("phone_type"),
                    t.getString("phone"), t.getString("code_type"), t.getString("code"), t.getString("stand_id"));
        }
        // As stored: adult is type 1 and child type 3. Sex and ID type follow the spinner
        // positions, with gender 2 giving 2, gender 1 giving 1, ID type at position 2 giving 3 and
        // the default giving 1. The empty phone leaves a double space.
        assertEquals(Arrays.asList("1 李小 2 1  3 E12345678 1002000", "3 李四 1 1 13912345678 1 110105491231002 1002000"), Arrays.asList(travelers));
        assertEquals("2678", order.getString("total_price"));
    }
}
