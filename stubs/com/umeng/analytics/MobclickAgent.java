// Stand-in for Umeng analytics' MobclickAgent: records nothing, lets the app run.
package com.umeng.analytics;

import android.content.Context;

/**
 * Every method is empty: unlike Umeng, nothing is sent.
 */
public class MobclickAgent {

    public static void openActivityDurationTrack(boolean enable) {
    }

    public static void setSessionContinueMillis(long millis) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(String pageName) {
    }

    public static void onPageEnd(String pageName) {
    }

    public static void onEvent(Context context, String eventId, String label) {
    }
}
