package com.gardevik.gtxl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.gtxl.util.GECUtil;

import java.time.Duration;
import java.util.concurrent.Callable;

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

	/**
	 * Puts the app in the state a password login and the company's authority call leave it in, for
	 * tests of the screens behind the login: the token the replacement issued, and the user and
	 * employee of the seed in "userInfo", as LoginActivity, BaseActivity.setUserInfo and GECUtil store them.
	 */
	public static void loginAs(String userName, String employeeId) {
		startServer();
		Application app = RuntimeEnvironment.getApplication();
		GECUtil.setContext(app);
		DBUtil.init(app);
		JSONObject user = find("users", "username", userName);
		JSONObject employee = find("employees", "employeeId", employeeId);
		JSONObject customer = find("customers", "id", employee.getString("customerId"));
		JSONObject department = find("departments", "id", employee.getString("departmentId"));
		GECUtil.storeToken(server.issueToken(userName), app);
		app.getSharedPreferences("loginInfo", 0).edit().putString("loginType", "password").commit();
		SharedPreferences.Editor info = app.getSharedPreferences("userInfo", 0).edit();
		for (String key : new String[] { "id", "username", "fullname", "email", "mobile", "globalId", "birthday", "displayName", "strId" }) {
			info.putString(key, user.getString(key));
		}
		info.putString("customerId", customer.getString("id")).putString("customerName", customer.getString("customerName"));
		info.putString("employeeId", employeeId).putString("jobName", employee.getString("positionNameFromInput"));
		info.putString("departmentName", department == null ? "" : department.getString("name"));
		JSONObject key = find("keys", "employeeId", employeeId);
		info.remove("keyCode");
		if (key != null) {
			info.putString("keyCode", key.getString("keyFullNumber"));
		}
		info.putBoolean("isViewProject", employee.getBooleanValue("viewProject")).commit();
	}

	private static JSONObject find(String table, String key, String value) {
		for (Object row : server.data().getJSONArray(table)) {
			if (value.equals(((JSONObject) row).getString(key))) {
				return (JSONObject) row;
			}
		}
		return null;
	}

	/** Runs the main looper for the given clock time, letting worker threads answer meanwhile. */
	public static void idle(long millis) {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Runs the main looper until the condition holds, bounded in real time: the screens answer from
	 * worker threads, and the first request of a run is slow.
	 */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		do {
			idle(100);
		} while (!condition.call() && System.currentTimeMillis() < end);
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
