/*
 * Builds a channel screen for one line type: a list whose header holds an auto-scrolling image
 * carousel with dot indicators, a grid of keyword tags and a search entry, followed by paged
 * product rows and a load-more footer. The line type from the launching intent picks the title,
 * the list name and the tag category. initParams then sends three independent GET requests, for
 * carousel images, tags and the first product page. Each callback fills a list that the matching
 * adapter already holds and refreshes it. Further pages load when scrolling comes to rest at the
 * list's end, guarded by isLoading, isMore and the server's page count. A single-thread scheduler
 * advances the carousel every five seconds through a main-thread Handler; it is started in onStart
 * or once images arrive, and shut down in onStop.
 */
package com.bridavex.jmapp.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bridavex.jmapp.R;
import com.bridavex.jmapp.adapter.ImageCarouselAdapter;
import com.bridavex.jmapp.adapter.ProductListAdapter;
import com.bridavex.jmapp.application.LocalApplication;
import com.bridavex.jmapp.entity.ImageItem;
import com.bridavex.jmapp.entity.ProductItem;
import com.bridavex.jmapp.entity.TagsItem;
import com.bridavex.jmapp.util.CommonTools;
import com.bridavex.jmapp.util.ConstantsUtil;
import com.bridavex.jmapp.util.JListKit;
import com.bridavex.jmapp.util.JStringKit;
import com.bridavex.jmapp.view.ProgressWheel;
import com.bridavex.jmapp.view.ToastMaker;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnScroll;
import com.lidroid.xutils.view.annotation.event.OnScrollStateChanged;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Handles clicks for the back button, search entry and tags toggle ids in one onClick, and item
 * clicks for both the product list and the tag grid in one onItemClick, telling the sources apart
 * by view id.
 */
public class ChannelActivity extends BaseActivity implements View.OnClickListener ,AdapterView.OnItemClickListener {

    @ViewInject(R.id.channel_list_view)
    ListView channel_list_view;

    /**
     * Added as the list's only header, so every list position is shifted by one; the carousel,
     * dots, tag grid and list title are all looked up inside it.
     */
    LinearLayout product_list_header;
    /**
     * Footer that stays while more pages may exist; it is removed once the last or a short page
     * arrives, or once a page comes back empty.
     */
    LinearLayout load_more_llyt;
    private LinearLayout slideContainer;
    private LinearLayout tagsContainer;
    private ViewPager imageViewPage;
    private GridView tagsGridView;
    private LinearLayout tagsMore;

    TextView product_list_name;
    @ViewInject(R.id.bar_title)
    TextView channel_title_name;
    @ViewInject(R.id.bar_return)
    TextView channel_title_retrun;

    @ViewInject(R.id.empty_data)
    TextView empty_data;

    private ImageCarouselAdapter imageAdapter;
    private SimpleAdapter tagsAdapter;
    private ProductListAdapter productListAdapter;
    /**
     * Set by onScroll when the last row is visible, and cleared by onScrollStateChanged when it
     * handles the next idle state.
     */
    private boolean isLastRaw = false;

    /**
     * True while a product page request is in flight, so another scroll to the end cannot start a
     * second request for the same page.
     */
    private boolean isLoading = false;
    /**
     * Turns false after a page returns no items; from then on scrolling never requests again.
     */
    private boolean isMore = true;
    /**
     * Filled from meta.pagination of each product response; it stays 0 until the first page
     * returns.
     */
    private int totalPages = 0;
    /**
     * Last page requested, counted from 1; loadDataList increments it before sending and the
     * failure callback rolls it back.
     */
    private int currentPage = 0;
    private int perPage = 0;
    /**
     * Channel type from the line_type extra, defaulting to 0; it is sent as type to the slider
     * endpoint and in the product list query.
     */
    private int lineType = 0;

    private String titleName;
    private String productListName;

    @ViewInject(R.id.loading)
    ProgressWheel loading;
    /**
     * Keyword category for the tags endpoint, derived from lineType in setTagsType.
     */
    private int tagsType = 0;
    /**
     * All products loaded so far across pages; the same list is handed to ProductListAdapter, and
     * list item clicks index into it.
     */
    private List<ProductItem> dataList = JListKit.productArrayList();
    /**
     * True while the tag grid is collapsed to at most eight entries.
     */
    private boolean isTagsMoreDown = true;

    /**
     * Full tag list from the tags response; the grid shows copies of its entries, held in
     * tagsList.
     */
    private List<TagsItem> allTags;

    /**
     * Carousel images; its size is the modulus that maps pager positions to dots.
     */
    private List<ImageItem> imageList = JListKit.arrayList();
    /**
     * Pager position, which can be far beyond imageList.size(); ScrollTask increments it and
     * onPageSelected overwrites it with the selected page.
     */
    private int currentItem = 0;
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Rows backing the tag grid; each map holds word, which the grid shows, plus action and value,
     * which onItemClick reads.
     */
    private List<Map<String, String>> tagsList = JListKit.arrayList();
    protected int carousel_imageH;
    /**
     * Page name passed to the Umeng analytics page start and end calls.
     */
    private final String mPageName= "ProductList";

    /**
     * Reads the launch extras into fields before returning the layout id; title_name and
     * product_list_name stay as given only for line types that setTagsType does not map.
     */
    @Override
    protected int getLayoutId() {
        Intent intent = getIntent();
        titleName = intent.getStringExtra("title_name");
        productListName = intent.getStringExtra("product_list_name");
        lineType = intent.getIntExtra("line_type",0);
        setTagsType();
        return R.layout.activity_channel;
    }
    /**
     * Maps lineType to a fixed title, list name and tag category; for example, line type 3 gives
     * category 3 and line type 6 gives category 2, while 0, 5 or any other value keeps the
     * intent's strings and uses category 0.
     */
    private void setTagsType(){
        switch (lineType) {
            case 1:
                titleName = "周边旅游";
                productListName = "精选周边旅游";
                tagsType = 5;
                break;
            case 2:
                titleName = "港澳旅游";
                productListName = "精选港澳旅游";
                tagsType = 7;
                break;
            case 3:
                titleName = "国内旅游";
                productListName = "精选国内旅游";
                tagsType = 3;
                break;
            case 4:
                titleName = "出境旅游";
                productListName = "精选出境旅游";
                tagsType = 4;
                break;
            case 6:
                titleName = "度假酒店";
                productListName = "精选度假酒店";
                tagsType = 2;
                break;
            case 7:
                titleName = "景点门票";
                productListName = "精选景点门票";
                tagsType = 6;
                break;
            default:
                tagsType = 0;
                break;
        }
    }

    @Override
    protected void initParams() {
        // Carousel height is the screen width divided by 1.9, truncated; a 1080-pixel-wide screen
        // gives 568.
        carousel_imageH = (int) (LocalApplication.getInstance().screenW / 1.9);
        channel_title_name.setText(titleName);
        product_list_header = (LinearLayout) getLayoutInflater().inflate(R.layout.product_list_header,null);
        product_list_name = (TextView) product_list_header.findViewById(R.id.product_list_name);
        product_list_name.setText(productListName);
        product_list_name.setVisibility(View.VISIBLE);
        imageViewPage = (ViewPager) product_list_header.findViewById(R.id.channel_image_gallery);
        slideContainer = (LinearLayout) product_list_header.findViewById(R.id.slide_container);
        tagsContainer = (LinearLayout) product_list_header.findViewById(R.id.tags_container);
        tagsGridView = (GridView) product_list_header.findViewById(R.id.tage_grid_view);
        tagsMore = (LinearLayout) product_list_header.findViewById(R.id.tags_more);
        imageAdapter = new ImageCarouselAdapter(context,imageList,this,carousel_imageH);
        // Binds only the word key of each tagsList row to the tag text view.
        tagsAdapter = new SimpleAdapter(context, tagsList, R.layout.tags_item, new String[]{"word"},
                new int[]{R.id.tags_name_text});
        // The same height-only params size both the pager and the default carousel image, so both
        // share the computed carousel height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, carousel_imageH);
        layoutParams.height = carousel_imageH;
        imageViewPage.setLayoutParams(layoutParams);
        product_list_header.findViewById(R.id.carousel_default_image).setLayoutParams(layoutParams);
        imageViewPage.setOnPageChangeListener(new ImageCarouselChangeListener());
        imageViewPage.setAdapter(imageAdapter);
        tagsGridView.setAdapter(tagsAdapter);
        channel_title_retrun.setOnClickListener(this);
        product_list_header.findViewById(R.id.keyword_search).setOnClickListener(this);
        tagsGridView.setOnItemClickListener(this);
        channel_list_view.setOnItemClickListener(this);

        load_more_llyt = (LinearLayout) getLayoutInflater().inflate(R.layout.load_more, null);
        // The spinner shows until the first product request's success or failure callback stops
        // and hides it.
        loading.setText(getResources().getString(R.string.request_wait));
        loading.spin();
        loading.setVisibility(View.VISIBLE);
        productListAdapter = new ProductListAdapter(context,dataList,channel_list_view);

        // Header and footer are added before setAdapter, since ListView on older Android versions
        // rejects addHeaderView once an adapter is set.
        channel_list_view.addHeaderView(product_list_header);
        channel_list_view.addFooterView(load_more_llyt);

        channel_list_view.setAdapter(productListAdapter);
        channel_list_view.setDivider(null);

        // The three requests are independent and can finish in any order; each callback changes
        // only its own views and lists.
        loadImageList();
        loadTagsList();
        loadDataList();
    }

    private void loadImageList(){
        RequestParams requestParams = new RequestParams();
        requestParams.addQueryStringParameter("type",String.valueOf(lineType));
        // Sets the cache expiry on the shared HttpUtils to 1000 ms before this GET is sent.
        LocalApplication.getInstance().httpUtils.configCurrentHttpCacheExpiry(1000L);

        LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET, ConstantsUtil.SERVER_URL + "site/channel_slider", requestParams,new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // The body is an object whose data field holds the JSON array of images.
                String imagesJson = JSONObject.parseObject(responseInfo.result).getString("data");
                List<ImageItem> temp = JSONObject.parseArray(imagesJson,ImageItem.class);
                if(JListKit.isNotEmpty(temp)) {
                    imageList.addAll(temp);
                    imageAdapter.refreshData(temp);
                    // Dots and auto-scrolling are added only for two or more images; a single
                    // image is shown without indicators or scrolling.
                    if (temp.size() > 1) {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(5, 2, 5, 2);
                        // One dot per image, added in image order, so dot i belongs to image i, as
                        // setCircleSelected expects.
                        for (int i = 0; i < temp.size(); i++) {
                            ImageView circleImageView = new ImageView(context);
                            circleImageView.setImageResource(R.drawable.carousel_circle_selector);
                            circleImageView.setLayoutParams(lp);
                            slideContainer.addView(circleImageView);
                        }
                        // currentItem is still 0 on the first load, so dot 0 is selected.
                        setCircleSelected(currentItem % imageList.size());
                        // Jumps to a multiple of the image count; with 3 images that is 3000,
                        // which maps back to dot 0 as 3000 % 3, and onPageSelected records the new
                        // position in currentItem.
                        imageViewPage.setCurrentItem(imageList.size() * 1000);
                        slideContainer.setVisibility(View.VISIBLE);
                        // Reschedules the scroller now that imageList holds more than one image.
                        StartScrollTask();
                    }
                    product_list_header.findViewById(R.id.carousel_contianer).setVisibility(View.VISIBLE);
                }else{
                    product_list_header.findViewById(R.id.carousel_contianer).setVisibility(View.GONE);
                }

            }

            @Override
            public void onFailure(HttpException e, String s) {
                e.getExceptionCode();
            }
        });
    }
    /**
     * Clears every dot and selects the one at index. It needs one dot per image in slideContainer
     * and index in [0, imageList.size()).
     */
    public void setCircleSelected(int index) {
        for (int i = 0; i < imageList.size(); i++) {
            slideContainer.getChildAt(i).setSelected(false);
        }
        slideContainer.getChildAt(index).setSelected(true);
    }

    private void loadTagsList(){
        LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET, ConstantsUtil.SERVER_URL + "site/keywords/"+tagsType,new RequestCallBack<Object>() {
            @Override
            public void onSuccess(ResponseInfo<Object> responseInfo) {
                // The result is read through toString because this callback is typed Object.
                String jsonInfo = JSONObject.parseObject(responseInfo.result.toString()).getString("data");
                allTags = JSONObject.parseArray(jsonInfo,TagsItem.class);
                if(JListKit.isNotEmpty(allTags)){
                    tagsContainer.setVisibility(View.VISIBLE);
                    // The toggle appears only for more than eight tags; for example, 12 tags show
                    // 8 at first and leave 4 for the toggle to append.
                    if (allTags.size() > 8){
                        tagsMore.setVisibility(View.VISIBLE);
                    }else{
                        tagsMore.setVisibility(View.GONE);
                    }
                    // The grid starts with the first eight; "more" appends the rest.
                    int initialTagCount = Math.min(allTags.size(), 8);

                    // Each tag becomes a map keyed word, action and value, the shape read by both
                    // the adapter and onItemClick.
                    for (int i = 0; i < initialTagCount; i++) {
                        Map<String,String> temp = new HashMap<String,String>();
                        temp.put("word",allTags.get(i).word);
                        temp.put("action",allTags.get(i).action);
                        temp.put("value",allTags.get(i).value);
                        tagsList.add(temp);
                    }
                    tagsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                e.printStackTrace();
            }
        });
    }
    /**
     * Fetches the next product page and appends it to dataList; the page number travels in the
     * query string.
     */
    private void loadDataList(){
        isLoading = true;
        // Incremented before sending, so the first call asks for page 1.
        currentPage = currentPage + 1;
        LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET, ConstantsUtil.SERVER_URL + "product/lists?type="+ lineType+ "&page="+ currentPage,new RequestCallBack<Object>() {
            @Override
            public void onSuccess(ResponseInfo<Object> responseInfo) {
                String jsonList = JSONObject.parseObject(responseInfo.result.toString()).getString("data");
                List<ProductItem> temp = JSONObject.parseArray(jsonList,ProductItem.class);
                // The same body is parsed a second time to reach meta.pagination, so page size and
                // page count are refreshed on every response.
                JSONObject pagination = JSONObject.parseObject(responseInfo.result.toString()).getJSONObject("meta").getJSONObject("pagination");
                    perPage = pagination.getInteger("per_page");
                    totalPages = pagination.getInteger("total_pages");
                loading.stopSpinning();
                loading.setVisibility(View.GONE);
                channel_list_view.setVisibility(View.VISIBLE);
                if(JListKit.isNotEmpty(temp)){
                    empty_data.setVisibility(View.GONE);
                    // The last page, or a short one, removes the footer. For example, with per_page
                    // 10 and total_pages 3, page 3 returning 7 or 10 items drops it.
                    if(currentPage==totalPages || temp.size() <perPage){
                        channel_list_view.removeFooterView(load_more_llyt);
                    }
                    dataList.addAll(temp);
                    productListAdapter.refreshDatas(dataList);
                }else{
                    // An empty page ends paging for this activity and takes the footer away.
                    isMore = false;
                    channel_list_view.removeFooterView(load_more_llyt);
                    // An empty first page means the channel has no products, so the list title is
                    // hidden and the empty text shown; a later empty page only shows a toast.
                    if(currentPage ==1){
                        product_list_name.setVisibility(View.GONE);
                        empty_data.setVisibility(View.VISIBLE);
                    }else {
                        ToastMaker.showLongToast("没有更多的数据");
                    }
                }
                // Cleared only after the list is updated, so the next idle scroll sees the new
                // page count.
                isLoading = false;
            }

            @Override
            public void onFailure(HttpException e, String s) {
                loading.stopSpinning();
                loading.setVisibility(View.GONE);
                ToastMaker.showShortToast(R.string.request_error);
                // The failed page is asked for again on the next scroll to the end.
                currentPage = currentPage - 1;
                isLoading = false;
            }
        });
    }

    /**
     * totalItemCount includes the header and the footer, so the flag is set when the footer comes
     * into view, or the last product once the footer is gone.
     */
    @OnScroll(R.id.channel_list_view)
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if ((firstVisibleItem + visibleItemCount == totalItemCount)
                && totalItemCount > 0) {
            isLastRaw = true;
        }
    }

    /**
     * Loading waits for scrolling to come to rest, so a fling past the end leads to at most one
     * request.
     */
    @OnScrollStateChanged(R.id.channel_list_view)
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (isLastRaw && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (!isLoading && isMore){
                // For example, after page 2 of 5 page 3 is requested; after page 5 of 5 the footer
                // is removed and a toast shown instead.
                if(totalPages> currentPage){
                    loadDataList();
                }else{
                    channel_list_view.removeFooterView(load_more_llyt);
                    ToastMaker.showLongToast("没有更多的数据");
                }
            }
            isLastRaw = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Creates a fresh executor after onStop shut the previous one down, so auto-scrolling
        // resumes when the screen returns.
        StartScrollTask();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session and page tracking, paired with the matching calls in onPause.
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart(mPageName);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd(mPageName);
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Shutting down ends the periodic scroll while the screen is hidden; onStart creates a new
        // executor.
        if (scheduledExecutorService != null){
            scheduledExecutorService.shutdown();
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bar_return:
                finish();
                // pageJumpEffect gets -1 when this screen is left here and in onBackPressed, and 1
                // when another screen is opened.
                CommonTools.pageJumpEffect(this,-1);
                break;
            case R.id.keyword_search:
                Intent intent = new Intent(this,SearchActivity.class);
                startActivity(intent);
                CommonTools.pageJumpEffect(this,1);
                break;
            // Toggles the tag grid between the first eight tags and the full list from allTags.
            case R.id.tags_more:
                // The label is looked up inside the clicked view, so v must be the tags_more
                // container.
                TextView textView = (TextView) v.findViewById(R.id.tags_more_tv);

                if (isTagsMoreDown){
                    // The empty text stays hidden while the grid is expanded; on collapse it
                    // reappears only if no products have loaded.
                    empty_data.setVisibility(View.GONE);
                   // Appends allTags from index 8 on; with 12 tags, entries 8 to 11 are added and
                   // tagsList grows to 12.
                   for(int i=8;i<allTags.size();i++){
                       Map<String,String> temp = new HashMap<String, String>();
                       temp.put("word",allTags.get(i).word);
                       temp.put("action",allTags.get(i).action);
                       temp.put("value",allTags.get(i).value);
                       tagsList.add(temp);
                   }
                    textView.setText(R.string.hide_tags_more);
                    Drawable drawable = getResources().getDrawable(R.mipmap.tage_up);
                    // setCompoundDrawables draws nothing without bounds, so the bounds are set to
                    // the drawable's minimum size first.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    textView.setCompoundDrawables(null, null, drawable, null);
                    isTagsMoreDown = false;
                }else{
                    if(dataList.size()>0){
                        empty_data.setVisibility(View.GONE);
                    }else{
                        empty_data.setVisibility(View.VISIBLE);
                    }
                    // Keeps removing index 8 until only the first eight tags remain
                    while (tagsList.size() > 8) {
                       tagsList.remove(8);
                    }
                    textView.setText(R.string.display_tags_more);
                    Drawable drawable = getResources().getDrawable(R.mipmap.tage_down);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    textView.setCompoundDrawables(null, null, drawable, null);
                    isTagsMoreDown = true;
                }

                // Refreshes the grid after either branch has changed tagsList.
                tagsAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch (adapterView.getId()){
            case R.id.channel_list_view:
                // Position 0 is the header view, so products sit at position - 1; header and footer
                // clicks are ignored.
                if( position-1> -1 && position-1 < dataList.size()){
                    Intent intent = new Intent(this,ProductActivity.class);
                    intent.putExtra("title_name", getResources().getString(R.string.product_title));
                    // The clicked product's line_id is passed as product_id.
                    intent.putExtra("product_id", dataList.get(position-1).line_id);
                    startActivity(intent);
                }

                break;
            // The grid has no header, so position indexes tagsList directly; action search opens
            // the keyword result list with value as keyword, url opens an HTML screen with value
            // as its content, and any other action opens nothing.
            case R.id.tage_grid_view:
                if(JStringKit.equals(tagsList.get(position).get("action"),"search")){
                    Intent intent = new Intent(this,SearchListActivity.class);
                    intent.putExtra("keyword", tagsList.get(position).get("value"));
                    startActivity(intent);
                }else if(JStringKit.equals(tagsList.get(position).get("action"),"url")){
                    Intent intent = new Intent(this,HtmlActivity.class);
                    intent.putExtra("data_type", "url");
                    intent.putExtra("html_content", tagsList.get(position).get("value"));
                    startActivity(intent);
                }
                break;
        }
        CommonTools.pageJumpEffect(this,1);
    }

    /**
     * Keeps currentItem and the dots in step with the pager, whether a swipe or ScrollTask moved
     * it.
     */
    private class ImageCarouselChangeListener implements  ViewPager.OnPageChangeListener{

        public void onPageScrollStateChanged(int state) {

        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {
            currentItem = position;
            // Maps any pager position to its dot; position 3004 with 3 images selects dot 3004 % 3
            // = 1.
            setCircleSelected(position % imageList.size());
        }
    }
    /**
     * Runs on the scheduler thread, so it only advances the counter and posts message 1; the
     * handler moves the pager on the main thread.
     */
    private class ScrollTask implements Runnable {

        public void run() {
            synchronized (imageViewPage) {
                currentItem++;
                handler.sendEmptyMessage(1);
            }
        }

    }
    /**
     * Created while the activity is built on the main thread, so handleMessage runs on the UI
     * thread, where the pager may be changed.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Skips the move while no images are loaded.
                    if (JListKit.isNotEmpty(imageList)) {
                        // Moving to the next position fires onPageSelected, which selects the
                        // matching dot.
                        imageViewPage.setCurrentItem(currentItem);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Called from onStart and again after images arrive, since the images usually load after
     * onStart. Scrolling is scheduled only for more than one image: first after 5 s, then every 5
     * s. Otherwise the new executor stays idle. A previous executor is shut down first, so only one
     * scroll task runs.
     */
    private void StartScrollTask(){
        if (scheduledExecutorService != null){
            scheduledExecutorService.shutdown();
        }
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        if (imageList.size() > 1){
            scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(),5,5,TimeUnit.SECONDS);
        }
    }

    @Override
    public void onBackPressed() {

        // Applies the same -1 transition as the title bar's back button.
        super.onBackPressed();
        CommonTools.pageJumpEffect(this,-1);

    }
}
