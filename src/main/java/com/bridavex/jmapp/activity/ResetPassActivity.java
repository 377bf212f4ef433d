/*
 * Verifies a user who forgot the password. The phone number, which the launching intent may
 * pre-fill, gets an SMS code from user/verify_sms, and the code and its verify sign are then
 * posted to user/forget. On success the phone and the server's forget_key go to the new-password
 * screen, started for result with request code 20. When that screen answers with result code 20,
 * this page forwards its data with result code 10 and closes. The SMS cooldown, sign storage in
 * the shared user_verify preferences and analytics tracking work as on the registration screen,
 * but the sign is stored under user_forget_sign.
 */
package com.bridavex.jmapp.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bridavex.jmapp.R;
import com.bridavex.jmapp.application.LocalApplication;
import com.bridavex.jmapp.util.CommonTools;
import com.bridavex.jmapp.util.ConstantsUtil;
import com.bridavex.jmapp.util.JStringKit;
import com.bridavex.jmapp.view.ToastMaker;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

/*
找回密码，完成验证
 */
public class ResetPassActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.user_phone)
    EditText user_phone;
    @ViewInject(R.id.verify_code)
    EditText verify_code;

    // 发送验证码
    @ViewInject(R.id.send_verify_sms)
    TextView send_verify_sms;
    // 下一步
    @ViewInject(R.id.next_submit)
    TextView next_submit;
    // 返回
    @ViewInject(R.id.bar_return)
    ImageView bar_return;

    // 设置新密码页面的请求码
    private final int REQUEST_CODE = 20;

    /**
     * Shown by verifyUser and dismissed in both of its callbacks.
     */
    ProgressDialog progressDialog;

    // 首选项文件对象
    protected SharedPreferences verifyFile;
    /**
     * Created for each save; the sign goes under user_forget_sign, apart from the registration key
     * in the same file.
     */
    protected SharedPreferences.Editor editor;
    // 电话
    protected String userPhone = null;
    protected String verifyCode = null;
    /**
     * Sign from the last confirmed forget-type SMS request, loaded at startup; null if none was
     * saved.
     */
    protected String verifySign = null;
    /**
     * True while a new SMS may be requested; cleared after a confirmed send and restored by the
     * timer's onFinish.
     */
    protected boolean is_finish = true;
    /**
     * Holds the launching intent until verifyUser replaces it with the intent for the new-password
     * screen.
     */
    Intent intent = null;

    /**
     * Page name given to the analytics agent, started in onResume and ended in onPause.
     */
    private final String mPageName = "ResetPass";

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
        // 获取传递的参数：电话号码
        intent = getIntent();
        // The caller's phone may be null or blank, and initParams pre-fills the field only when it
        // is not blank.
        userPhone = intent.getStringExtra("user_phone");

        verifyFile = getSharedPreferences("user_verify", Context.MODE_PRIVATE);
        // A sign saved by an earlier forget-type request lets verification go ahead without
        // requesting a new code.
        verifySign = verifyFile.getString("user_forget_sign", null);

        return R.layout.activity_reset_pass;
    }

    @Override
    protected void initParams() {
        if (JStringKit.notBlank(userPhone)) {
            user_phone.setText(userPhone);
            // Moves the cursor to the end of the pre-filled number.
            user_phone.setSelection(userPhone.length());
        }
        // 事件监听
        setEventMonitor();

    }

    // 事件监听
    protected void setEventMonitor() {
        send_verify_sms.setOnClickListener(this);
        next_submit.setOnClickListener(this);
        bar_return.setOnClickListener(this);
    }

    // 验证手机号码
    protected boolean verifyPhone() {
        boolean verify_result = true;
        // 手机号验证
        userPhone = user_phone.getText().toString();
        // The field value overwrites the phone from the intent, so an edited number is what later
        // requests send.
        if (!JStringKit.isPhone(userPhone)) {
            verify_result = false;
            ToastMaker.showShortToast("请填写正确的手机号码");
        }
        return verify_result;
    }

    // 验证信息
    protected boolean verifyUserInfo() {
        // 获取输入信息
        verifyCode = verify_code.getText().toString();
        // 手机号验证
        boolean verify_result = verifyPhone();

        //验证码验证
        if (verify_result && JStringKit.isBlank(verifyCode)) {
            // Unlike registration, the code is checked only once the phone passes, so at most one
            // toast appears per submit.
            verify_result = false;
            ToastMaker.showShortToast("请输入验证码");
        }

        return verify_result;
    }

    // 验证用户合法性
    protected void verifyUser() {
        // 加载条
        progressDialog = ProgressDialog.show(context, "", "正在验证合法性，请稍后...");
        // Sends the phone and code captured by verifyUserInfo together with the stored sign.
        RequestParams params = new RequestParams();
        params.addBodyParameter("phone", userPhone);
        params.addBodyParameter("verify_code", verifyCode);
        params.addBodyParameter("verify_sign", verifySign);

        LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
                ConstantsUtil.SERVER_URL + "user/forget",
                params,
                new RequestCallBack<Object>() {
                    @Override
                    public void onSuccess(ResponseInfo<Object> responseInfo) {
                        JSONObject result_json = JSONObject.parseObject(responseInfo.result.toString());

                        // The string error value "0" means the user is verified; otherwise the
                        // server message is shown and the page stays.
                        if (JStringKit.equals(result_json.getString("error"), "0")) {

                            intent = new Intent(ResetPassActivity.this, SubmitNewPassctivity.class);
                            // 携带参数：用户名以及密码重置码
                            intent.putExtra("user_phone", userPhone);
                            // forget_key is read from the data object of the same response and
                            // handed to the next screen with the phone.
                            intent.putExtra("forget_key", JSONObject.parseObject(responseInfo.result.toString()).getJSONObject("data").getString("forget_key"));
                            // onActivityResult matches the returned result code against this
                            // request code 20.
                            startActivityForResult(intent, REQUEST_CODE);
                            CommonTools.pageJumpEffect(ResetPassActivity.this, 1);

                        } else {
                            ToastMaker.showShortToast(result_json.getString("message"));
                        }
                        // Runs after either branch, so the dialog always closes once a response is
                        // parsed.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // Network or HTTP failures show the HTTP library's exception code.
                        ToastMaker.showShortToast("验证失败，错误代码" + e.getExceptionCode());
                        progressDialog.dismiss();
                    }
                }
        );
    }

    // 发送验证码:有1分钟的验证间隔
    CountDownTimer timer = new CountDownTimer(60 * 1000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            send_verify_sms.setTextColor(getResources().getColor(R.color.colorDarkGray));
            // Integer division gives whole seconds left, e.g. 42,700 ms remaining shows 42.
            send_verify_sms.setText((millisUntilFinished / 1000) + "秒后重发");
        }

        @Override
        public void onFinish() {
            // Ends the 60-second cooldown and restores the resend label.
            is_finish = true;
            send_verify_sms.setTextColor(getResources().getColor(R.color.colorWaterRed));
            send_verify_sms.setText("重发验证码");
        }
    };

    /**
     * Validates the phone, which also refreshes userPhone, then sends only if no countdown is
     * running.
     */
    protected void sendVerifySms() {
        if (verifyPhone()) {
            if (is_finish) {
                // 发送请求短信验证码
                RequestParams params = new RequestParams();
                params.addBodyParameter("phone", userPhone);
                // Posts type forget, where the registration screen posts sign to the same
                // endpoint.
                params.addBodyParameter("type", "forget");

                LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
                        ConstantsUtil.SERVER_URL + "user/verify_sms",
                        params,
                        new RequestCallBack<Object>() {

                            @Override
                            public void onSuccess(ResponseInfo<Object> responseInfo) {

                                // 返回发送结果
                                JSONObject result_json = JSONObject.parseObject(responseInfo.result.toString());
                                if (JStringKit.equals(result_json.getString("error"), "0")) {

                                    // The new sign replaces the field and is saved under
                                    // user_forget_sign for a later verify request.
                                    verifySign = result_json.getJSONObject("data").getString("verify_sign");
                                    editor = verifyFile.edit();
                                    editor.putString("user_forget_sign", verifySign);
                                    editor.apply();

                                    // 获取焦点并开始计时
                                    verify_code.requestFocus();
                                    // The cooldown starts only after a confirmed send, so a failed
                                    // request can be retried at once.
                                    is_finish = false;
                                    timer.start();
                                } else {
                                    // 显示错误信息
                                    ToastMaker.showShortToast(result_json.getString("message"));
                                }

                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                // Unlike the registration screen, no error code is appended;
                                // is_finish stays true, so sending stays allowed.
                                ToastMaker.showShortToast("验证码发送失败，请稍后重试！");
                            }
                        }
                );

            } else {
                ToastMaker.showLongToast("验证码发送过于频繁，请1分钟后重试");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 发送验证码
            case R.id.send_verify_sms:
                sendVerifySms();
                break;
            case R.id.bar_return:
                // Leaves without setting a result, so the caller receives no data.
                finish();
                CommonTools.pageJumpEffect(this, -1);
                break;
            // 验证用户
            case R.id.next_submit:
                // The server is contacted only after the local phone and code checks pass.
                if (verifyUserInfo()) {
                    verifyUser();
                }
                break;
            default:
                break;
        }

    }

    // 新密码页面返回结果码与请求码相同时，携带数据结束本页面
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 20 is started here, so this matches when the new-password screen returns
        // result code 20; any other code leaves this page open.
        if (requestCode == resultCode) {
            // Passes the child's data on to this page's caller with result code 10.
            setResult(10, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks from touching the label after destruction.
        timer.cancel();
    }

    // 监听返回键
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Adds the same -1 transition the return button uses after the default back handling.
        CommonTools.pageJumpEffect(this, -1);

    }

}
