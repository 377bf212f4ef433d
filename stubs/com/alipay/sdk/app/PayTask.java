// Stand-in for Alipay's PayTask: no payment; pay() answers with resultStatus (default 6001, user cancelled).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    /** The status pay() reports; a test may set "9000" (paid). */
    public static volatile String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo) {
        return "resultStatus={" + resultStatus + "};memo={};result={}";
    }
}
