/*
 * Exercises the profile, settings, feedback and service-secretary pages, each opened through
 * CommonFragmentActivity with a "type" extra, along with the home screen's head photo and the
 * caller window of PhoneListenService. Every test starts with AppDriver logging a user in. Pages
 * load from the replacement server, so the helpers run the looper in 100 ms steps until a text,
 * toast, dialog or image appears, for at most 20000 ms of looper time. updateCheckFromSettings
 * changes the fixture's newest version and puts it back in a finally block. leaveBeforeTheAnswer
 * holds the server's monitor so that a page can be closed before its reply is handled.
 */
package com.gardevik.gtxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.gtxl.activity.ChoosePhotoActivity;
import com.gardevik.gtxl.activity.CommonFragmentActivity;
import com.gardevik.gtxl.activity.FragmentMainActivity;
import com.gardevik.gtxl.activity.LoginActivity;
import com.gardevik.gtxl.model.Contacter;
import com.gardevik.gtxl.service.PhoneListenService;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.widget.DesktopLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The "me" part: profile and head photo, settings, feedback, the service secretary. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {

	/**
	 * Context for preferences, system services and started-activity checks; it is taken afresh for
	 * each test.
	 */
	private Application app;

	@Before
	public void logIn() {
		AppDriver.loginAs("zhangwei", "e1");
		app = RuntimeEnvironment.getApplication();
	}

	/** CommonFragmentActivity as the side menu starts it, with the page's "type". */
	private static Activity page(String type) {
		// Started the way the side menu starts a page, then idled for 1000 ms so that its first
		// load can answer.
		Activity page = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), CommonFragmentActivity.class).putExtra("type", type));
		AppDriver.idle(1000);
		return page;
	}

	private static ActivityController<FragmentMainActivity> home() {
		// Uses the same extras as a login that reaches home for company c1.
		ActivityController<FragmentMainActivity> home = Robolectric.buildActivity(FragmentMainActivity.class,
				new Intent().putExtra("customerId", "c1").putExtra("viewProject", true)).setup();
		AppDriver.idle(1000);
		return home;
	}

	/** Runs the looper until the text view shows something (bounded), for screens that load it from the server. */
	private static String loaded(Activity activity, int id) {
		// t counts looper milliseconds, so there are at most 200 rounds. The text is returned even
		// if still empty, and the caller's assertion then reports it.
		for (int t = 0; t < 20000 && text(activity, id).isEmpty(); t += 100) {
			AppDriver.idle(100);
		}
		return text(activity, id);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the looper until a toast shows (bounded), after the click that sent a request; gives its text. */
	private static String toastAfterClick(View view) {
		// The reset keeps a toast from an earlier step from being taken as this click's answer.
		ShadowToast.reset();
		view.performClick();
		for (int t = 0; t < 20000 && ShadowToast.getTextOfLatestToast() == null; t += 100) {
			AppDriver.idle(100);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private static int resourceOf(Drawable drawable) {
		// The resource id a drawable was created from, which tells the placeholder apart from a
		// loaded image and the on icon from the off icon.
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static Bitmap bitmapOf(Activity activity, int id) {
		// Throws ClassCastException if the view shows something other than a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
	}

	@Test
	public void profileShowsMyDataAndAvatar() {
		Activity me = page("myinfo");
		assertEquals("个人信息", text(me, R.id.commonfragmentactivity_title));
		assertEquals("张伟", text(me, R.id.personalinfo_name));
		assertEquals("项目经理", text(me, R.id.personalinfo_job));
		assertEquals("工程部", text(me, R.id.personalinfo_department));
		assertEquals("湖畔建设集团", text(me, R.id.personalinfo_company));
		assertEquals("13800000001", text(me, R.id.personalinfo_phone));
		assertEquals("LK-5101-0001", text(me, R.id.personalinfo_lock));
		// The lock row shows because this user has a key code.
		assertEquals(View.VISIBLE, me.findViewById(R.id.area_personalinfo_lock).getVisibility());
		ImageView avatar = (ImageView) me.findViewById(R.id.personalinfo_head);
		// Waits while the placeholder is shown; any other drawable means the avatar was replaced.
		for (int t = 0; t < 20000 && resourceOf(avatar.getDrawable()) == R.drawable.lxicon50x50; t += 100) {
			AppDriver.idle(100);
		}
		assertNotEquals(R.drawable.lxicon50x50, resourceOf(avatar.getDrawable()));
	}

	/** Offline the head photo choice is refused; online a built-in photo is uploaded, shown, and the side menu follows. */
	@Test
	public void builtInPhotoIsUploadedAndShownHereAndInTheSideMenu() {
		ActivityController<FragmentMainActivity> homeController = home();
		FragmentMainActivity home = homeController.get();
		// The side menu photo opens the profile. The intent is taken and launched by hand, with
		// home paused and stopped as it would be behind it.
		home.findViewById(R.id.myheadphoto).performClick();
		Intent toMe = shadowOf(app).getNextStartedActivity();
		homeController.pause().stop();
		Activity me = AppDriver.launch(toMe);
		AppDriver.idle(500);

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored after the offline step.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		me.findViewById(R.id.personalinfo_head).performClick();
		// Offline, choosing cell 3 gives the no-network toast and the chooser closes with
		// RESULT_CANCELED.
		Activity choose = pickPhoto(3);
		assertEquals("当前网络未连接，头像未能同步到服务器，请检查网络后再试", ShadowToast.getTextOfLatestToast());
		assertTrue(choose.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(choose).getResultCode());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		me.findViewById(R.id.personalinfo_head).performClick();
		// peek leaves the intent queued so that pickPhoto can still take it, and toChoose is kept
		// to hand the result back.
		Intent toChoose = shadowOf(app).peekNextStartedActivity();
		choose = pickPhoto(3);
		// The result is the cell index plus one, so cell 3 gives 4.
		assertEquals(4, shadowOf(choose).getResultIntent().getIntExtra("selected", 0));
		shadowOf(me).receiveResult(toChoose, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
		// Waits until a head photo id is stored and the server has served a request for that id,
		// which means the new photo was fetched.
		for (int t = 0; t < 20000 && (GECUtil.getHeadPhotoId().isEmpty() || AppDriver.server.lastReceived(GECUtil.getHeadPhotoId()) == null); t += 100) {
			AppDriver.idle(100);
		}
		AppDriver.idle(300);

		File local = new File(Environment.getExternalStorageDirectory(), "vv/files/localhead.png");
		JSONObject upload = AppDriver.server.lastReceived("uploadHead");
		assertEquals("e1", upload.getJSONObject("params").getString("employeeId"));
		// The uploaded file's size equals the local file's size, so the saved local copy is what
		// was sent.
		assertEquals(local.length(), upload.getJSONObject("files").getLongValue("head"));
		String headId = GECUtil.getHeadPhotoId();
		// The server now holds the new id as the employee's photo.
		assertEquals(headId, AppDriver.server.data().getJSONArray("employees").getJSONObject(0).getString("photoUrl"));
		assertFalse(app.getSharedPreferences("userInfo", 0).getBoolean("useDefaultPhoto", true));
		assertNotNull(AppDriver.server.lastReceived(headId));
		Bitmap shown = bitmapOf(me, R.id.personalinfo_head);

		me.findViewById(R.id.commonfragmentactivity_back).performClick();
		assertTrue(me.isFinishing());
		// Restart, then the result, then resume: the order in which a returning activity gets
		// onActivityResult before onResume.
		homeController.restart();
		shadowOf(home).receiveResult(toMe, shadowOf(me).getResultCode(), null);
		homeController.resume();
		// sameAs compares pixels, so the side menu must show the same image as the profile.
		for (int t = 0; t < 20000 && !bitmapOf(home, R.id.myheadphoto).sameAs(shown); t += 100) {
			AppDriver.idle(100);
		}
		assertTrue(bitmapOf(home, R.id.myheadphoto).sameAs(shown));
	}

	/** The head photo choice on a short screen, where the grid does not fit: the tapped photo is chosen. */
	@Test
	@Config(qualifiers = "h200dp")
	public void photoGridLargerThanTheScreenTakesTheTap() {
		Activity choose = AppDriver.launch(new Intent(app, ChoosePhotoActivity.class));
		GridView grid = (GridView) choose.findViewById(R.id.gridview_photos);
		assertTrue(grid.getChildCount() < grid.getCount());
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		// Cell 1 gives a selected value of 2.
		assertEquals(2, shadowOf(choose).getResultIntent().getIntExtra("selected", 0));
	}

	/** A turned profile page shows one page. */
	@Test
	public void turnedProfileShowsOnePage() {
		Activity me = Robolectric.buildActivity(CommonFragmentActivity.class,
				new Intent(app, CommonFragmentActivity.class).putExtra("type", "myinfo")).setup().recreate().get();
		AppDriver.idle(500);
		assertEquals(1, ((ViewGroup) me.findViewById(R.id.fragment_contents)).getChildCount());
	}

	/** Opens the photo grid the profile started and taps the cell. */
	private static Activity pickPhoto(int cell) {
		// Takes the chooser the profile started and idles so the grid is laid out before
		// getChildAt.
		Activity choose = AppDriver.next(2000);
		assertEquals(ChoosePhotoActivity.class, choose.getClass());
		AppDriver.idle(300);
		GridView grid = (GridView) choose.findViewById(R.id.gridview_photos);
		grid.performItemClick(grid.getChildAt(cell), cell, cell);
		return choose;
	}

	/** The switch turns the caller display of the phone-listen service on and off. */
	@Test
	public void showWhileDiallingSwitchGovernsTheIncomingCallDisplay() throws Exception {
		// The contact is saved to the local database so that the service can match an incoming
		// number to it.
		Contacter lina = new Contacter();
		lina.setId("e2");
		lina.setName("李娜");
		lina.setJob("造价工程师");
		lina.setPhone("13800000002");
		DBUtil.saveOrUpdateContacter(lina);
		// The service intent is taken from the started queue and run through create and
		// startCommand, so the service registers for call state.
		GECUtil.startPhoneListenSevice(app);
		PhoneListenService service = Robolectric.buildService(PhoneListenService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);

		Activity settings = page("setting");
		ImageView toggle = (ImageView) settings.findViewById(R.id.imagebutton_showwhencall);
		// The switch starts in the on position.
		assertEquals(R.drawable.dakai, resourceOf(toggle.getDrawable()));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000002");
		// A ringing call from a saved number shows name and job separated by two spaces. Idle
		// removes the window, and an unknown number shows none.
		assertEquals("李娜  造价工程师", callerShown());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		assertEquals(null, callerShown());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13900000000");
		assertEquals(null, callerShown());

		toggle.performClick();
		// Off: the off icon, the stored flag false, and no window on ringing.
		assertEquals(R.drawable.guanbi, resourceOf(toggle.getDrawable()));
		assertFalse(GECUtil.getShowCall(app));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000002");
		assertEquals(null, callerShown());

		toggle.performClick();
		assertTrue(GECUtil.getShowCall(app));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000002");
		assertEquals("李娜  造价工程师", callerShown());
		// Ends idle so that no caller window is left open.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
	}

	/** The text of the caller window the service has on screen, or null. */
	private String callerShown() {
		// Looks through the window manager's views for a DesktopLayout and reads its second
		// child's text.
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		for (View view : windows.getViews()) {
			if (view instanceof DesktopLayout) {
				return ((TextView) ((DesktopLayout) view).getChildAt(1)).getText().toString();
			}
		}
		return null;
	}

	/** A newer version on the platform gives the dialog and the red label, a second check its newer answer; the same version the toast. */
	@Test
	public void updateCheckFromSettings() throws Exception {
		// The fixture's app object; changes to it take effect on the server's next answer.
		JSONObject version = AppDriver.server.data().getJSONObject("app");
		Activity settings = page("setting");
		assertEquals("版本号：1.0", text(settings, R.id.tv_version));
		assertEquals("已是最新版本", text(settings, R.id.textview_ifisnewst));
		settings.findViewById(R.id.textview_ifisnewst).performClick();
		// Waits up to 20000 ms of looper time for the update dialog.
		for (int t = 0; t < 20000 && ShadowDialog.getLatestDialog() == null; t += 100) {
			AppDriver.idle(100);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("1.1", ((TextView) dialog.findViewById(R.id.tv_version_code)).getText().toString());
		// A freshly opened settings page shows the new-version label.
		assertEquals("发现新版本！", text(page("setting"), R.id.textview_ifisnewst));

		String newest = version.getString("newVersion");
		// The same dialog object is shown again on the next check, so isShowing can be awaited on
		// it.
		dialog.cancel();
		version.put("newVersion", "1.2");
		try {
			settings.findViewById(R.id.textview_ifisnewst).performClick();
			AppDriver.until(dialog::isShowing);
			assertEquals("1.2", ((TextView) dialog.findViewById(R.id.tv_version_code)).getText().toString());
			// With the platform back at the installed 1.0, the check gives the up-to-date toast
			// and no dialog.
			version.put("newVersion", "1.0");
			assertEquals("已是最新版本", toastAfterClick(settings.findViewById(R.id.textview_ifisnewst)));
		} finally {
			// Put back even if an assertion fails.
			version.put("newVersion", newest);
		}
	}

	@Test
	public void logoutClearsTheUserAndClosesEveryScreen() {
		FragmentMainActivity home = home().get();
		Activity settings = page("setting");
		// Clearing the queue makes the next started activity the one opened by logout.
		shadowOf(app).clearNextStartedActivities();
		settings.findViewById(R.id.textview_logout).performClick();
		// Logout empties userInfo and token, finishes both open screens and starts the login
		// screen.
		assertTrue(app.getSharedPreferences("userInfo", 0).getAll().isEmpty());
		assertTrue(app.getSharedPreferences("token", 0).getAll().isEmpty());
		assertTrue(home.isFinishing());
		assertTrue(settings.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** Mood feedback, then the service line. */
	@Test
	public void moodFeedbackIsSentAndTheServiceLineCalled() {
		Activity feedback = page("feedback");
		assertEquals("反馈成功，非常感谢您的建议！", toastAfterClick(feedback.findViewById(R.id.feedback_crazy)));
		JSONObject sent = AppDriver.server.lastReceived("usersuggestion").getJSONObject("params");
		// The content is the app version, a colon and the mood's name, and the module id is 5.
		assertEquals("1.0: expresstion_crazy", sent.getString("content"));
		assertEquals("e1", sent.getString("employeeId"));
		assertEquals("5", sent.getString("moduleId"));
		JSONArray kept = AppDriver.server.data().getJSONArray("feedbacks");
		// The server kept the feedback as its last entry.
		assertEquals("1.0: expresstion_crazy", kept.getJSONObject(kept.size() - 1).getString("content"));

		feedback.findViewById(R.id.feedback_call).performClick();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The feedback page dials the service line directly.
		assertEquals("tel:13000000000", call.getDataString());
	}

	/** The secretary, one flower, then the weekly limit. */
	@Test
	public void secretaryTakesOneFlowerAWeek() {
		Activity service = page("service");
		// Waits for the secretary's details to load.
		assertEquals("陈静", loaded(service, R.id.personalinfo_name));
		assertEquals("4001000001", text(service, R.id.personalinfo_phone));
		assertEquals(View.VISIBLE, service.findViewById(R.id.frame_sendflower).getVisibility());
		assertEquals(View.VISIBLE, service.findViewById(R.id.tv_jia1).getVisibility());
		int flowers = Integer.parseInt(text(service, R.id.flower_numbers));

		String thanks = toastAfterClick(service.findViewById(R.id.ripple_send_flower));
		JSONArray kept = AppDriver.server.data().getJSONArray("flowers");
		// The next allowed day is the last flower's time plus 7 × 24 × 3600 × 1000 = 604800000 ms,
		// formatted as a day in the default time zone.
		long next = kept.getJSONObject(kept.size() - 1).getLongValue("time") + 7L * 24 * 3600 * 1000;
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(next));
		assertEquals("收到您的鲜花啦，谢谢噢！祝您开心快乐每一天！。下次可以送花的时间是在" + day + "以后", thanks);
		// The count goes up by one and the plus-one label is hidden.
		assertEquals(String.valueOf(flowers + 1), text(service, R.id.flower_numbers));
		assertEquals(View.INVISIBLE, service.findViewById(R.id.tv_jia1).getVisibility());

		// A second flower within the week is refused with the same day in the message, and no
		// record is added.
		assertEquals("亲，最近一周内已经收到过您的鲜花啦，改天再送吧，谢谢!您下次可送花的时间是在" + day + "以后",
				toastAfterClick(service.findViewById(R.id.ripple_send_flower)));
		assertEquals(kept.size(), AppDriver.server.data().getJSONArray("flowers").size());
		// A reopened page reads the stored count from the server.
		Activity again = page("service");
		loaded(again, R.id.personalinfo_name);
		assertEquals(String.valueOf(flowers + 1), text(again, R.id.flower_numbers));
	}

	/** Holds the server's answers while the page opens, the step is taken and the page is closed; then lets them come. */
	private static void leaveBeforeTheAnswer(String type, Consumer<Activity> step) throws Exception {
		// The count is taken first, so the wait below ends only on a new request.
		int asked = AppDriver.server.received().size();
		// With the monitor held, the page is built, the step is taken, 300 ms pass and the page is
		// destroyed. Only after the lock is released is the recorded request awaited and its reply
		// handled. The test passes if nothing throws.
		synchronized (AppDriver.server) {
			ActivityController<CommonFragmentActivity> page = Robolectric.buildActivity(CommonFragmentActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), CommonFragmentActivity.class).putExtra("type", type)).setup();
			step.accept(page.get());
			Thread.sleep(300);
			page.pause().stop().destroy();
		}
		AppDriver.until(() -> AppDriver.server.received().size() > asked);
		AppDriver.idle(1000);
	}

	/** Feedback, update check, head upload and the secretary's page, each left before its answer came. */
	@Test
	public void pagesLeftBeforeTheirAnswerTakeItQuietly() throws Exception {
		leaveBeforeTheAnswer("feedback", page -> page.findViewById(R.id.feedback_nice).performClick());
		leaveBeforeTheAnswer("setting", page -> page.findViewById(R.id.textview_ifisnewst).performClick());
		leaveBeforeTheAnswer("myinfo", page -> {
			page.findViewById(R.id.personalinfo_head).performClick();
			shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("selected", 3));
		});
		// The upload still updated the server, and the stored id matches it after the page was
		// gone.
		assertEquals(AppDriver.server.data().getJSONArray("employees").getJSONObject(0).getString("photoUrl"), GECUtil.getHeadPhotoId());
		// The secretary page gets the expired-session answer after it has been destroyed.
		GECUtil.storeToken("expired", app);
		leaveBeforeTheAnswer("service", page -> { });
	}

	@Test
	public void secretaryWithoutIntervalHidesTheSendArea() {
		// A user whose secretary has no sending interval; the send area is hidden entirely.
		AppDriver.loginAs("lina", "e5");
		Activity service = page("service");
		assertEquals("孙悦", loaded(service, R.id.personalinfo_name));
		assertEquals(View.GONE, service.findViewById(R.id.frame_sendflower).getVisibility());
		assertEquals(View.GONE, service.findViewById(R.id.ripple_send_flower).getVisibility());
	}
}
