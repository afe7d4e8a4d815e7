package air.com.ada.myadajoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private String loadedUrl(MainActivity activity) {
		return shadowOf((android.webkit.WebView) activity.findViewById(R.id.web_container)).getLastLoadedUrl();
	}

	@Test
	public void startLoadsAppUrlWithNetwork() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(activity.getString(R.string.app_url), loadedUrl(activity));
	}

	@Test
	public void startLoadsNoNetPageWithoutNetwork() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network makes the activity choose the bundled offline page.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The app URL is appended as is, unencoded, so the offline page can retry it.
		assertEquals("file:///android_asset/nonet.html?app_url=" + activity.getString(R.string.app_url),
				loadedUrl(activity));
	}

	@Test
	public void startChecksForUpdatesWithTheChannelsAppkey() {
		Robolectric.buildActivity(MainActivity.class).setup();
		String log = ShadowLog.getLogsForTag("UmengUpdateAgent").get(0).msg;
		// endsWith keeps the check to the key and channel, whatever the log line starts with.
		assertTrue(log, log.endsWith("appkey=appkey-ft channel=ft"));
	}
}
