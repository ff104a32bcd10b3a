/*
 * Shows the employee's projects under five status tabs and refreshes them with a swipe. When the
 * network is up, a refresh fetches projects from the server, saves them to the local database and
 * reads them back. Offline, it only reads the database, on a worker thread. Either way
 * doGetDataFromDB fills one list per status, and the handler, on the main thread, stops the
 * spinner and lets setListview show the list for the selected tab. currentProjectsType links tabs
 * to status codes: 1 undistributed, 2 in progress, 3 completed, 4 filed, 5 paused.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.gardevik.gtxl.R;
import com.gardevik.gtxl.adaper.NewProjectListAdapter;
import com.gardevik.gtxl.fragment.LeaderHomePageFragment;
import com.gardevik.gtxl.model.Project;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.gtxl.util.GECUtil;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectListActivity extends BaseActivity implements View.OnClickListener {

	private RippleView mRippleBack;
	private RippleView mRippleSearch;
	private TextView mTvInprogress;
	private TextView mTvUndistributed;
	private TextView mTvCompleted;
	private TextView mTvPaused;
	private TextView mTvFiled;
	private ListView mListView;
	private TextView mTvNoProject;
	private ArrayList<Project> mListData;

	private NewProjectListAdapter mAdapter;
	/**
	 * Message codes for mHandler; GET_DATA_FROM_DB_SUCCESS works out to 2.
	 */
	public static final int GET_DATA_FAIL = 1;
	public static final int GET_DATA_FROM_DB_SUCCESS = GET_DATA_FAIL + 1;
	/**
	 * Created during construction on the main thread, so results posted by the worker thread and
	 * by the web load callbacks are handled there. Both outcomes stop the refresh spinner.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GET_DATA_FAIL:
				mSwipeRefreshLayout.setRefreshing(false);
				Toast.makeText(ProjectListActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
				break;

			case GET_DATA_FROM_DB_SUCCESS:
				mSwipeRefreshLayout.setRefreshing(false);
				setListview();
				break;

			default:
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GECUtil.setStatusBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_list);
		initViews();
		// initSwipeRefreshLayout only posts the first load, so that load runs after initListview
		// has created mAdapter, which setListview needs.
		initSwipeRefreshLayout();
		initListview();
	}

	/**
	 * Points the adapter at the list for currentProjectsType and shows the empty notice when that
	 * list has no rows; an unknown type keeps the adapter's current data.
	 */
	private void setListview() {
		switch (currentProjectsType) {
		case 1:
			mAdapter.setData(mListUndistributed);
			break;

		case 2:
			mAdapter.setData(mListInprogress);
			break;

		case 3:
			mAdapter.setData(mListCompleted);
			break;

		case 4:
			mAdapter.setData(mListFiled);
			break;

		case 5:
			mAdapter.setData(mListPaused);
			break;

		default:
			break;
		}
		mAdapter.notifyDataSetChanged();
		if (mAdapter.getCount() == 0) {
			mTvNoProject.setVisibility(View.VISIBLE);
		} else {
			mTvNoProject.setVisibility(View.GONE);
		}
	}

	private void initListview() {
		// A transparent selector removes the default press highlight from rows.
		mListView.setSelector(new ColorDrawable(0));
		mAdapter = new NewProjectListAdapter();
		// The adapter starts on an empty list; once data loads, setListview swaps in one of the
		// per-status lists instead.
		mListData = new ArrayList<Project>();
		mAdapter.setContext(this);
		mAdapter.setData(mListData);
		mListView.setAdapter(mAdapter);
	}

	@SuppressLint("ResourceAsColor")
	private void initViews() {
		mRippleBack = (RippleView) findViewById(R.id.ripple_project_back);
		mRippleSearch = (RippleView) findViewById(R.id.ripple_project_search);
		mTvInprogress = (TextView) findViewById(R.id.tv_inprogress);
		mTvUndistributed = (TextView) findViewById(R.id.tv_undistributed);
		mTvCompleted = (TextView) findViewById(R.id.tv_completed);
		mTvPaused = (TextView) findViewById(R.id.tv_paused);
		mTvFiled = (TextView) findViewById(R.id.tv_filed);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefreshlayout_projects);
		mListView = (ListView) findViewById(R.id.project_list);
		mTvNoProject = (TextView) findViewById(R.id.tv_noproject);
		// In progress is selected at start, matching the default currentProjectsType of 2.
		mTvInprogress.setSelected(true);
		mRippleBack.setOnClickListener(this);
		mRippleSearch.setOnClickListener(this);
		mTvInprogress.setOnClickListener(this);
		mTvUndistributed.setOnClickListener(this);
		mTvCompleted.setOnClickListener(this);
		mTvPaused.setOnClickListener(this);
		mTvFiled.setOnClickListener(this);
	}

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private void initSwipeRefreshLayout() {
		mSwipeRefreshLayout.setColorSchemeResources(R.color.blue_attatchment);
		mSwipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						doGetData();
					}
				});
		// Posting runs the first load on the main thread after onCreate has returned; the spinner
		// is switched on by hand because setRefreshing does not call onRefresh.
		mSwipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(true);
				doGetData();
			}
		});
	}

	private void doGetData() {
		// Online, the server is the source and the database is refreshed from it; offline, only
		// the stored copy is read, off the main thread, and an SQLException is reported as
		// GET_DATA_FAIL.
		if (GECUtil.isNetworkAvailable(getApplicationContext())) {
			doGetDataFromWeb();
		} else {
			new Thread() {

				@Override
				public void run() {
					try {
						doGetDataFromDB();
						mHandler.sendEmptyMessage(GET_DATA_FROM_DB_SUCCESS);
					} catch (SQLException e) {
						mHandler.sendEmptyMessage(GET_DATA_FAIL);
						e.printStackTrace();
					}
				}

			}.start();
		}
	}

	/**
	 * Status code of the selected tab, also the status passed to the database queries; starts at
	 * 2, in progress.
	 */
	private int currentProjectsType = 2;

	/**
	 * Clears all five tabs before selecting the clicked one, so only one tab shows as selected.
	 */
	private void setViewSelected(View view) {
		mTvInprogress.setSelected(false);
		mTvUndistributed.setSelected(false);
		mTvCompleted.setSelected(false);
		mTvPaused.setSelected(false);
		mTvFiled.setSelected(false);
		view.setSelected(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ripple_project_back:
			finish();
			break;

		case R.id.ripple_project_search:
			Intent intent = new Intent(this, SearchProjectTaskActivity.class);
			intent.putExtra("searchType", SearchProjectTaskActivity.SEARCH_PROJECT);
			startActivity(intent);
			break;

		// Each tab only re-filters the lists already loaded; no new fetch happens.
		case R.id.tv_inprogress:
			setViewSelected(v);
			currentProjectsType = 2;
			setListview();
			break;

		case R.id.tv_completed:
			setViewSelected(v);
			currentProjectsType = 3;
			setListview();
			break;

		case R.id.tv_undistributed:
			setViewSelected(v);
			currentProjectsType = 1;
			setListview();
			break;

		case R.id.tv_paused:
			setViewSelected(v);
			currentProjectsType = 5;
			setListview();
			break;

		case R.id.tv_filed:
			setViewSelected(v);
			currentProjectsType = 4;
			setListview();
			break;

		default:
			break;
		}
	}

	private ArrayList<Project> mListInprogress;
	private ArrayList<Project> mListCompleted;
	private ArrayList<Project> mListUndistributed;
	private ArrayList<Project> mListPaused;
	private ArrayList<Project> mListFiled;

	private void doGetDataFromWeb() {
		// Fetched projects are parsed from the "data" array, saved under the employee id, then
		// read back per status, so the screen shows what the database holds after the save.
		GECUtil.doGetProjectsFromVPM(1,
				new LeaderHomePageFragment.ProjectsLoadListener() {

					@Override
					public void onProjectsLoadSuccess(JSONObject json) {
						try {
							mListData = GECUtil.doParseProjects(json
									.getJSONArray("data"));
							GECUtil.saveProjectsToDB(
									mListData,
									GECUtil.getEmployeeId(getApplicationContext()));
							doGetDataFromDB();
							mHandler.sendEmptyMessage(GET_DATA_FROM_DB_SUCCESS);
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(GET_DATA_FAIL);
						} catch (SQLException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(GET_DATA_FAIL);
						}
					}

					@Override
					public void onProjectsLoadFail(Message msg) {
						// The failure message is reused with its code rewritten to GET_DATA_FAIL,
						// so the handler stops the spinner and shows the error toast.
						msg.what = GET_DATA_FAIL;
						mHandler.sendMessage(msg);
					}
				}, getApplicationContext());
	}

	/**
	 * Runs one query per status for the stored employee id and replaces each of the five lists in
	 * turn; a query that throws stops the remaining ones, and the caller reports the failure.
	 */
	private void doGetDataFromDB() throws SQLException {
		String employeeId = GECUtil.getEmployeeId(getApplicationContext());
		mListCompleted = DBUtil
				.queryProjectsByDefaultEmployeeIdAndStatusWithDefaultOrder(
						3, employeeId);
		mListFiled = DBUtil
				.queryProjectsByDefaultEmployeeIdAndStatusWithDefaultOrder(
						4, employeeId);
		mListInprogress = DBUtil
				.queryProjectsByDefaultEmployeeIdAndStatusWithDefaultOrder(
						2, employeeId);
		mListPaused = DBUtil
				.queryProjectsByDefaultEmployeeIdAndStatusWithDefaultOrder(
						5, employeeId);
		mListUndistributed = DBUtil
				.queryProjectsByDefaultEmployeeIdAndStatusWithDefaultOrder(
						1, employeeId);
	}
}
