/*
 * Shows a paged list of products matching a search keyword passed in the launching Intent, with
 * category tabs and bottom buttons that open popups for departure place, trip length, departure
 * dates and further facets. getLayoutId reads the Intent and today's date, then initParams wires
 * listeners and starts the first load through initializePage. initializeListView resets paging and
 * swaps in a fresh list and adapter, and loadListViewData sends a GET built from the current
 * filter fields. A non-empty first page also brings category counts and filter options, from which
 * the tabs and popups are rebuilt; later pages only append rows. Filter and tab choices change
 * shared fields and restart the list, while scroll callbacks ask for the next page and toggle the
 * sticky tab bar and bottom tools.
 */
package com.bridavex.jmapp.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bridavex.jmapp.R;
import com.bridavex.jmapp.adapter.ProductListAdapter;
import com.bridavex.jmapp.application.LocalApplication;
import com.bridavex.jmapp.entity.ProductItem;
import com.bridavex.jmapp.util.CommonTools;
import com.bridavex.jmapp.util.ConstantsUtil;
import com.bridavex.jmapp.util.DisplayUtil;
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
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the single click listener for the title bar, both tab bars, the bottom filter buttons
 * and several popup rows, as the scroll listener that drives paging and tab visibility, and as the
 * item listener that opens a product's detail page.
 */
public class SearchListActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    @ViewInject(R.id.bar_return)
    TextView bar_return;
    @ViewInject(R.id.bar_title)
    TextView bar_title;
    @ViewInject(R.id.bottom_tools)
    RadioGroup bottom_tools;
    @ViewInject(R.id.btn_from_land)
    RadioButton btn_from_land;
    @ViewInject(R.id.btn_day_num)
    RadioButton btn_day_num;
    @ViewInject(R.id.btn_date_out)
    RadioButton btn_date_out;
    @ViewInject(R.id.btn_other)
    RadioButton btn_other;
    @ViewInject(R.id.list_view)
    ListView list_view;
    @ViewInject(R.id.main_contianer)
    LinearLayout main_contianer;
    @ViewInject(R.id.empty_data)
    LinearLayout empty_data;

    /**
     * Progress wheel inside the list_view_load header; it is found in initParams and spun on every
     * restart of the list.
     */
    protected ProgressWheel loading;

    private ProductListAdapter productListAdapter;
    protected int is_save = 0;
    /**
     * Besides holding the rows, this list's identity marks which request is current:
     * loadListViewData captures the reference, and both callbacks drop their answer once
     * initializeListView has put a new list here.
     */
    private List<ProductItem> dataList = JListKit.productArrayList();

    /**
     * Read from the Intent extra "keyword"; it is shown as the title and sent on every request,
     * and it stays null if the extra is absent.
     */
    public String keyword = null;

    /**
     * False for the first page of a restart and true for each next-page load; it decides whether
     * currentPage is advanced before the request and whether a successful answer also rebuilds the
     * tabs and popups.
     */
    protected boolean isLoadPage = false;
    /**
     * Set by onScroll when the last row is on screen and consumed by onScrollStateChanged once
     * scrolling stops, so a next page is asked for only after the list comes to rest at its end.
     */
    private boolean isLastRaw = false;
    /**
     * True from the moment a request is sent until its callback runs for the current list; while
     * set, no next page is requested.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a page comes back empty, which stops further paging until initializeListView
     * sets it again.
     */
    private boolean isMore = true;

    LinearLayout search_list_header;
    TextView keyword_search;

    // 导航
    LinearLayout search_list_nav;
    @ViewInject(R.id.search_nav_top)
    LinearLayout search_nav_top;

    // 加载更多
    LinearLayout load_more_llyt;
    // 首次加载
    LinearLayout list_view_load;


    /**
     * Pagination values from the server's meta block. currentPage starts at 1, is advanced before
     * a next-page request, and is then overwritten by the server's current_page on success.
     */
    private int totalPages = 0;
    private int currentPage = 1;
    private int perPage = 0;
    /**
     * Category sent as the "category" parameter; it is "all" until a tab is chosen, and
     * setToolsNav maps the four category names to tab positions 0 to 3.
     */
    public String current_nav = "all";
    /**
     * Per-category result counts as strings from the first page's answer, shown in parentheses on
     * both tab bars. They stay "0" until then, and onClick parses them to ignore taps on tabs with
     * no results.
     */
    protected String type_packagetour = "0";
    protected String type_scenictickets = "0";
    protected String type_resorthotel = "0";
    protected String type_freepackages = "0";

    /**
     * Options for the departure-place and trip-length popups, and the chosen values; the value
     * "all" means the parameter is left out of the request.
     */
    protected JSONArray fromLandJson = null;
    protected String fromLand = "all";
    protected JSONArray dayNumJson = null;
    protected String dayNum = "all";
    /**
     * Departure-date filter sent as "date_out" in the form first~late. first_date defaults to
     * today as year-month-day without zero padding, and late_date stays null until a late date is
     * picked.
     */
    protected String dateOut = null;
    protected String first_date = null;
    protected String late_date = null;

    /**
     * Text views of the date popup; they are looked up again each time setPopupWindowDateOutView
     * builds a new popup.
     */
    protected TextView date_out_first = null;
    protected TextView date_out_late = null;

    /**
     * Applied state of the extra-filters popup next to its pending Temp copies. Taps inside the
     * popup change only the Temp fields, confirm copies them to the applied fields and restarts
     * the list, and cancel copies the applied fields back.
     */
    protected int other_index = 0;
    protected int other_index_temp = 0;
    protected JSONArray labelJSON = null;
    protected String labelValue = null;
    protected String labelValueTemp = null;
    protected JSONArray regionJSON = null;
    protected String regionValue = null;
    protected String regionValueTemp = null;
    protected JSONArray goTraJSON = null;
    protected String goTraValue = null;
    protected String goTraValueTemp = null;

    // popup
    protected PopupWindow popupFromLand;
    protected PopupWindow popupDayNum;
    protected PopupWindow popupDateOut;
    protected PopupWindow popupOther;

    // other
    protected LinearLayout btn_region;
    protected LinearLayout btn_label;
    protected LinearLayout btn_go_tra;
    protected LinearLayout label_contianer;
    protected LinearLayout region_contianer;
    protected LinearLayout go_tra_contianer;

    /**
     * Today's date, captured once in getLayoutId; it is the default first departure date and the
     * fallback start date of the date pickers.
     */
    protected Calendar calendar;
    int mYear;
    int mMonth;
    int mDay;

    // 监听滚动
    private static final int SCROLLLIMIT = 40;
    /**
     * Touch-gesture state for the list: whether a down position is recorded, the y where the
     * current baseline was taken, and whether the bottom tools are meant to be visible.
     */
    private boolean isActionDown = false;
    private float downY = 0;
    private boolean isShow = true;
    public static final int SCROLL_DOWN = 0x00000010;
    public static final int SCROLL_UP = 0x00000001;


    // 友盟统计
    private final String mPageName = "SearchList";

    @Override
    protected void onResume() {
        super.onResume();
        // Each onResume and onPageStart call here is matched by onPause and onPageEnd in onPause,
        // so the analytics page time covers only the time this page is in front.
        MobclickAgent.onResume(this);
        // 友盟页面统计
        MobclickAgent.onPageStart(mPageName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // 友盟页面统计
        MobclickAgent.onPageEnd(mPageName);
    }

    /**
     * Besides returning the layout, this reads the Intent extras and records today's date, so
     * keyword, is_save, the date fields and first_date are set before initParams runs.
     */
    @Override
    protected int getLayoutId() {
        // 获取 Intent
        Intent intentData = getIntent();

        this.keyword = intentData.getStringExtra("keyword");
        // Falls back to 0 when the extra is absent.
        this.is_save = intentData.getIntExtra("is_save", 0);

        calendar = Calendar.getInstance();
        mYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so a month index of 2 is written as "3" below.
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
        // The default first departure date; setDatePickerDialog also uses it as the earliest day
        // the late-date picker allows.
        first_date = mYear+"-"+(mMonth+1)+"-"+mDay;

        return R.layout.activity_search_list;
    }

    /**
     * Inflates the list headers and footer, wires listeners on both copies of the tab bar and on
     * the list, then starts the first load.
     */
    @Override
    protected void initParams() {

        bar_title.setText(this.keyword);
        bar_return.setOnClickListener(this);

        // The search header and a second copy of the tab bar scroll with the list, while
        // search_nav_top sits above the list and is shown only once the list has scrolled past its
        // first row.
        search_list_header = (LinearLayout) getLayoutInflater().inflate(R.layout.search_list_header, null);
        search_list_nav = (LinearLayout) getLayoutInflater().inflate(R.layout.search_nav, null);
        // Footer shown while a next page loads, and a header holding the spinner shown while any
        // page loads; initializeListView adds both to the list.
        load_more_llyt = (LinearLayout) getLayoutInflater().inflate(R.layout.load_more, null);
        list_view_load = (LinearLayout) getLayoutInflater().inflate(R.layout.search_load, null);
        loading = (ProgressWheel) list_view_load.findViewById(R.id.loading);

        // 搜索事件
        search_list_header.findViewById(R.id.keyword_search).setOnClickListener(this);

        // 导航事件
        search_nav_top.findViewById(R.id.nav_btn_0).setOnClickListener(this);
        // Both tab bars use the same button ids, so onClick handles a tap on either copy in the
        // same case.
        search_nav_top.findViewById(R.id.nav_btn_1).setOnClickListener(this);
        search_nav_top.findViewById(R.id.nav_btn_2).setOnClickListener(this);
        search_nav_top.findViewById(R.id.nav_btn_3).setOnClickListener(this);
        search_list_nav.findViewById(R.id.nav_btn_0).setOnClickListener(this);
        search_list_nav.findViewById(R.id.nav_btn_1).setOnClickListener(this);
        search_list_nav.findViewById(R.id.nav_btn_2).setOnClickListener(this);
        search_list_nav.findViewById(R.id.nav_btn_3).setOnClickListener(this);


        list_view.setOnScrollListener(this);
        list_view.setOnItemClickListener(this);
        // Hides the bottom tools on an upward swipe of more than 50 pixels and shows them on a
        // downward swipe of more than 50. With a down at y 400, a move to 340 gives -60 and hides
        // them.
        list_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        isActionDown = true;
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (isActionDown) {
                            float currentY = event.getY();
                            // downY is not moved after a toggle, so within one gesture the
                            // distance is always measured from where the baseline was first taken.
                            if (currentY - downY < -50 && isShow) {
                                System.out.println(isShow);
                                isShow = false;
                                bottom_tools.setVisibility(View.GONE);
                            } else if (currentY - downY > 50 && !isShow) {
                                System.out.println(isShow);
                                isShow = true;
                                bottom_tools.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A move that arrives with no recorded down, as after an ACTION_UP
                            // reset, starts a new baseline here instead of toggling.
                            isActionDown = true;
                            downY = event.getY();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        isActionDown = false;
                        break;
                }
                // Returning false leaves the event to the list, so scrolling and row clicks still
                // work.
                return false;
            }
        });

        // The in-list copy of the tabs is visible at the start, so the fixed copy stays hidden
        // until onScroll shows it.
        search_nav_top.findViewById(R.id.nav_contianer).setVisibility(View.GONE);
        initializePage();
    }

    /**
     * Refreshes the tab highlights and counts for current_nav, then restarts the list; it runs
     * once at start and after each tab change.
     */
    protected void initializePage() {

        setToolsNav();

        initializeListView();
    }

    /**
     * Restarts the list from page 1 with the current filters: resets the paging flags, installs a
     * new list and adapter, makes sure the headers and footer are present, shows the spinner and
     * sends the first request.
     */
    protected void initializeListView() {

        currentPage = 1;
        isLoadPage = false;
        isMore = true;

        // A new list object makes any request still in flight for the old list drop its answer.
        dataList = JListKit.productArrayList();
        productListAdapter = new ProductListAdapter(context, dataList, list_view);
        // isMore was just set to true, so the search header and tab copy are added only while the
        // list has no header views, which happens once.
        if (list_view.getHeaderViewsCount() == 0 && isMore) {
            list_view.addHeaderView(search_list_header);
            list_view.addHeaderView(search_list_nav);
        }
        // The loading header is added on every restart and removed in the success callback's
        // finally block or on failure; one still there from an unanswered request is taken off first.
        list_view.removeHeaderView(list_view_load);
        list_view.addHeaderView(list_view_load);

        // The footer is taken off when a list reaches its last page or an empty page, so a later
        // restart adds it back here.
        if (list_view.getFooterViewsCount() == 0) {
            list_view.addFooterView(load_more_llyt);
            // Kept hidden until a next-page request makes it visible.
            load_more_llyt.setVisibility(View.GONE);
        }

        loading.setText(getResources().getString(R.string.request_wait));
        loading.spin();
        // The bottom tools are hidden during a load; onScroll shows them again whenever the list
        // is at its top.
        bottom_tools.setVisibility(View.GONE);
        // Setting the adapter on each restart makes the list show the new, still empty list below
        // the headers.
        list_view.setAdapter(productListAdapter);
        list_view.setDivider(null);
        loadListViewData();
    }

    /**
     * Sends one search request for the page given by currentPage and either fills or extends the
     * list from the answer. Filters still at "all" or blank are left out of the query.
     */
    protected void loadListViewData() {
        RequestParams params = new RequestParams();

        // Category and keyword are always sent; the category is "all" until a tab is chosen.
        params.addQueryStringParameter("category", current_nav);
        params.addQueryStringParameter("keyword", keyword);
        if(!TextUtils.equals(fromLand, "all")) {
            params.addQueryStringParameter("from_land", fromLand);
        }
        if(!TextUtils.equals(dayNum, "all")) {
            params.addQueryStringParameter("day_num", dayNum);
        }
        if(JStringKit.notBlank(dateOut)) {
            params.addQueryStringParameter("date_out", dateOut);
        }
        if(JStringKit.notBlank(labelValue)) {
            params.addQueryStringParameter("label", labelValue);
        }
        if(JStringKit.notBlank(regionValue)) {
            params.addQueryStringParameter("region", regionValue);
        }
        if(JStringKit.notBlank(goTraValue)) {
            params.addQueryStringParameter("go_tra", goTraValue);
        }

        // Set before sending so that onScrollStateChanged cannot start a second request for the
        // same list.
        isLoading = true;
        if (isLoadPage) {
            // A next page is requested by advancing the page first, for example from 2 to 3;
            // onFailure moves it back if the request fails.
            currentPage = currentPage + 1;
            bottom_tools.setVisibility(View.GONE);
            load_more_llyt.setVisibility(View.VISIBLE);
        }
        params.addQueryStringParameter("page", String.valueOf(currentPage));
        // initializeListView replaces dataList, so an answer for an older list is dropped.
        final List<ProductItem> requestList = dataList;

        // GET to the server's product/search path; each callback first checks that this request
        // still belongs to the current list.
        LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET,
                ConstantsUtil.SERVER_URL + "product/search",
                params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (requestList != dataList) {
                            return;
                        }
                        try {
                            // The answer is expected to hold data.lists and meta.pagination with
                            // per_page, total_pages and current_page. A missing or non-numeric
                            // field throws, is caught below and leaves the list as it was.
                            String list_json = JSONObject.parseObject(responseInfo.result).getJSONObject("data").getString("lists");
                            List<ProductItem> temp = JSONObject.parseArray(list_json, ProductItem.class);

                            JSONObject pagination_json = JSONObject.parseObject(responseInfo.result).getJSONObject("meta").getJSONObject("pagination");
                            perPage = Integer.valueOf(pagination_json.getString("per_page"));
                            totalPages = Integer.valueOf(pagination_json.getString("total_pages"));
                            // The server's page number replaces the local one, so paging follows
                            // the server even if it answers a different page.
                            currentPage = Integer.valueOf(pagination_json.getString("current_page"));

                            if (temp.size() > 0) {
                                empty_data.setVisibility(View.GONE);
                                dataList.addAll(temp);
                                if (isLoadPage) {
                                    // The footer is removed when the server reports the last page
                                    // or a page is short. With per_page 10 and total_pages 3, a
                                    // third page of 4 items or of exactly 10 removes it.
                                    if (currentPage == totalPages || temp.size() < perPage) {
                                        list_view.removeFooterView(load_more_llyt);
                                    }
                                } else {
                                    // Counts and filter options come only with a non-empty first
                                    // page. Every restart rebuilds the tabs and popups here, so
                                    // their highlighted entries match the current filter fields.
                                    type_packagetour = JSONObject.parseObject(responseInfo.result).getJSONObject("data").getJSONObject("count").getString("packagetour");
                                    type_scenictickets = JSONObject.parseObject(responseInfo.result).getJSONObject("data").getJSONObject("count").getString("scenictickets");
                                    type_resorthotel = JSONObject.parseObject(responseInfo.result).getJSONObject("data").getJSONObject("count").getString("resorthotel");
                                    type_freepackages = JSONObject.parseObject(responseInfo.result).getJSONObject("data").getJSONObject("count").getString("freepackages");
                                    labelJSON = JSONObject.parseObject(responseInfo.result).getJSONObject("data").getJSONArray("label");
                                    regionJSON = JSONObject.parseObject(responseInfo.result).getJSONObject("data").getJSONArray("region");
                                    goTraJSON = JSONObject.parseObject(responseInfo.result).getJSONObject("data").getJSONArray("go_tra");
                                    setToolsNav();
                                    setPopupWindowView(JSONObject.parseObject(responseInfo.result).getJSONObject("data").getString("from_land"), "from_land");
                                    setPopupWindowView(JSONObject.parseObject(responseInfo.result).getJSONObject("data").getString("day_num"), "day_num");
                                    setPopupOtherView();
                                    // The bottom buttons get their listener only here, so tapping
                                    // them before a non-empty first page has arrived does nothing.
                                    btn_from_land.setOnClickListener(SearchListActivity.this);
                                    btn_day_num.setOnClickListener(SearchListActivity.this);
                                    btn_date_out.setOnClickListener(SearchListActivity.this);
                                    btn_other.setOnClickListener(SearchListActivity.this);
                                }
                                // Hands the grown list to the adapter so the new rows appear.
                                productListAdapter.refreshDatas(dataList);
                            } else {
                                // An empty page ends paging for this list and takes off the
                                // footer. On page 1 the empty-data view is shown, on a later page
                                // only a toast.
                                isMore = false;
                                list_view.removeFooterView(load_more_llyt);
                                if (currentPage == 1) {
                                    empty_data.setVisibility(View.VISIBLE);
                                } else {
                                    ToastMaker.showLongToast("暂无数据");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            isLoading = false;
                            loading.stopSpinning();
                            list_view.removeHeaderView(list_view_load);
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // The error is printed even for a stale request, but only a failure for
                        // the current list changes the page number or the loading state.
                        e.printStackTrace();
                        if (requestList != dataList) {
                            return;
                        }
                        // The failed page is asked for again on the next scroll to the end.
                        if (isLoadPage) {
                            currentPage = currentPage - 1;
                        }
                        ToastMaker.showShortToast(R.string.request_error);
                        isLoading = false;
                        loading.stopSpinning();
                        list_view.removeHeaderView(list_view_load);
                    }
                });

    }

    /**
     * Builds the bottom popup for either "from_land" or "day_num" from a JSON array string; any
     * other type does nothing. Each popup starts with the row already in the layout, followed by
     * one row per option whose child 0 holds the id that onClick reads and whose child 1 holds the
     * label. The row matching the current value has its label coloured.
     */
    protected void setPopupWindowView(String data, String type) {
        LinearLayout popupContianer = new LinearLayout(this);
        popupContianer.setOrientation(LinearLayout.VERTICAL);
        popupContianer.setGravity(Gravity.BOTTOM);
        ColorDrawable dw = new ColorDrawable(0xB0000000);
        switch (type) {
            case "from_land":
                // Expects an array of objects with "id" and "name".
                fromLandJson = JSONArray.parseArray(data);
                LinearLayout from_land_item = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_from_land_item, null);
                // This first row keeps whatever id text its layout holds; it is coloured while
                // fromLand is "all".
                if (JStringKit.equals(this.fromLand, "all")) {
                    ((TextView) from_land_item.getChildAt(1)).setTextColor(getResources().getColor(R.color.colorFD3701));
                }
                popupContianer.addView(from_land_item);
                // All rows share the from_land_item id, so onClick reads the tapped row's id view
                // to learn the choice.
                from_land_item.setOnClickListener(this);

                for (int i = 0; i < fromLandJson.size(); i++) {
                    LinearLayout temp_from_land_item = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_from_land_item, null);
                    ((TextView) temp_from_land_item.getChildAt(0)).setText(fromLandJson.getJSONObject(i).getString("id"));
                    ((TextView) temp_from_land_item.getChildAt(1)).setText(fromLandJson.getJSONObject(i).getString("name"));
                    if (JStringKit.equals(this.fromLand, fromLandJson.getJSONObject(i).getString("id"))) {
                        ((TextView) temp_from_land_item.getChildAt(1)).setTextColor(getResources().getColor(R.color.colorFD3701));
                    }
                    popupContianer.addView(temp_from_land_item);
                    temp_from_land_item.setOnClickListener(this);
                }

                // A focusable popup with a background drawable closes on a touch outside it, and
                // popupDismissListener then restores the window's brightness.
                popupFromLand = new PopupWindow(popupContianer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupFromLand.setAnimationStyle(R.style.mypopwindow_anim_style);
                popupFromLand.setBackgroundDrawable(dw);
                popupFromLand.setOnDismissListener(new popupDismissListener());
                break;
            case "day_num":
                popupDayNum = new PopupWindow(popupContianer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                // Expects an array of plain values; each value serves as the row's id and, with
                // "天" appended, as its label, so 3 gives id "3" and label "3天".
                dayNumJson = JSONArray.parseArray(data);
                LinearLayout day_num_item = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_day_num_item, null);
                if (JStringKit.equals(this.dayNum, "all")) {
                    ((TextView) day_num_item.getChildAt(1)).setTextColor(getResources().getColor(R.color.colorFD3701));
                }
                popupContianer.addView(day_num_item);
                // All rows share the day_num_item id, so onClick reads the tapped row's id view to
                // learn the choice.
                day_num_item.setOnClickListener(this);

                for (int i = 0; i < dayNumJson.size(); i++) {
                    LinearLayout temp_day_num_item = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_day_num_item, null);
                    ((TextView) temp_day_num_item.getChildAt(0)).setText(dayNumJson.get(i).toString());
                    ((TextView) temp_day_num_item.getChildAt(1)).setText(dayNumJson.get(i).toString() + "天");
                    if (JStringKit.equals(this.dayNum, dayNumJson.get(i).toString())) {
                        ((TextView) temp_day_num_item.getChildAt(1)).setTextColor(getResources().getColor(R.color.colorFD3701));
                    }
                    popupContianer.addView(temp_day_num_item);
                    temp_day_num_item.setOnClickListener(this);
                }

                popupDayNum = new PopupWindow(popupContianer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupDayNum.setAnimationStyle(R.style.mypopwindow_anim_style);
                popupDayNum.setBackgroundDrawable(dw);
                popupDayNum.setOnDismissListener(new popupDismissListener());
                break;
        }
    }

    /**
     * Writes the four category counts into both tab bars and highlights the tab of current_nav in
     * both. "all" or any unknown category maps to -1, so no tab is highlighted.
     */
    private void setToolsNav() {
        LinearLayout nav_top = (LinearLayout) search_nav_top.findViewById(R.id.nav_contianer);
        LinearLayout list_nav = (LinearLayout) search_list_nav.findViewById(R.id.nav_contianer);
        int index;
        switch (current_nav) {
            case "packagetour":
                index = 0;
                break;
            case "scenictickets":
                index = 1;
                break;
            case "resorthotel":
                index = 2;
                break;
            case "freepackages":
                index = 3;
                break;
            default:
                index = -1;
                break;
        }
        // Walks both bars with one index, reading child count from the fixed bar, so both layouts
        // need the same tab order.
        for (int i = 0; i < nav_top.getChildCount(); i++) {
            LinearLayout nav_top_item = (LinearLayout) nav_top.getChildAt(i);
            LinearLayout list_nav_item = (LinearLayout) list_nav.getChildAt(i);

            switch (i) {
                case 0:
                    ((TextView) nav_top_item.getChildAt(1)).setText("("+type_packagetour+")");
                    ((TextView) list_nav_item.getChildAt(1)).setText("("+type_packagetour+")");
                    break;
                case 1:
                    ((TextView) nav_top_item.getChildAt(1)).setText("("+type_scenictickets+")");
                    ((TextView) list_nav_item.getChildAt(1)).setText("("+type_scenictickets+")");
                    break;
                case 2:
                    ((TextView) nav_top_item.getChildAt(1)).setText("("+type_resorthotel+")");
                    ((TextView) list_nav_item.getChildAt(1)).setText("("+type_resorthotel+")");
                    break;
                case 3:
                    ((TextView) nav_top_item.getChildAt(1)).setText("("+type_freepackages+")");
                    ((TextView) list_nav_item.getChildAt(1)).setText("("+type_freepackages+")");
                    break;
            }
            // The chosen tab gets the focus underline and red title and count; every other tab is
            // reset to the plain style.
            if (i == index) {
                nav_top_item.setBackgroundResource(R.drawable.shape_bottom_line_focus);
                ((TextView) nav_top_item.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorWaterRed));
                ((TextView) nav_top_item.getChildAt(1)).setTextColor(getResources().getColor(R.color.colorWaterRed));
                list_nav_item.setBackgroundResource(R.drawable.shape_bottom_line_focus);
                ((TextView) list_nav_item.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorWaterRed));
                ((TextView) list_nav_item.getChildAt(1)).setTextColor(getResources().getColor(R.color.colorWaterRed));
            } else {
                nav_top_item.setBackgroundResource(R.drawable.shape_bottom_line);
                ((TextView) nav_top_item.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorProductTitle));
                ((TextView) nav_top_item.getChildAt(1)).setTextColor(getResources().getColor(R.color.colorProductTitle));
                list_nav_item.setBackgroundResource(R.drawable.shape_bottom_line);
                ((TextView) list_nav_item.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorProductTitle));
                ((TextView) list_nav_item.getChildAt(1)).setTextColor(getResources().getColor(R.color.colorProductTitle));
            }
            // Padding is reapplied after each background change, which can replace a view's
            // padding with the drawable's.
            nav_top_item.setPadding(0, DisplayUtil.dip2px(context, 1), 0, DisplayUtil.dip2px(context, 1));
            list_nav_item.setPadding(0, DisplayUtil.dip2px(context, 1), 0, DisplayUtil.dip2px(context, 1));
        }
    }

    /**
     * Dispatches every click by view id; several ids belong to rows or buttons inside the popups,
     * which register this activity as their listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bar_return:
                finish();
                // Passes -1 when leaving this page and 1 when opening another, matching
                // onBackPressed and the other navigation cases.
                CommonTools.pageJumpEffect(this, -1);
                break;
            case R.id.btn_from_land:
                // Dims the whole window while a popup is open; the popups' dismiss listener sets
                // the alpha back to 1.
                backgroundAlpha(0.3f);
                popupFromLand.showAtLocation(main_contianer, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.btn_day_num:
                backgroundAlpha(0.3f);
                popupDayNum.showAtLocation(main_contianer, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.btn_date_out:
                // The date popup is built afresh on every tap instead of being kept from the first
                // page's answer.
                setPopupWindowDateOutView();
                break;
            case R.id.btn_other:
                backgroundAlpha(0.3f);
                popupOther.showAtLocation(main_contianer, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.keyword_search:
                // Opens the search page on top of this one without finishing it.
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                CommonTools.pageJumpEffect(this, 1);
                break;
            // Confirming the date popup: with both dates empty the date filter is cleared and the
            // list restarts; with only one set, a toast asks for the other and the break leaves
            // the popup open without reloading; with both set, dateOut becomes first~late.
            case R.id.btn_enter_date_out:
                if (!JStringKit.notBlank(date_out_first.getText().toString()) && !JStringKit.notBlank(date_out_late.getText().toString())) {
                    first_date = mYear+"-"+(mMonth+1)+"-"+mDay;
                    dateOut = null;
                    late_date = null;
                    date_out_first.setText(null);
                    date_out_late.setText(null);
                } else {
                    if (JStringKit.isBlank(date_out_first.getText().toString())) {
                        ToastMaker.showLongToast("请选择最早出发日期");
                        break;
                    } else if (JStringKit.isBlank(date_out_late.getText().toString())) {
                        ToastMaker.showLongToast("请选择最晚出发日期");
                        break;
                    } else {
                        dateOut = date_out_first.getText().toString()+"~"+date_out_late.getText().toString();
                    }
                }
                initializeListView();
                popupDateOut.dismiss();
                break;
            case R.id.day_num_item:
                // The list restarts only when the tapped value differs from the current one; the
                // popup is closed either way.
                if (!TextUtils.equals(dayNum, ((TextView) v.findViewById(R.id.day_num_item_id)).getText().toString())) {
                    dayNum = ((TextView) v.findViewById(R.id.day_num_item_id)).getText().toString();
                    initializeListView();
                }
                popupDayNum.dismiss();
                break;
            case R.id.from_land_item:
                if (!TextUtils.equals(fromLand, ((TextView) v.findViewById(R.id.from_land_item_id)).getText().toString())) {
                    fromLand = ((TextView) v.findViewById(R.id.from_land_item_id)).getText().toString();
                    initializeListView();
                }
                popupFromLand.dismiss();
                break;
            case R.id.btn_label:
                // These tabs only switch which option group is shown in the extra-filters popup;
                // nothing is applied until its confirm button is tapped.
                other_index_temp = 0;
                setOtherTable();
                break;
            case R.id.btn_region:
                other_index_temp = 1;
                setOtherTable();
                break;
            case R.id.btn_go_tra:
                other_index_temp = 2;
                setOtherTable();
                break;
            case R.id.nav_btn_0:
                // A tab whose count is not above zero is ignored, which includes every tab before
                // the first answer arrives. A chosen tab keeps all other filters and restarts the
                // list from page 1.
                if(Integer.valueOf(type_packagetour) > 0) {
                    current_nav = "packagetour";
                    initializePage();
                }
                break;
            case R.id.nav_btn_1:
                if(Integer.valueOf(type_scenictickets) > 0) {
                    current_nav = "scenictickets";
                    initializePage();
                }
                break;
            case R.id.nav_btn_2:
                if(Integer.valueOf(type_resorthotel) > 0) {
                    current_nav = "resorthotel";
                    initializePage();
                }
                break;
            case R.id.nav_btn_3:
                if(Integer.valueOf(type_freepackages) > 0) {
                    current_nav = "freepackages";
                    initializePage();
                }
                break;
        }

    }

    /**
     * First resets all three tabs of the extra-filters popup to inactive with hidden option
     * groups, then activates the one for other_index_temp; 1 is region, 2 is go_tra and any other
     * value falls back to label.
     */
    protected void setOtherTable() {
        btn_label.setBackgroundResource(R.drawable.shape_bottom_line_other);
        label_contianer.setVisibility(View.GONE);
        btn_label.setPadding(DisplayUtil.dip2px(context, 30), DisplayUtil.dip2px(context, 15), 0, DisplayUtil.dip2px(context, 15));
        btn_region.setBackgroundResource(R.drawable.shape_bottom_line_other);
        region_contianer.setVisibility(View.GONE);
        btn_region.setPadding(DisplayUtil.dip2px(context, 30), DisplayUtil.dip2px(context, 15), 0, DisplayUtil.dip2px(context, 15));
        btn_go_tra.setBackgroundResource(R.drawable.shape_bottom_line_other);
        go_tra_contianer.setVisibility(View.GONE);
        btn_go_tra.setPadding(DisplayUtil.dip2px(context, 30), DisplayUtil.dip2px(context, 15), 0, DisplayUtil.dip2px(context, 15));
        switch (other_index_temp) {
            case 1:
                btn_region.setBackgroundResource(R.drawable.shape_bottom_line);
                region_contianer.setVisibility(View.VISIBLE);
                btn_region.setPadding(DisplayUtil.dip2px(context, 30), DisplayUtil.dip2px(context, 15), 0, DisplayUtil.dip2px(context, 15));
                break;
            case 2:
                btn_go_tra.setBackgroundResource(R.drawable.shape_bottom_line);
                go_tra_contianer.setVisibility(View.VISIBLE);
                btn_go_tra.setPadding(DisplayUtil.dip2px(context, 30), DisplayUtil.dip2px(context, 15), 0, DisplayUtil.dip2px(context, 15));
                break;
            default:
                btn_label.setBackgroundResource(R.drawable.shape_bottom_line);
                label_contianer.setVisibility(View.VISIBLE);
                btn_label.setPadding(DisplayUtil.dip2px(context, 30), DisplayUtil.dip2px(context, 15), 0, DisplayUtil.dip2px(context, 15));
                break;
        }
    }

    /**
     * Builds the extra-filters popup from labelJSON, regionJSON and goTraJSON. Each group starts
     * with an "all" row with an empty id, then one row per option whose child 0 names the group,
     * child 1 holds the id and child 2 the visible name. Row taps set only the pending Temp value
     * and refresh the highlights; confirm applies and restarts the list, cancel restores the
     * applied values, and remove clears both without reloading or closing.
     */
    protected void setPopupOtherView() {

        LinearLayout other_view = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_other_item, null);

        btn_label = (LinearLayout) other_view.findViewById(R.id.btn_label);
        btn_region = (LinearLayout) other_view.findViewById(R.id.btn_region);
        btn_go_tra = (LinearLayout) other_view.findViewById(R.id.btn_go_tra);
        btn_label.setOnClickListener(this);
        btn_region.setOnClickListener(this);
        btn_go_tra.setOnClickListener(this);

        label_contianer = (LinearLayout) other_view.findViewById(R.id.label_contianer);
        region_contianer = (LinearLayout) other_view.findViewById(R.id.region_contianer);
        go_tra_contianer = (LinearLayout) other_view.findViewById(R.id.go_tra_contianer);

        LinearLayout label_all;
        // The "all" row uses the focused layout when no value of this group is applied.
        if (JStringKit.isBlank(this.labelValue)) {
            label_all = (LinearLayout) getLayoutInflater().inflate(R.layout.other_item_focus, null);
        } else {
            label_all = (LinearLayout) getLayoutInflater().inflate(R.layout.other_item, null);
        }
        ((TextView) label_all.getChildAt(0)).setText("label");
        ((TextView) label_all.getChildAt(1)).setText(null);
        ((TextView) label_all.getChildAt(2)).setText("全部");
        label_contianer.addView(label_all);
        label_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                labelValueTemp = null;
                setOtherSelected("label");
            }
        });
        for (int i=0; i<labelJSON.size(); i++) {
            // A per-iteration copy of the index, so each row's listener reads its own option when
            // tapped.
            int temp_index = i;
            LinearLayout label;
            if (JStringKit.equals(this.labelValue, labelJSON.getJSONObject(i).getString("id"))) {
                label = (LinearLayout) getLayoutInflater().inflate(R.layout.other_item_focus, null);
            } else {
                label = (LinearLayout) getLayoutInflater().inflate(R.layout.other_item, null);
            }
            ((TextView) label.getChildAt(0)).setText("label");
            ((TextView) label.getChildAt(1)).setText(labelJSON.getJSONObject(i).getString("id"));
            ((TextView) label.getChildAt(2)).setText(labelJSON.getJSONObject(i).getString("name"));
            label_contianer.addView(label);
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    labelValueTemp = labelJSON.getJSONObject(temp_index).getString("id");
                    setOtherSelected("label");
                }
            });
        }

        LinearLayout region_all;
        if (JStringKit.isBlank(this.regionValue)) {
            region_all = (LinearLayout) getLayoutInflater().inflate(R.layout.other_item_focus, null);
        } else {
            region_all = (LinearLayout) getLayoutInflater().inflate(R.layout.other_item, null);
        }
        ((TextView) region_all.getChildAt(0)).setText("region");
        ((TextView) region_all.getChildAt(1)).setText(null);
        ((TextView) region_all.getChildAt(2)).setText("全部");
        region_contianer.addView(region_all);
        region_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regionValueTemp = null;
                setOtherSelected("region");
            }
        });
        for (int i=0; i<regionJSON.size(); i++) {
            int temp_index = i;
            LinearLayout region;
            if (JStringKit.equals(this.regionValue, regionJSON.getJSONObject(i).getString("id"))) {
                region = (LinearLayout) getLayoutInflater().inflate(R.layout.other_item_focus, null);
            } else {
                region = (LinearLayout) getLayoutInflater().inflate(R.layout.other_item, null);
            }
            ((TextView) region.getChildAt(0)).setText("region");
            ((TextView) region.getChildAt(1)).setText(regionJSON.getJSONObject(i).getString("id"));
            ((TextView) region.getChildAt(2)).setText(regionJSON.getJSONObject(i).getString("name"));
            region_contianer.addView(region);
            region.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    regionValueTemp = regionJSON.getJSONObject(temp_index).getString("id");
                    setOtherSelected("region");
                }
            });
        }

        LinearLayout go_tra_all;
        if (JStringKit.isBlank(this.goTraValue)) {
            go_tra_all = (LinearLayout) getLayoutInflater().inflate(R.layout.other_item_focus, null);
        } else {
            go_tra_all = (LinearLayout) getLayoutInflater().inflate(R.layout.other_item, null);
        }
        ((TextView) go_tra_all.getChildAt(0)).setText("go_tra");
        ((TextView) go_tra_all.getChildAt(1)).setText(null);
        ((TextView) go_tra_all.getChildAt(2)).setText("全部");
        go_tra_contianer.addView(go_tra_all);
        go_tra_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTraValueTemp = null;
                setOtherSelected("go_tra");
            }
        });
        for (int i=0; i<goTraJSON.size(); i++) {
            int temp_index = i;
            LinearLayout go_tra;
            if (JStringKit.equals(this.goTraValue, goTraJSON.getJSONObject(i).getString("id"))) {
                go_tra = (LinearLayout) getLayoutInflater().inflate(R.layout.other_item_focus, null);
            } else {
                go_tra = (LinearLayout) getLayoutInflater().inflate(R.layout.other_item, null);
            }
            ((TextView) go_tra.getChildAt(0)).setText("go_tra");
            ((TextView) go_tra.getChildAt(1)).setText(goTraJSON.getJSONObject(i).getString("id"));
            ((TextView) go_tra.getChildAt(2)).setText(goTraJSON.getJSONObject(i).getString("name"));
            go_tra_contianer.addView(go_tra);
            go_tra.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goTraValueTemp = goTraJSON.getJSONObject(temp_index).getString("id");
                    setOtherSelected("go_tra");
                }
            });
        }




        // setting
        LinearLayout other_contianer = (LinearLayout) other_view.findViewById(R.id.other_contianer);
        // Only the child at the pending tab index stays visible; setOtherTable then sets the tabs
        // and option groups to match.
        for (int i=0; i<other_contianer.getChildCount(); i++) {
            if (other_index_temp ==i) {
                other_contianer.getChildAt(i).setVisibility(View.VISIBLE);
            } else {
                other_contianer.getChildAt(i).setVisibility(View.GONE);
            }
        }
        setOtherTable();

        // Fixed height of 380 dp converted to pixels, unlike the other popups, which wrap their
        // content.
        popupOther = new PopupWindow(other_view, ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(context, 380), true);
        ColorDrawable dw = new ColorDrawable(0xB0000000);
        popupOther.setBackgroundDrawable(dw);
        popupOther.setAnimationStyle(R.style.mypopwindow_anim_style);

        other_view.findViewById(R.id.btn_enter_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the pending choices to the applied fields that loadListViewData reads,
                // then restarts the list from page 1.
                other_index = other_index_temp;
                labelValue = labelValueTemp;
                regionValue = regionValueTemp;
                goTraValue = goTraValueTemp;
                initializeListView();
                popupOther.dismiss();
            }
        });

        other_view.findViewById(R.id.btn_cancel_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discards the pending choices by copying the applied ones back and redraws the
                // highlights before closing.
                other_index_temp = other_index;
                labelValueTemp = labelValue;
                regionValueTemp = regionValue;
                goTraValueTemp = goTraValue;
                setOtherSelected("label");
                setOtherSelected("region");
                setOtherSelected("go_tra");
                setOtherTable();
                popupOther.dismiss();
            }
        });

        other_view.findViewById(R.id.btn_remove_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both the applied and the pending choices and redraws the popup; the list
                // keeps its current results until confirm is tapped, which then restarts it with
                // no extra filters.
                other_index = 0;
                other_index_temp = 0;
                labelValueTemp = null;
                regionValueTemp = null;
                goTraValueTemp = null;
                labelValue = null;
                regionValue = null;
                goTraValue = null;
                setOtherSelected("label");
                setOtherSelected("region");
                setOtherSelected("go_tra");
                setOtherTable();
            }
        });

        // Highlights follow the pending Temp values, which survive a rebuild of the popup.
        setOtherSelected("label");
        setOtherSelected("region");
        setOtherSelected("go_tra");

        popupOther.setOnDismissListener(new popupDismissListener());
    }

    /**
     * Redraws one option group of the extra-filters popup for its pending value. The group's tab
     * shows its child 1 only while a value is pending; in the rows, the chosen one gets the red
     * name and the chosen icon and the rest get the plain colour and icon.
     */
    protected void setOtherSelected(String type) {
        LinearLayout contianer = null;
        Drawable drawable = null;
        String id = null;
        switch (type) {
            case "label":
                contianer = label_contianer;
                id = labelValueTemp;
                if (JStringKit.isBlank(labelValueTemp)) {
                    btn_label.getChildAt(1).setVisibility(View.GONE);
                } else {
                    btn_label.getChildAt(1).setVisibility(View.VISIBLE);
                }
                break;
            case "region":
                contianer = region_contianer;
                id = regionValueTemp;
                if (JStringKit.isBlank(regionValueTemp)) {
                    btn_region.getChildAt(1).setVisibility(View.GONE);
                } else {
                    btn_region.getChildAt(1).setVisibility(View.VISIBLE);
                }
                break;
            case "go_tra":
                contianer = go_tra_contianer;
                id = goTraValueTemp;
                if (JStringKit.isBlank(goTraValueTemp)) {
                    btn_go_tra.getChildAt(1).setVisibility(View.GONE);
                } else {
                    btn_go_tra.getChildAt(1).setVisibility(View.VISIBLE);
                }
                break;
        }
        for (int i=0; i<contianer.getChildCount(); i++) {
            LinearLayout item_contianer = (LinearLayout) contianer.getChildAt(i);
            // With no pending value, row 0, the "all" row, is the chosen one. With a pending id of
            // "5", the row whose id view reads "5" is chosen instead.
            if (JStringKit.isBlank(id) && i == 0) {
                ((TextView) item_contianer.getChildAt(2)).setTextColor(getResources().getColor(R.color.colorFD3701));
                drawable = getResources().getDrawable(R.mipmap.search_ic_choose);
            } else if (JStringKit.equals(id, ((TextView) item_contianer.getChildAt(1)).getText().toString())) {
                ((TextView) item_contianer.getChildAt(2)).setTextColor(getResources().getColor(R.color.colorFD3701));
                drawable = getResources().getDrawable(R.mipmap.search_ic_choose);
            } else {
                drawable = getResources().getDrawable(R.mipmap.search_ic_nochoose);
                ((TextView) item_contianer.getChildAt(2)).setTextColor(getResources().getColor(R.color.colorItemStart));
            }
            assert drawable != null;
            // setCompoundDrawables draws a drawable only within its bounds, so they are set to its
            // own size first.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            ((TextView) item_contianer.getChildAt(2)).setCompoundDrawables(null, null, drawable, null);
        }
    }

    /**
     * Builds and shows a new date popup on every call, fills it from first_date and late_date, and
     * sends its confirm button to onClick; cancel only closes it, remove resets the date fields
     * but neither reloads nor closes.
     */
    protected void setPopupWindowDateOutView() {
        LinearLayout date_out_view = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_date_out_item, null);
        popupDateOut = new PopupWindow(date_out_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        ColorDrawable dw = new ColorDrawable(0xB0000000);
        popupDateOut.setBackgroundDrawable(dw);
        popupDateOut.setAnimationStyle(R.style.mypopwindow_anim_style);
        backgroundAlpha(0.3f);
        popupDateOut.showAtLocation(main_contianer, Gravity.BOTTOM, 0, 0);
        popupDateOut.setOnDismissListener(new popupDismissListener());

        date_out_view.findViewById(R.id.btn_cancel_date_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDateOut.dismiss();
            }
        });
        date_out_view.findViewById(R.id.btn_remove_date_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets to today's date and no late date; the list keeps its results until
                // confirm is tapped with both fields empty.
                first_date = mYear+"-"+(mMonth+1)+"-"+mDay;
                dateOut = null;
                late_date = null;
                date_out_first.setText(null);
                date_out_late.setText(null);
            }
        });
        date_out_view.findViewById(R.id.btn_enter_date_out).setOnClickListener(this);
        date_out_first = (TextView) date_out_view.findViewById(R.id.date_out_first);
        date_out_late = (TextView) date_out_view.findViewById(R.id.date_out_late);
        // The first date is shown only when a late date also exists, though first_date keeps a
        // lone pick and still limits the late-date picker.
        if (JStringKit.notBlank(first_date) && JStringKit.notBlank(late_date)) {
            date_out_first.setText(first_date);
        }
        if (JStringKit.notBlank(late_date)) {
            date_out_late.setText(late_date);
        }
        date_out_first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDatePickerDialog(date_out_first);
            }
        });
        date_out_late.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDatePickerDialog(date_out_late);
            }
        });
    }

    /**
     * Opens a date picker for one of the two date fields. The start date is the field's own date
     * if it parses, otherwise first_date for the late field, otherwise today. The earliest allowed
     * day is one second before now for the first field and midnight of first_date for the late
     * field.
     */
    protected void setDatePickerDialog(final TextView date_text) {

        int tYear = mYear;
        int tMonth = mMonth;
        int tDay = mDay;
        Long minTimeMillis = dateToTimeLong(first_date+" 00:00:00");
        // Matches year-month-day with one- or two-digit month and day, the format this class
        // writes.
        Pattern pattern = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");
        if (JStringKit.notBlank(date_text.getText().toString())) {
            Matcher matcher = pattern.matcher(date_text.getText().toString());
            if(matcher.find()){
                tYear = Integer.valueOf(matcher.group(1));
                // The text month counts from 1 while the picker counts from 0, so month 3 becomes
                // index 2.
                tMonth = Integer.valueOf(matcher.group(2)) - 1;
                tDay = Integer.valueOf(matcher.group(3));
            }
        } else {
            if (date_text == date_out_late) {
                Matcher matcher = pattern.matcher(first_date);
                if(matcher.find()){
                    tYear = Integer.valueOf(matcher.group(1));
                    tMonth = Integer.valueOf(matcher.group(2)) - 1;
                    tDay = Integer.valueOf(matcher.group(3));
                }
            }
        }
        if (date_text == date_out_first) {
            // Setting the minimum one second before now keeps today as the earliest day the first
            // field can take.
            minTimeMillis = System.currentTimeMillis() - 1000;
        }

        // No date listener is passed; the chosen date is read from the picker when the positive
        // button is tapped.
        final DatePickerDialog dateDialog = new DatePickerDialog(this, null, tYear, tMonth, tDay);
        DatePicker datePicker = dateDialog.getDatePicker();
        datePicker.setMinDate(minTimeMillis);
        dateDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确 定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DatePicker datePicker = dateDialog.getDatePicker();
                if (date_text == date_out_first) {
                    first_date = datePicker.getYear() + "-" + (datePicker.getMonth() + 1) + "-" + datePicker.getDayOfMonth();
                    date_text.setText(first_date);
                    // If the new first date falls after the shown late date, the late date is
                    // moved up to match; a first date on day 10 against a late date on day 8 sets
                    // both to day 10.
                    if(JStringKit.notBlank(date_out_late.getText().toString()) && dateToTimeLong(first_date+" 00:00:00") > dateToTimeLong(date_out_late.getText().toString()+" 00:00:00")) {
                        late_date = first_date;
                        date_out_late.setText(late_date);
                    }
                } else {
                    if (date_text == date_out_late) {
                        late_date = datePicker.getYear() + "-" + (datePicker.getMonth() + 1) + "-" + datePicker.getDayOfMonth();
                        date_text.setText(late_date);
                    }
                }
            }
        });
        // The negative button closes the dialog and leaves both fields unchanged.
        dateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取 消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dateDialog.show();
    }


    /**
     * "yyyy-M-d HH:mm:ss" 格式的本地时间转为毫秒时间戳，解析失败返回 0
     */
    private Long dateToTimeLong(String date) {
        try {
            // The pattern tolerates both padded and unpadded month and day, and is read in the
            // device's default time zone.
            return new SimpleDateFormat("yyyy-M-d HH:mm:ss").parse(date).getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        CommonTools.pageJumpEffect(this, -1);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Requests the next page once the list has come to rest at its end, no request is running,
        // the last page was not empty and the server reports more pages; with totalPages 3 and
        // currentPage 2, page 3 is requested.
        if (isLastRaw && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading && isMore && totalPages > currentPage) {
                isLoadPage = true;
                loadListViewData();
            }
            // Cleared whatever happened, so another scroll to the end is needed before the next
            // attempt.
            isLastRaw = false;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 监听是否滑动到底部
        if (firstVisibleItem >= 1) {
            if (!isShow) {
                bottom_tools.setVisibility(View.GONE);
            }
            search_nav_top.findViewById(R.id.nav_contianer).setVisibility(View.VISIBLE);
        } else {
            search_nav_top.findViewById(R.id.nav_contianer).setVisibility(View.GONE);
            bottom_tools.setVisibility(View.VISIBLE);
        }
        // True when the last row, including the footer, is on screen.
        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
            this.isLastRaw = true;
        }

    }

    /**
     * Sets the alpha of the whole activity window, from 0 for invisible to 1 for fully opaque;
     * popups pass 0.3 to dim the page behind them.
     */
    public void backgroundAlpha(float alpha)
    {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.list_view:
                // List positions include the header views, so they are subtracted; with two
                // headers, position 2 is the first product and the footer's position gives an
                // index equal to the list size.
                int dataIndex = position - list_view.getHeaderViewsCount();
                // 只响应商品行，忽略头部和底部的加载更多
                if (dataIndex > -1 && dataIndex < dataList.size()) {
                    // 跳转到详情
                    Intent intent = new Intent(this, ProductActivity.class);
                    intent.putExtra("title_name", getResources().getString(R.string.product_title));
                    // The product's line_id is passed to the detail page as "product_id".
                    intent.putExtra("product_id", dataList.get(dataIndex).line_id);
                    startActivity(intent);
                    CommonTools.pageJumpEffect(this, 1);
                }
                break;
        }
    }

    /**
     * Shared by every popup so that any way of closing one restores the window to full brightness.
     */
    class popupDismissListener implements PopupWindow.OnDismissListener
    {

        @Override
        public void onDismiss() {
            backgroundAlpha(1f);
        }
    }
}
