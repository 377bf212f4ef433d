/*
 * Handles user sign-in. On submit it reads the account and password fields, checks them locally,
 * then posts them with the push registration id to the server's user/auth endpoint. A successful
 * reply's token, name and expiry are saved to the "accounts_info" preferences and to the
 * application singleton. The activity then finishes with result code 200 carrying the token. The
 * register and reset-password screens are opened for a result, and a returned phone number is put
 * back into the account field. Analytics page timing is bracketed by onResume and onPause.
 */
package com.bridavex.jmapp.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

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

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.close_page)
    ImageView close_page;
    @ViewInject(R.id.login_submit)
    TextView login_submit;
    @ViewInject(R.id.register)
    TextView register;
    @ViewInject(R.id.reset_pass)
    TextView reset_pass;
    @ViewInject(R.id.user_name)
    EditText user_name;
    @ViewInject(R.id.user_pass)
    EditText user_pass;


    /**
     * Request code for both child screens; onActivityResult also expects the child to return this
     * same value as its result code.
     */
    private final int REQUEST_CODE = 10;
    private final String mPageName = "UserLogin";
    Intent intent;
    /**
     * Result code handed back when the page is closed, taken from the caller's "is_result" extra,
     * or 0 when absent.
     */
    int isResult;
    /**
     * Snapshot of the two text fields, refilled on each submit click before userLogin reads them.
     */
    String account = null;
    String userPass = null;

    ProgressDialog progressDialog;
    SharedPreferences accountsInfo;
    SharedPreferences.Editor editor;

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);          //统计时长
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
        // Read here, alongside supplying the layout, so isResult is set before any click can use
        // it.
        isResult = this.getIntent().getIntExtra("is_result", 0);

        return R.layout.activity_login;
    }


    @Override
    protected void initParams() {
        close_page.setOnClickListener(this);
        register.setOnClickListener(this);
        login_submit.setOnClickListener(this);
        reset_pass.setOnClickListener(this);
    }

    protected void userLogin() {
        if (JStringKit.isNotBlank(account)) {
            // Admits 4 to 20 characters: "abc" (3) and any 21-character entry both fall to the
            // toast, while the account only has to be non-blank.
            if (userPass.length() > 3 && userPass.length() < 21) {
                postUserLoginData();
            } else {
                ToastMaker.showLongToast("密码长度应是4-20位字符之间");
            }
        } else {
            ToastMaker.showLongToast("请输入正确的用户名");
        }
    }

    protected void postUserLoginData() {
        progressDialog = ProgressDialog.show(context, "", "登陆中，请稍后...");
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("account", account);
        requestParams.addBodyParameter("password", userPass);
        requestParams.addBodyParameter("platform", "android");
        // Sends the device's JPush registration id alongside the credentials.
        requestParams.addBodyParameter("registration_id", JPushInterface.getRegistrationID(context));
        LocalApplication.getInstance().httpUtils.configCurrentHttpCacheExpiry(1000);
        LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, ConstantsUtil.SERVER_URL + "user/auth", requestParams, new RequestCallBack<Object>() {
            @Override
            public void onSuccess(ResponseInfo<Object> responseInfo) {
                JSONObject result_json = JSONObject.parseObject(responseInfo.result.toString());
                // An "error" field of "0" marks success; any other value shows the server's
                // "message" instead.
                if (JStringKit.equals(result_json.getString("error"), "0")) {
                    //登陆成功
                    JSONObject userInfo = result_json.getJSONObject("data");

                    userToken = userInfo.get("token").toString();
                    // An empty user_name is kept as null in the field, the preferences and the
                    // application.
                    userName = JStringKit.isEmpty(userInfo.getString("user_name")) ? null : userInfo.get("user_name").toString();
                    userTel = account;
                    accountsInfo = getSharedPreferences("accounts_info", MODE_PRIVATE);
                    editor = accountsInfo.edit();
                    editor.putString("token", userInfo.get("token").toString());
                    editor.putString("user_tel", account);
                    editor.putString("user_name", userName);
                    // Expiry must parse as an integer, since Integer.valueOf throws otherwise.
                    editor.putInt("expiry", Integer.valueOf(userInfo.get("expiry").toString()));
                    editor.apply();
                    LocalApplication.getInstance().setUserToken(userToken);
                    LocalApplication.getInstance().setUserName(userName);
                    LocalApplication.getInstance().setUserTel(userTel);

                    Intent data = new Intent();
                    data.putExtra("userToken", userToken);
                    // The caller receives code 200 and the token in the "userToken" extra.
                    setResult(200, data);
                    LoginActivity.this.finish();
                    CommonTools.pageJumpEffect(LoginActivity.this, -1);
                } else {
                    ToastMaker.showLongToast(result_json.getString("message"));
                }

                // Dismissed after either branch, so the spinner closes whether the server accepted
                // the login or not.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                System.out.println(e.getExceptionCode());
                ToastMaker.showLongToast("登陆失败，错误代码：" + e.getExceptionCode());
                progressDialog.dismiss();
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_page:
                // Returns the caller-supplied is_result code rather than a fixed one.
                setResult(isResult);
                finish();
                CommonTools.pageJumpEffect(this, -1);
                break;
            case R.id.login_submit:
                account = user_name.getText().toString();
                userPass = user_pass.getText().toString();
                userLogin();
                break;
            case R.id.register:
                intent = new Intent(this, RegisterActivity.class);
                startActivityForResult(intent, REQUEST_CODE);
                CommonTools.pageJumpEffect(this, 1);
                break;
            case R.id.reset_pass:
                intent = new Intent(this, ResetPassActivity.class);
                // The phone is pre-filled only when the typed account passes isPhone.
                if (JStringKit.isPhone(user_name.getText().toString())) {
                    intent.putExtra("user_phone", user_name.getText().toString());
                }
                startActivityForResult(intent, REQUEST_CODE);
                CommonTools.pageJumpEffect(this, 1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Restores the phone only when the child both returned data and set its result code equal
        // to REQUEST_CODE (10).
        if (requestCode == resultCode && data != null) {
            user_name.setText(data.getStringExtra("user_phone"));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same -1 transition as the other exits; entering child screens uses 1.
        CommonTools.pageJumpEffect(this, -1);
    }

}
