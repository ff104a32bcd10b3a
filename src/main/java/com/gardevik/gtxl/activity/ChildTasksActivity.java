/*
 * Shows the child tasks of the parent task passed in the "task" extra, and loads them once on
 * entry and again on each swipe-down. Each load checks the network, sends a GET request built from
 * the parent's id, project and folder type, and parses the response's "children" array into Task
 * objects. The result is reported to mHandler as a success or fail message. The handler stops the
 * spinner and gives mTasks to the adapter. mTasks is shared: the request callback replaces it
 * before sending the success message, and the handler reads it.
 */
package com.gardevik.gtxl.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.android.internal.util.PinYin;
import com.gardevik.gtxl.R;
import com.gardevik.gtxl.adaper.MyTasksListNewAdapter;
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

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述、子任务列表界面
 */
public class ChildTasksActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Message codes that the request callback and the database thread send to mHandler.
	 */
	private static final int GET_DATA_FAIL = 1;
	private static final int GET_DATA_SUCCESS = 2;
	private RippleView mRippleBack;

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ListView mListView;
	private MyTasksListNewAdapter mAdapter;
	private ArrayList<Task> mTasks;
	private Task mTask;

	/**
	 * Built with no Looper argument while the activity is constructed, so handleMessage runs on
	 * the thread that created the activity. Both message types turn the refresh spinner off.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GET_DATA_FAIL:
				mSwipeRefreshLayout.setRefreshing(false);
				Toast.makeText(ChildTasksActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
				break;
			case GET_DATA_SUCCESS:
				mSwipeRefreshLayout.setRefreshing(false);
				mAdapter.setData(mTasks);
				mAdapter.notifyDataSetChanged();
				// An empty list still counts as a success; the list is cleared and a toast says
				// there are no child tasks.
				if (mTasks.size() == 0) {
					Toast.makeText(ChildTasksActivity.this, "无子任务", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		GECUtil.setStatusBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_child_tasks);
		// Every request and parse step below reads mTask, so this extra must be present before any
		// load starts.
		mTask = (Task) getIntent().getSerializableExtra("task");
		mRippleBack = (RippleView) findViewById(R.id.ripple_childtasks_back);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefreshlayout_childtasks);
		mListView = (ListView) findViewById(R.id.childtask_list);

		mRippleBack.setOnClickListener(this);

		initListView();
		initSwipeRefreshLayout();
	}

	private void initListView() {
		// A ColorDrawable of 0 is fully transparent, so tapped rows show no selector highlight.
		mListView.setSelector(new ColorDrawable(0));
		// The adapter starts with an empty list; later loads pass it the new list in mHandler.
		mTasks = new ArrayList<Task>();
		mAdapter = new MyTasksListNewAdapter();
		mAdapter.setContext(this);
		mAdapter.setData(mTasks);
		mAdapter.setIsChildMode(true);
		mListView.setAdapter(mAdapter);
	}

	private void initSwipeRefreshLayout() {
		mSwipeRefreshLayout.setColorSchemeResources(R.color.blue_attatchment);
		mSwipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						doGetData();
					}
				});

		// 第一次进入页面的时候显示加载提示
		mSwipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(true);
				doGetData();
			}
		});
	}

	private void doGetData() {
		// With no network, only the toast is shown and the spinner is turned off here.
		if (GECUtil.isNetworkAvailable(getApplicationContext())) {
			doGetDataFromWeb();
		} else {
			Toast.makeText(this, "无网络连接", Toast.LENGTH_SHORT).show();
			mSwipeRefreshLayout.setRefreshing(false);
		}

	}

	private void doGetDataFromWeb() {
		HttpUtils httpUtils = GECUtil.getHttpUtils();

		RequestParams authParams = new RequestParams();
		// Auth headers go in authParams, which is sent with the request; the query values are
		// built into the URL below.
		GECUtil.addHttpAuthHeaders(getApplicationContext(), authParams);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("employeeId",
				GECUtil.getEmployeeId(getApplicationContext()));
		params.put("taskId", mTask.getId());
		params.put("accessType", GECConfig.accessType);
		params.put("accessToken", GECUtil.getToken(getApplicationContext()));
		params.put("projectId", mTask.getProjectId());
		// Example: a parent with isSystem 0 asks for "processFolder", and any other value asks for
		// "resultFolder".
		params.put("fileType", mTask.getIsSystem() == 0 ? "processFolder"
				: "resultFolder");
		// Values are URL-encoded as UTF-8, and HashMap gives no fixed parameter order.
		String fullURL = HTTPUtil.doChangeParamsToURL(GECConfig.JDKHost + GECConfig.getTaskInfoFromVPM, params);
		httpUtils.send(HttpRequest.HttpMethod.GET, fullURL, authParams,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						mHandler.sendEmptyMessage(GET_DATA_FAIL);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String string = responseInfo.result;
						try {
							JSONObject jsonObject = new JSONObject(string);
							// A missing "success" key or a null "children" sends the fail message,
							// and the list stays as it was.
							if (jsonObject.isNull("success")) {
								mHandler.sendEmptyMessage(GET_DATA_FAIL);
							} else if (jsonObject.getBoolean("success")) {
								JSONObject jsonData = jsonObject
										.getJSONObject("data");
								if (jsonData.isNull("children")) {
									mHandler.sendEmptyMessage(GET_DATA_FAIL);
								} else {
									JSONArray jsonChildTask = jsonData
											.getJSONArray("children");
									// mTasks is replaced before the message is sent, so the
									// handler gives the new list to the adapter.
									mTasks = doParseChildTasks(jsonChildTask);
									mHandler.sendEmptyMessage(GET_DATA_SUCCESS);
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
	 * Reads this parent's child tasks from the local database on a new thread. Each task's
	 * involvedMembers is set to an empty list, and the same handler messages are sent.
	 */
	private void doGetDataFromDB() {
		new Thread() {
			public void run() {
				try {
					mTasks = DBUtil.queryChlidTasks(mTask.getId());
					for (int i = 0; i < mTasks.size(); i++) {
						mTasks.get(i).setInvolvedMembers(new ArrayList<>());
					}
					mHandler.sendEmptyMessage(GET_DATA_SUCCESS);
				} catch (SQLException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(GET_DATA_FAIL);
				}
			}
		}.start();
	}

	/**
	 * Deletes the stored children of this parent and then saves the given list, so old children
	 * are not kept. A null list skips both steps. A SQLException is only printed.
	 */
	private void doSaveChildTasksToDB(ArrayList<Task> childTasks) {
		if (childTasks != null) {
			try {
				DBUtil.clearChildTasksWithTaskId(mTask.getId());
				DBUtil.saveOrUpdateTasks(childTasks);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds one Task per JSON child. Project id and name and the parent id are copied from mTask,
	 * and isParent is always 0. A null or empty array returns an empty list. A child whose
	 * taskType is not edit, examine, audited or collect is dropped.
	 */
	private ArrayList<Task> doParseChildTasks(JSONArray jsonArray)
			throws JSONException {
		ArrayList<Task> childTasks = new ArrayList<Task>();
		if (jsonArray == null || jsonArray.length() == 0) {
			// do nothing
		} else {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Task task = new Task();
				task.setId(GECUtil.getJsonStringSafe(jsonObject, "id"));
				task.setUserEmployeeId(GECUtil
						.getEmployeeId(getApplicationContext()));
				task.setContent(GECUtil.getJsonStringSafe(jsonObject, "name"));
				task.setProjectId(mTask.getProjectId());
				task.setProjectName(mTask.getProjectName());
				// The pinyin forms are stored with the names, for sorting or searching elsewhere.
				task.setProjectNamePinYin(PinYin.getPinYin(task
						.getProjectName()));
				task.setDistributionDate(GECUtil.getJsonStringSafe(jsonObject,
						"distributionDate"));
				task.setLongPlanDate(GECUtil
						.getJsonLongsafe(jsonObject, "planDate"));
				try {
					// Both date conversions share one try. If distributionDate fails to parse,
					// planDate's formatted string is skipped too, but the raw long set above
					// stays.
					if (!jsonObject.isNull("distributionDate")) {
						task.setLongDistributionDate(GECUtil
								.getTimeStampFromString(
										GECUtil.getJsonStringSafe(jsonObject,
												"distributionDate"),
										"yyyy-MM-dd"));
					}
					if (!jsonObject.isNull("planDate")) {
						task.setPlanDate(GECUtil.getStringFromTimeStamp(
								GECUtil.getJsonLongsafe(jsonObject, "planDate"),
								"yyyy-MM-dd"));
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Boolean isSystem is stored as 1 or 0, the same field the request above reads to
				// choose the folder type.
				task.setIsSystem(GECUtil.getJsonBoolSafe(jsonObject, "isSystem") ? 1
						: 0);
				if (!jsonObject.isNull("involvedMembers")) {
					// Members are parsed with the child's own id, so it must be set first, as it
					// is at the top of the loop.
					task.setInvolvedMembers(MyTasksActivity.parseTaskMembers(
							jsonObject.getJSONArray("involvedMembers"),
							task.getId()));
				}
				task.setDistributionId(GECUtil.getJsonStringSafe(jsonObject,
						"distributionId"));
				task.setDistributionName(GECUtil.getJsonStringSafe(jsonObject,
						"distributionName"));
				task.setDistributionNamePinYin(PinYin.getPinYin(task
						.getDistributionName()));
				task.setExecutorId(GECUtil.getJsonStringSafe(jsonObject,
						"executorId"));
				task.setExecutorName(GECUtil.getJsonStringSafe(jsonObject,
						"executorName"));
				task.setStageId(GECUtil.getJsonStringSafe(jsonObject, "stageId"));
				task.setParentId(mTask.getId());
				task.setItemId(GECUtil.getJsonStringSafe(jsonObject, "itemId"));
				// 1: 当前用户执行的任务, 2: 参与的任务
				if (task.getExecutorId().equals(
						GECUtil.getEmployeeId(getApplicationContext()))) {
					task.setBizType(1);
				} else {
					task.setBizType(2);
				}
				task.setProgress(GECUtil.getJsonIntSafe(jsonObject, "progress"));
				task.setIsParent(0);
				task.setFullCode(GECUtil.getJsonStringSafe(jsonObject,
						"fullCode"));
				String taskType = GECUtil.getJsonStringSafe(jsonObject,
						"taskType");
				// 1: 编辑, 2: 汇总, 3: 审核; 其他类型不加入列表
				if (taskType.equals("edit")) {
					task.setTaskType(1);
				} else if (taskType.equals("examine")
						|| taskType.equals("audited")) {
					task.setTaskType(3);
				} else if (taskType.equals("collect")) {
					task.setTaskType(2);
				} else {
					continue;
				}
				childTasks.add(task);
			}
		}
		return childTasks;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ripple_childtasks_back:
			finish();
			break;
		default:
			break;
		}
	}
}
