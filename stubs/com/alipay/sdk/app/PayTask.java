// Stand-in for Alipay's PayTask: no payment; pay() always answers 6001 (user cancelled), unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo) {
        return "resultStatus={6001};memo={};result={}";
    }
}
