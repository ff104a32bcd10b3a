/*
 * Drives the app's messaging flow under Robolectric against AppDriver's fake server. A test logs
 * in through AppDriver.loginAs, and the home screen or fetch starts NotifyService. runService then
 * runs the service until the stored notify version changes, and the test waits for the service's
 * broadcast before reading the database or opening screens. Lists are read back as text through
 * rows and row, and requests reaching the server are checked through AppDriver.server's record of
 * them. Every test runs after freshDatabase, and tests that edit the fake server's data put it
 * back so later tests see the same fixtures.
 */
package com.gardevik.gtxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.gtxl.activity.FragmentMainActivity;
import com.gardevik.gtxl.activity.NotificationDetailActivity;
import com.gardevik.gtxl.activity.NotifyListActivity;
import com.gardevik.gtxl.fragment.BudgeterHomePageFragment;
import com.gardevik.gtxl.fragment.HomePageFragment;
import com.gardevik.gtxl.model.RelationshipUserNotification;
import com.gardevik.gtxl.service.NotifyService;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.gtxl.util.GECUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Messages fetched in the background, the message list, reading, rating, confirming, approving. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MessagesTest {

	/** DBUtil keeps its helper in a static field across tests; each test starts on its own app's empty database, as after an install. */
	@Before
	public void freshDatabase() throws Exception {
		// Field.set with a null target writes the static field itself; clearing it keeps the
		// previous test's helper, bound to another application, from being reused.
		Field helper = DBUtil.class.getDeclaredField("mDBHelper");
		helper.setAccessible(true);
		helper.set(null, null);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static NotificationManager alerts() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Runs NotifyService as Android would on the intent it was started with, until its reply is handled. */
	private static void runService(Intent start) throws Exception {
		// getNextStartedService hands back whatever service was started next, so this checks that
		// it was NotifyService; a null intent or component fails here with a NullPointerException.
		assertEquals(NotifyService.class.getName(), start.getComponent().getClassName());
		// Read before the run so the wait below can tell when the service has stored the server's
		// reply: a changed notify version marks the reply as handled.
		final String version = GECUtil.getNotifyVersion(app());
		// Flags 0 and start id 1, as for a first start of the service.
		Robolectric.buildService(NotifyService.class, start).create().startCommand(0, 1);
		// The extra idle gives work queued after the version is stored time to finish before the
		// caller asserts.
		AppDriver.until(() -> !version.equals(GECUtil.getNotifyVersion(app())));
		AppDriver.idle(500);
	}

	private static int broadcasts() {
		int n = 0;
		// The recorded broadcasts accumulate over the whole test, so callers compare a count taken
		// before and after a run rather than testing for any broadcast.
		for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
			// Only the service's own news action counts; other broadcasts the app sends are
			// ignored.
			n += NotifyService.NOITIFYBROADCAST.equals(intent.getAction()) ? 1 : 0;
		}
		return n;
	}

	/** The fetch the home screen starts (GECUtil.doGetMSGFromVIP), until its news is broadcast. */
	private static void fetch() throws Exception {
		// Counted before the fetch starts, so a broadcast from an earlier run cannot satisfy the
		// wait below.
		final int before = broadcasts();
		GECUtil.doGetMSGFromVIP(app());
		// The fetch only starts the service; the shadow records the start intent, and runService
		// runs it.
		runService(shadowOf(app()).getNextStartedService());
		AppDriver.until(() -> broadcasts() > before);
	}

	private static String text(View row, int id) {
		View view = row.findViewById(id);
		// A hidden field reads as an empty string, so a row whose count is hidden compares equal
		// to "". The view found must be a TextView or the cast fails.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
	}

	/** The shown rows of a list, each as "title|subtitle|number" (message list) or the row's title (detail list). */
	private static List<String> rows(ListView list, int... ids) {
		List<String> rows = new ArrayList<String>();
		// Only rows laid out as children are read, which is why the class asks for a 2000dp-tall
		// screen: every row of these lists fits and is laid out.
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder row = new StringBuilder();
			for (int id : ids) {
				// The separator is added only once the builder holds text; title "A", subtitle "B"
				// and count "2" give "A|B|2", but an empty first field drops the separator before
				// the second.
				row.append(row.length() > 0 ? "|" : "").append(text(list.getChildAt(i), id));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	private static View row(ListView list, int id, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// The first row whose field matches is returned; when none matches, the failure lists
			// the shown values of that field.
			if (text(list.getChildAt(i), id).equals(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(text + " not in " + rows(list, id));
	}

	/** The message list screen, once loaded. */
	private static ActivityController<NotifyListActivity> messageList() throws Exception {
		// setup() runs create, start, resume and visible, so the list can lay out rows as soon as
		// the load answers.
		ActivityController<NotifyListActivity> screen = Robolectric.buildActivity(NotifyListActivity.class).setup();
		final ListView list = list(screen);
		// Waits for the first row only; callers that need an exact count wait again.
		AppDriver.until(() -> list.getChildCount() > 0);
		return screen;
	}

	private static ListView list(ActivityController<NotifyListActivity> screen) {
		return (ListView) screen.get().findViewById(R.id.listview_notifylist);
	}

	/** Taps the sender's row, as the user does (the list goes to the background); returns the sender's messages screen, once loaded. */
	private static Activity open(ActivityController<NotifyListActivity> screen, String sender) throws Exception {
		ListView list = list(screen);
		View row = row(list, R.id.textview_notifyitemtitle, sender);
		// The child index serves as the adapter position, which holds while the list shows its
		// first item at the top.
		list.performItemClick(row, list.indexOfChild(row), 0);
		// Pausing the list mirrors Android moving it to the background when the detail screen
		// starts.
		screen.pause();
		Activity detail = AppDriver.next(2000);
		// The tap must have started the detail screen for that sender.
		assertEquals(NotificationDetailActivity.class, detail.getClass());
		final ListView messages = (ListView) detail.findViewById(R.id.listnotifydetails);
		AppDriver.until(() -> messages.getChildCount() > 0);
		return detail;
	}

	private static int count(String name) {
		int n = 0;
		for (JSONObject request : AppDriver.server.received()) {
			// Matching on "/" plus the name keeps a path that merely ends in the same letters from
			// being counted.
			n += request.getString("path").endsWith("/" + name) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void homeScreenStartsTheFetchWhichSavesNewMessagesAndAlertsOnce() throws Exception {
		// The home screen's setup starts the service; it is run here rather than through fetch, so
		// the test waits for the first broadcast itself.
		AppDriver.loginAs("zhangwei", "e1");
		FragmentActivity home = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
		runService(shadowOf(app()).getNextStartedService());
		AppDriver.until(() -> broadcasts() > 0);

		JSONObject asked = AppDriver.server.lastReceived("getNotification").getJSONObject("params");
		// The three params are joined with spaces so one assertion shows all of them; the expected
		// version part is empty.
		assertEquals("c1 g1 ", asked.getString("companyId") + " " + asked.getString("globalId") + " " + asked.getString("version"));
		// Eight messages are stored and each is unread for the employee who is logged in.
		for (String id : "m1 m2 m3 m4 m5 m6 m7 m9".split(" ")) {
			assertNotNull(id, DBUtil.queryNotificationById(id));
			assertFalse(id, DBUtil.queryRelationshipUserNotificationByNotificationIdAndEmployeeId(id, "e1").isRead());
		}
		// One message addressed to another department is not stored.
		assertNull("another department's notice", DBUtil.queryNotificationById("m8"));
		// Alert id 1 carries the new-message ticker and opens the message list.
		Notification alert = shadowOf(alerts()).getNotification(1);
		assertEquals("您有新的消息", alert.tickerText.toString());
		assertEquals(NotifyListActivity.class.getName(), shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());

		// the alarm starts the service again through AlarmReciever; with the stored version nothing new comes
		shadowOf(app()).clearStartedServices();
		// Cleared so the assertion on the shadow's alerts below sees only what the second run
		// posts.
		alerts().cancelAll();
		String version = GECUtil.getNotifyVersion(app());
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// Firing the next scheduled alarm is how the app restarts the fetch; the idle lets the
		// receiver start the service before it is taken from the shadow.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		AppDriver.idle(200);
		runService(shadowOf(app()).getNextStartedService());
		// The second request carries the version saved by the first run.
		assertEquals(version, AppDriver.server.lastReceived("getNotification").getJSONObject("params").getString("version"));
		// Still eight unread, so the second run stored no duplicates.
		assertEquals(8, DBUtil.queryUnReadedNotification(app()).size());
		assertEquals(0, shadowOf(alerts()).size());
		// The broadcast count stays at 1: the second run brought no news and sent none.
		assertEquals(1, broadcasts());
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.id_content) instanceof HomePageFragment);
	}

	@Test
	public void listGroupsBySenderWithUnreadCountsAndReloadsOnTheBroadcast() throws Exception {
		AppDriver.loginAs("zhangwei", "e1");
		fetch();
		// A local that is not final stays usable in the lambdas below because it is never
		// reassigned.
		final ListView list = list(messageList());
		// Four rows, one per sender, each "sender|subject|unread count"; 8 unread messages spread
		// as 2+1+1+4.
		AppDriver.until(() -> list.getChildCount() == 4);
		// No alert remains once the message list is shown.
		assertEquals(0, shadowOf(alerts()).size());
		int[] ids = { R.id.textview_notifyitemtitle, R.id.tv_subtitle, R.id.textview_notifyitemnumber };
		assertEquals("[李娜|工作汇报|2, 系统管理员|系统升级|1, 张伟|假期安排|1, 陈静|上门工程指导预约|4]", rows(list, ids).toString());

		// A message from a sender not yet in the list, created now, so the next fetch brings
		// exactly one new message.
		JSONObject added = JSONObject.parseObject("{\"id\":\"m6-1\",\"method\":\"message\","
				+ "\"title\":\"审核意见\",\"content\":\"请补充钢筋明细。\",\"fromCompany\":\"c1\",\"fromCompanyName\":\"湖畔建设集团\","
				+ "\"fromGlobalId\":\"g3\",\"fromUserName\":\"王芳\",\"created\":" + System.currentTimeMillis() + ",\"toCompany\":\"c1\",\"department\":\"\",\"toGlobalId\":\"g1\"}");
		AppDriver.server.data().getJSONArray("messages").add(added);
		fetch();
		// The open screen reloads on the service's broadcast without being rebuilt: 4 senders plus
		// the new one give 5 rows.
		AppDriver.until(() -> list.getChildCount() == 5);
		// The new message is the newest, so its sender takes the first row.
		assertEquals("王芳|审核意见|1", rows(list, ids).get(0));
		// Removed so later tests get the fixture's messages only.
		AppDriver.server.data().getJSONArray("messages").remove(added);
	}

	@Test
	public void aBroadcastDuringTheLoadLeavesNoLoadingDialog() throws Exception {
		AppDriver.loginAs("zhangwei", "e1");
		fetch();
		// the news arrives while the screen's first load is still running
		ActivityController<NotifyListActivity> screen = Robolectric.buildActivity(NotifyListActivity.class).create();
		// The broadcast is handed straight to a receiver instance of the screen's inner class, as
		// if it came during that load.
		screen.get().new NotifyListNotifyReciever().onReceive(app(), new Intent(NotifyListActivity.NOITIFYBROADCAST));
		screen.start().resume().visible();
		final ListView list = list(screen);
		AppDriver.until(() -> list.getChildCount() == 4);
		AppDriver.idle(500);
		// Any dialog the screen showed must be closed once both loads are done.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void openingASenderMarksTheirMessagesRead() throws Exception {
		AppDriver.loginAs("zhangwei", "e1");
		fetch();
		ActivityController<NotifyListActivity> screen = messageList();
		Activity detail = open(screen, "陈静");
		// The detail screen is opened with the sender's global id.
		assertEquals("g90", detail.getIntent().getStringExtra("senderId"));
		ListView messages = (ListView) detail.findViewById(R.id.listnotifydetails);
		assertEquals("[上门工程指导预约, 疑难问题专家会诊预约, 算量工作室预约, 培训服务评价]",
				rows(messages, R.id.textview_projectdetailtitle).toString());
		TextView title = (TextView) messages.getChildAt(0).findViewById(R.id.textview_projectdetailtitle);
		// Kept to prove below that the read colour differs from the colour shown while the
		// messages were unread.
		int unreadColor = title.getCurrentTextColor();
		// Opening the sender marks their messages read in the database, which may finish after the
		// screen shows.
		AppDriver.until(() -> DBUtil.queryUnreadedNotificationBySenderId("g90", app()).isEmpty());
		// 8 unread before, minus this sender's 4, leaves 4.
		assertEquals(4, DBUtil.queryUnReadedNotification(app()).size());

		// back on the list the sender shows no count; opened again, the messages show read
		detail.finish();
		// Resuming the list shows the database's new counts; a count of 0 is hidden and reads as
		// "".
		screen.resume();
		assertEquals("", text(row(list(screen), R.id.textview_notifyitemtitle, "陈静"), R.id.textview_notifyitemnumber));
		messages = (ListView) open(screen, "陈静").findViewById(R.id.listnotifydetails);
		title = (TextView) messages.getChildAt(0).findViewById(R.id.textview_projectdetailtitle);
		// Opened again, the first title is drawn in the read colour.
		assertEquals(detail.getResources().getColor(R.color.notifydetail_readedtextcolor), title.getCurrentTextColor());
		assertTrue(unreadColor != title.getCurrentTextColor());
	}

	@Test
	public void ratingATrainingNeedsAChoiceThenSendsIt() throws Exception {
		AppDriver.loginAs("zhangwei", "e1");
		fetch();
		ListView messages = (ListView) open(messageList(), "陈静").findViewById(R.id.listnotifydetails);
		// The training rating row's action button reads as "rate".
		View button = row(messages, R.id.textview_projectdetailtitle, "培训服务评价").findViewById(R.id.tv_feedback);
		assertEquals("评价", ((TextView) button).getText().toString());
		button.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Counted before the first send so the next check proves no request left the app.
		int sent = count("serviceFeedBack");
		// Sending with no choice only shows a toast and leaves the request count unchanged.
		dialog.findViewById(R.id.tv_send).performClick();
		assertEquals("请选择您的评价", ShadowToast.getTextOfLatestToast());
		assertEquals(sent, count("serviceFeedBack"));

		((RadioButton) dialog.findViewById(R.id.radiobutton_2)).setChecked(true);
		((EditText) dialog.findViewById(R.id.tv_text_feedback)).setText("讲解清楚");
		dialog.findViewById(R.id.tv_send).performClick();
		AppDriver.until(() -> "反馈提交成功，非常感谢".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject rating = AppDriver.server.lastReceived("serviceFeedBack").getJSONObject("params");
		// The record id, the chosen option's value 2 and the comment are joined into one string to
		// check in one assertion.
		assertEquals("T20250301 2 讲解清楚", rating.getString("recordId") + " " + rating.getString("evaluation") + " " + rating.getString("comments"));
		assertFalse(dialog.isShowing());
		// After a successful send the button takes the btn_bg1 background, and the dialog has
		// closed.
		assertEquals(R.drawable.btn_bg1, shadowOf(button.getBackground()).getCreatedFromResId());
		// The message is marked evaluated in the database, possibly after the toast.
		AppDriver.until(() -> DBUtil.queryNotificationById("m1").isEvaluate());
		assertTrue(DBUtil.queryNotificationById("m1").isEvaluate());
	}

	@Test
	public void confirmingAServiceAppointmentNeedsADateThenAnswersTheCustomer() throws Exception {
		AppDriver.loginAs("zhangwei", "e1");
		// The third fixture message; its content fields are separated by "*||*", and here the
		// fifth field is left empty.
		JSONObject noDetails = AppDriver.server.data().getJSONArray("messages").getJSONObject(2);
		String content = noDetails.getString("content");
		noDetails.put("content", "赵敏*||*13912345679*||*城东教育局*||*东环路12号*||*");
		fetch();
		// Restored right after the fetch stored the edited copy, so only this test's database sees
		// it.
		noDetails.put("content", content);
		ListView messages = (ListView) open(messageList(), "陈静").findViewById(R.id.listnotifydetails);
		// An empty fifth field gives a description ending in an empty details line.
		assertEquals("服务类型:疑难问题专家会诊 \n姓名:赵敏\n手机:13912345679\n单位:城东教育局\n地址:东环路12号\n详情:",
				text(row(messages, R.id.textview_projectdetailtitle, "疑难问题专家会诊预约"), R.id.notifydetail_description));
		View row = row(messages, R.id.textview_projectdetailtitle, "算量工作室预约");
		assertEquals("服务类型:算量工作室\n姓名:王磊\n手机:13912345678\n单位:滨江置业有限公司\n地址:江滨路88号\n详情:二期地下室钢筋算量",
				text(row, R.id.notifydetail_description));
		row.findViewById(R.id.tv_feedback).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		int sent = count("sendMSG");
		// Confirming with no date only shows a toast; no sendMSG request is made.
		dialog.findViewById(R.id.tv_confirm_send).performClick();
		assertEquals("请您确定服务日期", ShadowToast.getTextOfLatestToast());
		assertEquals(sent, count("sendMSG"));

		dialog.findViewById(R.id.tv_expect_time).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// Accepting the picker's default keeps the test independent of which date is chosen.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle(100);
		String date = ((TextView) dialog.findViewById(R.id.tv_expect_time)).getText().toString();
		// The dialog shows the picked date as year-month-day and hours:minutes.
		assertTrue(date, date.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		((EditText) dialog.findViewById(R.id.et_expect_word)).setText("请备好图纸");
		dialog.findViewById(R.id.tv_confirm_send).performClick();
		AppDriver.until(() -> "发送确认成功！".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject answer = AppDriver.server.lastReceived("sendMSG").getJSONObject("params");
		// The reply goes from the logged-in user's company and id to the service sender, with
		// fields joined to check in one assertion.
		assertEquals("c1 g1 -> svc g90 对您预约服务的确认 湖畔建设集团 张伟", answer.getString("fromCompany") + " " + answer.getString("fromGlobalId")
				+ " -> " + answer.getString("toCompany") + " " + answer.getString("toGlobalId") + " " + answer.getString("title")
				+ " " + answer.getString("fromCompanyName") + " " + answer.getString("fromUserName"));
		assertTrue(answer.getString("content"), answer.getString("content").endsWith(
				"提出的，详情为 “二期地下室钢筋算量 ”的预约单已被确认。\n预计服务时间为:" + date + "。\n备注信息:请备好图纸"));
		assertFalse(dialog.isShowing());
		// The appointment message is marked evaluated once the reply is sent.
		AppDriver.until(() -> DBUtil.queryNotificationById("m2").isEvaluate());
		assertTrue(DBUtil.queryNotificationById("m2").isEvaluate());
	}

	@Test
	public void approvingALockTransferSendsTheResultToTheAsker() throws Exception {
		AppDriver.loginAs("zhangwei", "e1");
		// The second transfer and key are changed in place by the server during the test, so a
		// copy of the key is kept for restoring it.
		JSONObject transfer = AppDriver.server.data().getJSONArray("transfers").getJSONObject(1), key = AppDriver.server.data().getJSONArray("keys").getJSONObject(1);
		JSONObject keyBefore = (JSONObject) key.clone();
		assertEquals("T200 needApprove", transfer.getString("code") + " " + transfer.getString("state"));
		// a newer request of the same sender, for another lock, is shown beside it and refused
		JSONObject otherKey = JSONObject.parseObject("{keyEntityId:'k6',keyFullNumber:'LK-5101-0006',employeeId:'e2',bindHostname:''}");
		JSONObject otherTransfer = JSONObject.parseObject("{code:'T700',keyEntityId:'k6',hostname:'COST-PC-09',ip:'203.0.113.28',state:'needApprove'}");
		JSONObject ask = AppDriver.server.data().getJSONArray("messages").getJSONObject(4);
		assertEquals("m5 needApprove", ask.getString("id") + " " + ask.getString("method"));
		// A copy of the fifth message, one second newer, whose content names the new lock, host
		// and IP.
		JSONObject otherAsk = ((JSONObject) ask.clone()).fluentPut("id", "m70").fluentPut("created", ask.getLongValue("created") + 1000)
				.fluentPut("content", new JSONObject().fluentPut("bindHostname", "COST-PC-09").fluentPut("bindInternetIp", "203.0.113.28")
						.fluentPut("keyFullNumber", "LK-5101-0006").fluentPut("keyEntityId", "k6").toJSONString());
		AppDriver.server.data().getJSONArray("keys").add(otherKey);
		AppDriver.server.data().getJSONArray("transfers").add(otherTransfer);
		AppDriver.server.data().getJSONArray("messages").add(otherAsk);
		fetch();
		// Removed once the fetch has stored it; the app shows it from its database from here on.
		AppDriver.server.data().getJSONArray("messages").remove(otherAsk);
		ListView messages = (ListView) open(messageList(), "李娜").findViewById(R.id.listnotifydetails);
		// The row is found by its description and its approval button opened.
		row(messages, R.id.notifydetail_description, "主机名称：COST-PC-09\nIp地址：203.0.113.28\n加密锁号：LK-5101-0006").findViewById(R.id.tv_feedback).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.approve_reject).performClick();
		AppDriver.until(() -> "审批成功！".equals(ShadowToast.getTextOfLatestToast()));
		// A reject posts to transferApprove with 0 and the lock's key id; the agree below posts
		// with 1.
		assertNotNull(AppDriver.server.lastReceived("transferApprove/0/k6"));
		// Only the rejected request changes; the first request still waits.
		assertEquals("rejected needApprove", otherTransfer.getString("state") + " " + transfer.getString("state"));
		AppDriver.server.data().getJSONArray("keys").remove(otherKey);
		AppDriver.server.data().getJSONArray("transfers").remove(otherTransfer);
		// Reset so the next wait sees only the approval's own toast, not the one left from the
		// reject.
		ShadowToast.reset();

		View row = row(messages, R.id.notifydetail_description, "主机名称：COST-PC-07\nIp地址：203.0.113.25\n加密锁号：LK-5101-0002");
		View button = row.findViewById(R.id.tv_feedback);
		button.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.approve_agree).performClick();
		AppDriver.until(() -> "审批成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(AppDriver.server.lastReceived("transferApprove/1/k2"));
		// Agreeing moves the transfer to transfered and binds the key to the request's host.
		assertEquals("transfered COST-PC-07", transfer.getString("state") + " " + key.getString("bindHostname"));
		// The result is sent as a message to the asker's global id with the host, IP, lock number
		// and the verdict.
		JSONObject result = AppDriver.server.lastReceived("sendMSG").getJSONObject("params");
		assertEquals("g2 授权转移审批结果 主机名称：COST-PC-07\nIp地址：203.0.113.25\n加密锁号：LK-5101-0002\n审批结果：同意",
				result.getString("toGlobalId") + " " + result.getString("title") + " " + result.getString("content"));
		// The approval button stops responding once the request is decided.
		assertFalse(button.isClickable());

		// the asker's next fetch brings the result
		AppDriver.loginAs("lina", "e2");
		fetch();
		List<RelationshipUserNotification> fromLeader = DBUtil.queryOrderedRelationshipUserNotificationBySenderId("g1", app());
		// The newest message from the approver comes first in the ordered query and is the result.
		assertEquals("授权转移审批结果", fromLeader.get(0).getTitle());
		// a user who cannot view projects is taken to the home screen by the alert
		Notification alert = shadowOf(alerts()).getNotification(1);
		assertEquals(FragmentMainActivity.class.getName(), shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
		// the replacement's data outlives the test: the request waits again
		transfer.put("state", "needApprove");
		key.putAll(keyBefore);
	}

	@Test
	public void userWithoutProjectsGetsTheBudgeterHomePageWithTheMessages() throws Exception {
		AppDriver.loginAs("lina", "e5");
		final FragmentActivity home = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
		// This user gets the budgeter page instead of the project home page, which may appear
		// after setup returns.
		AppDriver.until(() -> home.getSupportFragmentManager().findFragmentById(R.id.id_content) instanceof BudgeterHomePageFragment);
		assertFalse(GECUtil.canViewProject(app()));
		Fragment page = home.getSupportFragmentManager().findFragmentById(R.id.id_content);
		// The home screen started the fetch; its result fills the page's own message list.
		runService(shadowOf(app()).getNextStartedService());
		final ListView list = (ListView) page.getView().findViewById(R.id.listview_notifies);
		// Two senders, one unread message each.
		AppDriver.until(() -> list.getChildCount() == 2);
		assertEquals("[周敏|欢迎|1, 系统管理员|系统升级|1]",
				rows(list, R.id.textview_notifyitemtitle, R.id.tv_subtitle, R.id.textview_notifyitemnumber).toString());
	}
}
