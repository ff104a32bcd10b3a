/*
 * Shows a leader's project list and lets the user refresh, search, filter and sort it. When the
 * view is created it loads projects from the network if a connection is up, and from the local
 * database otherwise. Each load, search, filter and sort runs on a background thread that replaces
 * listData and posts a code to mHandler. The handler then updates the adapter, the empty-list
 * label, the progress dialog and the pull-to-refresh state on the fragment's own thread. Filter
 * choices arrive through onActivityResult into fields that the filter query reads later, and a
 * receiver registered from onResume to onPause, together with an unread check, drives the
 * notification dots.
 */
package com.gardevik.gtxl.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.gardevik.gtxl.R;
import com.gardevik.gtxl.activity.ContacterActivity;
import com.gardevik.gtxl.activity.FragmentMainActivity;
import com.gardevik.gtxl.activity.MyTasksActivity;
import com.gardevik.gtxl.activity.NotifyListActivity;
import com.gardevik.gtxl.activity.PickDataActivity;
import com.gardevik.gtxl.activity.ProjectDetailActivity;
import com.gardevik.gtxl.activity.SearchProjectActivity;
import com.gardevik.gtxl.activity.SelectDateStartEndActivity;
import com.gardevik.gtxl.adaper.ProjectListAdapter;
import com.gardevik.gtxl.model.Project;
import com.gardevik.gtxl.model.RelationshipUserNotification;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.gtxl.util.DateTimePickDialogUtil;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves every clickable view of the fragment, its three popups and its two dialogs,
 * dispatching on view id; the init methods register each of those views with this listener.
 */
public class LeaderHomePageFragment extends BaseFragment implements View.OnClickListener {

    private PullToRefreshLayout mPulltoRefreshLayout;
    private PullableListView mListview;
    private LinearLayout mLayoutTitleBar;
    private LinearLayout mLayoutSearch;
    private ViewGroup mSearchHolder;
    /**
     * Shown by mHandler whenever the list that has just been loaded, filtered, sorted or searched
     * is empty.
     */
    private TextView tvNoProject;// 没有项目的提示标签
    /**
     * Always handed the current listData before notifyDataSetChanged, because the background
     * queries replace the list object rather than filling the old one.
     */
    private ProjectListAdapter mAdapter;
    private ImageButton mImageButtonMore, mImageButtonSlide;
    private RippleView rippleMore,rippleCloseDialog, rippleCancelSearch;
    private RelativeLayout rippleSlide, mLayoutDirector, mLayoutStatus,
    		mLayoutPlanDate, mlayoutCompany;
    
    private ImageView redIcon, ivUpCreateDate, ivDownCreateDate, ivUpEndDate,
            ivDownEndDate, ivUpMoney, ivDownMoney, ivUpPay, ivDownPay,
            ivUpUnFinish, ivDownUnFinish, ivTransparentFilt, ivTransparentSort,
            ivSignalCacel, ivSignalPlanDate, ivSignalDirector,ivSignalProject,
            ivSignalCompany, ivSortDown, ivFiltDown, ivIconNotify, 
            ivIconNotifyPop, mIvPlanDateLine;
	
    private TextView tvMyTask, tvScan, tvContacter, tvNotify, 
            tvCreateTimeStart, tvCreateTimeEnd, tvEndTimeStart, 
            tvEndTimeEnd, tvSearch, mtvSelectedDirector, mtvSelectedCompany,
            tvFilt, tvSort, mTVFiltAll;
	
    /**
     * Each window is built at most once, and the null checks in the init methods guard that;
     * re-running an init method only re-applies settings and listeners.
     */
    private PopupWindow mPopupWindow, mPopupFiltWindow, mPopupSortWindow;
    
    private Dialog mChooseOrderDialog, mFilterDialog;
    
    private Context mContext;
    private FragmentMainActivity mActivity;
    private LayoutInflater mInflater;
    /**
     * The list on display, replaced as a whole by each background query. It survives a later
     * onCreateView because it is only created there when null.
     */
    private ArrayList<Project> listData;
    /**
     * Read by initFirstLookOfDialog, doSearch and doSuperSearchProject; no shown code assigns it
     * after this declaration.
     */
    private String orderIndex = "longCreatedDate";// 默认排序按建立日期
    /**
     * doSortDataFromDB does not change this field, because its parameter of the same name shadows
     * it.
     */
    private boolean asc = false;// 默认降序排序
    /**
     * Decides whether doGetDataFromWeb and doGetDataFromDB post REFRESH_* or GET_DATA_* codes. A
     * pull refresh sets it true, and only the online path in onCreateView sets it back to false.
     */
    private boolean isrefresh = false;// 默认非刷新
    private ProgressDialog dialog;
    private String result;
    /**
     * Message codes for mHandler's what field. Together with the literal 100 and the two SAVE
     * codes below, they must stay distinct, because the switch in mHandler matches on them alone.
     */
    private static final int GET_DATA_FROM_DB_SUCCESS = 1;
    private static final int GET_DATA_FROM_WEB_SUCCESS = 0;
    private static final int GET_DATA_FROM_WEB_FAIL = 2;
    private static final int GET_DATA_FROM_DB_FAIL = 3;
    /**
     * Public, and the same value is sent to the parent handler when the first network load yields
     * no projects.
     */
    public static final int REFRESH_SUCCESS = 4;
    public static final int REFRESH_FAIL = 5;
    private static final int START_SEARCH = 6;// 开始搜索
    private static final int SEARCH_FINISH = 7;// 搜索结束
    private static final int HAS_UNREAD = 8;// 有未读
    private static final int NOT_HAS_UNREAD = 9;// 没有未读
    private static final String CREATE_DATE = "longCreatedDate";// 建立日期
    private static final String END_DATE = "longEndDate";// 结束日期
    private static final String MONEY = "totalAcountDouble";// 总金额
    private static final String PAY = "backAcountDouble";// 回款
    private static final String UNFINISH = "workUnfinish";// 未完成
    private static final int FILT_SUCCESS = 10;// 筛选成功
    private static final int FILT_FAIL = 11;// 筛选失败
    private static final int SORT_SUCCESS = 12;// 排序成功
    private static final int SORT_FAIL = 13;// 排序失败
    /**
     * Request codes for screens started through the host activity. REQUEST_CODE_STATUS shares the
     * value 14 with SAVE_DATA_TO_DB_SUCCESS, but they never meet: one is matched in
     * onActivityResult and the other in mHandler.
     */
    public static final int REQUEST_CODE = 105; // 扫描
    public static final int REQUEST_CODE_DIRECTOR = 11;// 选择项目负责人
    public static final int REQUEST_CODE_COMPANY = 12;// 选择公司
    public static final int REQUEST_CODE_PICK_DATE = 13;// 选择计划完成日期
    public static final int REQUEST_CODE_STATUS = 14;// 选择项目状态
    /**
     * Public so that code given mHandler in doGetDataFromWeb can post them. The handler reloads
     * from the database for both of them.
     */
    public static final int SAVE_DATA_TO_DB_SUCCESS = 14;// 解析json信息并存入sqlite数据库成功
    public static final int SAVE_DATA_TO_DB_FAIL = 15;// 解析json信息并存入sqlite数据库失败
    /**
     * Stays null until setParentHandler runs, and mHandler checks it for null before each use.
     */
    private Handler mActivityHandler = null;

    /**
     * 获取父窗体的handler
     * 
     * @param handler
     */
    public void setParentHandler(Handler handler) {
        // Only two cases in mHandler use it: a first network load with no projects, and a load
        // failure whose text has the fixed phrase checked there.
        this.mActivityHandler = handler;
    }

    private LeaderHomePageNotificationReciever mNotificationReciever; // 提醒广播接受者
    /**
     * Keeps registration and unregistration paired so that onResume and onPause never register
     * twice or unregister a receiver that is not registered.
     */
    private boolean isReceiverRegisted = false;// 是否注册了广播接受者

    /**
     * Action string for the IntentFilter in doRegisterNotificationReciever; a broadcast with this
     * action lights both notification dots.
     */
    public static final String NOITIFYBROADCAST = "gldNotificationBroadCast";
    public static int PAGE_SIZE = 20;
 
    private TextView mTvSortPlanDate, mTvSortDirector,
        mTvSortProject, mTvSortCompany, mTvSortCancel;
    
    private TextView mTvFiltCancel, mTvFiltOk, mTvStatus, 
        mtvPlanDateStart, mtvPlanDateEnd;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable
    ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Stored first because initPopMore, initPopFilt and initPopSort inflate their layouts
		// through mInflater.
		this.mInflater = inflater;
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_leaderhomepage, container, false);
        layoutWhole = (LinearLayout) view.findViewById(R.id.layout_whole_fragment);

        mImageButtonMore = (ImageButton) view.findViewById(R.id.more_options);
        mImageButtonSlide = (ImageButton) view.findViewById(R.id.leader_slide);
        redIcon = (ImageView) view.findViewById(R.id.leader_icon_redpoint);
        ivIconNotify = (ImageView) view.findViewById(R.id.iv_icon_notify);
        
        rippleMore = (RippleView) view.findViewById(R.id.ripple_more_options);
        rippleSlide = (RelativeLayout) view.findViewById(R.id.ripple_leader_slide);
        rippleMore.setOnClickListener(this);
        rippleSlide.setOnClickListener(this);
        // The red dot shows when either update check says so; setHasUpdate can switch it later.
        if (GECUtil.ifNeedUpdate(getActivity()) || GECUtil.ifNeedUpdateFromVip(getActivity())) {
            redIcon.setVisibility(View.VISIBLE);
        } else {
            redIcon.setVisibility(View.GONE);
        }
        mImageButtonSlide.setOnClickListener(this);
        
        layoutFilter = (LinearLayout) view.findViewById(R.id.layout_filter);
        tvFilt = (TextView) view.findViewById(R.id.tv_filt);
        ivFiltDown = (ImageView) view.findViewById(R.id.iv_filt_down);
        
        layoutSort = (LinearLayout) view.findViewById(R.id.layout_sort);
        tvSort = (TextView) view.findViewById(R.id.tv_sort);
        ivSortDown = (ImageView) view.findViewById(R.id.iv_sort_down);
        
        
        layoutFilter.setOnClickListener(this);
        layoutSort.setOnClickListener(this);

        tvNoProject = (TextView) view.findViewById(R.id.text_noproject);

        mListview = (PullableListView) view.findViewById(R.id.listview_projectlist);
        mListview.setIscanPullUp(false);// 不支持上拉加载更多
        mAdapter = new ProjectListAdapter();
        mAdapter.setContext(getActivity());
        // Reuses an existing list, so a view rebuilt on the same fragment instance shows the last
        // loaded projects right away.
        if (listData == null) {
            listData = new ArrayList<Project>();
        }
        mAdapter.setData(listData);
        mListview.setAdapter(mAdapter);

        mPulltoRefreshLayout = (PullToRefreshLayout) 
            view.findViewById(R.id.layout_userList);
        // Pull-down starts a network reload through ProjectRefreshListener; REFRESH_SUCCESS or
        // REFRESH_FAIL in mHandler ends the pull indicator.
        mPulltoRefreshLayout.setOnRefreshListener(new ProjectRefreshListener());

        mSearchHolder = (ViewGroup) view.findViewById(R.id.layout_search);

        mLayoutTitleBar = (LinearLayout) view.findViewById(R.id.layout_title_bar);

        initPopMore();
        initPopFilt();
        initPopSort();
        // initChooseOrderDialog highlights the arrow that matches orderIndex and asc, so those
        // fields must already hold their values here.
        initChooseOrderDialog(inflater);
        initFilterDialog(inflater);

        // The themed ProgressDialog constructor is used only on Ice Cream Sandwich and later;
        // older versions get the default style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog = new ProgressDialog(getActivity(),
                    ProgressDialog.THEME_HOLO_LIGHT);
        } else {
            dialog = new ProgressDialog(getActivity());
        }
        // Online: isrefresh is cleared so the callbacks post GET_DATA_FROM_WEB_* codes, which
        // dismiss this dialog. Offline: GET_DATA_FROM_DB_SUCCESS dismisses it.
        if (GECUtil.isNetworkAvailable(getActivity())) {
        	isrefresh = false;
            dialog.setTitle("请稍候");
            dialog.setMessage("网络数据加载中。。。");
            dialog.show();
            doGetDataFromWeb();
		}else{
			Toast.makeText(getActivity(), "您的网络未连接，您只能查看本地数据。要查看最新数据，请检查连接后刷新", Toast.LENGTH_SHORT).show();
			dialog.setTitle("请稍候");
            dialog.setMessage("本地数据加载中。。。");
            dialog.show();
			doGetDataFromDB();
		}

        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                //统计项目点击
            	MobclickAgent.onEvent(mActivity, GECConfig.vv_leader_Click_ProjectItem);
            	// Sends the Project at the tapped adapter position to the detail screen under the
            	// key "project".
            	Intent intent = new Intent(getActivity(),
                        ProjectDetailActivity.class);
                intent.putExtra("project",
                        (Project) mAdapter.getItem(position));
                startActivity(intent);
            }
        });
        return view;
    }
	
	
    /**
     * 判断主进程是否获取项目成功
     */
    @SuppressWarnings("unused")
	private boolean hasGotProjectsFinished(){
    	// The flag is kept per employee by prefixing the employee id to the key, and reads false
    	// if it was never written. mContext must have been set through setContext.
    	SharedPreferences sp = mContext.getSharedPreferences("others", Context.MODE_PRIVATE);
    	return sp.getBoolean(GECUtil.getEmployeeId()+"isgetprojectdatefinished", false);
    }
	
    /**
     * 设置上下文
     * 
     * @param context
     */
    public void setContext(Context context) {
        this.mContext = context;
    }


    /**
     * 初始化筛选对话框
     */
    private void initFilterDialog(LayoutInflater inflater) {
        // findViewOfFilterDialog must run before setClickListenerOfFilterDialog, because the
        // latter attaches listeners to the views the former assigns.
        View dialogView = inflater.inflate(R.layout.dialog_project_filter, null);
        mFilterDialog = new Dialog(getActivity(), R.style.NoBackgroundDialog);
        mFilterDialog.setContentView(dialogView);
        mFilterDialog.setCancelable(true);
        findViewOfFilterDialog(dialogView);
        setClickListenerOfFilterDialog();
    }


	private void initPopMore() {
		// Views are looked up only when the window is first built; the background, focus and
		// listeners below are applied on every call.
		if (mPopupWindow == null) {
			View view = mInflater.inflate(R.layout.popupwindow_moreoptions,
					null);
			tvMyTask = (TextView) view.findViewById(R.id.textview_task);
			tvNotify = (TextView) view.findViewById(R.id.textview_notify);
			tvScan = (TextView) view.findViewById(R.id.textview_scan);
			tvContacter = (TextView) view.findViewById(R.id.textview_contacter);
			ivIconNotifyPop = (ImageView) view.findViewById(R.id.iv_icon_notify_pop);
			mPopupWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
		}
        // Giving the popup a background drawable is what makes the outside-touch dismissal work on
        // older Android versions; focusable lets the back key close it.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		tvMyTask.setOnClickListener(this);
		tvNotify.setOnClickListener(this);
		tvScan.setOnClickListener(this);
		tvContacter.setOnClickListener(this);

	}
	
	/**
	 * 初始化筛选的popupwindow
	 */
	private void initPopFilt() {
		// The filter views and the OK, cancel and transparent-area controls are found only when
		// the window is first built.
		if (mPopupFiltWindow == null) {
			View view = mInflater.inflate(R.layout.popupwindow_filt_project, null);
			mTVFiltAll = (TextView) view.findViewById(R.id.tv_filt_all);
			mLayoutDirector = (RelativeLayout) view.findViewById(R.id.layout_director);
			
			mtvSelectedDirector = (TextView) view.findViewById(R.id.tv_selected_director);
			mlayoutCompany = (RelativeLayout) view.findViewById(R.id.layout_company);
			mtvSelectedCompany = (TextView) view.findViewById(R.id.tv_selected_company);
			mLayoutPlanDate  = (RelativeLayout) view.findViewById(R.id.layout_plandate);
			mtvPlanDateStart = (TextView) view.findViewById(R.id.tv_plan_enddate_start);
			mtvPlanDateEnd = (TextView) view.findViewById(R.id.tv_plan_enddate_end);
			mIvPlanDateLine = (ImageView) view.findViewById(R.id.iv_plan_enddate_line);
			
			mLayoutStatus = (RelativeLayout) view.findViewById(R.id.layout_status);
			mTvStatus = (TextView) view.findViewById(R.id.tv_selected_status);
			
			mPopupFiltWindow = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			mTvFiltOk = (TextView) view.findViewById(R.id.tv_ok);
			mTvFiltCancel = (TextView) view.findViewById(R.id.tv_cancel);
			ivTransparentFilt = (ImageView) view.findViewById(R.id.iv_transparent_filt_project);
		}
		mPopupFiltWindow.setFocusable(true);
		mPopupFiltWindow.setOutsideTouchable(true);
		mPopupFiltWindow.setBackgroundDrawable(new BitmapDrawable());
		// 先设置为gone
		mtvSelectedDirector.setVisibility(View.GONE);
		mtvSelectedCompany.setVisibility(View.GONE);
		mtvPlanDateStart.setVisibility(View.GONE);
		mtvPlanDateEnd.setVisibility(View.GONE);
		mIvPlanDateLine.setVisibility(View.GONE);
		mTvStatus.setVisibility(View.GONE);
		mTVFiltAll.setOnClickListener(this);
		mLayoutDirector.setOnClickListener(this);
		mlayoutCompany.setOnClickListener(this);
		mLayoutPlanDate.setOnClickListener(this);
		mLayoutStatus.setOnClickListener(this);
		mTvFiltOk.setOnClickListener(this);
		mTvFiltCancel.setOnClickListener(this);
		ivTransparentFilt.setOnClickListener(this);
		// Resets the filter tab to its idle look when the window closes by an outside touch or the
		// back key, which do not pass through switchFiltPopupWindow.
		mPopupFiltWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				tvFilt.setTextColor(Color.parseColor("#1D1D1D"));
				ivFiltDown.setImageResource(R.drawable.icon_down);
			}
		});
		
	}
	
	/**
     * 初始化排序的popupwindow
     */
    private void initPopSort() {
        // Besides the sort choices, this looks up one signal image per choice; the choice that is
        // active shows its signal.
        if (mPopupSortWindow == null) {
            View view = mInflater
                    .inflate(R.layout.popupwindow_sort_project, null);
            mTvSortPlanDate = (TextView) view.findViewById(R.id.tv_sort_plandate);
            mTvSortDirector = (TextView) view.findViewById(R.id.tv_sort_director);
            mTvSortProject = (TextView) view.findViewById(R.id.tv_sort_project);
            mTvSortCompany = (TextView) view.findViewById(R.id.tv_sort_company);
            mTvSortCancel = (TextView) view.findViewById(R.id.tv_cancel_sort);
            ivTransparentSort = (ImageView) view.findViewById(R.id.iv_transparent_sort_project);
            
            ivSignalCacel = (ImageView) view.findViewById(R.id.iv_signal_cancel_sort);
            ivSignalPlanDate = (ImageView) view.findViewById(R.id.iv_signal_sort_plandate);
            ivSignalDirector = (ImageView) view.findViewById(R.id.iv_signal_sort_director);
            ivSignalProject = (ImageView) view.findViewById(R.id.iv_signal_sort_project);
            ivSignalCompany = (ImageView) view.findViewById(R.id.iv_signal_sort_company);
            mPopupSortWindow = new PopupWindow(view,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        mPopupSortWindow.setFocusable(true);
        mPopupSortWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupSortWindow.setOutsideTouchable(true);
        mTvSortPlanDate.setOnClickListener(this);
        mTvSortDirector.setOnClickListener(this);
        mTvSortProject.setOnClickListener(this);
        mTvSortCompany.setOnClickListener(this);
        mTvSortCancel.setOnClickListener(this);
        ivTransparentSort.setOnClickListener(this);
        // Same role as the filter window's dismiss listener: the sort tab returns to its idle look
        // however the window closes.
        mPopupSortWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				tvSort.setTextColor(Color.parseColor("#1D1D1D"));
				ivSortDown.setImageResource(R.drawable.icon_down);				
			}
		});
        
    }
    
    /**
     * 设置所有的signal为gone
     */
    private void setAllSignalGone(){
        // Every caller then makes exactly one signal visible, so only the active sort choice
        // carries the mark.
        ivSignalCacel.setVisibility(View.GONE);
        ivSignalPlanDate.setVisibility(View.GONE);
        ivSignalDirector.setVisibility(View.GONE);
        ivSignalProject.setVisibility(View.GONE);
        ivSignalCompany.setVisibility(View.GONE);
    }
	
    /**
     * Read only by doGetSearchConfig, which treats no selection or the all-types entry as no type
     * filter.
     */
    private Spinner spinnerProType;
    
    @SuppressLint("NewApi")
    private void findViewOfFilterDialog(View dialogView) {
        rippleCloseDialog = (RippleView) dialogView.findViewById(R.id.ripple_super_search_close);
       
        spinnerProType = (Spinner) dialogView.findViewById(R.id.spinner_pro_type);
        
        tvCreateTimeStart = (TextView) dialogView.findViewById(R.id.tv_create_time_start);
        tvCreateTimeEnd = (TextView) dialogView.findViewById(R.id.tv_create_time_end);
        tvEndTimeStart = (TextView) dialogView.findViewById(R.id.tv_end_time_start);
        tvEndTimeEnd = (TextView) dialogView.findViewById(R.id.tv_end_time_end);
        etMoneyStart = (EditText) dialogView.findViewById(R.id.tv_money_start);
        etMoneyEnd = (EditText) dialogView.findViewById(R.id.tv_money_end);
        etKeyWord = (EditText) dialogView.findViewById(R.id.tv_key_word);
        tvSearch = (TextView) dialogView.findViewById(R.id.btn_search);
    }
    
    private void setClickListenerOfFilterDialog() {
        rippleCloseDialog.setOnClickListener(this);
        tvCreateTimeStart.setOnClickListener(this);
        tvCreateTimeEnd.setOnClickListener(this);
        tvEndTimeStart.setOnClickListener(this);
        tvEndTimeEnd.setOnClickListener(this);
        tvSearch.setOnClickListener(this);
    }

    /**
     * 初始化对话框
     */
    private void initChooseOrderDialog(LayoutInflater inflater) {
        // The three calls below depend on their order: views found, then listeners attached, then
        // the current order highlighted on those views.
        View dialogView = inflater.inflate(R.layout.dialog_choose_order, null);
        mChooseOrderDialog = new Dialog(getActivity(),
                R.style.NoBackgroundDialog);
        mChooseOrderDialog.setContentView(dialogView);
        mChooseOrderDialog.setCancelable(true);
        findViewOfDialog(dialogView);
        setClickListenerOfDialog();
        initFirstLookOfDialog();
    }

    /**
     * 初始化dialog显示内容
     */
    private void findViewOfDialog(View dialogView) {

        ivDownCreateDate = (ImageView) dialogView
                .findViewById(R.id.iv_down_createdate);
        ivUpCreateDate = (ImageView) dialogView
                .findViewById(R.id.iv_up_createdate);
        ivDownEndDate = (ImageView) dialogView
                .findViewById(R.id.iv_down_enddate);
        ivUpEndDate = (ImageView) dialogView.findViewById(R.id.iv_up_enddate);

        ivDownMoney = (ImageView) dialogView.findViewById(R.id.iv_down_money);
        ivUpMoney = (ImageView) dialogView.findViewById(R.id.iv_up_money);

        ivDownPay = (ImageView) dialogView.findViewById(R.id.iv_down_paybackmoney);
        ivUpPay = (ImageView) dialogView.findViewById(R.id.iv_up_paybackmoney);

        ivDownUnFinish = (ImageView) dialogView.findViewById(R.id.iv_down_unfinish);
        ivUpUnFinish = (ImageView) dialogView.findViewById(R.id.iv_up_unfinish);

    }

    /**
     * 设置点击事件监听器
     */
    private void setClickListenerOfDialog() {
        ivDownCreateDate.setOnClickListener(this);
        ivUpCreateDate.setOnClickListener(this);
        ivDownEndDate.setOnClickListener(this);
        ivUpEndDate.setOnClickListener(this);
        ivDownMoney.setOnClickListener(this);
        ivUpMoney.setOnClickListener(this);
        ivDownPay.setOnClickListener(this);
        ivUpPay.setOnClickListener(this);
        ivDownUnFinish.setOnClickListener(this);
        ivUpUnFinish.setOnClickListener(this);
    }

    /**
     * 初始化对话框
     */
    private void initFirstLookOfDialog() {
        // 所有选项置为未点击状态
        setAllItemUnclick();
        // Starts from all-unselected images and then marks one arrow. With the defaults
        // (CREATE_DATE, asc false) only ivDownCreateDate gets the selected down image; if
        // orderIndex matched none of the five keys, every arrow would stay unselected.
        Drawable drawableUp = getActivity().getResources().getDrawable(
                R.drawable.shangbg);
        Drawable drawableDown = getActivity().getResources().getDrawable(
                R.drawable.xiabg);
        if (orderIndex.equals(CREATE_DATE)) {// 初始化建立日期
            if (asc) {
                ivUpCreateDate.setImageDrawable(drawableUp);
            } else {
                ivDownCreateDate.setImageDrawable(drawableDown);
            }
        } else if (orderIndex.equals(END_DATE)) {// 初始化结束日期
            if (asc) {
                ivUpEndDate.setImageDrawable(drawableUp);
            } else {
                ivDownEndDate.setImageDrawable(drawableDown);
            }

        } else if (orderIndex.equals(MONEY)) {// 初始化合同额
            if (asc) {
                ivUpMoney.setImageDrawable(drawableUp);
            } else {
                ivDownMoney.setImageDrawable(drawableDown);
            }

        } else if (orderIndex.equals(PAY)) {// 初始化回款
            if (asc) {
                ivUpPay.setImageDrawable(drawableUp);
            } else {
                ivDownPay.setImageDrawable(drawableDown);
            }

        } else if (orderIndex.equals(UNFINISH)) {// 初始化未完成
            if (asc) {
                ivUpUnFinish.setImageDrawable(drawableUp);
            } else {
                ivDownUnFinish.setImageDrawable(drawableDown);
            }

        }

    }

    /**
     * 所有的选项置为未点击状态
     */
    private void setAllItemUnclick() {
        // The "2" drawables are the unselected arrow images; initFirstLookOfDialog swaps the
        // selected image onto just one arrow afterwards.
        Drawable drawableDown = getActivity().getResources().getDrawable(
                R.drawable.xiabg2);
        Drawable drawableUp = getActivity().getResources().getDrawable(
                R.drawable.shangbg2);
        ivDownCreateDate.setImageDrawable(drawableDown);
        ivUpCreateDate.setImageDrawable(drawableUp);
        ivDownEndDate.setImageDrawable(drawableDown);
        ivUpEndDate.setImageDrawable(drawableUp);
        ivDownMoney.setImageDrawable(drawableDown);
        ivUpMoney.setImageDrawable(drawableUp);
        ivDownPay.setImageDrawable(drawableDown);
        ivUpPay.setImageDrawable(drawableUp);
        ivDownUnFinish.setImageDrawable(drawableDown);
        ivUpUnFinish.setImageDrawable(drawableUp);
    }

    /**
     * A Handler built with no Looper binds to the thread that constructs the fragment. The
     * background threads in this class only replace listData and post a code, and all view and
     * adapter work happens here.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shows the parsed network list at once, before it is saved. When it is empty, the
                // parent is also told REFRESH_SUCCESS.
                case GET_DATA_FROM_WEB_SUCCESS:
                    dialog.dismiss();
                    mAdapter.setData(listData);
                    mAdapter.notifyDataSetChanged();
                    if (listData.size() == 0) {
                        tvNoProject.setVisibility(View.VISIBLE);
                        if (mActivityHandler != null) {
                            mActivityHandler.sendEmptyMessage(REFRESH_SUCCESS);
                        }
                    } else {
                        tvNoProject.setVisibility(View.GONE);
                    }
                    break;

                // The dialog is checked because this code also follows the SAVE_DATA cases, which
                // have already dismissed it.
                case GET_DATA_FROM_DB_SUCCESS:
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    if (listData.size() == 0) {
                        tvNoProject.setVisibility(View.VISIBLE);
                    } else {
                        tvNoProject.setVisibility(View.GONE);
                    }
                    mAdapter.setData(listData);
                    mAdapter.notifyDataSetChanged();
                    break;

                // The pull indicator ends in the failed state; listData is left as it was, so the
                // previous list stays on screen.
                case REFRESH_FAIL:
                    if (listData.size() == 0) {
                        tvNoProject.setVisibility(View.VISIBLE);
                    } else {
                        tvNoProject.setVisibility(View.GONE);
                    }
                    mPulltoRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                    break;

                case REFRESH_SUCCESS:
                    mAdapter.setData(listData);
                    mAdapter.notifyDataSetChanged();
                    if (listData.size() == 0) {
                        tvNoProject.setVisibility(View.VISIBLE);
                    } else {
                        tvNoProject.setVisibility(View.GONE);
                    }
                    mPulltoRefreshLayout
                            .refreshFinish(PullToRefreshLayout.SUCCEED);
                    break;
                // The text is read from the message's data Bundle. A JSON parse failure posts an
                // empty message, so message is null and the else branch shows the empty label.
                case GET_DATA_FROM_WEB_FAIL:
                    dialog.dismiss();
                    Bundle bundle = msg.getData();
                    String message = bundle.getString("message");
                    if (!TextUtils.isEmpty(message) && message.contains("进度控中不存在该用户")
                            && mActivityHandler != null) {
                        mActivityHandler.sendEmptyMessage(REFRESH_SUCCESS);
                    } else {
                        tvNoProject.setVisibility(View.VISIBLE);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;

                    // Posted 400 ms after doAnimate starts, from the search-layout click in
                    // onClick.
                    case START_SEARCH:
                        Intent intent = new Intent(getActivity(),
                                SearchProjectActivity.class);
                        startActivity(intent);
                        break;
                    // Ends doSearch and doSuperSearchProject; like the other result cases, it
                    // re-binds listData and updates the empty label.
                    case SEARCH_FINISH:
                        if (listData.size() == 0) {
                            tvNoProject.setVisibility(View.VISIBLE);
                        } else {
                            tvNoProject.setVisibility(View.GONE);
                        }
                        mAdapter.setData(listData);
                        mAdapter.notifyDataSetChanged();
                        break;
                    case HAS_UNREAD: // 有未读通知
                        ivIconNotify.setVisibility(View.VISIBLE);
                        ivIconNotifyPop.setVisibility(View.VISIBLE);
                        break;
                    case NOT_HAS_UNREAD: // 没有未读通知
                        ivIconNotify.setVisibility(View.GONE);
                        ivIconNotifyPop.setVisibility(View.GONE);
                        break;
                    // With no break, code 100 dismisses the progress dialog and then runs every
                    // FILT_SUCCESS step.
                    case 100: // 关闭进度框后按筛选成功处理
                        dialog.dismiss();
                    case FILT_SUCCESS:
                        if (listData.size() == 0) {
                            tvNoProject.setVisibility(View.VISIBLE);
                        } else {
                            tvNoProject.setVisibility(View.GONE);
                        }
                        mAdapter.setData(listData);
                        mAdapter.notifyDataSetChanged();
                        // Closes the filter window if it is still open; the tv_filt_all path runs
                        // the filter while the window stays open, so this is where it closes.
                        switchFiltPopupWindow(false);
                        break;
                    case FILT_FAIL:
                    	// Dismissed directly, so the window's dismiss listener resets the tab's
                    	// look.
                    	mPopupFiltWindow.dismiss();
                        Toast.makeText(getActivity(), "筛选失败，请重试", Toast.LENGTH_SHORT).show();
                        break;
                    case SORT_SUCCESS:
                    	mAdapter.setData(listData);
                		mAdapter.notifyDataSetChanged();
                        // Sort choices leave the window open until their query finishes; the
                        // window closes here, or in SORT_FAIL.
                        switchSortPopupWindow(false);
                        break;
                    case SORT_FAIL:
                    	switchSortPopupWindow(false);
                        Toast.makeText(getActivity(), "排序失败，请重试", Toast.LENGTH_SHORT).show();
                        break;
                    case SAVE_DATA_TO_DB_SUCCESS:
                        if (dialog != null) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        // After a save, the list is reloaded from the database, so its order
                        // becomes the fixed created-date order that doGetDataFromDB uses.
                        doGetDataFromDB();
                    break;
                    
                    // On failure, the local copy is still shown from the database.
                    case SAVE_DATA_TO_DB_FAIL:
                        if (dialog != null) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        // Whatever the database already holds replaces the network list shown
                        // earlier.
                        Toast.makeText(getActivity(), "更新数据失败", Toast.LENGTH_SHORT).show();
                        doGetDataFromDB();
                    break;
            }
            super.handleMessage(msg);
        }

    };

    private EditText etKeyWord, etMoneyStart, etMoneyEnd;// 搜索关键词，合同额范围
    private String contacterData;
    private LinearLayout layoutWhole, layoutFilter, layoutSort;
    /**
     * Null means no director or company filter; tv_filt_all and a cancelled pick both reset them
     * to null.
     */
    private String selectedDirectorName, selectedCompanyName;
    private String keyWord;
    /**
     * Zero means no status filter; it is the default in getIntExtra and the value set on reset or
     * cancel.
     */
    private int status;// 项目状态（用于筛选用）

    public void setActivity(FragmentMainActivity activity) {
        // Must be set before the slide menu, the pick screens or the analytics events are used;
        // onClick calls through mActivity without a null check.
        this.mActivity = activity;
    }

    /**
     * 搜索项目
     * 
     * @param str
     */
    private void doSearch(final String str) {
        // The key is trimmed, and results follow the current orderIndex and asc. On SQLException
        // no message is posted, so the list on screen stays as it was.
        new Thread() {
            public void run() {
                try {
                    listData = (ArrayList<Project>) DBUtil
                            .queryProejectByEmployeeIdAndKey(
                                    GECUtil.getEmployeeId(), str.trim(),
                                    orderIndex, asc);
                    mHandler.sendEmptyMessage(SEARCH_FINISH);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            };
        }.start();
    }

    /**
     * 从网络获取数据
     */
    private void doGetDataFromWeb() {
        // The success callback parses the "data" array into listData, posts the result code, and
        // then passes the list to saveProjectsToDB with mHandler.
        GECUtil.doGetProjectsFromVPM(1, new ProjectsLoadListener() {
            @Override
            public void onProjectsLoadSuccess(JSONObject json) {
                try {
                    listData = GECUtil.doParseProjects(json.getJSONArray("data"));
                    // isrefresh is read when the callback runs, so it reflects whichever path
                    // (first load or pull refresh) set it last.
                    if (isrefresh) {
                        mHandler.sendEmptyMessage(REFRESH_SUCCESS);
                    } else {
                        mHandler.sendEmptyMessage(GET_DATA_FROM_WEB_SUCCESS);
                    }
                    // The save starts after the display message is posted; the handler's SAVE_DATA
                    // cases later reload the list from the database.
                    GECUtil.saveProjectsToDB(listData, mHandler, isrefresh, GECUtil.getEmployeeId(getActivity()));
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (isrefresh) {
                        mHandler.sendEmptyMessage(REFRESH_FAIL);
                    } else {
                        mHandler.sendEmptyMessage(GET_DATA_FROM_WEB_FAIL);
                    }
                }
            }

            @Override
            public void onProjectsLoadFail(Message msg) {
                if (isrefresh) {
                    mHandler.sendEmptyMessage(REFRESH_FAIL);
                } else {
                    // Reuses the incoming Message, keeping its data Bundle so the handler can read
                    // the "message" text from it.
                    msg.what = GET_DATA_FROM_WEB_FAIL;
                    mHandler.sendMessage(msg);
                }
            }
        }, getActivity());
    }

    /**
     * 是否有更新（由父窗体传入信息）
     */
    public void setHasUpdate(boolean hasUpdate) {
        // Views may not exist yet if the parent calls this before onCreateView, hence the null
        // checks.
        if (hasUpdate) {
            if (redIcon != null) {
                redIcon.setVisibility(View.VISIBLE);
            }
        } else {
            if (redIcon != null) {
                redIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 自定义筛选项目
     */
    @SuppressWarnings("unchecked")
	private void doFiltDataFromDB() {
        // The filter fields are read on the background thread when it runs; null names and zero
        // dates or status mean that criterion is not applied.
        MobclickAgent.onEvent(getActivity(), GECConfig.vv_project_filt);
        new Thread() {
            public void run() {
                try {
                    listData = (ArrayList<Project>) DBUtil.filterProjectsFromDB(GECUtil.getEmployeeId(mContext),
                            selectedDirectorName, selectedCompanyName, startDateLong, endDateLong, status);
                    // A successful filter runs FILT_SUCCESS, which re-binds the list and closes
                    // the filter window.
                    mHandler.sendEmptyMessage(FILT_SUCCESS);
                } catch (SQLException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(FILT_FAIL);
                }
            };
        }.start();

    }
    
    /**
	 * 从数据库获取项目信息
	 */
	private void doGetDataFromDB() {
		new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				try {
					// Always orders by created date, newest first, ignoring orderIndex, asc and
					// any filter. On SQLException no message is posted and a showing progress
					// dialog stays open.
					listData = (ArrayList<Project>) DBUtil
							.queryProjectByEmployeeIdWithOrder(GECUtil.getEmployeeId(), "longCreatedDate", false);
					Log.e("GETDataFromDB","成功");
					// Because isrefresh keeps its last value, any reload after a pull refresh
					// (such as cancelling the sort) also reports REFRESH_SUCCESS.
					if (isrefresh) {
						mHandler.sendEmptyMessage(REFRESH_SUCCESS);
					} else {
						mHandler.sendEmptyMessage(GET_DATA_FROM_DB_SUCCESS);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        
            case R.id.textview_contacter: // 联系人
            	MobclickAgent.onEvent(mActivity, GECConfig.vv_leader_Click_Contact);
            	Intent intentContacter = new Intent(getActivity(), ContacterActivity.class);
                startActivity(intentContacter);
                mPopupWindow.dismiss();
                break;
            case R.id.tv_ok:
				// The query starts before the window closes; FILT_SUCCESS calls
				// switchFiltPopupWindow(false) again, and that call does nothing once the window
				// is closed.
				doFiltDataFromDB();
				switchFiltPopupWindow(false);
				break;
            case R.id.tv_cancel:
            case R.id.iv_transparent_filt_project:
            	switchFiltPopupWindow(false);
				break;
            case R.id.more_options: 
            case R.id.ripple_more_options: // 更多选项
            	//添加打开更多统计
            	MobclickAgent.onEvent(mActivity, GECConfig.vv_leader_Click_More);
            	// Anchored under mImageButtonMore whichever of the two ids was clicked.
            	mPopupWindow.update();
                mPopupWindow.showAsDropDown(mImageButtonMore);
                break;
            case R.id.textview_scan: // 扫描
                Intent intent = new Intent("com.google.zxing.client.android.GXLSCAN");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                MobclickAgent.onEvent(getActivity(), GECConfig.vv_leader_Click_Scan);
                // Started through the host activity, so the result goes to the activity's
                // onActivityResult with REQUEST_CODE, not to this fragment's onActivityResult.
                this.getActivity().startActivityForResult(intent, REQUEST_CODE);
                mPopupWindow.dismiss();
                break;
            case R.id.layout_constact_serach: // 项目搜索
                // The 400 ms delay is shorter than the 500 ms animation, so the search screen
                // opens before the slide-up finishes.
                doAnimate();
                new Thread() {
                    public void run() {
                        try {
                            sleep(400);
                            mHandler.sendEmptyMessage(START_SEARCH);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                break;
            case R.id.ripple_super_search_close: // 关闭自定义搜索对话框
                mFilterDialog.dismiss();
                break;
            case R.id.tv_create_time_start:
            	// Each date field gets its own picker bound to that TextView. doGetSearchConfig
            	// later parses the chosen text as yyyy/MM/dd.
            	DateTimePickDialogUtil pickDialogUtil = DateTimePickDialogUtil
                        .getInstance(getActivity(), "");
                pickDialogUtil.dateTimePicKDialog(tvCreateTimeStart);
                break;
            case R.id.tv_create_time_end:
            	DateTimePickDialogUtil pickDialogUtil2 = DateTimePickDialogUtil
                        .getInstance(getActivity(), "");
                pickDialogUtil2.dateTimePicKDialog(tvCreateTimeEnd);
                break;
            case R.id.tv_end_time_start:
            	DateTimePickDialogUtil pickDialogUtil3 = DateTimePickDialogUtil
                        .getInstance(getActivity(), "");
                pickDialogUtil3.dateTimePicKDialog(tvEndTimeStart);
                break;
            case R.id.tv_end_time_end:
            	DateTimePickDialogUtil pickDialogUtil4 = DateTimePickDialogUtil
                        .getInstance(getActivity(), "");
                pickDialogUtil4.dateTimePicKDialog(tvEndTimeEnd);
                break;
            case R.id.btn_search:
            	// Criteria are read from the dialog before it is dismissed, and the query then
            	// runs on a background thread.
            	doGetSearchConfig();
            	mFilterDialog.dismiss();
            	doSuperSearchProject();
                break;
                
            case R.id.ripple_leader_slide:
            case R.id.leader_slide:// 侧滑
            	MobclickAgent.onEvent(mActivity, GECConfig.vv_click_Slide);
               mActivity.slideMenu();
                break;
            case R.id.layout_filter: // 筛选项目
            	// Toggles the filter window; the null checks make the click do nothing before
            	// initPopFilt has run.
            	if (mPopupFiltWindow != null && mPopupFiltWindow.isShowing()) {
    				switchFiltPopupWindow(false);
    			} else if (mPopupFiltWindow != null && !mPopupFiltWindow.isShowing()) {
    				switchFiltPopupWindow(true);
    			}
            	break;
            case R.id.layout_sort: // 排序项目
            	if (mPopupSortWindow != null && mPopupSortWindow.isShowing()) {
            		switchSortPopupWindow(false);
            	} else if (mPopupSortWindow != null && !mPopupSortWindow.isShowing()) {
            		switchSortPopupWindow(true);
            	}
            	break;
            case R.id.tv_filt_all: // 全部项目
            	// Resets every filter criterion to its no-filter value and hides its label, then
            	// re-runs the filter, which in practice lists all projects.
            	selectedDirectorName = null;
            	mtvSelectedDirector.setVisibility(View.GONE);
            	selectedCompanyName = null;
            	mtvSelectedCompany.setVisibility(View.GONE);
            	startDateLong = 0;
            	endDateLong = 0;
            	mtvPlanDateEnd.setVisibility(View.GONE);
            	mIvPlanDateLine.setVisibility(View.GONE);
            	mtvPlanDateStart.setVisibility(View.GONE);
            	status = 0;
            	mTvStatus.setVisibility(View.GONE);
                doFiltDataFromDB();
            	break;
            case R.id.layout_director: // 选择项目负责人
                // pickType chooses what PickDataActivity offers: 1 here, 2 for companies and 3 for
                // status. Like the scan, the result goes to the host activity.
                Intent intentPickDirector = new Intent(mContext, PickDataActivity.class);
                intentPickDirector.putExtra("pickType", 1);
                mActivity.startActivityForResult(intentPickDirector, REQUEST_CODE_DIRECTOR);
                break;
            case R.id.layout_company: // 选择公司
                Intent intentPickCompany = new Intent(mContext, PickDataActivity.class);
                intentPickCompany.putExtra("pickType", 2);
                mActivity.startActivityForResult(intentPickCompany, REQUEST_CODE_COMPANY);
                break;
            case R.id.layout_plandate: // 计划完成日期
                Intent intentSelectDate = new Intent(mContext, SelectDateStartEndActivity.class);
                mActivity.startActivityForResult(intentSelectDate, REQUEST_CODE_PICK_DATE);
                break;
            case R.id.layout_status: // 项目状态
                Intent intentStatus = new Intent(mContext, PickDataActivity.class);
                intentStatus.putExtra("pickType", 3);
                mActivity.startActivityForResult(intentStatus, REQUEST_CODE_STATUS);
                break;
            case R.id.textview_task:
            	Intent taskiIntent = new Intent(getActivity(),
                        MyTasksActivity.class);
                startActivity(taskiIntent);
                mPopupWindow.dismiss();
            	break;
            case R.id.textview_notify:
            	Intent intentNotify = new Intent(getActivity(),
                        NotifyListActivity.class);
                MobclickAgent.onEvent(mActivity, GECConfig.vv_leader_Click_NotifyIcon);
                startActivity(intentNotify);
                mPopupWindow.dismiss();
            	break;
			case R.id.tv_cancel_sort: // 取消排序
				resetSortItemColor();
				// Cancelling marks itself as the active choice and reloads the default
				// created-date order through doGetDataFromDB.
				mTvSortCancel.setTextColor(Color.parseColor("#22BF64"));
				switchSortPopupWindow(false);
				setAllSignalGone();
	            ivSignalCacel.setVisibility(View.VISIBLE);
				doGetDataFromDB();
				break;
			case R.id.tv_sort_plandate: // 按计划完成日期排序
				resetSortItemColor();
				mTvSortPlanDate.setTextColor(Color.parseColor("#22BF64"));
				setAllSignalGone();
	            ivSignalPlanDate.setVisibility(View.VISIBLE);
				// Plan date is sorted descending; the director, project and company choices below
				// sort ascending on their "PinYin" columns.
				doSortDataFromDB("longPlanDate", false);
				break;
			case R.id.tv_sort_director:// 按项目负责人排序
				resetSortItemColor();
				mTvSortDirector.setTextColor(Color.parseColor("#22BF64"));
				setAllSignalGone();
	            ivSignalDirector.setVisibility(View.VISIBLE);
				doSortDataFromDB("directorNamePinYin", true);
				break;
			case R.id.tv_sort_project:// 按项目名
				resetSortItemColor();
				mTvSortProject.setTextColor(Color.parseColor("#22BF64"));
				setAllSignalGone();
	            ivSignalProject.setVisibility(View.VISIBLE);
				doSortDataFromDB("namePinYin", true);
				break;
			case R.id.tv_sort_company:// 按公司名排序
				resetSortItemColor();
				mTvSortCompany.setTextColor(Color.parseColor("#22BF64"));
				setAllSignalGone();
	            ivSignalCompany.setVisibility(View.VISIBLE);
				doSortDataFromDB("companyNamePinYin", true);
				break;
			case R.id.iv_transparent_sort_project: // 透明区域
				switchSortPopupWindow(false);
				break;
        }

    }
    
 // 改变排序项的颜色
	private void resetSortItemColor() {
		// Returns every sort label to the idle colour before the caller highlights the one chosen.
		mTvSortCancel.setTextColor(Color.parseColor("#99000000"));
		mTvSortPlanDate.setTextColor(Color.parseColor("#99000000"));
		mTvSortDirector.setTextColor(Color.parseColor("#99000000"));
		mTvSortProject.setTextColor(Color.parseColor("#99000000"));
		mTvSortCompany.setTextColor(Color.parseColor("#99000000"));
	}
	
	/**
	 * 排序项目
	 */
	private void doSortDataFromDB(final String column, final boolean asc) {
		// The sort ignores search, filter criteria and the orderIndex and asc fields; it queries
		// all of the employee's projects by the given column and direction.
		MobclickAgent.onEvent(getActivity(), GECConfig.vv_project_sort);
		new Thread() {
			public void run() {
				try {
					listData = (ArrayList<Project>) DBUtil
							.sortProjectsFromDB(
									GECUtil.getEmployeeId(mContext),
									column, asc);
					mHandler.sendEmptyMessage(SORT_SUCCESS);
				} catch (SQLException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(SORT_FAIL);
				}
			};
		}.start();
	}

    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Each pick result sets one filter field and shows its label; any other result code clears
        // that field to its no-filter value and hides the label.
        if (requestCode == REQUEST_CODE_DIRECTOR) {
        	if (resultCode == Activity.RESULT_OK) {
    			selectedDirectorName = data.getStringExtra("directorName");
    			mtvSelectedDirector.setVisibility(View.VISIBLE);
    			mtvSelectedDirector.setText(selectedDirectorName);
    		}else{
    			selectedDirectorName = null;
                mtvSelectedDirector.setVisibility(View.GONE);
    		}
		}else if (requestCode == REQUEST_CODE_COMPANY) {
			if (resultCode == Activity.RESULT_OK) {
                selectedCompanyName = data.getStringExtra("companyName");
                mtvSelectedCompany.setVisibility(View.VISIBLE);
                mtvSelectedCompany.setText(selectedCompanyName);
            } else {
                selectedCompanyName = null;
                mtvSelectedCompany.setVisibility(View.GONE);
            }
		}else if (requestCode == REQUEST_CODE_PICK_DATE) {
			if (resultCode == Activity.RESULT_OK) {
				// Zero, the default when an extra is missing, is the same value that means no
				// plan-date bound.
				startDateLong = data.getLongExtra("startDateLong", 0);
				endDateLong = data.getLongExtra("endDateLong", 0);
                mtvPlanDateEnd.setVisibility(View.VISIBLE);
                mtvPlanDateStart.setText(data.getStringExtra("startDate"));
                mIvPlanDateLine.setVisibility(View.VISIBLE);
                mtvPlanDateStart.setVisibility(View.VISIBLE);
                mtvPlanDateEnd.setText(data.getStringExtra("endDate"));
            } else {
                startDateLong = 0;
                endDateLong = 0;
                mtvPlanDateEnd.setVisibility(View.GONE);
                mIvPlanDateLine.setVisibility(View.GONE);
                mtvPlanDateStart.setVisibility(View.GONE);
            }
		}else if (requestCode == REQUEST_CODE_STATUS) {
			if (resultCode == Activity.RESULT_OK) {
				mTvStatus.setVisibility(View.VISIBLE);
				mTvStatus.setText(data.getStringExtra("status"));
				status = data.getIntExtra("statusInt", 0);
			} else {
				status = 0;
				mTvStatus.setVisibility(View.GONE);
			}
		}

	}

/**
 * Millisecond bounds on the plan date for doFiltDataFromDB; zero means that bound is not set.
 */
private long startDateLong, endDateLong;//计划完成开始，结束时间（用于筛选用）
	
	/**
	 * 打开/关闭筛选窗口
	 */
	private void switchFiltPopupWindow(Boolean open) {
		// Opening an open window or closing a closed one does nothing, so callers may call this
		// without checking first.
		if (open) {
			if (mPopupFiltWindow != null && !mPopupFiltWindow.isShowing()) {
				mPopupFiltWindow.showAsDropDown(layoutFilter);
				tvFilt.setTextColor(Color.parseColor("#22BF64"));
				ivFiltDown.setImageResource(R.drawable.icon_down_green);
			}
		} else {
			if (mPopupFiltWindow != null && mPopupFiltWindow.isShowing()) {
				mPopupFiltWindow.dismiss();
				tvFilt.setTextColor(Color.parseColor("#1D1D1D"));
				ivFiltDown.setImageResource(R.drawable.icon_down);
			}
		}
	}
	
	/**
	 * Same idempotent toggle as switchFiltPopupWindow, for the sort window and its tab.
	 */
	private void switchSortPopupWindow(boolean open) {
		if (open) {
			if (mPopupSortWindow != null && !mPopupSortWindow.isShowing()) {
				mPopupSortWindow.showAsDropDown(layoutSort);
				tvSort.setTextColor(Color.parseColor("#22BF64"));
				ivSortDown.setImageResource(R.drawable.icon_down_green);
			}
		}else{
			if (mPopupSortWindow != null && mPopupSortWindow.isShowing()) {
				mPopupSortWindow.dismiss();
				tvSort.setTextColor(Color.parseColor("#1D1D1D"));
				ivSortDown.setImageResource(R.drawable.icon_down);
			}
		}
	}

    /**
     * An empty string means no project-type filter.
     */
    private String proType = "";
    /**
     * These initial values are replaced by doGetSearchConfig, which btn_search always runs before
     * doSuperSearchProject reads them.
     */
    private long longCreateTimeStart = new Date(2000, 1, 1).getTime();
    private long longCreateTimeEnd = new Date(2100, 1, 1).getTime();
    private long longEndTimeStart = new Date(2000, 1, 1).getTime();
    private long longEndTimeEnd = new Date(2100, 1, 1).getTime();
    private double fromMoney = 0;
    private double toMoney = Double.MAX_VALUE;

    /**
     * 获取超级搜索的条件
     */
    private void doGetSearchConfig() {
        // 项目类型: "全部", or no choice in the spinner, clears the type filter
        if (spinnerProType.getSelectedItem() != null && !spinnerProType.getSelectedItem().equals("全部")) {
            proType = (String) spinnerProType.getSelectedItem();
        } else {
            proType = "";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd",
                Locale.CHINA);
        try {
            // Every bound is reset on each search, with the epoch as the lower limit and a fixed
            // far-future upper limit, so a field cleared since the last search no longer keeps its
            // old bound.
            longCreateTimeStart = new Date(0).getTime();
            longCreateTimeEnd = format.parse("2100/01/01").getTime();
            longEndTimeStart = new Date(0).getTime();
            longEndTimeEnd = format.parse("2100/01/01").getTime();
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        String createTimeStart = tvCreateTimeStart.getText().toString().trim();
        String createTimeEnd = tvCreateTimeEnd.getText().toString().trim();
        String endTimeStart = tvEndTimeStart.getText().toString().trim();
        String endTimeEnd = tvEndTimeEnd.getText().toString().trim();

        try {
            SimpleDateFormat format2 = new SimpleDateFormat(
                    "yyyy/MM/dd HH:mm:ss", Locale.CHINA);
            // Appending the start-of-day and end-of-day times makes each range cover whole days on
            // both ends. An empty field keeps the default bound.
            if (!createTimeStart.equals("")) {
                longCreateTimeStart = format2.parse(
                        createTimeStart + " 00:00:00").getTime();
            }
            if (!createTimeEnd.equals("")) {
                longCreateTimeEnd = format2.parse(createTimeEnd + " 23:59:59")
                        .getTime();
            }
            if (!endTimeStart.equals("")) {
                longEndTimeStart = format2.parse(endTimeStart + " 00:00:00")
                        .getTime();
            }
            if (!endTimeEnd.equals("")) {
                longEndTimeEnd = format2.parse(endTimeEnd + " 23:59:59")
                        .getTime();
            }
        } catch (ParseException e) {
            // A field that fails to parse stops the parsing at that point, so it and every later
            // date field keep the defaults set above.
            e.printStackTrace();
        }
        String moneyStart = etMoneyStart.getText().toString().trim();
        String moneyEnd = etMoneyEnd.getText().toString().trim();
        // The money fields are typed in units of ten thousand and stored as plain amounts. For
        // example, an entry of 12.5 gives 125000. Like the dates, each search starts from no
        // bound, so an empty field sets none. Text that is not a number (such as a lone ".")
        // ends the parsing there, so neither it nor a bound after it is set.
        fromMoney = 0;
        toMoney = Double.MAX_VALUE;
        try {
            if (!moneyStart.equals("")) {
                fromMoney = Double.valueOf(moneyStart) * 10000;
            }
            if (!moneyEnd.equals("")) {
                toMoney = Double.valueOf(moneyEnd) * 10000;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Trimmed; an empty key is passed to the query as is.
        keyWord = etKeyWord.getText().toString().trim();
    }

    /**
     * 根据筛选条件筛选结果
     */
    private void doSuperSearchProject() {
        new Thread() {
            @SuppressWarnings("unchecked")
    		public void run() {
                try {
                    // All criteria fields are read on this thread. The result follows orderIndex
                    // and asc, and on SQLException nothing is posted.
                    listData = (ArrayList<Project>) DBUtil.superQueryProject(GECUtil.getEmployeeId(), keyWord, orderIndex, asc,
                                    proType, longCreateTimeStart, longCreateTimeEnd,
                                    longEndTimeStart, longEndTimeEnd, fromMoney, toMoney);
                    mHandler.sendEmptyMessage(SEARCH_FINISH);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            };
        }.start();
    }

    /**
     * 动画效果
     */
    private void doAnimate() {
        // Moves the views up by 44 density-independent units; with a density of 2.0 that is 88
        // pixels, over 500 ms.
        TranslateAnimation moveAnimation = new TranslateAnimation(0, 0, 0,
                -44 * GECUtil.getDensity());
        moveAnimation.setDuration(500);
        moveAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The title bar is hidden once the slide-up finishes, so it stays hidden after the
                // animation ends.
                mLayoutTitleBar.setVisibility(View.GONE);
            }
        });
        // One animation instance drives all three views, so they move together.
        mLayoutTitleBar.startAnimation(moveAnimation);
        mLayoutSearch.startAnimation(moveAnimation);
        mPulltoRefreshLayout.startAnimation(moveAnimation);
    }

    /**
     * 刷新数据监听类
     */
    public class ProjectRefreshListener implements
            PullToRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            // isrefresh is set before the load so that its callbacks post REFRESH_* codes, which
            // end the pull indicator.
            if (GECUtil.isNetworkAvailable(getActivity())) {
                isrefresh = true;
                doGetDataFromWeb();
            } else {
                Toast.makeText(getActivity(), "您的网络有问题，刷新失败", Toast.LENGTH_SHORT).show();
                // Offline, REFRESH_FAIL is still posted so that the pull indicator ends in the
                // failed state.
                mHandler.sendEmptyMessage(REFRESH_FAIL);
            }
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

        }
    }

    /**
     * 请求项目数据监听器
     */
    public interface ProjectsLoadListener {
        /**
         * Called with the whole response; doGetDataFromWeb reads its "data" array.
         */
        public void onProjectsLoadSuccess(JSONObject json);

        /**
         * The Message may carry a "message" string in its data Bundle, which mHandler reads on the
         * non-refresh path.
         */
        public void onProjectsLoadFail(Message msg);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks the unread count each time the fragment resumes, because the receiver below is
        // not registered while it is paused.
        doCheckIfHasNotRead();
        doRegisterNotificationReciever();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume; the receiver lights the dots only while the
        // fragment is resumed.
        doUnRegisterNotificationReciever();
    }

    /**
     * 注册广播接受者
     */
    private void doRegisterNotificationReciever() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOITIFYBROADCAST);
        mNotificationReciever = new LeaderHomePageNotificationReciever();
        // Registers on mContext when it is set, otherwise on the application context.
        // Unregistering follows the same choice, so mContext should not change between the two
        // calls.
        if (mContext != null) {
            if (!isReceiverRegisted) {
                mContext.registerReceiver(mNotificationReciever, intentFilter);
                isReceiverRegisted = true;
            }
        } else {
            if (getActivity().getApplicationContext() != null) {
                if (!isReceiverRegisted) {
                    getActivity().getApplicationContext().registerReceiver(
                            mNotificationReciever, intentFilter);
                    isReceiverRegisted = true;
                }
            } else {
                isReceiverRegisted = false;
            }
        }
    }

    /**
     * 取消注册广播接受者
     */
    private void doUnRegisterNotificationReciever() {
        if (isReceiverRegisted) {
            // Uses the same context choice as registration and clears the flag only after a call
            // to unregisterReceiver.
            if (mContext != null) {
                mContext.unregisterReceiver(mNotificationReciever);
                isReceiverRegisted = false;
            } else {
                if (getActivity().getApplicationContext() != null) {
                    getActivity().getApplicationContext().unregisterReceiver(
                            mNotificationReciever);
                    isReceiverRegisted = false;
                }
            }
        }
    }

    /**
     * 获取数据库中是否还有未读取的通知
     */
    private void doCheckIfHasNotRead() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // A null or empty list both count as no unread notifications; on SQLException
                    // no code is posted and the dots keep their state.
                    List<RelationshipUserNotification> lists = DBUtil
                            .queryUnReadedNotification(getActivity());
                    if (lists == null || lists.isEmpty()) {
                        mHandler.sendEmptyMessage(NOT_HAS_UNREAD);
                    } else {
                        mHandler.sendEmptyMessage(HAS_UNREAD);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * 新提醒到来
     */
    public class LeaderHomePageNotificationReciever extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered without a scheduler Handler, so onReceive runs on the main thread and
            // sets both dots directly, without going through mHandler.
            ivIconNotify.setVisibility(View.VISIBLE);
            ivIconNotifyPop.setVisibility(View.VISIBLE);
        }

    }

}
