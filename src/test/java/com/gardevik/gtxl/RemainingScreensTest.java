/*
 * Starts screens directly with the intents or setters their own code reads: the notification
 * screen, the pie chart fragment, the department mode of CheckContacterProjectActivity, and the
 * executor picker. The pie test builds PersonalTask rows by reflection and taps the chart at
 * angles around its centre. The picker test empties one project's members in AppDriver.server's
 * data and puts the old value back in finally, so the data is left as found. Tests that wait on
 * the server either poll its received requests or wait for a loading dialog to close.
 */
package com.gardevik.gtxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.gtxl.activity.CheckContacterProjectActivity;
import com.gardevik.gtxl.activity.PickDataActivity;
import com.gardevik.gtxl.activity.SimpleNotificationActivity;
import com.gardevik.gtxl.fragment.PieFragment;
import com.gardevik.gtxl.model.Department;
import com.gardevik.gtxl.model.InvolvedMember;
import com.gardevik.gtxl.model.PersonalTask;
import com.gardevik.views.ChartView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Screens nothing in this version opens, started as their own code starts them. */
@RunWith(RobolectricTestRunner.class)
public class RemainingScreensTest {

	@Test
	public void simpleNotificationShowsItsExtrasAndCancelsNotificationTwo() {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting notification 2 first means the null check below proves the screen cancelled it.
		manager.notify(2, new Notification());
		Intent intent = new Intent(app, SimpleNotificationActivity.class).putExtra("title", "停电通知").putExtra("content", "周五下午停电");
		Activity screen = Robolectric.buildActivity(SimpleNotificationActivity.class, intent).setup().get();

		assertEquals("停电通知", ((TextView) screen.findViewById(R.id.tv_simple_notify_title)).getText().toString());
		assertEquals("周五下午停电", ((TextView) screen.findViewById(R.id.tv_simple_notify_content)).getText().toString());
		assertNull(shadowOf(manager).getNotification(2));
		screen.findViewById(R.id.ripple_simple_notify_back).performClick();
		AppDriver.idle(500);
		// The back button must finish the screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void pieChartLeavesOutPeopleWithNothingOpenAndCallsTheTappedOne() throws Exception {
		// The first person has 2 tasks not done and 1 in progress, 3 open in all. The second has
		// none and is left out. The third has 1 open and no phone number.
		ArrayList<PersonalTask> tasks = new ArrayList<PersonalTask>();
		tasks.add(task("王芳", "13900000003", 2, 1));
		tasks.add(task("赵强", "13900000004", 0, 0));
		tasks.add(task("刘洋", "", 1, 0));
		PieFragment pie = new PieFragment();
		pie.setData(tasks);
		// A plain FragmentActivity hosts the fragment in android.R.id.content, as no app screen is
		// used here.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pie).commitNow();
		AppDriver.idle(100);
		ChartView chart = (ChartView) host.findViewById(R.id.piechart);
		// The chart is drawn once at its own size before any tap, as it would be on screen.
		chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));

		// 王芳 holds 3 of the 4 open tasks: the slice from 10° to 280°; 刘洋 the rest.
		tap(chart, 100);
		// A tap at 100 degrees falls in the first person's slice, which dials that person's
		// number.
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("tel:13900000003", call.getData().toString());
		// A tap at 300 degrees falls in the third person's slice. The empty phone number must give
		// the no-number toast and start no activity.
		tap(chart, 300);
		assertEquals("无号码", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void departmentModeListsTheProjectsOfTheDepartmentsPeople() {
		AppDriver.loginAs("zhangwei", "e1");
		Department department = new Department();
		department.setId("d1");
		department.setName("工程部");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckContacterProjectActivity.class)
				.putExtra("isDepartment", true).putExtra("department", department);
		Activity screen = Robolectric.buildActivity(CheckContacterProjectActivity.class, intent).setup().get();
		// Polls until the department request reaches the server, then idles 500 more so the answer
		// reaches the list.
		for (int i = 0; i < 100 && AppDriver.server.lastReceived("getDepartmentProject") == null; i++) {
			AppDriver.idle(100);
		}
		AppDriver.idle(500);

		assertEquals("工程部", ((TextView) screen.findViewById(R.id.textview_view_project_title)).getText().toString());
		// In department mode the call button is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.ripple_view_project_call).getVisibility());
		assertEquals("d1", AppDriver.server.lastReceived("getDepartmentProject").getJSONObject("params").getString("departId"));
		assertTrue(((ListView) screen.findViewById(R.id.listview_personal_projectlist)).getAdapter().getCount() > 0);
	}

	@Test
	public void executorPickReturnsTheChosenProjectMember() throws Exception {
		AppDriver.loginAs("zhangwei", "e1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickDataActivity.class)
				.putExtra("pickType", PickDataActivity.TYPE_PICK_EXECUTRO).putExtra("projectId", "p1");
		Activity picker = Robolectric.buildActivity(PickDataActivity.class, intent).setup().get();
		// Waits for the member load before pressing OK; pressing earlier would find the wheel
		// still empty.
		loaded();

		picker.findViewById(R.id.tv_pick_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		InvolvedMember member = (InvolvedMember) shadowOf(picker).getResultIntent().getSerializableExtra("member");
		// OK returns RESULT_OK with the first member on the wheel under "member".
		assertEquals("张伟", member.getEmployeeName());

		// A project nobody takes part in: OK on the empty wheel picks nothing.
		com.alibaba.fastjson.JSONObject project = AppDriver.server.data().getJSONArray("projects").getJSONObject(3);
		Object members = project.put("members", new com.alibaba.fastjson.JSONArray());
		try {
			Activity none = Robolectric.buildActivity(PickDataActivity.class, new Intent(intent).putExtra("projectId", "p4")).setup().get();
			loaded();
			none.findViewById(R.id.tv_pick_ok).performClick();
			// With no members, OK must leave the result as canceled.
			assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
		} finally {
			project.put("members", members);
		}
	}

	/** Until the picker's loading dialog closes, i.e. the server has answered. */
	private static void loaded() throws Exception {
		// Takes whichever dialog was shown last, so it must be called right after the picker is
		// built, before anything else shows a dialog.
		final Dialog loading = ShadowDialog.getLatestDialog();
		AppDriver.until(() -> !loading.isShowing());
	}

	private static void tap(ChartView chart, double degrees) {
		// The point lies 10 pixels from the chart's centre at the given angle. Screen y grows
		// downward, so angles turn clockwise from the right: 90 degrees gives (centre x, centre y
		// + 10), just below the centre.
		float x = chart.getWidth() / 2f + (float) (10 * Math.cos(Math.toRadians(degrees)));
		float y = chart.getHeight() / 2f + (float) (10 * Math.sin(Math.toRadians(degrees)));
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same time and place make a tap.
		chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A row as the DB gives it: PersonalTask has no setters, ORMLite fills its fields. */
	private static PersonalTask task(String name, String phone, int notDo, int doing) throws Exception {
		PersonalTask task = new PersonalTask();
		set(task, "contacterName", name);
		set(task, "contacterPhone", phone);
		set(task, "notDo", notDo);
		set(task, "doing", doing);
		return task;
	}

	private static void set(Object target, String name, Object value) throws Exception {
		// getDeclaredField finds only fields declared on the class itself, and throws
		// NoSuchFieldException for a wrong name. Field.set unboxes the Integer values for int
		// fields.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
