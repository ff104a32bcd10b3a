/*
 * Exercises the task screens under Robolectric against AppDriver's fake server. myTasks logs in
 * and opens MyTasksNewActivity, loaded waits for a screen's swipe spinner to stop as the sign that
 * its load has answered, and ids reads task ids from a list's adapter. Category tabs, pull-down
 * refresh, offline mode, results returned from the task detail screen, the sub-task screen and the
 * search screen are each driven by clicks. count tells how many requests reached the server, and
 * the tests compare counts taken before and after an action.
 */
package com.gardevik.gtxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.gtxl.activity.ChildTasksActivity;
import com.gardevik.gtxl.activity.MyTasksNewActivity;
import com.gardevik.gtxl.activity.SearchProjectTaskActivity;
import com.gardevik.gtxl.activity.TaskDetailNewActivity;
import com.gardevik.gtxl.model.Task;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.gtxl.util.GECUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** My tasks by category (MyTasksNewActivity), sub-tasks, the task search. */
@RunWith(RobolectricTestRunner.class)
public class MyTasksTest {

	/** Until the screen's pull-down spinner stops, i.e. the list has answered. */
	static void loaded(Activity screen, int swipeId) throws Exception {
		final SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(swipeId);
		// If the screen never started refreshing this returns at once, so it only proves a load
		// finished when the screen set the spinner first.
		AppDriver.until(() -> !swipe.isRefreshing());
	}

	/**
	 * The end of a pull-down: SwipeRefreshLayout tells its listener once its spinner animation has run, which needs
	 * drawing that Robolectric does not do, so the test tells the listener the screen registered.
	 */
	static void refresh(SwipeRefreshLayout swipe) throws Exception {
		// The listener sits in a private field, so it is read by reflection.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		// The spinner is set first so that loaded waits until the screen's load clears it.
		swipe.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
	}

	static void offline() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app sees itself as offline.
		shadowOf(manager).setActiveNetworkInfo(null);
	}

	static List<String> ids(ListView list) {
		List<String> ids = new ArrayList<String>();
		// Reads the adapter rather than laid-out rows, so items off screen count too; each item
		// must be a Task or the cast fails.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ids.add(((Task) list.getAdapter().getItem(i)).getId());
		}
		return ids;
	}

	static int count(String path) {
		int n = 0;
		for (com.alibaba.fastjson.JSONObject request : AppDriver.server.received()) {
			n += request.getString("path").endsWith(path) ? 1 : 0;
		}
		return n;
	}

	static Activity myTasks(String userName, String employeeId) throws Exception {
		AppDriver.loginAs(userName, employeeId);
		Activity screen = Robolectric.buildActivity(MyTasksNewActivity.class).setup().get();
		// Waits for the first tab's load before the test reads the list.
		loaded(screen, R.id.swiperefreshlayout_tasks);
		return screen;
	}

	@Test
	public void eachCategoryListsItsTasksAndOfflineTheStoredOnes() throws Exception {
		Activity screen = myTasks("lina", "e2");
		ListView list = (ListView) screen.findViewById(R.id.tasks_list);
		assertEquals(Arrays.asList("t4", "t1b", "t1"), ids(list));
		// The first tab asks the server for task type 1.
		assertEquals("1", AppDriver.server.lastReceived("getTasks").getJSONObject("params").getString("taskType"));
		// The third row, task t1, is built straight from the adapter to read its fields.
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("土建工程量计算", ((TextView) row.findViewById(R.id.tv_task_name)).getText().toString());
		assertEquals("滨江花园二期", ((TextView) row.findViewById(R.id.delegate)).getText().toString());
		assertEquals("张伟", ((TextView) row.findViewById(R.id.distributor_name)).getText().toString());
		assertEquals("2025-09-30", ((TextView) row.findViewById(R.id.end_date)).getText().toString());
		assertEquals("60%", ((TextView) row.findViewById(R.id.percent)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.percent).getVisibility());
		ImageView clock = (ImageView) row.findViewById(R.id.clock);
		// The clock icon is drawn from icon_clock2_red for this task.
		assertEquals(R.drawable.icon_clock2_red, shadowOf(clock.getDrawable()).getCreatedFromResId());

		screen.findViewById(R.id.tv_collect).performClick();
		loaded(screen, R.id.swiperefreshlayout_tasks);
		assertEquals(Arrays.asList("t2"), ids(list));
		// On the second tab the percent field is kept in the layout but not shown.
		assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.percent).getVisibility());
		screen.findViewById(R.id.tv_check).performClick();
		loaded(screen, R.id.swiperefreshlayout_tasks);
		assertEquals(Arrays.asList("t5"), ids(list));
		// The third tab's tasks are stored locally under type 3.
		assertEquals(1, DBUtil.getMyTasksWithType("e2", 3).size());

		int asked = count("/getTasks");
		refresh((SwipeRefreshLayout) screen.findViewById(R.id.swiperefreshlayout_tasks));
		loaded(screen, R.id.swiperefreshlayout_tasks);
		// One pull-down sends exactly one more request, for the tab shown now, type 3.
		assertEquals(asked + 1, count("/getTasks"));
		assertEquals("3", AppDriver.server.lastReceived("getTasks").getJSONObject("params").getString("taskType"));

		// A stored token the server rejects makes the load fail with a toast.
		GECUtil.storeToken("expired", RuntimeEnvironment.getApplication());
		loaded(Robolectric.buildActivity(MyTasksNewActivity.class).setup().get(), R.id.swiperefreshlayout_tasks);
		assertEquals("获取数据失败", ShadowToast.getTextOfLatestToast());

		offline();
		Activity stored = Robolectric.buildActivity(MyTasksNewActivity.class).setup().get();
		loaded(stored, R.id.swiperefreshlayout_tasks);
		assertEquals("网络未连接，显示本地数据", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("t4", "t1b", "t1"), ids((ListView) stored.findViewById(R.id.tasks_list)));
		// Two more requests than before the refresh: the refresh and the screen with the rejected
		// token; offline, the screen reads stored tasks and asks nothing.
		assertEquals(asked + 2, count("/getTasks"));
	}

	@Test
	public void aTaskOpensItsDetailAndLeavesTheListWhenSubmitted() throws Exception {
		Activity screen = myTasks("lina", "e2");
		ListView list = (ListView) screen.findViewById(R.id.tasks_list);
		// Tapping the first task starts its detail screen for a result, with the task as the
		// extra.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(TaskDetailNewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("t4", ((Task) open.getSerializableExtra("task")).getId());

		// A result with isSubmit set drops the task from the list at once.
		shadowOf(screen).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("isSubmit", true));
		assertEquals(Arrays.asList("t1b", "t1"), ids(list));
		// The database loses the task too, possibly after the list does, leaving 2 of type 1.
		AppDriver.until(() -> DBUtil.getMyTasksWithType("e2", 1).size() == 2);
		assertEquals(2, DBUtil.getMyTasksWithType("e2", 1).size());
	}

	@Test
	public void aTaskOpenedWhileAnotherTabLoadsLeavesItsOwnTabsList() throws Exception {
		Activity screen = myTasks("lina", "e2");
		ListView list = (ListView) screen.findViewById(R.id.tasks_list);
		// The tab switch starts a load but the list still shows the first tab's tasks, so row 0 is
		// still t4.
		screen.findViewById(R.id.tv_collect).performClick();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("t4", ((Task) open.getSerializableExtra("task")).getId());
		shadowOf(screen).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("isSubmit", true));
		// Once the second tab's load ends its list shows, not the first tab's minus the submitted
		// task.
		loaded(screen, R.id.swiperefreshlayout_tasks);
		assertEquals(Arrays.asList("t2"), ids(list));
		screen.findViewById(R.id.tv_edit).performClick();
		// Back on the first tab the submitted task is gone from that tab's own list.
		assertEquals(Arrays.asList("t1b", "t1"), ids(list));
	}

	@Test
	public void theChildIconListsTheSubTasksOrSaysThereAreNone() throws Exception {
		Activity screen = myTasks("lina", "e2");
		ListView list = (ListView) screen.findViewById(R.id.tasks_list);
		// The child icon of t1 opens its sub-tasks screen.
		list.getAdapter().getView(2, null, list).findViewById(R.id.iv_child).performClick();
		Activity children = AppDriver.next(2000);
		assertEquals(ChildTasksActivity.class, children.getClass());
		loaded(children, R.id.swiperefreshlayout_childtasks);
		ListView rows = (ListView) children.findViewById(R.id.childtask_list);
		assertEquals(Arrays.asList("t1a", "t1b"), ids(rows));
		Task other = (Task) rows.getAdapter().getItem(0), mine = (Task) rows.getAdapter().getItem(1);
		assertEquals("地下室工程量", other.getContent());
		assertEquals("2025-06-30", other.getPlanDate());
		// The other's sub-task and the user's own carry different business types, 2 and 1.
		assertEquals(2, other.getBizType());
		assertEquals(1, mine.getBizType());
		// Sub-task rows hide their own child icon.
		assertEquals(View.GONE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.iv_child).getVisibility());

		screen.findViewById(R.id.tv_collect).performClick();
		loaded(screen, R.id.swiperefreshlayout_tasks);
		list.getAdapter().getView(0, null, list).findViewById(R.id.iv_child).performClick();
		Activity none = AppDriver.next(2000);
		loaded(none, R.id.swiperefreshlayout_childtasks);
		// A task with no sub-tasks shows a toast and an empty list.
		assertEquals("无子任务", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) none.findViewById(R.id.childtask_list)).getAdapter().getCount());
	}

	@Test
	public void searchFindsStoredTasksByContentProjectOrAssignerAndOpensOne() throws Exception {
		Activity screen = myTasks("lina", "e2");
		screen.findViewById(R.id.ripple_mytask_search).performClick();
		Activity search = AppDriver.next(2000);
		assertEquals(SearchProjectTaskActivity.class, search.getClass());
		EditText word = (EditText) search.findViewById(R.id.et_search);
		assertEquals("输入任务内容/项目名/分配人", word.getHint().toString());
		ListView results = (ListView) search.findViewById(R.id.content_list);
		// Each case is a search word followed by the task ids expected, in order; the last word
		// matches two tasks.
		String[][] cases = { { "主体", "t1b" }, { "科技园", "t4" }, { "李娜", "t4", "t1b" } };
		for (String[] c : cases) {
			word.setText(c[0]);
			// The results update after the text changes, so each case waits for its ids before
			// asserting.
			AppDriver.until(() -> ids(results).equals(Arrays.asList(c).subList(1, c.length)));
			assertEquals(c[0], Arrays.asList(c).subList(1, c.length), ids(results));
		}

		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		// Tapping a result closes the search screen and opens the task's detail.
		assertTrue(search.isFinishing());
		Activity detail = AppDriver.next(2000);
		assertNotNull(detail);
		assertEquals("t4", ((Task) detail.getIntent().getSerializableExtra("task")).getId());
	}
}
