package com.miridor;

import air.com.ada.myadajoke.R;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.miridor.utils.ImageLoader;
import com.miridor.utils.MD5;
import com.miridor.utils.ServerRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {

    private static final int DOWNLOAD_BUFFER_SIZE = 1024;

    private static final String ACTION_GET_PUSH_DATA = "com.miridor.get_push_data";

    private static final String TYPE_APK = "apk";

    private static final String TYPE_WEB = "web";

    private static final String TYPE_APP = "app";

    private static final String APP_DOWNLOAD_DIRECTORY = "downloads";

    private static int sNextNotificationId = 0;

    private static final int CHECK_TIME = 600000;

    private static PushManager sInstance = null;

    private String mAppId;

    private String mAppPackage;

    private String mAppVersion;

    private String mDeviceId;

    DisplayMetrics mDisplayMetrics;

    public static PushManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushManager();
            sInstance.mAppId = context.getString(R.string.app_id);
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String myDeviceId = tm.getDeviceId();
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo myWifiInfo = wifi.getConnectionInfo();
            String myMac = myWifiInfo.getMacAddress();
            sInstance.mDeviceId = MD5.encode(myDeviceId + myMac);

            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                sInstance.mAppPackage = info.packageName;
                sInstance.mAppVersion = String.valueOf(info.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            sInstance.mDisplayMetrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getMetrics(sInstance.mDisplayMetrics);

        }

        return sInstance;
    }

    private void setCheckTime(int value, Context context) {
        if (value != getCheckTime(context)) {
            SharedPreferences.Editor shareData = context.getSharedPreferences("push_data", Context.MODE_PRIVATE).edit();
            shareData.putInt("check_time", value);
            shareData.commit();
        }
    }

    private int getCheckTime(Context context) {
        return context.getSharedPreferences("push_data", Context.MODE_PRIVATE).getInt("check_time", CHECK_TIME);
    }

    public void startAlarmReceiver(Context context) {
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.setAction(ACTION_GET_PUSH_DATA);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

        long time = SystemClock.elapsedRealtime();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, getCheckTime(context), sender);
    }

    public void getPushData(final Context context) {
        final ServerRequest sr = new ServerRequest("get_push_data");

        sr.addGetParam("app_id", mAppId);
        sr.addGetParam("device_id", mDeviceId);
        sr.addGetParam("app_package", mAppPackage);
        sr.addGetParam("app_version", mAppVersion);
        sr.addGetParam("os_version", String.valueOf(Build.VERSION.SDK_INT));
        sr.addGetParam("resolution_width", String.valueOf(mDisplayMetrics.widthPixels));
        sr.addGetParam("resolution_height", String.valueOf(mDisplayMetrics.heightPixels));

        sr.execute(new ServerRequest.OnRequestCompleteListener() {
            @Override
            public void onSuccess(Object data) {
                try {
                    JSONObject pushData = (JSONObject) data;
                    if (pushData.has("check_time")) {
                        setCheckTime(pushData.getInt("check_time") * 1000, context);
                    }
                    if (pushData.getBoolean("flag") && pushData.has("ticker") && pushData.has("sound") &&
                            pushData.has("title") && pushData.has("content") && pushData.has("action_type") &&
                            pushData.has("action_data")) {

                        String icon = null;
                        if (pushData.has("icon")) {
                            icon = pushData.getString("icon");
                        }
                        final String ticker = pushData.getString("ticker");
                        final boolean sound = pushData.getBoolean("sound");
                        final String title = pushData.getString("title");
                        final String content = pushData.getString("content");
                        final String actionType = pushData.getString("action_type");
                        final String actionData = pushData.getString("action_data");


                        if (icon == null) {
                            pushMessage(context, ticker, sound, null, title, content, actionType, actionData);
                        } else {
                            ImageLoader imageLoader = new ImageLoader();
                            imageLoader.loadImage(context, icon, 0, new ImageLoader.OnLoadCompleteListener() {
                                @Override
                                public void onLoadComplete(Drawable d) {
                                    pushMessage(context, ticker, sound, d, title, content, actionType, actionData);
                                }

                                @Override
                                public void onError() {
                                    pushMessage(context, ticker, sound, null, title, content, actionType, actionData);
                                }
                            });
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onNetworkUnavailable() {

            }

            @Override
            public void onError(int code, String errorType, String errorMessage) {

            }
        });
    }

    private synchronized String downloadApk(Context context, String stringUrl) {
        Log.d("TAG", "DOWNLOAD");
        String saveFilePath = null;

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }

        File downloadDir = context.getDir(APP_DOWNLOAD_DIRECTORY, Context.MODE_PRIVATE);


        try {
            String ext = MimeTypeMap.getFileExtensionFromUrl(stringUrl);
            URL url = new URL(stringUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            String tempFilePath = MD5.encode(stringUrl) + ".tmp";
            saveFilePath = MD5.encode(stringUrl) + "." + ext;
            File file, saveFile;
            int downloadBytes = 0;
            int bytesRead;

            FileOutputStream fos;
            BufferedOutputStream bos;
            BufferedInputStream bis;

            file = new File(downloadDir, tempFilePath);
            saveFile = new File(downloadDir, saveFilePath);
            connection.setRequestProperty("Range", "bytes=" + String.valueOf(downloadBytes) + "-");
            connection.setDoInput(true);
            bis = new BufferedInputStream(connection.getInputStream());
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos, DOWNLOAD_BUFFER_SIZE);
            byte data[] = new byte[DOWNLOAD_BUFFER_SIZE];
            while ((bytesRead = bis.read(data, 0, DOWNLOAD_BUFFER_SIZE)) >= 0) {
                downloadBytes += bytesRead;

                bos.write(data, 0, bytesRead);
            }

            bos.close();
            fos.close();
            bis.close();
            file.renameTo(saveFile);
            saveFile.setReadable(true, false);
            saveFilePath = saveFile.getAbsolutePath();


        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }


        return saveFilePath;
    }

    private void pushMessage(final Context context, final String ticker, final boolean sound, Drawable icon,
                             final String title, final String content, final String actionType, final String actionData) {

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setTicker(ticker);
        builder.setSmallIcon(R.drawable.pushico);
        if (icon != null) {
            builder.setLargeIcon(((BitmapDrawable) icon).getBitmap());
        }
        builder.setContentTitle(title);
        builder.setContentText(content);

        Intent intent = null;
        if (actionType.equals(TYPE_WEB)) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri contentUrl = Uri.parse(actionData);
            intent.setData(contentUrl);

        } else if (actionType.equals(TYPE_APK)) {
            String packageName = null;
            String apkUrl = null;
            try {
                final JSONObject data = new JSONObject(actionData);
                packageName = data.getString("package");
                apkUrl = data.getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (packageName == null || apkUrl == null) {
                return;
            }

            // Skip when the package is already installed
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
                if (pi != null) {
                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }


            final String url = apkUrl;


            Runnable downloadRunnable = new Runnable() {
                @Override
                public void run() {

                    String apkFilePath = downloadApk(context, url);

                    if (apkFilePath != null) {
                        File apkFile = new File(apkFilePath);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                        showNotification(context, builder, intent, sound);

                    }
                }
            };

            new Thread(downloadRunnable).start();

        } else if (actionType.equals(TYPE_APP)) {
            intent = context.getPackageManager().getLaunchIntentForPackage(actionData);
        }

        if (intent != null) {
            showNotification(context, builder, intent, sound);
        }

    }

    private synchronized void showNotification(Context context, NotificationCompat.Builder builder, Intent intent,
                                               boolean sound) {

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (sNextNotificationId > 0) {
            notificationManager.cancelAll();
        }

        if (sound) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        notificationManager.notify(sNextNotificationId, notification);

        sNextNotificationId++;
    }

}
