/*
 * Turns an opened push notification into a launch of StartActivity that carries the message's key
 * and value.
 */
package com.bridavex.jmapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;

/**
 * Jpush推送接收类
 */
public class JpushReceiver extends BroadcastReceiver {

    /**
     * Overwritten on every broadcast, so they hold only the latest message's values.
     */
    protected String jpush_key = null ;
    protected String jpush_value = null ;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intent_activity = new Intent(context, StartActivity.class);

        Bundle bundle = intent.getExtras();
        try {
            // Parses the push extra as JSON with fields "t" and "v", strips CR and LF from each
            // and trims them. Any failure, such as a missing bundle, bad JSON or a missing field,
            // leaves both null.
            JSONObject data_json = JSONObject.parseObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
            jpush_key = data_json.getString("t").replaceAll("\r", "").replaceAll("\n", "").trim();
            jpush_value = data_json.getString("v").replaceAll("\r", "").replaceAll("\n", "").trim();
        }catch (Exception e){
            jpush_key = null;
            jpush_value = null;
        }
        // Only the notification-opened action starts an activity, and other actions are dropped
        // after parsing. The extras use the names jpush_key and jpush_value, which
        // IndexActivity.jpushJump reads.
        if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            intent_activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);//从广播中启动Activity需要新任务，并清除其上的Activity
            intent_activity.putExtra("jpush_key", jpush_key);
            intent_activity.putExtra("jpush_value", jpush_value);
            context.startActivity(intent_activity);
        }
    }
}
