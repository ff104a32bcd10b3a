/*
 * Shows one task, passed in as a serializable "task" intent extra, lists its material attachments,
 * and lets the user submit or review the task by moving it to another stage. onCreate sets up the
 * views and then starts two background loads. The first loads attachments from the server when the
 * network is up; they are saved to the local database and read back. When offline they come
 * straight from the database. The second fetches the item's stages and saves them through DBUtil.
 * Worker threads and HTTP callbacks report to mHandler with integer codes. The handler refreshes
 * the list, closes dialogs, shows toasts, and after a successful submit or review finishes with
 * RESULT_OK.
 */
package com.gardevik.gtxl.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.gardevik.gtxl.R;
import com.gardevik.gtxl.adaper.NewTaskDetailAttatchmentAdapter;
import com.gardevik.gtxl.model.Attatchment;
import com.gardevik.gtxl.model.Dealer;
import com.gardevik.gtxl.model.Stage;
import com.gardevik.gtxl.model.Task;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.gtxl.util.HTTPUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the back and more buttons, both popup entries, and the pass
 * and not-pass buttons of the review dialog; onClick tells them apart by view id.
 */
public class TaskDetailNewActivity extends BaseActivity implements
		OnClickListener {

	private RippleView mRippleBack;
	private RippleView mRippleMore;
	private TextView mTvProjectName;
	private TextView mTvTaskContent;
	private TextView mTvDistributorName;
	private TextView mTvEndDate;
	private ListView mListView;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	private NewTaskDetailAttatchmentAdapter mAdapter;

	private Task mTask;

	/**
	 * Starts as the empty list from initListView. doGetDataFromDB's worker thread replaces the
	 * whole reference, and the handler then passes the new list to the adapter on the main thread.
	 */
	private ArrayList<Attatchment> attatchments;
	/**
	 * Filled by the thread in getStagesFromVPM. showChooseStageDialog declares its own local list
	 * with the same name and reads stages through DBUtil instead.
	 */
	private ArrayList<Stage> stages;

	/**
	 * These codes only need to be distinct from one another; they form fail and success pairs for
	 * loading, submitting and reviewing.
	 */
	private static final int GET_DATA_FAIL = 1;
	private static final int GET_DATA_SUCCESS = 2;
	private static final int SUBMIT_TASK_SUCCESS = 3;
	private static final int SUBMIT_TASK_FAIL = 4;
	private static final int SEND_CHECK_TASK_SUCCESS = 5;
	private static final int SEND_CHECK_TASK_FAIL = 6;

	/**
	 * Created by doSubmitTask and doSendCheckTask, and each call replaces the reference. The
	 * handler dismisses it only when it exists and is showing, because the load messages can
	 * arrive before any progress dialog was made.
	 */
	private ProgressDialog mDialog;
	private Dialog mCheckTaskDialog;// “审核任务”的Dialog
	private EditText mEtCheckComment;// dialog中的备注
	private TextView mTvPass;
	private TextView mTvNotPass;

	/**
	 * Written by the stage spinner's selection listener and read by the OK button. It defaults to
	 * false, so OK refuses to send until a selection callback has set it.
	 */
	private boolean mCanSend;// 是否可以发送请求

	private PopupWindow mPopupWindow;// 右上角“编辑”的PopupWindow
	// 右上角的submit
	private TextView tvCheckTask;
	/**
	 * initPopMore sets the visibility and label of both popup entries from the task type.
	 */
	private TextView tvCommitTask;

	/**
	 * Built during field initialisation with no Looper argument, so it binds to the thread that
	 * constructs the activity. Worker threads post here to change views. For submit and review
	 * success it finishes with RESULT_OK and "isSubmit" true so the caller can tell the task moved
	 * on. Review success also closes mCheckTaskDialog.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEND_CHECK_TASK_FAIL:
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				Toast.makeText(TaskDetailNewActivity.this, "审核提交失败",
						Toast.LENGTH_SHORT).show();
				break;
			case SEND_CHECK_TASK_SUCCESS:
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				if (mCheckTaskDialog != null && mCheckTaskDialog.isShowing()) {
					mCheckTaskDialog.dismiss();
				}

				Toast.makeText(TaskDetailNewActivity.this, "审核提交成功",
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.putExtra("isSubmit", true);
				setResult(RESULT_OK, intent);
				finish();
				break;
			case SUBMIT_TASK_FAIL:
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}

				Toast.makeText(TaskDetailNewActivity.this, "任务提交失败",
						Toast.LENGTH_SHORT).show();
				break;
			case SUBMIT_TASK_SUCCESS:
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}

				Toast.makeText(TaskDetailNewActivity.this, "任务提交成功",
						Toast.LENGTH_SHORT).show();
				Intent intent2 = new Intent();
				intent2.putExtra("isSubmit", true);
				setResult(RESULT_OK, intent2);
				finish();
				break;
			case GET_DATA_FAIL:
				// Stops the indicator that was started by the first posted load or by a pull
				// gesture.
				mSwipeRefreshLayout.setRefreshing(false);
				Toast.makeText(TaskDetailNewActivity.this, "获取数据失败",
						Toast.LENGTH_SHORT).show();
				break;
			case GET_DATA_SUCCESS:
				mSwipeRefreshLayout.setRefreshing(false);
				// 更新列表
				mAdapter.setData(attatchments);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}

	};

	/**
	 * Order matters. mTask is read first because setViews, initPopMore and every later call use
	 * it. initViews must run before anything that touches the views. initListView creates mAdapter
	 * before the posted refresh can deliver GET_DATA_SUCCESS. The stage fetch runs in parallel
	 * with the attachment load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GECUtil.setStatusBar(this);
		setContentView(R.layout.activity_task_detail_new);

		// Every later method reads fields of mTask, so the launching intent is expected to carry a
		// "task" extra.
		mTask = (Task) getIntent().getSerializableExtra("task");

		initViews();
		setViews();
		initListView();
		initSwipeRefreshLayout();
		initPopMore();
		initCheckTaskDialog();

		getStagesFromVPM();
	}

	/**
	 * The review dialog is built once and reused; onClick shows it when the commit entry is tapped
	 * for task type 3. Its comment field is read later by doSendCheckTask.
	 */
	private void initCheckTaskDialog() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_check_task, null);
		mCheckTaskDialog = new Dialog(this, R.style.NoBackgroundDialog);
		mCheckTaskDialog.setContentView(view);
		mCheckTaskDialog.setCancelable(true);

		initViewOfCheckTaskDialog(view);
	}

	private void initViewOfCheckTaskDialog(View view) {
		mEtCheckComment = (EditText) view
				.findViewById(R.id.et_task_check_comment);
		mTvPass = (TextView) view.findViewById(R.id.tv_task_check_pass);
		mTvNotPass = (TextView) view.findViewById(R.id.tv_task_check_notpass);

		mTvPass.setOnClickListener(this);
		mTvNotPass.setOnClickListener(this);
	}

	/**
	 * The window is inflated only on the first call; the background, focus and outside-touch
	 * settings are applied on every call. A background drawable together with focusable and
	 * outside-touchable lets a tap outside or the back key close the window.
	 */
	private void initPopMore() {
		if (mPopupWindow == null) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.popupwindow_task_operator_new, null);

			tvCheckTask = (TextView) view.findViewById(R.id.tv_task_check);
			tvCommitTask = (TextView) view.findViewById(R.id.tv_task_commit);

			mPopupWindow = new PopupWindow(view,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);

		// For a task type other than 1, 2 or 3, both entries keep whatever visibility and text the
		// layout gives them.
		if (mTask.getTaskType() == 3) {
			tvCheckTask.setVisibility(View.VISIBLE);
			tvCommitTask.setVisibility(View.VISIBLE);
			// The commit entry gets a review label here, but it still has the same view id;
			// onClick sends that id to the review dialog when the task type is 3.
			tvCommitTask.setText("任务审核");
			
		} else if (mTask.getTaskType() == 1) {
			tvCheckTask.setVisibility(View.GONE);
			tvCommitTask.setVisibility(View.VISIBLE);
			tvCommitTask.setText("任务提交");
			
		} else if (mTask.getTaskType() == 2) {
			tvCheckTask.setVisibility(View.GONE);
			tvCommitTask.setVisibility(View.VISIBLE);
			tvCommitTask.setText("任务提交");
		
		}

		tvCheckTask.setOnClickListener(this);
		tvCommitTask.setOnClickListener(this);
	}

	private void initViews() {
		mRippleBack = (RippleView) findViewById(R.id.ripple_task_detail_back);
		mRippleMore = (RippleView) findViewById(R.id.ripple_task_detail_more);

		mTvProjectName = (TextView) findViewById(R.id.tv_project_name);
		mTvTaskContent = (TextView) findViewById(R.id.tv_task_content);
		mTvDistributorName = (TextView) findViewById(R.id.tv_distributor);
		mTvEndDate = (TextView) findViewById(R.id.end_date);
		mListView = (ListView) findViewById(R.id.attatchments);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

		mRippleBack.setOnClickListener(this);
		mRippleMore.setOnClickListener(this);
	}

	/**
	 * Fills the header once from the task passed in; refreshes never update these fields.
	 */
	private void setViews() {
		mTvProjectName.setText(mTask.getProjectName());
		mTvTaskContent.setText(mTask.getContent());
		mTvDistributorName.setText(mTask.getDistributionName());
		mTvEndDate.setText(mTask.getPlanDate());
	}

	/**
	 * The adapter starts with an empty list; real data arrives through GET_DATA_SUCCESS.
	 */
	private void initListView() {
		attatchments = new ArrayList<Attatchment>();
		mAdapter = new NewTaskDetailAttatchmentAdapter();
		mAdapter.setContext(this);
		mAdapter.setData(attatchments);

		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Attatchment attatchment = (Attatchment) parent
						.getItemAtPosition(position);

				String baseString = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/vv/";
				String folderString = baseString
						+ mTask.getProjectName() + "/资料/";

				File folder = new File(folderString);
				// The project name comes from task data and may contain ".." or separators. If the
				// resolved folder is not under the vv base folder, the tap is silently ignored.
				// For example, project "../x" resolves to <storage>/x/资料, which fails the check.
				if (!isInsideFolder(new File(baseString), folder)) {
					return;
				}
				if (!folder.exists()) {
					folder.mkdirs();
				}

				String pathString = folderString + attatchment.getFileName();

				File file = new File(pathString);
				// The same check on the server-supplied file name keeps the file inside the
				// project folder; for example, a name like "../../a" is rejected.
				if (!isInsideFolder(folder, file)) {
					return;
				}
				if (file.exists()) {
					GECUtil.openFile(TaskDetailNewActivity.this, file);
					MobclickAgent.onEvent(TaskDetailNewActivity.this,
							GECConfig.vv_material_file_open);
				} else {
					// doParseMaterial copies the item's "id" into fileId, so the download URL ends
					// with that id.
					String url = GECConfig.host + GECConfig.downloadFile
							+ attatchment.getFileId();

					showIfDownloadDialog(url, pathString);
				}

			}
		});
	}

	/**
	 * Returns true only when the canonical target lies strictly below base. The separator is
	 * appended so that a sibling like /sdcard/vvx does not match /sdcard/vv. A target equal to
	 * base gives "/sdcard/vv", which lacks the trailing separator, so it returns false. An
	 * IOException while resolving paths also returns false.
	 */
	private static boolean isInsideFolder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 弹出dialog，确定是否下载
	 */
	@SuppressLint("NewApi")
	private void showIfDownloadDialog(final String url,
			final String localPath) {

		AlertDialog.Builder builder;
		// The themed constructor exists only from ICE_CREAM_SANDWICH on; the @SuppressLint hides
		// the lint warning for this guarded call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			builder = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_LIGHT);
		} else {
			builder = new AlertDialog.Builder(this);
		}

		builder.setTitle("注意").setMessage("要打开当前文件需要先联网下载，确定要下载吗？");

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MobclickAgent.onEvent(TaskDetailNewActivity.this,
						GECConfig.vv_material_file_download);
				// The download is handed off entirely to GECUtil. This dialog does not open the
				// file afterwards; a later tap opens it once it exists.
				GECUtil.doDownloadFile(url, localPath,
						TaskDetailNewActivity.this);
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 取消，什么都不用做
			}
		});

		builder.create().show();
	}

	/**
	 * A pull gesture and the first load both go through doGetData. Posting the first load defers
	 * it until the layout has run, so setRefreshing(true) shows the indicator before the fetch
	 * begins.
	 */
	private void initSwipeRefreshLayout() {
		mSwipeRefreshLayout.setColorSchemeResources(R.color.blue_attatchment);
		mSwipeRefreshLayout
				.setOnRefreshListener(new OnRefreshListener() {

					@Override
					public void onRefresh() {

						doGetData();
					}
				});

		mSwipeRefreshLayout.post(new Runnable() {

			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(true);
				doGetData();
			}
		});
	}

	/**
	 * Picks the source once per refresh. There is no fallback to the database when the network is
	 * up but the request then fails.
	 */
	private void doGetData() {
		if (GECUtil.isNetworkAvailable(getApplicationContext())) {
			doGetDataFromWeb();
		} else {
			doGetDataFromDB();
		}
	}

	/**
	 * 从网络获取数据
	 */
	private void doGetDataFromWeb() {

		// Sends a GET request. The auth headers travel in authParams, and every other value is put
		// into the query string.
		HttpUtils httpUtils = GECUtil.getHttpUtils();

		RequestParams authParams = new RequestParams();
		GECUtil.addHttpAuthHeaders(getApplicationContext(), authParams);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("employeeId",
				GECUtil.getEmployeeId(getApplicationContext()));
		params.put("taskId", mTask.getId());

		// add authorization params
		params.put("accessType", GECConfig.accessType);
		params.put("accessToken", GECUtil.getToken(getApplicationContext()));
		params.put("projectId", mTask.getProjectId());
		// isSystem 0 asks for "processFolder"; any other value asks for "resultFolder".
		params.put("fileType", mTask.getIsSystem() == 0 ? "processFolder"
				: "resultFolder");

		// Values are URL-encoded as UTF-8, and HashMap iteration order decides the parameter order.
		String fullURL = HTTPUtil.doChangeParamsToURL(GECConfig.JDKHost + GECConfig.getTaskInfoFromVPM, params);

		httpUtils.send(HttpRequest.HttpMethod.GET, fullURL, authParams,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						mHandler.sendEmptyMessage(GET_DATA_FAIL);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// An HTTP error goes through onFailure, and any JSON problem, such as a
						// missing "data" or "folderId", is caught below. Both send GET_DATA_FAIL.
						String string = responseInfo.result;

						try {
							JSONObject jsonObject = new JSONObject(string);
							// A response without a "success" field sends the fail message, and so
							// does a "data" object without "materitalFolder".
							if (!jsonObject.isNull("success")) {// 联网获取成功，保存到本地
								if (jsonObject.getBoolean("success")) {
									JSONObject jsonData = jsonObject
											.getJSONObject("data");

									if (!jsonData.isNull("materitalFolder")) {
										JSONObject jsonMaterial = jsonData
												.getJSONObject("materitalFolder");

										// These folder ids are set only on the in-memory mTask,
										// which onClick later passes to CheckTaskActivity; they
										// are not saved here.
										mTask.setMaterialFolderIdVCD(jsonMaterial
												.getString("folderId"));
										// fileType asked for the result (or process) folder, where ResultFileActivity uploads.
										mTask.setResultFolderIdVCD(jsonMaterial.getString("folderId"));
										mTask.setMaterialFolderIdVPM(jsonMaterial
												.getString("id"));

										final ArrayList<Attatchment> attatchmentArray = doParseMaterial(
												jsonMaterial, mTask.getId());

										// The database save and read-back run off the callback
										// thread. Reading back after saving means the list always
										// shows what the database holds. doGetDataFromDB starts a
										// further thread of its own.
										new Thread() {

											public void run() {
												doSaveMaterialToDB(attatchmentArray);

												doGetDataFromDB();
											}
										}.start();

									} else {
										mHandler.sendEmptyMessage(GET_DATA_FAIL);
									}
								} else {// 联网获取失败
									mHandler.sendEmptyMessage(GET_DATA_FAIL);
								}
							} else {
								mHandler.sendEmptyMessage(GET_DATA_FAIL);
							}
						} catch (Exception e) {
							mHandler.sendEmptyMessage(GET_DATA_FAIL);
						}

					}
				});
	}

	/**
	 * 解析服务器返回的资料
	 */
	private ArrayList<Attatchment> doParseMaterial(JSONObject json,
			String taskId) throws JSONException {
		// A missing or null "materitalList" gives an empty list, which doSaveMaterialToDB then
		// uses to clear the task's rows. taskId comes from the argument, not from the JSON, so
		// each row matches the id used for clearing and querying. A list entry that is not an
		// object throws JSONException to the caller.
		ArrayList<Attatchment> attatchmentArray = new ArrayList<Attatchment>();
		if (!json.isNull("materitalList")) {
			JSONArray jsonArray = json.getJSONArray("materitalList");

			if (jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {

					JSONObject jsonObject = jsonArray.getJSONObject(i);

					Attatchment attatchment = new Attatchment();
					attatchment.setId(GECUtil.getJsonStringSafe(jsonObject,
							"id"));
					attatchment.setParentId(GECUtil.getJsonStringSafe(
							jsonObject, "parentId"));
					attatchment.setFileName(GECUtil.getJsonStringSafe(
							jsonObject, "fileName"));
					attatchment.setFileType(GECUtil.getJsonStringSafe(
							jsonObject, "fileType"));
					attatchment.setFileSize(GECUtil.getJsonStringSafe(
							jsonObject, "fileSize"));
					attatchment.setFileDate(GECUtil.getJsonStringSafe(
							jsonObject, "fileDate"));
					attatchment
							.setFileId(GECUtil.getJsonStringSafe(jsonObject,
									"id"));
					attatchment.setFolderId(GECUtil.getJsonStringSafe(
							jsonObject, "folderId"));
					attatchment.setTaskId(taskId);
					attatchment.setCreatorId(GECUtil.getJsonStringSafe(
							jsonObject, "creatorId"));
					attatchment.setCreateEmployeeName(GECUtil.getJsonStringSafe(
							jsonObject, "createEmployeeName"));
					attatchment.setCreated(GECUtil.getJsonStringSafe(
							jsonObject, "created"));
					attatchment.setUpdated(GECUtil.getJsonStringSafe(
							jsonObject, "updated"));

					attatchmentArray.add(attatchment);
				}
			}
		}

		return attatchmentArray;
	}

	/**
	 * 保存网络获取到的资料到数据库
	 */
	private void doSaveMaterialToDB(
			final ArrayList<Attatchment> attatchmentArray) {
		// Clears this task's rows before saving, so attachments no longer returned by the server
		// drop out of the database. On a SQLException it posts GET_DATA_FAIL. The calling thread
		// still goes on to doGetDataFromDB, so a GET_DATA_SUCCESS carrying whatever the database
		// holds can follow.
		try {
			DBUtil.clearMaterialWithTaskId(mTask.getId());

			DBUtil.saveOrUpdateMaterialList(attatchmentArray);

		} catch (SQLException e) {
			mHandler.sendEmptyMessage(GET_DATA_FAIL);
			e.printStackTrace();
		}
	}

	/**
	 * 从本地数据库获取资料
	 */
	private void doGetDataFromDB() {
		// The query runs on its own thread. The field is assigned before the success message is
		// posted, so the handler sees the new list. A SQLException leaves the field unchanged and
		// posts GET_DATA_FAIL.
		new Thread() {
			public void run() {
				try {
					attatchments = (ArrayList<Attatchment>) DBUtil
							.queryAttatchments(mTask.getId());

					mHandler.sendEmptyMessage(GET_DATA_SUCCESS);
				} catch (SQLException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(GET_DATA_FAIL);
				}
			}
		}.start();
	}

	/**
	 * The field list is reused and cleared on repeat calls. The request is a blocking GET on a
	 * worker thread. The stages are saved only when "success" is true. Every error is only
	 * printed, and nothing is posted to the handler, so the user gets no feedback.
	 */
	private void getStagesFromVPM() {
		if (stages == null) {
			stages = new ArrayList<Stage>();
		} else {
			stages.clear();
		}

		new Thread() {
			public void run() {
				HashMap<String, String> map = new HashMap<String, String>();

				// add authorization params
				map.put("accessType", GECConfig.accessType);
				map.put("accessToken",
						GECUtil.getToken(getApplicationContext()));

				map.put("itemId", mTask.getItemId());
				map.put("employeeId",
						GECUtil.getEmployeeId(getApplicationContext()));
				map.put("customerId",
						GECUtil.getCustomerId(getApplicationContext()));
				map.put("projectId", mTask.getProjectId());

				try {
					HttpResponse response = HTTPUtil.doGetRequest(
							getApplicationContext(), GECConfig.JDKHost
									+ GECConfig.getStagesFromVPM, map);

					String string = HTTPUtil
							.getStringFromRespones(response);

					JSONObject jsonObject = new JSONObject(string);
					// A response without "success" throws JSONException, which the catch below
					// prints.
					if (jsonObject.getBoolean("success")) {
						JSONArray data = jsonObject.getJSONArray("data");

						for (int i = 0; i < data.length(); i++) {
							JSONObject object = data.getJSONObject(i);

							Stage stage = new Stage();
							stage.setItemId(mTask.getItemId());
							stage.setId(object.getString("stageId"));
							stage.setName(object.getString("stageName"));
							stage.setSort(object.getInt("sort"));
							stage.setType(object.getString("stageType"));

							// The raw JSON text of examineUsers is stored so getDealersFromString
							// can parse it later. For example, [] is stored as "", while
							// [{"id":"7","userName":"a"}] is stored verbatim.
							JSONArray jsonArray = object
									.getJSONArray("examineUsers");
							if (jsonArray.length() > 0) {
								stage.setExamineUsers(object
										.getString("examineUsers"));
							} else {
								stage.setExamineUsers("");
							}
							stages.add(stage);
						}

						DBUtil.saveOrUpdateStages(stages);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 弹出“选择阶段”对话框
	 * 
	 * @param type
	 *            submit 或者 check
	 * @param checkResult
	 *            审核结果，1为通过
	 */
	private void showChooseStageDialog(String type, int checkResult) {
		// The dialog is not cancelable, so only the Cancel button or finishing the activity after
		// a successful send closes it; OK does not dismiss it itself. The local stages list
		// shadows the field and is filled from DBUtil.
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_choose_stage, null);
		final Dialog dialog = new Dialog(this, R.style.NoBackgroundDialog);
		dialog.setContentView(view);
		dialog.setCancelable(false);

		TextView tvCancel = (TextView) view
				.findViewById(R.id.choose_stage_cancel);
		TextView tvOk = (TextView) view.findViewById(R.id.chooseStage_ok);
		final Spinner spinnerStage = (Spinner) view
				.findViewById(R.id.spinner_stages);

		final TextView tvNoDealer = (TextView) view
				.findViewById(R.id.tv_no_dealer);
		final Spinner spinnerDealer = (Spinner) view
				.findViewById(R.id.spinner_dealer);
		final View dealerLayout = view.findViewById(R.id.layout_choose_dealer);

		// These are final so the listeners below can share them. dealers is refilled each time a
		// stage is selected.
		final ArrayList<Stage> stages = new ArrayList<Stage>();
		final ArrayList<Dealer> dealers = new ArrayList<Dealer>();

		tvCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		spinnerStage
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// The spinner position maps one-to-one onto the stages list because the
						// adapter was built from the same list in the same order.
						Stage stage = stages.get(position);

						// Cleared first so the previous stage's dealers do not remain. If parsing
						// throws, the list stays empty and mCanSend keeps its previous value.
						dealers.clear();
						try {
							dealers.addAll(getDealersFromString(stage
									.getExamineUsers()));

							String type = stage.getType();

							// There are three outcomes. With dealers, the dealer spinner is shown
							// and sending is allowed. With no dealers and a stage type of examine,
							// audited or collect, a no-dealer notice is shown and sending is
							// blocked. Any other type hides both and allows sending with a null
							// dealer.
							if (dealers.size() != 0) {
								dealerLayout.setVisibility(View.VISIBLE);
								tvNoDealer.setVisibility(View.GONE);

								ArrayList<String> strings = new ArrayList<String>();

								for (Dealer dealer : dealers) {
									strings.add(dealer.getDealerName());
								}

								ArrayAdapter<String> dealerAdapter = new ArrayAdapter<String>(
										getApplicationContext(),
										R.layout.item_choose_stage, strings);

								spinnerDealer.setAdapter(dealerAdapter);

								dealerAdapter.notifyDataSetChanged();

								mCanSend = true;
							} else if (type.equals("examine")
									|| type.equals("audited")
									|| type.equals("collect")) {
								dealerLayout.setVisibility(View.GONE);
								tvNoDealer.setVisibility(View.VISIBLE);

								mCanSend = false;
							} else {
								dealerLayout.setVisibility(View.GONE);
								tvNoDealer.setVisibility(View.GONE);

								mCanSend = true;
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						// do nothing
					}
				});

		// The third query argument is true for a submit and for a passing review, and false for a
		// failing review.
		if (type.equals("submit")) {// 任务提交
			try {
				stages.clear();
				stages.addAll(DBUtil.queryStagesAfterOrBefore(
						mTask.getItemId(), mTask.getStageId(), true));

				// With no candidate stage, the task is submitted at once with a null stage and
				// dealer, and the dialog is never shown.
				if (stages == null || stages.size() == 0) {
					doSubmitTask(null, null, null);

					return;
				}

				ArrayList<String> strings = new ArrayList<String>();

				for (Stage stage : stages) {
					strings.add(stage.getName());
				}

				ArrayAdapter<String> stageAdatper = new ArrayAdapter<String>(
						getApplicationContext(),
						R.layout.item_choose_stage, strings);

				spinnerStage.setAdapter(stageAdatper);

				tvOk.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!mCanSend) {
							Toast.makeText(TaskDetailNewActivity.this,
									"此阶段无处理人，请在网页端添加处理人后再试",
									Toast.LENGTH_SHORT).show();

							return;
						}

						String dealerId = null;
						String dealerName = null;

						// The dealer spinner's adapter was built from dealers in the same order,
						// so the selected position indexes this list directly.
						if (dealers.size() > 0) {
							Dealer dealer = dealers.get(spinnerDealer
									.getSelectedItemPosition());
							dealerId = dealer.getDealerId();
							dealerName = dealer.getDealerName();
						}

						doSubmitTask(stages.get(
								spinnerStage.getSelectedItemPosition()).getId(),
								dealerId, dealerName);

					}
				});

			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else if (type.equals("check")) {// 审核

			boolean after;
			if (checkResult == 1) {// 通过
				after = true;
			} else {
				after = false;
			}

			try {
				stages.clear();
				stages.addAll(DBUtil.queryStagesAfterOrBefore(
						mTask.getItemId(), mTask.getStageId(), after));

				// As for submit, an empty stage list sends the review at once and skips the
				// dialog.
				if (stages == null || stages.size() == 0) {
					doSendCheckTask(null, checkResult, null, null);

					return;
				}

				ArrayList<String> strings = new ArrayList<String>();

				for (Stage stage : stages) {
					strings.add(stage.getName());
				}

				ArrayAdapter<String> stageAdatper = new ArrayAdapter<String>(
						getApplicationContext(),
						R.layout.item_choose_stage, strings);

				spinnerStage.setAdapter(stageAdatper);

				tvOk.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!mCanSend) {
							Toast.makeText(TaskDetailNewActivity.this,
									"此阶段无处理人，请在网页端添加处理人后再试",
									Toast.LENGTH_SHORT).show();

							return;
						}

						String dealerId = null;
						String dealerName = null;

						if (dealers.size() > 0) {
							Dealer dealer = dealers.get(spinnerDealer
									.getSelectedItemPosition());
							dealerId = dealer.getDealerId();
							dealerName = dealer.getDealerName();
						}

						doSendCheckTask(stages.get(
								spinnerStage.getSelectedItemPosition()).getId(),
								checkResult, dealerId, dealerName);

					}
				});

			} catch (SQLException e) {
				e.printStackTrace();
			}

		}
		// Reached only when stages were found or the query failed. For any type other than submit
		// or check, the dialog shows with no OK handler.
		dialog.show();
	}

	/**
	 * 从json字符串中解析出所有的处理人
	 */
	private ArrayList<Dealer> getDealersFromString(String jsonArray)
			throws JSONException {
		// A null or empty string gives an empty list. Otherwise each array element must be an
		// object; its "id" and "userName" become the dealer. Malformed text throws JSONException
		// to the caller.
		ArrayList<Dealer> dealers = new ArrayList<Dealer>();

		if (!TextUtils.isEmpty(jsonArray)) {
			JSONArray array = new JSONArray(jsonArray);

			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.getJSONObject(i);

				Dealer dealer = new Dealer();
				dealer.setDealerId(GECUtil.getJsonStringSafe(jsonObject, "id"));
				dealer.setDealerName(GECUtil.getJsonStringSafe(jsonObject,
						"userName"));

				dealers.add(dealer);
			}

			return dealers;
		} else {
			return dealers;
		}

	}

	/**
	 * 任务提交
	 * 
	 * @param newStageId
	 *            任务提交到的阶段id
	 */
	private void doSubmitTask(String newStageId, String dealerId,
			String dealerName) {
		// The progress dialog is shown on the calling thread before the worker starts. The
		// parameter map is built there too, serialised to JSON and POSTed. The outcome depends
		// only on the response's "success" flag, and every exception counts as a failure.
		MobclickAgent.onEvent(this, GECConfig.vv_task_submit);

		mDialog = ProgressDialog.show(TaskDetailNewActivity.this, "请稍候",
				"正在加载");

		final HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("accessType", GECConfig.accessType);
		params.put("accessToken", GECUtil.getToken(getApplicationContext()));

		params.put("employeeId", GECUtil.getEmployeeId(getApplicationContext()));
		params.put("employeeName", GECUtil.getUserName(getApplicationContext()));
		params.put("id", mTask.getId());
		params.put("currentStageId", mTask.getStageId());
		params.put("taskType", mTask.getTaskType());
		params.put("projectId", mTask.getProjectId());
		params.put("customerId",
				GECUtil.getCustomerId(getApplicationContext()));

		// These three values are null when no stage or dealer was chosen.
		params.put("newStageId", newStageId);
		params.put("examineId", dealerId);
		params.put("examineName", dealerName);

		params.put("taskName", mTask.getContent());
		params.put("involvedMembers", mTask.getInvolvedMembers());
		params.put("executorName", mTask.getExecutorName());
		params.put("execturId", mTask.getExecutorId());
		params.put("distributionName", mTask.getDistributionName());
		params.put("distributionId", mTask.getDistributionId());

		new Thread() {
			public void run() {
				try {
					final String paramsString = HTTPUtil
							.doChangeParamsToJsonString(params);

					HttpResponse response = HTTPUtil.doPostRequstContent(
							getApplicationContext(), GECConfig.JDKHost
									+ GECConfig.submitTask, paramsString);

					String string = HTTPUtil.getStringFromRespones(response);

					JSONObject jsonObject = new JSONObject(string);
					if (jsonObject.getBoolean("success")) {
						mHandler.sendEmptyMessage(SUBMIT_TASK_SUCCESS);
					} else {
						mHandler.sendEmptyMessage(SUBMIT_TASK_FAIL);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(SUBMIT_TASK_FAIL);
				} catch (IllegalStateException e) {
					mHandler.sendEmptyMessage(SUBMIT_TASK_FAIL);
					e.printStackTrace();
				} catch (IOException e) {
					mHandler.sendEmptyMessage(SUBMIT_TASK_FAIL);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Works like doSubmitTask, but adds isPass (1 or 0 from the review buttons) and the comment
	 * typed in mCheckTaskDialog, and builds the parameter map on the worker thread. It reports
	 * SEND_CHECK_TASK codes, and success closes the review dialog as well.
	 */
	private void doSendCheckTask(String newStageId, int isPass,
			String dealerId, String dealerName) {
		MobclickAgent.onEvent(this, GECConfig.vv_task_check);

		mDialog = ProgressDialog.show(TaskDetailNewActivity.this, "请稍候",
				"正在加载");

		new Thread() {
			public void run() {
				try {

					final HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("accessType", GECConfig.accessType);
					params.put("accessToken",
							GECUtil.getToken(getApplicationContext()));

					params.put("employeeId",
							GECUtil.getEmployeeId(TaskDetailNewActivity.this));
					params.put("employeeName",
							GECUtil.getUserName(getApplicationContext()));
					params.put("id", mTask.getId());
					params.put("currentStageId", mTask.getStageId());

					params.put("newStageId", newStageId);
					params.put("isPass", isPass);
					params.put("examineReason", mEtCheckComment.getText()
							.toString());
					params.put("taskType", mTask.getTaskType());
					params.put("projectId", mTask.getProjectId());
					params.put("customerId",
							GECUtil.getCustomerId(getApplicationContext()));

					params.put("examineId", dealerId);
					params.put("examineName", dealerName);

					params.put("taskName", mTask.getContent());
					params.put("involvedMembers", mTask.getInvolvedMembers());
					params.put("executorName", mTask.getExecutorName());
					params.put("execturId", mTask.getExecutorId());
					params.put("distributionName", mTask.getDistributionName());
					params.put("distributionId", mTask.getDistributionId());

					final String paramsString = HTTPUtil
							.doChangeParamsToJsonString(params);

					HttpResponse response = HTTPUtil.doPostRequstContent(
							getApplicationContext(), GECConfig.JDKHost
									+ GECConfig.sendCheckTask, paramsString);

					String string = HTTPUtil.getStringFromRespones(response);

					JSONObject jsonObject = new JSONObject(string);
					if (jsonObject.getBoolean("success")) {
						mHandler.sendEmptyMessage(SEND_CHECK_TASK_SUCCESS);
					} else {
						mHandler.sendEmptyMessage(SEND_CHECK_TASK_FAIL);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(SEND_CHECK_TASK_FAIL);
				} catch (IllegalStateException e) {
					mHandler.sendEmptyMessage(SEND_CHECK_TASK_FAIL);
					e.printStackTrace();
				} catch (IOException e) {
					mHandler.sendEmptyMessage(SEND_CHECK_TASK_FAIL);
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ripple_task_detail_back:// 返回
			finish();
			break;
		case R.id.ripple_task_detail_more:// 选项
			// Refreshes the popup's state, then anchors it below the more button.
			mPopupWindow.update();
			mPopupWindow.showAsDropDown(mRippleMore);
			break;
		// Not pass sends 0 and pass sends 1 as checkResult, which decides both isPass and the
		// stage direction.
		case R.id.tv_task_check_notpass:// 审核，不通过
			showChooseStageDialog("check", 0);

			break;
		case R.id.tv_task_check_pass:// 审核，通过
			showChooseStageDialog("check", 1);

			break;
		// Opens CheckTaskActivity with the current task and does not wait for a result.
		case R.id.tv_task_check:// 菜单：进行审核
			mPopupWindow.dismiss();

			Intent checkIntent = new Intent(getApplicationContext(),
					CheckTaskActivity.class);
			checkIntent.putExtra("task", mTask);
			startActivity(checkIntent);
			break;
		case R.id.tv_task_commit:// 菜单：进行提交
			mPopupWindow.dismiss();

			// bizType 2 blocks submitting with a toast. Task type 3 opens the review dialog, and
			// every other type goes to stage choice for a submit.
			if (mTask.getBizType() == 2) {
				Toast.makeText(TaskDetailNewActivity.this, "您是参与人，不允许提交任务",
						Toast.LENGTH_SHORT).show();
			} else if (mTask.getTaskType() == 3) {
				// 如果是当前角色“审核”，提交就是完成审核的任务
				mCheckTaskDialog.show();
			} else {
				showChooseStageDialog("submit", 0);
			}

			break;
		}
	}

}
