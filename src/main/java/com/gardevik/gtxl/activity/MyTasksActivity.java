/*
 * Shows the signed-in employee's pending tasks in a pull-to-refresh list. When the network is up
 * it loads them from the server, and otherwise it reads them from the local database. Background
 * threads do all network and database work and report back through mHandler with the message
 * codes, and the handler updates the adapter, progress dialog and popups on the main thread.
 * Server JSON is parsed into Task objects, split into top-level tasks (shown) and child tasks, and
 * both sets replace the employee's stored rows. The filter and sort popups query the database, and
 * onActivityResult applies picker choices and changes made on a task's detail screen.
 */
package com.gardevik.gtxl.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.android.internal.util.PinYin;
import com.gardevik.gtxl.R;
import com.gardevik.gtxl.adaper.MyTasksListAdapter;
import com.gardevik.gtxl.model.Task;
import com.gardevik.gtxl.model.TaskMember;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.gtxl.util.HTTPUtil;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves the header, the filter popup and the sort popup, since all their views
 * register this activity and are told apart by view id.
 */
public class MyTasksActivity extends Activity implements View.OnClickListener{
	private RippleView rippleBack;//返回
	
	//筛选
	private LinearLayout layoutFilt;//筛选视图
	private TextView tvFilt;//筛选上面的文字
	private ImageView ivFiltDown;//筛选右下角的向下箭头
	
	//排序
	private LinearLayout layoutSort;//排序视图
	private TextView tvSort;
	private ImageView ivSortDown;
	
	/**
	 * Only pull-down is enabled (see findViews), so this list shows one full load at a time with
	 * no paging.
	 */
	private PullableListView listview;//显示所有的待办任务数据
	private MyTasksListAdapter mAdapter;
	
	private PopupWindow mPopupSortWindow;//点击排序后的弹出列表
	private TextView mTvSortPlanDate;//排序弹出框里的计划时间
	private TextView mTvSortDirector;//排序弹出框里的项目跟进人
	private TextView mTvSortCancel;//排序弹出框里的取消
	private ImageView ivTransparentSortTask;//透明的，点击后使排序弹出列表消失
	private ImageView ivSignalAll;//显示按计划时间排序还是按项目跟进人排序
	private ImageView ivSignalDistributor;
	private ImageView ivSignalPlanDate;
	
	private PopupWindow mPopupFiltWindow;//点击筛选后的弹出列表
	private ImageView ivTransparentFiltTask;//透明的，点击后使筛选弹出列表消失
	private TextView mTVFiltAll;//筛选弹出框里的全部
	private RelativeLayout mLayoutDistributor;//筛选弹出框里的项目跟进人
	private TextView mtvSelectedDistributor;//显示选择了项目跟进人列表中哪一个
	private RelativeLayout mlayoutProject;//筛选弹出框里的公司名称
	private TextView mtvSelectedProject;//显示选择了公司名称列表中哪一个
	private RelativeLayout mLayoutPlanDate;//筛选弹出框里的计划时间
	private TextView mtvPlanDateStart;//选择计划时间的开始时间
	private TextView mtvPlanDateEnd;//选择计划时间的结束时间
	private ImageView mIvPlanDateLine;//计划时间的横线
	private RelativeLayout mLayoutTaskType;//筛选弹出框里的任务状态
	private TextView mTvTaskType;//任务状态显示的文字
	private TextView mTvFiltOk;//筛选弹出框里的确定
	private TextView mTvFiltCancel;//筛选弹出框里的取消
	
	/**
	 * The filter criteria below are kept across popup openings; the "all" option resets them to
	 * null, 0 and 0 before querying.
	 */
	private String selectedDistributor;//选择的项目跟进人
	private String selectedProjectName;//选择的公司名称
	private int selectedTaskType;//选择的任务类型

	private long startDateLong;//选择的开始时间
	private long endDateLong;//选择的结束时间
	private PullToRefreshLayout layoutRefresh;
	private LayoutInflater mInflater;
	/**
	 * Written by the network thread before it sends a success code, then read by the handler on
	 * the main thread when that message arrives.
	 */
	private JSONArray jsonArrayTasks;
	private ProgressDialog mDialog;
	/**
	 * Picks which pair of message codes getTasksFromVPM sends: refresh codes close the pull-down
	 * header, load codes do not. onCreate sets it false and a pull-down sets it true.
	 */
	private boolean isRefresh = false;
	
	/**
	 * Reused for each parse: cleared, refilled from the JSON array, then split by getParentTasks.
	 */
	private ArrayList<Task> listTasks;//从服务器解析得到的全部任务列表
	
	/**
	 * The list the adapter shows. Parsing, database load, sort and filter each assign a new list
	 * object here, which is why every handler case passes it to SetListData again before
	 * notifying.
	 */
	private ArrayList<Task> parentTasks;
	/**
	 * Filled only by getParentTasks; it is saved to the database but never shown in this list.
	 */
	private ArrayList<Task> childTasks = new ArrayList<Task>();
	/**
	 * Message codes come in success/fail pairs for initial load, database load, refresh, filter
	 * and sort, and mHandler switches on them.
	 */
	public static final int GET_DATA_FROM_VPM_SUCCESS = 1;
	public static final int GET_DATA_FROM_VPM_FAIL = 2;
	public static final int GET_DATA_FROM_DB_SUCCESS = 3;
	public static final int GET_DATA_FROM_DB_FAIL = 4;
	public static final int REFRESH_SUCCESS = 5;
	public static final int REFRESH_FAIL = 6;
	public static final int FILT_SUCCESS = 7;
	public static final int FILT_FAIL = 8;
	public static final int SORT_SUCCESS = 9;
	public static final int SORT_FAIL = 10;

	/**
	 * Position of the tapped row. onActivityResult uses it to find the same task in parentTasks,
	 * so it relies on the list not changing while the detail screen is open.
	 */
	private int currentTaskIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GECUtil.setStatusBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mytasks);
		mInflater = LayoutInflater.from(this);
		findViews();
		// The adapter gets the empty parentTasks before any load starts, so the list has an
		// adapter while the first load is still running.
		mAdapter = new MyTasksListAdapter();
		mAdapter.setContext(getApplicationContext());
		
		listTasks = new ArrayList<Task>();
		parentTasks = new ArrayList<Task>();
		
		mAdapter.SetListData(parentTasks);
		listview.setAdapter(mAdapter);
		
		// Both popups are built here, before any click can reach onClick or onActivityResult,
		// which use their inner views directly.
		initPopFilt();
		initPopSort();
		
		// From ICE_CREAM_SANDWICH on, the dialog is built with THEME_HOLO_LIGHT. Older versions
		// use the default constructor.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mDialog = new ProgressDialog(MyTasksActivity.this,ProgressDialog.THEME_HOLO_LIGHT);
		} else {
			mDialog = new ProgressDialog(MyTasksActivity.this);
		}
		
		// Both loaders call mDialog.show(), so the dialog must exist before this branch runs.
		if(GECUtil.isNetworkAvailable(getApplicationContext())) {
			isRefresh = false;
			getTasksFromVPM();
		} else {
			getTasksFromDB();
		}
		
		//查看某一个任务详情
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				currentTaskIndex = position;
				Intent intent = new Intent(MyTasksActivity.this, TaskDetailNewActivity.class);
				// Only top-level tasks are listed, so the detail screen is always told this is not
				// a child task.
				intent.putExtra("task", (Task)mAdapter.getItem(position));
				intent.putExtra("isChildTask", false);
				startActivityForResult(intent, REQUEST_CODE_TASKDETAIL);
			}
		});
	}
	
	/**
	 * Inflates the filter popup once (guarded by the null check), then sets focus, outside-touch
	 * and background each time it is called, hides the selection labels and wires every item to
	 * onClick.
	 */
	private void initPopFilt() {
		if(mPopupFiltWindow == null) {
			View view = mInflater.inflate(R.layout.popupwindow_filt_task, null);
			mTVFiltAll = (TextView) view.findViewById(R.id.tv_filt_all);
			mLayoutDistributor = (RelativeLayout) view.findViewById(R.id.layout_director);
			mtvSelectedDistributor = (TextView) view.findViewById(R.id.tv_selected_director);
			mlayoutProject = (RelativeLayout) view.findViewById(R.id.layout_company);
			mtvSelectedProject = (TextView) view.findViewById(R.id.tv_selected_company);
			mLayoutPlanDate = (RelativeLayout) view.findViewById(R.id.layout_plandate);
			mtvPlanDateStart = (TextView) view.findViewById(R.id.tv_plan_enddate_start);
			mtvPlanDateEnd = (TextView) view.findViewById(R.id.tv_plan_enddate_end);
			mIvPlanDateLine = (ImageView) view.findViewById(R.id.iv_plan_enddate_line);
			mLayoutTaskType = (RelativeLayout) view.findViewById(R.id.layout_status);
			mTvTaskType = (TextView) view.findViewById(R.id.tv_selected_status);
			mPopupFiltWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			mTvFiltOk = (TextView) view.findViewById(R.id.tv_ok);
			mTvFiltCancel = (TextView) view.findViewById(R.id.tv_cancel);
			ivTransparentFiltTask = (ImageView) view.findViewById(R.id.iv_transparent_filt_task);
		} 
		//使popupwindow获取焦点,该方法能使popupwindow 外面的控件不可点击
		mPopupFiltWindow.setFocusable(true); 
		//激活点击外面同时消失事件
		mPopupFiltWindow.setOutsideTouchable(true);
		//设置弹出窗体的背景
		mPopupFiltWindow.setBackgroundDrawable(new BitmapDrawable());
		// Selection labels stay hidden until a picker returns a value in onActivityResult.
		mtvSelectedDistributor.setVisibility(View.GONE);
		mtvSelectedProject.setVisibility(View.GONE);
		mtvPlanDateStart.setVisibility(View.GONE);
		mtvPlanDateEnd.setVisibility(View.GONE);
		mIvPlanDateLine.setVisibility(View.GONE);
		mTvTaskType.setVisibility(View.GONE);
		
		mTVFiltAll.setOnClickListener(this);
		mLayoutDistributor.setOnClickListener(this);
		mlayoutProject.setOnClickListener(this);
		mLayoutPlanDate.setOnClickListener(this);
		mLayoutTaskType.setOnClickListener(this);
		mTvFiltOk.setOnClickListener(this);
		mTvFiltCancel.setOnClickListener(this);
		ivTransparentFiltTask.setOnClickListener(this);
		
		// A tap outside closes the popup without going through switchFiltPopupWindow, so the
		// header colour and arrow are reset here as well.
		mPopupFiltWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				tvFilt.setTextColor(Color.parseColor("#1D1D1D"));
		        ivFiltDown.setImageResource(R.drawable.icon_down);
				
			}
		});
	}

	/**
	 * Same setup as initPopFilt for the sort popup: inflate once, make it focusable and
	 * dismissible by an outside touch, and route its items to onClick.
	 */
	private void initPopSort() {
		if(mPopupSortWindow == null) {
			View view = mInflater.inflate(R.layout.popupwindow_sort_tasks, null);			
			mTvSortPlanDate = (TextView) view.findViewById(R.id.tv_sort_plandate);
			mTvSortDirector = (TextView) view.findViewById(R.id.tv_sort_director);
			mTvSortCancel = (TextView) view.findViewById(R.id.tv_cancel_sort);
			ivTransparentSortTask = (ImageView) view.findViewById(R.id.iv_transparent_sort_task);
			ivSignalAll = (ImageView) view.findViewById(R.id.iv_signal_task_all);
			ivSignalDistributor = (ImageView) view.findViewById(R.id.iv_signal_task_distributor);
			ivSignalPlanDate = (ImageView) view.findViewById(R.id.iv_signal_task_plandate);
			mPopupSortWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		} 
		//使popupwindow获取焦点,该方法能使popupwindow 外面的控件不可点击
		mPopupSortWindow.setFocusable(true); 
		//激活点击外面同时消失事件
		mPopupSortWindow.setOutsideTouchable(true);
		//设置弹出窗体的背景
		mPopupSortWindow.setBackgroundDrawable(new BitmapDrawable());
		mTvSortPlanDate.setOnClickListener(this);
		mTvSortDirector.setOnClickListener(this);
		mTvSortCancel.setOnClickListener(this);
		ivTransparentSortTask.setOnClickListener(this);
		
		// Resets the sort header when the popup closes by any route, including an outside tap.
		mPopupSortWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				tvSort.setTextColor(Color.parseColor("#1D1D1D"));
		        ivSortDown.setImageResource(R.drawable.icon_down);
				
			}
		});
	}
	/**
	 * 将tasks列表中是父节点的提取出来
	 * @param tasks
	 * @return
	 */
	private ArrayList<Task> getParentTasks(ArrayList<Task> tasks) {
		ArrayList<Task> parents = new ArrayList<Task>();
		// childTasks is reset here so repeated parses do not pile up children from earlier loads.
		if(childTasks == null) {
			childTasks = new ArrayList<Task>();
		} else {
			childTasks.clear();
		}
		if(tasks != null && tasks.size() != 0) {
			for(int i = 0;i < tasks.size();i++) {
				Task task = tasks.get(i);
				// TextUtils.isEmpty treats both null and "" as having no parent.
				if(!TextUtils.isEmpty(task.getParentId())) {
					//如果有父节点id
					String parentId = task.getParentId();
					boolean isChild = false;
					// The inner scan also compares the task with itself, so a task whose parentId
					// equals its own id is marked as a child.
					for(int j = 0;j < tasks.size();j++) {
						if(parentId.equals(tasks.get(j).getId())) {
							//有父节点id，且该父节点存在，则为子节点
							isChild = true;
							task.setIsParent(0);
							childTasks.add(task);
							break;
						}
					}
					if(!isChild) {
						//有父节点id，但该父节点不存在，则为父节点
						task.setIsParent(1);
						parents.add(task);
					}
				} else {
					//没有有父节点id，则为父节点
					task.setIsParent(1);
					parents.add(task);
				}
			}
		}
		return parents;
	}

	/**
	 * Binds the activity's own views, allows pull-down only, and hooks back, filter, sort and
	 * refresh to their listeners.
	 */
	private void findViews() {
		rippleBack = (RippleView) findViewById(R.id.ripple_mytasks_back);
		layoutFilt = (LinearLayout) findViewById(R.id.layout_filter_task);
		layoutSort = (LinearLayout) findViewById(R.id.layout_sort_task);
		tvFilt = (TextView) findViewById(R.id.tv_filt_task);
		ivFiltDown = (ImageView) findViewById(R.id.iv_filt_down_task);
		tvSort = (TextView) findViewById(R.id.tv_sort_task);
		ivSortDown = (ImageView) findViewById(R.id.iv_sort_down_task);
		listview = (PullableListView) findViewById(R.id.listview_mytasks);
		layoutRefresh = (PullToRefreshLayout) findViewById(R.id.layout_tasksList);
		listview.setIsCanPullDown(true);
		listview.setIscanPullUp(false);
		rippleBack.setOnClickListener(this);
		layoutFilt.setOnClickListener(this);
		layoutSort.setOnClickListener(this);
		layoutRefresh.setOnRefreshListener(new RefreshTaskListener());
	}

	/**
	 * Built in a field initializer, so the handler is bound to the thread creating the activity,
	 * the main thread. Every UI change after background work passes through here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case GET_DATA_FROM_VPM_SUCCESS:
				if(mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				try {
					// Parsing runs on the main thread. If it throws, parentTasks is not
					// reassigned, so the previous list is shown and saved again.
					doParseTasks(jsonArrayTasks);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// An empty result shows a toast as well. The adapter is given the result and it is
				// saved either way, so an empty one clears the list and the stored rows.
				if(parentTasks.size() == 0) {
					Toast.makeText(MyTasksActivity.this, "无任务", Toast.LENGTH_SHORT).show();
				}
				mAdapter.SetListData(parentTasks);
				mAdapter.notifyDataSetChanged();
				// The save runs after SetListData, so it stores exactly what the list now shows
				// plus the children from the same parse.
				doSaveTasksToDB();
				break;
			case GET_DATA_FROM_VPM_FAIL:
				if(mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				Toast.makeText(MyTasksActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
				break;
			case GET_DATA_FROM_DB_SUCCESS://从数据库中读取待办任务
				if(mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				@SuppressWarnings("unchecked")
				ArrayList<Task> tasks = (ArrayList<Task>)(msg.getData().getSerializable("data"));
				parentTasks = tasks;
				if(parentTasks.size() == 0) {
					Toast.makeText(MyTasksActivity.this, "无任务", Toast.LENGTH_SHORT).show();
				}
				mAdapter.SetListData(parentTasks);
				mAdapter.notifyDataSetChanged();
				break;
			case GET_DATA_FROM_DB_FAIL:
				if(mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				Toast.makeText(MyTasksActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
				break;
			case REFRESH_SUCCESS:
				if(mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				// refreshFinish(SUCCEED) marks the pull-down as succeeded and refreshFinish(FAIL) marks it
				// as failed. It is called before parsing, so the header always closes even if
				// parsing throws.
				layoutRefresh.refreshFinish(PullToRefreshLayout.SUCCEED);
				try {
					doParseTasks(jsonArrayTasks);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(parentTasks.size() == 0) {
					Toast.makeText(MyTasksActivity.this, "无任务", Toast.LENGTH_SHORT).show();
				}
				mAdapter.SetListData(parentTasks);
				mAdapter.notifyDataSetChanged();
				
				//存入数据库
				doSaveTasksToDB();
				break;
			case REFRESH_FAIL:
				if(mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				layoutRefresh.refreshFinish(PullToRefreshLayout.FAIL);
				break;
			// Filter and sort results never showed the dialog, so only the list and popup are
			// updated.
			case FILT_SUCCESS:
				if(parentTasks.size() == 0) {
					Toast.makeText(MyTasksActivity.this, "无任务", Toast.LENGTH_SHORT).show();
					//如果无任务，则点击确定后需要关闭筛选窗口
					switchFiltPopupWindow(false);
				}
				mAdapter.SetListData(parentTasks);
				mAdapter.notifyDataSetChanged();
				//筛选成功后关闭筛选弹出窗口
				switchFiltPopupWindow(false);
				break;
			case FILT_FAIL:
				Toast.makeText(MyTasksActivity.this, "无任务", Toast.LENGTH_SHORT).show();
				// dismiss() fires the OnDismissListener from initPopFilt, which resets the filter
				// header.
				mPopupFiltWindow.dismiss();
				break;
			case SORT_SUCCESS:
				mAdapter.SetListData(parentTasks);
				mAdapter.notifyDataSetChanged();
				switchSortPopupWindow(false);
				break;
			case SORT_FAIL:
				Toast.makeText(MyTasksActivity.this, "排序失败", Toast.LENGTH_SHORT).show();
				switchSortPopupWindow(false);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 如果没有联网的话，就从数据库中获取待办任务
	 */
	private void getTasksFromDB() {
		mDialog.setTitle("请稍候");
		mDialog.setMessage("数据加载中");
		mDialog.show();
		new Thread() {
			public void run() {
				try {
					//从数据库中查询该员工的任务列表
					ArrayList<Task> tasks = (ArrayList<Task>) DBUtil.getMyTasks(GECUtil.getEmployeeId(getApplicationContext()));
					
					Message msg = new Message();
		            Bundle data = new Bundle();
		            data.putSerializable("data",tasks);
		            msg.setData(data);
		            msg.what = GET_DATA_FROM_DB_SUCCESS;
		            mHandler.sendMessage(msg);
				} catch (SQLException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(GET_DATA_FROM_DB_FAIL);
				}
			};
    	}.start();
	}

	/**
	 * 从VPM云平台获取待办任务列表
	 */
	private void getTasksFromVPM() {
		mDialog.setTitle("请稍候");
		mDialog.setMessage("数据加载中");
		mDialog.show();
		new Thread() {
			public void run() {
				HttpResponse response;
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("employeeId", GECUtil.getEmployeeId(getApplicationContext()));
				params.put("accessType", GECConfig.accessType);
				params.put("accessToken", GECUtil.getToken(getApplicationContext()));
				try {
					// The endpoint is the configured host followed by the task-list path.
					response = HTTPUtil.doGetRequest(getApplicationContext(), GECConfig.JDKHost + GECConfig.getTasksFromVPM, params);
					String str = HTTPUtil.getStringFromRespones(response);
					JSONObject jsonObject = new JSONObject(str);
					// getBoolean throws JSONException if "success" is missing, which takes the
					// same fail path.
					if(jsonObject.getBoolean("success")) {
						jsonArrayTasks = jsonObject.getJSONArray("data");
						if(isRefresh) {
							mHandler.sendEmptyMessage(REFRESH_SUCCESS);
						} else {
							mHandler.sendEmptyMessage(GET_DATA_FROM_VPM_SUCCESS);
						}
					} else {
						if(isRefresh) {
							mHandler.sendEmptyMessage(REFRESH_FAIL);
						} else {
							mHandler.sendEmptyMessage(GET_DATA_FROM_VPM_FAIL);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(isRefresh) {
						mHandler.sendEmptyMessage(REFRESH_FAIL);
					} else {
						mHandler.sendEmptyMessage(GET_DATA_FROM_VPM_FAIL);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
					if(isRefresh) {
						mHandler.sendEmptyMessage(REFRESH_FAIL);
					} else {
						mHandler.sendEmptyMessage(GET_DATA_FROM_VPM_FAIL);
					}
				} catch (IOException e) {
					e.printStackTrace();
					if(isRefresh) {
						mHandler.sendEmptyMessage(REFRESH_FAIL);
					} else {
						mHandler.sendEmptyMessage(GET_DATA_FROM_VPM_FAIL);
					}
				}
			};
    	}.start();
		
	}

	/**
	 * Replaces the employee's stored tasks: clears them first, then inserts the current top-level
	 * and child lists. The whole sequence shares one try, so an error during the clear skips both
	 * inserts.
	 */
	private void doSaveTasksToDB() {
		// Copies taken on the main thread, so a later parse or removal does not change the lists
		// while they are saved.
		final ArrayList<Task> parents = new ArrayList<Task>(parentTasks);
		final ArrayList<Task> children = new ArrayList<Task>(childTasks);
		new Thread() {
			public void run() {
				//存入数据库之前先将这个员工这之前保存在数据库中的旧的任务数据清空
				try {
					DBUtil.clearTasksWithEmployeeId(GECUtil.getEmployeeId(getApplicationContext()));
					//再插入到新数据
					DBUtil.saveOrUpdateTasks(parents);
					DBUtil.saveOrUpdateTasks(children);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			};
		}.start();
		
	}

	/**
     * 解析从服务器请求回来的所有待办任务数据
     * @param jsonArray
     * @throws JSONException
     */
    private void doParseTasks(JSONArray jsonArray) throws JSONException {
    	if(listTasks != null) {
    		listTasks.clear();
    	} else {
    		listTasks = new ArrayList<Task>();
    	}
    	// An empty array leaves listTasks empty, so parentTasks becomes an empty list too.
    	if(jsonArray.length() != 0) {
			for(int i = 0;i < jsonArray.length();i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Task task = new Task();
				task.setId(GECUtil.getJsonStringSafe(jsonObject, "id"));
				task.setUserEmployeeId(GECUtil.getEmployeeId(getApplicationContext()));
				task.setContent(GECUtil.getJsonStringSafe(jsonObject, "content"));
				
				// Project id and name come from a nested object, and each is read only when
				// present. The name's PinYin form is stored beside it.
				if(!jsonObject.isNull("projectInformation")) {
					//如果projectInformation不为空，则解析projectInformation字符串拿出项目id和项目的名称
					JSONObject json = jsonObject.getJSONObject("projectInformation");
					if(!json.isNull("projectId")) {
						task.setProjectId(json.getString("projectId"));
					}
					if(!json.isNull("projectName")) {
						task.setProjectName(json.getString("projectName"));
						task.setProjectNamePinYin(PinYin.getPinYin(json.getString("projectName")));
					}
				}
				task.setDistributionDate(GECUtil.getJsonStringSafe(jsonObject, "distributionDate"));
				// Each date has its own try, so a date that fails to parse leaves only that field
				// unset and the task is still added.
				try {
					if(!jsonObject.isNull("distributionDate")) {
						task.setLongDistributionDate(GECUtil.getTimeStampFromString(GECUtil.getJsonStringSafe(jsonObject, "distributionDate"), "yyyy-MM-dd"));
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				try {
					if(!jsonObject.isNull("planTime")) {
						// The plan date string is rebuilt by formatting its parsed timestamp with
						// the same pattern, and its long form is parsed again from that rebuilt
						// string.
						task.setPlanDate(GECUtil.getStringFromTimeStamp(GECUtil.getTimeStampFromString(GECUtil.getJsonStringSafe(jsonObject, "planTime"), "yyyy-MM-dd"), "yyyy-MM-dd"));
						task.setLongPlanDate(GECUtil.getTimeStampFromString(task.getPlanDate(), "yyyy-MM-dd"));
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				task.setDistributionId(GECUtil.getJsonStringSafe(jsonObject, "distributionId"));
				task.setDistributionName(GECUtil.getJsonStringSafe(jsonObject, "distributionName"));
				// The PinYin form of the distribution name is the column the sort popup orders by
				// (distributionNamePinYin).
				task.setDistributionNamePinYin(PinYin.getPinYin(task.getDistributionName()));
				task.setExecutorId(GECUtil.getJsonStringSafe(jsonObject, "execturId"));
				task.setExecutorName(GECUtil.getJsonStringSafe(jsonObject, "executorName"));
				task.setStageId(GECUtil.getJsonStringSafe(jsonObject, "stageId"));
				task.setParentId(GECUtil.getJsonStringSafe(jsonObject, "parentId"));
				task.setBizType(GECUtil.getJsonIntSafe(jsonObject, "bizType"));
				// Maps the text type to the codes getTaskType labels: edit gives 1, collect gives
				// 2, examine or audited gives 3. Any other value leaves the Task's default.
				String taskType = GECUtil.getJsonStringSafe(jsonObject, "taskType");
				if(taskType.equals("edit")) {
					task.setTaskType(1);
				} else if(taskType.equals("examine") || taskType.equals("audited")) {
					task.setTaskType(3);
				} else if(taskType.equals("collect")){
					task.setTaskType(2);
				} 
				task.setProgress(GECUtil.getJsonIntSafe(jsonObject, "taskPercent"));
				task.setItemName(GECUtil.getJsonStringSafe(jsonObject, "itemName"));
				task.setItemId(GECUtil.getJsonStringSafe(jsonObject, "itemId"));
				task.setStageName(GECUtil.getJsonStringSafe(jsonObject, "stageName"));
				if(!jsonObject.isNull("involvedMembers")) {
					// Members are tagged with this task's id so they can be matched to it later.
					task.setInvolvedMembers(parseTaskMembers(jsonObject.getJSONArray("involvedMembers"),task.getId()));
				}
				// The boolean flag is stored as 1 or 0.
				task.setIsSystem(GECUtil.getJsonBoolSafe(jsonObject, "isSystem")? 1 : 0);
				task.setFullCode(GECUtil.getJsonStringSafe(jsonObject, "fullCode"));
				listTasks.add(task);
				
			}
		}
		//将listTasks中父节点保存到parentTasks中，子节点到childTasks中
		parentTasks = getParentTasks(listTasks);
		
	}
    /**
     * Static and public so it can be called without this activity. A null or empty array gives an
     * empty list, never null.
     */
    public static ArrayList<TaskMember> parseTaskMembers(JSONArray jsonArray,String taskId) throws JSONException {
		ArrayList<TaskMember> members = new ArrayList<TaskMember>();
		if(jsonArray != null && jsonArray.length() != 0) {
			for(int i= 0;i < jsonArray.length();i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				TaskMember member = new TaskMember();
				member.setEmployeeId(GECUtil.getJsonStringSafe(jsonObject, "employeeId"));
				member.setEmployeeName(GECUtil.getJsonStringSafe(jsonObject, "employeeName"));
				member.setTaskId(taskId);
				members.add(member);
			}
		}
		return members;
	}

	@Override
	protected void onResume() {
		super.onResume();
		//友盟统计
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		//友盟统计
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Request codes keep the four picker results and the detail result apart in onActivityResult.
	 */
	public static final int REQUEST_CODE_DISTRIBUTOR = 200;//选择项目跟进人
	public static final int REQUEST_CODE_PROJECT = 201;//选择公司名称
	public static final int REQUEST_CODE_PLANDATE = 202;//选择计划时间
	public static final int REQUEST_CODE_TASKTYPE = 203;//选择任务状态
	public static final int REQUEST_CODE_TASKDETAIL = 101;
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ripple_mytasks_back://返回
			finish();
			break;
		case R.id.layout_filter_task://筛选
			switchFiltPopupWindow(true);
			break;
		case R.id.layout_sort_task://排序
			switchSortPopupWindow(true);
			break;
		case R.id.tv_ok://筛选确定
			// Runs the database query with the current criteria; the handler closes the popup when
			// the result arrives.
			doFiltTasksFromDB();//从数据库中进行按条件搜索 搜索完成后关闭筛选弹出框
			break;
		case R.id.tv_cancel://取消选择
		case R.id.iv_transparent_filt_task: 
			switchFiltPopupWindow(false);
			break;
		// Clears every criterion and hides all labels, then runs the same query with no
		// constraints.
		case R.id.tv_filt_all://点击全部之后默认数据会查询全部信息
			mtvPlanDateEnd.setVisibility(View.GONE);
			mtvPlanDateStart.setVisibility(View.GONE);
			mIvPlanDateLine.setVisibility(View.GONE);
			mtvSelectedDistributor.setVisibility(View.GONE);
			mtvSelectedProject.setVisibility(View.GONE);
			mTvTaskType.setVisibility(View.GONE);
			selectedDistributor = null;
			selectedProjectName = null;
			selectedTaskType = 0;
			startDateLong = 0;
			endDateLong = 0;
			doFiltTasksFromDB();
			break;
		case R.id.layout_director://项目跟进人
			Intent intentDistributor = new Intent(MyTasksActivity.this,PickDataActivity.class);
			intentDistributor.putExtra("pickType", PickDataActivity.TYPE_PICK_TASK_DISTRIBUTOR);
			startActivityForResult(intentDistributor, REQUEST_CODE_DISTRIBUTOR);
			break;
		case R.id.layout_company://公司名称
			Intent intentProject = new Intent(MyTasksActivity.this,PickDataActivity.class);
			intentProject.putExtra("pickType", PickDataActivity.TYPE_PICK_TASK_PROJECT);
			startActivityForResult(intentProject, REQUEST_CODE_PROJECT);
			break;
		case R.id.layout_plandate://计划时间
			Intent intentSelectDate = new Intent(MyTasksActivity.this,SelectDateStartEndActivity.class);
			startActivityForResult(intentSelectDate, REQUEST_CODE_PLANDATE);
			break;
		case R.id.layout_status://任务状态
			Intent intentTaskType = new Intent(MyTasksActivity.this,PickDataActivity.class);
			intentTaskType.putExtra("pickType", PickDataActivity.TYPE_PICK_TASK_TYPE);
			startActivityForResult(intentTaskType, REQUEST_CODE_TASKTYPE);
			break;
		// Puts the indicator back on "all" and reloads from the database to restore the default
		// order.
		case R.id.tv_cancel_sort://排序取消
			resetSortItemColor();
			mTvSortCancel.setTextColor(Color.parseColor("#22BF64"));
			switchSortPopupWindow(false);
			ivSignalAll.setVisibility(View.VISIBLE);
			ivSignalDistributor.setVisibility(View.GONE);
			ivSignalPlanDate.setVisibility(View.GONE);
			getTasksFromDB();
			break;
		case R.id.tv_sort_plandate://按计划时间排序
			resetSortItemColor();
			mTvSortPlanDate.setTextColor(Color.parseColor("#22BF64"));
			ivSignalAll.setVisibility(View.GONE);
			ivSignalDistributor.setVisibility(View.GONE);
			ivSignalPlanDate.setVisibility(View.VISIBLE);
			// Plan date is sorted descending (asc false) and the follow-up person ascending. The
			// column name string goes to DBUtil as given.
			doSortTasksFromDB("longPlanDate",false);
			break;
		case R.id.tv_sort_director://按项目跟进人排序
			resetSortItemColor();
			mTvSortDirector.setTextColor(Color.parseColor("#22BF64"));
			ivSignalAll.setVisibility(View.GONE);
			ivSignalDistributor.setVisibility(View.VISIBLE);
			ivSignalPlanDate.setVisibility(View.GONE);
			doSortTasksFromDB("distributionNamePinYin",true);
			break;
		case R.id.iv_transparent_sort_task://点击后排序弹出框会消失
			switchSortPopupWindow(false);
			break;
		}
		
	}

	/**
	 * Greys all three sort items so the caller can highlight only the chosen one. The colour is
	 * ARGB with alpha 0x99 over black.
	 */
	private void resetSortItemColor() {
		mTvSortPlanDate.setTextColor(Color.parseColor("#99000000"));
		mTvSortDirector.setTextColor(Color.parseColor("#99000000"));
		mTvSortCancel.setTextColor(Color.parseColor("#99000000")); 
		
	}

	/**
	 * 从数据库中按指定字段排序后刷新数据
	 * @param name 排序字段
	 * @param asc 是否升序
	 */
	private void doSortTasksFromDB(final String name, final boolean asc) {
		MobclickAgent.onEvent(this, GECConfig.vv_task_sort);
		new Thread() {
			public void run() {
				try {
					parentTasks = (ArrayList<Task>) DBUtil.sortTasksFromDB(GECUtil.getEmployeeId(getApplicationContext()), name, asc);
					mHandler.sendEmptyMessage(SORT_SUCCESS);
				} catch (SQLException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(SORT_FAIL);
				}
			};
		}.start();
		
	}

	/**
	 * 从数据库中按条件搜索
	 */
	private void doFiltTasksFromDB() {
		MobclickAgent.onEvent(this, GECConfig.vv_task_filt);
		new Thread() {
			public void run() {
				try {
					parentTasks = (ArrayList<Task>) DBUtil.filtTasksFromDB(GECUtil.getEmployeeId(getApplicationContext()), startDateLong, endDateLong, selectedDistributor, selectedProjectName, selectedTaskType);
					mHandler.sendEmptyMessage(FILT_SUCCESS);
				} catch (SQLException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(FILT_FAIL);
				}
			}
		}.start();
	}

	/**
	 * Opens only when hidden and closes only when showing, so repeated calls in either direction
	 * are harmless.
	 */
	private void switchFiltPopupWindow(Boolean open) {
		if(open) {
			if(mPopupFiltWindow != null && !mPopupFiltWindow.isShowing()) {
				mPopupFiltWindow.showAsDropDown(layoutFilt);
		        tvFilt.setTextColor(Color.parseColor("#22BF64"));
		        ivFiltDown.setImageResource(R.drawable.icon_down_green);
			}
		} else {
			if(mPopupFiltWindow != null && mPopupFiltWindow.isShowing()) {
				mPopupFiltWindow.dismiss();
				tvFilt.setTextColor(Color.parseColor("#1D1D1D"));
				ivFiltDown.setImageResource(R.drawable.icon_down);
			}
		}
	}
	
	private void switchSortPopupWindow(boolean open) {
		if(open) {
			if(mPopupSortWindow != null && !mPopupSortWindow.isShowing()) {
				mPopupSortWindow.showAsDropDown(layoutSort);
		        tvSort.setTextColor(Color.parseColor("#22BF64"));
		        ivSortDown.setImageResource(R.drawable.icon_down_green);
			}
		} else {
			if(mPopupSortWindow != null && mPopupSortWindow.isShowing()) {
				mPopupSortWindow.dismiss();
				tvSort.setTextColor(Color.parseColor("#1D1D1D"));
				ivSortDown.setImageResource(R.drawable.icon_down);
			}
		}
	}
	
	/** 下拉刷新监听的内部类 */
	private class RefreshTaskListener implements PullToRefreshLayout.OnRefreshListener {

		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			// 下拉刷新操作
			isRefresh = true;
			if(GECUtil.isNetworkAvailable(getApplicationContext())) {
				getTasksFromVPM();
			} else {
				Toast.makeText(MyTasksActivity.this, "网络未连接", Toast.LENGTH_SHORT).show();
				layoutRefresh.refreshFinish(PullToRefreshLayout.FAIL);
			}
		}

		/**
		 * Left empty because pull-up is disabled in findViews.
		 */
		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK) {
			if(requestCode == REQUEST_CODE_DISTRIBUTOR) {
				selectedDistributor = data.getStringExtra("distributorName");
				mtvSelectedDistributor.setVisibility(View.VISIBLE);
				mtvSelectedDistributor.setText(selectedDistributor);
			} else if(requestCode == REQUEST_CODE_PLANDATE) {
				startDateLong = data.getLongExtra("startDateLong", 0);
				endDateLong = data.getLongExtra("endDateLong", 0);
				mtvPlanDateEnd.setVisibility(View.VISIBLE);
				mtvPlanDateStart.setText(data.getStringExtra("startDate"));
				mIvPlanDateLine.setVisibility(View.VISIBLE);
				mtvPlanDateStart.setVisibility(View.VISIBLE);
				mtvPlanDateEnd.setText(data.getStringExtra("endDate"));
			} else if(requestCode == REQUEST_CODE_PROJECT) {
				selectedProjectName = data.getStringExtra("projectName");
				mtvSelectedProject.setVisibility(View.VISIBLE);
				mtvSelectedProject.setText(selectedProjectName);
			} else if(requestCode == REQUEST_CODE_TASKTYPE) {
				
				selectedTaskType = data.getIntExtra("taskType", 0);
				mTvTaskType.setVisibility(View.VISIBLE);
				mTvTaskType.setText(getTaskType(selectedTaskType));
			} else if(requestCode == REQUEST_CODE_TASKDETAIL) {
				// The task is fetched by the stored row index. A submitted task is removed from
				// the list and the database; otherwise only a progress change is copied onto the
				// list's own Task object and written to the database.
				final Task curentTask = parentTasks.get(currentTaskIndex);
				if(data.getBooleanExtra("isSubmit", false)) {
					parentTasks.remove(currentTaskIndex);
					mAdapter.notifyDataSetChanged();
					//从数据库中也同样删除这一条数据
					new Thread() {
						public void run() {
							try {
								DBUtil.removeTask(curentTask);
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}.start();
				} else {
					Task newTask = (Task) data.getSerializableExtra("task");
					if(newTask.getProgress() != curentTask.getProgress()) {
						curentTask.setProgress(newTask.getProgress());
						//从数据库中也同样更新这一条数据
						new Thread() {
							public void run() {
								try {
									DBUtil.updateTask(curentTask);
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
						}.start();
					}
				}
			}
		}
	}
	
	/**
	 * Turns the task type codes 1 to 3 set in doParseTasks into labels for the filter popup; any
	 * other code gives an empty string.
	 */
	private String getTaskType(int type) {
		String result = "";
		switch(type) {
		case 1:
			result = "编制任务";
			break;
		case 2:
			result = "汇总任务";
			break;
		case 3:
			result = "审核任务";
			break;
			default:
				break;
		}
		return result;
		
	}

	
}
