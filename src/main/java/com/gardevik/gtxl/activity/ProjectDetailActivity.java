/*
 * Shows one project's details and fills a bar-chart fragment and a ring-chart fragment with
 * per-employee load and progress. The project arrives as a serialized Project in the launching
 * intent. onCreate binds the header views, then loads data on a background thread: project info
 * from the server when the network is available, or stored tasks from the local database when it
 * is not. Each worker posts a message code to mHandler, which runs on the main thread, updates
 * both fragments, dismisses the progress dialog and calls showViews. A web result is kept as the
 * raw JSON string projectData, parsed by doParseData into tasks, and written back to the database
 * on further background threads, while the project's status number decides which detail panels are
 * visible.
 */
package com.gardevik.gtxl.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.android.internal.util.PinYin;
import com.gardevik.gtxl.R;
import com.gardevik.gtxl.fragment.ColumnFragment;
import com.gardevik.gtxl.fragment.RingFragment;
import com.gardevik.gtxl.model.PersonalLoadInfo;
import com.gardevik.gtxl.model.Project;
import com.gardevik.gtxl.util.ActivityUtil;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.gtxl.util.HTTPUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectDetailActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Added to the projectdetails container in onCreate; the two chart tabs in onClick swap it
	 * with ringFragment.
	 */
	private ColumnFragment columnFragment;
	private RingFragment ringFragment;
	/**
	 * findTextViews looks these up by the same ids as textProjectNumber and textProjectType, so
	 * both pairs write into the same two views.
	 */
	private TextView mTvName, mTvType, mTvBizName;
	/**
	 * Chooses REFRESH_SUCCESS over GET_DATA_FROM_WEB_SUCCESS after a web fetch; it starts false
	 * and is only read in doGetDataFromWeb.
	 */
	private boolean isrefresh = false;

	private LinearLayout mLinearLayout;
	private FrameLayout mLayoutContent;

	// 详情和反项目部负责人
	private TextView textProjectTitle;
	private TextView textProjectNumber;
	private TextView textProjectType;
	private TextView textBizName;
	private TextView textPlanDate;
	private TextView textStatus;

	private boolean isDetailShowing = false;
	private TextView textGroupTime;
	private TextView textGroupNumbers;
	private TextView textDataCompleted;
	private TextView textCommissionDate;
	private TextView textDelayedCase;

	private LinearLayout layoutOtherDetails;
	/**
	 * Starts as the intent's Project; its fields feed the header and status views, and
	 * doSaveProject stores it as it is.
	 */
	private Project project;
	private String projectId;
	/**
	 * The "data" string from the last successful server reply. The web thread writes it before
	 * posting a success code, and doParseData reads it on the main thread. It is reset to null at
	 * the start of each fetch.
	 */
	private String projectData;
	/**
	 * Replaced as a whole by doParseTasks or by the database query, never edited in place, so a
	 * list already handed to a fragment or to doSaveTasks is not changed by a later load.
	 */
	private ArrayList<PersonalLoadInfo> tasks;
	private ScrollView scrollViewContent;
	private TextView textFuzeren;
	private ImageView imageFuzerenCall, imageFuzerenHead;
	private RippleView rippleFuzerenCall;

	private ImageView imageBack;
	private RippleView mRippleBack;

	/**
	 * Collapsible detail panel that the turn arrow toggles in onClick; it starts hidden.
	 */
	private LinearLayout text;
	private ImageView turn;
	private TextView textColumn, textPie;

	/**
	 * Codes the worker threads post to mHandler; each one selects a single branch of
	 * handleMessage.
	 */
	private static final int GET_DATA_FROM_WEB_SUCCESS = 0;
	private static final int GET_DATA_FROM_WEB_FAIL = 1;
	private static final int GET_DATA_FROM_DB_SUCCESS = 2;
	private static final int GET_DATA_FROM_DB_FAIL = 3;
	private static final int REFRESH_SUCCESS = 4;
	private static final int REFRESH_FAIL = 5;
	/**
	 * Every handler branch dismisses this dialog once a load finishes, whether the load succeeded
	 * or failed.
	 */
	private ProgressDialog dialog;
	/**
	 * Text colour of the unselected chart tab; the selected tab's text turns white.
	 */
	private static final int colorGreen = 0xff22C064;

	/**
	 * Built while the activity is constructed on the main thread, so the no-argument Handler binds
	 * to the main looper. handleMessage therefore runs where views may be touched, which is why
	 * workers only post codes here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// The web load path parses projectData into tasks, queues the database saves, and
			// feeds both charts before deriving the time-progress percentage.
			case GET_DATA_FROM_WEB_SUCCESS:
				doParseData();
				columnFragment.setStatus(project.getStatus());
				columnFragment.setNewData(tasks);

				ringFragment.setStatus(project.getStatus());
				ringFragment.setTaskProgress(project.getTaskPercent());

				// The elapsed-time share is computed only when the plan date lies after the
				// creation date; otherwise it is set to zero.
				if ((project.getLongPlanDate() - project.getLongCreatedDate()) > 0) {
					String planDate = project.getPlanDate();
					String createDate = project.getCreatedDate();
					// The first ten characters are kept when the creation date carries a time, so
					// both dates are compared at midnight just as planDate is.
					if (createDate.contains(":"))
						createDate = createDate.substring(0, 10);
					try {
						planDate += " 00:00:00";
						createDate += " 00:00:00";
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						long lPlanDate = sdf.parse(planDate).getTime();
						long lCreateDate = sdf.parse(createDate).getTime();
						SimpleDateFormat sdf1 = new SimpleDateFormat(
								"yyyy-MM-dd");
						String currentDate = sdf1.format(new Date());
						currentDate += " 00:00:00";
						long lCurrentDate = sdf.parse(currentDate).getTime();

						// 计算已用时间占计划时间的百分比
						int datePercent = (int) ((lCurrentDate - lCreateDate) * 100L
								/ (lPlanDate - lCreateDate));
						// Past the plan date the ratio exceeds 100, so it is held at 100 for the
						// ring.
						if (datePercent > 100)
							datePercent = 100;
						project.setDatePercent(datePercent);

					} catch (ParseException e) {
						e.printStackTrace();
					}
				} else {
					project.setDatePercent(0);
				}
				ringFragment.setTimeProgress(project.getDatePercent());
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Rewrites the header texts and the status-specific panels from the refreshed
				// project.
				showViews();

				break;
			case GET_DATA_FROM_WEB_FAIL:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(ProjectDetailActivity.this, "获取项目详情失败，请重试！",
						Toast.LENGTH_SHORT).show();
				showViews();
				break;
			// On the database path, project is still the intent's copy, so task and time
			// percentages are the ones it already carries rather than recomputed values.
			case GET_DATA_FROM_DB_SUCCESS:
				columnFragment.setStatus(project.getStatus());
				columnFragment.setNewData(tasks);
				ringFragment.setStatus(project.getStatus());
				ringFragment.setTaskProgress(project.getTaskPercent());
				ringFragment.setTimeProgress(project.getDatePercent());
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				showViews();
				break;
			case GET_DATA_FROM_DB_FAIL:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(ProjectDetailActivity.this, "获取项目详情失败，请重试！",
						Toast.LENGTH_SHORT).show();
				showViews();
				break;
			// The refresh path updates the chart data but leaves the header and status panels as
			// they are, and it does not pass the status to columnFragment.
			case REFRESH_SUCCESS:
				doParseData();

				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				columnFragment.setNewData(tasks);
				ringFragment.setStatus(project.getStatus());
				ringFragment.setTaskProgress(project.getTaskPercent());
				ringFragment.setTimeProgress(project.getDatePercent());

				break;
			case REFRESH_FAIL:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GECUtil.setStatusBar(this);
		// The launching intent must carry a Project under "project"; its id keys both the server
		// request and the database queries.
		project = (Project) getIntent().getSerializableExtra("project");
		projectId = project.getId();

		setContentView(R.layout.activity_projectdetail);

		turn = (ImageView) findViewById(R.id.projectdetail_turn);
		text = (LinearLayout) findViewById(R.id.detail_text);

		textColumn = (TextView) findViewById(R.id.textview_column);
		textColumn.setOnClickListener(this);
		textPie = (TextView) findViewById(R.id.textview_pie);
		textPie.setOnClickListener(this);

		mLinearLayout = (LinearLayout) findViewById(R.id.layout_switch);
		// 详情和反项目部负责人
		textProjectTitle = (TextView) findViewById(R.id.projectdetial_title);
		textProjectTitle.setText(project.getName());
		textFuzeren = (TextView) findViewById(R.id.prodetail_fuzeren);
		textFuzeren.setText(project.getDirectorName());
		rippleFuzerenCall = (RippleView) findViewById(R.id.ripple_fuzeren_call);
		imageFuzerenCall = (ImageView) findViewById(R.id.prodetial_fuzerencall);
		imageFuzerenCall.setOnClickListener(this);
		imageFuzerenHead = (ImageView) findViewById(R.id.iv_project_director_head);
		// With no director name, the call button, its ripple and the head image are hidden, so no
		// call can be started from this screen.
		if (TextUtils.isEmpty(project.getDirectorName())) {
			rippleFuzerenCall.setVisibility(View.GONE);
			imageFuzerenCall.setVisibility(View.GONE);
			imageFuzerenHead.setVisibility(View.GONE);
		} else {
			rippleFuzerenCall.setVisibility(View.VISIBLE);
			imageFuzerenCall.setVisibility(View.VISIBLE);
			imageFuzerenHead.setVisibility(View.VISIBLE);
		}

		imageBack = (ImageView) findViewById(R.id.projectdetail_back);
		imageBack.setOnClickListener(this);
		mRippleBack = (RippleView) findViewById(R.id.ripple_projectdetail_back);
		mRippleBack.setOnClickListener(this);

		// layout
		mLayoutContent = (FrameLayout) findViewById(R.id.projectdetails);

		textBizName = (TextView) findViewById(R.id.tv_bizname);
		textPlanDate = (TextView) findViewById(R.id.tv_plandate);
		textStatus = (TextView) findViewById(R.id.tv_status);
		textProjectNumber = (TextView) findViewById(R.id.tv_project_name);
		textProjectType = (TextView) findViewById(R.id.tv_project_type);

		// 第二行
		layoutOtherDetails = (LinearLayout) findViewById(R.id.other_detail_info);
		scrollViewContent = (ScrollView) findViewById(R.id.scroll_content);

		textGroupTime = (TextView) findViewById(R.id.tv_projecttime);
		textGroupNumbers = (TextView) findViewById(R.id.tv_groupnumber);
		textDataCompleted = (TextView) findViewById(R.id.tv_isdatacomplete);
		textCommissionDate = (TextView) findViewById(R.id.tv_commissiondate);
		textDelayedCase = (TextView) findViewById(R.id.tv_delayedcase);

		textBizName.setText(project.getBizNames());
		textPlanDate.setText(project.getPlanDate());
		textStatus.setText(getStatus(project.getStatus()));
		// The detail panel, the extra-details block and the content scroll view start hidden;
		// showViews reveals them by status once data arrives.
		text.setVisibility(View.GONE);
		layoutOtherDetails.setVisibility(View.GONE);
		scrollViewContent.setVisibility(View.GONE);

		columnFragment = new ColumnFragment();
		// findTextViews must run before setText, which writes into mTvName; showViews later
		// overwrites that same view with the project number.
		findTextViews();
		setText();
		// tasks is still null here, so the fragments get an empty list until a load finishes.
		if (tasks == null) {
			tasks = new ArrayList<PersonalLoadInfo>();
		}

		// Only columnFragment is attached now; ringFragment is first shown when the pie tab
		// replaces the container's fragment. commitAllowingStateLoss lets the commit proceed even
		// after state has been saved.
		ringFragment = new RingFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.projectdetails, columnFragment);
		transaction.commitAllowingStateLoss();
		turn.setOnClickListener(this);
		// The worker starts before the dialog is created. Its result is handled by mHandler on
		// this same main thread only after onCreate returns, so the dialog exists by then.
		if (GECUtil.isNetworkAvailable(ProjectDetailActivity.this)) {
			doGetDataFromWeb();
			dialog = ProgressDialog.show(ProjectDetailActivity.this, "请稍后",
					"网络数据加载中。。。");
		} else {
			Toast.makeText(ProjectDetailActivity.this, "网络无法连接，只能显示本地数据",
					Toast.LENGTH_SHORT).show();
			doGetDataFromDB();
			dialog = ProgressDialog.show(ProjectDetailActivity.this, "请稍后",
					"本地数据加载中。。。");
		}

	}

	/**
	 * Maps status 1 to 5 to its label, matching the cases of showViews; any other value gives an
	 * empty string.
	 */
	private String getStatus(int status) {
		String statusString = "";
		switch (status) {
		case 1:
			statusString = "未分配";
			break;
		case 2:
			statusString = "进行中";
			break;
		case 3:
			statusString = "已完成";
			break;
		case 4:
			statusString = "已归档";
			break;
		case 5:
			statusString = "暂停";
			break;
		}
		return statusString;
	}

	/**
	 * Sets the header texts from project, then hands off to one of five setters by status. Each
	 * setter chooses the status text, its colour and the visible panels; an unknown status leaves
	 * those views as onCreate set them.
	 */
	private void showViews() {
		textProjectTitle.setText(project.getName());
		textBizName.setText(project.getBizNames());
		textPlanDate.setText(project.getPlanDate());
		// Replaces the "项目: " name text that setText put on this same view.
		textProjectNumber.setText("编号：" + project.getNumber());
		textProjectType.setText("类型：" + project.getTypeName());
		switch (project.getStatus()) {
		case 1:
			setUnDistributed();
			break;

		case 2:
			setInprogress();
			break;

		case 3:
			setCompleted();
			break;

		case 4:
			setFiled();
			break;

		case 5:
			setPaused();
			break;
		}

	}

	/**
	 * Unassigned projects hide both the extra details and the chart area and leave the chart tab
	 * strip untouched.
	 */
	private void setUnDistributed() {
		textStatus.setText("未分配");
		textStatus.setTextColor(Color.parseColor("#ff7F66"));
		layoutOtherDetails.setVisibility(View.GONE);
		scrollViewContent.setVisibility(View.GONE);
	}

	/**
	 * An in-progress project shows the chart tabs and the chart scroll area and hides the
	 * extra-details block.
	 */
	private void setInprogress() {
		textStatus.setText("进行中");
		textStatus.setTextColor(Color.parseColor("#22BF64"));
		layoutOtherDetails.setVisibility(View.GONE);
		scrollViewContent.setVisibility(View.VISIBLE);
		mLinearLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * A completed project swaps the charts for the extra-details block, showing its
	 * data-integrity, completion-date and delay-reason lines while hiding the team lines used by
	 * archived projects.
	 */
	private void setCompleted() {
		textStatus.setText("已完成");
		textStatus.setTextColor(Color.parseColor("#67bfde"));
		layoutOtherDetails.setVisibility(View.VISIBLE);
		scrollViewContent.setVisibility(View.GONE);
		mLinearLayout.setVisibility(View.GONE);

		textGroupNumbers.setVisibility(View.GONE);
		textGroupTime.setVisibility(View.GONE);
		textDataCompleted.setVisibility(View.VISIBLE);
		textCommissionDate.setVisibility(View.VISIBLE);
		textDelayedCase.setVisibility(View.VISIBLE);

		ForegroundColorSpan span1 = new ForegroundColorSpan(
				Color.parseColor("#67BFDE"));
		ForegroundColorSpan span2 = new ForegroundColorSpan(
				Color.parseColor("#FA110F"));
		ForegroundColorSpan span3 = new ForegroundColorSpan(
				Color.parseColor("#656565"));

		SpannableStringBuilder style = new SpannableStringBuilder("资料是否完整："
				+ project.getDataIntegrity());
		// The end index 6 colours the six label characters and leaves the colon and the value in
		// the default colour.
		style.setSpan(span1, 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textDataCompleted.setText(style);
		textCommissionDate.setText("实际完成日期：" + project.getCommissionDate());
		textCommissionDate.setTextColor(Color.parseColor("#FA110F"));
		style = new SpannableStringBuilder("延期原因：" + project.getDelayedCase());
		// The end index 4 stops before the colon of this five-character label.
		style.setSpan(span1, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textDelayedCase.setText(style);
	}

	/**
	 * A paused project adds its pause reason to the status line, which is forced onto one line,
	 * and keeps the charts visible.
	 */
	private void setPaused() {
		textStatus.setText("已暂停  暂停原因：" + project.getPauseCase());
		textStatus.setSingleLine(true);
		textStatus.setTextColor(Color.parseColor("#FC10C3"));
		layoutOtherDetails.setVisibility(View.GONE);
		scrollViewContent.setVisibility(View.VISIBLE);
		mLinearLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * An archived project swaps the charts for the extra-details block, showing project time and
	 * team size while hiding the completion lines.
	 */
	private void setFiled() {
		textStatus.setText("已归档");
		textStatus.setTextColor(Color.parseColor("#FF7F66"));
		layoutOtherDetails.setVisibility(View.VISIBLE);
		scrollViewContent.setVisibility(View.GONE);
		mLinearLayout.setVisibility(View.GONE);

		textGroupNumbers.setVisibility(View.VISIBLE);
		textGroupTime.setVisibility(View.VISIBLE);
		textDataCompleted.setVisibility(View.GONE);
		textCommissionDate.setVisibility(View.GONE);
		textDelayedCase.setVisibility(View.GONE);

		ForegroundColorSpan span1 = new ForegroundColorSpan(
				Color.parseColor("#67BFDE"));
		SpannableStringBuilder style1 = new SpannableStringBuilder(
				"项目耗时：" + project.getProjectTime());
		// As in setCompleted, the span covers the label characters before the colon: 4 here and 6
		// for the team-count label.
		style1.setSpan(span1, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textGroupTime.setText(style1);
		SpannableStringBuilder style2 = new SpannableStringBuilder(
				"团队成员数量：" + project.getTeamCount());
		style2.setSpan(span1, 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textGroupNumbers.setText(style2);

	}

	/**
	 * Queries stored tasks for the project on a background thread, replaces tasks with the result,
	 * then posts the success code; an SQLException posts the fail code instead.
	 */
	private void doGetDataFromDB() {
		new Thread() {
			public void run() {
				try {
					tasks = (ArrayList<PersonalLoadInfo>) DBUtil
							.queryPersonalTaskByProjectId(project.getId());
					mHandler.sendEmptyMessage(GET_DATA_FROM_DB_SUCCESS);
				} catch (SQLException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(GET_DATA_FROM_DB_FAIL);
				}
			};
		}.start();
	}

	private void findTextViews() {
		mTvName = (TextView) findViewById(R.id.tv_project_name);
		mTvType = (TextView) findViewById(R.id.tv_project_type);
	}

	private void setText() {
		String name = project.getName();
		// The view is hidden both for an empty name and for the literal text "null".
		if ((!TextUtils.isEmpty(name)) && !"null".equals(name)) {
			mTvName.setVisibility(View.VISIBLE);
			mTvName.setText("项目: " + name);
		}

		else
			mTvName.setVisibility(View.GONE);

	}

	/**
	 * Called only after a web success, when projectData is set. Only the "personalLoad" array is
	 * read from the JSON; project is saved unchanged. A missing array throws before tasks are
	 * parsed or saved, so tasks keeps its previous list.
	 */
	private void doParseData() {
		try {
			JSONObject json = new JSONObject(projectData);
			doSaveProject(project);
			JSONArray jsonTasks = json.getJSONArray("personalLoad");

			doParseTasks(jsonTasks);
			doSaveTasks(tasks);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a fresh list; an element that fails to parse is logged and skipped while the rest are
	 * kept.
	 */
	private void doParseTasks(JSONArray jsonArray) {
		tasks = new ArrayList<PersonalLoadInfo>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				PersonalLoadInfo task = doParseTask(jsonArray.getJSONObject(i));
				if (task != null) {
					tasks.add(task);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A random GUID serves as the id unless the server supplies one. employeeId is required:
	 * without it getString throws, and doParseTasks drops the row. The pinyin form of the name is
	 * stored alongside the name.
	 */
	private PersonalLoadInfo doParseTask(JSONObject json) throws JSONException {
		PersonalLoadInfo task = null;
		if (json != null) {
			task = new PersonalLoadInfo();
			task.setId(GECUtil.createGUID());
			if (!json.isNull("id")) {
				task.setId(json.getString("id"));
			}
			task.setProjectId(project.getId());
			task.setEmployeeId(json.getString("employeeId"));
			if (!json.isNull("employeeName")) {
				task.setEmployeeName(json.getString("employeeName"));
				task.setEmployeeNamePinYin(PinYin.getPinYin(json
						.getString("employeeName")));
			}
			if (!json.isNull("phone"))
				task.setEmployeePhone(json.getString("phone"));
			if (!json.isNull("process")) {
				task.setProgress(json.getInt("process"));
			}
			if (!json.isNull("taskTotal"))
				task.setTaskTotal(json.getInt("taskTotal"));
		}

		return task;
	}

	/**
	 * Deletes the project's stored rows, then saves each row in order on its own thread, which is
	 * not ordered against doSaveProject's thread. An SQLException ends the loop, so rows after the
	 * failing one are not written.
	 */
	private void doSaveTasks(final ArrayList<PersonalLoadInfo> list) {
		new Thread() {
			public void run() {
				try {
					DBUtil.deletePersonalTaskByProjectId(project.getId());
					for (int i = 0; i < list.size(); i++) {
						DBUtil.saveOrUpDatePersonalTask(list.get(i));
					}

				} catch (SQLException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	private void doSaveProject(final Project pro) {
		new Thread() {
			public void run() {
				try {
					DBUtil.saveOrUpdateProject(pro);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

		}.start();
	}

	/**
	 * Request parameters are read on the calling thread before the worker starts. Success requires
	 * the reply's "success" flag to be true. A false flag or any of the four caught exceptions
	 * posts GET_DATA_FROM_WEB_FAIL.
	 */
	private void doGetDataFromWeb() {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("employeeId", GECUtil.getEmployeeId(ProjectDetailActivity.this));
		params.put("projectId", projectId);
		params.put("accessType", GECConfig.accessType);
		params.put("accessToken", GECUtil.getToken(getApplicationContext()));

		new Thread() {
			@Override
			public void run() {
				projectData = null;
				try {
					HttpResponse response = HTTPUtil.doGetRequest(
							getApplicationContext(), GECConfig.JDKHost
									+ GECConfig.getProjectInfo, params);
					String respone = HTTPUtil.getStringFromRespones(response);
					JSONObject json = new JSONObject(respone);
					boolean success = json.getBoolean("success");
					if (success) {
						projectData = json.getString("data");
						Log.e("getProjectDetailfromweb", "成功");

						if (isrefresh)
							mHandler.sendEmptyMessage(REFRESH_SUCCESS);
						else {
							mHandler.sendEmptyMessage(GET_DATA_FROM_WEB_SUCCESS);
						}
					} else
						mHandler.sendEmptyMessage(GET_DATA_FROM_WEB_FAIL);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(GET_DATA_FROM_WEB_FAIL);
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(GET_DATA_FROM_WEB_FAIL);
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(GET_DATA_FROM_WEB_FAIL);
				} catch (IllegalStateException e) {
					mHandler.sendEmptyMessage(GET_DATA_FROM_WEB_FAIL);
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// With no break here, the back image falls through to the ripple case, so both finish the
		// activity.
		case R.id.projectdetail_back:

		case R.id.ripple_projectdetail_back:
			finish();
			break;
		case R.id.projectdetail_turn:
			// The arrow toggles the panel, and its icon follows the panel's new visibility.
			if (text.getVisibility() == View.VISIBLE) {
				text.setVisibility(View.GONE);
				turn.setImageResource(R.drawable.xial);

			} else {
				text.setVisibility(View.VISIBLE);
				turn.setImageResource(R.drawable.shangl);
			}
			break;
		case R.id.prodetial_fuzerencall:
			MobclickAgent.onEvent(this, GECConfig.vv_leader_Click_Call_ProDetail);
			// An empty number shows a toast. Otherwise ACTION_CALL dials directly rather than
			// opening the dialer, which on Android needs the CALL_PHONE permission.
			if (TextUtils.isEmpty(project.getDirectorTel())) {
				Toast.makeText(this, "空号码", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(Intent.ACTION_CALL, Uri
						.parse("tel:" + project.getDirectorTel()));
				startActivity(intent);
			}
			break;
		// Both tabs replace the container's fragment with the same long-lived instances, so the
		// data already set on each fragment through its setters is what gets shown.
		case R.id.textview_column:

			MobclickAgent.onEvent(this, GECConfig.vv_leader_Click_ColumnChart);
			mLinearLayout
					.setBackgroundResource(R.drawable.leftselected);
			textColumn.setTextColor(Color.WHITE);
			textPie.setTextColor(colorGreen);

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.projectdetails, columnFragment);
			ft.commitAllowingStateLoss();
			break;
		case R.id.textview_pie:
			MobclickAgent.onEvent(this, GECConfig.vv_leader_Click_PieChart);
			mLinearLayout
					.setBackgroundResource(R.drawable.rightselected);

			textColumn.setTextColor(colorGreen);
			textPie.setTextColor(Color.WHITE);

			FragmentManager fm2 = getSupportFragmentManager();
			FragmentTransaction ft2 = fm2.beginTransaction();
			ft2.replace(R.id.projectdetails, ringFragment);
			ft2.commitAllowingStateLoss();
			break;
		}
	}

	private void doAnimate(boolean sign) {
		int height = text.getHeight();
		TranslateAnimation animation;
		if (sign)
			animation = new TranslateAnimation(0, 0, 0, height);
		else
			animation = new TranslateAnimation(0, 0, 0, -height);
		animation.setDuration(400);
		mLayoutContent.setAnimation(animation);
		mLinearLayout.setAnimation(animation);
		animation.startNow();
	}

	// 友盟统计解析
	@Override
	protected void onResume() {
		// Registration with ActivityUtil here is paired with removal in onPause, so this activity
		// is listed only while it is in the foreground.
		super.onResume();
		MobclickAgent.onResume(this);
		ActivityUtil.getActivityUtil().addActivity(this);
	}

	// 友盟统计解析
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		ActivityUtil.getActivityUtil().removeActivity(this);
	}

}
