// Stand-in for UnionPay's UPPayAssistEx: starts nothing, so no payment is made and no pay_result comes back.
package com.unionpay;

import android.app.Activity;

public class UPPayAssistEx {

    public static void startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
    }
}
