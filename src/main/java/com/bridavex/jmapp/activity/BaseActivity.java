package com.bridavex.jmapp.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bridavex.jmapp.application.LocalApplication;
import com.lidroid.xutils.ViewUtils;

/**
 * Base of the app's screens: getLayoutId() runs first (subclasses read their extras there), then
 * the layout is set, the views injected, the user fields filled from LocalApplication, and
 * initParams() runs.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Context context;

    protected String userToken;
    protected String userName;
    protected String userTel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        ViewUtils.inject(this);
        context = this;
        // getUserToken() loads name and tel from the stored account too, so it is read first.
        userToken = LocalApplication.getInstance().getUserToken();
        userName = LocalApplication.getInstance().getUserName();
        userTel = LocalApplication.getInstance().getUserTel();
        initParams();
    }

    protected abstract int getLayoutId();

    protected abstract void initParams();
}
