/*
 * Drives LoginActivity and MainActivity against the replacement server started in setUp, with no
 * user logged in by the setup. Each test checks where a login path ends, what lands in the token,
 * loginInfo and userInfo preferences, and which requests the server recorded. logIn types into the
 * fields and clicks. AppDriver.next then takes the activity that was started next. Request counts
 * come from requests(), which matches paths by suffix, so the tests compare counts before and
 * after an action rather than absolute numbers. The forced-update test calls MainActivity.inRange
 * directly, with no screen.
 */
package com.gardevik.gtxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.gtxl.activity.FragmentMainActivity;
import com.gardevik.gtxl.activity.LoginActivity;
import com.gardevik.gtxl.activity.MainActivity;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.webapp.core.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Password login, company choice, the login by itself at the next start, the forced-update range. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private Application app;

	@Before
	public void setUp() {
		// Only the server is started; unlike the other test classes, no user is logged in here.
		AppDriver.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	/** Types into the login screen's fields and presses its button, then lets the replies come in. */
	private LoginActivity logIn(String userName, String password) {
		// Each call builds a new login screen, so repeated logIn calls in one test do not share
		// field state.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_name)).setText(userName);
		((EditText) login.findViewById(R.id.et_pwd)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		AppDriver.idle(1500);
		return login;
	}

	private SharedPreferences prefs(String name) {
		// Mode 0 is MODE_PRIVATE.
		return app.getSharedPreferences(name, 0);
	}

	private void assertHomeFor(Activity home, String customerId, boolean viewProject) {
		assertEquals(FragmentMainActivity.class, home.getClass());
		assertEquals(customerId, home.getIntent().getStringExtra("customerId"));
		// The default is the opposite of the expected value, so a missing extra fails the check
		// whichever value is expected.
		assertEquals(viewProject, home.getIntent().getBooleanExtra("viewProject", !viewProject));
	}

	@Test
	public void rightPasswordWithOneCompanyReachesHomeAndStoresUserTokenAndCredentials() {
		LoginActivity login = logIn("zhangwei", "zw123456");
		// Waits up to 3000 ms for the next started activity.
		Activity home = AppDriver.next(3000);
		assertHomeFor(home, "c1", true);
		assertTrue(login.isFinishing());

		// The token is made by the server, so only its presence is checked.
		assertTrue(prefs("token").getString("token", "").length() > 0);
		// Username and password are stored Base64-encoded and decoded here for comparison.
		assertEquals("zhangwei", Base64.decodeToString(prefs("loginInfo").getString("username", "")));
		assertEquals("zw123456", Base64.decodeToString(prefs("loginInfo").getString("password", "")));
		assertEquals("password", prefs("loginInfo").getString("loginType", ""));
		SharedPreferences user = prefs("userInfo");
		assertEquals("g1 张伟 c1 湖畔建设集团 e1 LK-5101-0001", user.getString("globalId", "") + " " + user.getString("fullname", "") + " "
				+ user.getString("customerId", "") + " " + user.getString("customerName", "") + " " + user.getString("employeeId", "")
				+ " " + user.getString("keyCode", ""));
		// After the login, the authority list was asked for the user's single company, c1.
		assertEquals("c1", AppDriver.server.lastReceived(GECConfig.getAuthorityList).getJSONObject("params").getString("customerId"));
	}

	@Test
	public void wrongPasswordUnknownUserAndEmptyFieldsStayOnTheLoginScreen() {
		LoginActivity login = logIn("zhangwei", "wrong");
		// A wrong password gives a toast and leaves the screen open; no activity starts and no
		// token is stored.
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("", prefs("token").getString("token", ""));

		logIn("nobody", "x");
		assertEquals("手机号不存在", ShadowToast.getTextOfLatestToast());

		// The count is taken before the two empty-field attempts. It is unchanged afterwards, so
		// both are refused before any request is sent; a password of one space counts as empty.
		int requests = AppDriver.server.received().size();
		logIn("", "zw123456");
		assertEquals("手机号不能为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		logIn("zhangwei", " ");
		assertEquals("密码不能为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(requests, AppDriver.server.received().size());
	}

	@Test
	public void userOfTwoCompaniesIsOfferedBothAndTheChosenOneIsStored() {
		// the lock of the company chosen before is stored; in the other company she has none
		prefs("userInfo").edit().putString("keyCode", "LK-5101-0002").commit();
		// The fourth key in the fixture, k5, is checked by id before it is changed, so a reordered
		// fixture fails here and not later.
		JSONObject lock = AppDriver.server.data().getJSONArray("keys").getJSONObject(3);
		assertEquals("k5", lock.getString("keyEntityId"));
		// With its employee cleared, the chosen company has no lock for this user; the value is
		// put back after the home screen is reached.
		lock.put("employeeId", "");
		logIn("lina", "ln123456");
		// Two companies give a dialog listing both in fixture order, and nothing starts until one
		// is picked.
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView companies = (ListView) dialog.findViewById(R.id.listview_company);
		assertEquals(2, companies.getAdapter().getCount());
		assertEquals("湖畔建设集团", companies.getAdapter().getItem(0));
		assertEquals("山丘工程咨询公司", companies.getAdapter().getItem(1));
		assertNull(shadowOf(app).getNextStartedActivity());

		// Picking position 1 closes the dialog and stores the second company at once, before the
		// home screen starts.
		companies.performItemClick(companies.getAdapter().getView(1, null, companies), 1, 1);
		assertFalse(dialog.isShowing());
		assertEquals("c2 山丘工程咨询公司", prefs("userInfo").getString("customerId", "") + " " + prefs("userInfo").getString("customerName", ""));
		AppDriver.idle(1000);
		Activity home = AppDriver.next(3000);
		lock.put("employeeId", "e5");
		assertHomeFor(home, "c2", true);
		// The employee id stored is the user's id in the chosen company. The lock label reads as
		// having none, although a key code was stored before the login.
		assertEquals("e5", prefs("userInfo").getString("employeeId", ""));
		assertEquals("加密锁:无", ((TextView) home.findViewById(R.id.tv_sliding_key_code)).getText().toString());
	}

	@Test
	public void nextStartLogsInByItselfAndReachesHome() {
		logIn("zhangwei", "zw123456");
		AppDriver.next(3000);
		String firstToken = prefs("token").getString("token", "");

		// Counted before the second start so that exactly one more login request can be expected.
		int logins = requests(GECConfig.loginUrl);
		// A fresh start logs in with the saved credentials, sends one login request and gets a new
		// token.
		Robolectric.buildActivity(MainActivity.class).setup();
		AppDriver.idle(1500);
		assertHomeFor(AppDriver.next(3000), "c1", true);
		assertEquals(logins + 1, requests(GECConfig.loginUrl));
		assertEquals("zhangwei", AppDriver.server.lastReceived(GECConfig.loginUrl).getJSONObject("params").getString("userName"));
		assertFalse(firstToken.equals(prefs("token").getString("token", "")));
		// The umeng check at start answered no update.
		assertFalse(prefs("updateData").getBoolean("hasUpdata", true));

		// Offline: the home screen at once, for the stored company.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network, the home screen opens without a login request, so the count
		// stays the same.
		Robolectric.buildActivity(MainActivity.class).setup();
		AppDriver.idle(500);
		assertHomeFor(AppDriver.next(1000), "c1", true);
		assertEquals(logins + 1, requests(GECConfig.loginUrl));
	}

	@Test
	public void failedLoginAtTheNextStartReturnsToTheLoginScreen() throws Exception {
		logIn("zhangwei", "zw123456");
		AppDriver.next(3000);

		// The company removes the user after the login was answered, before the authority call: the server
		// is held while the screen starts, so that the login's answer waits until the user is removed.
		com.alibaba.fastjson.JSONObject employee = AppDriver.server.data().getJSONArray("employees").getJSONObject(0);
		int logins = requests(GECConfig.loginUrl);
		// Building the screen while holding the server's monitor keeps the login's answer back.
		// The loop then waits up to 200 times 20 ms for the login request to be recorded before
		// the employee is deleted under the same monitor.
		synchronized (AppDriver.server) {
			Robolectric.buildActivity(MainActivity.class).setup();
		}
		for (int i = 0; i < 200 && requests(GECConfig.loginUrl) == logins; i++) {
			Thread.sleep(20);
		}
		synchronized (AppDriver.server) {
			employee.put("isDeleted", true);
		}
		// The deletion is undone in finally, so the fixture is restored even if an assertion
		// fails.
		try {
			AppDriver.idle(1500);
			assertEquals("您在该公司没有员工信息", ShadowToast.getTextOfLatestToast());
			assertEquals(LoginActivity.class, AppDriver.next(1000).getClass());
		} finally {
			synchronized (AppDriver.server) {
				employee.put("isDeleted", false);
			}
		}

		// The saved password no longer holds.
		prefs("loginInfo").edit().putString("password", Base64.encodeToString("old")).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		AppDriver.idle(1500);
		assertEquals(LoginActivity.class, AppDriver.next(1000).getClass());
	}

	/**
	 * Counts recorded requests whose path ends in "/" plus the name; the slash keeps "/login" from
	 * matching a path ending in "/mylogin".
	 */
	private static int requests(String name) {
		int count = 0;
		for (com.alibaba.fastjson.JSONObject request : AppDriver.server.received()) {
			count += request.getString("path").endsWith("/" + name) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void forcedUpdateRangesIncludeBothEndsAndSkipMalformedOnes() {
		// Both ends of a range are inclusive. Versions compare by numeric parts, so 1.1.9 is below
		// 1.1.10 and 1.2.1 is above 1.2.
		assertTrue(MainActivity.inRange("[1.0-1.2]", "1.0"));
		assertTrue(MainActivity.inRange("[1.0-1.2]", "1.2"));
		assertTrue(MainActivity.inRange("[1.0-1.1.10]", "1.1.9"));
		assertFalse(MainActivity.inRange("[1.0-1.1.5]", "1.1.10"));
		assertFalse(MainActivity.inRange("[1.0-1.2]", "1.2.1"));
		// A comma-separated list with spaces matches if any range holds the version; here only
		// [1.0-1.0] does.
		assertTrue(MainActivity.inRange(" [0.1-0.3], [1.0-1.0] ", "1.0"));
		// Entries without brackets, with reversed brackets or with one version are skipped, and an
		// empty list matches nothing.
		assertFalse(MainActivity.inRange("1.0-1.2, ]1.0-1.2[, [1.2]", "1.0"));
		assertFalse(MainActivity.inRange("", "1.0"));
	}
}
