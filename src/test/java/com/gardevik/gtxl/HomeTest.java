/*
 * Opens the main screen the way the authority call after login does, with the customerId and
 * viewProject extras, once AppDriver has logged a user in. setUp then idles the looper for 1500 ms
 * so the replies to the screen's start-up requests are handled before any test looks at views. The
 * tests cover the fragments in the two frames, banner paging through the indicator, the side
 * menu's user, lock and downloaded photo, opening and closing the menu with the head icon and the
 * back key, the hotline call intent, the update dialog with its red dots and download intent, the
 * login operation log, and recreation.
 */
package com.gardevik.gtxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.gtxl.activity.FragmentMainActivity;
import com.gardevik.gtxl.fragment.HomePageFragment;
import com.gardevik.gtxl.fragment.SlideMenuFragment;
import com.gardevik.gtxl.util.GECConfig;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The home screen a login reaches: the home page, the sliding menu, the update check. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private Application app;
	/**
	 * The controller is kept so that a test can recreate the same activity.
	 */
	private ActivityController<FragmentMainActivity> controller;
	private FragmentMainActivity home;

	@Before
	public void setUp() {
		AppDriver.loginAs("zhangwei", "e1");
		app = RuntimeEnvironment.getApplication();
		// As the authority call after the login starts it.
		Intent intent = new Intent(app, FragmentMainActivity.class).putExtra("customerId", "c1").putExtra("viewProject", true);
		controller = Robolectric.buildActivity(FragmentMainActivity.class, intent).setup();
		home = controller.get();
		// Without this wait the photo download, the update check and the operation log would not
		// yet be answered when the tests assert on them.
		AppDriver.idle(1500);
	}

	@Test
	public void homePageAndMenuShowTheUserAndTheHeadIconOpensAndClosesTheMenu() {
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.id_content) instanceof HomePageFragment);
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof SlideMenuFragment);
		ViewPager banners = (ViewPager) home.findViewById(R.id.viewpager_home);
		// The fixture serves two banners; moving the indicator moves the pager bound to it.
		assertEquals(2, banners.getAdapter().getCount());
		CirclePageIndicator indicator = (CirclePageIndicator) home.findViewById(R.id.circle_indicator);
		indicator.setCurrentItem(1);
		assertEquals(1, banners.getCurrentItem());

		// The side menu: who is signed in, the lock and the photo from the replacement.
		assertEquals("张伟", ((TextView) home.findViewById(R.id.myname)).getText().toString());
		assertEquals("加密锁:LK-5101-0001", ((TextView) home.findViewById(R.id.tv_sliding_key_code)).getText().toString());
		// The photo was requested by the employee id as the last piece of its path.
		assertEquals("/vip/head/e1", AppDriver.server.lastReceived("e1").getString("path"));
		// A 64-pixel-wide bitmap shows that the downloaded image is the one displayed.
		assertEquals(64, ((BitmapDrawable) ((ImageView) home.findViewById(R.id.myheadphoto)).getDrawable()).getBitmap().getWidth());

		View menu = home.findViewById(R.id.menu_frame);
		// The head icon toggles the menu: the first click opens it and the second closes it. After
		// a third click opens it again, the back key closes the menu.
		assertFalse(menu.isShown());
		home.findViewById(R.id.iv_home_head).performClick();
		assertTrue(home.getSlidingMenu().isMenuShowing() && menu.isShown());
		home.findViewById(R.id.iv_home_head).performClick();
		assertFalse(home.getSlidingMenu().isMenuShowing() || menu.isShown());
		home.findViewById(R.id.iv_home_head).performClick();
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(menu.isShown());

		// The service hotline is dialled at once.
		home.findViewById(R.id.vipcall).performClick();
		// The call goes out with no dialer step in between: the started intent is ACTION_CALL with
		// the number.
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:4000000000", call.getAction() + " " + call.getDataString());
	}

	@Test
	public void newerVersionOnThePlatformShowsTheUpdateDialogAndRedDots() {
		// The platform offers 1.1 against the installed 1.0, so the latest dialog is the update
		// dialog raised at start.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("1.1", ((TextView) dialog.findViewById(R.id.tv_version_code)).getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.red_point_update).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.slidingmenu_icon_redpoint).getVisibility());
		// The update check sent the installed version as its "version" parameter.
		assertEquals("1.0", AppDriver.server.lastReceived(GECConfig.checkUpdate).getJSONObject("params").getString("version"));

		dialog.findViewById(R.id.tv_update_now).performClick();
		// Update now dismisses the dialog and opens the download page as a VIEW intent.
		assertFalse(dialog.isShowing());
		Intent download = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://fir.im/y7uv", download.getAction() + " " + download.getDataString());

		// The home screen logged the password login (operationLog).
		JSONObject log = AppDriver.server.lastReceived(GECConfig.operationLog).getJSONObject("params");
		// Fields are joined into one string so that a single assertion reports all four at once.
		assertEquals("login loginPassword e1 c1", log.getString("modular") + " " + log.getString("operation") + " "
				+ log.getString("employeeId") + " " + log.getString("customerId"));
	}

	@Test
	public void turnedHomeScreenShowsOneHomePage() {
		// recreate stands in for turning the device; a single child in id_content shows the home
		// page was not added a second time.
		home = controller.recreate().get();
		AppDriver.idle(1500);
		assertEquals(1, ((ViewGroup) home.findViewById(R.id.id_content)).getChildCount());
	}
}
