/*
 * Lists the files attached to one task, passed in as the "task" extra, and lets the user add or
 * delete them. Files are read from the local database on a worker thread and shown through
 * mHandler on the main thread. A delete goes to the server first and, only on success, leaves the
 * database, the list and the file store. An add picks an image, uploads it, registers it with the
 * server as an "insert" and saves it locally under the id the server returns. mResultFiles is both
 * the adapter's data and what context-menu positions index.
 */
package com.gardevik.gtxl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.gardevik.gtxl.R;
import com.gardevik.gtxl.adaper.ResultFileListAdapter;
import com.gardevik.gtxl.model.ResultFile;
import com.gardevik.gtxl.model.Task;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Activity-- 成果文件页面
 */
public class ResultFileActivity extends Activity implements View.OnClickListener {
	private RippleView mRippleBack;
	private ListView mListviewFiles;
	private ArrayList<ResultFile> mResultFiles;
	private ResultFileListAdapter mAdapter;
	private RippleView mRippleAddFile;
	/**
	 * Request code matched in onActivityResult for the image picker.
	 */
	public static final int REQUEST_CODE_FILE = 1;
	private Task mTask;
	private ProgressDialog mDialog;
	private TextView mTextViewTitle;
	/**
	 * Handler codes; GET_FILES_FROM_DB_FAIL works out to 2.
	 */
	public static final int GET_FILES_FROM_DB_SUCCESS = 1;
	public static final int GET_FILES_FROM_DB_FAIL = GET_FILES_FROM_DB_SUCCESS + 1;
	/**
	 * Runs on the main thread that created it. On success the adapter takes the list just loaded,
	 * so mResultFiles and the adapter share that list from then on.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GET_FILES_FROM_DB_SUCCESS:
				mAdapter.setData(mResultFiles);
				mAdapter.notifyDataSetChanged();
				GECUtil.setListViewHeightBasedOnChildren(mListviewFiles);
				break;

			case GET_FILES_FROM_DB_FAIL:
				Toast.makeText(ResultFileActivity.this, "获取文件失败", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GECUtil.setStatusBar(this);
		// setTheme comes before super.onCreate and setContentView so the theme applies to the
		// views inflated below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		}
		super.onCreate(savedInstanceState);
		// The task must be in the intent: its id, project, folder and isSystem flag drive the
		// title, the query and every server call.
		mTask = (Task) getIntent().getSerializableExtra("task");
		setContentView(R.layout.activity_result_file);
		mRippleBack = (RippleView) findViewById(R.id.ripple_result_file_back);
		mListviewFiles = (ListView) findViewById(R.id.listview_resultfiles);
		mRippleAddFile = (RippleView) findViewById(R.id.ripple_add_file);
		mTextViewTitle = (TextView) findViewById(R.id.titile);
		// An isSystem of 0 titles the page as process files; any other value titles it as result
		// files.
		mTextViewTitle.setText(mTask.getIsSystem() == 0 ? "过程文件" : "成果文件");
		mRippleAddFile.setOnClickListener(this);
		mRippleBack.setOnClickListener(this);
		mResultFiles = new ArrayList<ResultFile>();
		mAdapter = new ResultFileListAdapter();
		mAdapter.setContext(this);
		mAdapter.setData(mResultFiles);
		mListviewFiles.setAdapter(mAdapter);
		mListviewFiles.setSelector(new ColorDrawable(0));
		mListviewFiles
		.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// Item id 0 here is the case onContextItemSelected treats as delete.
				menu.addSubMenu(0, 0, 0, "删除");
				
			}
		});
		doGetFilesFromDB();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The long-pressed row's position indexes mResultFiles, the list the adapter shows.
		int position = info.position;
		ResultFile resultFile;
		switch (item.getItemId()) {
		case 0: // 删除成果文件
			resultFile = mResultFiles.get(position);
			deleteResultFileFromVPM(resultFile, position);
			break;

		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	private void deleteResultFileFromVPM(final ResultFile resultFile,
			final int position) {
		// Sends a "delete" carrying the record's server id, resultFile.getId(). Local state
		// changes only in sendSuccess, so a failed request leaves the list and database as they
		// were.
		GECUtil.sendUpdateResultFile(getApplicationContext(),
				GECConfig.accessType, GECUtil.getToken(getApplicationContext()),
				GECUtil.getEmployeeId(getApplicationContext()),
				mTask.getProjectId(), GECUtil.getCustomerId(getApplicationContext()),
				resultFile.getFileId(), mTask.getResultFolderIdVCD(), resultFile.getId(),
				"delete", mTask.getId(), mTask.getIsSystem(), new SendOperatorResultFileListener() {

					@Override
					public void sendSuccess(String id) {
						deleteResultFileFromDB(resultFile);
						// Removes the entry itself, not the position captured when the menu
						// opened, which an earlier delete may have shifted.
						mResultFiles.remove(resultFile);
						mAdapter.notifyDataSetChanged();
						GECUtil.setListViewHeightBasedOnChildren(mListviewFiles);
						Toast.makeText(ResultFileActivity.this, "文件删除成功", Toast.LENGTH_SHORT).show();
						// Given the same fileId that was sent in the delete request above.
						GECUtil.deleteFileFromVCD(resultFile.getFileId(),
								ResultFileActivity.this);
					}

					@Override
					public void sendFail(String message) {
						Toast.makeText(ResultFileActivity.this, "文件删除失败", Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	
	/**
	 * Deletes on a worker thread and only prints an SQLException; the caller drops the row from
	 * the list either way.
	 */
	private void deleteResultFileFromDB(final ResultFile file) {
		new Thread() {

			@Override
			public void run() {
				try {
					DBUtil.deleteResultFile(file);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

		}.start();
	}

	/**
	 * Loads the task's files off the main thread and replaces mResultFiles with the result, which
	 * the handler then hands to the adapter.
	 */
	private void doGetFilesFromDB() {
		new Thread() {
			public void run() {
				try {
					mResultFiles = (ArrayList<ResultFile>) DBUtil
							.queryResultFiles(mTask.getId());
					mHandler.sendEmptyMessage(GET_FILES_FROM_DB_SUCCESS);
				} catch (SQLException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(GET_FILES_FROM_DB_FAIL);
				}
			};
		}.start();

	};

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics session tracking, paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ripple_result_file_back:
			finish();
			break;

		case R.id.ripple_add_file:
			// Opens a content picker limited to images; the chosen item comes back through
			// onActivityResult.
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, REQUEST_CODE_FILE);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or any other request code does nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_FILE) {
				showIfDownloadDialog(data);
			}
		}
	}

	@SuppressLint("NewApi")
	private void showIfDownloadDialog(final Intent data) {
		AlertDialog.Builder dialog;
		// From ICE_CREAM_SANDWICH on, the dialog uses the Holo light theme; earlier versions use
		// the plain builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_LIGHT);
		} else {
			dialog = new AlertDialog.Builder(this);
		}
		dialog.setTitle("注意").setMessage("要上传此文件吗？");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MobclickAgent.onEvent(ResultFileActivity.this, GECConfig.vv_result_file_upload);
				final Uri uri = data.getData();
				// The content uri is turned into a file path, which gives both the upload source
				// and the file name.
				String path = GECUtil.getPath(getApplicationContext(), uri);
				final ResultFile file = new ResultFile();
				file.setLocalPath(path);
				// Keeps the text after the last slash: "/sdcard/DCIM/a.jpg" gives "a.jpg". With no
				// slash, lastIndexOf returns -1, so the whole path is kept.
				String name = path.substring(path.lastIndexOf("/") + 1);
				file.setFileName(name);
				file.setTaskId(mTask.getId());
				file.setFolderId(mTask.getResultFolderIdVCD());
				// Dismissed in both upload callbacks.
				mDialog = ProgressDialog.show(ResultFileActivity.this, "请稍后", "正在上传。。。");
				try {
					GECUtil.doUploadFile(getApplicationContext(), path,
							GECUtil.getCustomerId(getApplicationContext()),
							mTask.getResultFolderIdVCD(), mTask.getProjectId(),
							GECUtil.getEmployeeId(getApplicationContext()),
							2, "",
							new UploadFileListener() {
								@Override
								public void uploadSuccess(String fileId) {
									mDialog.dismiss();
									file.setFileId(fileId);
									// There is no record id yet, so null is sent with the action
									// "insert"; the id the server assigns arrives in sendSuccess.
									GECUtil.sendUpdateResultFile(
											getApplicationContext(),
											GECConfig.accessType, GECUtil.getToken(getApplicationContext()),
											GECUtil.getEmployeeId(getApplicationContext()),
											mTask.getProjectId(),
											GECUtil.getCustomerId(getApplicationContext()),
											fileId,
											mTask.getResultFolderIdVCD(), null,
											"insert",
											mTask.getId(), mTask.getIsSystem(),
											new SendOperatorResultFileListener() {

												@Override
												public void sendSuccess(
														String id) {
													file.setId(id);
													try {
														// Stored locally only after the server has assigned
														// the record id; an SQLException is only printed.
														DBUtil.saveOrUpdateResultFiles(file);
													} catch (SQLException e) {
														e.printStackTrace();
													}
													Toast.makeText(
															ResultFileActivity.this, "文件更新成功", Toast.LENGTH_SHORT)
															.show();
												}

												@Override
												public void sendFail(
														String message) {
													Toast.makeText(
															ResultFileActivity.this, "文件更新失败", Toast.LENGTH_SHORT)
															.show();
												}
											});
									// These steps run right after the insert request starts,
									// without waiting for its result, so the row appears even if
									// the insert later fails.
									Toast.makeText(ResultFileActivity.this,
											"添加文件成功", Toast.LENGTH_SHORT).show();
									mResultFiles.add(file);
									mAdapter.notifyDataSetChanged();
									GECUtil.setListViewHeightBasedOnChildren(mListviewFiles);
								}

								@Override
								public void uploadFail(String message) {
									mDialog.dismiss();
									Toast.makeText(ResultFileActivity.this,
											"添加文件失败", Toast.LENGTH_SHORT).show();
								}

							});
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
		// Cancel only closes the dialog.
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.create().show();
	}

	/**
	 * Reports the outcome of sendUpdateResultFile; on success, id is the server record id, which
	 * an insert stores with setId.
	 */
	public interface SendOperatorResultFileListener {

		void sendSuccess(String id);

		void sendFail(String message);
	}

	/**
	 * Reports the outcome of doUploadFile; fileId becomes the ResultFile's fileId and is then sent
	 * in the insert.
	 */
	public interface UploadFileListener {

		void uploadSuccess(String fileId);

		void uploadFail(String message);
	}

}
