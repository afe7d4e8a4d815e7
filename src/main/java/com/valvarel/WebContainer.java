package com.valvarel;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web app's container: JavaScript is on and links open inside it, so the pages build the
 * history that canGoBack() reads.
 */
public class WebContainer extends WebView {

	public WebContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		// Without a client, link taps would leave for another app and add nothing to this view's
		// history.
		setWebViewClient(new WebViewClient());
	}

	/** 返回上一页 */
	public void back() {
		// Callers check canGoBack() first; on the last page the back key closes the activity
		// instead.
		goBack();
	}
}
