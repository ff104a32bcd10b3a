/*
 * Lets the user pick one value from a wheel; the "pickType" extra chooses the list. Status and
 * task type use fixed labels. Company, director, task distributor and task project names come from
 * DBUtil, and involved members of a project are fetched over HTTP. Each loader runs on a
 * background thread, refills the shared items list and posts MSG_GET_DATE_SUCCESS or
 * MSG_GET_DATE_FAIL to mHandler, which then sets the wheel's items or shows a toast. The wheel
 * listener stores the selected position minus OFFSET, and OK returns the matching value as a
 * result extra.
 */
package com.gardevik.gtxl.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.model.InvolvedMember;
import com.gardevik.gtxl.model.Project;
import com.gardevik.gtxl.model.Task;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.gtxl.util.HTTPUtil;
import com.gardevik.views.WheelView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 用滚轮选取公司、负责人、状态、任务相关数据或参与人员
 */
public class PickDataActivity extends Activity implements View.OnClickListener {

	/**
	 * Values of the "pickType" extra; any other value, including the default 0, loads nothing and
	 * leaves the wheel empty.
	 */
	public final static int TYPE_PICK_DIRECTOR = 1;
	public final static int TYPE_PICK_COMPANY = 2;

	public final static int TYPE_PICK_STATUS = 3;

	public final static int TYPE_PICK_TASK_DISTRIBUTOR = 5; // 选择任务下达人
	public final static int TYPE_PICK_TASK_PROJECT = 6; // 选择任务所属项目

	public final static int TYPE_PICK_TASK_TYPE = 7; // 选择任务类型

	public final static int TYPE_PICK_EXECUTRO = 8;

	private WheelView mWheelView;

	private TextView mTvCancel;
	private TextView mTvOk;

	private int type;

	/**
	 * Number of padding rows the wheel gets; the listener subtracts it so seletedItemIndex is a
	 * 0-based index into items.
	 */
	public static int OFFSET = 3;

	/**
	 * Parallel to the five status labels: index 0 returns 1, and index 4 returns 5.
	 */
	private int[] statusArray = { 1, 2, 3, 4, 5 };

	/**
	 * Shared by the loader threads and mHandler; each loader clears and refills it before posting
	 * success.
	 */
	private ArrayList<String> items;
	private ArrayList<Project> projects;

	private ArrayList<Task> tasks;

	/**
	 * Starts at 0, so pressing OK without scrolling returns the first entry.
	 */
	private int seletedItemIndex = 0;

	private ProgressDialog mDialog;

	private ArrayList<InvolvedMember> involvedMembers; // 参与人员

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		GECUtil.setStatusBar(this);
		setContentView(R.layout.activity_pick_data);

		mWheelView = (WheelView) findViewById(R.id.wheelview);

		mTvCancel = (TextView) findViewById(R.id.tv_pick_cancel);
		mTvOk = (TextView) findViewById(R.id.tv_pick_ok);

		mTvCancel.setOnClickListener(this);
		mTvOk.setOnClickListener(this);

		mWheelView.setOffset(OFFSET);

		items = new ArrayList<String>();

		mWheelView
				.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

					@Override
					public void onSelected(int selectedIndex, String item) {
						super.onSelected(selectedIndex, item);

						// Example: with OFFSET 3, wheel index 5 gives seletedItemIndex 2, which is
						// the third entry of items.
						seletedItemIndex = selectedIndex - OFFSET;

						Log.e("wheelView", item + "--" + selectedIndex + "--"
								+ seletedItemIndex);
					}
				});

		Intent intent = getIntent();

		if (intent != null) {
			type = intent.getIntExtra("pickType", 0);

			// Company and director share one loader, which checks type again to pick the DBUtil
			// query and the name field.
			if ((type == TYPE_PICK_COMPANY) || (type == TYPE_PICK_DIRECTOR)) {

				doGetDataFromDB();

			} else if (type == TYPE_PICK_STATUS) {

				// Status and task type lists are built here on the main thread, so they need no
				// dialog and no message.
				items = new ArrayList<String>();

				items.add("未分配");
				items.add("进行中");
				items.add("已完成");
				items.add("已归档");
				items.add("暂停");

				mWheelView.setItems(items);
			} else if (type == TYPE_PICK_TASK_DISTRIBUTOR) { // 任务下达人

				doGetTasksDistributorFromDB();

			} else if (type == TYPE_PICK_TASK_PROJECT) {// 任务所属项目

				doGetTasksProjectFromDB();

			} else if (type == TYPE_PICK_TASK_TYPE) { // 任务类型

				items = new ArrayList<String>();

				items.add("编制任务");
				items.add("汇总任务");
				items.add("审核任务");

				mWheelView.setItems(items);
			} else if (type == TYPE_PICK_EXECUTRO) {

				doGetInvolvedMembersFromVPM();
			}
		}
	}

	
	private void doGetInvolvedMembersFromVPM(){
		
		// Only this loader shows mDialog; mHandler dismisses it on success and on failure.
		mDialog = ProgressDialog.show(PickDataActivity.this, "请稍候", "正在加载");
		new Thread(){
			
			public void run() {
				
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("accessType", GECConfig.accessType);
				params.put("employeeId", GECUtil.getEmployeeId(getApplicationContext()));
				// The project id is read from the launching intent, so callers of
				// TYPE_PICK_EXECUTRO must pass "projectId".
				params.put("projectId", getIntent().getStringExtra("projectId"));
				params.put("accessToken", GECUtil.getToken(getApplicationContext()));

				HttpResponse response;
				try {
					response = HTTPUtil.doGetRequest(getApplicationContext(), GECConfig.JDKHost + GECConfig.getInvolvedMembers, params);
					String jsonStr = HTTPUtil.getStringFromRespones(response);
					JSONObject object = new JSONObject(jsonStr);
					
					// A missing "success" key and a false value are both treated as failure.
					if(!object.isNull("success")){
						
						if(object.getBoolean("success")){
							
							JSONArray jsonArray = object.getJSONArray("data");
							
							// The parser fills involvedMembers, and the names are copied into
							// items in the same order, so the wheel index also indexes
							// involvedMembers on OK.
							doParseInvolvedMembers(jsonArray);
							
							if(items == null){
								items = new ArrayList<String>();
							}else{
								items.clear();
							}
							
							// The parser returns early on an empty "data" array without creating
							// the list, so this gives the loop below a list to read on a first
							// load.
							if(involvedMembers == null){
								involvedMembers = new ArrayList<InvolvedMember>();
							}
								
							for (int i = 0; i < involvedMembers.size(); i++) {
								items.add(involvedMembers.get(i).getEmployeeName());
							}
							mHandler.sendEmptyMessage(MSG_GET_DATE_SUCCESS);
						}else{
							mHandler.sendEmptyMessage(MSG_GET_DATE_FAIL);
						}
						
					}else{
						mHandler.sendEmptyMessage(MSG_GET_DATE_FAIL);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_GET_DATE_FAIL);
				}catch (IllegalStateException e) {
					mHandler.sendEmptyMessage(MSG_GET_DATE_FAIL);
					e.printStackTrace();
				} catch (IOException e) {
					mHandler.sendEmptyMessage(MSG_GET_DATE_FAIL);
					e.printStackTrace();
				}
				
			};
		}.start();
		
		
	}
	
	/**
	 * Builds one InvolvedMember per array element from "employeeId" and "employeeName" through
	 * getJsonStringSafe. A null or empty array returns before involvedMembers is touched. Throws
	 * JSONException if an element is not an object.
	 */
	private void doParseInvolvedMembers(JSONArray jsonArray) throws JSONException{
		
		if(jsonArray == null || jsonArray.length() == 0){
			return;
		}
		
		if(involvedMembers == null){
			involvedMembers = new ArrayList<InvolvedMember>();
		}else{
			involvedMembers.clear();
		}
		
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject object = jsonArray.getJSONObject(i);
			InvolvedMember member = new InvolvedMember();
			member.setEmployeeId(GECUtil.getJsonStringSafe(object, "employeeId"));
			member.setEmployeeName(GECUtil.getJsonStringSafe(object, "employeeName"));
			
			involvedMembers.add(member);
		}
		
	}

	/***
	 * 从数据库读取任务下达人
	 */
	private void doGetTasksDistributorFromDB() {

		// No progress dialog is shown for this load. On a SQLException the wheel stays empty and
		// the fail message shows a toast.
		new Thread() {

			public void run() {

				try {
					// items receives each task's distribution name in list order; on OK the name
					// is read back from items, not from tasks.
					tasks = (ArrayList<Task>) DBUtil
							.getTasksGroupByDistributor(GECUtil
									.getEmployeeId(getApplicationContext()));

					if (items == null) {
						items = new ArrayList<String>();
					} else {
						items.clear();
					}

					for (int i = 0; i < tasks.size(); i++) {
						Task task = tasks.get(i);

						items.add(task.getDistributionName());

					}

					mHandler.sendEmptyMessage(MSG_GET_DATE_SUCCESS);

				} catch (SQLException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_GET_DATE_FAIL);
				}

			};
		}.start();
	}

	/***
	 * 从数据库读取任务项目
	 */
	private void doGetTasksProjectFromDB() {

		new Thread() {

			public void run() {

				try {
					// Works the same way as the distributor loader, but fills items with project
					// names.
					tasks = (ArrayList<Task>) DBUtil
							.getTasksGroupByProject(GECUtil
									.getEmployeeId(getApplicationContext()));

					if (items == null) {
						items = new ArrayList<String>();
					} else {
						items.clear();
					}

					for (int i = 0; i < tasks.size(); i++) {
						Task task = tasks.get(i);

						items.add(task.getProjectName());

					}

					mHandler.sendEmptyMessage(MSG_GET_DATE_SUCCESS);

				} catch (SQLException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_GET_DATE_FAIL);
				}

			};
		}.start();
	}

	private void doGetDataFromDB() {

		new Thread() {

			public void run() {

				try {
					// type is read again here; any value other than TYPE_PICK_DIRECTOR, which
					// means company in practice, uses the company query.
					if (type == TYPE_PICK_DIRECTOR) {
						projects = (ArrayList<Project>) DBUtil
								.getProjectsGroupByDirector(GECUtil
										.getEmployeeId(getApplicationContext()));
					} else {
						projects = (ArrayList<Project>) DBUtil
								.getProjectsGroupByCompany(GECUtil
										.getEmployeeId(getApplicationContext()));
					}

					if (items == null) {
						items = new ArrayList<String>();
					} else {
						items.clear();
					}

					// projects keeps the same order as items, so OK can read the Project at the
					// selected index.
					if (type == TYPE_PICK_COMPANY) {
						for (int i = 0; i < projects.size(); i++) {
							Project project = projects.get(i);

							items.add(project.getCompanyName());
						}
					} else {
						for (int i = 0; i < projects.size(); i++) {
							Project project = projects.get(i);

							items.add(project.getDirectorName());

						}
					}

					mHandler.sendEmptyMessage(MSG_GET_DATE_SUCCESS);

				} catch (SQLException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_GET_DATE_FAIL);

				}

			};
		}.start();

	}

	/**
	 * what codes shared by every loader thread and by mHandler.
	 */
	public static final int MSG_GET_DATE_SUCCESS = 1;
	public static final int MSG_GET_DATE_FAIL = 2;

	/**
	 * Created on the main thread, so setItems and the toast run there whichever loader posted.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_GET_DATE_SUCCESS:
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				mWheelView.setItems(items);

				break;
			case MSG_GET_DATE_FAIL:
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}

				Toast.makeText(PickDataActivity.this, "数据加载失败",
						Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}

		};
	};


	@Override
	protected void onResume() {
		super.onResume();
		
		// Umeng session tracking, paired with the call in onPause.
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
		case R.id.tv_pick_ok:
			// An empty wheel has nothing to pick, so OK closes it as a cancel.
			if (items.isEmpty()) {
				setResult(RESULT_CANCELED);
				finish();
				break;
			}
			Intent intent = new Intent();

			// projects is non-null only after the company or director loader, and for those types
			// the value comes from the Project row rather than from items.
			if ((projects != null) && (type != TYPE_PICK_STATUS)) {
				Project project = projects.get(seletedItemIndex);

				if (type == TYPE_PICK_COMPANY) {
					intent.putExtra("companyName",
							project.getCompanyName());
				} else if (type == TYPE_PICK_DIRECTOR) {
					intent.putExtra("directorName",
							project.getDirectorName());
				}
			} else if (type == TYPE_PICK_STATUS) {
				// Returns both the label and its code from statusArray; for example, index 2 gives
				// the third label and 3.
				intent.putExtra("status",
						items.get(seletedItemIndex));
				intent.putExtra("statusInt",
						statusArray[seletedItemIndex]);
			} else if (type == TYPE_PICK_TASK_DISTRIBUTOR) {

				intent.putExtra("distributorName",
						items.get(seletedItemIndex));

			} else if (type == TYPE_PICK_TASK_PROJECT) {

				intent.putExtra("projectName",
						items.get(seletedItemIndex));

			} else if (type == TYPE_PICK_TASK_TYPE) { // 任务类型
				// Returns a 1-based type: index 0 gives 1, and index 2 gives 3.
				intent.putExtra("taskType",
						seletedItemIndex + 1);
			}else if(type == TYPE_PICK_EXECUTRO){
				
				// Returns the whole InvolvedMember object, which putExtra accepts only as a
				// Parcelable or Serializable.
				intent.putExtra("member", involvedMembers.get(seletedItemIndex));
			}

			setResult(RESULT_OK, intent);
			finish();

			break;
		case R.id.tv_pick_cancel:

			// Cancel returns no data intent.
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}

	}

}
