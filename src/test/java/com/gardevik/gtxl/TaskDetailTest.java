/*
 * Tests the task detail screen along the path a user takes. openDetail logs in through AppDriver,
 * opens MyTasksNewActivity, switches tab, clicks the row with the given content and launches the
 * detail from the recorded intent. It keeps that list and intent in static fields, which later
 * steps reuse to relaunch the detail offline or to hand the detail's result back to the list. Each
 * call overwrites them, so a step that reuses them refers to the latest openDetail. Checks read
 * the screens and also the server's recorded requests and live data, through sent and task.
 */
package com.gardevik.gtxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.gtxl.activity.MyTasksNewActivity;
import com.gardevik.gtxl.activity.TaskDetailNewActivity;
import com.gardevik.gtxl.model.Attatchment;
import com.gardevik.gtxl.model.Task;
import com.gardevik.gtxl.util.DBUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The task detail (TaskDetailNewActivity): the task and its materials, submitting, reviewing. */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailTest {

	/** The task list the last detail was opened from, and the intent that opened it. */
	private static Activity list;
	/**
	 * Static so the static helpers can set and read it; it holds only the latest openDetail's
	 * intent.
	 */
	private static Intent opened;

	/** My tasks on the tab, the row of the task with that content, then its detail once the files answered. */
	static Activity openDetail(String userName, String employeeId, int tab, String content) throws Exception {
		AppDriver.loginAs(userName, employeeId);
		list = Robolectric.buildActivity(MyTasksNewActivity.class).setup().get();
		// Waits twice: once for the first load and again after the tab switch reloads the list.
		MyTasksTest.loaded(list, R.id.swiperefreshlayout_tasks);
		list.findViewById(tab).performClick();
		MyTasksTest.loaded(list, R.id.swiperefreshlayout_tasks);
		ListView rows = (ListView) list.findViewById(R.id.tasks_list);
		// Clicks every row whose content matches. With no match nothing is started, so the .intent
		// read below fails on null; with several matches, the first started intent is the one
		// taken.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (content.equals(((Task) rows.getAdapter().getItem(i)).getContent())) {
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
			}
		}
		// Read as a for-result start, so the detail's result can later be handed back to this list
		// through receiveResult.
		opened = shadowOf(list).getNextStartedActivityForResult().intent;
		Activity detail = AppDriver.launch(opened);
		MyTasksTest.loaded(detail, R.id.swipe_refresh_layout);
		return detail;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The detail's menu entry, as the 更多 button shows it. */
	private static TextView menu(Activity detail, int id) {
		// Presses the button on each call, so the entry is read from the popup that has just
		// opened.
		detail.findViewById(R.id.ripple_task_detail_more).performClick();
		return (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/** Chooses the stage (and the first handler, if it has any) in the stage dialog and presses OK. */
	private static Dialog choose(Dialog dialog, int stage) {
		((Spinner) dialog.findViewById(R.id.spinner_stages)).setSelection(stage);
		// The idle lets the stage selection fill the handler spinner before OK is pressed.
		AppDriver.idle(200);
		dialog.findViewById(R.id.chooseStage_ok).performClick();
		return dialog;
	}

	private static List<String> items(Spinner spinner) {
		// Casts every adapter item to String; a spinner holding other item types would throw.
		String[] items = new String[spinner.getAdapter().getCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = (String) spinner.getAdapter().getItem(i);
		}
		return Arrays.asList(items);
	}

	private static JSONObject sent(String path) {
		// Only the most recent request on that path counts, and only its params object is
		// returned.
		return AppDriver.server.lastReceived(path).getJSONObject("params");
	}

	private static JSONObject task(String id) {
		// Linear search of the server's live task array, so it reflects changes made by requests;
		// returns null when no task has the id.
		for (Object t : AppDriver.server.data().getJSONArray("tasks")) {
			if (id.equals(((JSONObject) t).getString("id"))) {
				return (JSONObject) t;
			}
		}
		return null;
	}

	/** Until the server's answer closes the screen. */
	private static void answered(Activity detail) throws Exception {
		AppDriver.until(() -> detail.isFinishing());
	}

	@Test
	public void detailShowsTheTaskAndItsMaterialsAndOfflineTheStoredOnes() throws Exception {
		Activity detail = openDetail("lina", "e2", R.id.tv_edit, "土建工程量计算");
		assertEquals("滨江花园二期", text(detail, R.id.tv_project_name));
		assertEquals("土建工程量计算", text(detail, R.id.tv_task_content));
		assertEquals("张伟", text(detail, R.id.tv_distributor));
		assertEquals("2025-09-30", text(detail, R.id.end_date));
		ListView files = (ListView) detail.findViewById(R.id.attatchments);
		// Two materials are listed; index 1 is the csv file checked below.
		assertEquals(2, files.getAdapter().getCount());
		View csv = files.getAdapter().getView(1, null, files);
		assertEquals("building-quantities.csv", ((TextView) csv.findViewById(R.id.tv_attatchment_name)).getText().toString());
		assertEquals("49B", ((TextView) csv.findViewById(R.id.size)).getText().toString());
		((Attatchment) files.getAdapter().getItem(1)).setFileSize("3221225472");
		assertEquals("3.0GB", ((TextView) files.getAdapter().getView(1, null, files).findViewById(R.id.size)).getText().toString());
		assertEquals("resultFolder", sent("getTaskInfo").getString("fileType"));
		assertEquals(2, DBUtil.queryAttatchments("t1").size());
		// The materials and the stages were written to the local DB, which the offline relaunch
		// below reads.
		assertEquals(4, DBUtil.queryAllStages("i1").size());

		// Goes offline and relaunches from the stored intent: the materials must come from the DB,
		// and no further getTaskInfo request may be sent.
		MyTasksTest.offline();
		int asked = MyTasksTest.count("/getTaskInfo");
		Activity stored = AppDriver.launch(opened);
		MyTasksTest.loaded(stored, R.id.swipe_refresh_layout);
		ListView storedFiles = (ListView) stored.findViewById(R.id.attatchments);
		assertEquals("土建算量说明.txt", ((Attatchment) storedFiles.getAdapter().getItem(0)).getFileName());
		assertEquals(2, storedFiles.getAdapter().getCount());
		assertEquals(asked, MyTasksTest.count("/getTaskInfo"));
	}

	@Test
	public void aMaterialIsDownloadedOnceThenOpens() throws Exception {
		Activity detail = openDetail("lina", "e2", R.id.tv_edit, "土建工程量计算");
		ListView files = (ListView) detail.findViewById(R.id.attatchments);
		// Clicks the csv row; the file is not stored locally yet, so a download dialog appears
		// instead of the file opening.
		files.performItemClick(files.getAdapter().getView(1, null, files), 1, 1);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("要打开当前文件需要先联网下载，确定要下载吗？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The expected local path joins the project name shown above with the file name.
		File local = new File(Environment.getExternalStorageDirectory(), "vv/滨江花园二期/资料/building-quantities.csv");
		// Waits until the view intent has been started; by then the downloaded file is on disk.
		AppDriver.until(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Intent open = shadowOf(detail).getNextStartedActivity();
		assertEquals("item,unit,quantity\nconcrete,m3,1250\nrebar,t,96.4\n", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(local.getPath(), open.getData().getPath());

		// Counted after the first download, so the second open below must reuse the local file: no
		// new dialog, the same path, and no further request for the file.
		int downloads = MyTasksTest.count("/file/f2");
		Dialog last = ShadowDialog.getLatestDialog();
		files.performItemClick(files.getAdapter().getView(1, null, files), 1, 1);
		assertSame(last, ShadowDialog.getLatestDialog());
		assertEquals(local.getPath(), shadowOf(detail).getNextStartedActivity().getData().getPath());
		assertEquals(downloads, MyTasksTest.count("/file/f2"));
	}

	@Test
	public void aParticipantMayNotSubmit() throws Exception {
		Activity detail = openDetail("lina", "e2", R.id.tv_edit, "给排水工程量编制");
		menu(detail, R.id.tv_task_commit).performClick();
		assertEquals("您是参与人，不允许提交任务", ShadowToast.getTextOfLatestToast());
		// The refusal is only a toast; no dialog has been shown.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aSubmissionReachesTheChosenHandlerWhoseRejectionSendsItBack() throws Exception {
		Activity detail = openDetail("zhangwei", "e1", R.id.tv_edit, "教学楼土建工程量编制");
		// The task's creator sees no check entry, and the commit entry carries the submit label.
		assertEquals(View.GONE, menu(detail, R.id.tv_task_check).getVisibility());
		TextView commit = menu(detail, R.id.tv_task_commit);
		assertEquals("任务提交", commit.getText().toString());
		commit.performClick();
		Dialog stages = ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("汇总", "审核", "审定"), items((Spinner) stages.findViewById(R.id.spinner_stages)));
		// Index 2 is the third stage, which has no handler: the hint becomes visible, a toast
		// explains, and the dialog stays open.
		choose(stages, 2);
		assertEquals(View.VISIBLE, stages.findViewById(R.id.tv_no_dealer).getVisibility());
		assertEquals("此阶段无处理人，请在网页端添加处理人后再试", ShadowToast.getTextOfLatestToast());
		((Spinner) stages.findViewById(R.id.spinner_stages)).setSelection(1);
		AppDriver.idle(200);
		assertEquals(Arrays.asList("李娜", "王芳"), items((Spinner) stages.findViewById(R.id.spinner_dealer)));
		stages.findViewById(R.id.chooseStage_ok).performClick();
		answered(detail);
		assertEquals("任务提交成功", ShadowToast.getTextOfLatestToast());
		JSONObject submit = sent("submitTask");
		// Five params joined into one string so that a single assertion shows them all: task,
		// current stage, new stage, handler id and name.
		assertEquals("t7 s11 s13 e2 李娜", submit.getString("id") + " " + submit.getString("currentStageId") + " "
				+ submit.getString("newStageId") + " " + submit.getString("examineId") + " " + submit.getString("examineName"));
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		// Passes the detail's result back to the list, which then must drop t7.
		shadowOf(list).receiveResult(opened, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		assertFalse(MyTasksTest.ids((ListView) list.findViewById(R.id.tasks_list)).contains("t7"));

		// The chosen handler now sees the same task on the check tab, where the check entry is
		// visible and the menu item carries the review label.
		Activity review = openDetail("lina", "e2", R.id.tv_check, "教学楼土建工程量编制");
		assertEquals(View.VISIBLE, menu(review, R.id.tv_task_check).getVisibility());
		TextView check = menu(review, R.id.tv_task_commit);
		assertEquals("任务审核", check.getText().toString());
		check.performClick();
		Dialog verdict = ShadowDialog.getLatestDialog();
		((EditText) verdict.findViewById(R.id.et_task_check_comment)).setText("地下室工程量需复核");
		// Not passing opens a stage dialog that lists only the stages before the current one.
		verdict.findViewById(R.id.tv_task_check_notpass).performClick();
		Dialog back = ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("编制", "汇总"), items((Spinner) back.findViewById(R.id.spinner_stages)));
		choose(back, 0);
		answered(review);
		assertEquals("审核提交成功", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(review).getResultIntent().getBooleanExtra("isSubmit", false));
		JSONObject rejected = sent("sendCheckTask");
		assertEquals("0 地下室工程量需复核 s11", rejected.getString("isPass") + " " + rejected.getString("examineReason") + " " + rejected.getString("newStageId"));
		// The server's own data shows the task back at stage s11 with handler e1.
		assertEquals("s11 e1", task("t7").getString("stageId") + " " + task("t7").getString("handlerId"));
	}

	@Test
	public void aPassMovesTheTaskToALaterStageAndItsHandler() throws Exception {
		Activity detail = openDetail("zhangwei", "e1", R.id.tv_check, "校舍安装工程量审核");
		menu(detail, R.id.tv_task_commit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_task_check_pass).performClick();
		Dialog stages = ShadowDialog.getLatestDialog();
		// Passing offers only the stages after the current one; here there is just one.
		assertEquals(Arrays.asList("审定"), items((Spinner) stages.findViewById(R.id.spinner_stages)));
		choose(stages, 0);
		answered(detail);
		assertEquals("审核提交成功", ShadowToast.getTextOfLatestToast());
		JSONObject passed = sent("sendCheckTask");
		assertEquals("1 s23 e3", passed.getString("isPass") + " " + passed.getString("newStageId") + " " + passed.getString("examineId"));
		// The task moved to s23, whose handler e3 the pass request named.
		assertEquals("s23 e3", task("t8").getString("stageId") + " " + task("t8").getString("handlerId"));
	}
}
