/*
 * Drives the review screen under Robolectric. openCheck signs a user in, goes from the my-tasks
 * list through the task detail's popup menu to CheckTaskActivity, and returns that screen. The
 * tests then check the listed items, the reason dialog and what the submission sends, the check
 * file's download and upload round trip, and rebuilding the screen. AppDriver.idle lets background
 * loads and server replies finish between taps. AppDriver.server records each request, so
 * assertions can read back what the screen sent.
 */
package com.gardevik.gtxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.gardevik.gtxl.activity.CheckTaskActivity;
import com.gardevik.gtxl.activity.MyTasksNewActivity;
import com.gardevik.gtxl.model.Attatchment;
import com.gardevik.gtxl.model.Task;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The check items of a task under review, reached from the task detail's menu, and its check file. */
@RunWith(RobolectricTestRunner.class)
public class CheckItemsTest {

	/** My tasks, tab 待我审核, the task's row, then the detail's menu entry 进行审核. */
	static Activity openCheck(String userName, String employeeId, String content) {
		// The login comes before the tasks screen is built, so that screen starts with this user
		// signed in.
		AppDriver.loginAs(userName, employeeId);
		Activity tasks = Robolectric.buildActivity(MyTasksNewActivity.class).setup().get();
		SwipeRefreshLayout loading = (SwipeRefreshLayout) tasks.findViewById(R.id.swiperefreshlayout_tasks);
		// Waits for the first load before switching tabs. The tab click below starts another load,
		// which is waited for again.
		waitLoaded(loading);
		tasks.findViewById(R.id.tv_check).performClick();
		waitLoaded(loading);
		ListView rows = (ListView) tasks.findViewById(R.id.tasks_list);
		// Every row whose content matches is clicked. The detail screen used is whatever
		// AppDriver.next returns afterwards.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (content.equals(((Task) rows.getAdapter().getItem(i)).getContent())) {
				// getView(i, null, rows) builds a fresh row view for the click, so the row does
				// not need to be a laid-out child of the list.
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
			}
		}
		Activity detail = AppDriver.next(2000);
		AppDriver.idle(500);
		detail.findViewById(R.id.ripple_task_detail_more).performClick();
		// The detail's menu is a popup window, not a dialog, so it is found as the application's
		// latest popup window.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tv_task_check).performClick();
		Activity check = AppDriver.next(2000);
		// Proves the menu entry led to the review screen and not to some other activity.
		assertEquals(CheckTaskActivity.class, check.getClass());
		AppDriver.idle(1000);
		return check;
	}

	/**
	 * Polls at most 100 times, 100 ms each, so waiting stops after 10 seconds of idle time or as
	 * soon as refreshing clears.
	 */
	private static void waitLoaded(SwipeRefreshLayout loading) {
		for (int t = 0; t < 100 && loading.isRefreshing(); t++) {
			AppDriver.idle(100);
		}
	}

	@Test
	public void itemsOfTheStageAreListedTickedAndAFileStageShowsItsFile() {
		ListView items = (ListView) openCheck("lina", "e2", "土建工程量审核").findViewById(R.id.listview_check);
		assertEquals(3, items.getAdapter().getCount());
		// getChildAt(1) matches position 1 only while the first visible row is position 0, which
		// holds for a freshly laid-out short list.
		CheckBox second = (CheckBox) items.getChildAt(1).findViewById(R.id.check);
		assertTrue(second.isChecked());
		assertEquals("图纸版本一致", ((TextView) items.getChildAt(1).findViewById(R.id.tv_attatchment_title)).getText().toString());

		// A task whose stage is a file shows one attachment row in the same list instead of check
		// items.
		ListView file = (ListView) openCheck("zhangwei", "e1", "安装工程量审核").findViewById(R.id.listview_check);
		assertEquals(1, file.getAdapter().getCount());
		assertEquals("安装审核记录.txt", ((Attatchment) file.getAdapter().getItem(0)).getFileName());
	}

	@Test
	public void anUntickedItemAsksForAReasonThatTheSubmissionCarries() {
		Activity check = openCheck("lina", "e2", "土建工程量审核");
		ListView items = (ListView) check.findViewById(R.id.listview_check);
		// The second item starts ticked, so clicking it unticks it, and unticking opens the reason
		// dialog.
		items.getChildAt(1).findViewById(R.id.check).performClick();
		Dialog reason = ShadowDialog.getLatestDialog();
		EditText text = (EditText) reason.findViewById(R.id.et_task_check_comment);
		assertEquals("请填写原因", text.getHint().toString());
		text.setText("图纸为旧版");
		reason.findViewById(R.id.tv_task_check_pass).performClick();
		assertFalse(reason.isShowing());

		check.findViewById(R.id.tv_check_ok).performClick();
		AppDriver.idle(1000);
		assertEquals("提交审核项成功", ShadowToast.getTextOfLatestToast());
		assertTrue(check.isFinishing());
		// passItems has one entry per listed item, in list order. The untouched first item stays
		// 1, and the unticked second item is 0 and carries the typed reason.
		JSONArray sent = AppDriver.server.lastReceived("sendCheckItems").getJSONObject("params").getJSONArray("passItems");
		assertEquals(3, sent.size());
		assertEquals(1, sent.getJSONObject(0).getIntValue("isPass"));
		assertEquals(0, sent.getJSONObject(1).getIntValue("isPass"));
		assertEquals("图纸为旧版", sent.getJSONObject(1).getString("itemReason"));
	}

	@Test
	public void theCheckFileDownloadsAndOpensAndTheEditedCopyGoesBack() throws Exception {
		Activity check = openCheck("zhangwei", "e1", "安装工程量审核");
		// This is where the download is expected to write the file. The test reads and rewrites it
		// here.
		File local = new File(Environment.getExternalStorageDirectory(), "vv/滨江花园二期/资料/安装审核记录.txt");
		download(check);
		assertEquals("安装工程量审核记录：待审核人填写。", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
		// After the download, the screen starts a view intent pointing at the local copy.
		Intent open = shadowOf(check).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(local.getPath(), open.getData().getPath());

		// The local copy is changed before pressing OK. At a file stage, OK asks whether to upload
		// the file instead of submitting items.
		Files.write(local.toPath(), "审核意见：通过。".getBytes(StandardCharsets.UTF_8));
		check.findViewById(R.id.tv_check_ok).performClick();
		AlertDialog upload = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要将当前文件上传吗？", shadowOf(upload).getMessage().toString());
		upload.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle(1500);
		assertEquals("文件更新成功", ShadowToast.getTextOfLatestToast());

		// The local copy is deleted and downloaded again, so the check below proves the server now
		// holds the edited text.
		local.delete();
		download(check);
		assertEquals("审核意见：通过。", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
	}

	/** The system recreates the check screen (a rotation): the items are listed again. */
	@Test
	public void theItemsComeBackWhenTheScreenIsRecreated() {
		Intent toCheck = openCheck("lina", "e2", "土建工程量审核").getIntent();
		// A second screen is built from the same intent so its controller can drive recreate().
		// After that, get() returns the rebuilt instance whose list is counted.
		ActivityController<CheckTaskActivity> check = Robolectric.buildActivity(CheckTaskActivity.class, toCheck).setup();
		AppDriver.idle(1000);
		check.recreate();
		AppDriver.idle(1500);
		assertEquals(3, ((ListView) check.get().findViewById(R.id.listview_check)).getAdapter().getCount());
	}

	private static void download(Activity check) {
		ListView file = (ListView) check.findViewById(R.id.listview_check);
		// The file stage has a single row, so position 0 is the file.
		file.performItemClick(file.getChildAt(0), 0, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("要打开当前文件需要先联网下载，确定要下载吗？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle(1500);
	}
}
