/*
 * Shows a payment result from the result_status extra. "9000" shows success, "8000" shows a
 * pending state, and any other value, a missing extra included, shows failure. initParams reads
 * the status and calls initializePage, which fills the icon, texts and buttons, then sets the
 * click listeners. Success and pending offer a view-order button; failure offers a retry button
 * that only closes this page.
 */
package com.bridavex.jmapp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridavex.jmapp.R;
import com.bridavex.jmapp.util.CommonTools;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

public class PayResultActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.top_title)
    TextView top_title;
    @ViewInject(R.id.state_mark)
    ImageView state_mark;
    @ViewInject(R.id.pay_title)
    TextView pay_title;
    @ViewInject(R.id.pay_description)
    TextView pay_description;
    @ViewInject(R.id.btn_again_pay)
    Button btn_again_pay;
    @ViewInject(R.id.btn_to_home)
    Button btn_to_home;
    @ViewInject(R.id.btn_view_order)
    Button btn_view_order;
    @ViewInject(R.id.pay_result_container)
    LinearLayout pay_result_container;

    /**
     * Stays null when result_status is missing, which lands in the failure branch because
     * TextUtils.equals(null, "9000") is false.
     */
    String resultStates = null;
    String payTitle = null;
    String payDescription = null;

    /**
     * The same name goes to onPageStart in onResume and onPageEnd in onPause, so each page visit
     * is reported as a matched pair.
     */
    private final String mPageName = "PayResult";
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
        return R.layout.activity_pay_result;
    }

    @Override
    protected void initParams() {
        resultStates = getIntent().getStringExtra("result_status");

        initializePage();
    }

    protected void initializePage() {


        // These are the settings for success and pending. Only the failure branch swaps them, so
        // exactly one of retry and view order is visible.
        btn_again_pay.setVisibility(View.GONE);
        btn_view_order.setVisibility(View.VISIBLE);
        // 判断resultStatus 为9000则代表支付成功
        if (TextUtils.equals(resultStates, "9000")) {
            state_mark.setImageResource(R.mipmap.pay_ic_paycomplay);
            payTitle="支付成功";
            payDescription="祝您旅途愉快!";
        } else if (TextUtils.equals(resultStates, "8000")) {
            // 8000 表示支付结果确认中
            state_mark.setImageResource(R.mipmap.pay_ic_paycomplay);
            payTitle="支付结果确认中";
            payDescription="请稍后查看订单状态!";
        } else {
            // 其他状态视为支付失败
            state_mark.setImageResource(R.mipmap.pay_ic_nopay);
            payTitle="支付失败";
            payDescription="网络或银联支付平台操作有误!";
            btn_view_order.setVisibility(View.GONE);
            btn_again_pay.setVisibility(View.VISIBLE);
        }

        top_title.setText("支付结果");
        pay_title.setText(payTitle);
        pay_description.setText(payDescription);
        pay_result_container.setVisibility(View.VISIBLE);

        setOnClick();
    }

    protected void setOnClick() {
        btn_to_home.setOnClickListener(this);
        btn_again_pay.setOnClickListener(this);
        btn_view_order.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_to_home:
                // The intent declared here is in scope for the whole switch, which is why the
                // view-order case assigns it without a declaration. Neither this case nor view
                // order finishes, so this page stays on the back stack.
                Intent intent = new Intent(this, IndexActivity.class);
                startActivity(intent);
                CommonTools.pageJumpEffect(this, -1);
                break;
            case R.id.btn_again_pay:
                // Closes only this page, returning to the screen below it.
                finish();
                CommonTools.pageJumpEffect(this, -1);
                break;
            case R.id.btn_view_order:
                // Like the home button, but first stores 3 under default_index_fragment in the
                // mutual preferences.
                SharedPreferences setting = context.getSharedPreferences("mutual", MODE_PRIVATE);
                SharedPreferences.Editor editor = setting.edit();
                editor.putInt("default_index_fragment", 3);
                editor.apply();

                intent = new Intent(this, IndexActivity.class);
                startActivity(intent);
                CommonTools.pageJumpEffect(this, -1);
                break;
        }
    }
}
