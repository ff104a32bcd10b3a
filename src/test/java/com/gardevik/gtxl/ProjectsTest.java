/*
 * Drives the project screens under Robolectric as a logged-in user, against the requests and data
 * held by AppDriver.server. It covers the status-tabbed project list and its search screen, the
 * leader page fragment with its filter and sort pop-ups, and the project detail with its team
 * list, call buttons and progress rings. Helpers start each screen the way the app's code starts
 * it: projectList, home followed by leaderPage, and detail. Lists are read back as "name status"
 * text, so one assertion checks a whole list in order. Tests that call offline clear the active
 * network for the rest of that test, so screens must manage without the server.
 */
package com.gardevik.gtxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.gtxl.activity.FragmentMainActivity;
import com.gardevik.gtxl.activity.PickDataActivity;
import com.gardevik.gtxl.activity.ProjectDetailActivity;
import com.gardevik.gtxl.activity.ProjectListActivity;
import com.gardevik.gtxl.activity.SearchProjectActivity;
import com.gardevik.gtxl.activity.SearchProjectTaskActivity;
import com.gardevik.gtxl.fragment.LeaderHomePageFragment;
import com.gardevik.gtxl.model.Project;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.views.RingView;

import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The project list and its search; the leader page and the project detail, started as their code starts them. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

	/**
	 * Builds the list activity through its full lifecycle, then polls the swipe-refresh spinner in
	 * idle steps of 100, at most 100 times. The caller normally gets the list after its load has
	 * ended. A spinner that never stops returns the activity still refreshing instead of hanging
	 * the test.
	 */
	private static Activity projectList() {
		Activity list = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
		AppDriver.idle(200);
		SwipeRefreshLayout loading = (SwipeRefreshLayout) list.findViewById(R.id.swiperefreshlayout_projects);
		for (int t = 0; t < 100 && loading.isRefreshing(); t++) {
			AppDriver.idle(100);
		}
		return list;
	}

	/** Each row's name and status label, in list order. */
	private static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView inflates a new row for each position, so rows reads
			// every adapter item, including ones not laid out on screen.
			View row = list.getAdapter().getView(i, null, list);
			// The separator goes only before the second and later rows, so two items give "A s1, B
			// s2" and an empty adapter gives "".
			out.append(i > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.textview_projectlisttitle)).getText())
					.append(' ').append(((TextView) row.findViewById(R.id.tv_status)).getText());
		}
		return out.toString();
	}

	/**
	 * No idle runs between the click and the read, so this relies on the tab click changing the
	 * list's contents synchronously.
	 */
	private static String tab(Activity list, int tab) {
		list.findViewById(tab).performClick();
		return rows((ListView) list.findViewById(R.id.project_list));
	}

	/**
	 * With the shadow ConnectivityManager reporting no active network, code that checks
	 * connectivity sees the device as offline until the test ends.
	 */
	private static void offline() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
	}

	@Test
	public void myProjectsAreListedByStatusTab() {
		AppDriver.loginAs("zhangwei", "e1");
		Activity list = projectList();
		// The first request after opening the list must ask for page "1".
		assertEquals("1", AppDriver.server.lastReceived("getProjects").getJSONObject("params").getString("page"));
		// The default tab shows only the in-progress project; each tab click below must leave
		// exactly the one project of that status.
		assertEquals("滨江花园二期 进行中", rows((ListView) list.findViewById(R.id.project_list)));
		assertEquals("城东学校改造 未分配", tab(list, R.id.tv_undistributed));
		assertEquals("市民中心 已完成", tab(list, R.id.tv_completed));
		assertEquals("科技园三号楼 暂停", tab(list, R.id.tv_paused));
		assertEquals("老城区管网 已归档", tab(list, R.id.tv_filed));
		// The tab clicked last must be the one marked selected.
		assertTrue(list.findViewById(R.id.tv_filed).isSelected());
	}

	@Test
	public void offlineTheListComesFromTheDBAndARefusedLoadSaysSo() {
		AppDriver.loginAs("lina", "e2");
		projectList();
		// The first load stores the projects. The token is then replaced, and the second load,
		// which the server refuses, must show the failure toast.
		GECUtil.storeToken("expired", RuntimeEnvironment.getApplication());
		projectList();
		assertEquals("获取数据失败", ShadowToast.getTextOfLatestToast());

		// The server's request count is taken before going offline. Equal counts afterwards show
		// that the offline list sent no request and was built from what the earlier load stored.
		int asked = AppDriver.server.received().size();
		offline();
		Activity offline = projectList();
		assertEquals(asked, AppDriver.server.received().size());
		assertEquals("城东学校改造 未分配", tab(offline, R.id.tv_undistributed));
		assertEquals("科技园三号楼 暂停", tab(offline, R.id.tv_paused));
	}

	@Test
	public void searchFindsMyProjectsByProjectDirectorOrClient() {
		AppDriver.loginAs("zhangwei", "e1");
		projectList().findViewById(R.id.ripple_project_search).performClick();
		// The search click starts a new screen, which AppDriver.next returns within 2000.
		Activity search = AppDriver.next(2000);
		assertEquals(SearchProjectTaskActivity.class, search.getClass());
		EditText word = (EditText) search.findViewById(R.id.et_search);
		assertEquals("输入项目/负责人/委托方", word.getHint().toString());
		ListView found = (ListView) search.findViewById(R.id.content_list);
		// Each case pairs a search word with the single row it must leave.
		String[][] cases = { { "城东", "城东学校改造 未分配" }, { "王芳", "市民中心 已完成" }, { "科技园开发", "科技园三号楼 暂停" } };
		for (String[] c : cases) {
			// Only setText runs before the check, with no button press, so the search screen must
			// react to text changes by itself.
			word.setText(c[0]);
			AppDriver.idle(500);
			assertEquals(c[1], rows(found));
		}
	}

	/** The leader page as its code is joined: hosted by the home screen, with its setters called. */
	private static LeaderHomePageFragment leaderPage(FragmentMainActivity main) {
		LeaderHomePageFragment leader = new LeaderHomePageFragment();
		// These are set before commitNow, which runs the fragment's creation at once, so the
		// values are in place when its views are built.
		leader.setContext(main.getApplicationContext());
		leader.setActivity(main);
		leader.setParentHandler(new Handler(Looper.getMainLooper()));
		// replace swaps out whatever page the home activity had put into id_content.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.id_content, leader).commitNow();
		// Gives the leader page time to load its projects before any caller reads the list.
		AppDriver.idle(1500);
		return leader;
	}

	private static FragmentMainActivity home() {
		AppDriver.loginAs("zhangwei", "e1");
		// Unlike ScanTest's home, this does not idle after setup; leaderPage does the waiting.
		return Robolectric.buildActivity(FragmentMainActivity.class, new Intent().putExtra("customerId", "c1")).setup().get();
	}

	/**
	 * The order the leader list shows with no filter or sort, used both on first display and after
	 * the sort is cancelled.
	 */
	private static final String CREATED_ORDER = "城东学校改造 未分配, 科技园三号楼 暂停, 滨江花园二期 进行中, 市民中心 已完成, 老城区管网 已归档";

	@Test
	public void leaderPageListsFiltersSortsAndOpensAProject() {
		FragmentMainActivity main = home();
		LeaderHomePageFragment leader = leaderPage(main);
		ListView list = (ListView) leader.getView().findViewById(R.id.listview_projectlist);
		assertEquals(CREATED_ORDER, rows(list));

		leader.getView().findViewById(R.id.layout_filter).performClick();
		View filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Choosing a director starts PickDataActivity for a result. Robolectric does not hand
		// results between activities by itself, so the test launches the picker, presses OK on its
		// default choice, and passes the result back with receiveResult.
		filter.findViewById(R.id.layout_director).performClick();
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		Activity picker = AppDriver.launch(pick.intent);
		assertEquals(PickDataActivity.class, picker.getClass());
		AppDriver.idle(500);
		picker.findViewById(R.id.tv_pick_ok).performClick();
		shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The picker's default choice must fill the selected-director text in the still-open
		// filter pop-up.
		assertEquals("李娜", ((TextView) filter.findViewById(R.id.tv_selected_director)).getText().toString());
		filter.findViewById(R.id.tv_ok).performClick();
		AppDriver.idle(500);
		// Filtering by that director leaves a single project.
		assertEquals("科技园三号楼 暂停", rows(list));
		filter.findViewById(R.id.tv_filt_all).performClick();
		AppDriver.idle(500);
		// The show-all choice undoes the filter, bringing back all five rows.
		assertEquals(5, list.getAdapter().getCount());

		leader.getView().findViewById(R.id.layout_sort).performClick();
		View sort = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		sort.findViewById(R.id.tv_sort_director).performClick();
		AppDriver.idle(500);
		// The actual rows are passed as the failure message, so a wrong order is shown when the
		// check fails.
		assertTrue(rows(list), rows(list).startsWith("科技园三号楼 暂停, 市民中心 已完成, "));
		sort.findViewById(R.id.tv_cancel_sort).performClick();
		AppDriver.idle(500);
		// Cancelling the sort must restore the exact default order.
		assertEquals(CREATED_ORDER, rows(list));

		// Position 2 is the third row, the in-progress project; its click must start the detail
		// with that Project serialized under "project".
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ProjectDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("p1", ((Project) open.getSerializableExtra("project")).getId());
	}

	/** Opens the detail of the leader page's row as the row click does. */
	private static ProjectDetailActivity detail(FragmentMainActivity main, ListView list, int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		// The cast holds because the row click starts ProjectDetailActivity; the idle after it
		// lets the detail load its data.
		ProjectDetailActivity detail = (ProjectDetailActivity) AppDriver.next(2000);
		AppDriver.idle(1000);
		return detail;
	}

	@Test
	public void projectDetailShowsStatusTeamLoadAndRings() {
		FragmentMainActivity main = home();
		ListView list = (ListView) leaderPage(main).getView().findViewById(R.id.listview_projectlist);
		ProjectDetailActivity inProgress = detail(main, list, 2);
		assertEquals("进行中", ((TextView) inProgress.findViewById(R.id.tv_status)).getText().toString());
		assertEquals(View.VISIBLE, inProgress.findViewById(R.id.scroll_content).getVisibility());
		ListView team = (ListView) inProgress.findViewById(R.id.task_list);
		// The in-progress project's team list holds four members.
		assertEquals(4, team.getAdapter().getCount());
		View lina = team.getAdapter().getView(1, null, team);
		assertEquals("李娜", ((TextView) lina.findViewById(R.id.task_cantactername)).getText().toString());
		// The second member's call button must dial that member's number.
		lina.findViewById(R.id.taskdetail_call).performClick();
		assertEquals("tel:13800000002", shadowOf(inProgress).getNextStartedActivity().getDataString());
		// The director's call button must use ACTION_CALL, unlike the member button, whose action
		// is not checked.
		inProgress.findViewById(R.id.prodetial_fuzerencall).performClick();
		Intent call = shadowOf(inProgress).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000001", call.getDataString());

		// The pie text switches the detail to its rings; the time ring must then be visible.
		inProgress.findViewById(R.id.textview_pie).performClick();
		AppDriver.idle(300);
		RingView tasks = (RingView) inProgress.findViewById(R.id.ring_task_progress);
		assertEquals(View.VISIBLE, inProgress.findViewById(R.id.ring_time_progress).getVisibility());
		// A 300 by 300 bitmap gives the ring a surface to draw on. The shadow canvas records each
		// drawText, so event 0 is the percentage and event 1 the label.
		Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
		tasks.draw(canvas);
		assertEquals("45%", shadowOf(canvas).getDrawnTextEvent(0).text);
		assertEquals("任务完成", shadowOf(canvas).getDrawnTextEvent(1).text);

		ProjectDetailActivity completed = detail(main, list, 3);
		assertEquals("已完成", ((TextView) completed.findViewById(R.id.tv_status)).getText().toString());
		// For a completed project the scrolling content is hidden and the completion date and
		// delay reason are shown instead.
		assertEquals(View.GONE, completed.findViewById(R.id.scroll_content).getVisibility());
		assertEquals("实际完成日期：2024-03-01", ((TextView) completed.findViewById(R.id.tv_commissiondate)).getText().toString());
		assertEquals("延期原因：设计变更延期两周", ((TextView) completed.findViewById(R.id.tv_delayedcase)).getText().toString());

		// With the network gone, reopening the in-progress detail must still list its four team
		// rows.
		offline();
		ProjectDetailActivity offline = detail(main, list, 2);
		assertEquals(4, ((ListView) offline.findViewById(R.id.task_list)).getAdapter().getCount());
	}

	/** The rings shown, then the system recreates the detail (a rotation): they keep their progress. */
	@Test
	public void theRingsKeepTheirProgressWhenTheDetailIsRecreated() {
		FragmentMainActivity main = home();
		ListView list = (ListView) leaderPage(main).getView().findViewById(R.id.listview_projectlist);
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		// The detail is built from the intent the row click started, through an ActivityController
		// rather than AppDriver.next, so that recreate can be called on it later.
		ActivityController<ProjectDetailActivity> detail = Robolectric.buildActivity(ProjectDetailActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		AppDriver.idle(1000);
		detail.get().findViewById(R.id.textview_pie).performClick();
		AppDriver.idle(300);
		// recreate runs the activity's destroy and create cycle with saved state, as a
		// configuration change does; the task ring must still draw 45% afterwards.
		detail.recreate();
		AppDriver.idle(1000);
		Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
		detail.get().findViewById(R.id.ring_task_progress).draw(canvas);
		assertEquals("45%", shadowOf(canvas).getDrawnTextEvent(0).text);
	}

	@Test
	public void aOneDayPlanAcrossAClockChangeShowsItsTimeRing() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default time zone is process-wide, so it is set back in finally even when an
		// assertion fails. In this zone the created day is the day the clocks move forward, so the
		// span from one midnight to the next is 23 hours, not 24.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			AppDriver.loginAs("zhangwei", "e1");
			Project project = new Project();
			project.setId("p1");
			project.setStatus(2);
			project.setCreatedDate("2025-03-30");
			project.setPlanDate("2025-03-31");
			// Both long dates are parsed with GECUtil's parser under the zone set above, as the
			// app would store them.
			project.setLongCreatedDate(GECUtil.getTimeStampFromString(project.getCreatedDate(), "yyyy-MM-dd"));
			project.setLongPlanDate(GECUtil.getTimeStampFromString(project.getPlanDate(), "yyyy-MM-dd"));
			Activity detail = Robolectric.buildActivity(ProjectDetailActivity.class, new Intent().putExtra("project", project)).setup().get();
			// Waits for the content to show before tapping the ring switch, since the tap needs
			// the loaded detail.
			AppDriver.until(() -> detail.findViewById(R.id.scroll_content).getVisibility() == View.VISIBLE);
			detail.findViewById(R.id.textview_pie).performClick();
			AppDriver.idle(300);
			Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
			detail.findViewById(R.id.ring_time_progress).draw(canvas);
			// Across the shortened day the time ring must still draw 100%.
			assertEquals("100%", shadowOf(canvas).getDrawnTextEvent(0).text);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void leaderSearchesFindProjectsByTheColumnsTheyAreSavedUnder() throws Exception {
		// Opening the leader page loads and stores the projects that the DB queries below read.
		leaderPage(home());
		// The keyword search must find two projects.
		List<Project> search = DBUtil.queryProejectByEmployeeIdAndKey(GECUtil.getEmployeeId(), "公建", "longCreatedDate", false);
		assertEquals(2, search.size());
		assertEquals("城东学校改造", search.get(0).getName());
		// The empty string and the 0 to MAX_VALUE ranges leave those filters open, so only the
		// person's name narrows the result, to three projects.
		List<Project> superSearch = DBUtil.superQueryProject(GECUtil.getEmployeeId(), "张伟", "longCreatedDate", false, "",
				0, Long.MAX_VALUE, 0, Long.MAX_VALUE, 0, Double.MAX_VALUE);
		assertEquals(3, superSearch.size());
		assertEquals("老城区管网", superSearch.get(2).getName());

		// Only that the quick search screen starts and shows its search field is checked.
		Activity quickSearch = Robolectric.buildActivity(SearchProjectActivity.class).setup().get();
		assertTrue(quickSearch.findViewById(R.id.et_search).isShown());
	}
}
