/*
 * Shows one product as a web page, with sharing, a service call, a link to the user's tab and an
 * order button. The product id and title come from the intent. loadProductInfo fetches the product
 * record, keeps its data object in infoJson and its plan_type in planType, and prepares a share
 * image. It then loads the product page in the WebView. Share and the bottom buttons get listeners
 * only when a page finishes loading, so every action except return waits on a successful request
 * and load.
 */
package com.bridavex.jmapp.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bridavex.jmapp.R;
import com.bridavex.jmapp.application.LocalApplication;
import com.bridavex.jmapp.util.CommonTools;
import com.bridavex.jmapp.util.ConstantsUtil;
import com.bridavex.jmapp.util.JFileKit;
import com.bridavex.jmapp.util.JStringKit;
import com.bridavex.jmapp.util.VersionControl;
import com.bridavex.jmapp.view.ProgressWheel;
import com.bridavex.jmapp.view.ToastMaker;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

public class ProductActivity extends BaseActivity implements View.OnClickListener {
    //View布局


    @ViewInject(R.id.tools_bottom_product)
    LinearLayout tools_bottom_product;
    @ViewInject(R.id.product_view)
    WebView product_view;
    @ViewInject(R.id.bar_return)
    TextView bar_return;

    @ViewInject(R.id.bar_title)
    TextView bar_title;

    @ViewInject(R.id.bar_share)
    TextView bar_share;

    @ViewInject(R.id.to_order)
    TextView to_order;

    @ViewInject(R.id.loading)
    ProgressWheel loading;

    @ViewInject(R.id.btn_service)
    TextView btn_service;

    @ViewInject(R.id.btn_mine)
    TextView btn_mine;

    /**
     * Comes from the product_id extra and is 0 when missing. It is used in both the API path and
     * the page URL; for example, 25 gives product/25 and pshow_25.
     */
    private int productId = 0;
    /**
     * Parsed from the response's plan_type. It stays 0 when the response has no data object, and
     * goOrder passes it on as it is.
     */
    private int planType = 0;

    Dialog dialog;
    /**
     * Tells showShare which image to use: sdcard means the local file at share_path, and url means
     * the link in share_image. It is decided again in each successful response that has data.
     */
    String share_type="sdcard";
    private String titleName = null;
    String share_image;
    String share_path;
    JSONObject infoJson;
    private final int REQUEST_CODE = 1000;

    private final String mPageName = "ProductInfo";
    @Override
    protected void onResume() {
        super.onResume();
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
    protected int getLayoutId() {
        Intent intent = getIntent();
        titleName = intent.getStringExtra("title_name");
        productId = intent.getIntExtra("product_id", 0);
        return R.layout.activity_product;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reread on every start, so a login made on another screen is seen here.
        userToken = LocalApplication.getInstance().getUserToken();
    }

    @Override
    protected void initParams() {
        //分享资料路径
        share_path = JFileKit.getDataFolderPath(context) + "/images/icon.jpg";

        titleName = (JStringKit.isBlank(titleName)) ? "商品详情" : titleName;
        bar_title.setText(titleName);

        loadProductInfo();

        // Return is the only button active before the page loads; the others get listeners in
        // onProgressChanged.
        bar_return.setOnClickListener(this);


    }

    private void loadProductInfo() {
        // Share stays hidden until onProgressChanged shows it, and it does so only when infoJson
        // was found.
        bar_share.setVisibility(View.GONE);

        loading.setText("玩命加载中");
        loading.spin();
        loading.setVisibility(View.VISIBLE);

        LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET, ConstantsUtil.SERVER_URL + "product/" + productId, new RequestCallBack<Object>() {
            @Override
            public void onSuccess(ResponseInfo<Object> responseInfo) {
                try {
                    // A response without a data object leaves infoJson null. The page is still
                    // loaded below, but share stays hidden and planType stays 0.
                    infoJson = JSONObject.parseObject(responseInfo.result.toString()).getJSONObject("data");
                    if (!(infoJson == null || infoJson.equals(""))) {
                        // A missing or non-numeric plan_type throws here and jumps to the outer
                        // catch. The toast shows, the spinner stops and the WebView is never
                        // loaded, so no bottom button becomes active.
                        planType = Integer.valueOf(infoJson.getString("plan_type"));
                        JSONArray imageList = infoJson.getJSONArray("images");
                        try{
                            // A missing or empty images array throws here and is caught, leaving
                            // share_image null.
                            share_image = ((JSONObject) imageList.get(0)).getString("url");
                        }catch (Exception e){
                            share_image =null;
                        }
                        try{
                            // The bundled logo is written to share_path, which is the image
                            // showShare attaches. If that write fails, share_type becomes url and
                            // showShare attaches share_image, the fixed site logo, instead.
                            if (CommonTools.saveBitmapToFile(BitmapFactory.decodeResource(getResources(), R.mipmap.logo_2), share_path)) {
                                share_type = "sdcard";
                            } else {
                                share_type = "url";
                                share_image = "http://www.app-site.example/img/logo.jpg";
                            }
                        }catch (Exception e){
                            share_type = "url";
                            share_image = "http://www.app-site.example/img/logo.jpg";
                        }
                    }

                    String ua = product_view.getSettings().getUserAgentString();
                    product_view.getSettings().setUserAgentString(ua+"; TravelApp/"+ VersionControl.getVersionNumber(context));

                    WebSettings webSettings = product_view.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setUseWideViewPort(true);
                    webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

                    product_view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

                    product_view.loadUrl("http://m.app-site.example/pshow_" + productId+"?view_source=app&id_type=line");
                    product_view.setWebViewClient(new WebViewClient() {
                        // Always returns true, so the WebView never navigates on its own. A link
                        // loads only when isSiteUrl accepts it; any other, such as tel: or another
                        // host, is silently dropped.
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // 只在本站域名内跳转
                            if (isSiteUrl(url)) {
                                view.loadUrl(url);
                            }
                            return true;
                        }
                    });

                    product_view.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onProgressChanged(WebView view, int newProgress) {
                            // The share, service, mine and order buttons only get listeners once a
                            // page reaches 100, so showShare and goOrder cannot run before
                            // onSuccess has assigned infoJson. Share stays hidden when the response
                            // had no data object. This can fire again on later navigations;
                            // setting the same listeners again changes nothing.
                            if (newProgress == 100) {
                                bar_share.setVisibility(infoJson == null ? View.GONE : View.VISIBLE);
                                bar_share.setOnClickListener(ProductActivity.this);
                                btn_service.setOnClickListener(ProductActivity.this);
                                btn_mine.setOnClickListener(ProductActivity.this);
                                to_order.setOnClickListener(ProductActivity.this);

                                product_view.setVisibility(View.VISIBLE);
                                tools_bottom_product.setVisibility(View.VISIBLE);

                                loading.stopSpinning();
                                loading.setVisibility(View.GONE);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastMaker.showShortToast("没有获取到商品数据");
                    loading.stopSpinning();
                    loading.setVisibility(View.GONE);
                }

            }

            // The page is never loaded on failure, so only the return button works and the screen
            // has to be reopened to retry.
            @Override
            public void onFailure(HttpException e, String s) {
                ToastMaker.showShortToast("请求失败，请检查网络连接");
                loading.stopSpinning();
                loading.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The editor is created on every click, but only the btn_mine case writes with it.
        SharedPreferences setting = context.getSharedPreferences("mutual", MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        switch (v.getId()) {
            case R.id.bar_return:
                finish();
                CommonTools.pageJumpEffect(this, -1);
                break;
            case R.id.bar_share:
                showShare();
                break;
            case R.id.to_order:
                goOrder();
                break;
            case R.id.btn_service:

                // A tap on the popup's call_phone view comes back into this onClick. The dialog is
                // kept in the field so that case can dismiss it.
                View service_pop_ups = LinearLayout.inflate(context, R.layout.service_pop_ups, null);
                service_pop_ups.findViewById(R.id.call_phone).setOnClickListener(this);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(service_pop_ups);
                dialog = builder.create();
                dialog.show();
                break;
            case R.id.btn_mine:
                editor.putInt("default_index_fragment", 3);
                editor.apply();

                Intent intent = new Intent(this, IndexActivity.class);
                startActivity(intent);
                CommonTools.pageJumpEffect(this, -1);
                break;
            case R.id.call_phone:
                dialog.dismiss();
                // ACTION_CALL dials at once and needs the call permission. A refused call or a
                // missing dialer throws, and the exception is caught and only printed.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:02000000000"));
                try {
                    startActivity(callIntent);
                } catch (Exception e) {
                    e.printStackTrace();

                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        userToken = LocalApplication.getInstance().getUserToken();
        // goOrder runs only when the result code equals the request code and a token is now
        // stored. For example, request 1000 with result 1000 and a token opens the order screen,
        // while any other result does nothing.
        if (resultCode == requestCode && JStringKit.notBlank(userToken)) {
            goOrder();
        }
    }

    public void goOrder() {
        Intent intent = new Intent(this, OrderActivity.class);
        intent.putExtra("product_id", productId);
        intent.putExtra("plan_type", planType);
        startActivity(intent);
        CommonTools.pageJumpEffect(this, 1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        CommonTools.pageJumpEffect(this, -1);
    }

    private static boolean isSiteUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        return host.equals("app-site.example") || host.endsWith(".app-site.example");
    }

    /**
     * Reads title, share_url and highlights from infoJson. It is reached only through the share
     * button, which onProgressChanged makes visible only when infoJson is set.
     */
    private void showShare() {
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        oks.setTitle(infoJson.getString("title"));
        oks.setTitleUrl(infoJson.getString("share_url"));
        // text是分享文本
        oks.setText(infoJson.getString("highlights"));
        // imagePath是图片的本地路径. When the logo could not be saved there, its URL is used instead.
        if (JStringKit.equals(share_type, "url")) {
            oks.setImageUrl(share_image);
        } else {
            oks.setImagePath(share_path);
        }
        oks.setUrl(infoJson.getString("share_url"));
        // site是分享此内容的网站名称
        oks.setSite(getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl(infoJson.getString("share_url"));
        // 启动分享GUI
        oks.show(this);
    }

}
