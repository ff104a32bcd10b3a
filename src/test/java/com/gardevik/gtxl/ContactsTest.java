/*
 * Drives the contacts screens under Robolectric against the requests recorded by AppDriver.server.
 * The screens are ContacterActivity, whose switch swaps a colleague fragment and a
 * project-contacts fragment, plus search, the project list and the contact card. Most waits go
 * through awaitText, which polls until the screen's joined text contains a string, so assertions
 * follow asynchronous loads. requests counts recorded calls by path ending, and an unchanged count
 * proves a later load came from the local database. offline clears the active network so the app
 * takes its no-network branch.
 */
package com.gardevik.gtxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.gtxl.activity.CheckContacterProjectActivity;
import com.gardevik.gtxl.activity.CommonFragmentActivity;
import com.gardevik.gtxl.activity.ContacterActivity;
import com.gardevik.gtxl.activity.ProjectListActivity;
import com.gardevik.gtxl.activity.SearchContacterActivity;
import com.gardevik.gtxl.fragment.ColleagueFragment;
import com.gardevik.gtxl.fragment.ProjectContacterFragment;
import com.gardevik.gtxl.model.Contacter;
import com.gardevik.gtxl.model.Department;
import com.gardevik.gtxl.util.DBUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAbsListView;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Colleagues by department, the switch, project contacts, search, the pop dialog, a project row's
 * call icon, the contact card.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	private static void awaitText(final Activity screen, final String text) throws Exception {
		// First polls with AppDriver.until, then asserts once more with the screen's whole text as
		// the message, so a timeout shows what the screen held.
		AppDriver.until(() -> AppDriver.texts(screen).contains(text));
		assertTrue(AppDriver.texts(screen), AppDriver.texts(screen).contains(text));
	}

	private static ContacterActivity openContacts(String firstText) throws Exception {
		ContacterActivity screen = Robolectric.buildActivity(ContacterActivity.class).setup().get();
		awaitText(screen, firstText);
		return screen;
	}

	private static ExpandableListView list(Activity screen) {
		return (ExpandableListView) screen.findViewById(R.id.listview_contactproject);
	}

	/** Taps the row at the flat position of the list (a group opens or closes, a person opens the pop dialog). */
	private static void tap(ExpandableListView list, int position) {
		// performItemClick needs the row's view, and getChildAt counts only rows on screen.
		// Subtracting the first visible position turns a flat position into a child index:
		// position 3 with row 0 on top is child 3.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
	}

	private static void popDialog(int action) {
		// The latest dialog is taken to be the one the last tap opened. It must be showing before
		// its action is clicked.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(action).performClick();
	}

	private static Intent nextIntent() {
		// Returns and consumes the next started activity's intent, or null when none was started,
		// as the project-row test relies on.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Drags the pull-to-refresh layout down by most of the screen and lets go. */
	private static void pullDown(Activity screen) {
		View layout = screen.findViewById(R.id.refresh_view);
		// All events share one down time t, with event times rising along the drag. The moves go
		// from y 40 to 400 in steps of 30, which is 13 moves, after a down at y 10. The up comes
		// at t + 500.
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 400; y += 30) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	private static void offline() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the app's connectivity checks see no network.
		shadowOf(manager).setActiveNetworkInfo(null);
	}

	private static int requests(String name) {
		int n = 0;
		for (JSONObject request : AppDriver.server.received()) {
			// Matches only a path ending in "/" plus the name, so one request name does not count
			// another that merely ends with the same letters.
			n += request.getString("path").endsWith("/" + name) ? 1 : 0;
		}
		return n;
	}

	/** The user's projects cached as the app caches them: the project list screen loads and stores them. */
	private static void cacheMyProjects(final String employeeId, final int count) throws Exception {
		// Building the project list screen starts its load. The database is then polled until the
		// expected number of projects is stored, so project-contact groups can be built from the
		// cache.
		Robolectric.buildActivity(ProjectListActivity.class).setup();
		AppDriver.until(() -> DBUtil.queryProjectByDefaultOrder(employeeId).size() == count);
	}

	@Test
	public void directoryComesFromTheServerIsStoredAndThenComesFromTheDatabase() throws Exception {
		AppDriver.loginAs("zhangwei", "e1");
		ContacterActivity screen = openContacts("造价部");
		// endsWith checks the order from the title onward: header, the no-group entry, then the
		// two level-1 departments.
		assertTrue(AppDriver.texts(screen).endsWith("同事 | 搜索 | 切换 | 未分组 | 工程部 | 造价部 | 下拉刷新"));
		assertEquals("c1", AppDriver.server.lastReceived("getOrgTree").getJSONObject("params").getString("customerId"));
		// Flat position 1 is the first department after the no-group entry at 0. Opening it loads
		// its members.
		tap(list(screen), 1);
		awaitText(screen, "赵强");

		List<String> stored = new ArrayList<String>();
		for (Department department : DBUtil.queryDepartmentByCustomer("c1")) {
			// Level-1 departments are recorded as their id, and others as "id<parent". So d11
			// shows as nested under d1, and the no-group entry's id carries the customer id.
			stored.add(department.getId() + (department.isIslevel1() ? "" : "<" + department.getParentId()));
		}
		assertEquals("[Department_NoGroupc1, d1, d2, d11<d1]", stored.toString());
		AppDriver.until(() -> DBUtil.queryContacterByLevel1Department("d1").size() == 3);
		List<String> people = new ArrayList<String>();
		for (Contacter contacter : DBUtil.queryContacterByLevel1Department("d1")) {
			people.add(contacter.getName());
		}
		assertTrue(people.toString(), people.containsAll(Arrays.asList("张伟", "赵强", "钱亮")));

		// Request counts are taken only after the stored-colleagues flag is set. The second
		// screen's counts staying equal then shows its departments and members came from the
		// database.
		AppDriver.until(() -> RuntimeEnvironment.getApplication().getSharedPreferences("others", 0).getBoolean("e1iscolleaguedateexist", false));
		int trees = requests("getOrgTree"), pages = requests("getOrgContacters");
		ContacterActivity again = openContacts("造价部");
		tap(list(again), 1);
		awaitText(again, "赵强");
		assertTrue(AppDriver.texts(again).contains("未分组 | 工程部 | 张伟 | 项目经理 | 赵强 | 施工员 | 钱亮 | 安全员 | 造价部"));
		assertEquals(trees, requests("getOrgTree"));
		assertEquals(pages, requests("getOrgContacters"));
	}

	@Test
	public void aDepartmentListsItsMembersAndTheNextPageAndDropsDeletedOnes() throws Exception {
		AppDriver.loginAs("zhangwei", "e1");
		// e7 is stored locally for this company but is missing from the server's d1 page. After d1
		// loads, e7 is neither shown nor kept in the database.
		Contacter left = new Contacter();
		left.setId("e7");
		left.setName("刘洋");
		left.setCustomer("c1");
		DBUtil.saveOrUpdateContacter(left);
		ContacterActivity screen = openContacts("造价部");
		ExpandableListView list = list(screen);

		tap(list, 1);
		awaitText(screen, "钱亮");
		JSONObject page = AppDriver.server.lastReceived("getOrgContacters").getJSONObject("params");
		// The page asks for d1, page 1, size 100. customerId is not sent, so getString yields null
		// and the joined text reads "null".
		assertEquals("d1 1 100 null", page.getString("organizationId") + " " + page.getString("currPage") + " "
				+ page.getString("pageSize") + " " + page.getString("customerId"));
		assertFalse(AppDriver.texts(screen).contains("刘洋"));
		AppDriver.until(() -> DBUtil.queryContacterById("e7") == null);
		assertNull(DBUtil.queryContacterById("e7"));

		// Position 0 is the no-group entry. Its request sends the customer id as both customer and
		// organization, and d1's members are no longer listed.
		tap(list, 0);
		awaitText(screen, "陈军");
		assertFalse(AppDriver.texts(screen).contains("赵强"));
		page = AppDriver.server.lastReceived("getOrgContacters").getJSONObject("params");
		assertEquals("c1 c1", page.getString("customerId") + " " + page.getString("organizationId"));

		// PAGE_SIZE is static, so it is set to 1 to force paging and reset in finally so the
		// change does not outlive the test.
		ColleagueFragment.PAGE_SIZE = 1;
		try {
			// With the no-group entry open, its member rows push the departments down, which puts
			// d2 at flat position 3.
			tap(list, 3);
			awaitText(screen, "李娜");
			assertFalse(AppDriver.texts(screen).contains("王芳"));
			// The list scrolls down by a row: rows 1-2 on screen, the point where the code asks for the next page.
			((ShadowAbsListView) Shadow.extract(list)).getOnScrollListener().onScroll(list, 1, 2, list.getCount());
			// The second page is appended after the first, not in place of it.
			awaitText(screen, "李娜 | 造价工程师 | 王芳 | 审核员");
			page = AppDriver.server.lastReceived("getOrgContacters").getJSONObject("params");
			// The next-page request sends d2 with page 2 at the shrunken size of 1.
			assertEquals("d2 2 1", page.getString("organizationId") + " " + page.getString("currPage") + " " + page.getString("pageSize"));
		} finally {
			ColleagueFragment.PAGE_SIZE = 100;
		}
	}

	@Test
	public void pullingDownReloadsTheDirectoryAndOfflineSaysItFailed() throws Exception {
		AppDriver.loginAs("zhangwei", "e1");
		ContacterActivity screen = openContacts("造价部");
		tap(list(screen), 1);
		awaitText(screen, "赵强");
		int trees = requests("getOrgTree");

		// A successful pull sends one more org tree request and drops the opened department's
		// members from both the screen and the database.
		pullDown(screen);
		awaitText(screen, "刷新成功");
		assertEquals(trees + 1, requests("getOrgTree"));
		assertFalse(AppDriver.texts(screen).contains("赵强"));
		AppDriver.until(() -> DBUtil.queryContacterByLevel1Department("d1").isEmpty());
		assertTrue(DBUtil.queryContacterByLevel1Department("d1").isEmpty());

		// Offline, the pull reports failure with a toast and sends no new org tree request.
		offline();
		pullDown(screen);
		awaitText(screen, "刷新失败");
		assertEquals("您的网络有问题，刷新失败", ShadowToast.getTextOfLatestToast());
		assertEquals(trees + 1, requests("getOrgTree"));
	}

	@Test
	public void theSwitchTogglesProjectContactsAndColleagues() throws Exception {
		AppDriver.loginAs("zhangwei", "e1");
		ContacterActivity screen = openContacts("造价部");
		// Each click flips both the title text and the fragment held in fragment_layout, so two
		// clicks bring back the colleagues.
		screen.findViewById(R.id.ripple_icon_contacter).performClick();
		AppDriver.idle(300);
		assertEquals("联系人", ((TextView) screen.findViewById(R.id.textview_contacter)).getText().toString());
		assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_layout) instanceof ProjectContacterFragment);
		screen.findViewById(R.id.ripple_icon_contacter).performClick();
		AppDriver.idle(300);
		assertEquals("同事", ((TextView) screen.findViewById(R.id.textview_contacter)).getText().toString());
		assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_layout) instanceof ColleagueFragment);
	}

	@Test
	public void aTurnedScreenShowsTheColleaguesAndTheSwitchStillWorks() throws Exception {
		AppDriver.loginAs("zhangwei", "e1");
		// The switch to project contacts happens before the recreate. The rebuilt screen shows
		// colleagues again with exactly one child in the fragment container, and its switch still
		// swaps fragments.
		ActivityController<ContacterActivity> controller = Robolectric.buildActivity(ContacterActivity.class).setup();
		controller.get().findViewById(R.id.ripple_icon_contacter).performClick();
		AppDriver.idle(300);
		ContacterActivity screen = controller.recreate().get();
		awaitText(screen, "造价部");
		assertEquals(1, ((ViewGroup) screen.findViewById(R.id.fragment_layout)).getChildCount());
		screen.findViewById(R.id.ripple_icon_contacter).performClick();
		AppDriver.idle(300);
		assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_layout) instanceof ProjectContacterFragment);
	}

	@Test
	public void myCachedProjectsAreTheGroupsAndNoneSaysSo() throws Exception {
		AppDriver.loginAs("zhangwei", "e1");
		// The project groups come from the projects cached for this employee, so five are stored
		// first.
		cacheMyProjects("e1", 5);
		ContacterActivity screen = openContacts("造价部");
		screen.findViewById(R.id.ripple_icon_contacter).performClick();
		awaitText(screen, "老城区管网");
		// The groups are listed in the order the cache query returns them.
		assertTrue(AppDriver.texts(screen).contains("联系人 | 搜索 | 切换 | 城东学校改造 | 科技园三号楼 | 滨江花园二期 | 市民中心 | 老城区管网"));

		// e5 has no cached projects, so the switch shows a 无项目 toast and an empty-list text.
		AppDriver.loginAs("lina", "e5");
		ContacterActivity none = openContacts("咨询部");
		none.findViewById(R.id.ripple_icon_contacter).performClick();
		AppDriver.until(() -> "无项目".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("无项目", ShadowToast.getTextOfLatestToast());
		assertTrue(AppDriver.texts(none).contains("暂无联系人"));
	}

	@Test
	public void aProjectListsItsTeamAndOutsideContactsOnlineThenFromTheDatabaseOffline() throws Exception {
		AppDriver.loginAs("zhangwei", "e1");
		cacheMyProjects("e1", 5);
		ContacterActivity screen = openContacts("造价部");
		screen.findViewById(R.id.ripple_icon_contacter).performClick();
		awaitText(screen, "城东学校改造");
		// Position 0 is the first project group. Opening it asks for its members with the project
		// id and the signed-in employee, and stores the outside contact as an involved member.
		tap(list(screen), 0);
		String members = "城东学校改造 | 团队成员 | 张伟 | 李娜 | 外部联系人 | 吴老师";
		awaitText(screen, members);
		JSONObject asked = AppDriver.server.lastReceived("getInvolvedMembersAndContacters").getJSONObject("params");
		assertEquals("p2 e1", asked.getString("projectId") + " " + asked.getString("employeeId"));
		assertEquals("吴老师", DBUtil.queryInvolvedMemberById("x3").getEmployeeName());

		// A member from this list carries no global id: seeing its projects asks for a refresh first.
		tap(list(screen), 2);
		// The projects screen still opens and titles itself with the member's name before the
		// incomplete-contact toast appears.
		popDialog(R.id.ripple_text_check_project);
		Activity projects = AppDriver.next(1000);
		awaitText(projects, "李娜的项目");
		// Waits for any toast, then checks which one it was.
		AppDriver.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("联系人信息不全，请在项目联系人或同事列表刷新后再尝试", ShadowToast.getTextOfLatestToast());

		// The count is taken before going offline. The same members then reappear with no new
		// request, so they come from the database.
		int asks = requests("getInvolvedMembersAndContacters");
		offline();
		ContacterActivity offlineScreen = openContacts("造价部");
		offlineScreen.findViewById(R.id.ripple_icon_contacter).performClick();
		awaitText(offlineScreen, "城东学校改造");
		tap(list(offlineScreen), 0);
		awaitText(offlineScreen, members);
		assertEquals(asks, requests("getInvolvedMembersAndContacters"));
	}

	@Test
	public void pullingDownReplacesTheProjectGroupsWithAllProjectContacts() throws Exception {
		AppDriver.loginAs("zhangwei", "e1");
		cacheMyProjects("e1", 5);
		ContacterActivity screen = openContacts("造价部");
		screen.findViewById(R.id.ripple_icon_contacter).performClick();
		awaitText(screen, "老城区管网");
		// The count is taken so the check below can show that groups after the pull need no
		// per-project request.
		int asks = requests("getInvolvedMembersAndContacters");

		// A pull asks for all project contacts with the user's global id and employee id. It
		// replaces the groups, in a new order, each with its contacts already in hand.
		pullDown(screen);
		awaitText(screen, "滨江花园二期 | 城东学校改造 | 市民中心 | 老城区管网 | 科技园三号楼");
		JSONObject asked = AppDriver.server.lastReceived("getAllProjectContacters").getJSONObject("params");
		assertEquals("g1 e1", asked.getString("globalId") + " " + asked.getString("userId"));
		// Position 2 after the pull is 市民中心. Its members show at once, and the per-project request
		// count stays the same.
		tap(list(screen), 2);
		awaitText(screen, "市民中心 | 张伟 | 项目经理 | 王芳 | 审核员 | 老城区管网");
		assertEquals(asks, requests("getInvolvedMembersAndContacters"));
		AppDriver.until(() -> RuntimeEnvironment.getApplication().getSharedPreferences("others", 0).getBoolean("e1isprojectcontacterdateexist", false));
		// The pull stores one relation row per project, contact and employee, and sets the
		// contact's global id on the stored contact.
		assertNotNull(DBUtil.queryRelationshipProjectContacterByProjectIdAndContacterIdAndEmployeeId("p3", "e3", "e1"));
		assertEquals("g3", DBUtil.queryContacterById("e3").getGlobalId());

		// Colleagues first stored from here are filed under their department once it is opened.
		screen.findViewById(R.id.ripple_icon_contacter).performClick();
		awaitText(screen, "造价部");
		tap(list(screen), 2);
		awaitText(screen, "王芳");
		// Opening d2 files the two colleagues stored by the pull under that level-1 department.
		AppDriver.until(() -> DBUtil.queryContacterByLevel1Department("d2").size() == 2);
		assertEquals(2, DBUtil.queryContacterByLevel1Department("d2").size());
	}

	@Test
	public void searchAsksTheServerOnlineAndTheDatabaseOffline() throws Exception {
		AppDriver.loginAs("zhangwei", "e1");
		SearchContacterActivity search = Robolectric.buildActivity(SearchContacterActivity.class).setup().get();
		EditText word = (EditText) search.findViewById(R.id.et_search);
		assertEquals("输入联系人姓名", word.getHint().toString());
		// Setting the text starts the search by itself; there is no search button to press.
		word.setText("王");
		awaitText(search, "王芳 | 审核员");
		JSONObject asked = AppDriver.server.lastReceived("searchContacters").getJSONObject("params");
		assertEquals("c1 王", asked.getString("customerId") + " " + asked.getString("searchText"));
		ListView results = (ListView) search.findViewById(R.id.listview_contacters);
		// A result row opens the same pop dialog, whose text action starts an smsto intent with
		// the contact's number.
		results.performItemClick(results.getChildAt(0), 0, 0);
		popDialog(R.id.ripple_text_send_msg);
		assertEquals("smsto:13800000003", nextIntent().getData().toString());

		// Opening d1 stores its members locally, so the offline search below has e4 to find.
		ContacterActivity contacts = openContacts("造价部");
		tap(list(contacts), 1);
		awaitText(contacts, "赵强");
		AppDriver.until(() -> DBUtil.queryContacterById("e4") != null);
		offline();
		int asks = requests("searchContacters");
		// Offline, the search answers from the database: only the matching name is shown, and no
		// search request is sent.
		word.setText("赵");
		awaitText(search, "赵强 | 施工员");
		assertFalse(AppDriver.texts(search).contains("王芳"));
		assertEquals(asks, requests("searchContacters"));
		search.findViewById(R.id.ripple_cancel_search).performClick();
		assertTrue(search.isFinishing());
	}

	@Test
	public void aSearchReplyWithoutAJobClosesTheLoadingDialog() throws Exception {
		AppDriver.loginAs("zhangwei", "e1");
		// The server's shared data is changed in place for this test, so the job field is put back
		// in finally.
		JSONObject wang = AppDriver.server.data().getJSONArray("employees").getJSONObject(2);
		Object job = wang.remove("positionNameFromInput");
		try {
			SearchContacterActivity search = Robolectric.buildActivity(SearchContacterActivity.class).setup().get();
			((EditText) search.findViewById(R.id.et_search)).setText("王");
			// A reply missing the job field still closes the loading dialog and shows a
			// search-failed toast.
			AppDriver.until(() -> !ShadowDialog.getLatestDialog().isShowing());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertEquals("搜索失败", ShadowToast.getTextOfLatestToast());
		} finally {
			wang.put("positionNameFromInput", job);
		}
	}

	@Test
	public void thePopDialogCallsTextsAndShowsTheContactsProjects() throws Exception {
		AppDriver.loginAs("zhangwei", "e1");
		ContacterActivity screen = openContacts("造价部");
		ExpandableListView list = list(screen);
		// Position 2 is the second department. Once it is open, its first member sits at position
		// 3, which the next taps reuse.
		tap(list, 2);
		awaitText(screen, "李娜");
		tap(list, 3);
		popDialog(R.id.ripple_text_call);
		Intent call = nextIntent();
		// The call action dials directly with ACTION_CALL, while the text action uses
		// ACTION_SENDTO with an smsto address.
		assertEquals(Intent.ACTION_CALL + " tel:13800000002", call.getAction() + " " + call.getData());
		tap(list, 3);
		popDialog(R.id.ripple_text_send_msg);
		Intent text = nextIntent();
		assertEquals(Intent.ACTION_SENDTO + " smsto:13800000002", text.getAction() + " " + text.getData());

		tap(list, 3);
		popDialog(R.id.ripple_text_check_project);
		Activity projects = AppDriver.next(1000);
		assertEquals(CheckContacterProjectActivity.class, projects.getClass());
		awaitText(projects, "李娜的项目 | 拨打 | 滨江花园二期");
		assertTrue(AppDriver.texts(projects).contains("城东学校改造"));
		assertTrue(AppDriver.texts(projects).contains("科技园三号楼"));
		// The projects are asked for with the contact's global id and employee id.
		JSONObject asked = AppDriver.server.lastReceived("getProjects").getJSONObject("params");
		assertEquals("g2 e2", asked.getString("globalId") + " " + asked.getString("userId"));

		// Position 0 opens the no-group entry, whose first member then sits at position 1 and has
		// no projects.
		tap(list, 0);
		awaitText(screen, "陈军");
		tap(list, 1);
		popDialog(R.id.ripple_text_check_project);
		awaitText(AppDriver.next(1000), "陈军的项目");
		AppDriver.until(() -> "无项目".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("无项目", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aProjectRowsCallIconDialsItsDirectorOrSaysThereIsNoNumber() throws Exception {
		AppDriver.loginAs("zhaoqiang", "e4");
		ProjectListActivity projects = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
		awaitText(projects, "滨江花园二期");
		awaitText(projects, "工地宿舍");
		ListView rows = (ListView) projects.findViewById(R.id.project_list);
		// Each visible row's call icon is tried. A row whose director has a number starts
		// ACTION_DIAL, and a row without one toasts the project name with 无号码 and starts nothing.
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			String name = ((TextView) row.findViewById(R.id.textview_projectlisttitle)).getText().toString();
			row.findViewById(R.id.iv_call).performClick();
			if (name.equals("滨江花园二期")) {
				Intent dial = nextIntent();
				assertEquals(Intent.ACTION_DIAL + " tel:13800000001", dial.getAction() + " " + dial.getData());
			} else {
				assertEquals("工地宿舍 无号码", name + " " + ShadowToast.getTextOfLatestToast());
				assertNull(nextIntent());
			}
		}
	}

	@Test
	public void anAvatarOpensThatContactsCard() throws Exception {
		AppDriver.loginAs("zhangwei", "e1");
		ContacterActivity screen = openContacts("造价部");
		tap(list(screen), 2);
		awaitText(screen, "李娜");
		// Child 3 is the first member of the department opened at position 2, and its avatar opens
		// the card instead of the pop dialog.
		list(screen).getChildAt(3).findViewById(R.id.contacteritem_head).performClick();
		Activity card = AppDriver.next(1000);
		assertEquals(CommonFragmentActivity.class, card.getClass());
		awaitText(card, "姓名 | 李娜 | 职位 | 造价工程师 | 部门 | 造价部 | 公司 | 湖畔建设集团 | 手机 | 13800000002");
		assertEquals(View.GONE, card.findViewById(R.id.area_personalinfo_lock).getVisibility());
		final ImageView head = (ImageView) card.findViewById(R.id.personalinfo_head);
		// The avatar is fetched from the server's head path for e2, so the test waits until a
		// bitmap 64 pixels wide is in place.
		AppDriver.until(() -> head.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 64);
		assertEquals(64, ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth());
		assertNotNull(AppDriver.server.lastReceived("head/e2"));
	}
}
