/*
 * Shows the signed-in employee's tasks in three tabs, keyed by currentTaskType 1, 2 and 3, each
 * with its own cached list. A load fetches the current type from the server on a worker thread. It
 * runs at creation, on pull-to-refresh, or when a tab with an empty list is opened. The JSON is
 * parsed into Task objects, that type's rows are replaced in the local database, and the rows are
 * read back. Offline, the database is read directly. Results reach the UI only through mHandler.
 * Tapping a task opens its detail screen, and its result removes or updates that task in memory
 * and in the database.
 */
package com.gardevik.gtxl.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.android.internal.util.PinYin;
import com.gardevik.gtxl.R;
import com.gardevik.gtxl.adaper.MyTasksListNewAdapter;
import com.gardevik.gtxl.model.Task;
import com.gardevik.gtxl.model.TaskMember;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.gtxl.util.HTTPUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTasksNewActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	// 我的任务列表页面

	private RippleView mRippleBack;
	private RippleView mRippleSearch;
	private TextView mTvNoTasks;

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ListView mListView;

	private TextView mTvTasksCheck;
	private TextView mTvTasksCollect;
	private TextView mTvTasksEdit;

	private MyTasksListNewAdapter mAdapter;

	/**
	 * Sent as taskType in the request and passed with the employee id to the database clear and
	 * query. The tabs stay unclickable while a load runs, so it stays the type being fetched.
	 */
	private int currentTaskType = 1; // 当前任务类型 1、编辑中 2、待审核 3、待我审核
	/**
	 * Position of the task opened for detail in currentTasks, the list the adapter showed at the
	 * click; onActivityResult relies on that list being unchanged since the click.
	 */
	private int currentTaskIndex;
	/**
	 * The adapter's list object captured at the click; onActivityResult removes from or updates
	 * this list, not whatever the adapter holds later.
	 */
	private ArrayList<Task> currentTasks;

	private ArrayList<Task> mTasksCheck; // 待我审核
	private ArrayList<Task> mTasksCollect; // 待审核
	private ArrayList<Task> mTasksEdiT; // 编辑中

	/**
	 * Message codes posted to mHandler by loads, some of which run on a worker thread; the handler
	 * turns them into UI work on the main thread.
	 */
	private final static int GET_DATA_FAIL = 0;
	private final static int GET_DATA_SUCCESS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GECUtil.setStatusBar(this);
		setContentView(R.layout.activity_mytasks_new);
		// Views must be looked up before the refresh layout and list set-up use them.
		initViews();
		initSwipeRefreshLayout();
		initListView();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_DATA_FAIL:

				mSwipeRefreshLayout.setRefreshing(false);
				setTabsClickable(true);
				Toast.makeText(MyTasksNewActivity.this, "获取数据失败",
						Toast.LENGTH_SHORT).show();
				break;
			case GET_DATA_SUCCESS:

				mSwipeRefreshLayout.setRefreshing(false);
				setTabsClickable(true);
				// Binds the list for currentTaskType, the same type the finished load used.
				setListView();
				break;
			default:
				break;
			}
		};

	};

	private void setListView() {
		// Passes the adapter the cached list for the current tab, so switching back to an already
		// loaded tab needs no fetch.
		if (currentTaskType == 1) {
			mAdapter.setData(mTasksEdiT);
		} else if (currentTaskType == 2) {
			mAdapter.setData(mTasksCollect);
		} else if (currentTaskType == 3) {
			mAdapter.setData(mTasksCheck);
		}
		mAdapter.notifyDataSetChanged();

		// The empty label follows the adapter's count after rebinding; for example, a tab whose
		// server result had zero tasks shows it.
		if (mAdapter.getCount() == 0) {
			mTvNoTasks.setVisibility(android.view.View.VISIBLE);
		} else {
			mTvNoTasks.setVisibility(android.view.View.GONE);
		}

	}

	// 初始化View
	private void initViews() {
		mRippleBack = (RippleView) findViewById(R.id.ripple_mytask_back);
		mRippleSearch = (RippleView) findViewById(R.id.ripple_mytask_search);
		mTvTasksCheck = (TextView) findViewById(R.id.tv_check);
		mTvTasksCollect = (TextView) findViewById(R.id.tv_collect);
		mTvTasksEdit = (TextView) findViewById(R.id.tv_edit);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefreshlayout_tasks);
		mListView = (ListView) findViewById(R.id.tasks_list);
		mTvNoTasks = (TextView) findViewById(R.id.tv_notask);

		// The editing tab starts selected to match the initial currentTaskType of 1.
		mTvTasksEdit.setSelected(true);

		mRippleBack.setOnClickListener(this);
		mRippleSearch.setOnClickListener(this);
		mTvTasksCheck.setOnClickListener(this);
		mTvTasksCollect.setOnClickListener(this);
		mTvTasksEdit.setOnClickListener(this);
	}

	private void initSwipeRefreshLayout() {
		mSwipeRefreshLayout
				.setColorSchemeResources(R.color.blue_attatchment);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {

				doGetData();
			}
		});

		// Posting defers the first load until the layout is attached, so the spinner can be shown;
		// doGetData sets refreshing again anyway.
		mSwipeRefreshLayout.post(new Runnable() {

			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(true);
				doGetData();
			}
		});
	}

	private void initListView() {
		mListView.setSelector(new ColorDrawable(0));
		mAdapter = new MyTasksListNewAdapter();
		
		// Only the editing list starts empty rather than null, so the adapter has data before the
		// first load; the other two stay null until their tab loads.
		mTasksEdiT = new ArrayList<Task>();
		
		
		mAdapter.setContext(this);
		mAdapter.setData(mTasksEdiT);
		mAdapter.setIsChildMode(false);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, android.view.View arg1,
					int position, long arg3) {

				Intent intent = new Intent(MyTasksNewActivity.this,
						TaskDetailNewActivity.class);
				// The item comes from the adapter at the tapped position, and that index and the
				// adapter's current list are saved for onActivityResult.
				intent.putExtra("task", (Task) mListView.getAdapter().getItem(
						position));
				setCurrentTaskIndex(position);
				currentTasks = mAdapter.getData();
				// 201 is the request code onActivityResult checks.
				startActivityForResult(intent, 201);
			}
		});
	}

	private void doGetData() {

		// Tabs are locked for the whole load and unlocked only by mHandler.
		setTabsClickable(false);
		mSwipeRefreshLayout.setRefreshing(true);

		if (GECUtil.isNetworkAvailable(getApplicationContext())) {
			doGetDataFromWeb();
		} else {
			// Offline, the cached rows are read on this main thread, while the web path reads them
			// on its worker thread.
			Toast.makeText(this, "网络未连接，显示本地数据", Toast.LENGTH_SHORT)
					.show();
			doGetDataFromDB();
		}
	}

	private void doGetDataFromWeb() {
		// Network and database work runs off the main thread; every caught failure, and every
		// success, ends in a message to mHandler.
		new Thread() {
			public void run() {

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("employeeId",
						GECUtil.getEmployeeId(getApplicationContext()));
				// currentTaskType is read when the thread runs and sent as a decimal string, for
				// example "2".
				params.put("taskType", currentTaskType + "");
				params.put("accessType", GECConfig.accessType);
				params.put("accessToken",
						GECUtil.getToken(getApplicationContext()));
				try {

					HttpResponse httpResponse = HTTPUtil.doGetRequest(
							getApplicationContext(), GECConfig.JDKHost
									+ GECConfig.getTasksFromVPM, params);

					String returnStr = HTTPUtil
							.getStringFromRespones(httpResponse);
					JSONObject jObject = new JSONObject(returnStr);
					boolean success = jObject.getBoolean("success");
					if (success) {

						JSONArray jsonArrayTasks = jObject.getJSONArray("data");
						ArrayList<Task> taskData = doParseTasks(jsonArrayTasks);
						// Saving and then re-reading means the shown list is what the database
						// returns, not the parsed list itself.
						saveTasksToDB(taskData);
						doGetDataFromDB();

					} else {
						// A response with success false is handled the same way as a network or
						// parse error.
						mHandler.sendEmptyMessage(GET_DATA_FAIL);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(GET_DATA_FAIL);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(GET_DATA_FAIL);
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(GET_DATA_FAIL);
				} catch (SQLException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(GET_DATA_FAIL);
				}
			};
		}.start();
	}

	// 数据库中存储数据
	private void saveTasksToDB(ArrayList<Task> tasks) throws SQLException {

		// Clearing the employee's rows of this type before saving drops tasks the server no longer
		// returns.
		DBUtil.clearTasksWithEmployeeIdAndTaskType(
				GECUtil.getEmployeeId(getApplicationContext()), currentTaskType);
		DBUtil.saveOrUpdateTasks(tasks);

	}

	private ArrayList<Task> doParseTasks(JSONArray jsonArrayTasks)
			throws JSONException {
		ArrayList<Task> listTasks = new ArrayList<Task>();
		// An empty array returns an empty list, which saveTasksToDB still uses to clear this
		// type's rows.
		if (jsonArrayTasks.length() == 0) {
			return listTasks;
		}

		for (int i = 0; i < jsonArrayTasks.length(); i++) {
			JSONObject tempJsonObject = jsonArrayTasks.getJSONObject(i);
			Task tempTask = new Task();

			tempTask.setId(GECUtil.getJsonStringSafe(tempJsonObject, "id"));
			// Every task is tagged with the signed-in employee's id, the same id passed to the
			// database clear and query.
			tempTask.setUserEmployeeId(GECUtil
					.getEmployeeId(getApplicationContext()));
			tempTask.setContent(GECUtil
					.getJsonStringSafe(tempJsonObject, "content"));
			// projectInformation, projectId and projectName are each optional. A missing one
			// leaves its field unset, and the PinYin.getPinYin result is stored next to the name.
			if (!tempJsonObject.isNull("projectInformation")) {
				JSONObject jsonProject = tempJsonObject
						.getJSONObject("projectInformation");
				if (!jsonProject.isNull("projectId")) {
					tempTask.setProjectId(jsonProject.getString("projectId"));
				}
				if (!jsonProject.isNull("projectName")) {
					tempTask.setProjectName(jsonProject
							.getString("projectName"));
					tempTask.setProjectNamePinYin(PinYin.getPinYin(jsonProject
							.getString("projectName")));
				}

			}

			tempTask.setDistributionDate(GECUtil.getJsonStringSafe(
					tempJsonObject, "distributionDate"));

			// Each date parse has its own try, so a malformed distributionDate or planTime leaves
			// only that field unset and the task is still added.
			try {
				if (!tempJsonObject.isNull("distributionDate")) {
					tempTask.setLongDistributionDate(GECUtil
							.getTimeStampFromString(GECUtil
									.getJsonStringSafe(tempJsonObject,
											"distributionDate"), "yyyy-MM-dd"));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			try {
				if (!tempJsonObject.isNull("planTime")) {
					// planTime is parsed and formatted back with the same pattern before storing.
					// The long plan date is then parsed from that stored string, so both fields
					// come from one value.
					tempTask.setPlanDate(GECUtil
							.getStringFromTimeStamp(
									GECUtil.getTimeStampFromString(
											GECUtil.getJsonStringSafe(
													tempJsonObject, "planTime"),
											"yyyy-MM-dd"), "yyyy-MM-dd"));
					tempTask.setLongPlanDate(GECUtil.getTimeStampFromString(
							tempTask.getPlanDate(), "yyyy-MM-dd"));

				}

			} catch (ParseException e) {
				e.printStackTrace();
			}

			tempTask.setDistributionId(GECUtil.getJsonStringSafe(
					tempJsonObject, "distributionId"));
			tempTask.setDistributionName(GECUtil.getJsonStringSafe(
					tempJsonObject, "distributionName"));
			tempTask.setDistributionNamePinYin(PinYin.getPinYin(tempTask
					.getDistributionName()));
			tempTask.setExecutorId(GECUtil.getJsonStringSafe(tempJsonObject,
					"execturId"));
			tempTask.setExecutorName(GECUtil.getJsonStringSafe(tempJsonObject,
					"executorName"));
			tempTask.setStageId(GECUtil.getJsonStringSafe(tempJsonObject,
					"stageId"));
			tempTask.setParentId(GECUtil.getJsonStringSafe(tempJsonObject,
					"parentId"));
			tempTask.setBizType(GECUtil.getJsonIntSafe(tempJsonObject,
					"bizType"));

			// edit对应1，collect对应2，examine和audited对应3
			String taskTypeString = GECUtil.getJsonStringSafe(tempJsonObject,
					"taskType");
			// Any other taskType string, including an empty one, makes no setTaskType call, so the
			// task keeps Task's default.
			if (taskTypeString.equals("edit")) {
				tempTask.setTaskType(1);
			} else if (taskTypeString.equals("examine")
					|| taskTypeString.equals("audited")) {
				tempTask.setTaskType(3);
			} else if (taskTypeString.equals("collect")) {
				tempTask.setTaskType(2);
			}

			tempTask.setProgress(GECUtil.getJsonIntSafe(tempJsonObject,
					"taskPercent"));
			tempTask.setItemName(GECUtil.getJsonStringSafe(tempJsonObject,
					"itemName"));
			tempTask.setItemId(GECUtil.getJsonStringSafe(tempJsonObject,
					"itemId"));
			tempTask.setStageName(GECUtil.getJsonStringSafe(tempJsonObject,
					"stageName"));

			if (!tempJsonObject.isNull("involvedMembers")) {
				JSONArray jsonArrayMembers = tempJsonObject
						.getJSONArray("involvedMembers");
				// Each member is tagged with this task's id.
				tempTask.setInvolvedMembers(parseTaskMembers(jsonArrayMembers,
						tempTask.getId()));
			}

			// The boolean is stored as 1 or 0.
			tempTask.setIsSystem(GECUtil.getJsonBoolSafe(tempJsonObject,
					"isSystem") ? 1 : 0);
			tempTask.setFullCode(GECUtil.getJsonStringSafe(tempJsonObject,
					"fullCode"));

			listTasks.add(tempTask);
		}

		// hasChild needs the whole parsed list, so it is set after the loop.
		setHasChild(listTasks);

		return listTasks;
	}

	// 当存在parentId等于该任务id的任务时，该任务的hasChild置为1
	private void setHasChild(ArrayList<Task> listTasks) {

		// Every pair is compared, so the cost is quadratic in the list size. For example, A with
		// id "a" and B with parentId "a" gives A hasChild 1, while B is left untouched. Only
		// parents in this same response are found.
		for (Task tempParent : listTasks) {
			for (Task tempChild : listTasks) {
				if (tempChild.getParentId().equals(tempParent.getId())) {
					tempParent.setHasChild(1);
					break;
				}
			}
		}

	}

	public static ArrayList<TaskMember> parseTaskMembers(
			JSONArray jsonArrayMembers, String taskId) throws JSONException {
		ArrayList<TaskMember> members = new ArrayList<TaskMember>();
		// Null or empty input yields an empty list rather than null.
		if (jsonArrayMembers == null || jsonArrayMembers.length() == 0) {
			return members;
		}
		for (int i = 0; i < jsonArrayMembers.length(); i++) {
			JSONObject tempJsonObject = jsonArrayMembers.getJSONObject(i);
			TaskMember tempMember = new TaskMember();
			tempMember.setEmployeeId(GECUtil.getJsonStringSafe(tempJsonObject,
					"employeeId"));
			tempMember.setEmployeeName(GECUtil.getJsonStringSafe(
					tempJsonObject, "employeeName"));
			tempMember.setTaskId(taskId);
			members.add(tempMember);
		}

		return members;

	}

	/**
	 * Runs on whichever thread called it. It replaces the cached list for currentTaskType with a
	 * new one from the database and only signals mHandler, which leaves binding to setListView.
	 */
	private void doGetDataFromDB() {
		try {
			if (currentTaskType == 1) {
				mTasksEdiT = (ArrayList<Task>) DBUtil
						.getMyTasksWithType(
								GECUtil.getEmployeeId(getApplicationContext()),
								currentTaskType);
			} else if (currentTaskType == 2) {
				mTasksCollect = (ArrayList<Task>) DBUtil
						.getMyTasksWithType(
								GECUtil.getEmployeeId(getApplicationContext()),
								currentTaskType);
			} else if (currentTaskType == 3) {
				mTasksCheck = (ArrayList<Task>) DBUtil
						.getMyTasksWithType(
								GECUtil.getEmployeeId(getApplicationContext()),
								currentTaskType);
			}
			mHandler.sendEmptyMessage(GET_DATA_SUCCESS);

		} catch (SQLException e) {
			mHandler.sendEmptyMessage(GET_DATA_FAIL);
			e.printStackTrace();
		}
	}

	private void setTabsClickable(boolean clickable) {
		mTvTasksCheck.setClickable(clickable);
		mTvTasksCollect.setClickable(clickable);
		mTvTasksEdit.setClickable(clickable);
	}

	public void setCurrentTaskIndex(int currentTaskIndex) {
		this.currentTaskIndex = currentTaskIndex;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 201 matches the request code used when a task is opened.
		if (resultCode == RESULT_OK && requestCode == 201) {

			// Picks the task by the saved index in the list it was opened from, which is still the
			// previous tab's list when another tab was chosen while it loaded.
			final Task curentTask = currentTasks.get(currentTaskIndex);
			boolean isSubmit = data.getBooleanExtra("isSubmit", false);

			if (isSubmit) {
				// currentTasks is the adapter's list object from the click, so removing from it
				// shrinks the shown list when that list is still bound.
				currentTasks.remove(currentTaskIndex);
				mAdapter.notifyDataSetChanged();
				if (mAdapter.getCount() == 0) {
					mTvNoTasks.setVisibility(android.view.View.VISIBLE);
				}

				// The database row is removed on a worker thread after the UI has already changed;
				// a failure is only logged.
				new Thread() {
					public void run() {
						try {
							DBUtil.removeTask(curentTask);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					};
				}.start();
			} else {
				Task newTask = (Task) data
						.getSerializableExtra("task");
				// Only progress is copied back from the returned task, and the database is written
				// only when it changed, for example from 40 to 60.
				if (newTask.getProgress() != curentTask.getProgress()) {
					curentTask.setProgress(newTask.getProgress());
					new Thread() {
						public void run() {
							try {
								DBUtil.updateTask(curentTask);
							} catch (SQLException e) {
								e.printStackTrace();
							}
						};
					}.start();
				}
			}

		}
	}

	@Override
	public void onClick(android.view.View v) {
		switch (v.getId()) {
		case R.id.ripple_mytask_back:
			finish();
			break;
		case R.id.ripple_mytask_search:
			Intent intent = new Intent(MyTasksNewActivity.this,
					SearchProjectTaskActivity.class);
			intent.putExtra("searchType", SearchProjectTaskActivity.SEARCH_TASK);
			startActivity(intent);
			break;

		case R.id.tv_edit:
			setSelectedView(v);

			currentTaskType = 1;
			// A null or empty cached list triggers a fetch each time the tab is chosen. A
			// non-empty one is shown without a network call, and pull-to-refresh reloads it.
			if (mTasksEdiT == null || mTasksEdiT.size() == 0) {
				doGetData();
			} else {
				setListView();
			}

			break;
		case R.id.tv_collect:
			setSelectedView(v);

			currentTaskType = 2;
			if (mTasksCollect == null || mTasksCollect.size() == 0) {
				doGetData();
			} else {
				setListView();
			}

			break;
		case R.id.tv_check:
			setSelectedView(v);

			currentTaskType = 3;
			if (mTasksCheck == null || mTasksCheck.size() == 0) {
				doGetData();
			} else {
				setListView();
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Clears all three tabs first, so only the tapped one ends up selected.
	 */
	private void setSelectedView(android.view.View view) {
		mTvTasksCheck.setSelected(false);
		mTvTasksCollect.setSelected(false);
		mTvTasksEdit.setSelected(false);

		view.setSelected(true);
	}
}
