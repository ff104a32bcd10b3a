/*
 * Drives the SMS login under Robolectric against the server AppDriver starts. Each test begins on
 * a freshly set-up LoginActivity and follows its links into SMSLogin1, then SMSLogin2, and on to
 * the home screen or the web page. The helpers fill fields and press buttons through click, which
 * clears the toast record first so that a test reads only the answer to its own press. Tests check
 * the screens against what the server recorded: its request list and the captcha and SMS codes it
 * issued. A test snapshots the request count before acting and compares it afterwards.
 */
package com.gardevik.gtxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.gtxl.activity.FragmentMainActivity;
import com.gardevik.gtxl.activity.LoginActivity;
import com.gardevik.gtxl.activity.SMSLogin1;
import com.gardevik.gtxl.activity.SMSLogin2;
import com.gardevik.gtxl.activity.WebViewActivity;
import com.gardevik.gtxl.util.GECUtil;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The SMS login (captcha, SMS code, login with it), LoginActivity's links. */
@RunWith(RobolectricTestRunner.class)
public class SmsLoginTest {

	/**
	 * The tests expect the server to know this number; after the SMS login succeeds, the home
	 * screen's employee id is asserted to be e1.
	 */
	private static final String PHONE = "13800000001";

	private LoginActivity login;

	@Before
	public void openLogin() {
		// Runs before every test, so each one starts with a started server and a LoginActivity
		// that setup() has taken through create, start and resume.
		AppDriver.startServer();
		GECUtil.setContext(RuntimeEnvironment.getApplication());
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** LoginActivity's link opens SMSLogin1, which asks for a captcha and waits for its answer. */
	private SMSLogin1 openSmsLogin() {
		login.findViewById(R.id.other_loginmethod).performClick();
		// openSmsLogin assumes the link opens SMSLogin1 as the next screen; any other class fails
		// the equality check before the cast below.
		Activity sms = AppDriver.next(2000);
		assertEquals(SMSLogin1.class, sms.getClass());
		waitForCaptcha(sms);
		return (SMSLogin1) sms;
	}

	/** Waits (bounded) until the captcha (100 x 40) has replaced the loading picture (96 x 40). */
	private static void waitForCaptcha(Activity sms) {
		// Width is the signal: 96 means the loading picture and 100 means the captcha. Polls in
		// 100 ms idle steps up to 20000 ms (200 rounds) and returns quietly on timeout, leaving
		// any width assertion to the caller.
		for (int t = 0; t < 20000 && captchaShown(sms).getWidth() != 100; t += 100) {
			AppDriver.idle(100);
		}
	}

	private static Bitmap captchaShown(Activity sms) {
		// Both casts assume the view holds a BitmapDrawable; any other drawable throws
		// ClassCastException instead of failing an assertion.
		return ((BitmapDrawable) ((ImageView) sms.findViewById(R.id.piccode1)).getDrawable()).getBitmap();
	}

	private static void askCode(Activity sms, String phone, String captcha) {
		((EditText) sms.findViewById(R.id.et_phone)).setText(phone);
		((EditText) sms.findViewById(R.id.et_piccode1)).setText(captcha);
		click(sms, R.id.btn_getcode);
	}

	private static void logIn(Activity step2, String code) {
		((EditText) step2.findViewById(R.id.et_smscode)).setText(code);
		click(step2, R.id.btn_loginsms);
	}

	/** Clicks, then runs the looper until the screen answers with a toast or closes (bounded); a dialog of a check comes at once. */
	private static void click(Activity screen, int button) {
		// Clearing toasts keeps the latest toast text null until this press is answered, which is
		// the loop's stop signal; without it, a toast from an earlier press would end the wait at
		// once.
		ShadowToast.reset();
		screen.findViewById(button).performClick();
		// A showing dialog means the screen's own field check refused the input, so no request was
		// sent and there is nothing to wait for.
		if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
			return;
		}
		// Stops at the first toast, when the screen finishes (a success that moves on), or after
		// 20000 ms in 100 ms steps.
		for (int t = 0; t < 20000 && ShadowToast.getTextOfLatestToast() == null && !screen.isFinishing(); t += 100) {
			AppDriver.idle(100);
		}
	}

	private static String latestDialogMessage() {
		// Reads only the most recent dialog; with none shown, shadowOf gets null and the call
		// fails.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void captchaIsShownOnOpenAndRenewedByATap() {
		// Counted before opening, so the difference asserted below is exactly two captcha
		// requests: one on open and one after the tap.
		int asked = AppDriver.server.received().size();
		SMSLogin1 sms = openSmsLogin();
		assertNotNull(AppDriver.server.captchaCode(null));
		Bitmap first = captchaShown(sms);
		assertEquals(40, first.getHeight());

		sms.findViewById(R.id.piccode1).performClick();
		// Checked before any idling: the tap must put the 96-wide loading picture back straight
		// away.
		assertEquals(96, captchaShown(sms).getWidth());
		waitForCaptcha(sms);
		// Identity comparison: the renewed captcha must be a new Bitmap, not the first one
		// redrawn.
		assertNotSame(first, captchaShown(sms));
		assertEquals(100, captchaShown(sms).getWidth());
		List<JSONObject> requests = AppDriver.server.received();
		assertEquals(2, requests.size() - asked);
		assertTrue(requests.get(requests.size() - 1).getString("path").endsWith("/getCodeIMG"));
	}

	@Test
	public void emptyFieldsGiveDialogsAndRefusalsGiveTheirToasts() {
		SMSLogin1 sms = openSmsLogin();
		// Taken after opening, so the equality below shows that both empty-field checks sent
		// nothing.
		int sent = AppDriver.server.received().size();
		askCode(sms, "", "ABCD");
		assertEquals("手机号不能为空", latestDialogMessage());
		// Dismissed so that click's dialog check does not return early on the next press, which
		// has to wait for a toast.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		askCode(sms, PHONE, "");
		assertEquals("图片验证码不能为空", latestDialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertEquals(sent, AppDriver.server.received().size());

		// Each of the three refusals waits for its toast. The last two use the server's current
		// captcha, so only the phone number can be refused.
		askCode(sms, PHONE, "0000");
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		String captcha = AppDriver.server.captchaCode(null);
		askCode(sms, "13900000000", captcha);
		assertEquals("手机号不存在", ShadowToast.getTextOfLatestToast());
		askCode(sms, "138", captcha);
		assertEquals("手机号错误", ShadowToast.getTextOfLatestToast());
		// No refusal started SMSLogin2 or closed this screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(!sms.isFinishing());
	}

	/** The code texted to the phone logs in once; a wrong or used code is refused. */
	@Test
	public void smsCodeForTheRightCaptchaLogsInOnce() {
		SMSLogin1 sms = openSmsLogin();
		// Spaces around the phone and a lowercased captcha still succeed, and the started intent
		// carries the phone without the spaces.
		askCode(sms, " " + PHONE + " ", AppDriver.server.captchaCode(null).toLowerCase());
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SMSLogin2.class.getName(), next.getComponent().getClassName());
		assertEquals(PHONE, next.getStringExtra("phone"));
		assertTrue(sms.isFinishing());
		// Reads the code the server issued for this phone; after a successful login it must be
		// gone.
		String code = AppDriver.server.smsCode(PHONE);
		assertNotNull(code);

		Activity step2 = AppDriver.launch(next);
		int sent = AppDriver.server.received().size();
		logIn(step2, "");
		assertEquals("密码不能为空", latestDialogMessage());
		// The empty-code dialog comes from a local check, so the request count is unchanged.
		assertEquals(sent, AppDriver.server.received().size());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Chooses a code sure to differ from the issued one: 000000, or 111111 if 000000 is the
		// real code.
		logIn(step2, code.equals("000000") ? "111111" : "000000");
		assertEquals("手机验证码不正确/不存在或已经失效", ShadowToast.getTextOfLatestToast());
		// A wrong attempt leaves the issued code in place.
		assertEquals(code, AppDriver.server.smsCode(PHONE));

		logIn(step2, code);
		// Checks the login request that was sent, before waiting for the home screen.
		assertEquals("sms", AppDriver.server.lastReceived("login").getJSONObject("params").getString("grantType"));
		Activity home = AppDriver.next(3000);
		assertEquals(FragmentMainActivity.class, home.getClass());
		assertTrue(step2.isFinishing());
		assertEquals("e1", GECUtil.getEmployeeId(home));
		assertEquals("smscode", home.getSharedPreferences("loginInfo", 0).getString("loginType", ""));
		assertNotEquals("", GECUtil.getToken(home));
		// Fails if any captured log message contains the stored token.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains(GECUtil.getToken(home)));
		}
		assertNull(AppDriver.server.smsCode(PHONE));

		// Relaunches SMSLogin2 with the same intent to replay the code that was already used.
		Activity again = AppDriver.launch(next);
		logIn(again, code);
		assertEquals("手机验证码不正确/不存在或已经失效", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forgottenPasswordOpensTheWebPage() {
		login.findViewById(R.id.tv_forget_pwd).performClick();
		Activity web = AppDriver.next(2000);
		assertEquals(WebViewActivity.class, web.getClass());
		WebView view = (WebView) web.findViewById(R.id.webView_content);
		// The forgotten-password link must load exactly this URL in the WebView.
		assertEquals("https://account.example/forgetInit", shadowOf(view).getLastLoadedUrl());
	}
}
