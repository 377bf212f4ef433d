/*
 * Builds the home screen: a looping image carousel, a two-column grid of hot products, a
 * two-column grid of destinations, a set of channel buttons and a scan button that needs the
 * camera permission. Setup sizes the carousel from the screen width and wires the adapter, the
 * page listener and the click handlers. It then sends three independent GET requests, and each
 * callback fills its own section from the JSON "data" field. For the carousel, a background
 * scheduled task increments currentItem and the page listener overwrites it, while a Handler moves
 * the pager. The executor is started in onStart and again after carousel data arrives, and it is
 * shut down in onStop.
 */
package com.bridavex.jmapp.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bridavex.jmapp.R;
import com.bridavex.jmapp.activity.ChannelActivity;
import com.bridavex.jmapp.activity.MipcaActivityCapture;
import com.bridavex.jmapp.activity.MobileActivity;
import com.bridavex.jmapp.adapter.ImageCarouselAdapter;
import com.bridavex.jmapp.application.LocalApplication;
import com.bridavex.jmapp.cache.AsyncImageLoader;
import com.bridavex.jmapp.entity.ImageItem;
import com.bridavex.jmapp.util.CommonTools;
import com.bridavex.jmapp.util.ConstantsUtil;
import com.bridavex.jmapp.util.DisplayUtil;
import com.bridavex.jmapp.util.JListKit;
import com.bridavex.jmapp.view.MyScrollView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Registers as the scroll listener of the page's MyScrollView, though the callback does nothing;
 * the annotated fields below are bound by xUtils ViewInject, so they are only usable after that
 * injection has run.
 */
public class IndexFragment extends BaseFragment implements MyScrollView.OnScrollListener {

    /**
     * Tapping this icon checks the camera permission before opening the scanner; the listener is
     * attached in initParams.
     */
    @ViewInject(R.id.scan_code)
    ImageView scan_code;

    /**
     * The pager's height is set at runtime from the screen width, overriding whatever the layout
     * gives it.
     */
    @ViewInject(R.id.carousel_view_pager) //轮播图
            ViewPager carousel_view_pager;
    /**
     * Gets the same LayoutParams instance as the pager, so both always have the same computed
     * height.
     */
    @ViewInject(R.id.carousel_default_image)
    ImageView carousel_default_image;
    /**
     * Receives one dot per carousel image, and only when there are at least two images.
     */
    @ViewInject(R.id.circle_container)
    LinearLayout circle_container;

    @ViewInject(R.id.scroll_view)
    MyScrollView scroll_view;

    /**
     * Set to GONE when the hot-sale list is empty; otherwise made visible and filled with rows of
     * two products.
     */
    @ViewInject(R.id.hot_container)
    LinearLayout hot_container;

    /**
     * Handled like hot_container, with rows of two destinations instead of products.
     */
    @ViewInject(R.id.destination_container)
    LinearLayout destination_container;

    /**
     * Starts empty and is replaced by the list parsed from the slider response; its size sets the
     * dot count, the modulo used to pick a dot and whether auto-scroll is scheduled.
     */
    protected List<ImageItem> carouselImageList = JListKit.arrayList();
    /**
     * Holds a raw pager index, not an image index: once data loads it starts near size*1000 and is
     * reduced modulo the list size only when a dot is chosen. Both the scroll task thread and the
     * page listener write it under the lock on carousel_view_pager.
     */
    protected int currentItem = 0;                  //轮播图当前步骤
    protected int carousel_imageH;                  //轮播图的高
    /**
     * Keep the row being built across loop iterations, so the second item of a pair is placed in
     * the row that was inflated for the first.
     */
    protected View hotProductItem, destinationItem; //热门推荐
    /**
     * Page name given to the analytics page start and end calls, which are paired across onResume
     * and onPause.
     */
    private final String mPageName = "Home";

    /**
     * Replaced on each StartScrollTask call and shut down in onStop; null until the first start.
     */
    protected ScheduledExecutorService scheduledExecutorService;
    protected ImageCarouselAdapter imageCarouselAdapter;

    /**
     * Request code that routes the scanner's result back to onActivityResult; the camera
     * permission request uses a separate code, 1.
     */
    private static final int SCAN_GREQUEST_CODE = 700;

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(context);
        MobclickAgent.onPageStart(mPageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(context);
        MobclickAgent.onPageEnd(mPageName);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_index;
    }

    @Override
    protected void initParams() {
        // The carousel height is the screen width divided by 1.75 and truncated, so a
        // 1080-pixel-wide screen gives 617 pixels.
        carousel_imageH = (int) (LocalApplication.getInstance().screenW / 1.75);
        // One params object goes to both the pager and the fallback image, which keeps the two
        // views the same size.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, carousel_imageH);
        layoutParams.height = carousel_imageH;
        carousel_view_pager.setLayoutParams(layoutParams);
        carousel_default_image.setLayoutParams(layoutParams); //默认图片的大小

        // 滚动图片
        imageCarouselAdapter = new ImageCarouselAdapter(context, carouselImageList, getActivity(), carousel_imageH);
        // The adapter was built with the initial empty list; images loaded later reach it through
        // refreshData.
        carousel_view_pager.setAdapter(imageCarouselAdapter);
        // The listener keeps currentItem and the highlighted dot in step with the page that is
        // showing, including pages the user swipes to by hand.
        carousel_view_pager.setOnPageChangeListener(new ImageCarouselChangeListener());

        // Sets the cache expiry on the shared HTTP client to 1000 * 120 ms, which is two minutes,
        // before the three section requests are sent.
        LocalApplication.getInstance().httpUtils.configCurrentHttpCacheExpiry(1000 * 120);

        // Registered so the scroll view reports its offsets, although onScroll ignores them.
        scroll_view.setOnScrollListener(this);

        scan_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the camera permission, this tap does not open the scanner. A rationale
                // dialog comes before the request only when the system says one should be shown.
                // This fragment has no permission-result handler, so once the permission is
                // granted the user taps again to scan.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                        new AlertDialog.Builder(getActivity()).setMessage("申请相机权限").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                            }
                        }).show();
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                    }
                    // 相机权限没有获取到
                } else {
                // 相机权限已获取
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MipcaActivityCapture.class);
                    // If a scanner activity is already in the task, the activities above it are
                    // cleared instead of a new copy being stacked on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Started from the fragment, so the result comes back to this fragment's
                    // onActivityResult under code 700.
                    startActivityForResult(intent, SCAN_GREQUEST_CODE);
                }
            }
        });

        // The three loads are asynchronous and independent: their callbacks may arrive in any
        // order, and each one touches only its own section.
        loadCarouselData();
        loadHotData();
        loadDestinationData();
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the slider data has not arrived yet, the list is empty and nothing is scheduled;
        // loadCarouselData starts the task again once there are images. On a return to the screen,
        // this restarts the rotation that onStop halted.
        StartScrollTask(); //定时切换图片开始
    }

    @Override
    public void onStop() {
        super.onStop();
        if (scheduledExecutorService != null) {
            // After shutdown, the executor runs no further periodic ticks, which stops auto-scroll
            // while the fragment is stopped; onStart builds a fresh executor.
            scheduledExecutorService.shutdown();
        }
    }

    /**
     * Fetches hot-sale products and lays them out two per row. Each entry is read for image_url,
     * id, price, title and url, plus an optional reduce_label array.
     */
    protected void loadHotData() {
        LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET, ConstantsUtil.SERVER_URL + "product/hot_sale",
                new RequestCallBack<Object>() {
                    @Override
                    public void onSuccess(ResponseInfo<Object> responseInfo) {
                        try {
                            // If the data array is missing, size() throws and the catch below
                            // absorbs it; any other parse or view error also ends up there, and
                            // rows already added stay in place.
                            JSONArray hotList = JSONObject.parseObject(responseInfo.result
                                    .toString()).getJSONArray("data");

                            if (hotList.size() > 0) {
                                hot_container.setVisibility(View.VISIBLE);
                                // Each card is half of the screen width minus 30 dp, and its
                                // height is that width divided by 1.7. On a 1080-pixel screen
                                // where dip2px(30) returns 90, this gives (1080 - 90) / 2 = 495 by
                                // 291 pixels.
                                int productW = (LocalApplication.getInstance().screenW - DisplayUtil
                                        .dip2px(context, 30)) / 2, productH = (int) (productW / 1.7);
                                // The height set below replaces WRAP_CONTENT, and this single
                                // params object is applied to every product image in every row.
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                layoutParams.height = productH;

                                // 每两个商品放在同一行
                                for (int i = 0, counter = 0; i < hotList.size(); i++) {
                                    // An even counter opens a new row and fills slot 1; an odd
                                    // counter fills slot 2 and adds the row. Traced with three
                                    // items: item 0 opens row A, item 1 fills A's second slot and
                                    // adds A, and item 2 opens row B and, being last, hides B's
                                    // second slot and adds B.
                                    if (counter % 2 == 0) {
                                        hotProductItem = LinearLayout.inflate(context,
                                                R.layout.index_hot_item, null);
                                        hotProductItem
                                                .findViewById(R.id.product_image_1)
                                                .setLayoutParams(layoutParams);
                                        ImageView product_image = (ImageView) hotProductItem
                                                .findViewById(R.id.product_image_1);
                                        // The tag holds the same URL that is passed to the loader,
                                        // along with the row view and the target size.
                                        product_image.setTag(hotList.getJSONObject(i).getString("image_url"));
                                        AsyncImageLoader.getInstance(context).loadBitmaps(hotProductItem, product_image, hotList
                                                .getJSONObject(i).getString("image_url"), productW, productH);

                                        ((TextView) hotProductItem
                                                .findViewById(R.id.line_id_1))
                                                .setText(hotList
                                                        .getJSONObject(i).getString("id"));

                                        ((TextView) hotProductItem
                                                .findViewById(R.id.product_price_1))
                                                .setText(hotList
                                                        .getJSONObject(i).getString("price"));

                                        // Each label string becomes one inflated mark view
                                        // appended to this slot's module; an item without the
                                        // array gets no marks.
                                        LinearLayout reduce_module = (LinearLayout) hotProductItem
                                                .findViewById(R.id.reduce_module_1);
                                        JSONArray reduce_label = hotList
                                                .getJSONObject(i).getJSONArray(
                                                        "reduce_label");
                                        if (reduce_label != null) {
                                            for (int j = 0; j < reduce_label
                                                    .size(); j++) {
                                                LinearLayout mark = (LinearLayout) LinearLayout.inflate(
                                                        context,
                                                        R.layout.index_mark, null);
                                                ((TextView) mark
                                                        .findViewById(R.id.text))
                                                        .setText(reduce_label
                                                                .getString(j));
                                                reduce_module.addView(mark);
                                            }
                                        }

                                        ((TextView) hotProductItem
                                                .findViewById(R.id.product_title_1))
                                                .setText(hotList
                                                        .getJSONObject(i).getString("title"));
                                        // Copied into finals so the click listener captures this
                                        // item's URL and its one-based position.
                                        final String url = hotList
                                                .getJSONObject(i)
                                                .getString("url");
                                        final int position = i + 1;
                                        hotProductItem
                                                .findViewById(R.id.hot_product_1)
                                                .setOnClickListener(
                                                        new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    View v) {
                                                                // Only the first ten products send a HomePromotions
                                                                // event, and each event is labelled with the
                                                                // product's one-based position.
                                                                if (position <= 10) {
                                                                    MobclickAgent
                                                                            .onEvent(
                                                                                    context,
                                                                                    "HomePromotions",
                                                                                    "第"
                                                                                            + position
                                                                                            + "个商品");
                                                                }
                                                                // A product opens in MobileActivity with the
                                                                // server-supplied URL, complete_url true and sharing
                                                                // enabled.
                                                                Intent intent = new Intent(
                                                                        getActivity(),
                                                                        MobileActivity.class);
                                                                intent.putExtra(
                                                                        "title",
                                                                        getResources()
                                                                                .getString(
                                                                                        R.string.product_title));
                                                                intent.putExtra(
                                                                        "url", url);
                                                                intent.putExtra(
                                                                        "is_share",
                                                                        true);
                                                                intent.putExtra(
                                                                        "complete_url",
                                                                        true);
                                                                startActivity(intent);
                                                            }
                                                        });
                                        // When the count is odd, the last item has no partner, so
                                        // its row is added here with slot 2 hidden; INVISIBLE,
                                        // unlike GONE, keeps the empty slot's space in the layout.
                                        if (i == hotList.size() - 1) {
                                            counter = 0;
                                            hotProductItem.findViewById(
                                                    R.id.hot_product_2)
                                                    .setVisibility(View.INVISIBLE);
                                            hot_container
                                                    .addView(hotProductItem);
                                        }

                                        // Becomes odd so that the next item fills slot 2 of this
                                        // same row.
                                        counter++;
                                    } else {
                                        // Resetting to zero makes the next item open a new row.
                                        counter = 0;
                                        hotProductItem
                                                .findViewById(R.id.product_image_2)
                                                .setLayoutParams(layoutParams);
                                        ImageView product_image = (ImageView) hotProductItem
                                                .findViewById(R.id.product_image_2);
                                        // Unlike slot 1, this slot reads the URL with
                                        // get(...).toString(), so an entry without image_url
                                        // throws here and the catch stops building the grid.
                                        product_image.setTag(hotList
                                                .getJSONObject(i).get("image_url")
                                                .toString());
                                        AsyncImageLoader.getInstance(context)
                                                .loadBitmaps(
                                                        hotProductItem,
                                                        product_image,
                                                        hotList.getJSONObject(i)
                                                                .get("image_url")
                                                                .toString(),
                                                        productW, productH);

                                        ((TextView) hotProductItem
                                                .findViewById(R.id.line_id_2))
                                                .setText(hotList
                                                        .getJSONObject(i)
                                                        .getString("id"));

                                        ((TextView) hotProductItem
                                                .findViewById(R.id.product_price_2))
                                                .setText(hotList
                                                        .getJSONObject(i)
                                                        .getString("price"));

                                        LinearLayout reduce_module = (LinearLayout) hotProductItem
                                                .findViewById(R.id.reduce_module_2);
                                        JSONArray reduce_label = hotList
                                                .getJSONObject(i).getJSONArray(
                                                        "reduce_label");
                                        // Same label handling as slot 1, but applied to this
                                        // slot's own module.
                                        if (reduce_label != null) {
                                            for (int j = 0; j < reduce_label
                                                    .size(); j++) {
                                                LinearLayout mark = (LinearLayout) LinearLayout.inflate(
                                                        context,
                                                        R.layout.index_mark, null);
                                                ((TextView) mark
                                                        .findViewById(R.id.text))
                                                        .setText(reduce_label
                                                                .getString(j));
                                                reduce_module.addView(mark);
                                            }
                                        }

                                        ((TextView) hotProductItem
                                                .findViewById(R.id.product_title_2))
                                                .setText(hotList
                                                        .getJSONObject(i)
                                                        .getString("title"));

                                        final String url = hotList
                                                .getJSONObject(i)
                                                .getString("url");
                                        // position is i + 1, so the second card of the first row
                                        // reports position 2.
                                        final int position = i + 1;
                                        hotProductItem
                                                .findViewById(R.id.hot_product_2)
                                                .setOnClickListener(
                                                        new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    View v) {
                                                                if (position <= 10) {
                                                                    MobclickAgent
                                                                            .onEvent(
                                                                                    context,
                                                                                    "HomePromotions",
                                                                                    "第"
                                                                                            + position
                                                                                            + "个商品");
                                                                }
                                                                Intent intent = new Intent(
                                                                        getActivity(),
                                                                        MobileActivity.class);
                                                                intent.putExtra(
                                                                        "title",
                                                                        getResources()
                                                                                .getString(
                                                                                        R.string.product_title));
                                                                intent.putExtra(
                                                                        "url", url);
                                                                intent.putExtra(
                                                                        "is_share",
                                                                        true);
                                                                intent.putExtra(
                                                                        "complete_url",
                                                                        true);
                                                                startActivity(intent);
                                                            }
                                                        });
                                        // A row is added only after both of its slots are filled,
                                        // or in the odd-count case above.
                                        hot_container.addView(hotProductItem);
                                    }
                                }
                            } else {
                                // Hidden on an empty list; after a failed request or a parse
                                // error, the visibility stays as the layout set it.
                                hot_container.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // Failures are only logged, with no retry, so the section keeps its
                        // initial state.
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Uses the same two-per-row pairing as loadHotData, reading image, keyword, content and url
     * for each destination; it has no labels and no sharing flag.
     */
    protected void loadDestinationData() {
        LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET, ConstantsUtil.SERVER_URL + "product/hot_destination",
                new RequestCallBack<Object>() {
                    @Override
                    public void onSuccess(ResponseInfo<Object> responseInfo) {
                        try {
                            JSONArray destinationList = JSONObject.parseObject(responseInfo.result
                                    .toString()).getJSONArray("data");

                            if (destinationList.size() > 0) {
                                destination_container.setVisibility(View.VISIBLE);
                                // The width matches the product cards, but the height is the width
                                // divided by 2.2: a width of 495 gives a height of 225.
                                int itemW = (LocalApplication.getInstance().screenW - DisplayUtil
                                        .dip2px(context, 30)) / 2, itemH = (int) (itemW / 2.2);
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                layoutParams.height = itemH;

                                // 每两个目的地放在同一行
                                for (int i = 0, counter = 0; i < destinationList.size(); i++) {
                                    if (counter % 2 == 0) {
                                        destinationItem = LinearLayout.inflate(context,
                                                R.layout.index_destination_item, null);
                                        destinationItem
                                                .findViewById(R.id.destination_image_1)
                                                .setLayoutParams(layoutParams);
                                        ImageView destination_image = (ImageView) destinationItem
                                                .findViewById(R.id.destination_image_1);
                                        // The tag carries the same URL passed to the loader, as in
                                        // the product grid.
                                        destination_image.setTag(destinationList.getJSONObject(i).getString("image"));
                                        AsyncImageLoader.getInstance(context).loadBitmaps(destinationItem, destination_image, destinationList
                                                .getJSONObject(i).getString("image"), itemW, itemH);

                                        ((TextView) destinationItem.findViewById(R.id.destination_keyword_1)).setText(destinationList.getJSONObject(i).getString("keyword"));
                                        ((TextView) destinationItem.findViewById(R.id.destination_content_1)).setText(destinationList.getJSONObject(i).getString("content"));

                                        // Copied into finals so the listener keeps this
                                        // destination's one-based position and URL.
                                        final int position = i + 1;
                                        final String url = destinationList.getJSONObject(i).getString("url");
                                        destinationItem
                                                .findViewById(R.id.destination_1)
                                                .setOnClickListener(
                                                        new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                // HomeDestination events are sent only for the first
                                                                // ten destinations.
                                                                if (position <= 10) {
                                                                    MobclickAgent.onEvent(context, "HomeDestination", "第" + position + "个目的地");
                                                                }
                                                                // Destination pages open with a fixed title and
                                                                // complete_url true, but without the is_share extra.
                                                                Intent intent = new Intent(getActivity(), MobileActivity.class);
                                                                intent.putExtra("title", "热门目的地");
                                                                intent.putExtra("url", url);
                                                                intent.putExtra("complete_url", true);
                                                                startActivity(intent);
                                                            }
                                                        });

                                        // With an odd count, the last destination's row is added
                                        // here and its second slot is made invisible.
                                        if (i == destinationList.size() - 1) {
                                            counter = 0;
                                            destinationItem.findViewById(R.id.destination_2).setVisibility(View.INVISIBLE);
                                            destination_container.addView(destinationItem);
                                        }

                                        // Becomes odd so that the next destination fills slot 2 of
                                        // this row.
                                        counter++;
                                    } else {
                                        // Resetting to zero makes the next destination open a new
                                        // row.
                                        counter = 0;
                                        destinationItem
                                                .findViewById(R.id.destination_image_2)
                                                .setLayoutParams(layoutParams);
                                        ImageView destination_image = (ImageView) destinationItem
                                                .findViewById(R.id.destination_image_2);
                                        destination_image.setTag(destinationList.getJSONObject(i).getString("image"));
                                        AsyncImageLoader.getInstance(context).loadBitmaps(destinationItem, destination_image, destinationList
                                                        .getJSONObject(i).getString("image"),
                                                itemW, itemH);

                                        ((TextView) destinationItem
                                                .findViewById(R.id.destination_keyword_2))
                                                .setText(destinationList
                                                        .getJSONObject(i).getString("keyword"));

                                        ((TextView) destinationItem
                                                .findViewById(R.id.destination_content_2))
                                                .setText(destinationList
                                                        .getJSONObject(i).getString("content"));


                                        final int position = i + 1;
                                        final String url = destinationList.getJSONObject(i).getString("url");
                                        destinationItem
                                                .findViewById(R.id.destination_2)
                                                .setOnClickListener(
                                                        new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                if (position <= 10) {
                                                                    MobclickAgent.onEvent(context, "HomeDestination", "第" + position + "个目的地");
                                                                }
                                                                Intent intent = new Intent(getActivity(), MobileActivity.class);
                                                                intent.putExtra("title", "热门目的地");
                                                                intent.putExtra("url", url);
                                                                intent.putExtra("complete_url", true);
                                                                startActivity(intent);
                                                            }
                                                        });
                                        // The destination row is added once its second slot has
                                        // been filled.
                                        destination_container.addView(destinationItem);
                                    }
                                }
                            } else {
                                // An empty destination list hides the whole section.
                                destination_container.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // Failures are only logged, and the section stays as the layout left it.
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Loads the slider entries and hands them to the adapter; the dots and the rotation start only
     * when there are two or more entries.
     */
    protected void loadCarouselData() {
        LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET, ConstantsUtil.SERVER_URL + "site/slider",
                new RequestCallBack<Object>() {
                    @Override
                    public void onSuccess(ResponseInfo<Object> responseInfo) {
                        try {
                            // Reassigns the field to the entries parsed from the data string as
                            // ImageItem objects; a parse failure goes to the catch below.
                            carouselImageList = JSONObject.parseArray(JSONObject.parseObject(responseInfo.result
                                    .toString()).getString("data"), ImageItem.class);

                            // An empty result leaves the adapter untouched, and a single image is
                            // shown without dots or rotation.
                            if (carouselImageList.size() > 0) {
                                imageCarouselAdapter.refreshData(carouselImageList);
                            }
                            if (carouselImageList.size() > 1) {
                                setCircleImageView();
                                // currentItem is still 0 before the jump below, so the first dot
                                // is selected here; onPageSelected then selects again from the new
                                // index.
                                setCircleSelected(currentItem % carouselImageList.size());
                                // A large multiple of the size maps to the first image through the
                                // modulo: with 4 images the index is 4000, and 4000 % 4 = 0.
                                carousel_view_pager.setCurrentItem(carouselImageList.size() * 1000);
                                // Restarts the executor now that the list has more than one entry,
                                // because the run from onStart may have found the list empty.
                                StartScrollTask();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Description:设置轮播图底部轮廓圆点的个数
     */
    public void setCircleImageView() {
        // Each dot uses a selector drawable, so its look follows setSelected; the margins are 3
        // pixels on every side, not dp.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewPager.LayoutParams.WRAP_CONTENT,
                ViewPager.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(3, 3, 3, 3);
        for (int i = 0; i < carouselImageList.size(); i++) {
            ImageView circleImageView = new ImageView(context);
            circleImageView.setImageResource(R.drawable.carousel_circle_selector);
            circleImageView.setLayoutParams(layoutParams);
            circle_container.addView(circleImageView);
        }
        circle_container.setVisibility(View.VISIBLE);
    }

    /**
     * Description:底部圆点设置为选中状态
     */
    public void setCircleSelected(int index) {
        // Clears the selection on every dot up to the list size and then marks one. The index must
        // be below the dot count, which the callers ensure by taking a value modulo the list size.
        for (int i = 0; i < carouselImageList.size(); i++) {
            circle_container.getChildAt(i).setSelected(false);
        }
        circle_container.getChildAt(index).setSelected(true);
    }

    //定时轮播图片，需要在主线程里面修改 UI
    Handler handler = new Handler() {
        // This Handler is created by a field initializer with no looper argument, so messages run
        // on the looper of the thread that built the fragment. A message with what == 1 moves the
        // pager to the latest currentItem, and the size check skips the move while no images are
        // loaded.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && carouselImageList.size() > 0) {
                carousel_view_pager.setCurrentItem(currentItem);
            }
        }
    };

    /**
     * Runs on the executor thread. It only increments the index under the pager lock and posts
     * message 1, and the handler makes the pager change. From 4000, the tick asks for page 4001,
     * and onPageSelected then stores that value.
     */
    private class ScrollTask implements Runnable {
        @Override
        public void run() {
            synchronized (carousel_view_pager) {
                currentItem++;
                handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Keeps currentItem aligned with manual swipes, so the next automatic step continues from the
     * page the user chose.
     */
    private class ImageCarouselChangeListener implements
            ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            synchronized (carousel_view_pager) {
                // Taking the same lock as ScrollTask keeps this assignment from interleaving with
                // the background increment.
                currentItem = position;
            }
            // With 4 images, page 4001 selects dot 1.
            setCircleSelected(position % carouselImageList.size());
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Description: 启动轮播图片,每五秒钟更换一次
     */
    private void StartScrollTask() {
        // A new executor is built on every call, both from onStart and again after carousel data
        // arrives; the one before it is shut down. With fewer than two images nothing is
        // scheduled, so the carousel stands still.
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
        }
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        if (carouselImageList.size() > 1) {
            // The first step fires five seconds after scheduling and then repeats every five
            // seconds at a fixed rate.
            scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 5, 5, TimeUnit.SECONDS);
        }
    }

    /**
     * Nine views share this handler. Each clicked view must be a TextView or a subclass of it,
     * because its text is cast and sent as title_name.
     */
    @OnClick({R.id.search_et, R.id.but_01, R.id.but_03, R.id.but_05, R.id.but_07,
            R.id.but_02, R.id.but_04, R.id.but_06, R.id.but_08})
    public void viewOnClick(View view) {
        // ChannelActivity is only the default target: every id listed above switches the class to
        // MobileActivity before the activity starts.
        Intent intent = new Intent(getActivity(), ChannelActivity.class);
        intent.putExtra("title_name", ((TextView) view).getText());
        switch (view.getId()) {
            // Search opens a relative site path with complete_url false and, unlike the channel
            // buttons, sends no analytics event.
            case R.id.search_et:
                intent.setClass(getActivity(), MobileActivity.class);
                intent.putExtra("title", "搜索");
                intent.putExtra("url", "/Index/search");
                intent.putExtra("is_open_url", true);
                intent.putExtra("complete_url", false);
                break;
            // Each channel button opens a relative site path in MobileActivity with is_open_url
            // true, and logs a HomeChannel event named after its title.
            case R.id.but_01:
                intent.setClass(getActivity(), MobileActivity.class);
                intent.putExtra("title", "限时抢购");
                intent.putExtra("url", "/Index/hot_sell");
                intent.putExtra("is_open_url", true);
                intent.putExtra("complete_url", false);
                MobclickAgent.onEvent(context, "HomeChannel", "限时抢购");
                break;
            case R.id.but_03:
                intent.setClass(getActivity(), MobileActivity.class);
                intent.putExtra("title", "景点门票");
                intent.putExtra("url", "/Ticket/index");
                intent.putExtra("is_open_url", true);
                intent.putExtra("complete_url", false);
                MobclickAgent.onEvent(context, "HomeChannel", "景点门票");
                break;
            case R.id.but_05:
                intent.setClass(getActivity(), MobileActivity.class);
                intent.putExtra("title", "度假酒店");
                intent.putExtra("url", "/Hotel/index");
                intent.putExtra("is_open_url", true);
                intent.putExtra("complete_url", false);
                MobclickAgent.onEvent(context, "HomeChannel", "度假酒店");
                break;
            case R.id.but_07:
                intent.setClass(getActivity(), MobileActivity.class);
                intent.putExtra("title", "签证");
                intent.putExtra("url", "/Visa/index");
                intent.putExtra("is_open_url", true);
                intent.putExtra("complete_url", false);
                MobclickAgent.onEvent(context, "HomeChannel", "签证");
                break;
            // These category buttons differ only in the cat_id value passed to the goods list
            // path.
            case R.id.but_02:
                intent.setClass(getActivity(), MobileActivity.class);
                intent.putExtra("title", "周边旅游");
                intent.putExtra("url", "/Goods/lists?cat_id=2");
                intent.putExtra("is_open_url", true);
                intent.putExtra("complete_url", false);
                MobclickAgent.onEvent(context, "HomeChannel", "周边旅游");
                break;
            case R.id.but_04:
                intent.setClass(getActivity(), MobileActivity.class);
                intent.putExtra("title", "国内旅游");
                intent.putExtra("url", "/Goods/lists?cat_id=3");
                intent.putExtra("is_open_url", true);
                intent.putExtra("complete_url", false);
                MobclickAgent.onEvent(context, "HomeChannel", "国内旅游");
                break;
            case R.id.but_06:
                intent.setClass(getActivity(), MobileActivity.class);
                intent.putExtra("title", "出境旅游");
                intent.putExtra("url", "/Goods/lists?cat_id=7");
                intent.putExtra("is_open_url", true);
                intent.putExtra("complete_url", false);
                MobclickAgent.onEvent(context, "HomeChannel", "出境旅游");
                break;
            case R.id.but_08:
                intent.setClass(getActivity(), MobileActivity.class);
                intent.putExtra("title", "港澳旅游");
                intent.putExtra("url", "/Goods/lists?cat_id=9");
                intent.putExtra("is_open_url", true);
                intent.putExtra("complete_url", false);
                MobclickAgent.onEvent(context, "HomeChannel", "港澳旅游");
                break;
        }
        // The page transition helper is called with mode 1 after the activity has been started.
        startActivity(intent);
        CommonTools.pageJumpEffect(getActivity(), 1);
    }

    /**
     * Required by the scroll listener interface; the reported offsets are ignored.
     */
    @Override
    public void onScroll(int scrollY) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SCAN_GREQUEST_CODE:
                // RESULT_OK is a static constant read through the activity; any other result,
                // including a cancel, is ignored.
                if (resultCode == getActivity().RESULT_OK) {
                    // The scanned text comes back in the result extra and is only printed to
                    // standard output.
                    Bundle bundle = data.getExtras();
                    // 显示扫描到的内容

                    System.out.println(bundle.getString("result"));

                }
                break;
            default:
                break;

        }
    }
}
