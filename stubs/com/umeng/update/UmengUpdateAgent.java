package com.umeng.update;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Umeng's update service, which can't be had here: it keeps the appkey and channel
 * and logs the update check that it would make.
 */
public class UmengUpdateAgent {

    private static String sAppkey;

    private static String sChannel;

    public static void setAppkey(String appkey) {
        sAppkey = appkey;
    }

    public static void setChannel(String channel) {
        sChannel = channel;
    }

    /**
     * Only logs; Umeng's agent checks for updates online.
     */
    public static void update(Context context) {
        Log.i("UmengUpdateAgent", "update check for " + context.getPackageName() + " appkey=" + sAppkey
                + " channel=" + sChannel);
    }
}
