package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads banner, which can't be had here: it takes the banner's size,
 * shows a plain grey placeholder once an ad is loaded, and logs each call it gets.
 */
public class AdView extends View {

    private static final String TAG = "AdView";

    private AdSize mAdSize;

    private String mAdUnitId;

    public AdView(Context context) {
        super(context);
    }

    public AdSize getAdSize() {
        return mAdSize;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /**
     * No check that size and unit ID are set; the real AdView throws.
     */
    public void loadAd(AdRequest request) {
        Log.i(TAG, "loadAd " + mAdUnitId);
        setBackgroundColor(0xFF9E9E9E);
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void destroy() {
        Log.i(TAG, "destroy");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(mAdSize.mWidth * density), Math.round(mAdSize.mHeight * density));
    }
}
