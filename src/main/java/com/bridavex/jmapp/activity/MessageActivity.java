/*
 * Bare screen that only supplies the message layout; initParams sets nothing up.
 */
package com.bridavex.jmapp.activity;

import com.bridavex.jmapp.R;

public class MessageActivity extends BaseActivity {


    @Override
    protected int getLayoutId() {
        return R.layout.activity_message;
    }

    @Override
    protected void initParams() {

    }

}
