/*
 * Shows one web page in a WebView, here a fixed travel "about" page, with a back button in the
 * title bar. getLayoutId fills in the title, content type and content. initParams reads these to
 * load either a URL or inline HTML, and attaches clients that follow links and show load progress.
 * onResume and onPause report the page to the analytics service under a fixed page name.
 */
package com.bridavex.jmapp.activity;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridavex.jmapp.R;
import com.bridavex.jmapp.util.CommonTools;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

/**
 * 类描述：网页显示类型的通用代码
 */
public class JmPresentActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.web_view)
    WebView webView;
    @ViewInject(R.id.progress_bar)
    ProgressBar progress_bar;
    String barTitle;
    String dataType;
    String htmlContent;

    /**
     * Page name reported to the analytics service on every resume and pause.
     */
    private final String mPageName = "CompanyProfile";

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
        // These values are set here rather than in initParams because initParams reads them; with
        // dataType "url" the content is loaded as an address.
        barTitle = "示例旅行";
        dataType = "url";
        htmlContent = "http://m.travel-app.example/about";

        return R.layout.jm_present_html;
    }

    @Override
    protected void initParams() {
        findViewById(R.id.bar_return).setOnClickListener(this);
        ((TextView)findViewById(R.id.bar_title)).setText(barTitle);

        try {
            if ( !htmlContent.isEmpty() ) {
                // Only "url" and "data" load anything; any other type leaves the page blank,
                // although the clients are still attached. An empty content string skips this
                // whole block.
                switch ( dataType ) {
                    case "url"://url类型
                        webView.loadUrl(htmlContent);
                        break;
                    case "data"://html文本类型
                        webView.loadData(htmlContent, "text/html; charset=UTF-8", null);
                        break;
                }

                //加载连接做跳转操作
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Every link is loaded in this same WebView instead of being handed to
                        // another app.
                        view.loadUrl(url);
                        return true;
                    }
                });

                // 设置setWebChromeClient对象
                //page加载进度条
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        // The bar hides at 100 percent and reappears with the new value when a
                        // later load starts.
                        if ( newProgress == 100 ) {
                            // 网页加载完成
                            progress_bar.setVisibility(View.INVISIBLE);
                        } else {
                            // 加载中
                            if ( View.INVISIBLE == progress_bar.getVisibility() ) {
                                progress_bar.setVisibility(View.VISIBLE);
                            }
                            progress_bar.setProgress(newProgress);
                        }

                        super.onProgressChanged(view, newProgress);
                    }
                });

                //设置webview是否可以执行javascript代码
                //让WebView支持JavaScript脚本
                webView.getSettings().setJavaScriptEnabled(true);
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick( View v ) {
        switch ( v.getId() ) {
            case R.id.bar_return:
                finish();
                // Finishes first, then applies the CommonTools page transition with -1.
                CommonTools.pageJumpEffect(JmPresentActivity.this, -1);
                break;
        }
    }
}
