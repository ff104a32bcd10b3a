/*
 * Exercises MyTasksActivity, the side menu's task list, together with its filter and sort popups
 * and the two picker activities the filter starts. Each test logs in through AppDriver, builds the
 * screen and waits on its loading dialog with loaded. Robolectric only records activities started
 * for a result, so pick launches each picker from the recorded intent, confirms it and feeds the
 * result back with receiveResult. shows and AppDriver.until poll until the list reaches the
 * expected ids, because the list can change after the triggering click has returned.
 */
package com.gardevik.gtxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gardevik.gtxl.activity.MyTasksActivity;
import com.gardevik.gtxl.activity.PickDataActivity;
import com.gardevik.gtxl.activity.SelectDateStartEndActivity;
import com.gardevik.gtxl.activity.TaskDetailNewActivity;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.views.WheelView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The side menu's task list (MyTasksActivity), its filters, sorts and pickers. */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest {

	/** Until the loading dialog closes, then lets the DB save finish. */
	private static void loaded() throws Exception {
		// Captures the latest dialog when called, so it must follow the action that shows the
		// loading dialog; if that dialog has already closed, the wait ends at once.
		final Dialog loading = ShadowDialog.getLatestDialog();
		AppDriver.until(() -> !loading.isShowing());
		AppDriver.idle(300);
	}

	private static Activity taskList(String userName, String employeeId) throws Exception {
		AppDriver.loginAs(userName, employeeId);
		Activity screen = Robolectric.buildActivity(MyTasksActivity.class).setup().get();
		loaded();
		return screen;
	}

	/** A finger pulling the view down by 400 pixels. */
	private static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		// Goes down at y 10, then makes 20 moves from y 30 to 410 in steps of 20, then lifts at
		// 410. Event times advance with y, so the 400-pixel gesture spans 500 ms.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 410; y += 20) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 410, 0));
	}

	private static List<String> ids(Activity screen) {
		return MyTasksTest.ids((ListView) screen.findViewById(R.id.listview_mytasks));
	}

	private static List<String> sorted(Activity screen) {
		// Sorts a copy, leaving the list returned by MyTasksTest.ids untouched.
		List<String> ids = new ArrayList<String>(ids(screen));
		Collections.sort(ids);
		return ids;
	}

	/** The filter (or sort) popup's view with the id, the popup opened by its header. */
	private static View popup(Activity screen, int header, int id) {
		PopupWindow shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Reuses the showing popup when it already contains the id, so consecutive calls do not
		// press the header again; otherwise the header press opens the popup that holds it.
		if (shown == null || !shown.isShowing() || shown.getContentView().findViewById(id) == null) {
			screen.findViewById(header).performClick();
		}
		// Read again after the possible press, so the result comes from whichever popup is now the
		// latest.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	private static String shown(Activity screen, int id) {
		return ((TextView) popup(screen, R.id.layout_filter_task, id)).getText().toString();
	}

	/** Opens the picker the filter row starts, sets the dates if given, presses its OK and hands its result back. */
	private static Activity pick(Activity screen, int row, int[]... dates) throws Exception {
		popup(screen, R.id.layout_filter_task, row).performClick();
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		Activity picker = AppDriver.launch(started.intent);
		// PickDataActivity fills its wheel later, so this waits for items; the date picker is not
		// a PickDataActivity, so the condition holds at once.
		AppDriver.until(() -> !(picker instanceof PickDataActivity) || !wheelItems(picker).isEmpty());
		if (dates.length > 0) {
			// dates[0] is the start and dates[1] the end; passing only one array would throw.
			setDates(picker, dates[0], dates[1]);
		}
		// The two picker types use different OK button ids.
		picker.findViewById(picker instanceof PickDataActivity ? R.id.tv_pick_ok : R.id.tv_pick_date_ok).performClick();
		// Hands the picker's own result code and intent back to the screen, as the system would
		// after a for-result start.
		shadowOf(screen).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return picker;
	}

	private static void filter(Activity screen) {
		popup(screen, R.id.layout_filter_task, R.id.tv_ok).performClick();
	}

	/** Waits for the list to show the tasks (in any order if so asked), then checks it. */
	private static void shows(Activity screen, boolean anyOrder, String... expected) throws Exception {
		List<String> want = Arrays.asList(expected);
		// With anyOrder the sorted ids are compared, so the expected ids must then be passed
		// already in sorted order.
		AppDriver.until(() -> want.equals(anyOrder ? sorted(screen) : ids(screen)));
		assertEquals(want, anyOrder ? sorted(screen) : ids(screen));
	}

	/** Scrolls the wheel to the item and lifts the finger, as a user picks it. */
	private static void wheelTo(Activity picker, int item) {
		WheelView wheel = (WheelView) picker.findViewById(R.id.wheelview);
		// Scrolls by item times the first row's height, which assumes equal row heights; item 2
		// with 40-pixel rows scrolls to y 80.
		wheel.scrollTo(0, item * ((ViewGroup) wheel.getChildAt(0)).getChildAt(0).getHeight());
		long t = SystemClock.uptimeMillis();
		// The ACTION_UP stands for the lifted finger. The 500 ms idle gives the wheel time to
		// settle on the item before OK is pressed.
		wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
		AppDriver.idle(500);
	}

	private static List<String> wheelItems(Activity picker) {
		ViewGroup rows = (ViewGroup) ((ViewGroup) picker.findViewById(R.id.wheelview)).getChildAt(0);
		List<String> items = new ArrayList<String>();
		// Skips OFFSET children at each end of the wheel's rows and returns only the rows between
		// them as items.
		for (int i = PickDataActivity.OFFSET; i < rows.getChildCount() - PickDataActivity.OFFSET; i++) {
			items.add(((TextView) rows.getChildAt(i)).getText().toString());
		}
		return items;
	}

	private static void setDates(Activity picker, int[] start, int[] end) {
		int[][] dates = { start, end };
		int[] pickers = { R.id.datepicker_start, R.id.datepicker_end };
		for (int i = 0; i < 2; i++) {
			// Each container's first child is the DatePicker. The month here is 1-based and
			// DatePicker's is 0-based, hence the - 1: month 9 is passed as 8.
			ViewGroup simonvt = (ViewGroup) picker.findViewById(pickers[i]);
			((DatePicker) simonvt.getChildAt(0)).updateDate(dates[i][0], dates[i][1] - 1, dates[i][2]);
		}
	}

	@Test
	public void listsMyTopLevelTasksStoresThemAndRefreshes() throws Exception {
		Activity screen = taskList("lina", "e2");
		// The online load lists only the top-level tasks, in this order, and asks without a
		// taskType param.
		assertEquals(Arrays.asList("t1", "t2", "t4", "t5"), ids(screen));
		assertFalse(AppDriver.server.lastReceived("getTasks").getJSONObject("params").containsKey("taskType"));
		ListView list = (ListView) screen.findViewById(R.id.listview_mytasks);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("土建工程量计算", ((TextView) row.findViewById(R.id.tv_task_content)).getText().toString());
		assertEquals(4, DBUtil.getMyTasks("e2").size());
		// Child tasks are stored too: t1's first child is t1b.
		assertEquals("t1b", DBUtil.queryChlidTasks("t1").get(0).getId());

		int asked = MyTasksTest.count("/getTasks");
		pull(screen.findViewById(R.id.layout_tasksList));
		loaded();
		// The pull sends exactly one more getTasks request.
		assertEquals(asked + 1, MyTasksTest.count("/getTasks"));

		MyTasksTest.offline();
		Activity stored = Robolectric.buildActivity(MyTasksActivity.class).setup().get();
		loaded();
		// Offline, the list is built from the store in a different order from the online load.
		assertEquals(Arrays.asList("t4", "t5", "t2", "t1"), ids(stored));
		pull(stored.findViewById(R.id.layout_tasksList));
		assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());

		// e5 has no tasks, so the list answers with the no-tasks toast.
		taskList("lina", "e5");
		assertEquals("无任务", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRefreshThatFindsNoTasksLeftEmptiesTheListAndTheStore() throws Exception {
		Activity screen = taskList("lina", "e2");
		com.alibaba.fastjson.JSONObject data = AppDriver.server.data();
		// put returns the previous array, which finally puts back so the server data regains its
		// tasks even if the pull fails.
		Object tasks = data.put("tasks", new com.alibaba.fastjson.JSONArray());
		try {
			pull(screen.findViewById(R.id.layout_tasksList));
			loaded();
		} finally {
			data.put("tasks", tasks);
		}
		assertEquals("无任务", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.emptyList(), ids(screen));
		// The store is emptied after the list, so the test polls for it.
		AppDriver.until(() -> DBUtil.getMyTasks("e2").isEmpty());
		assertEquals(0, DBUtil.getMyTasks("e2").size());
	}

	@Test
	public void eachFilterNarrowsTheListAndAllResetsIt() throws Exception {
		Activity screen = taskList("lina", "e2");
		// Confirms without scrolling, so the wheel's first item is the chosen one.
		Activity picker = pick(screen, R.id.layout_director);
		assertEquals(Arrays.asList("李娜", "张伟"), wheelItems(picker));
		assertEquals("李娜", shown(screen, R.id.tv_selected_director));
		filter(screen);
		shows(screen, false, "t4");

		// The reset entry clears the filter: all four tasks return and the selected-director text
		// is hidden.
		popup(screen, R.id.layout_filter_task, R.id.tv_filt_all).performClick();
		shows(screen, true, "t1", "t2", "t4", "t5");
		assertEquals(View.GONE, popup(screen, R.id.layout_filter_task, R.id.tv_selected_director).getVisibility());
		assertEquals(Arrays.asList("滨江花园二期", "科技园三号楼"), wheelItems(pick(screen, R.id.layout_company)));
		filter(screen);
		shows(screen, true, "t1", "t2", "t5");

		popup(screen, R.id.layout_filter_task, R.id.tv_filt_all).performClick();
		pick(screen, R.id.layout_plandate, new int[] { 2025, 9, 30 }, new int[] { 2025, 10, 15 });
		// The filter shows months and days unpadded.
		assertEquals("2025-9-30 2025-10-15", shown(screen, R.id.tv_plan_enddate_start) + " " + shown(screen, R.id.tv_plan_enddate_end));
		filter(screen);
		shows(screen, true, "t1", "t2");

		popup(screen, R.id.layout_filter_task, R.id.tv_filt_all).performClick();
		// Confirms the status picker without scrolling, so its first item is chosen.
		pick(screen, R.id.layout_status);
		assertEquals("编制任务", shown(screen, R.id.tv_selected_status));
		filter(screen);
		shows(screen, true, "t1", "t4");
	}

	@Test
	public void sortsByPlanDateOrAssignerAndCancelsTheSort() throws Exception {
		Activity screen = taskList("lina", "e2");
		popup(screen, R.id.layout_sort_task, R.id.tv_sort_director).performClick();
		// Sorting by assigner puts t4 first but keeps the same set of tasks.
		AppDriver.until(() -> ids(screen).get(0).equals("t4"));
		assertEquals(Arrays.asList("t1", "t2", "t4", "t5"), sorted(screen));
		assertEquals(View.VISIBLE, popup(screen, R.id.layout_sort_task, R.id.iv_signal_task_distributor).getVisibility());

		popup(screen, R.id.layout_sort_task, R.id.tv_sort_plandate).performClick();
		shows(screen, false, "t4", "t2", "t1", "t5");

		popup(screen, R.id.layout_sort_task, R.id.tv_cancel_sort).performClick();
		// Cancelling the sort gives this order, and the indicator for no sort becomes visible.
		shows(screen, false, "t4", "t5", "t2", "t1");
		assertEquals(View.VISIBLE, popup(screen, R.id.layout_sort_task, R.id.iv_signal_task_all).getVisibility());
	}

	@Test
	public void aRowOpensTheTaskDetailAndASubmittedTaskLeavesTheList() throws Exception {
		Activity screen = taskList("lina", "e2");
		ListView list = (ListView) screen.findViewById(R.id.listview_mytasks);
		// Row 1 is t2, whose detail shows the content asserted below.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MyTasksActivity.REQUEST_CODE_TASKDETAIL, started.requestCode);
		Activity detail = AppDriver.launch(started.intent);
		assertEquals(TaskDetailNewActivity.class, detail.getClass());
		assertEquals("钢筋工程量汇总", ((TextView) detail.findViewById(R.id.tv_task_content)).getText().toString());

		// A result with isSubmit true removes t2 from the list and, after a while, from the store.
		shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("isSubmit", true));
		assertEquals(Arrays.asList("t1", "t4", "t5"), ids(screen));
		AppDriver.until(() -> DBUtil.getMyTasks("e2").size() == 3);
		assertEquals(3, DBUtil.getMyTasks("e2").size());
	}

	@Test
	public void thePickersReturnTheChoiceOrNothingWhenCancelled() throws Exception {
		AppDriver.loginAs("lina", "e2");
		Activity picker = Robolectric.buildActivity(PickDataActivity.class, new Intent().putExtra("pickType", 7)).setup().get();
		assertEquals(Arrays.asList("编制任务", "汇总任务", "审核任务"), wheelItems(picker));
		// Wheel index 2 comes back as taskType 3.
		wheelTo(picker, 2);
		picker.findViewById(R.id.tv_pick_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(3, shadowOf(picker).getResultIntent().getIntExtra("taskType", 0));

		Activity dates = Robolectric.buildActivity(SelectDateStartEndActivity.class).setup().get();
		setDates(dates, new int[] { 2025, 9, 30 }, new int[] { 2025, 10, 15 });
		assertTrue(AppDriver.texts(dates).contains("开始日期:2025-9-30"));
		dates.findViewById(R.id.tv_pick_date_ok).performClick();
		Intent range = shadowOf(dates).getResultIntent();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Both bounds are parsed in the default time zone: the start is taken at 00:00:00 and the
		// end at 23:59:59, so the range covers the whole end day.
		assertEquals(format.parse("2025-09-30 00:00:00").getTime(), range.getLongExtra("startDateLong", 0));
		assertEquals(format.parse("2025-10-15 23:59:59").getTime(), range.getLongExtra("endDateLong", 0));
		assertEquals("2025-10-15", range.getStringExtra("endDate"));

		Activity cancelled = Robolectric.buildActivity(PickDataActivity.class, new Intent().putExtra("pickType", 5)).setup().get();
		cancelled.findViewById(R.id.tv_pick_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		// Cancelling leaves RESULT_CANCELED and sets no result intent.
		assertNull(shadowOf(cancelled).getResultIntent());
		Activity noDates = Robolectric.buildActivity(SelectDateStartEndActivity.class).setup().get();
		noDates.findViewById(R.id.tv_pick_date_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(noDates).getResultCode());
		assertTrue(noDates.isFinishing());
	}
}
