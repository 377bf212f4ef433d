/*
 * Shows a paged list of the user's orders inside OrderListActivity and opens an order's details
 * when a row is tapped. onStart resets paging, shows the spinner, rebuilds the footer, list and
 * adapter, then calls loadOrderList. loadOrderList advances currentPage, sends a GET with the
 * bearer token and optional type and state filters, and appends each returned page to orderList.
 * The scroll callbacks work as a pair: onScroll sets isLastRaw when the last row is visible, and
 * onScrollStateChanged requests the next page once scrolling stops. The next page is requested
 * only while no load is running, isMore holds and totalPages exceeds currentPage.
 */
package com.bridavex.jmapp.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bridavex.jmapp.R;
import com.bridavex.jmapp.activity.OrderInfoActivity;
import com.bridavex.jmapp.activity.OrderListActivity;
import com.bridavex.jmapp.adapter.OrderListAdapter;
import com.bridavex.jmapp.application.LocalApplication;
import com.bridavex.jmapp.entity.OrderItem;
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

import java.util.List;

public class OrderListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    @ViewInject(R.id.order_list)
    ListView order_list;
    @ViewInject(R.id.loading)
    ProgressWheel loading;
    @ViewInject(R.id.empty_data)
    TextView empty_data;

    protected Intent intent;
    /**
     * Index into orderTypeArray, read from the host activity in getLayoutId. 0 adds no type
     * filter, and 4 switches loadOrderList to the plan endpoint.
     */
    int orderType = 0;
    /**
     * Index into orderStateTypeArray; 0 sends no state parameter.
     */
    int orderStateType = 0;
    /**全部订单 酒店订单 门票订单 跟团游订单 自由套票**/
    String[] orderTypeList = {"全部订单", "酒店订单", "门票订单", "跟团游订单", "自由套票"};
    /**
     * Query values for the type parameter, indexed by orderType. Indexes 0 and 4 are never sent: 0
     * adds no filter and 4 uses the plan endpoint.
     */
    String[] orderTypeArray= {"all", "2", "3", "1", "4"};
    /**
     * Query values for the state parameter, indexed by orderStateType; index 0 is never sent.
     */
    String[] orderStateTypeArray = {"all", "1", "2", "3"};

    protected boolean isLastRaw = false;     //判断是否到了结尾
    protected boolean isLoading = false;     //判断是否在往下滑动加载更多
    protected boolean isMore = true;         //判断是否有更多数据
    /**
     * Set from meta.pagination.total_pages on each successful reply and compared with currentPage
     * to decide whether another page exists.
     */
    protected int totalPages = 0;            //网络请求 获取总页码
    /**
     * Starts at 0 and is incremented before each request, so the first request is for page 1;
     * onFailure steps it back.
     */
    protected int currentPage = 0;           //网络请求 当前页码
    protected int perPage = 0;               //网络请求 当前每页数据个数
    /**
     * Backing list shared with orderListAdapter. onItemClick indexes it by list position, which
     * lines up because no header view is added.
     */
    List< OrderItem > orderList = JListKit.arrayList();
    OrderListAdapter orderListAdapter;
    /**
     * A new footer is inflated on each onStart. It is removed once the last page is reached or a
     * page comes back empty.
     */
    LinearLayout load_more_llyt;        //加载更多视图
    String url;                         //统一接口
    protected String userToken = null;

    private final String mPageName = "OrderList";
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
        // The casts require this fragment to be hosted by OrderListActivity. The filters and the
        // token are read each time the layout id is requested.
        orderType = ( ( OrderListActivity ) getActivity()).orderType;
        orderStateType = ( ( OrderListActivity ) getActivity()).orderStateType;
        userToken = LocalApplication.getInstance().getUserToken();
        return R.layout.order_listl_fragment;
    }

    @Override
    protected void initParams() {

    }

    @Override
    public void onStart() {
        super.onStart();

        // Every onStart reloads from page 1, so returning to the screen discards the earlier list.
        currentPage = 0;                  //重新开始时当前页归零
        isMore = true;
        //先显示正在加载 隐藏数据
        order_list.setVisibility(View.GONE);
        empty_data.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        loading.setText( getResources().getString( R.string.request_wait) );
        loading.spin();

        //更新适配器 先移除 再新增
        order_list.removeFooterView(load_more_llyt);
        load_more_llyt = ( LinearLayout ) getActivity().getLayoutInflater().inflate(R.layout.load_more, null);
        // A fresh list and adapter are built, so no rows from an earlier visit remain.
        orderList = JListKit.arrayList();
        orderListAdapter = new OrderListAdapter(context, orderList, order_list, getActivity());
        // The footer is added before setAdapter, which older Android versions require for a footer
        // to appear. It is not selectable, so a tap on it never reaches onItemClick.
        order_list.addFooterView(load_more_llyt, null, false);
        order_list.setFooterDividersEnabled(false);
        order_list.setAdapter(orderListAdapter);
        orderList.clear();
        orderListAdapter.notifyDataSetChanged();
        order_list.setOnItemClickListener(this);
        loadOrderList();
    }

    protected void loadOrderList() {
        isLoading = true;    //开始加载
        // Incremented before the request so the value sent is the page being fetched. For example,
        // after page 2 succeeds currentPage is 2, and the next call asks for page 3.
        currentPage++;       //当前页加1
        RequestParams params = new RequestParams();
        params.addHeader("X-Authorization", "Bearer " + userToken);
        // Page 1 is requested without a page parameter.
        if( currentPage > 1 )
            params.addQueryStringParameter("page", String.valueOf(currentPage));
        // orderType 4 uses the plan endpoint and sends neither the type nor the state filter.
        if( orderType == 4 )
        {
            url = ConstantsUtil.SERVER_URL + "order/plan_lists";
        }
        else
        {
            url = ConstantsUtil.SERVER_URL + "order/lists";
            if( orderType != 0 )
                params.addQueryStringParameter("type", orderTypeArray[orderType]);
            if( orderStateType != 0 )
                params.addQueryStringParameter("state", orderStateTypeArray[ orderStateType ]);
        }
        LocalApplication.getInstance().httpUtils.configCurrentHttpCacheExpiry(1000);
        LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET,
                url, params,
                new RequestCallBack< Object >() {

                    @Override
                    public void onSuccess(ResponseInfo< Object > responseInfo) {
                        // An error reply, e.g. before login, holds no list and counts as a failure.
                        if( !JStringKit.equals(JSONObject.parseObject(responseInfo.result.toString()).getString("error"), "0") )
                        {
                            // Routes an error reply through onFailure, which undoes the page
                            // increment, hides the spinner and shows the request error toast.
                            onFailure(new HttpException(0, responseInfo.result.toString()), responseInfo.result.toString());
                            return;
                        }
                        String jsonList = JSONObject.parseObject(responseInfo.result.toString()).getString("data");
                        List< OrderItem > temp = JSONObject.parseArray(jsonList, OrderItem.class);
                        System.out.println( jsonList );
                        JSONObject pagination = JSONObject.parseObject(responseInfo.result.toString())
                                .getJSONObject("meta").getJSONObject("pagination");
                        perPage = pagination.getInteger("per_page");
                        totalPages = pagination.getInteger("total_pages");
                        loading.stopSpinning();
                        loading.setVisibility(View.GONE);
                        order_list.setVisibility(View.VISIBLE);
                        if (JListKit.isNotEmpty(temp)) {
                            // The footer is removed here only when this is the last page and it
                            // came back short. With per_page 10 and total_pages 3, a page 3
                            // holding 4 items removes it. A full last page of 10 keeps the footer
                            // until the scroll handler finds no further page.
                            if( currentPage == totalPages ){
                                if( temp.size() < perPage )
                                    order_list.removeFooterView(load_more_llyt);
                            }
                            orderList.addAll(temp);
                            orderListAdapter.refreshDatas(orderList);
                        } else {
                            // An empty page ends paging, because isMore false stops the scroll
                            // handler from loading again. The empty-data text shows only when the
                            // very first page is empty.
                            isMore = false;
                            order_list.removeFooterView(load_more_llyt);
                            if( currentPage == 1 )
                                empty_data.setVisibility( View.VISIBLE );
                            else
                                ToastMaker.showShortToast( R.string.product_load_end );
                        }
                        isLoading = false;      //结束加载
                    }

                    @Override
                    public void onFailure(HttpException e, String s)
                    {
                        e.printStackTrace();
                        // The same page is asked for again on the next scroll to the bottom.
                        currentPage--;
                        loading.stopSpinning();
                        loading.setVisibility(View.GONE);
                        ToastMaker.showShortToast(R.string.request_error);
                        isLoading = false;
                    }
                });
    }

    /**
      * 上拉加载更多
      * */
    @OnScroll(R.id.order_list)
    public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Flags that the last row, which is the footer while it is attached, is on screen. For
        // example, rows 10 to 19 visible out of 20 gives 10 + 10 == 20.
        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0)
            isLastRaw = true;
    }

    @OnScrollStateChanged(R.id.order_list)
    public void onScrollStateChanged (AbsListView view, int scrollState) {
        // Loading waits until scrolling stops at the bottom, so one fling triggers at most one
        // request.
        if (isLastRaw && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ) {
            if( !isLoading && isMore )
            {
                // When no pages are left, the footer is removed and a message is shown instead of
                // sending a request.
                if( totalPages > currentPage )
                {
                    loadOrderList();
                }
                else
                {
                    order_list.removeFooterView(load_more_llyt);
                    ToastMaker.showLongToast("没有更多的数据");
                }
            }
            // Cleared so the next request needs a fresh scroll to the end.
            isLastRaw = false;
        }
    }

    /**
      * listview item事件
      * */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.order_list:
                intent = new Intent(getActivity(),OrderInfoActivity.class);
                // position indexes orderList directly, and the order's id is passed to
                // OrderInfoActivity as order_id.
                intent.putExtra("order_id", orderList.get(position).id);
                getActivity().startActivity(intent);
                CommonTools.pageJumpEffect(getActivity(), 1);
                break;
        }
    }
}
