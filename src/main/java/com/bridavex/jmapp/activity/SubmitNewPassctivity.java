/*
 * Final step of a password reset: receives the phone number and "forget_key" from the previous
 * screen, checks the new password locally, then posts it with the key to "user/forget_reset". On
 * an "error" of "0" it returns result code 20 with the phone number and closes; any other reply
 * shows the server's message and keeps the form. Taps on submit and back both go through onClick,
 * and verifyInfo must run before resetPass because it fills userPass.
 */
package com.bridavex.jmapp.activity;

import android.app.ProgressDialog;
import android.content.Intent;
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

public class SubmitNewPassctivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.confirm_pass)
    EditText confirm_pass;
    @ViewInject(R.id.user_pass)
    EditText user_pass;
    @ViewInject(R.id.pass_submit)
    TextView pass_submit;
    @ViewInject(R.id.bar_return)
    ImageView bar_return;

    /**
     * userPhone and forgetKey come from the launching intent in getLayoutId; userPass and
     * confirmPass are filled from the fields by verifyInfo.
     */
    protected String userPhone = null;
    protected String forgetKey = null;
    protected String userPass = null;
    protected String confirmPass = null;
    /**
     * Shown by resetPass and dismissed in both request callbacks.
     */
    ProgressDialog progressDialog;

    Intent intent = null;

    @Override
    protected int getLayoutId() {
        intent = getIntent();
        userPhone = intent.getStringExtra("user_phone");
        forgetKey = intent.getStringExtra("forget_key");
        return R.layout.activity_submit_new_passctivity;
    }

    @Override
    protected void initParams() {
        pass_submit.setOnClickListener(this);
        bar_return.setOnClickListener(this);
    }

    protected void resetPass() {
        // Modal progress dialog with an empty title, kept in a field so the callbacks can close
        // it.
        progressDialog = ProgressDialog.show(context, "", "正在提交新密码，请稍后...");
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("password", userPass);
        requestParams.addBodyParameter("password_confirm", userPass);
        requestParams.addBodyParameter("forget_key", forgetKey);
        // The request body carries the password fields and forget_key; userPhone is not sent and
        // is only handed back to the caller.
        LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
                ConstantsUtil.SERVER_URL + "user/forget_reset", requestParams,
                new RequestCallBack<Object>() {
                    @Override
                    public void onSuccess(ResponseInfo<Object> responseInfo) {
                        JSONObject result_json = JSONObject.parseObject(responseInfo.result.toString());
                        // "error" is compared as text; getString turns a numeric 0 in the JSON
                        // into "0" as well.
                        if (JStringKit.equals(result_json.getString("error"), "0")) {
                            ToastMaker.showShortToast("密码修改成功，请登陆");
                            // 关闭当前界面
                            Intent i = new Intent();
                            i.putExtra("user_phone", userPhone);    //设置需要掉转到登录页面的手机号
                            // The caller receives result code 20 with the phone number under
                            // "user_phone".
                            SubmitNewPassctivity.this.setResult(20, i);
                            SubmitNewPassctivity.this.finish();
                            CommonTools.pageJumpEffect(SubmitNewPassctivity.this, -1);
                        } else {
                            ToastMaker.showShortToast(result_json.getString("message"));
                        }
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // A request that fails at the network level shows the exception code and
                        // closes the dialog, leaving the form open for another try.
                        ToastMaker.showShortToast("遇到错误，错误代码" + e.getExceptionCode());
                        progressDialog.dismiss();
                    }
                });

    }

    /**
     * Reads both fields and reports only the first problem found: blank, wrong length, or
     * mismatch. The length must be 4 to 20 characters inclusive; for example, "abc" (3) gets the
     * length message, and "abcd" passes if the confirmation is identical. The mismatch check runs
     * only after the length passes.
     */
    protected boolean verifyInfo() {
        userPass = user_pass.getText().toString();
        confirmPass = confirm_pass.getText().toString();
        boolean verify_result = true;
        // 密码不能为空
        if (JStringKit.isBlank(userPass)) {
            ToastMaker.showShortToast("请输入用户密码");
            verify_result = false;
        } else if (userPass.length() > 3 && userPass.length() < 21) {
            if (!JStringKit.equals(userPass, confirmPass)) {
                ToastMaker.showShortToast("两次输入的密码不一致");
                verify_result = false;
            }
        } else {
            ToastMaker.showShortToast("密码长度应是4-20位字符之间");
            verify_result = false;
        }
        return verify_result;
    }

    @Override
    public void onClick(View v) {
        // Dispatch by view id; initParams registers both views with this listener.
        switch (v.getId()) {
            case R.id.bar_return:
                finish();
                CommonTools.pageJumpEffect(this, -1);
                break;
            // The request is sent only when verifyInfo succeeds, so resetPass always sees a
            // non-blank userPass of 4 to 20 characters that matched the confirmation.
            case R.id.pass_submit:
                if (verifyInfo()) {
                    resetPass();
                }
                break;
        }
    }

}
