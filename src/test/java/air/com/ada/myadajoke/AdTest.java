package air.com.ada.myadajoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.miridor.LoopbackServer;
import com.miridor.SplashActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Each test gets a fresh instance and so a fresh server, which ServerRequest is pointed at.
 */
@RunWith(RobolectricTestRunner.class)
public class AdTest {

	private final LoopbackServer mServer;

	/**
	 * The "ad" preferences keep the splash between launches.
	 */
	private final SharedPreferences mAd = RuntimeEnvironment.getApplication()
			.getSharedPreferences("ad", Context.MODE_PRIVATE);

	public AdTest() throws Exception {
		mServer = new LoopbackServer();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * The answer must be set before setup, because the activity asks for show_ad while it starts;
	 * settle waits for that request and any image it loads.
	 */
	private ActivityController<MainActivity> start(String showAd) throws InterruptedException {
		// Replaces the previous answer, so a test can start the activity several times with
		// different ad data.
		mServer.answer("show_ad", showAd);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		LoopbackServer.settle();
		return controller;
	}

	@Test
	public void startAsksForAdsWithTheAppId() throws Exception {
		start("{}");
		assertEquals("/show_ad?app_id=myadajoke", mServer.requests.get(0));
	}

	@Test
	public void splashIsStoredForTheNextLaunchOnceItsImageLoads() throws Exception {
		String image = mServer.image("splash.png");
		start("{\"start\": {\"image_url\": \"" + image + "\", \"redirect_url\": \"http://example.com/r\"}}");
		assertEquals(image, mAd.getString("image_url", null));
		assertEquals("http://example.com/r", mAd.getString("redirect_url", null));

		// An image that fails to load leaves the stored splash unchanged.
		start("{\"start\": {\"image_url\": \"" + mServer.url("missing.png") + "\"}}");
		assertEquals(image, mAd.getString("image_url", null));
		assertEquals("http://example.com/r", mAd.getString("redirect_url", null));

		// A new splash without redirect_url removes the old one instead of keeping it.
		start("{\"start\": {\"image_url\": \"" + image + "\"}}");
		assertEquals(image, mAd.getString("image_url", null));
		assertFalse(mAd.contains("redirect_url"));
	}

	@Test
	public void storedSplashShowsItsImageAndOpensTheRedirect() throws Exception {
		String image = mServer.image("splash.png");
		mAd.edit().putString("image_url", image).putString("redirect_url", "http://example.com/r").commit();
		// A stored splash is shown on the next start, even when the answer holds no splash.
		Intent splash = shadowOf(start("{}").get()).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		assertEquals(image, splash.getStringExtra("image_url"));

		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
		LoopbackServer.settle();
		ImageView imageView = (ImageView) activity.findViewById(R.id.splash_image);
		assertNotNull(imageView.getDrawable());
		imageView.performClick();
		assertEquals("http://example.com/r", shadowOf(activity).getNextStartedActivity().getDataString());
		// A tap opens the redirect and fills the bar to 5000.
		assertEquals(5000, ((ProgressBar) activity.findViewById(R.id.splash_progress)).getProgress());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void splashFinishesAtOnceWhenItsImageFails() throws Exception {
		// Built directly, without MainActivity, so only the image's failure decides how the splash
		// ends.
		Intent splash = new Intent().putExtra("image_url", mServer.url("missing.png"));
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
		ProgressBar progress = (ProgressBar) activity.findViewById(R.id.splash_progress);
		// Polls up to 200 × 10 ms = 2 s, idling the main looper each time so the failed load's
		// callback can run.
		for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		assertTrue(activity.isFinishing());
		// Below 5000 shows that it finished early rather than waiting out its countdown.
		assertTrue(progress.getProgress() < 5000);
	}

	@Test
	public void bannerIsAddedOnlyWhenAskedForAndFollowsTheActivity() throws Exception {
		LinearLayout container = (LinearLayout) start("{\"banner\": false}").get().findViewById(R.id.app_container);
		// Child 0 is the app's own content, so a count of 1 means no banner was added.
		assertEquals(1, container.getChildCount());

		ActivityController<MainActivity> controller = start("{\"banner\": true}");
		container = (LinearLayout) controller.get().findViewById(R.id.app_container);
		AdView banner = (AdView) container.getChildAt(1);
		assertEquals(AdSize.BANNER, banner.getAdSize());
		// stop is part of the sequence, but the expected log below has no stop, because the banner
		// follows only pause, resume and destroy.
		controller.pause().resume().pause().stop().destroy();
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdView")) {
			calls.add(item.msg);
		}
		// The unit id is read from resources so the test follows whatever id is configured.
		assertEquals("[loadAd " + controller.get().getString(R.string.admob_unit_id) + ", pause, resume, pause, destroy]", calls.toString());
	}
}
