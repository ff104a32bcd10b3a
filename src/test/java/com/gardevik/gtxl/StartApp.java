package com.gardevik.gtxl;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: `mvn -q test -Dtest=StartApp`. Starts the back-end replacement, launches the manifest's
 * launcher activity under Robolectric, and opens each screen the current one starts, printing the texts
 * each shows, until no screen opens another. On the first-run guide it does what a user does: turns to
 * the last page and presses its button.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		System.out.println("back-end replacement at " + AppDriver.startServer().baseUrl());
		String app = RuntimeEnvironment.getApplication().getPackageName();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
		Activity screen = AppDriver.launch(launcher);
		while (screen != null) {
			AppDriver.idle(200);
			System.out.println("== " + screen.getClass().getSimpleName() + ": " + AppDriver.texts(screen));
			Activity shown = screen;
			screen = AppDriver.next(5000);
			if (screen == null && shown.findViewById(R.id.viewpager) != null) {
				AppDriver.finishGuide(shown);
				System.out.println("== " + shown.getClass().getSimpleName() + ": " + AppDriver.texts(shown));
				screen = AppDriver.next(5000);
			}
		}
	}
}
