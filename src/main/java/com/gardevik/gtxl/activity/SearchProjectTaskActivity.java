/*
 * Searches the local database for projects or tasks as the user types; the "searchType" extra
 * picks which. Each text change shows a loading dialog, takes a new number from mSearchCount, and
 * runs DBUtil.searchProjects or DBUtil.searchTasks on a worker thread. The result goes to mHandler
 * on the main thread, which closes the dialog and gives the list to the mode's adapter only if it
 * belongs to the latest search. In task mode, tapping a row opens TaskDetailNewActivity with that
 * Task and closes this screen.
 */
package com.gardevik.gtxl.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.gardevik.gtxl.R;
import com.gardevik.gtxl.adaper.MyTasksListNewAdapter;
import com.gardevik.gtxl.adaper.NewProjectListAdapter;
import com.gardevik.gtxl.model.Project;
import com.gardevik.gtxl.model.Task;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.widget.LoadingDialog;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * 
 * @ClassName: SearchProjectTaskActivity
 * @Description: 搜索项目与任务
 * 
 */
public class SearchProjectTaskActivity extends BaseActivity {
    /**
     * These are the values expected in the "searchType" extra.
     */
    public static final int SEARCH_TASK = 1;
    public static final int SEARCH_PROJECT = 2;

    private EditText mEditTextWord;
    private RippleView mRippleCancel;
    private ListView mListView;

    private MyTasksListNewAdapter mTasksListNewAdapter;
    private NewProjectListAdapter mProjectListAdapter;
    /**
     * onCreate overwrites this. getIntExtra yields 0 when the extra is absent, which matches
     * neither constant, so each mode check takes its else branch.
     */
    private int mSearchType = SEARCH_PROJECT;

    /**
     * Only the list for the current mode is created, so the other one stays null.
     */
    private ArrayList<Task> mTasks;
    private ArrayList<Project> mProjects;
    /** Number of the latest search; mHandler shows only that search's result. */
    private int mSearchCount;

    private static final int SEARCH_SUCCESS = 1;
    private static final int SEARCH_FAIL = 2;

    /**
     * Created by the first search. mHandler calls dismiss on it without a null check, which relies
     * on showLoadingDialog having run first.
     */
    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GECUtil.setStatusBar(this);
        setContentView(R.layout.activity_search_project_task);
        mSearchType = getIntent().getIntExtra("searchType", 0);
        initViews();
    }

    private void initViews() {
        findViews();
    }

    private void findViews() {
        mEditTextWord = (EditText) findViewById(R.id.et_search);
        mRippleCancel = (RippleView) findViewById(R.id.ripple_cancel_search);
        mListView = (ListView) findViewById(R.id.content_list);
        String hintString = "输入项目/负责人/委托方";
        // The hint names the fields searched in each mode.
        if (mSearchType == SEARCH_TASK) {
            hintString = "输入任务内容/项目名/分配人";
        }
        mEditTextWord.setHint(hintString);
        mEditTextWord.setHintTextColor(Color.parseColor("#999999"));
        mEditTextWord.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change starts a search, including one that leaves the field empty. The
                // trimmed text goes to the DB unchanged.
                doSearchFromDB(mEditTextWord.getText().toString().trim());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mRippleCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each adapter starts on an empty list until the first result arrives.
        if (mSearchType == SEARCH_PROJECT) {
            mProjects = new ArrayList<Project>();
            mProjectListAdapter = new NewProjectListAdapter();
            mProjectListAdapter.setContext(this);
            mProjectListAdapter.setData(mProjects);

            mListView.setAdapter(mProjectListAdapter);
        } else {
            mTasks = new ArrayList<Task>();
            mTasksListNewAdapter = new MyTasksListNewAdapter();
            mTasksListNewAdapter.setContext(this);
            mTasksListNewAdapter.setData(mTasks);
            mTasksListNewAdapter.setIsChildMode(false);
            mListView.setAdapter(mTasksListNewAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(SearchProjectTaskActivity.this, TaskDetailNewActivity.class);
                    // The row's Task is read from the adapter and sent as the "task" extra.
                    intent.putExtra("task", (Task) mListView.getAdapter().getItem(position));
                    // This screen finishes before the detail opens, so pressing back from the
                    // detail skips the search.
                    finish();
                    startActivity(intent);
                }
            });
        }

    }

    private void showLoadingDialog() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this);
        }
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.setContent("正在搜索...");
        mLoadingDialog.show();
    }

    private void doSearchFromDB(final String text) {
        // A dialog is shown for every keystroke; each result message dismisses it.
        showLoadingDialog();
        // The number is taken on the main thread before the worker starts, so it follows typing
        // order.
        final int search = ++mSearchCount;

        new Thread() {
            @Override
            public void run() {
                try {
                    Object found;
                    if (mSearchType == SEARCH_PROJECT) {
                        // The list goes to mHandler with the search's number; the fields are only
                        // set there, on the main thread.
                        found = DBUtil.searchProjects(GECUtil.getEmployeeId(getApplicationContext()), text);
                    } else {
                        found = DBUtil.searchTasks(GECUtil.getEmployeeId(getApplicationContext()), text);
                    }

                    mHandler.obtainMessage(SEARCH_SUCCESS, search, 0, found).sendToTarget();
                } catch (SQLException e) {
                    e.printStackTrace();
                    // The failure message carries no search number. So a failing older search
                    // still shows the toast, and the list keeps its current data.
                    mHandler.sendEmptyMessage(SEARCH_FAIL);
                }
            }
        }.start();

    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEARCH_SUCCESS:
                    // The dialog is closed before the stale check. So an older result can close it
                    // while a newer search is still running.
                    mLoadingDialog.dismiss();
                    // An older search that finishes after a newer one is not shown.
                    if (msg.arg1 != mSearchCount) {
                        break;
                    }
                    if (mSearchType == SEARCH_PROJECT) {
                        // setData is needed because each search gives a new list object, so the
                        // adapter's old reference is stale.
                        mProjects = (ArrayList<Project>) msg.obj;
                        mProjectListAdapter.setData(mProjects);
                        mProjectListAdapter.notifyDataSetChanged();
                    } else {
                        // Task mode swaps in its new list the same way.
                        mTasks = (ArrayList<Task>) msg.obj;
                        mTasksListNewAdapter.setData(mTasks);
                        mTasksListNewAdapter.notifyDataSetChanged();
                    }
                    break;
                case SEARCH_FAIL:
                    mLoadingDialog.dismiss();
                    Toast.makeText(SearchProjectTaskActivity.this, "搜索失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

}
