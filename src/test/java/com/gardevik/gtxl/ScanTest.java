/*
 * Drives the home screen's scan flow. scan clicks whichever scan button the shown page has, checks
 * the scanner request, and feeds back a SCAN_RESULT text. Texts that start with EMPOWER lead to
 * the lock-transfer view; its outcome is awaited by watching the operationLog array in
 * AppDriver.server's data grow. A text with a web login code opens ScanLoginActivity, an http
 * address opens WebViewActivity, and any other text is only toasted.
 */
package com.gardevik.gtxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.gtxl.activity.FragmentMainActivity;
import com.gardevik.gtxl.activity.ScanLoginActivity;
import com.gardevik.gtxl.activity.WebViewActivity;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Scanning from the home screen (lock transfer, web login, address or text). */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	/**
	 * Scan texts for lock transfer are this prefix plus a transfer code. For example, EMPOWER +
	 * "T100 " must send "T100", so the code is trimmed.
	 */
	private static final String EMPOWER = "https://vip.vendor.example/api/empower/";

	private static FragmentMainActivity home(String userName, String employeeId, String customerId) {
		AppDriver.loginAs(userName, employeeId);
		FragmentMainActivity home = Robolectric.buildActivity(FragmentMainActivity.class,
				new Intent().putExtra("customerId", customerId)).setup().get();
		// Lets the home page load before a test looks for its scan button.
		AppDriver.idle(1000);
		return home;
	}

	/** The scan button of the home page shown (leader's or budgeter's) starts the scanner app; its text comes back as request 105. */
	private static void scan(FragmentMainActivity home, String text) {
		// Clearing the started activities makes the read below return the scanner started by this
		// click, not an earlier screen.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		View budgeterScan = home.findViewById(R.id.imagebutton_scan);
		(budgeterScan != null ? budgeterScan : home.findViewById(R.id.layout_scan)).performClick();
		ShadowActivity.IntentForResult scanner = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(105, scanner.requestCode);
		// The scanner start is recorded both on the activity, with its request code, and on the
		// application, where its action is checked.
		assertEquals("com.google.zxing.client.android.GXLSCAN", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		shadowOf(home).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
	}

	/** The picture the transfer page shows: wait, success or failure. */
	private static int transferState(Activity home) {
		// The shadow drawable reports the resource id it was loaded from, which is compared with
		// the wait, success and failure pictures.
		return shadowOf(home.findViewById(R.id.license_status_id).getBackground()).getCreatedFromResId();
	}

	private static void waitForOperationLog(int before) {
		// Polls in steps of 100, up to 20000, until a new log entry appears, then idles 200 more
		// so the screen can show the result.
		for (int t = 0; t < 20000 && AppDriver.server.data().getJSONArray("operationLog").size() <= before; t += 100) {
			AppDriver.idle(100);
		}
		AppDriver.idle(200);
	}

	@Test
	public void lockTransferShowsTheWaitThenSuccessOrTheReason() {
		FragmentMainActivity home = home("zhangwei", "e1", "c1");
		int logs = AppDriver.server.data().getJSONArray("operationLog").size();
		scan(home, EMPOWER + "T100 ");
		while (home.findViewById(R.id.license_status_id) == null) {
			// Runs one main-looper task at a time, stopping as soon as the transfer view exists,
			// so the wait picture is checked while it still shows.
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(R.drawable.wait_accredit, transferState(home));
		waitForOperationLog(logs);
		assertEquals(R.drawable.accredit_success, transferState(home));
		JSONObject sent = AppDriver.server.lastReceived("authorizationTransfer").getJSONObject("params");
		assertEquals("T100", sent.getString("scanResult"));
		assertEquals("e1", sent.getString("employeeId"));
		assertEquals(GECUtil.getToken(home), sent.getString("token"));
		// Index logs is the first entry added by this scan.
		JSONObject log = AppDriver.server.data().getJSONArray("operationLog").getJSONObject(logs);
		assertEquals(GECConfig.LogModularOperationAuthorityFreedom, log.getString("operation"));

		// Each code is paired with the reason text it must show. T100 comes first because it has
		// just been transferred, so scanning it again is refused.
		String[][] refusals = { { "T100", "已完成转移" }, { "T300", "此锁未分配给当前VV登录用户，请联系公司管理员" },
				{ "T400", "加密锁未分配" }, { "T999", "不存在转移记录" } };
		for (String[] refusal : refusals) {
			logs = AppDriver.server.data().getJSONArray("operationLog").size();
			scan(home, EMPOWER + refusal[0]);
			waitForOperationLog(logs);
			assertEquals(R.drawable.accredit_failure, transferState(home));
			TextView reason = (TextView) home.findViewById(R.id.tv_license_hint);
			assertEquals(View.VISIBLE, reason.getVisibility());
			assertEquals(refusal[1], reason.getText().toString());
		}
		home.findViewById(R.id.ripple_authorization_transfer_back).performClick();
		AppDriver.idle(200);
		// The back button removes the transfer view.
		assertNull(home.findViewById(R.id.license_status_id));
	}

	@Test
	public void lockTransferNeedingApprovalLeavesTheToast() {
		FragmentMainActivity home = home("lina", "e5", "c2");
		// This login's home page loads later; the loop waits until the page with imagebutton_scan
		// exists before scanning.
		for (int t = 0; t < 20000 && home.findViewById(R.id.imagebutton_scan) == null; t += 100) {
			AppDriver.idle(100);
		}
		int logs = AppDriver.server.data().getJSONArray("operationLog").size();
		scan(home, EMPOWER + "T600");
		waitForOperationLog(logs);
		// A transfer that needs approval leaves only a toast and never opens the transfer view.
		// Its request goes out as the newest message, with method needApprove.
		assertEquals("授权转移申请已经提交，请耐心等待管理员审批", ShadowToast.getTextOfLatestToast());
		assertNull(home.findViewById(R.id.license_status_id));
		JSONObject asked = AppDriver.server.data().getJSONArray("messages").getJSONObject(
				AppDriver.server.data().getJSONArray("messages").size() - 1);
		assertEquals("needApprove", asked.getString("method"));
		assertEquals("g8", asked.getString("toGlobalId"));
	}

	@Test
	public void webLoginCodeOpensTheConfirmationWhichLogsIn() {
		FragmentMainActivity home = home("zhangwei", "e1", "c1");
		scan(home, "vvweb loginCode:8f14e45f");
		Activity confirm = AppDriver.next(2000);
		assertEquals(ScanLoginActivity.class, confirm.getClass());
		confirm.findViewById(R.id.btn_confirm_login).performClick();
		// Polls until the confirmation screen finishes after the confirm click.
		for (int t = 0; t < 20000 && !confirm.isFinishing(); t += 100) {
			AppDriver.idle(100);
		}
		assertTrue(confirm.isFinishing());
		JSONObject sent = AppDriver.server.lastReceived("codeLogin").getJSONObject("params");
		// The server receives the whole scanned text as the code, with the current token.
		assertEquals("vvweb loginCode:8f14e45f", sent.getString("code"));
		assertEquals(GECUtil.getToken(home), sent.getString("accessToken"));
		JSONObject kept = AppDriver.server.data().getJSONArray("webLogins").getJSONObject(
				AppDriver.server.data().getJSONArray("webLogins").size() - 1);
		// The server keeps only the part after "loginCode:", linked to the logged-in user.
		assertEquals("8f14e45f", kept.getString("loginCode"));
		assertEquals("g1", kept.getString("globalId"));

		scan(home, "vvweb loginCode:00000000");
		Activity cancelled = AppDriver.next(2000);
		// Cancel must finish the screen without recording a login, so the newest stored login must
		// not carry the cancelled code.
		cancelled.findViewById(R.id.tv_cancel_login).performClick();
		assertTrue(cancelled.isFinishing());
		assertFalse("00000000".equals(AppDriver.server.data().getJSONArray("webLogins").getJSONObject(
				AppDriver.server.data().getJSONArray("webLogins").size() - 1).getString("loginCode")));
	}

	@Test
	public void addressOpensTheWebPageAndOtherTextIsShown() {
		FragmentMainActivity home = home("zhangwei", "e1", "c1");
		scan(home, "http://www.example.com/notice");
		Activity web = AppDriver.next(2000);
		assertEquals(WebViewActivity.class, web.getClass());
		// An http address opens the web screen, which loads that address.
		assertEquals("http://www.example.com/notice", shadowOf((WebView) web.findViewById(R.id.webView_content)).getLastLoadedUrl());

		scan(home, "LK-5101-0001");
		// Other text is only toasted with a prefix; no activity is started.
		assertEquals("扫描结果：LK-5101-0001", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
