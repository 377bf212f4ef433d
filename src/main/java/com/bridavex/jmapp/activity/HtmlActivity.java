/*
 * Fills barTitle, dataType and htmlContent from the launching intent inside getLayoutId, which
 * BaseActivity calls before view injection and initParams, then returns the shared present-page
 * layout.
 */
package com.bridavex.jmapp.activity;

import com.bridavex.jmapp.R;

/**
 * 类描述：通用网页页面。与 JmPresentActivity 同一工作，标题、类型（"url"/"data"）与内容由调用方通过
 * extras bar_title、data_type、html_content 传入。
 */
public class HtmlActivity extends JmPresentActivity {

    @Override
    protected int getLayoutId() {
        barTitle = getIntent().getStringExtra("bar_title");
        dataType = getIntent().getStringExtra("data_type");
        htmlContent = getIntent().getStringExtra("html_content");

        return R.layout.jm_present_html;
    }
}
