/*
 * Shows a read-only list of projects for either one contact or one department, chosen by the
 * isDepartment extra. onCreate reads the extras, sets the title and the call button, binds an
 * empty list to the adapter and, if the network is up, shows a progress dialog and starts
 * doGetDataFromWeb. A worker thread posts the request, parses the reply into a new listData and
 * reports through mHandler. On the main thread the handler closes the dialog and either refreshes
 * the adapter or shows a toast with the message carried in the bundle.
 */
package com.gardevik.gtxl.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.gardevik.gtxl.R;
import com.gardevik.gtxl.adaper.ProjectListAdapter;
import com.gardevik.gtxl.model.Contacter;
import com.gardevik.gtxl.model.Department;
import com.gardevik.gtxl.model.Project;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.gtxl.util.HTTPUtil;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckContacterProjectActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * 联系人信息
	 */
	private Contacter mContacter;

	/**
	 * 部门信息
	 */
	private Department mDepartment;

	/**
	 * True when the screen lists a department's projects; the intent default is false, which
	 * selects contact mode.
	 */
	private boolean isDepartment;

	/**
	 * 请稍后-加载数据dialog
	 */
	private ProgressDialog dialog;

	/**
	 * 数据加载完毕后的标志位
	 */
	private static final int GET_DATA_FROM_WEB_SUCCESS = 0;
	/**
	 * 数据从本地数据库读取成功
	 */
	private static final int GET_DATA_FROM_DB_SUCCESS = 1;

	/**
	 * 数据从网络读取失败
	 */
	private static final int GET_DATA_FROM_WEB_FAIL = 2;

	/**
	 * 数据从本地库读取失败
	 */
	private static final int GET_DATA_FROM_DB_FAIL = 3;

	private PullableListView mListview;
	private PullToRefreshLayout mPulltoRefreshLayout;
	// 返回键
	private RippleView mRippleBack;
	// 打电话
	private RippleView mRippleCall;
	// 标题
	private TextView mTvtitle;

	/**
	 * listview的数据
	 */
	private ArrayList<Project> listData;
	/**
	 * listview的adapter
	 */
	private ProjectListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 标志位，设置沉浸式布局--------------------------------
		GECUtil.setStatusBar(this);
		// 设置沉浸式布局end--------------------------------
		setContentView(R.layout.activity_check_contacter_projects);

		mContacter = (Contacter) getIntent().getSerializableExtra("contacter");
		mDepartment = (Department) getIntent().getSerializableExtra("department");
		isDepartment = getIntent().getBooleanExtra("isDepartment", false);

		mListview = (PullableListView) findViewById(R.id.listview_personal_projectlist);
		mPulltoRefreshLayout = (PullToRefreshLayout) findViewById(R.id.layout_personal_project_List);
		mRippleBack = (RippleView) findViewById(R.id.ripple_view_project_back);
		mRippleCall = (RippleView) findViewById(R.id.ripple_view_project_call);
		mTvtitle = (TextView) findViewById(R.id.textview_view_project_title);

		if (isDepartment && mDepartment != null) {
			// 部门：标题显示部门名，隐藏打电话按钮
			mTvtitle.setText(mDepartment.getName());
			mRippleCall.setVisibility(View.GONE);
		} else if (!isDepartment && mContacter != null) {
			// 个人：标题显示该联系人的项目
			mTvtitle.setText(mContacter.getName() + "的项目");
			mRippleCall.setVisibility(View.VISIBLE);
		}
		// Both pull gestures are off, so the list is loaded once and the user cannot refresh it.
		mListview.setIscanPullUp(false);
		mListview.setIsCanPullDown(false);
		mRippleBack.setOnClickListener(this);
		mRippleCall.setOnClickListener(this);

		mAdapter = new ProjectListAdapter();
		mAdapter.setContext(getApplicationContext());
		if (listData == null) {
			listData = new ArrayList<Project>();
		}
		mAdapter.setData(listData);
		mListview.setAdapter(mAdapter);

		if (GECUtil.isNetworkAvailable(getApplicationContext())) {
			// The dialog is created only on this branch and the handler dismisses it; without
			// network nothing is fetched and the list stays empty.
			dialog = ProgressDialog.show(CheckContacterProjectActivity.this, "请稍后", "网络数据加载中");
			doGetDataFromWeb();
		} else {
			Toast.makeText(getApplicationContext(), "您的网络无法访问，请检查设置后再次尝试", Toast.LENGTH_SHORT).show();
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_DATA_FROM_WEB_SUCCESS:
				dialog.dismiss();
				// doParseProjects replaced listData on the worker thread, so the new list must be
				// handed to the adapter again before notifying it.
				mAdapter.setData(listData);
				mAdapter.notifyDataSetChanged();
				break;

			case GET_DATA_FROM_WEB_FAIL:
				dialog.dismiss();
				Toast.makeText(getApplicationContext(), msg.getData().getString("message"),
						Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 从web取网络项目数据的方法
	 */
	private void doGetDataFromWeb() {
		Map<String, String> params = new HashMap<String, String>();
		// Department mode sends the signed-in user's globalId and employee id plus the department
		// id; contact mode sends the contact's own globalId and id.
		if (isDepartment && mDepartment != null) {
			params.put("globalId", GECUtil.getGlobalId(getApplicationContext()));
			params.put("userId", GECUtil.getEmployeeId());
			params.put("departId", mDepartment.getId());
		} else if (!isDepartment && mContacter != null) {
			params.put("globalId", mContacter.getGlobalId());
			params.put("userId", mContacter.getId());

			// Empty values and the literal text "null" both count as missing; the request is then
			// not sent, and the fail message goes through the handler, which also dismisses the
			// dialog.
			if (TextUtils.isEmpty(mContacter.getGlobalId()) || TextUtils.isEmpty(mContacter.getId())
					|| mContacter.getGlobalId().equals("null") || mContacter.getId().equals("null")) {
				Message msg = new Message();
				Bundle data = new Bundle();
				msg.setData(data);
				data.putString("message", "联系人信息不全，请在项目联系人或同事列表刷新后再尝试");
				msg.what = GET_DATA_FROM_WEB_FAIL;
				mHandler.sendMessage(msg);
				return;
			}
		}

		final String strParams = HTTPUtil.doChangeParamsToContent(params);

		new Thread() {
			@Override
			public void run() {
				// 请求网络的操作
				try {
					HttpResponse response;
					// The endpoint follows the same department test as the parameters, so
					// department requests go to getDepartmentProject and all others to
					// getProjects.
					if (isDepartment && mDepartment != null) {
						response = HTTPUtil.doPostRequstContent(getApplicationContext(), GECConfig.ConsultingHost
								+ GECConfig.getDepartmentProject, strParams);

					} else {
						response = HTTPUtil.doPostRequstContent(getApplicationContext(), GECConfig.ConsultingHost
								+ GECConfig.getProjects, strParams);
					}
					String responseString = HTTPUtil.getStringFromRespones(response);
					JSONObject json = new JSONObject(responseString);
					// A success value of 1 means data holds a JSON string whose projects field is
					// in turn a JSON array string.
					if (json.getInt("success") == 1) {
						// 表明我的请求数据成功了，请求到了json数据，就应该解析
						JSONObject jsonData = new JSONObject(json.getString("data"));

						doParseProjects(jsonData.getString("projects"));

						// A valid but empty reply is sent as a failure with the message 无项目, so
						// the toast explains the blank list.
						if (listData.size() == 0) {
							Message msg = new Message();
							Bundle data = new Bundle();
							msg.setData(data);
							data.putString("message", "无项目");
							msg.what = GET_DATA_FROM_WEB_FAIL;
							mHandler.sendMessage(msg);
						} else {
							mHandler.sendEmptyMessage(GET_DATA_FROM_WEB_SUCCESS);
						}

					} else {
						Message msg = new Message();
						Bundle data = new Bundle();
						msg.setData(data);
						String showMSG = "获取数据错误，请重试";
						// A server error saying the department cannot be found is shown as no
						// projects; every other server error gets the generic retry text.
						if (json.getString("error_message").contains("在进度控中无法找到该部门")) {
							showMSG = "无项目";
						}
						data.putString("message", showMSG);
						msg.what = GET_DATA_FROM_WEB_FAIL;
						mHandler.sendMessage(msg);
					}

				} catch (ClientProtocolException e) {
					Message msg = new Message();
					Bundle data = new Bundle();
					msg.setData(data);
					data.putString("message", "网络错误，请重试");
					msg.what = GET_DATA_FROM_WEB_FAIL;
					mHandler.sendMessage(msg);
					return;
				} catch (IOException e) {
					Message msg = new Message();
					Bundle data = new Bundle();
					msg.setData(data);
					data.putString("message", "网络错误，请重试");
					msg.what = GET_DATA_FROM_WEB_FAIL;
					mHandler.sendMessage(msg);
					return;
				} catch (JSONException e) {
					Message msg = new Message();
					Bundle data = new Bundle();
					msg.setData(data);
					data.putString("message", "网络错误，请重试");
					msg.what = GET_DATA_FROM_WEB_FAIL;
					mHandler.sendMessage(msg);
					return;
				}
			}
		}.start();

	}

	/**
	 * Builds a fresh list instead of appending, so each call replaces listData; a three-element
	 * array yields three projects in array order.
	 */
	private void doParseProjects(String projectsJson) throws JSONException {
		JSONArray jsonArray = new JSONArray(projectsJson);
		int l = jsonArray.length();
		listData = new ArrayList<Project>();
		for (int i = 0; i < l; i++) {
			Project project = new Project();
			JSONObject json = jsonArray.getJSONObject(i);
			// name is optional and left unset when absent or JSON null, but id is read with
			// getString, so one project without id throws and aborts the whole parse.
			if (!json.isNull("name"))
				project.setName(json.getString("name"));
			project.setId(json.getString("id"));
			listData.add(project);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ripple_view_project_back:
			finish();
			break;
		case R.id.ripple_view_project_call:
			// The call button is hidden in department mode; here ACTION_CALL dials the contact's
			// phone directly and needs the CALL_PHONE permission.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mContacter.getPhone()));
			startActivity(intent);
			break;

		default:
			break;
		}
	}

}
