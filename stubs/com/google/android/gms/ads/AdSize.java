package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK, which can't be had here: a banner size in dp. */
public class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    final int mWidth;

    final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
