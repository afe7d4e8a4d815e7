/*
 * Hosts the app's main web page in a WebContainer and adds native features around it. onCreate
 * sets the update agent's app key from the channel string and loads either the main URL or, when
 * offline, an offline page with the main URL passed as app_url. It also wires the navigation
 * button to a bottom popup menu, starts the push alarm and calls showAd. Menu items go through
 * itemsOnClick to rating, sharing or the recommendation screen. showAd shows a splash image cached
 * in the "ad" preferences and asks the server for the next one, while the lifecycle callbacks
 * forward pause, resume and destroy to the banner and analytics.
 */
package air.com.ada.myadajoke;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valvarel.RecommendActivity;
import com.valvarel.SelectPicPopupWindow;
import com.valvarel.WebContainer;
import com.miridor.PushManager;
import com.miridor.SplashActivity;
import com.miridor.utils.ImageLoader;
import com.miridor.utils.ServerRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	/** Web容器 */
	private WebContainer mContainer;
	/** 下拉菜单 */
	private SelectPicPopupWindow menuWindow;
	/** 渠道号 */
	private String myChannel;
	/**
	 * Marker that may wrap the channel string; setUmengAppkey strips its length from both ends.
	 */
	private String CHANNEL_PSW = "channelpsw";
	/**
	 * Channels with their own update-agent app key; any other channel falls back to the default
	 * key.
	 */
	private String CHANNEL_FT = "ft";
	private String CHANNEL_360 = "360";
	private String CHANNEL_UC = "uc";
	/** 按钮 */
	private Button btnNavigation;
	/** AdMob */
	private AdView mAdView;
	/**
	 * Time of the last back press that showed the exit toast; it starts at 0, so the first press
	 * always shows the toast.
	 */
	private long mExitTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** 友盟AppKey */
		setUmengAppkey();
		/** 友盟版本更新检查 */
		UmengUpdateAgent.update(this);
		setContentView(R.layout.activity_main);
		/** 显示WebView */
		mContainer = (WebContainer) findViewById(R.id.web_container);
		if (isNetConnect(this)) {
			/** 如果有网显示网页 */
			mContainer.loadUrl(getString(R.string.app_url));
		} else {
			/** 如果没网显示断网页面 */
			mContainer.loadUrl(getString(R.string.app_nonet_url) + "?app_url="
					+ getString(R.string.app_url));
		}

		btnNavigation = (Button) findViewById(R.id.btn_navigation);
		btnNavigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnNavigation.setBackgroundResource(R.drawable.btn_guide);
				// A new popup is built on every tap and stored in menuWindow, so itemsOnClick
				// dismisses the one currently shown.
				menuWindow = new SelectPicPopupWindow(MainActivity.this,
						itemsOnClick);
				menuWindow.setTouchable(true);
				menuWindow.setFocusable(true);
				menuWindow.setOutsideTouchable(true);
				// The popup is anchored to the root view at bottom centre, but it is sized to fill
				// the screen.
				menuWindow.showAtLocation((View) findViewById(R.id.app_main),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				MobclickAgent.onEvent(MainActivity.this, "more");
			}
		});
		/** 启动推送 */
		PushManager.getInstance(this).startAlarmReceiver(this);
		/** 显示广告 */
		showAd();
	}

	/** 设置Umeng渠道key */
	private void setUmengAppkey() {
		myChannel = getString(R.string.my_umeng_channel);
		/** 渠道号带有密码标记时去掉前后的标记 */
		if (myChannel.contains(CHANNEL_PSW)) {
			int len = myChannel.length();
			myChannel = myChannel.substring(CHANNEL_PSW.length(), len
					- CHANNEL_PSW.length());
		}
		if (myChannel.equals(CHANNEL_FT)) {
			UmengUpdateAgent.setAppkey(getString(R.string.my_umeng_appkey_ft));
		} else if (myChannel.equals(CHANNEL_360)) {
			UmengUpdateAgent.setAppkey(getString(R.string.my_umeng_appkey_360));
		} else if (myChannel.equals(CHANNEL_UC)) {
			UmengUpdateAgent.setAppkey(getString(R.string.my_umeng_appkey_uc));
		} else {
			// 其他渠道采用默认AppKey
			UmengUpdateAgent
					.setAppkey(getString(R.string.my_umeng_appkey_default));
		}
		// The channel is set after the marker is stripped, and myChannel is reused later as the
		// source parameter of share links.
		UmengUpdateAgent.setChannel(myChannel);
	}

	/**
	 * 分享
	 * 
	 * @param shareText 分享文字，为null时使用默认文字
	 * @param shareImagePathUri 分享图片，为null时只分享文字
	 */
	private void shareMyApp(String shareText, Uri shareImagePathUri) {
		/** 友盟MyApp分享统计 */
		MobclickAgent.onEvent(MainActivity.this, "share");
		if (shareText == null) {
			// Dropping the 12-character prefix "air.com.ada." turns "air.com.ada.myadajoke" into
			// "myadajoke" for the app parameter.
			String appName = MainActivity.this.getPackageName();
			if (appName.contains("air.com.ada.")) {
				int len = appName.length();
				appName = appName.substring(12, len);
			}
			shareText = getString(R.string.share_text)
					+ getString(R.string.share_url) + "?app=" + appName
					+ "&source=" + myChannel;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (shareImagePathUri != null) {
			intent.putExtra(Intent.EXTRA_STREAM, shareImagePathUri);
			intent.setType("image/*");
			intent.putExtra("sms_body", shareText);
		} else {
			intent.setType("text/plain");
		}
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		startActivity(intent);
	}

	/**
	 * 评价
	 */
	private void evaluateMyApp() {
		/** 友盟MyApp评价统计 */
		MobclickAgent.onEvent(MainActivity.this, "evaluate");
		// The market search is done by package name, so the listing found is this installed app's.
		Uri uri = Uri.parse("market://search?q="
				+ "pname:"
				+ MainActivity.this.getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	/**
	 * 推荐
	 */
	public void recommendOurApp(String type) {
		/** 友盟OurApp推荐统计 */
		MobclickAgent.onEvent(MainActivity.this, type);
		// The type string is both the analytics event id and the extra that RecommendActivity
		// appends to its URL.
		Intent intent = new Intent(MainActivity.this, RecommendActivity.class);
		intent.putExtra("type", type);
		startActivity(intent);
	}

	/** 下拉菜单项 */
	private String TYPE_GAME = "game";
	private String TYPE_APP = "app";
	/**
	 * Every item dismisses the popup first. A click on the popup's own background view falls to
	 * the default case and only closes it.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		public void onClick(View v) {

			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_evaluate:
				evaluateMyApp();
				break;
			case R.id.btn_recommend:
				recommendOurApp(TYPE_APP);
				break;
			case R.id.btn_share:
				shareMyApp(null, null);
				break;
			case R.id.btn_game:
				recommendOurApp(TYPE_GAME);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * 判断当前网络是否可用
	 * 
	 * @param act 用于获取系统服务的Activity
	 * @return 有可用网络时返回true
	 */
	private boolean isNetConnect(Activity act) {
		// The result is true only when the connectivity service exists, an active network exists
		// and that network reports available; otherwise it is false.
		boolean isConnected = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) act
				.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (networkInfo != null) {
				if (networkInfo.isAvailable()) {
					isConnected = true;
				}
			}
		}
		return isConnected;
	}

	/**
	 * 显示广告
	 */
	private void showAd() {
		/** 初始化图片加载器 */
		ImageLoader.init();
		SharedPreferences sharedPreferences = getSharedPreferences("ad", MODE_PRIVATE);
		// A splash cached by an earlier run is shown at once, before this run's request completes;
		// the response below only refreshes the cache for the next launch.
		if (sharedPreferences.contains("image_url")) {
			String imageUrl = sharedPreferences.getString("image_url", null);
			String redirectUrl = null;
			if (sharedPreferences.contains("redirect_url")) {
				redirectUrl = sharedPreferences.getString("redirect_url", null);
			}
			Intent intent = new Intent(this, SplashActivity.class);
			intent.putExtra("image_url", imageUrl);
			if (redirectUrl != null) {
				intent.putExtra("redirect_url", redirectUrl);
			}
			startActivity(intent);
		}
		
		ServerRequest sr = new ServerRequest("show_ad");
		sr.addGetParam("app_id", getString(R.string.app_id));
		sr.execute(new ServerRequest.OnRequestCompleteListener() {
			@Override
			public void onSuccess(Object result) {
				final JSONObject object = (JSONObject) result;
				try {
					// A response without "start" leaves the cached splash unchanged.
					if (object.has("start")) {
						final String imageUrl = object.getJSONObject("start")
								.getString("image_url");
						String startRedirect = null;
						if (object.getJSONObject("start").has("redirect_url")) {
							startRedirect = object.getJSONObject("start")
									.getString("redirect_url");
						}
						final String redirect = startRedirect;
						ImageLoader imageLoader = new ImageLoader();
						imageLoader.loadImage(MainActivity.this, imageUrl, 2,
								new ImageLoader.OnLoadCompleteListener() {
									@Override
									public void onLoadComplete(Drawable drawable) {
										// Preferences are written only after the image loads, so a
										// failed load keeps the old splash. A missing redirect_url
										// deletes any stale one so it isn't paired with the new
										// image.
										SharedPreferences sharedPreferences = getSharedPreferences("ad", MODE_PRIVATE);
										SharedPreferences.Editor editor = sharedPreferences.edit();
										editor.putString("image_url", imageUrl);
										if (redirect != null) {
											editor.putString("redirect_url", redirect);
										} else {
											if (sharedPreferences.contains("redirect_url")) {
												editor.remove("redirect_url");
											}
										}
										editor.commit();
									}

									@Override
									public void onError() {

									}
								});
					}
					/** 加载 Admob 广告 */
					if (object.has("banner") && object.getBoolean("banner")) {
						mAdView = new AdView(MainActivity.this);
						mAdView.setAdSize(AdSize.BANNER);
						mAdView.setAdUnitId(getString(R.string.admob_unit_id));

						LinearLayout layout = (LinearLayout) findViewById(R.id.app_container);
						layout.addView(mAdView);
						AdRequest adRequest = new AdRequest.Builder().build();
						mAdView.loadAd(adRequest);
					}
				} catch (JSONException e) {
					// A JSONException skips whatever later steps in this block had not yet run.
					// Network errors and error responses are ignored.
					e.printStackTrace();
				}
			}

			@Override
			public void onNetworkUnavailable() {
			}

			@Override
			public void onError(int statusCode, String errorType, String error) {
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isFinish = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!mContainer.canGoBack()) {
				// Presses more than 2000 ms apart only show the toast and reset the timer. A
				// second press within 2000 ms, e.g. 1500 ms later, goes to the default handling.
				if ((System.currentTimeMillis() - mExitTime) > 2000) {
					Toast.makeText(MainActivity.this, "再按一次退出", Toast.LENGTH_SHORT)
					.show();
					mExitTime = System.currentTimeMillis();
				} else {
					isFinish = super.onKeyDown(keyCode, event);
				}
			} else {
				// When web history exists, the press steps back in the page and is consumed
				// instead of leaving the activity.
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
		if (mAdView != null) {
			mAdView.resume();
		}
		/** 友盟统计 */
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		// The ad is paused before super.onPause, the reverse of onResume, where it resumes after
		// super.
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
		/** 友盟统计 */
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		/** 销毁横幅广告 */
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}
}
