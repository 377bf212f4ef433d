/*
 * Exercises the app's entry points under Robolectric: launcher and splash delay, the one-time
 * guide, bottom tabs, the update check and APK install, push and deep-link routing, home entries
 * and carousel, the crash log and CommonTools' label tables. Most tests first mark the guide as
 * seen so IndexActivity does not divert to GuideActivity. They then launch each activity from the
 * intent next() takes off the application's started-activity queue, one per call. Timed steps
 * advance the main looper by hand. Screens that fill asynchronously are awaited with waitFor or
 * loaded before any assertion.
 */
package com.bridavex.jmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bridavex.jmapp.activity.ChannelActivity;
import com.bridavex.jmapp.activity.GuideActivity;
import com.bridavex.jmapp.activity.IndexActivity;
import com.bridavex.jmapp.activity.MobileActivity;
import com.bridavex.jmapp.activity.ProductActivity;
import com.bridavex.jmapp.activity.SearchListActivity;
import com.bridavex.jmapp.activity.StartActivity;
import com.bridavex.jmapp.util.CommonTools;
import com.bridavex.jmapp.util.JFileKit;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The launch, guide, tabs, update, push, deep link, home entries, carousel and crash log jobs.
 */
public class HomeTest extends ListTestBase {

    /**
     * Shared by the preferences, the broadcast and the started-activity queue that next() reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The launcher intent opens StartActivity, which after its delay opens IndexActivity; the home tab fills from the stand-in. */
    @Test
    public void launchFillsHome() {
        guideSeen();
        Activity splash = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(splash instanceof StartActivity);
        // Nothing is started before the splash delay passes.
        assertNull(next());
        // 2900 ms of looper time is enough for the splash to finish and forward, as the next
        // assertions show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(splash.isFinishing());
        IndexActivity index = loaded(launch(next()));
        ViewGroup hot = index.findViewById(R.id.hot_container);
        // Child 1 holds the first product pair; child 3, the last, has its second product slot
        // INVISIBLE, so the slot keeps its space.
        assertEquals(4, hot.getChildCount());
        View first = hot.getChildAt(1);
        View mark = ((ViewGroup) first.findViewById(R.id.reduce_module_1)).getChildAt(0);
        assertEquals("1001 三亚双飞5日游 立减50 桂林山水4日游", text(first, R.id.line_id_1) + " " + text(first, R.id.product_title_1)
                + " " + text(mark, R.id.text) + " " + text(first, R.id.product_title_2));
        assertEquals(View.INVISIBLE, hot.getChildAt(3).findViewById(R.id.hot_product_2).getVisibility());
        ViewGroup destinations = index.findViewById(R.id.destination_container);
        assertEquals(3, destinations.getChildCount());
        assertEquals("三亚 山水甲天下", text(destinations.getChildAt(1), R.id.destination_keyword_1) + " "
                + text(destinations.getChildAt(1), R.id.destination_content_2));
        assertEquals(4, ((ViewGroup) index.findViewById(R.id.circle_container)).getChildCount());
        // A count of Integer.MAX_VALUE lets the carousel page without end. slide() relies on this
        // to jump to position 4000 + n.
        assertEquals(Integer.MAX_VALUE, ((ViewPager) index.findViewById(R.id.carousel_view_pager)).getAdapter().getCount());
    }

    /** Leaving the splash during its delay opens nothing; a pause and resume in it opens IndexActivity once. */
    @Test
    public void splashForwardsOnceWhileShown() {
        guideSeen();
        ActivityController<StartActivity> left = Robolectric.buildActivity(StartActivity.class, launcher()).setup();
        // Back during the delay, followed by full teardown; the pending forward must not start
        // anything.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(next());
        ActivityController<StartActivity> paused = Robolectric.buildActivity(StartActivity.class, launcher()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The pause and resume come 1000 ms in. Waiting 2900 ms more crosses the delay, and the
        // null from the second next() shows just one start.
        paused.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(IndexActivity.class.getName(), next().getComponent().getClassName());
        assertNull(next());
    }

    /** The first IndexActivity opens the guide; closing it through its button is remembered. */
    @Test
    public void guideShownUntilClosed() {
        // No first_open preference is set here, so IndexActivity starts GuideActivity.
        launch(new Intent(app, IndexActivity.class));
        Intent intent = next();
        assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
        Activity guide = launch(intent);
        ((ViewPager) guide.findViewById(R.id.guide_view_pager)).setCurrentItem(2, false);
        // Page 2 is set without animation; idling lets the pager settle before the enter button is
        // tapped.
        idle();
        guide.findViewById(R.id.guide_enter).performClick();
        assertTrue(guide.isFinishing());
        // Only the key's presence is checked, and guideSeen writes the same key.
        assertTrue(app.getSharedPreferences("jm_app", 0).contains("first_open"));
        launch(new Intent(app, IndexActivity.class));
        assertNull(next());
    }

    /** The bottom tabs switch fragments; default_index_fragment 3 picks the mine tab on onStart and is reset. */
    @Test
    public void tabsSwitchAndPrefPicksMine() {
        guideSeen();
        ActivityController<IndexActivity> controller = Robolectric.buildActivity(IndexActivity.class).setup();
        IndexActivity index = controller.get();
        index.findViewById(R.id.tools_llyt_service).performClick();
        assertTab(index, "servicefragment", R.id.tools_iv_service);
        index.findViewById(R.id.tools_llyt_index).performClick();
        assertTab(index, "indexfragment", R.id.tools_iv_index);
        SharedPreferences mutual = app.getSharedPreferences("mutual", 0);
        // commit() writes before returning, so the value is in place when the restart's onStart
        // reads it.
        mutual.edit().putInt("default_index_fragment", 3).commit();
        // The restart runs onStart again, which reads the preference.
        controller.pause().stop().restart().resume();
        assertTab(index, "minefragment", R.id.tools_iv_mine);
        assertFalse(index.findViewById(R.id.tools_iv_index).isSelected());
        // Reset to 0 after use, so a later onStart keeps the current tab.
        assertEquals(0, mutual.getInt("default_index_fragment", -1));
    }

    /** Offer, APK download with progress; the unsigned build APK is refused, one with the app's (registered) signature is installed. */
    @Test
    public void updateDownloadsChecksSignatureAndInstalls() throws Exception {
        guideSeen();
        // A made-up signature registered as the app's own. Downloaded archives are compared
        // against it.
        Signature own = new Signature("30820105");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{own};
        File apk = new File("target/resources.apk").getAbsoluteFile();
        // The property holds the build APK's path; the finally block clears it so it cannot reach
        // later tests.
        System.setProperty("jmapp.apk", apk.getPath());
        try {
            IndexActivity index = launch(new Intent(app, IndexActivity.class));
            // The offer appears only after the version request answers, so the test polls instead
            // of idling once.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("1. 新增订单列表筛选\n2. 修复已知问题", text(offer.getWindow().getDecorView(), android.R.id.message));
            assertEquals("稍后更新", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            // Accepting starts the download. The build APK carries no matching signature, so the
            // result is the retry dialog with the failure message.
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != offer && ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("下载失败，请检查网络连接！", text(retry.getWindow().getDecorView(), android.R.id.message));
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                    .filter(d -> d instanceof ProgressDialog).findFirst().get();
            // Max is the APK size in KiB: the length is cast to int, then divided, so 10240 bytes
            // gives 10. Progress at max shows the whole file was read before the refusal.
            assertEquals((int) apk.length() / 1024, progress.getMax());
            assertEquals(progress.getMax(), progress.getProgress());
            assertFalse(progress.isShowing());
            File file = new File(index.getExternalFilesDir("apk"), "jmapp-1.1.0.apk");
            // A refused download is not left at its target path.
            assertFalse(file.exists());

            PackageInfo signed = new PackageInfo();
            signed.packageName = app.getPackageName();
            signed.signatures = new Signature[]{own};
            // From here the package manager reports the target file as signed with the app's
            // signature, so the retry passes the check.
            packages.setPackageArchiveInfo(file.getPath(), signed);
            retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // peek leaves the intent on the queue for next() to take.
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent install = next();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The install data is a content URI under the file provider's apk path, not a file
            // URI.
            assertEquals("content://com.bridavex.jmapp.fileprovider/apk/jmapp-1.1.0.apk", install.getData().toString());
            assertTrue(file.exists());
        } finally {
            System.clearProperty("jmapp.apk");
        }
    }

    /** A secure download address from app/version is kept as given. */
    @Test
    public void updateKeepsSecureAddress() {
        guideSeen();
        String address = "https://dl.travelapp.example/download/jmapp-1.1.0.apk";
        // force_update is false and expl is empty; the offer dialog still appears.
        answers.put("app/version", "{\"data\":{\"version\":\"1.1.0\",\"url\":\"" + address + "\",\"force_update\":false,\"expl\":\"\"}}");
        IndexActivity index = launch(new Intent(app, IndexActivity.class));
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(address, index.appUrl);
    }

    /** IndexActivity.versionCompare: segments compare as numbers; a longer version with the same start is newer. */
    @Test
    public void versionCompare() {
        IndexActivity index = new IndexActivity();
        // Second segments 10 and 9 compare as numbers, so 1.10.0 is newer even though the text "1"
        // sorts before "9".
        assertEquals(1, (int) index.versionCompare("1.10.0", "1.9.0"));
        // Equal through two segments; the longer version wins, so the result is -1.
        assertEquals(-1, (int) index.versionCompare("1.0", "1.0.1"));
        assertEquals(1, (int) index.versionCompare("2.0", "1.9.9"));
        assertEquals(0, (int) index.versionCompare("1.1.0", "1.1.0"));
    }

    /** A notification-opened broadcast goes through StartActivity and IndexActivity to MobileActivity on the pushed url. */
    @Test
    public void pushOpensPushedUrl() {
        guideSeen();
        String url = "https://m.travelapp.example/Goods/lists?cat_id=7";
        // The broadcast is limited to the app's package. The extra is JSON whose t is url and
        // whose v is the target.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"t\":\"url\",\"v\":\"" + url + "\"}"));
        idle();
        Intent start = next();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        launch(start);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(launch(next()) instanceof IndexActivity);
        // The intent after IndexActivity opens MobileActivity. page() joins its loading title and
        // the loaded url.
        assertEquals("加载中... " + url, page(next()));
    }

    /** A product link resolves to StartActivity, which leads through IndexActivity to ProductActivity for that id and title; with the app running, through onNewIntent. */
    @Test
    public void productLinkOpensProduct() {
        guideSeen();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.app-site.example/pshow_1001"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks that the manifest's link filter picks
        // StartActivity for pshow URLs.
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(StartActivity.class.getName(), target.activityInfo.name);
        launch(new Intent(view).setClassName(app, target.activityInfo.name));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        // The controller is kept so the second link can reach this running IndexActivity through
        // newIntent.
        ActivityController<IndexActivity> running = Robolectric.buildActivity(IndexActivity.class, next()).setup();
        Intent intent = next();
        assertEquals("商品详情", intent.getStringExtra("title_name"));
        ProductActivity product = launch(intent);
        assertEquals("商品详情", text(product.getWindow().getDecorView(), R.id.bar_title));
        WebView web = product.findViewById(R.id.product_view);
        // The product page loads after its request answers, so the test polls for a loaded URL.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("http://m.app-site.example/pshow_1001?view_source=app&id_type=line", shadowOf(web).getLastLoadedUrl());

        // view is changed in place to the second product URL and sent through StartActivity again.
        launch(view.setData(Uri.parse("http://m.app-site.example/pshow_1002")).setClassName(app, target.activityInfo.name));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        // The forwarded intent is delivered to the running IndexActivity, which starts
        // ProductActivity with id 1002.
        running.newIntent(next());
        assertEquals(1002, next().getIntExtra("product_id", 0));
    }

    /** Search bar, a channel button, a hot product and a hot destination open MobileActivity on their pages. */
    @Test
    public void homeEntriesOpenPages() {
        guideSeen();
        IndexActivity index = loaded(Robolectric.buildActivity(IndexActivity.class).setup().get());
        index.findViewById(R.id.search_et).performClick();
        assertEquals("搜索 https://m.travelapp.example/Index/search", page(next()));
        index.findViewById(R.id.but_04).performClick();
        assertEquals("国内旅游 https://m.travelapp.example/Goods/lists?cat_id=3", page(next()));
        ((ViewGroup) index.findViewById(R.id.hot_container)).getChildAt(1).findViewById(R.id.hot_product_2).performClick();
        Intent product = next();
        // Hot products open MobileActivity with sharing enabled.
        assertTrue(product.getBooleanExtra("is_share", false));
        assertEquals("商品详情 https://m.travelapp.example/pshow_1002", page(product));
        ((ViewGroup) index.findViewById(R.id.destination_container)).getChildAt(1).findViewById(R.id.destination_1).performClick();
        // The destination keyword reaches the URL percent-encoded.
        assertEquals("热门目的地 https://m.travelapp.example/Goods/lists?keyword=%E4%B8%89%E4%BA%9A", page(next()));
    }

    /** Carousel slides open search results, a web page, a channel with its line type and a product with its title. */
    @Test
    public void carouselSlidesOpenTargets() {
        guideSeen();
        IndexActivity index = loaded(Robolectric.buildActivity(IndexActivity.class).setup().get());
        Intent search = slide(index, 0, "slide_island");
        assertEquals(SearchListActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("三亚", search.getStringExtra("keyword"));
        Intent url = slide(index, 1, "slide_sale");
        assertEquals(MobileActivity.class.getName(), url.getComponent().getClassName());
        assertEquals("https://m.travelapp.example/Index/hot_sell", url.getStringExtra("url"));
        assertTrue(url.getBooleanExtra("is_open_url", false) && url.getBooleanExtra("is_share", false));
        // Launching the channel intent checks its title, which shows the line type passed through.
        ChannelActivity channel = launch(slide(index, 2, "slide_list"));
        assertEquals("国内旅游", text(channel.getWindow().getDecorView(), R.id.bar_title));
        Intent product = slide(index, 3, "slide_product");
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(1001, product.getIntExtra("product_id", 0));
        assertEquals("商品详情", product.getStringExtra("title_name"));
    }

    /** An uncaught exception reaches the handler LocalApplication installs and is written under the log folder. */
    @Test
    public void uncaughtExceptionIsLogged() throws Exception {
        // Throwing on its own thread sends the exception to the default uncaught handler instead
        // of JUnit.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "crasher");
        thread.start();
        // The handler runs on the dying thread before join returns, so the log is written by then.
        thread.join();
        StringBuilder logs = new StringBuilder();
        for (File log : new File(JFileKit.getDiskCacheDir(app) + "/log").listFiles()) {
            logs.append(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        }
        assertTrue(logs.toString(), logs.indexOf("thread: crasher") >= 0 && logs.indexOf("IllegalStateException: boom") >= 0);
    }

    /** CommonTools' labels for generations, order sources, traveller types and pay states, unknown codes included. */
    @Test
    public void commonToolsLabels() {
        // An unknown generation maps to an empty string, hence the trailing comma.
        assertEquals("成人,长者,儿童,婴儿,", CommonTools.getGeneration("adult") + "," + CommonTools.getGeneration("elderly")
                + "," + CommonTools.getGeneration("child") + "," + CommonTools.getGeneration("baby") + "," + CommonTools.getGeneration("x"));
        // Codes with no source label fall back to one default label.
        assertEquals("电脑网页,移动网页,客服下单,微信下单,其他,其他,其他,其他,手机应用,其他,其他,其他,其他", labels(CommonTools::getSingleType));
        // Unknown traveller codes give null, printed as null by String.valueOf.
        assertEquals("null,成人,婴儿,儿童,长者,null,null,null,null,null,null,null,null", labels(CommonTools::getTravelerType));
        assertEquals("异常状态,异常状态,待确认,待付款,待付款,待验证,已付款,交易完成,交易关闭,已验证,已退款,退款中,异常状态",
                labels(CommonTools::getPayState));
        assertEquals("异常状态,异常状态,待付款,待付款,待付款,待付款,已付款,已付款,交易关闭,已付款,已退款,退款中,异常状态",
                labels(CommonTools::getOrderPayState));
    }

    /** CommonTools.getSDPath: no path while external storage is not mounted. */
    @Test
    public void sdPathWithoutStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(CommonTools.getSDPath());
    }

    /**
     * Maps codes 0 to 12 inclusive to labels and joins all thirteen with commas.
     */
    private static String labels(IntFunction<String> label) {
        return IntStream.rangeClosed(0, 12).mapToObj(label).map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * Writes the first_open key that IndexActivity checks, so no guide is started.
     */
    private void guideSeen() {
        app.getSharedPreferences("jm_app", 0).edit().putString("first_open", "1").commit();
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Pops the next started intent. Each call consumes one, so a second call yields the following
     * start or null.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds and fully sets up the activity the intent names, typed by the caller's assignment. An
     * unknown class name fails the test.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T launch(Intent intent) {
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls until the hot and destination containers each have more than one child and the circle
     * container has any.
     */
    private static IndexActivity loaded(IndexActivity index) {
        waitFor(() -> count(index, R.id.hot_container) > 1 && count(index, R.id.destination_container) > 1
                && count(index, R.id.circle_container) > 0);
        return index;
    }

    private static int count(Activity activity, int id) {
        return ((ViewGroup) activity.findViewById(id)).getChildCount();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Idles so pending fragment transactions run, then checks the content frame's fragment tag and
     * the tab icon's selected state.
     */
    private static void assertTab(IndexActivity index, String tag, int icon) {
        idle();
        assertEquals(tag, index.getSupportFragmentManager().findFragmentById(R.id.index_flyt_content).getTag());
        assertTrue(index.findViewById(icon).isSelected());
    }

    /** Opens MobileActivity with the intent; returns its title and the url its web view loads. */
    private static String page(Intent intent) {
        MobileActivity mobile = launch(intent);
        return text(mobile.getWindow().getDecorView(), R.id.bar_title) + " "
                + shadowOf((WebView) mobile.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    /** Pages the home carousel to a slide, taps the page showing the image and returns the started intent. */
    private Intent slide(IndexActivity index, int slide, String image) {
        ViewPager pager = index.findViewById(R.id.carousel_view_pager);
        // 4000 + slide lands deep inside the endless adapter. Several pages may be attached, so
        // the image tag picks the right one.
        pager.setCurrentItem(4000 + slide, false);
        idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Each page is matched by its image view's tag, which ends with the image file name.
            if (String.valueOf(page.findViewById(R.id.image_carousel_item).getTag()).endsWith("/" + image + ".png")) {
                page.performClick();
                return next();
            }
        }
        throw new AssertionError("no page shows " + image);
    }
}
