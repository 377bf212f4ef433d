/*
 * Runs the phone sign-up screen. The user enters a phone number, asks user/verify_sms for an SMS
 * code, then posts the phone, password, code and server-issued verify sign to user/sign_up.
 * onClick routes each tap, and input is checked by verifyPhone or verifyRegisterInfo before any
 * request is sent. The verify sign is kept both in a field and in the private user_verify
 * preferences, so it survives the screen being recreated. A 60-second CountDownTimer and the
 * is_finish flag block repeated SMS requests, and a successful sign-up hands the phone number back
 * to the caller and closes the screen.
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

/**
 * 注册页面
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.user_phone)
    EditText user_phone;
    @ViewInject(R.id.verify_code)
    EditText verify_code;
    @ViewInject(R.id.user_pass)
    EditText user_pass;
    @ViewInject(R.id.confirm_pass)
    EditText confirm_pass;

    // 发送验证码
    @ViewInject(R.id.send_verify_sms)
    TextView send_verify_sms;
    // 确定提交
    @ViewInject(R.id.register_submit)
    TextView register_submit;

    @ViewInject(R.id.close_page)
    ImageView close_page;

    /**
     * Created by registerSubmit and dismissed by both the success and the failure callback of the
     * sign-up request.
     */
    ProgressDialog progressDialog;

    /**
     * Private preferences file user_verify; this screen reads and writes only its
     * user_register_sign key.
     */
    protected SharedPreferences verifyFile;
    protected SharedPreferences.Editor editor;
    // 用户手机号
    protected String phone = null;
    /**
     * These inputs are copied from their fields by verifyRegisterInfo just before submitting.
     */
    protected String userPass = null;
    protected String confirmPass = null;
    protected String verifyCode = null;
    /**
     * Server-issued sign paired with the SMS code; loaded from preferences at startup and replaced
     * after each confirmed send; null if no sign was ever saved.
     */
    protected String verifySign = null;

    /**
     * True while a new SMS may be requested; cleared only after the server confirms a send, and
     * restored by the timer's onFinish.
     */
    protected boolean is_finish = true;
    /**
     * Holds the launching intent, which is reused as the result data when registration succeeds.
     */
    Intent intent = null;

    /**
     * Page name given to the analytics agent; onResume starts it and onPause ends it, in pairs.
     */
    private final String mPageName = "UserRegister";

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

        // Besides returning the layout, this loads the launching intent and any saved sign, so a
        // sign from an earlier code request is still sent if no new code is requested now.
        intent = getIntent();
        verifyFile = getSharedPreferences("user_verify", Context.MODE_PRIVATE);
        verifySign = verifyFile.getString("user_register_sign", null);

        return R.layout.activity_register;
    }

    @Override
    protected void initParams() {
        // 事件监听
        setEventMonitor();
    }

    // 验证手机号码
    protected boolean verifyPhone(){
        // Copies the field into phone as a side effect, which both requests rely on; an invalid
        // number shows a toast and returns false.
        boolean verify_result = true;
        // 手机号验证
        phone = user_phone.getText().toString();
        if(!JStringKit.isPhone(phone)){
            verify_result = false;
            ToastMaker.showShortToast("请填写正确的手机号码");
        }
        return verify_result;
    }

    // 验证信息
    protected boolean verifyRegisterInfo(){
        // 获取输入信息
        userPass = user_pass.getText().toString();
        // The phone, password and code checks run independently, so one submit can show several
        // toasts.
        confirmPass = confirm_pass.getText().toString();
        verifyCode = verify_code.getText().toString();
        // 手机号验证
        boolean verify_result = verifyPhone();
        // 密码验证
        if(JStringKit.isBlank(userPass)){
            verify_result = false;
            ToastMaker.showShortToast("请输入用户密码");
        }
        else if(userPass.length()<=3||userPass.length()>=21){
            // Accepted lengths are 4 to 20 inclusive: 3 characters fails the <=3 test, 21 fails
            // the >=21 test, and 4 or 20 pass.
            verify_result = false;
            ToastMaker.showShortToast("密码长度应是4-20位字符之间");
        }
        else if(!JStringKit.equals(userPass,confirmPass)){
            // Reached only when the password is present and in range, so the else-if chain reports
            // at most one password problem.
            verify_result = false;
            ToastMaker.showShortToast("两次输入的密码不一致");
        }
        //验证码验证
        if(JStringKit.isBlank(verifyCode)){
            // Checked whatever the earlier results were.
            verify_result = false;
            ToastMaker.showShortToast("请输入验证码");
        }

        return verify_result;
    }

    // 用户注册
    protected void registerSubmit(){
        // 加载条
        progressDialog = ProgressDialog.show(context, "", "正在注册，请稍后...");
        // Every value comes from fields filled by verifyRegisterInfo or from the stored sign;
        // onClick calls this only after that validation passes.
        RequestParams params = new RequestParams();
        params.addBodyParameter("phone", phone);
        params.addBodyParameter("password", userPass);
        params.addBodyParameter("verify_code", verifyCode);
        params.addBodyParameter("verify_sign", verifySign);

        // The POST is asynchronous; both callbacks parse the body as JSON and treat the string
        // error value "0" as success.
        LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
                ConstantsUtil.SERVER_URL + "user/sign_up",
                params,
                new RequestCallBack<Object>() {

                    @Override
                    public void onSuccess(ResponseInfo<Object> responseInfo) {
                        // 返回注册结果
                        JSONObject result_json = JSONObject.parseObject(responseInfo.result.toString());
                        if (JStringKit.equals(result_json.getString("error"), "0")) {
                            ToastMaker.showShortToast("注册成功，请登陆");
                            // 传回手机号，并结束本页面
                            intent.putExtra("user_phone", phone);
                            // The caller gets the registered phone under user_phone with result
                            // code 10, the login form's request code.
                            setResult(10, intent);
                            // setResult runs before finish, so the result is in place when the
                            // page closes.
                            finish();
                            CommonTools.pageJumpEffect(RegisterActivity.this, -1);
                        } else {
                            // Any other error value shows the server's message and leaves the
                            // screen open for correction.
                            ToastMaker.showShortToast(result_json.getString("message"));
                        }
                        // Runs after either branch, so the dialog closes on both acceptance and
                        // rejection.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // Network or HTTP failures show the exception code from the HTTP library.
                        ToastMaker.showShortToast("注册失败，错误代码" + e.getExceptionCode());
                        progressDialog.dismiss();
                    }
                }
        );
    }

    // 发送验证码:有1分钟的验证间隔
    CountDownTimer timer = new CountDownTimer(60*1000,1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks once a second for 60 seconds; integer division shows whole seconds left, e.g.
            // 59,400 ms remaining shows 59.
            send_verify_sms.setTextColor(getResources().getColor(R.color.colorDarkGray));
            send_verify_sms.setText((millisUntilFinished/1000)+"秒后重发");
        }

        @Override
        public void onFinish() {
            // Re-enables sending and switches the label back to the resend colour and text.
            is_finish = true;
            send_verify_sms.setTextColor(getResources().getColor(R.color.colorWaterRed));
            send_verify_sms.setText("重发验证码");
        }
    };
    /**
     * Validates the phone first, then sends only if no countdown is running; otherwise a long
     * toast asks the user to wait.
     */
    protected void sendVerifySms(){
        if (verifyPhone()) {
            if (is_finish) {
                // 发送请求短信验证码
                RequestParams params = new RequestParams();
                params.addBodyParameter("phone", phone);
                // This screen posts type sign, and the reset screen posts forget to the same
                // endpoint.
                params.addBodyParameter("type", "sign");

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
                                    // user_register_sign, so a later submit, even from a recreated
                                    // screen, sends the sign for the latest SMS.
                                    verifySign = result_json.getJSONObject("data").getString("verify_sign");
                                    editor = verifyFile.edit();
                                    editor.putString("user_register_sign", verifySign);
                                    editor.apply();

                                    // 获取焦点并开始计时
                                    verify_code.requestFocus();
                                    // The cooldown begins only after a confirmed send, so a
                                    // rejected or failed request can be retried at once.
                                    is_finish = false;
                                    timer.start();
                                } else {
                                    // 显示错误信息
                                    ToastMaker.showShortToast(result_json.getString("message"));
                                }

                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                // Failure leaves is_finish unchanged, so sending stays allowed.
                                ToastMaker.showShortToast("验证码发送失败，请稍后重试！" + e.getExceptionCode());
                            }
                        }
                );

            }
            else {
                ToastMaker.showLongToast("验证码发送过于频繁，请1分钟后重试");
            }
        }
    }

    // 事件监听
    protected void setEventMonitor(){
        // All three views share this activity as listener, and onClick tells them apart by view
        // id.
        send_verify_sms.setOnClickListener(this);
        register_submit.setOnClickListener(this);
        close_page.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            // 返回上一页
            case R.id.close_page:
                // Closes without setting a result, so the caller gets no phone number.
                finish();
                CommonTools.pageJumpEffect(this, -1);
                break;
            // 发送验证码
            case R.id.send_verify_sms:
                sendVerifySms();
                break;
            // 提交注册申请
            case R.id.register_submit:
                // Registration is posted only when every local check passes.
                if (verifyRegisterInfo()) {
                    registerSubmit();
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks from updating the label once the activity is destroyed.
        timer.cancel();
    }

    // 监听返回键
    @Override
    public void onBackPressed() {
        // Adds the same -1 transition the close button uses after the default back handling.
        super.onBackPressed();
        CommonTools.pageJumpEffect(this, -1);

    }
}
