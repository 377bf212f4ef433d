/*
 * Drives ChannelActivity and ProductActivity under Robolectric against canned answers keyed by
 * request path, then checks what the screens show and which intents they start. Each test builds
 * an activity and calls settle() so pending work completes. It then reads the requested paths back
 * through sent and last(). Putting entries into answers or failing before a build or a scroll
 * changes what the next matching request returns. channel and channelRules cover the carousel, the
 * tag grid and the paged product list. product covers the web page, the bottom tools and the error
 * paths.
 */
package com.bridavex.jmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridavex.jmapp.activity.ChannelActivity;
import com.bridavex.jmapp.activity.IndexActivity;
import com.bridavex.jmapp.activity.OrderActivity;
import com.bridavex.jmapp.activity.ProductActivity;
import com.bridavex.jmapp.activity.SearchListActivity;
import com.bridavex.jmapp.util.JFileKit;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Uses sent, answers, failing, server and the list helpers settle, rows, scrollToEnd and last, all
 * inherited from ListTestBase.
 */
public class ChannelProductTest extends ListTestBase {

    /** A channel's carousel, eight tags then "more" and back, the product list paged on scroll, a row and a tag opening their screens. */
    @Test
    public void channel() {
        // The line_type extra 3 appears as type=3 and as the keywords path segment in every
        // channel request, so the assertions look for those exact paths.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class).putExtra("line_type", 3);
        ChannelActivity a = Robolectric.buildActivity(ChannelActivity.class, intent).setup().get();
        settle();
        assertTrue(sent.containsAll(Arrays.asList("site/channel_slider?type=3", "site/keywords/3", "product/lists?type=3&page=1")));
        assertEquals("国内旅游", ((TextView) a.findViewById(R.id.bar_title)).getText().toString());
        ListView list = a.findViewById(R.id.channel_list_view);
        // Adapter position 0 is the header holding the carousel and tag grid, so product rows
        // start at position 1, which the item clicks below rely on.
        View header = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, header.findViewById(R.id.carousel_contianer).getVisibility());
        assertEquals(3, ((ViewGroup) header.findViewById(R.id.slide_container)).getChildCount());

        GridView grid = header.findViewById(R.id.tage_grid_view);
        View more = header.findViewById(R.id.tags_more);
        TextView moreText = header.findViewById(R.id.tags_more_tv);
        // The grid starts with eight tags. Each click on more toggles between all nine and the
        // first eight, and the button text toggles with it.
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        assertEquals(9, grid.getAdapter().getCount());
        // words() keeps distinct word values, so a size of nine shows the expanded grid repeats no
        // tag.
        assertEquals(9, words(grid).size());
        assertEquals("收起", moreText.getText().toString());
        more.performClick();
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals("更多", moreText.getText().toString());
        more.performClick();
        assertEquals(9, grid.getAdapter().getCount());
        // After the third click the grid stays expanded. Tapping position 0 starts
        // SearchListActivity with that tag's word as keyword.
        grid.performItemClick(null, 0, 0);
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchListActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("三亚", search.getStringExtra("keyword"));

        // Page 1 gives four rows. Scrolling to the end asks for page 2, which adds one row and
        // leaves no footer.
        assertEquals(4, rows(list));
        scrollToEnd(list);
        assertEquals("product/lists?type=3&page=2", last());
        assertEquals(5, rows(list));
        assertEquals(0, list.getFooterViewsCount());
        scrollToEnd(list);
        // Four requests in all: three from setup plus page 2. The last scroll sent nothing and
        // showed a toast instead.
        assertEquals(4, sent.size());
        assertEquals("没有更多的数据", ShadowToast.getTextOfLatestToast());
        // Position 1 is the first product row, whose id 1001 becomes the product_id extra.
        list.performItemClick(null, 1, 0);
        Intent product = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(1001, product.getIntExtra("product_id", 0));
    }

    /** Rules: images that arrive while stopped leave one carousel task, the footer row opens nothing, a failed page is asked again, a decimal price shows. */
    @Test
    public void channelRules() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class).putExtra("line_type", 3);
        // Stopping before settle() means the slider answer lands while the activity is not
        // started.
        ActivityController<ChannelActivity> controller = Robolectric.buildActivity(ChannelActivity.class, intent).create().start();
        ChannelActivity a = controller.stop().get();
        settle();
        // Read by reflection before the restart, so the assertion after resume checks the executor
        // that existed while stopped.
        ScheduledExecutorService scroll = ReflectionHelpers.getField(a, "scheduledExecutorService");
        controller.restart().resume().visible();
        assertTrue(scroll.isShutdown());

        ListView list = a.findViewById(R.id.channel_list_view);
        assertEquals(4, rows(list));
        // The header sits at 0 and the four rows at 1 to 4, so rows(list) + 1 = 5 is the footer
        // position, which must start nothing.
        list.performItemClick(null, rows(list) + 1, 0);
        assertNull(shadowOf(a).getNextStartedActivity());
        // While product/lists fails, the page-2 request fails. After clearing, the next scroll
        // asks for page 2 again rather than page 3, and the rows grow from 4 to 5.
        failing.add("product/lists");
        scrollToEnd(list);
        failing.clear();
        scrollToEnd(list);
        assertEquals("product/lists?type=3&page=2", last());
        assertEquals(5, rows(list));

        // One item with its price as a decimal string. total_pages 1 keeps the list to this single
        // page.
        answers.put("product/lists", "{\"data\":[{\"line_id\":7,\"title\":\"T\",\"price\":\"408.50\",\"image_url\":\"" + server.address() + "/images/a.png\"}],"
                + "\"meta\":{\"pagination\":{\"per_page\":10,\"total_pages\":1}}}");
        // A fresh activity built after the answer changed, so its first request receives the
        // decimal item.
        ListView decimal = Robolectric.buildActivity(ChannelActivity.class, intent).setup().get().findViewById(R.id.channel_list_view);
        settle();
        assertEquals("408.50", ((TextView) decimal.getAdapter().getView(1, null, decimal).findViewById(R.id.product_price)).getText().toString());
    }

    /** product/{id} gives the plan type and the page URL; at 100% share, the service call, order and the mine tab; no share for a product without data, a message for an unreadable answer. */
    @Test
    public void product() {
        // title_name and product_id are the two extras ProductActivity is given.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class)
                .putExtra("title_name", "商品详情").putExtra("product_id", 1012);
        Activity a = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        settle();
        // The first request is product/ followed by the product_id extra.
        assertEquals("product/1012", sent.get(0));
        WebView web = a.findViewById(R.id.product_view);
        assertEquals("http://m.app-site.example/pshow_1012?view_source=app&id_type=line", shadowOf(web).getLastLoadedUrl());
        // Before the page reports full progress, the order button has no listener.
        assertFalse(a.findViewById(R.id.to_order).hasOnClickListeners());
        // Progress 100 marks a finished load. It shows the bottom tools and web view and lets the
        // order button work.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tools_bottom_product).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        a.findViewById(R.id.bar_share).performClick();
        // Sharing leaves a non-empty icon.jpg in the data folder's images directory.
        assertTrue(new File(JFileKit.getDataFolderPath(a) + "/images/icon.jpg").length() > 0);

        a.findViewById(R.id.btn_service).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The call entry dismisses the dialog and starts ACTION_CALL with a tel: URI.
        dialog.findViewById(R.id.call_phone).performClick();
        assertFalse(dialog.isShowing());
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02000000000", call.getDataString());

        a.findViewById(R.id.to_order).performClick();
        Intent order = shadowOf(a).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(1012, order.getIntExtra("product_id", 0));
        assertEquals(4, order.getIntExtra("plan_type", 0));

        // Mine opens IndexActivity and stores 3 in default_index_fragment, the value HomeTest
        // shows selecting the mine tab.
        a.findViewById(R.id.btn_mine).performClick();
        assertEquals(IndexActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, a.getSharedPreferences("mutual", 0).getInt("default_index_fragment", 0));

        // The copied intent keeps the title and changes only the id.
        Activity gone = Robolectric.buildActivity(ProductActivity.class, new Intent(intent).putExtra("product_id", 9999)).setup().get();
        settle();
        WebView goneWeb = gone.findViewById(R.id.product_view);
        shadowOf(goneWeb).getWebChromeClient().onProgressChanged(goneWeb, 100);
        assertEquals(View.GONE, gone.findViewById(R.id.bar_share).getVisibility());

        // An HTML body instead of JSON cannot be read, which is reported by toast.
        answers.put("product/1012", "<html>502 Bad Gateway</html>");
        Robolectric.buildActivity(ProductActivity.class, intent).setup();
        settle();
        assertEquals("没有获取到商品数据", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Collects the word entry of each adapter item in order. The set drops repeats, so its size
     * counts distinct words.
     */
    private static Set<Object> words(GridView grid) {
        Set<Object> words = new LinkedHashSet<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            words.add(((Map<?, ?>) grid.getAdapter().getItem(i)).get("word"));
        }
        return words;
    }
}
