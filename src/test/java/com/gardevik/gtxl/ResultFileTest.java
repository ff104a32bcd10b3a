/*
 * Follows a task's result files screen from empty to one file and back. The test gets a task from
 * CheckItemsTest.openCheck, adds a picture through the content picker and a confirm dialog, and
 * checks the upload and the insert record that AppDriver.server receives. It then reopens the
 * screen to see the new row, deletes it by long press, and checks the delete record and delete
 * path. open relaunches the screen each time, so every list read comes from a new load rather than
 * from the one kept in memory.
 */
package com.gardevik.gtxl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.gtxl.activity.ResultFileActivity;
import com.gardevik.gtxl.model.Task;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A task's result files: the list from the DB, a picture added and recorded, a file deleted by long press. */
@RunWith(RobolectricTestRunner.class)
public class ResultFileTest {

	@Test
	public void aPictureIsUploadedToTheTaskFolderRecordedListedAndDeleted() throws Exception {
		// The task as the task detail holds it once getTaskInfo has named its result folder.
		Task task = (Task) CheckItemsTest.openCheck("zhangwei", "e1", "安装工程量审核").getIntent().getSerializableExtra("task");
		Activity files = open(task);
		assertEquals("成果文件", ((TextView) files.findViewById(R.id.titile)).getText().toString());
		// A task with no recorded result files starts with an empty list.
		assertEquals(0, list(files).getAdapter().getCount());

		files.findViewById(R.id.ripple_add_file).performClick();
		IntentForResult pick = shadowOf(files).getNextStartedActivityForResult();
		// The add button must ask for any image through ACTION_GET_CONTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		// A small file is written on external storage so that the picked URI points to a real
		// file.
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/井盖照片.jpg");
		picture.getParentFile().mkdirs();
		Files.write(picture.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
		// Robolectric does not return the picker's result by itself, so a file URI for the picture
		// is handed back as RESULT_OK.
		shadowOf(files).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("要上传此文件吗？", shadowOf(ask).getMessage().toString());
		// Accepting the confirm dialog starts the upload; the idle lets both server calls finish.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle(1500);
		assertEquals("文件更新成功", ShadowToast.getTextOfLatestToast());
		JSONObject upload = AppDriver.server.lastReceived("uploadFile").getJSONObject("params");
		// The file must go to the task's result folder under its own name.
		assertEquals("t3-resultFolder 井盖照片.jpg", upload.getString("folderId") + " " + upload.getString("fileFileName"));
		JSONObject record = AppDriver.server.lastReceived("updateResultFile").getJSONObject("params");
		assertEquals("insert", record.getString("operation"));
		assertEquals("t3", record.getString("taskId"));
		assertEquals("t3-resultFolder", record.getString("folderId"));
		// The file id from the insert record is kept to match the delete request later.
		String fileId = record.getString("fileId");

		// Reopening shows that the new row comes from a new load, not from the list left on the
		// earlier screen.
		files = open(task);
		ListView rows = list(files);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("井盖照片.jpg", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_resultfile_title)).getText().toString());
		rows.getChildAt(0).performLongClick();
		// Item 0 of the long-press menu is delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppDriver.idle(1500);
		assertEquals("文件删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows.getAdapter().getCount());
		assertEquals("delete", AppDriver.server.lastReceived("updateResultFile").getJSONObject("params").getString("operation"));
		// The delete request is looked up by the file id, and its path must end in that id.
		assertEquals("/vip/deleteFile/" + fileId, AppDriver.server.lastReceived(fileId).getString("path"));
		// A further new open confirms the record is gone.
		assertEquals(0, list(open(task)).getAdapter().getCount());
	}

	private static Activity open(Task task) {
		Activity files = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), ResultFileActivity.class).putExtra("task", task));
		// Lets the screen load its list before the caller reads it.
		AppDriver.idle(500);
		return files;
	}

	private static ListView list(Activity files) {
		return (ListView) files.findViewById(R.id.listview_resultfiles);
	}
}
