package com.gardevik.gtxl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** Does the host's part for the start and the tests: the back-end replacement, the clock, the next screen. */
public final class AppDriver {

	public static BackendServer server;

	private AppDriver() {
	}

	/** Starts the back-end replacement once and points GECConfig's setting at it. */
	public static BackendServer startServer() {
		if (server == null) {
			server = BackendServer.start(0);
			System.setProperty("gtxl.server", server.baseUrl());
		}
		return server;
	}

	/** Runs the main looper for the given clock time, letting worker threads answer meanwhile. */
	public static void idle(long millis) {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Waits (bounded) for the next activity any screen starts, and creates it as Android would. */
	public static Activity next(long millis) {
		for (long t = 0; t < millis; t += 50) {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null && intent.getComponent() != null) {
				return launch(intent);
			}
			idle(50);
		}
		return null;
	}

	public static Activity launch(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Does what a user does on the first-run guide: turns to the last page and presses its button. */
	public static void finishGuide(Activity guide) {
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		idle(200);
		guide.findViewById(R.id.startBtn).performClick();
	}

	/** The texts a screen shows, in view order. */
	public static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				out.append(out.length() > 0 ? " | " : "").append(text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
