/*
 * Account tab that shows who is signed in and routes to order lists, profile pages, settings,
 * messages or login. On each start it copies token, name and phone from LocalApplication, then
 * setUserInfo fills the login label, fetching "user/info" when a token exists but no phone is
 * known yet. initParams registers this fragment as the listener for every clickable view, so all
 * taps arrive in onClick, which dispatches to toUserLogin, toWebView, toOrderList or a direct
 * activity jump. toWebView and toOrderList redirect to LoginActivity when no token is held, with
 * the about page as the only exception, and open MobileActivity with a relative path otherwise.
 */
package com.bridavex.jmapp.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bridavex.jmapp.R;
import com.bridavex.jmapp.activity.LoginActivity;
import com.bridavex.jmapp.activity.MessageActivity;
import com.bridavex.jmapp.activity.MobileActivity;
import com.bridavex.jmapp.activity.SystemSetActivity;
import com.bridavex.jmapp.application.LocalApplication;
import com.bridavex.jmapp.util.CommonTools;
import com.bridavex.jmapp.util.ConstantsUtil;
import com.bridavex.jmapp.util.JStringKit;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

public class MineFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Reused by the login, settings and messages jumps; toWebView and toOrderList build their own
     * local Intent instead.
     */
    protected Intent intent;

    @ViewInject(R.id.to_system_set)
    ImageView to_system_set;

    @ViewInject(R.id.user_login)
    TextView user_login;

    @ViewInject(R.id.btn_safe_order)
    LinearLayout btn_safe_order;

    @ViewInject(R.id.btn_tourism_order)
    LinearLayout btn_tourism_order;

    @ViewInject(R.id.btn_visa_order)
    LinearLayout btn_visa_order;

    @ViewInject(R.id.btn_team_info)
    LinearLayout btn_team_info;

    @ViewInject(R.id.btn_all_order)
    TextView btn_all_order;

    @ViewInject(R.id.user_message)
    ImageView user_message;

    @ViewInject(R.id.order_list_all)
    LinearLayout order_list_all;

    @ViewInject(R.id.order_list_pay)
    LinearLayout order_list_pay;

    @ViewInject(R.id.order_list_travel)
    LinearLayout order_list_travel;

    @ViewInject(R.id.order_list_cancel)
    LinearLayout order_list_cancel;

    @ViewInject(R.id.order_list_no)
    LinearLayout order_list_no;

    @ViewInject(R.id.btn_user_info)
    LinearLayout btn_user_info;

    @ViewInject(R.id.btn_user_favorites)
    LinearLayout btn_user_favorites;

    @ViewInject(R.id.btn_about_as)
    LinearLayout btn_about_as;

    @ViewInject(R.id.head_portrait)
    ImageView head_portrait;

    ProgressDialog progressDialog;

    /**
     * Snapshot of the session copied in onStart; click handling decides login redirects from these
     * fields rather than asking LocalApplication again.
     */
    protected String userToken = null;
    protected String userName = null;
    protected String userTel = null;

    /**
     * Passed to both the page start and page end analytics calls so each onResume pairs with its
     * onPause.
     */
    private final String mPageName = "User";

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(context);
        MobclickAgent.onPageStart(mPageName); //统计页面
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(context);
        MobclickAgent.onPageEnd(mPageName); //统计页面结束
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The token is read first because getUserToken is the only getter that reloads name and
        // phone from saved preferences; reading them earlier could return nulls.
        userToken = LocalApplication.getInstance().getUserToken();
        userName = LocalApplication.getInstance().getUserName();
        userTel = LocalApplication.getInstance().getUserTel();

        // Runs on every start, so coming back from LoginActivity refreshes the label.
        setUserInfo();
    }

    @Override
    protected void initParams() {
        // Each view registered here reaches onClick; a view left out never triggers its case
        // there.
        order_list_all.setOnClickListener(this);
        order_list_pay.setOnClickListener(this);
        order_list_travel.setOnClickListener(this);
        order_list_cancel.setOnClickListener(this);
        order_list_no.setOnClickListener(this);

        btn_user_info.setOnClickListener(this);
        btn_user_favorites.setOnClickListener(this);
        btn_about_as.setOnClickListener(this);

        btn_tourism_order.setOnClickListener(this);
        btn_visa_order.setOnClickListener(this);
        btn_safe_order.setOnClickListener(this);
        btn_team_info.setOnClickListener(this);
        btn_all_order.setOnClickListener(this);

        to_system_set.setOnClickListener(this);
        user_login.setOnClickListener(this);
        head_portrait.setOnClickListener(this);
        user_message.setOnClickListener(this);
    }

    private void setUserInfo() {
         // Three outcomes: no token shows the login prompt, a token without a phone fetches
         // "user/info", and a token with a phone shows the cached name or phone without a request.
         if(JStringKit.notBlank(userToken)) {
            if(JStringKit.isBlank(userTel)) {

                progressDialog = ProgressDialog.show(context, "", "获取用户信息，请稍后...");
                RequestParams requestParams = new RequestParams();
                // The token is sent as a Bearer value in the X-Authorization header.
                requestParams.addHeader("X-Authorization", "Bearer " + userToken);

                LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET, ConstantsUtil.SERVER_URL + "user/info", requestParams, new RequestCallBack<Object>() {
                    @Override
                    public void onSuccess(ResponseInfo<Object> responseInfo) {
                        JSONObject result_json = JSONObject.parseObject(responseInfo.result.toString());
                        // Only an error value of "0" updates the user; any other code leaves the
                        // label unchanged and just closes the dialog.
                        if(JStringKit.equals(result_json.getString("error"), "0")){
                            JSONObject user_data = result_json.getJSONObject("data");
                            // An empty user_name is stored as null so the label falls back to the
                            // phone; for example user_name "" with tel "555" shows "555".
                            userName = JStringKit.isEmpty(user_data.getString("user_name"))? null: user_data.getString("user_name");
                            userTel = user_data.getString("tel");
                            // Writing the values back lets the next onStart find a phone and skip
                            // the request.
                            LocalApplication.getInstance().setUserName(userName);
                            LocalApplication.getInstance().setUserTel(userTel);
                            if(JStringKit.notBlank(JStringKit.isEmpty(userName)?userTel:userName)){
                                user_login.setText(JStringKit.isEmpty(userName)?userTel:userName);
                            }else{
                                // When both name and phone are blank the label is hidden rather
                                // than shown empty.
                                user_login.setVisibility(View.GONE);
                            }
                        }
                        progressDialog.dismiss();
                    }
                    @Override
                    public void onFailure(HttpException e, String s) {
                        // On failure the dialog closes and the label keeps its previous text;
                        // since userTel stays blank, the request runs again on the next onStart.
                        e.printStackTrace();
                        progressDialog.dismiss();
                    }
                });
            }else{
                // The name is shown when present, the phone otherwise.
                user_login.setText(JStringKit.isEmpty(userName)?userTel:userName);
            }
        }else{
            user_login.setText("点击登陆");
        }

    }
	
	@Override
    public void onClick(View v) {
		switch (v.getId()) {
            case R.id.head_portrait:

                // The avatar and the login label act only while signed out; when a token exists a
                // tap does nothing.
                if (JStringKit.isBlank(userToken)) {
                    toUserLogin();
                }
                break;
            case R.id.order_list_all:

                // The order tabs map to state query values: pay 1, travel 2, cancel 3, no 4; the
                // "all" tab passes no state.
                toWebView("/user/order");
                break;
            case R.id.order_list_no:

                toWebView("/user/order?state=4");
                break;
            case R.id.order_list_cancel:

                toWebView("/user/order?state=3");
                break;
            case R.id.btn_all_order:

                // btn_all_order and btn_team_info both open the unfiltered order list.
                toOrderList(null);
                break;
            case R.id.to_system_set:

                intent = new Intent(context, SystemSetActivity.class);
                startActivity(intent);
                CommonTools.pageJumpEffect(getActivity(), 1);
                break;
            case R.id.user_message:

                intent = new Intent(context, MessageActivity.class);
                startActivity(intent);
                CommonTools.pageJumpEffect(getActivity(), 1);
                break;

            case R.id.user_login:

                if (JStringKit.isBlank(userToken)) {
                    toUserLogin();
                }
                break;

            case R.id.order_list_pay:

                toWebView("/user/order?state=1");
                break;
            case R.id.order_list_travel:

                toWebView("/user/order?state=2");
                break;
            case R.id.btn_user_info:

                toWebView("/user/info");
                break;
            case R.id.btn_user_favorites:

                toWebView("/user/favorites");
                break;
            case R.id.btn_about_as:

                toWebView("/user/about");
                break;
            case R.id.btn_tourism_order:

                toOrderList("ticket");
                break;
            case R.id.btn_visa_order:

                toOrderList("visa");
                break;
            case R.id.btn_safe_order:

                toOrderList("safe");
                break;

            case R.id.btn_team_info:

                toOrderList(null);
                break;
    	}
	}

    protected void toUserLogin() {

        intent = new Intent(context, LoginActivity.class);
        startActivity(intent);
        CommonTools.pageJumpEffect(getActivity(), 1);

    }

    protected void toWebView(String url) {

        // Only "/user/about" opens without a token; every other path sends the user to
        // LoginActivity instead.
        if(JStringKit.isBlank(userToken) && !url.equals("/user/about")) {
            toUserLogin();
        } else {
            Intent intent = new Intent(getActivity(), MobileActivity.class);
            intent.putExtra("title", "页面加载中...");
            intent.putExtra("url", url);
            // The url is a relative path, so it is passed with complete_url false, and the title
            // is a loading placeholder.
            intent.putExtra("complete_url", false);
            intent.putExtra("is_show_bar", true);
            startActivity(intent);
            CommonTools.pageJumpEffect(getActivity(), 1);
        }
    }

    protected void toOrderList(String orderType) {

        if(JStringKit.isBlank(userToken)) {
            toUserLogin();
        } else {
            // Examples: orderType "visa" gives "/User/order/type/visa.html", null gives
            // "/User/order.html".
            String url = "/User/order";
            if(orderType != null){
                url += "/type/"+orderType;
            }
            url += ".html";

            Intent intent = new Intent(getActivity(), MobileActivity.class);
            intent.putExtra("title", "订单列表");
            intent.putExtra("url", url);
            intent.putExtra("complete_url", false);
            // Unlike toWebView, the bar is hidden and no page jump effect follows startActivity.
            intent.putExtra("is_show_bar", false);
            startActivity(intent);
        }
    }
}
