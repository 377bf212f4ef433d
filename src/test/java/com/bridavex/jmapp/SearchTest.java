/*
 * Tests the search screen and the search results. ListTestBase records each request path as
 * decoded text after /v2/, so the assertions compare whole query strings, and sent and last() give
 * the request count and the latest request. open builds SearchListActivity for a keyword and waits
 * for its first page. choose opens a filter pop-up and picks a row, and pickDate sets a date
 * through the DatePickerDialog. total adds up the four category tabs, giving the result count
 * under the current filters.
 */
package com.bridavex.jmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridavex.jmapp.activity.ProductActivity;
import com.bridavex.jmapp.activity.SearchActivity;
import com.bridavex.jmapp.activity.SearchListActivity;
import com.bridavex.jmapp.entity.ProductItem;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends ListTestBase {

    /** Hot tags, a blank keyword refused, keywords saved and searched, history newest first, then cleared. */
    @Test
    public void search() {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity a = controller.get();
        // Waits for the hot keyword request, which must be the first request sent.
        settle();
        assertEquals("site/keywords/8", sent.get(0));
        ViewGroup tags = a.findViewById(R.id.search_flow_layout);
        assertEquals(6, tags.getChildCount());
        assertEquals(View.GONE, a.findViewById(R.id.search_history_container).getVisibility());
        tags.getChildAt(1).performClick();
        assertEquals("桂林", shadowOf(a).getNextStartedActivity().getStringExtra("keyword"));

        EditText box = a.findViewById(R.id.search_et);
        // A keyword of only a space is refused with a toast and starts nothing.
        enter(box, " ");
        assertEquals("请输入要搜索的关键词", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        enter(box, "香港");
        // Discards the first keyword's start so the next read returns the second keyword's.
        shadowOf(a).getNextStartedActivity();
        enter(box, "三亚");
        Intent results = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchListActivity.class.getName(), results.getComponent().getClassName());
        // is_save 1 marks a typed keyword, which is then kept in the history.
        assertEquals(1, results.getIntExtra("is_save", 0));
        Activity list = Robolectric.buildActivity(SearchListActivity.class, results).setup().get();
        settle();
        assertEquals("三亚", ((TextView) list.findViewById(R.id.bar_title)).getText().toString());
        assertEquals(2, rows(list.findViewById(R.id.list_view)));

        // The restart makes the screen reload the history; it has two keywords, newest first, then
        // the clear entry at index 2.
        controller.pause().stop().restart().resume();
        ViewGroup history = a.findViewById(R.id.search_history_list);
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_history_container).getVisibility());
        assertEquals(3, history.getChildCount());
        assertEquals("三亚", ((TextView) history.getChildAt(0)).getText().toString());
        assertEquals("香港", ((TextView) history.getChildAt(1)).getText().toString());
        history.getChildAt(1).performClick();
        assertEquals("香港", shadowOf(a).getNextStartedActivity().getStringExtra("keyword"));
        history.getChildAt(2).performClick();
        assertEquals("清除历史搜索记录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.search_history_container).getVisibility());
        // Clearing removes history_tags from the search_history preferences altogether.
        assertNull(a.getSharedPreferences("search_history", 0).getString("history_tags", null));
    }

    /** A keyword's first page with counts, the next page on scroll, a row to its product, the four filters narrowing the list. */
    @Test
    public void searchResults() {
        SearchListActivity a = open("日");
        ListView list = a.findViewById(R.id.list_view);
        // The first page brings four rows while the tabs count nine results.
        assertEquals("product/search?category=all&keyword=日&page=1", last());
        assertEquals(4, rows(list));
        assertEquals(9, total(a));
        scrollToEnd(list);
        assertEquals("product/search?category=all&keyword=日&page=2", last());
        assertEquals(8, rows(list));
        // The header count is added so that position 5 is the sixth result row, which opens
        // product 1006.
        list.performItemClick(null, list.getHeaderViewsCount() + 5, 0);
        Intent product = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(1006, product.getIntExtra("product_id", 0));

        // Row 1 of the pop-up adds from_land=1 and cuts the total to five.
        choose(R.id.btn_from_land, a, 1);
        assertEquals("product/search?category=all&keyword=日&from_land=1&page=1", last());
        assertEquals(5, total(a));
        a.findViewById(R.id.btn_other).performClick();
        View other = popup().getContentView();
        other.findViewById(R.id.btn_go_tra).performClick();
        ((ViewGroup) other.findViewById(R.id.go_tra_contianer)).getChildAt(1).performClick();
        other.findViewById(R.id.btn_enter_other).performClick();
        settle();
        assertEquals("product/search?category=all&keyword=日&from_land=1&go_tra=1&page=1", last());
        assertEquals(3, total(a));
        choose(R.id.btn_day_num, a, 4);
        // Row 4 of the day picker sends day_num=5; the parameters keep a fixed order in the query,
        // not the order of the clicks.
        assertEquals("product/search?category=all&keyword=日&from_land=1&day_num=5&go_tra=1&page=1", last());
        assertEquals(2, total(a));
        a.findViewById(R.id.btn_date_out).performClick();
        View dates = popup().getContentView();
        // Tomorrow and the day after, printed by ymd without zero padding.
        LocalDate from = LocalDate.now().plusDays(1), to = from.plusDays(1);
        pickDate(dates.findViewById(R.id.date_out_first), from);
        pickDate(dates.findViewById(R.id.date_out_late), to);
        dates.findViewById(R.id.btn_enter_date_out).performClick();
        settle();
        // date_out joins the two dates with "~".
        assertEquals("product/search?category=all&keyword=日&from_land=1&day_num=5&date_out=" + ymd(from) + "~" + ymd(to)
                + "&go_tra=1&page=1", last());
        assertFalse(popup().isShowing());
        assertEquals(1, total(a));
        assertEquals(1012, ((ProductItem) list.getAdapter().getItem(list.getHeaderViewsCount())).line_id);
    }

    /** Rules: a tab with count 0 stays, a counted tab switches category, the last page ends paging, "all" and a half date range, an empty result. */
    @Test
    public void searchRules() {
        SearchListActivity a = open("日");
        ListView list = a.findViewById(R.id.list_view);
        View top = a.findViewById(R.id.search_nav_top);
        // The tab with count (0) does nothing on click: only the first request was sent and
        // current_nav stays "all".
        assertEquals("(0)", count(a, R.id.nav_btn_1));
        top.findViewById(R.id.nav_btn_1).performClick();
        assertEquals(1, sent.size());
        assertEquals("all", a.current_nav);

        // Two scrolls load pages 2 and 3 for all nine rows; the footer goes, and a third scroll
        // sends nothing, leaving three requests.
        scrollToEnd(list);
        scrollToEnd(list);
        assertEquals("product/search?category=all&keyword=日&page=3", last());
        assertEquals(9, rows(list));
        assertEquals(0, list.getFooterViewsCount());
        scrollToEnd(list);
        assertEquals(3, sent.size());

        // Row 2 leaves two results; row 0 drops from_land, so the query is the unfiltered first
        // page again.
        choose(R.id.btn_from_land, a, 2);
        assertEquals(2, total(a));
        choose(R.id.btn_from_land, a, 0);
        assertEquals("product/search?category=all&keyword=日&page=1", last());
        assertEquals(9, total(a));
        a.findViewById(R.id.btn_date_out).performClick();
        View dates = popup().getContentView();
        pickDate(dates.findViewById(R.id.date_out_first), LocalDate.now().plusDays(1));
        dates.findViewById(R.id.btn_enter_date_out).performClick();
        assertEquals("请选择最晚出发日期", ShadowToast.getTextOfLatestToast());
        assertTrue(popup().isShowing());
        // With only the earliest date picked, the toast shows, the pop-up stays and no request
        // goes out: still three pages plus two filter changes.
        assertEquals(5, sent.size());
        popup().dismiss();

        // The view at adapter position 1 is a header carrying its own nav tabs; its third tab
        // switches the category to freepackages.
        list.getAdapter().getView(1, null, list).findViewById(R.id.nav_btn_3).performClick();
        settle();
        assertEquals("product/search?category=freepackages&keyword=日&page=1", last());
        assertEquals(2, rows(list));
        assertEquals("(7)", count(a, R.id.nav_btn_0));

        SearchListActivity none = open("火星");
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty_data).getVisibility());
        assertEquals(0, rows(none.findViewById(R.id.list_view)));
        // An empty result leaves the from_land button without a click listener.
        assertFalse(none.findViewById(R.id.btn_from_land).hasOnClickListeners());
    }

    /** Rules: a failed request leaves no loading row and its page is asked again; a filter changed while a page loads shows only the new list. */
    @Test
    public void searchInFlight() {
        // With the first page failing, only the two header views remain and no loading row is
        // left.
        failing.add("product/search");
        ListView failed = open("日").findViewById(R.id.list_view);
        assertEquals(2, failed.getHeaderViewsCount());
        failing.clear();

        SearchListActivity a = open("日");
        ListView list = a.findViewById(R.id.list_view);
        // Page 2 fails once, then the next scroll asks for page 2 again and adds its four rows.
        failing.add("product/search");
        scrollToEnd(list);
        failing.clear();
        scrollToEnd(list);
        assertEquals("product/search?category=all&keyword=日&page=2", last());
        assertEquals(8, rows(list));

        // Two from_land choices are made without settling; while a page loads there are three
        // headers, and afterwards only the second choice's list shows.
        a.findViewById(R.id.btn_from_land).performClick();
        ((ViewGroup) popup().getContentView()).getChildAt(1).performClick();
        a.findViewById(R.id.btn_from_land).performClick();
        ((ViewGroup) popup().getContentView()).getChildAt(2).performClick();
        assertEquals(3, list.getHeaderViewsCount());
        settle();
        assertEquals(2, list.getHeaderViewsCount());
        assertEquals(2, rows(list));
        assertEquals(2, total(a));
    }

    private SearchListActivity open(String keyword) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchListActivity.class).putExtra("keyword", keyword);
        SearchListActivity a = Robolectric.buildActivity(SearchListActivity.class, intent).setup().get();
        settle();
        return a;
    }

    private static void enter(EditText box, String text) {
        box.setText(text);
        // Only a key-down ENTER is sent, which is enough for the box to start the search.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Opens the filter pop-up of the button and picks its row. */
    private void choose(int button, Activity a, int row) {
        a.findViewById(button).performClick();
        // Fails early if the button opened no pop-up, instead of picking a row from an older one.
        assertTrue(popup().isShowing());
        ((ViewGroup) popup().getContentView()).getChildAt(row).performClick();
        settle();
    }

    private static void pickDate(View field, LocalDate date) {
        field.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so one is taken off the LocalDate month.
        dialog.getDatePicker().updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The field must now show the date in ymd form.
        assertEquals(ymd(date), ((TextView) field).getText().toString());
    }

    private static String ymd(LocalDate d) {
        return d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth();
    }

    private static String count(Activity a, int tab) {
        // Child 1 of each tab holds its count in brackets, for example "(7)".
        return ((TextView) ((ViewGroup) a.findViewById(R.id.search_nav_top).findViewById(tab)).getChildAt(1)).getText().toString();
    }

    /** The sum of the category counts on the tabs. */
    private static int total(Activity a) {
        int sum = 0;
        for (int tab : new int[]{R.id.nav_btn_0, R.id.nav_btn_1, R.id.nav_btn_2, R.id.nav_btn_3}) {
            // Removing every non-digit turns "(7)" into 7 before parsing.
            sum += Integer.parseInt(count(a, tab).replaceAll("\\D", ""));
        }
        return sum;
    }
}
