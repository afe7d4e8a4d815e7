package com.miridor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Fetches the push data each time the alarm that PushManager.startAlarmReceiver sets goes off. */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant comes first so a broadcast without an action gives false instead of
        // throwing; broadcasts with any other action are ignored.
        if ("com.miridor.get_push_data".equals(intent.getAction())) {
            // Each alarm fires one fetch; the alarm keeps repeating whatever the fetch returns.
            PushManager.getInstance(context).getPushData(context);
        }
    }
}
