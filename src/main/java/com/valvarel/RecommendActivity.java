/*
 * Shows the recommendation web page, choosing its list through the "type" extra that MainActivity
 * appends to recommend_url as a query parameter. Back steps through the page's history first and
 * leaves the screen only when there is none. Resume and pause are forwarded to analytics.
 */
package com.valvarel;

import air.com.ada.myadajoke.R;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.umeng.analytics.MobclickAgent;

public class RecommendActivity extends Activity {
	/** Web容器 */
	private WebContainer mContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend);
		/** 显示WebView */
		mContainer = (WebContainer) findViewById(R.id.recommend_web_container);
		// A missing "type" extra yields null, which string concatenation writes as "null".
		mContainer.loadUrl(getString(R.string.recommend_url) + "?type="
				+ getIntent().getStringExtra("type"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isFinish = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With no web history left, the default handling takes over and closes the screen.
			if (!mContainer.canGoBack()) {
				isFinish = super.onKeyDown(keyCode, event);
			} else {
				mContainer.back();
				isFinish = true;
			}
		} else {
			isFinish = super.onKeyDown(keyCode, event);
		}
		return isFinish;
	}

	@Override
	public void onResume() {
		super.onResume();
		/** 友盟统计 */
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		/** 友盟统计 */
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
