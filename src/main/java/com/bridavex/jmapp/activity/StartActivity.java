/*
 * Launch screen that forwards to IndexActivity using the intent it was started with, so its extras
 * and data carry over. When IndexActivity is already the base activity of a running task, the
 * forward happens at once; otherwise it waits 2900 ms. Each onResume schedules the forward afresh
 * and onPause cancels any pending one, so a delayed forward only fires while this screen is in
 * front.
 */
package com.bridavex.jmapp.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;

public class StartActivity extends Activity {

	Intent intent = new Intent();
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		intent =  getIntent();
		// Retargets the launch intent instead of building a new one, keeping whatever extras came
		// with it.
		intent.setClass(this, IndexActivity.class);
		if(isExsitMianActivity()){
			this.startActivity(intent);
			finish();
		}else{
			handler.postDelayed(new Runnable(){
				public void run(){
					StartActivity.this.startActivity(intent);
					finish();
				}
			},2900);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume posts the delayed forward again.
		handler.removeCallbacksAndMessages(null);
	}
	
    private boolean isExsitMianActivity() {
        boolean isExsitMianActivity = false;
        intent.setClass(StartActivity.this, IndexActivity.class);
        // Null when no installed activity matches the intent; the task scan is then skipped and
        // the result is false.
        ComponentName cmpName = intent.resolveActivity(getPackageManager());
        if (cmpName != null) { //能解析到这个Activity
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Checks at most 100 tasks and matches only each task's base activity, not activities
            // stacked above it.
            List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(100);
            for (ActivityManager.RunningTaskInfo taskInfo : taskInfoList) {
                if (taskInfo.baseActivity.equals(cmpName)) { //说明它已经启动了
                    isExsitMianActivity = true;
                    break; //只要找到就直接跳出for循环,并且返回true
                }
            }
        }
        return isExsitMianActivity;
    }
}
