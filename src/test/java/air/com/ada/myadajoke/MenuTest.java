package air.com.ada.myadajoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.valvarel.RecommendActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * Built again for every test, so menu state and toasts don't carry over.
	 */
	private MainActivity mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();

	private PopupWindow openMenu() {
		mActivity.findViewById(R.id.btn_navigation).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * Returns the activity that the tap started, or null if it started none.
	 */
	private Intent clickItem(int id) {
		PopupWindow menu = openMenu();
		menu.getContentView().findViewById(id).performClick();
		// Every item must close the menu before anything else happens.
		assertFalse(menu.isShowing());
		return shadowOf(mActivity).getNextStartedActivity();
	}

	/**
	 * Both halves of a key press are sent, as the hardware does, so either half may carry the back
	 * logic.
	 */
	private static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void menuOpensOverTheAppAndARootTapOnlyDismissesIt() {
		PopupWindow menu = openMenu();
		// The navigation button keeps its guide drawable while the menu is open.
		assertEquals(R.drawable.btn_guide, shadowOf(mActivity.findViewById(R.id.btn_navigation).getBackground())
				.getCreatedFromResId());
		assertTrue(menu.isShowing());
		// A tap outside any item is a dismissal only.
		menu.getContentView().performClick();
		assertFalse(menu.isShowing());
		assertNull(shadowOf(mActivity).getNextStartedActivity());
	}

	@Test
	public void menuItemsStartTheirActivities() {
		Intent rate = clickItem(R.id.btn_evaluate);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// Searches the store by this app's package name.
		assertEquals("market://search?q=pname:air.com.ada.myadajoke", rate.getDataString());

		Intent share = clickItem(R.id.btn_share);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		// The share text is share_text followed by share_url with "?app=myadajoke&source=ft"
		// appended.
		assertEquals(mActivity.getString(R.string.share_text) + mActivity.getString(R.string.share_url)
				+ "?app=myadajoke&source=ft", share.getStringExtra(Intent.EXTRA_TEXT));

		// Both items open the same activity; only the type extra, "app" or "game", tells them
		// apart and reaches the loaded URL as "?type=".
		for (int id : new int[] {R.id.btn_recommend, R.id.btn_game}) {
			Intent recommend = clickItem(id);
			assertEquals(RecommendActivity.class.getName(), recommend.getComponent().getClassName());
			String type = id == R.id.btn_recommend ? "app" : "game";
			assertEquals(type, recommend.getStringExtra("type"));
			RecommendActivity activity = Robolectric.buildActivity(RecommendActivity.class, recommend).setup().get();
			assertEquals(mActivity.getString(R.string.recommend_url) + "?type=" + type,
					shadowOf((WebView) activity.findViewById(R.id.recommend_web_container)).getLastLoadedUrl());
		}
	}

	@Test
	public void backGoesOnePageBackThenExitsOnASecondPressWithinTwoSeconds() {
		WebView container = (WebView) mActivity.findViewById(R.id.web_container);
		// With history, back goes one page back and neither toasts nor finishes.
		shadowOf(container).setCanGoBack(true);
		pressBack(mActivity);
		assertEquals(1, shadowOf(container).getGoBackInvocations());
		assertFalse(mActivity.isFinishing());
		assertNull(ShadowToast.getLatestToast());

		// Without history, the first press only warns with a toast.
		shadowOf(container).setCanGoBack(false);
		pressBack(mActivity);
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(mActivity.isFinishing());
		// A second press right after the toast finishes the activity.
		pressBack(mActivity);
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void backOnRecommendGoesOnePageBackThenExits() {
		RecommendActivity activity = Robolectric.buildActivity(RecommendActivity.class).setup().get();
		WebView container = (WebView) activity.findViewById(R.id.recommend_web_container);
		shadowOf(container).setCanGoBack(true);
		pressBack(activity);
		assertEquals(1, shadowOf(container).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		shadowOf(container).setCanGoBack(false);
		// Unlike MainActivity, there is no toast: the first press without history finishes.
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}
}
