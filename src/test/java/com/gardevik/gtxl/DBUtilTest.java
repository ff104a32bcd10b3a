/*
 * Exercises DBUtil's queries directly against the Robolectric database, after setUp points GECUtil
 * and DBUtil at the test application. Projects go in through GECUtil's parse-and-save path, tasks
 * and contacts through DBUtil saves, and notifications as relation rows. Results are joined into a
 * comma string of ids, or of another getter's values called by reflection, so both membership and
 * order are checked. signIn writes the userInfo preferences that the contact search and the
 * message list depend on.
 */
package com.gardevik.gtxl;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.gardevik.gtxl.model.Contacter;
import com.gardevik.gtxl.model.Project;
import com.gardevik.gtxl.model.RelationshipUserNotification;
import com.gardevik.gtxl.model.SimpleNotify;
import com.gardevik.gtxl.model.Task;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.gtxl.util.GECUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local queries the lists rest on: by employee, status and order, the filters, sorts and searches, and the
 * message list grouped by sender. DBUtil keeps its first helper for the JVM, so each test uses its own ids.
 */
@RunWith(RobolectricTestRunner.class)
public class DBUtilTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		GECUtil.setContext(app);
		DBUtil.init(app);
	}

	private void signIn(String employeeId, String customerId, String globalId) {
		// commit writes the preferences before returning, so the queries that follow see the
		// signed-in ids.
		app.getSharedPreferences("userInfo", 0).edit().putString("employeeId", employeeId)
				.putString("customerId", customerId).putString("globalId", globalId).commit();
	}

	private static JSONObject project(String id, int status, String created, String plan, String director, String company)
			throws Exception {
		// The name is "工程" followed by the id, which lets a search by name pick out exactly one
		// project.
		return new JSONObject().put("id", id).put("name", "工程" + id).put("status", status).put("createdDate", created)
				.put("planDate", plan).put("directorName", director).put("companyName", company);
	}

	private static String ids(List<?> rows) throws Exception {
		return values(rows, "getId");
	}

	private static String values(List<?> rows, String getter) throws Exception {
		StringBuilder out = new StringBuilder();
		for (Object row : rows) {
			// The getter is looked up by name on each row's own class, so any row type with that
			// public no-argument method works. Commas go only between values.
			out.append(out.length() > 0 ? "," : "").append(row.getClass().getMethod(getter).invoke(row));
		}
		return out.toString();
	}

	@Test
	public void projectsByStatusAndOrderFilteredSearchedAndReplacedPerEmployee() throws Exception {
		// Saved as the project list saves the project system's answer.
		JSONArray mine = new JSONArray().put(project("pa1", 2, "2024-01-10", "2024-03-01", "张伟", "甲公司"))
				.put(project("pa2", 2, "2024-02-10", "2024-04-01", "李娜", "乙公司"))
				.put(project("pa3", 3, "2024-03-10", "2024-05-01", "张伟", "乙公司"));
		GECUtil.saveProjectsToDB(GECUtil.doParseProjects(mine), "ea");
		// pb1 belongs to eb, so every ea query below also proves other employees' projects are
		// left out.
		GECUtil.saveProjectsToDB(GECUtil.doParseProjects(new JSONArray().put(project("pb1", 2, "2024-06-01", "2024-03-01", "张伟", "乙公司"))), "eb");

		// The expected orders here and below follow createdDate, newest first: pa3 in March, pa2
		// in February, pa1 in January.
		assertEquals("pa2,pa1", ids(DBUtil.queryProjectsByDefaultEmployeeIdAndStatusWithDefaultOrder(2, "ea")));
		assertEquals("pa3", ids(DBUtil.queryProjectsByDefaultEmployeeIdAndStatusWithDefaultOrder(3, "ea")));
		assertEquals("pa3,pa2,pa1", ids(DBUtil.queryProjectByDefaultOrder("ea")));

		long march = GECUtil.getTimeStampFromString("2024-03-01", "yyyy-MM-dd");
		long april = GECUtil.getTimeStampFromString("2024-04-01", "yyyy-MM-dd");
		assertEquals("pa1,pa3", ids(DBUtil.filterProjectsFromDB("ea", "张伟", null, 0, 0, 0)));
		assertEquals("pa3", ids(DBUtil.filterProjectsFromDB("ea", "张伟", "乙公司", 0, 0, 0)));
		// Plan dates from March 1 to April 1 include both ends: pa1 on 03-01 and pa2 on 04-01.
		assertEquals("pa1,pa2", ids(DBUtil.filterProjectsFromDB("ea", "", "", march, april, 0)));
		// An end of 0 leaves the plan range open above, so all three plans from March on match.
		assertEquals("pa1,pa2,pa3", ids(DBUtil.filterProjectsFromDB("ea", "", "", march, 0, 0)));
		// Both null and empty text act as no filter. The last argument picks the status, so 3
		// gives only pa3.
		assertEquals("pa3", ids(DBUtil.filterProjectsFromDB("ea", null, null, 0, 0, 3)));

		// Name, director or company, and only the employee's own, newest first.
		assertEquals("pa3,pa2", ids(DBUtil.searchProjects("ea", "乙")));
		assertEquals("pa3,pa1", ids(DBUtil.searchProjects("ea", "张")));
		assertEquals("pa2", ids(DBUtil.searchProjects("ea", "工程pa2")));

		// Saving pa4 for ea leaves only pa4, so a save replaces that employee's earlier projects,
		// while eb's pb1 stays.
		GECUtil.saveProjectsToDB(GECUtil.doParseProjects(new JSONArray().put(project("pa4", 2, "2024-07-01", "", "张伟", ""))), "ea");
		assertEquals("pa4", ids(DBUtil.queryProjectByDefaultOrder("ea")));
		assertEquals("pb1", ids(DBUtil.queryProjectByDefaultOrder("eb")));
	}

	private static Task task(String id, String employeeId, String parentId, int type, String content, String project,
			String distributor, String pinyin, long distributed, long plan) {
		Task task = new Task();
		task.setId(id);
		task.setUserEmployeeId(employeeId);
		task.setParentId(parentId);
		// A task with no parent is marked as a parent, and the others as children.
		task.setIsParent(parentId == null ? 1 : 0);
		task.setTaskType(type);
		task.setContent(content);
		task.setProjectName(project);
		task.setDistributionName(distributor);
		task.setDistributionNamePinYin(pinyin);
		task.setLongDistributionDate(distributed);
		task.setLongPlanDate(plan);
		return task;
	}

	@Test
	public void myTasksAreTopLevelAndFilteredSortedAndSearchedPerEmployee() throws Exception {
		// ta1c is ta1's child, and tx1 belongs to another employee. Both are left out of the
		// top-level task lists.
		DBUtil.saveOrUpdateTasks(new ArrayList<Task>(Arrays.asList(
				task("ta1", "et", null, 1, "绘制图纸", "东区工程", "王芳", "wangfang", 100, 3000),
				task("ta2", "et", null, 3, "审核预算", "西区工程", "赵强", "zhaoqiang", 300, 1000),
				task("ta3", "et", null, 1, "编制清单", "西区工程", "王芳", "wangfang", 200, 2000),
				task("ta1c", "et", "ta1", 1, "子任务清单", "东区工程", "王芳", "wangfang", 400, 1500),
				task("tx1", "ex", null, 1, "编制清单", "西区工程", "王芳", "wangfang", 500, 2000))));

		// The order matches distribution time, newest first: ta2 at 300, ta3 at 200, ta1 at 100.
		assertEquals("ta2,ta3,ta1", ids(DBUtil.getMyTasks("et")));
		assertEquals("ta1,ta3", ids(DBUtil.filtTasksFromDB("et", 0, 0, "王芳", null, 0)));
		assertEquals("ta3", ids(DBUtil.filtTasksFromDB("et", 0, 0, "王芳", "西区工程", 0)));
		assertEquals("ta2", ids(DBUtil.filtTasksFromDB("et", 0, 0, null, null, 3)));
		// Plan dates 1000 to 2000 include both ends: ta2 at 1000 and ta3 at 2000. ta1c at 1500 is
		// left out because it is a child.
		assertEquals("ta2,ta3", ids(DBUtil.filtTasksFromDB("et", 1000, 2000, null, null, 0)));
		// false sorts descending, giving plans 3000, 2000, 1000. true on pinyin sorts ascending,
		// wangfang before zhaoqiang.
		assertEquals("ta1,ta3,ta2", ids(DBUtil.sortTasksFromDB("et", "longPlanDate", false)));
		assertEquals("王芳,王芳,赵强", values(DBUtil.sortTasksFromDB("et", "distributionNamePinYin", true), "getDistributionName"));

		// Content, project or assigner, only the employee's own, sub-tasks included, newest first.
		assertEquals("ta1c,ta3", ids(DBUtil.searchTasks("et", "清单")));
		assertEquals("ta2,ta3", ids(DBUtil.searchTasks("et", "西区")));
		assertEquals("ta2", ids(DBUtil.searchTasks("et", "赵")));
	}

	@Test
	public void contactsAreSearchedByNameOrDepartmentInTheCurrentCompany() throws Exception {
		signIn("ec", "cc1", "gc");
		String[][] rows = { { "k1", "王芳", "造价部", "cc1" }, { "k2", "王强", "工程部", "cc2" }, { "k3", "李娜", "造价部", "cc1" } };
		for (String[] row : rows) {
			Contacter contacter = new Contacter();
			contacter.setId(row[0]);
			contacter.setName(row[1]);
			contacter.setDepartmentName(row[2]);
			contacter.setCustomer(row[3]);
			DBUtil.saveOrUpdateContacter(contacter);
		}
		// "王" also matches 王强, but that contact is in company cc2, not the signed-in cc1, so only
		// k1 comes back.
		assertEquals("k1", ids(DBUtil.queryContacterByName("王")));
		// "造价" matches the department name, so both cc1 contacts of that department are returned.
		assertEquals("k1,k3", ids(DBUtil.queryContacterByName("造价")));
	}

	private static void received(String employeeId, String sender, String name, String title, long time, boolean read)
			throws Exception {
		RelationshipUserNotification relation = new RelationshipUserNotification();
		// Fresh GUIDs make every call a new row, even for the same sender.
		relation.setId(GECUtil.createGUID());
		relation.setNotificationId(GECUtil.createGUID());
		relation.setEmployeeId(employeeId);
		relation.setFromGlobalId(sender);
		relation.setFromName(name);
		relation.setTitle(title);
		relation.setSendTime(time);
		relation.setRead(read);
		DBUtil.saveOrUpdateRelationshipUserNotification(relation);
	}

	@Test
	public void messageListHasOneRowPerSenderWithNewestTitleAndUnreadCountNewestFirst() throws Exception {
		signIn("en", "c1", "gn");
		received("en", "s-old", "王芳", "旧通知", 1000, false);
		received("en", "s-new", "平台", "第一条", 2000, true);
		received("en", "s-new", "平台", "最新一条", 5000, false);
		received("en", "s-new", "平台", "第二条", 3000, false);
		// This row is the newest of all but belongs to another employee, so it must not form or
		// change a row.
		received("en-other", "s-old", "王芳", "别人的通知", 9000, false);

		ArrayList<SimpleNotify> list = GECUtil.dogetNotifyFromDB(app);
		assertEquals(2, list.size());
		SimpleNotify first = list.get(0), second = list.get(1);
		// For s-new, the title is from the 5000 message. The count is 2 because the 5000 and 3000
		// messages are unread and the 2000 one is read. s-new comes before s-old because its
		// newest message is later.
		assertEquals("s-new 平台 最新一条 5000 2", first.getSenderId() + " " + first.getSenderName() + " " + first.getTitle() + " "
				+ first.getSendTime() + " " + first.getNumber());
		assertEquals("s-old 旧通知 1000 1", second.getSenderId() + " " + second.getTitle() + " " + second.getSendTime() + " "
				+ second.getNumber());
	}
}
