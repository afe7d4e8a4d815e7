package com.miridor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;

import air.com.ada.myadajoke.MainActivity;

import com.miridor.utils.MD5;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The trailing comma and space let each test append its own action fields to the same object.
     */
    private static final String FIELDS = "\"flag\": true, \"ticker\": \"t\", \"sound\": true, \"title\": \"Title\", "
            + "\"content\": \"Text\", ";

    private final Application mApp = RuntimeEnvironment.getApplication();

    private LoopbackServer mServer;

    @Before
    public void setUp() throws Exception {
        // Clears the PushManager singleton so state from one test, such as a check_time interval,
        // never reaches the next.
        java.lang.reflect.Field instance = PushManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // A fixed device id keeps the device_id parameter of the request predictable.
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("123");
        mServer = new LoopbackServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    /** Delivers the alarm's broadcast with the back end answering pushData, and gives the notifications. */
    private List<Notification> push(String pushData) throws InterruptedException {
        // The answer must exist before the broadcast, because the fetch starts as soon as the
        // receiver runs.
        mServer.answer("get_push_data", pushData);
        PushManager.getInstance(mApp).startAlarmReceiver(mApp);
        // Sends the alarm's own saved intent, just as if the alarm had gone off, so the action and
        // target it was set with are what get tested.
        mApp.sendBroadcast(shadowOf(alarm().operation).getSavedIntent());
        LoopbackServer.settle();
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private static String viewed(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getDataString();
    }

    @Test
    public void startSetsTheRepeatingAlarmForAlarmReceiver() {
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // 600000 ms, ten minutes, when no check_time has been received.
        assertEquals(600000, alarm.interval);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.miridor.get_push_data", intent.getAction());
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void webPushIsFetchedAndPostedWithOrWithoutItsIcon() throws Exception {
        List<Notification> posted = push("{" + FIELDS + "\"action_type\": \"web\", \"action_data\": \"http://example.com/w\", "
                + "\"icon\": \"" + mServer.image("icon.png") + "\"}");
        // device_id: the MD5 of "123" and the emulated Wi-Fi MAC, "12302:00:00:00:00:00"
        assertEquals("/get_push_data?app_id=myadajoke&device_id=7df8765ae03738e93f2eaf316f0ae018&app_package=air.com.ada.myadajoke"
                + "&app_version=1&os_version=35&resolution_width=320&resolution_height=470", mServer.requests.get(0));
        assertEquals(1, posted.size());
        assertEquals("Title", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("http://example.com/w", viewed(posted.get(0)));
        assertNotNull(posted.get(0).getLargeIcon());

        // A missing icon doesn't stop the notification; it is just posted without a large icon.
        posted = push("{" + FIELDS + "\"action_type\": \"web\", \"action_data\": \"http://example.com/w\", "
                + "\"icon\": \"" + mServer.url("missing.png") + "\"}");
        assertEquals(1, posted.size());
        assertNull(posted.get(0).getLargeIcon());
    }

    @Test
    public void checkTimeSetsTheNextAlarmsInterval() throws Exception {
        push("{\"check_time\": 60, \"flag\": false}");
        PushManager.getInstance(mApp).startAlarmReceiver(mApp);
        // check_time is in seconds, 60 → 60000 ms, and applies when the alarm is set again.
        assertEquals(60000, alarm().interval);
    }

    @Test
    public void appPushLaunchesThePackage() throws Exception {
        // A package that isn't installed gives nothing to launch, so nothing is posted.
        assertEquals(0, push("{" + FIELDS + "\"action_type\": \"app\", \"action_data\": \"com.example.none\"}").size());
        List<Notification> posted = push("{" + FIELDS + "\"action_type\": \"app\", "
                + "\"action_data\": \"air.com.ada.myadajoke\"}");
        assertEquals(1, posted.size());
        Intent launch = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void apkPushDownloadsTheApkWhereOnlyTheAppCanWriteAndOpensItInTheInstaller() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String url = mServer.image("app.apk");
        List<Notification> posted = push("{" + FIELDS + "\"action_type\": \"apk\", "
                + "\"action_data\": {\"package\": \"com.example.app\", \"url\": \"" + url + "\"}}");
        // Any bytes do as an apk here; the file lives in the app's private "downloads" directory
        // under the MD5 of its URL.
        File apk = new File(mApp.getDir("downloads", Context.MODE_PRIVATE), MD5.encode(url) + ".apk");
        assertTrue(apk.exists());
        assertEquals(1, posted.size());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals("application/vnd.android.package-archive", open.getType());
        // The installer is pointed at that private file itself.
        assertEquals(apk.getPath(), open.getData().getPath());
    }

    @Test
    public void nothingIsPostedForFlagFalseMissingFieldsOrAnApkThatCannotBeHad() throws Exception {
        String web = "\"action_type\": \"web\", \"action_data\": \"http://example.com/w\"}";
        // flag false suppresses the notification even with all fields present.
        assertEquals(0, push("{" + FIELDS.replace("true, \"ticker", "false, \"ticker") + web).size());
        // Without a title nothing is posted.
        assertEquals(0, push("{" + FIELDS.replace("\"title\": \"Title\", ", "") + web).size());

        String apk = "{" + FIELDS + "\"action_type\": \"apk\", \"action_data\": {\"package\": \"%s\", \"url\": \"%s\"}}";
        String url = mServer.image("app.apk");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A package that is already installed, here the app itself, is not downloaded or offered.
        assertEquals(0, push(String.format(apk, "air.com.ada.myadajoke", url)).size());
        // A download that fails posts nothing.
        assertEquals(0, push(String.format(apk, "com.example.app", mServer.url("missing.apk"))).size());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Without mounted external storage no apk notification is posted, even for a URL that
        // works.
        assertEquals(0, push(String.format(apk, "com.example.app", url)).size());
    }
}
