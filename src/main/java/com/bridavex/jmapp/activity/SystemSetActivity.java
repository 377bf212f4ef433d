/*
 * Settings screen that shows the app version, clears the cache and signs the user out; the
 * sign-out row appears only when a user token is present. getLayoutId reads the token from
 * LocalApplication, and initParams uses that value to set the row's visibility, so initParams
 * depends on getLayoutId having run first. Sign-out wipes the token in memory, in the
 * accounts_info preferences and in application data, then opens IndexActivity.
 */
package com.bridavex.jmapp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.bridavex.jmapp.R;
import com.bridavex.jmapp.application.LocalApplication;
import com.bridavex.jmapp.cache.DataCleanManager;
import com.bridavex.jmapp.util.CommonTools;
import com.bridavex.jmapp.util.JStringKit;
import com.bridavex.jmapp.util.VersionControl;
import com.bridavex.jmapp.view.ToastMaker;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

/**
 * describe: 系统设置
 */
public class SystemSetActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * title bar
	 */
	@ViewInject(R.id.bar_return)
	TextView bar_return;
	@ViewInject(R.id.bar_title)
	TextView bar_title;
	/**
	 * Label
	 */
	@ViewInject(R.id.system_version)
	TextView system_version;
	@ViewInject(R.id.clear_cache)
	TextView clear_cache;
	@ViewInject(R.id.sign_out)
	TextView sign_out;
	
	/**
	 * Page name reported to the analytics page start and end calls in onResume and onPause, so
	 * those two calls stay paired under one name.
	 */
	private final String mPageName = "System";
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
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
		userToken = LocalApplication.getInstance().getUserToken();
		return R.layout.activity_system_set;
	}

	@Override
	protected void initParams() {
		bar_title.setText("设置");
		system_version.setText("版本 V"+ VersionControl.getVersionNumber(context));
		
		bar_return.setOnClickListener(this);
		sign_out.setOnClickListener(this);
		clear_cache.setOnClickListener(this);

		// A blank token means no one is signed in, so there is nothing to sign out of and the row
		// is hidden.
		if(JStringKit.isBlank(userToken)){
			sign_out.setVisibility(View.GONE);
		}else{
			sign_out.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.bar_return:
				finish();
				CommonTools.pageJumpEffect(this,-1);
				break;
			case R.id.clear_cache:
				DataCleanManager.clearCache(context);
				ToastMaker.showShortToast("缓存已清除");
				break;
			case R.id.sign_out:
				// Clears the token and phone both in this activity's fields and in
				// LocalApplication, then writes a null token to accounts_info, which removes the
				// stored entry.
				userToken = null;
				userTel = null;
				LocalApplication.getInstance().setUserToken(userToken);
				LocalApplication.getInstance().setUserTel(userTel);
				SharedPreferences sharedPreferences = getSharedPreferences("accounts_info",MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("token",userToken);
				editor.apply();
				DataCleanManager.cleanApplicationData(context);
				// This activity is not finished here; IndexActivity is started on top of it with
				// the backward transition.
				Intent intent = new Intent(this,IndexActivity.class);
				startActivity(intent);
				CommonTools.pageJumpEffect(this,-1);
				break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		CommonTools.pageJumpEffect(this,-1);
	}
}
