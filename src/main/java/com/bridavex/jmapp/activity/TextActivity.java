/*
 * Generic text page: the caller passes a title and a body in the bar_title and text_content
 * extras. getLayoutId copies them into fields, and initParams puts them into the title bar and the
 * content view. The return button finishes the page with the backward transition.
 */
package com.bridavex.jmapp.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bridavex.jmapp.R;
import com.bridavex.jmapp.util.CommonTools;
import com.umeng.analytics.MobclickAgent;

public class TextActivity extends BaseActivity implements View.OnClickListener {
	String barTitle;
	String textContent;
	private final String mPageName = "TextView";
	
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
		Intent intent = getIntent();
		barTitle = intent.getStringExtra("bar_title");
		textContent = intent.getStringExtra("text_content");
		return R.layout.activity_text;
	}

	@Override
	protected void initParams() {
		findViewById(R.id.bar_return).setOnClickListener(this);
		((TextView)findViewById(R.id.bar_title)).setText(barTitle);
		((TextView)findViewById(R.id.text_content)).setText(textContent);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.bar_return:
				finish();
				// The -1 passed to pageJumpEffect goes with every back navigation in these
				// screens, while forward jumps pass 1.
				CommonTools.pageJumpEffect(this,-1);
				break;
		}
	}
}
