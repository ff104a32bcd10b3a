/*
 * Drives a cold start through Robolectric: the splash starts the guide, and the guide's button
 * leads on through MainActivity to LoginActivity. A second splash in the same application, whose
 * preferences now say the first run is over, then goes straight to MainActivity.
 */
package com.gardevik.gtxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.gardevik.gtxl.activity.AppStartActivity;
import com.gardevik.gtxl.activity.LoginActivity;
import com.gardevik.gtxl.activity.MainActivity;
import com.gardevik.gtxl.activity.ViewPagerActivity;
import com.gardevik.gtxl.util.GECUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The splash, the first-run guide, then the login screen; a second start skips the guide. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void freshInstallShowsGuideThenLoginAndSecondStartSkipsGuide() {
		// The replacement back end is up and set as the app's server before any screen starts.
		AppDriver.startServer();
		Activity splash = Robolectric.buildActivity(AppStartActivity.class).setup().get();
		assertNotNull(splash.findViewById(R.id.layout_start).getBackground());
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("others", 0).getInt("screenWidth", 0) > 0);

		// next waits up to two seconds of looper time for the activity the splash starts.
		Activity guide = AppDriver.next(2000);
		assertEquals(ViewPagerActivity.class, guide.getClass());
		assertTrue(splash.isFinishing());
		AppDriver.finishGuide(guide);
		assertEquals(MainActivity.class, AppDriver.next(2000).getClass());
		// MainActivity passes on to the login screen by itself, with no user step.
		assertEquals(LoginActivity.class, AppDriver.next(2000).getClass());
		assertEquals(false, GECUtil.isFirstRun(RuntimeEnvironment.getApplication()));

		Robolectric.buildActivity(AppStartActivity.class, new Intent()).setup();
		assertEquals(MainActivity.class, AppDriver.next(2000).getClass());
		assertEquals(LoginActivity.class, AppDriver.next(2000).getClass());
	}
}
