/*
 * Shows a customer's organisation as an expandable list of top-level departments whose member
 * contacters are fetched page by page when a group is opened. On creation it either reads
 * departments and contacters from the local database on a worker thread or posts for the
 * organisation tree over HTTP, and pull-to-refresh fetches the tree again. Worker threads and HTTP
 * callbacks leave their results in shared fields (result, contacterString, totalCount and the
 * department and contacter lists) and send a code to mHandler, which parses, starts a background
 * save and rebinds the adapter. The group click and scroll listeners set curGroupPosition before
 * requesting a page, and parsing files each contacter under that group, so it must still name the
 * requesting group when the page arrives.
 */
package com.gardevik.gtxl.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.activity.ContacterActivity;
import com.gardevik.gtxl.adaper.EXColleagueAdapter;
import com.gardevik.gtxl.model.Contacter;
import com.gardevik.gtxl.model.Department;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.views.ProcessContacterPopDialog;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableExpandableListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColleagueFragment extends BaseFragment {


    private TextView mTextViewNoContacters;
    /**
     * Message codes for mHandler. Each request picks one for success or failure and the switch in
     * handleMessage reacts to it.
     */
    private static final int GET_DATA_FROM_DB_SUCCESS = 2;

    private static final int GET_DATA_FROM_WEB_SUCCESS = 0;
    private static final int GET_DATA_FROM_WEB_FAIL = 1;
    private static final int REFRESH_SUCCESS = 3;
    private static final int REFRESH_FAIL = 4;
    private static final int GET_ORGTREE_FROM_WEB_SUCCESS = 5;
    private static final int GET_ORGTREE_FROM_WEB_FAIL = 6;
    private static final int REFRESH_ORGTREE_SUCCESS = 7;
    private static final int REFRESH_ORGTREE_FAIL = 8;
    private static final int GET_CONTACTER_FROM_WEB_SUCCESS = 9;
    private static final int GET_CONTACTER_FROM_WEB_FAIL = 10;
    /**
     * Sent as the pageSize parameter and also used to derive the next page number: with 200
     * contacters loaded in a group, 200 / 100 + 1 asks for page 3.
     */
    public static int PAGE_SIZE = 100;

    private PullableExpandableListView exListView;
    private EXColleagueAdapter mAdapter;
    private Contacter selectedContacter;
    private ProcessContacterPopDialog mPopDialog;
    /**
     * Parallel to level1Departments: index i holds the contacters loaded so far for top-level
     * department i. The handler, the adapter and both list listeners index the two lists with the
     * same group position, so they must stay the same length.
     */
    private ArrayList<ArrayList<Contacter>> lelel1Contacters;
    private ArrayList<Department> level1Departments;
    /**
     * Non-top-level departments. They are read from the database, or collected by
     * parseChildrenDepartment while parsing a tree. The field stays null after a parse when no
     * department in the tree has children.
     */
    private ArrayList<Department> otherDepartments;
    private ArrayList<Contacter> contacters;
    /**
     * Contacter count that the server reports for the open group. The group click resets it to 0,
     * which the scroll check treats as not yet known.
     */
    private int totalCount;
    /**
     * Group whose contacters are being paged. Set on expand and read both by the scroll check and
     * when a page is parsed.
     */
    private int curGroupPosition;

    /**
     * First visible row seen by the previous onScroll call, so a later call can tell that the list
     * moved down.
     */
    private int lastFirstVisibleItem;

    private PullToRefreshLayout mPullToRefreshLayout;
    /**
     * Selects the REFRESH_ORGTREE_* codes over the GET_ORGTREE_FROM_WEB_* ones in every branch of
     * the tree request.
     */
    private boolean isrefresh = false;
    private ProgressDialog dialog;
    /**
     * Raw body of the organisation tree response, parsed by the handler's tree cases.
     */
    private String result;
    /**
     * Raw body of the most recent contacter page, parsed in the GET_CONTACTER_FROM_WEB_SUCCESS
     * case.
     */
    private String contacterString;

    public ColleagueFragment() {
    }

    private Context mContext;

    /**
     * mContext serves toasts, the preferences written after a save and the group indicator
     * drawable.
     */
    public ColleagueFragment(Context context) {
        mContext = context;
    }

    /**
     * All UI updates happen here, on the looper of the thread that builds the fragment, rather
     * than on the worker threads that send the codes.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Same handling as the database case: show the empty label when there are no
                // departments, rebind and collapse every group.
                case GET_DATA_FROM_WEB_SUCCESS:
                    dialog.dismiss();
                    if (level1Departments.size() == 0) {
                        mTextViewNoContacters.setVisibility(View.VISIBLE);
                    } else {
                        mTextViewNoContacters.setVisibility(View.GONE);
                    }
                    mAdapter.setData(level1Departments, lelel1Contacters);
                    mAdapter.notifyDataSetChanged();
                    collapseGroup();
                    break;
                case GET_DATA_FROM_WEB_FAIL:
                    dialog.dismiss();
                    if (level1Departments.size() == 0) {
                        mTextViewNoContacters.setVisibility(View.VISIBLE);
                    } else {
                        mTextViewNoContacters.setVisibility(View.GONE);
                    }
                    Toast.makeText(getActivity(), "获取数据失败，请检查网络", Toast.LENGTH_SHORT).show();
                    break;
                // The database thread replaced both lists with new objects, so setData has to hand
                // the new ones to the adapter. notifyDataSetChanged alone would redraw the old
                // lists.
                case GET_DATA_FROM_DB_SUCCESS:
                    dialog.dismiss();
                    if (level1Departments.size() == 0) {
                        mTextViewNoContacters.setVisibility(View.VISIBLE);
                    } else {
                        mTextViewNoContacters.setVisibility(View.GONE);
                    }
                    mAdapter.setData(level1Departments, lelel1Contacters);
                    mAdapter.notifyDataSetChanged();
                    collapseGroup();
                    break;
                // Parsing replaces level1Departments with a new list whose first entry is the
                // synthetic ungrouped department. The lists are saved in the background, then each
                // department gets an empty contacter list, so opening a group fetches its first
                // page.
                case GET_ORGTREE_FROM_WEB_SUCCESS:
                    dialog.dismiss();
                    JSONObject json = null;
                    try {
                        json = new JSONObject(result);

                        doParseDepartment(json.getJSONObject("rightBackJson").getString("orgTree"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The save deletes this customer's stored contacters as well, so groups are
                    // filled again from the web as they are opened.
                    doSaveDepartments();
                    // One empty list per department keeps the two lists the same length. An empty
                    // list is also what makes the group click request page 1.
                    lelel1Contacters.clear();
                    for (int i = 0; i < level1Departments.size(); i++) {
                        ArrayList<Contacter> temArray = new ArrayList<>();
                        lelel1Contacters.add(i, temArray);
                    }
                    mAdapter.setData(level1Departments, lelel1Contacters);
                    mAdapter.notifyDataSetChanged();
                    //默认收缩起来
                    collapseGroup();
                    break;
                // The dialog is checked before dismissal because this code is also sent when no
                // progress dialog was shown.
                case GET_ORGTREE_FROM_WEB_FAIL:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(mContext, "获取数据失败，请检查网络", Toast.LENGTH_SHORT).show();
                    break;
                // Same rebuild as the first tree load, plus a cleared bitmap cache and a SUCCEED
                // result that ends the pull-to-refresh animation.
                case REFRESH_ORGTREE_SUCCESS:
                    GECUtil.getBitmapUtils().clearCache();
                    if (level1Departments.size() == 0) {
                        mTextViewNoContacters.setVisibility(View.VISIBLE);
                    } else {
                        mTextViewNoContacters.setVisibility(View.GONE);
                    }
                    JSONObject json2 = null;
                    try {
                        json2 = new JSONObject(result);
                        doParseDepartment(json2.getJSONObject("rightBackJson").getString("orgTree"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    doSaveDepartments();
                    lelel1Contacters.clear();
                    for (int i = 0; i < level1Departments.size(); i++) {
                        ArrayList<Contacter> temArray = new ArrayList<>();
                        lelel1Contacters.add(i, temArray);
                    }
                    mAdapter.setData(level1Departments, lelel1Contacters);
                    mAdapter.notifyDataSetChanged();
                    //默认收缩起来
                    collapseGroup();
                    mPullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                    break;
                // Ends the pull-to-refresh animation with FAIL and keeps the current list.
                case REFRESH_ORGTREE_FAIL:
                    if (level1Departments.size() == 0) {
                        mTextViewNoContacters.setVisibility(View.VISIBLE);
                    } else {
                        mTextViewNoContacters.setVisibility(View.GONE);
                    }
                    mPullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                    break;
                // A page is added only while the open group holds fewer than totalCount entries.
                // For example, with count 250 and 200 held, page 3 is parsed, saved and its 50
                // entries are appended. A page that arrives once the group is full is dropped.
                case GET_CONTACTER_FROM_WEB_SUCCESS:

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (lelel1Contacters.get(curGroupPosition).size() < totalCount) {
                        JSONObject json3 = null;
                        try {
                            json3 = new JSONObject(contacterString);

                            doParseContacter(json3.getJSONObject("rightBackJson").getString("result"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Saving runs on its own thread from the contacters field. The append
                        // below uses the same parsed list on the UI thread.
                        doSaveContacters();
                        lelel1Contacters.get(curGroupPosition).addAll(contacters);
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case GET_CONTACTER_FROM_WEB_FAIL:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(mContext, "获取数据失败", Toast.LENGTH_SHORT).show();

                    break;

                default:
                    break;
            }
        }

        ;
    };


    /**
     * Stores a tree response body for the handler's tree cases. A later tree request clears and
     * overwrites it.
     */
    public void setStrResult(String result) {
        this.result = result;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Builds the view, wires the list listeners, then loads from the web or the database.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_contacterproject, container, false);
        // A fragment the system recreates comes through the no-argument constructor, so it takes
        // the application context here.
        if (mContext == null) {
            mContext = getActivity().getApplicationContext();
        }
        mPopDialog = new ProcessContacterPopDialog(getActivity());
        exListView = (PullableExpandableListView) view.findViewById(R.id.listview_contactproject);

        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.refresh_view);
        mPullToRefreshLayout.setOnRefreshListener(new ColleagueRefreshListener());


        mTextViewNoContacters = (TextView) view.findViewById(R.id.tv_nocontacters);

        // The adapter starts bound to two empty lists. The handler calls setData again once data
        // arrives.
        mAdapter = new EXColleagueAdapter(getActivity().getApplicationContext());
        lelel1Contacters = new ArrayList<>();
        level1Departments = new ArrayList<>();
        mAdapter.setData(level1Departments, lelel1Contacters);
        exListView.setAdapter(mAdapter);
        // The group indicator drawable is read through mContext, set above when no constructor
        // argument gave it.
        exListView.setGroupIndicator(((mContext)).getResources().getDrawable(R.drawable.expandablelistviewselector));
        collapseGroup();
        // Hands the tapped contacter to the host activity, which must be a ContacterActivity for
        // the casts to succeed, then shows the action popup above the tapped row.
        exListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                selectedContacter = (Contacter) mAdapter.getChild(groupPosition, childPosition);

                ((ContacterActivity) getActivity()).setSelectedContacter(selectedContacter);
                mPopDialog.setOnDialogClickListener(((ContacterActivity) getActivity()).new DialogClickListener());
                int position[] = new int[2];
                v.getLocationOnScreen(position);

                DisplayMetrics dm = new DisplayMetrics();
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                display.getMetrics(dm);

                // With BOTTOM gravity, y is measured up from the screen bottom. On a 1920 px
                // display with the row's top at 1200, y = 720 puts the popup's lower edge at the
                // row's top.
                WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
                params.gravity = Gravity.BOTTOM;
                params.y = display.getHeight() - position[1];
                mPopDialog.getWindow().setAttributes(params);
                mPopDialog.setCanceledOnTouchOutside(true);

                mPopDialog.show();
                return false;
            }
        });
        // Expanding first collapses every group, so at most one group is open and curGroupPosition
        // names it. Returning true replaces the default expand handling.
        exListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (parent.isGroupExpanded(groupPosition)) {
                    parent.collapseGroup(groupPosition);
                } else {
                    collapseGroup();
                    parent.expandGroup(groupPosition);
                    curGroupPosition = groupPosition;
                    // totalCount is reset for the new group. Page 1 is requested only when the
                    // group has nothing cached, so a group opened again reuses its list.
                    int l = lelel1Contacters.get(groupPosition).size();
                    totalCount = 0;
                    if (l == 0) {
                        // The synthetic ungrouped department is requested with the customer id as
                        // both customerId and organizationId. Real departments send only their own
                        // id.
                        if (level1Departments.get(groupPosition).getId().contains("Department_NoGroup")) {
                            String sId = GECUtil.getCustomerId(mContext);
                            doGetDepartmentContacters(sId, sId, 1);
                        } else {
                            doGetDepartmentContacters(null, level1Departments.get(groupPosition).getId(), 1);
                        }
                    }
                }
                return true;
            }
        });

        exListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }


            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging applies only while groups exist and the tracked group is open.
                if (lelel1Contacters.size() > 0 && exListView.isGroupExpanded(curGroupPosition)) {
                    int l = lelel1Contacters.get(curGroupPosition).size();
                    // load the next page when scrolling down to the end of a fully loaded page
                    if (l % PAGE_SIZE == 0 && firstVisibleItem > lastFirstVisibleItem &&
                            firstVisibleItem + visibleItemCount == curGroupPosition + l &&
                            ((totalCount != 0 && l < totalCount) || totalCount == 0)) {
                        // The request fires when the last page was full (l a multiple of
                        // PAGE_SIZE), the list moved down, the visible rows end at flat position
                        // curGroupPosition + l, and the total is unknown or not yet reached. For
                        // example, a third group (position 2) holding 100 needs a sum of 102 and
                        // asks for page 2.
                        if (level1Departments.get(curGroupPosition).getId().contains("Department_NoGroup")) {
                            String sId = GECUtil.getCustomerId(mContext);
                            doGetDepartmentContacters(sId, sId, l / PAGE_SIZE + 1);
                        } else {
                            doGetDepartmentContacters(null, level1Departments.get(curGroupPosition).getId(), l / PAGE_SIZE + 1);
                        }
                    }
                }

                // Updated after the check so the next call compares against this one.
                lastFirstVisibleItem = firstVisibleItem;
            }
        });

        // Each path shows a progress dialog that the matching handler case dismisses.
        if (!GECUtil.isColleagueDataExist()) {
            dialog = ProgressDialog.show(getActivity(), "请稍后", "网络数据加载中。。。");
            isrefresh = false;
            doGetOrgTreeFromWeb();
        } else {
            dialog = ProgressDialog.show(getActivity(), "请稍后", "本地数据加载中。。。");
            doGetDateFromDB();
        }
        return view;
    }


    /**
     * Splits the stored departments by their top-level flag. It then queries contacters for each
     * top-level department in list order, so both lists keep the same indices, and assigns new
     * lists to the fields before notifying the handler.
     */
    private void doGetDateFromDB() {
        new Thread() {
            public void run() {
                try {
                    List<Department> departments = DBUtil.queryDepartmentByCustomer(GECUtil.getCustomerId());

                    level1Departments = new ArrayList<>();
                    otherDepartments = new ArrayList<>();
                    for (int i = 0; i < departments.size(); i++) {
                        Department department = departments.get(i);
                        if (department.isIslevel1()) {
                            level1Departments.add(department);
                        } else {
                            otherDepartments.add(department);
                        }
                    }
                    lelel1Contacters = new ArrayList<>();
                    for (int i = 0; i < level1Departments.size(); i++) {
                        ArrayList<Contacter> list = (ArrayList<Contacter>) DBUtil.queryContacterByLevel1Department
                                (level1Departments.get(i).getId());
                        lelel1Contacters.add(list);
                    }

                    Log.e("getColleagueFromDB", "成功");
                    mHandler.sendEmptyMessage(GET_DATA_FROM_DB_SUCCESS);

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Shows a progress dialog on the calling thread, then sends the page request from a worker
     * thread. The callbacks only store the body and count and post a code, leaving parsing to the
     * handler.
     */
    private void doGetDepartmentContacters(final String customerId, final String departmentId, final int
            pageNum) {
        dialog = ProgressDialog.show(getActivity(), "请稍后", "网络数据加载中。。。");
        new Thread() {
            @Override
            public void run() {
                // Cleared first so that a failed request leaves no earlier page body in the field.
                contacterString = "";
                HttpUtils httpUtils = GECUtil.getHttpUtils();
                RequestParams params = new RequestParams();
                // A null customerId omits that parameter, which is how real departments are
                // requested.
                if (customerId != null) {
                    params.addBodyParameter("customerId", customerId);
                }

                params.addBodyParameter("organizationId", departmentId);
                params.addBodyParameter("currPage", String.valueOf(pageNum));
                params.addBodyParameter("pageSize", String.valueOf(PAGE_SIZE));
                GECUtil.addHttpAuthHeaders(getActivity(), params);
                // A cache expiry of 0 makes each page request reach the server. Both timeouts are
                // 5 seconds.
                httpUtils.configCurrentHttpCacheExpiry(0);
                httpUtils.configTimeout(5000);
                httpUtils.configSoTimeout(5000);
                httpUtils.send(HttpRequest.HttpMethod.POST, GECConfig.host + GECConfig.getOrgContacters, params,
                        new RequestCallBack<String>() {
                            @Override
                            public void onFailure(HttpException e, String s) {
                                Message msg = new Message();
                                Bundle data = new Bundle();
                                msg.setData(data);
                                data.putString("message", "网络错误，请检查您的网络");
                                msg.what = GET_CONTACTER_FROM_WEB_FAIL;
                                mHandler.sendMessage(msg);

                            }

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                try {
                                    // A body whose success flag is false counts as a failure and
                                    // carries the server's exceptionMessage in the message bundle.
                                    if (!new JSONObject(responseInfo.result).getBoolean("success")) {
                                        Message msg = new Message();
                                        Bundle data = new Bundle();
                                        msg.setData(data);
                                        data.putString("message", new JSONObject(responseInfo.result).getString("exceptionMessage"));
                                        msg.what = GET_CONTACTER_FROM_WEB_FAIL;
                                        mHandler.sendMessage(msg);
                                    } else {
                                        contacterString = responseInfo.result;

                                        JSONObject json = new JSONObject(contacterString);

                                        JSONObject jp = json.getJSONObject("rightBackJson").getJSONObject("pageBean");
                                        // totalCount is set from pageBean.count before the handler
                                        // runs, so the handler's comparison uses the new total.
                                        totalCount = jp.getInt("count");

                                        mHandler.sendEmptyMessage(GET_CONTACTER_FROM_WEB_SUCCESS);

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Message msg = new Message();
                                    Bundle data = new Bundle();
                                    msg.setData(data);
                                    data.putString("message", e.getMessage());
                                    msg.what = GET_CONTACTER_FROM_WEB_FAIL;
                                    mHandler.sendMessage(msg);
                                }

                            }
                        });
            }

            ;
        }.start();
    }

    /**
     * Fetches the whole organisation tree for the current customer with 10-second timeouts. Every
     * outcome is reported with the first-load code or the refresh code according to isrefresh.
     */
    private void doGetOrgTreeFromWeb() {

        new Thread() {
            @Override
            public void run() {
                HttpUtils httpUtils = GECUtil.getHttpUtils();
                RequestParams params = new RequestParams();
                params.addBodyParameter("customerId", GECUtil.getCustomerId());
                GECUtil.addHttpAuthHeaders(getActivity(), params);
                // Cleared before sending so that only a successful response leaves a body for the
                // handler to parse.
                result = null;
                httpUtils.configCurrentHttpCacheExpiry(0);
                httpUtils.configTimeout(10000);
                httpUtils.configSoTimeout(10000);
                httpUtils.send(HttpRequest.HttpMethod.POST, GECConfig.host + GECConfig.getOrgTree, params,
                        new RequestCallBack<String>() {
                            @Override
                            public void onFailure(HttpException e, String s) {
                                Message msg = new Message();
                                Bundle data = new Bundle();
                                msg.setData(data);
                                data.putString("message", "网络错误，请重试或下拉刷新");
                                if (isrefresh) {
                                    msg.what = REFRESH_ORGTREE_FAIL;
                                    mHandler.sendMessage(msg);
                                } else {
                                    msg.what = GET_ORGTREE_FROM_WEB_FAIL;
                                    mHandler.sendMessage(msg);
                                }

                            }

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                try {
                                    if (!new JSONObject(responseInfo.result).getBoolean("success")) {
                                        Message msg = new Message();
                                        Bundle data = new Bundle();
                                        msg.setData(data);
                                        data.putString("message", new JSONObject(responseInfo.result).getString("exceptionMessage"));
                                        if (isrefresh) {
                                            msg.what = REFRESH_ORGTREE_FAIL;
                                            mHandler.sendMessage(msg);
                                        } else {
                                            msg.what = GET_ORGTREE_FROM_WEB_FAIL;
                                            mHandler.sendMessage(msg);
                                        }
                                    } else {
                                        result = responseInfo.result;
                                        if (isrefresh) {
                                            mHandler.sendEmptyMessage(REFRESH_ORGTREE_SUCCESS);
                                        } else {
                                            mHandler.sendEmptyMessage(GET_ORGTREE_FROM_WEB_SUCCESS);
                                        }


                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Message msg = new Message();
                                    Bundle data = new Bundle();
                                    msg.setData(data);
                                    data.putString("message", e.getMessage());
                                    if (isrefresh) {
                                        msg.what = REFRESH_ORGTREE_FAIL;
                                        mHandler.sendMessage(msg);
                                    } else {
                                        msg.what = GET_ORGTREE_FROM_WEB_FAIL;
                                        mHandler.sendMessage(msg);
                                    }
                                }

                            }
                        });

            }

            ;
        }.start();
    }


    /**
     * Expands every group the adapter reports.
     */
    private void expandGroup() {
        int count = mAdapter.getGroupCount();

        if (count > 0) {
            for (int i = 0; i < count; i++) {
                exListView.expandGroup(i);
            }
        }


    }

    /**
     * Collapses every group the adapter reports. With no groups it does nothing.
     */
    private void collapseGroup() {

        int count = mAdapter.getGroupCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                exListView.collapseGroup(i);
            }
        }

    }

    /**
     * Runs on a worker thread and replaces this customer's stored departments, deleting its stored
     * contacters first. It then writes a preference flag keyed by the employee id followed by
     * "iscolleaguedateexist".
     */
    private void doSaveDepartments() {
        new Thread() {
            public void run() {
                try {
                    DBUtil.deleteDepartmentsByCustomerId(GECUtil.getCustomerId());
                    DBUtil.deleteContactersByCustomerId(GECUtil.getCustomerId());
                    for (int i = 0; i < level1Departments.size(); i++) {
                        DBUtil.saveOrUpdateDepartment(level1Departments.get(i));
                    }
                    if (otherDepartments != null && otherDepartments.size() != 0) {
                        for (int i = 0; i < otherDepartments.size(); i++) {
                            DBUtil.saveOrUpdateDepartment(otherDepartments.get(i));
                        }
                    }
                    SharedPreferences sp = mContext.getSharedPreferences("others", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean(new StringBuilder().append(GECUtil.getEmployeeId()).append
                            ("iscolleaguedateexist").toString(), true);
                    // commit writes synchronously, which is acceptable here because this runs off
                    // the UI thread.
                    editor.commit();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Expects a JSON array of nodes with id, text and optional children, and puts the synthetic
     * ungrouped department at index 0. For example, a tree with three top nodes yields four
     * groups. Nested nodes go to otherDepartments through parseChildrenDepartment.
     */
    private void doParseDepartment(String arrayDepartment) throws JSONException {
        JSONArray jsonArray = new JSONArray(arrayDepartment);
        int l = jsonArray.length();
        level1Departments = new ArrayList<>();
        otherDepartments = null;
        Department departNoGroup = new Department();
        departNoGroup.setId("Department_NoGroup" + GECUtil.getCustomerId());
        departNoGroup.setName("未分组");
        departNoGroup.setIslevel1(true);
        departNoGroup.setCustomerId(GECUtil.getCustomerId());
        level1Departments.add(departNoGroup);
        for (int i = 0; i < l; i++) {
            JSONObject departmentJson = jsonArray.getJSONObject(i);
            Department department = new Department();
            department.setId(departmentJson.getString("id"));
            department.setName(departmentJson.getString("text"));
            department.setIslevel1(true);
            department.setCustomerId(GECUtil.getCustomerId());
            if (departmentJson.has("children")) {
                departmentJson.getString("children");
                department.setArrayAsChildrenId(parseChildrenDepartment(departmentJson
                        .getString("id"), departmentJson.getString("children")));
            }
            level1Departments.add(department);
        }
    }

    /**
     * Walks one children array recursively and returns only the direct child ids to the caller.
     * Every descendant is recorded in otherDepartments with its parent id, and because the
     * recursion runs before the add, a department's descendants are listed before the department
     * itself.
     */
    private String[] parseChildrenDepartment(String parentId, String departments) throws JSONException {

        JSONArray jsonArray = new JSONArray(departments);
        int l = jsonArray.length();
        String[] childrens = new String[l];
        for (int i = 0; i < l; i++) {
            JSONObject childrenJson = jsonArray.getJSONObject(i);
            Department department = new Department();
            childrens[i] = childrenJson.getString("id");
            department.setId(childrenJson.getString("id"));
            department.setName(childrenJson.getString("text"));
            department.setParentId(parentId);
            department.setIslevel1(false);
            department.setCustomerId(GECUtil.getCustomerId());
            if (childrenJson.has("children")) {
                department.setArrayAsChildrenId(parseChildrenDepartment
                        (childrenJson.getString("id"), childrenJson.getString("children")));
            }
            // otherDepartments is only created here (doParseDepartment clears it), so a tree with
            // no nested departments leaves it null.
            if (otherDepartments == null) {
                otherDepartments = new ArrayList<>();
            }
            otherDepartments.add(department);
        }
        return childrens;

    }

    /**
     * Builds a new contacters list from one page. Every entry is filed under the top-level
     * department at curGroupPosition, whatever its organization field says.
     */
    private void doParseContacter(String contacters) throws JSONException {
        JSONArray jsonArray = new JSONArray(contacters);
        int l = jsonArray.length();
        this.contacters = new ArrayList<>();

        for (int i = 0; i < l; i++) {
            Contacter contacter = new Contacter();
            JSONObject contacterJson = jsonArray.getJSONObject(i);
            contacter.setId(contacterJson.getString("employeeId"));
            // A deleted entry is removed from the database and skipped; the later entries in
            // this page are still parsed.
            if (contacterJson.getBoolean("isDeleted")) {
                deleteContacterFromDB(contacter);
                continue;
            }
            contacter.setCustomer(contacterJson.getString("customerId"));
            // A null organization becomes an empty string, which getDepartmentInfo maps to the
            // ungrouped department.
            String[] departmentInfo = getDepartmentInfo(contacterJson.isNull("organization") ? "" : contacterJson.getString
                    ("organization"));
            contacter.setDepartment(departmentInfo[0]);
            contacter.setDepartmentName(departmentInfo[1]);
            contacter.setName(contacterJson.getString("realName"));
            String position = contacterJson.getString("positionNameFromInput");
            // The server can send the text "null", so that value and empty text leave the job
            // unset.
            if (!TextUtils.isEmpty(position) && !position.equals("null")) {
                contacter.setJob(contacterJson.getString("positionNameFromInput"));
            }
            contacter.setHeadURI(contacterJson.getString("photoUrl"));
            contacter.setPhone(contacterJson.getString("mobilePhone"));
            contacter.setCustomerName(GECUtil.getCustomerName());
            contacter.setGlobalId(contacterJson.getString("globalId"));
            contacter.setInner(true);
            contacter.setLevel1Department(level1Departments.get(curGroupPosition).getId());
            this.contacters.add(contacter);
        }

    }

    /**
     * Returns an empty string when the key is absent or JSON null, or when its text is empty or
     * "null"; otherwise it returns the text.
     */
    private String getJsonString(JSONObject json, String key) throws JSONException {

        String result = "";
        if (json.isNull(key)) {
            return "";
        } else {
            result = json.getString(key);
            if (TextUtils.isEmpty(result) || result.equals("null")) {
                result = "";
                return result;
            }
            return result;

        }

    }

    /**
     * Removes one contacter, looked up by employee id, on its own worker thread. A contacter that
     * is not stored is ignored.
     */
    private void deleteContacterFromDB(final Contacter contacter) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Contacter contacterDB = DBUtil.queryContacterById(contacter.getId());
                    if (contacterDB != null) {
                        DBUtil.deleteContacter(contacterDB);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * New contacters are inserted as they are; stored ones keep their database record and take the
     * web fields copied below (the top-level department too, so a contacter first stored from the
     * project contacts is filed under its group), while globalId is not copied.
     */
    private void doSaveContacters() {
        new Thread() {
            @Override
            public void run() {

                try {
                    for (int i = 0; i < contacters.size(); i++) {
                        Contacter contacterWeb = contacters.get(i);
                        // The employee id was stored as the contacter id, so the lookup matches
                        // earlier saves of the same employee.
                        Contacter contacterDB = DBUtil.queryContacterById(contacterWeb.getId());
                        if (contacterDB == null) {
                            DBUtil.saveOrUpdateContacter(contacterWeb);
                        } else {
                            contacterDB.setCustomer(contacterWeb.getCustomer());
                            contacterDB.setDepartment(contacterWeb.getDepartment());
                            contacterDB.setDepartmentName(contacterWeb.getDepartmentName());
                            contacterDB.setName(contacterWeb.getName());
                            contacterDB.setJob(contacterWeb.getJob());
                            contacterDB.setHeadURI(contacterWeb.getHeadURI());
                            contacterDB.setPhone(contacterWeb.getPhone());
                            contacterDB.setCustomerName(contacterWeb.getCustomerName());
                            contacterDB.setInner(contacterWeb.isInner());
                            contacterDB.setLevel1Department(contacterWeb.getLevel1Department());
                            DBUtil.saveOrUpdateContacter(contacterDB);
                        }
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }

            }
        }.start();
    }

    /**
     * Returns the department id at index 0 and its name at index 1. Empty text or "null" maps to
     * the ungrouped department, which is put at index 0 of level1Departments when not already
     * there. Otherwise the text is parsed as an object holding organizationId and
     * organizationName.
     */
    private String[] getDepartmentInfo(String departmentJooString) throws JSONException {
        String[] result = new String[2];
        if (TextUtils.isEmpty(departmentJooString) || departmentJooString.equals("null")) {
            Department departNoGroup = new Department();
            departNoGroup.setId("Department_NoGroup" + GECUtil.getCustomerId());
            departNoGroup.setName("未分组");
            departNoGroup.setIslevel1(true);
            departNoGroup.setCustomerId(GECUtil.getCustomerId());
            // An empty list gets the entry here, and the check below then finds it, so it is not
            // added twice.
            if (level1Departments.size() == 0) {
                level1Departments.add(departNoGroup);
            }
            if (!level1Departments.get(0).getId().equals("Department_NoGroup" + GECUtil.getCustomerId())) {
                level1Departments.add(0, departNoGroup);
            }
            result[0] = departNoGroup.getId();
            result[1] = departNoGroup.getName();
        } else {
            JSONObject departmentJson = new JSONObject(departmentJooString);
            result[0] = departmentJson.getString("organizationId");
            result[1] = departmentJson.getString("organizationName");
        }
        return result;

    }

    /**
     * Reads positionName from a JSON object in text form, returning an empty string for empty text
     * or "null".
     */
    private String getPositionName(String positionJooString) throws JSONException {
        String result = "";
        if (TextUtils.isEmpty(positionJooString) || positionJooString.equals("null")) {
            return result;
        } else {
            JSONObject positionJson = new JSONObject(positionJooString);
            result = positionJson.getString("positionName");
            return result;
        }
    }


    /**
     * Groups the flat contacters list under each top-level department. A contacter matches when
     * its department is that department or any department below it, and each match is tagged with
     * the top-level id.
     */
    private void doGenerateLevel1Contacters() {

        lelel1Contacters = new ArrayList<>();
        for (int i = 0; i < level1Departments.size(); i++) {
            ArrayList<Contacter> list = new ArrayList<>();
            String level1DepartmentId = level1Departments.get(i).getId();

            for (int j = 0; j < contacters.size(); j++) {
                if (contacters.get(j).getDepartment().equals(level1DepartmentId) ||
                        ifContacterInDepartment(contacters.get(j), level1Departments.get(i))) {
                    contacters.get(j).setLevel1Department(level1DepartmentId);
                    list.add(contacters.get(j));
                }
            }


            lelel1Contacters.add(list);
        }


    }

    /**
     * Depth-first search through children ids, resolving each id in otherDepartments. It returns
     * true on the first child id equal to the contacter's department or on a match deeper down.
     */
    private boolean ifContacterInDepartment(Contacter contacter, Department level1Department) {
        if (level1Department.getChildrenId() != null) {
            String[] childrens = level1Department.getChildrenIdAsArray();
            for (int i = 0; i < childrens.length; i++) {
                if (contacter.getDepartment().equals(childrens[i])) {
                    return true;
                }
                Department child = getDepartmentById(childrens[i]);
                if (ifContacterInDepartment(contacter, child)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Linear search of otherDepartments by id. It returns null when no entry matches.
     */
    private Department getDepartmentById(String Id) {
        for (int i = 0; i < otherDepartments.size(); i++) {
            if (Id.equals(otherDepartments.get(i).getId())) {
                return otherDepartments.get(i);
            }
        }
        return null;
    }


    /**
     * Refresh re-fetches the whole tree. With no network it shows a toast and sends the
     * refresh-failure code so the handler still ends the pull animation.
     */
    public class ColleagueRefreshListener implements PullToRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
            if (GECUtil.isNetworkAvailable(mContext)) {
                isrefresh = true;
                doGetOrgTreeFromWeb();
            } else {
                Toast.makeText(mContext, "您的网络有问题，刷新失败", Toast.LENGTH_SHORT).show();
                mHandler.sendEmptyMessage(REFRESH_ORGTREE_FAIL);
            }
        }

        /**
         * Left empty; more contacters are loaded by the scroll listener instead.
         */
        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        }
    }

}
