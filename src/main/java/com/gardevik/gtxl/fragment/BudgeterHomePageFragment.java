/*
 * Home page that lists notifications read from the local database and has buttons for the slide
 * menu, a scanner, contacts and scrolling to more messages. Each onResume starts a worker thread
 * that loads the list behind a progress dialog, and the result comes back through mHandler on the
 * main thread, which fills NotifyListAdapter. onResume also registers a broadcast receiver whose
 * broadcasts run the same reload, and onPause unregisters it. The receiver uses mContext when
 * setContext was called, else the activity's application context, and the slide button goes
 * through the activity given to setAcitvity.
 */
package com.gardevik.gtxl.fragment;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.gardevik.gtxl.R;
import com.gardevik.gtxl.activity.ContacterActivity;
import com.gardevik.gtxl.activity.FragmentMainActivity;
import com.gardevik.gtxl.activity.NotificationDetailActivity;
import com.gardevik.gtxl.adaper.NotifyListAdapter;
import com.gardevik.gtxl.model.SimpleNotify;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;

public class BudgeterHomePageFragment extends BaseFragment implements View.OnClickListener {

    private ImageButton imageButtonScan;
    private ImageButton imageButtonContacter;
    private ImageView imageViewSlide;
    private FragmentMainActivity mActivity;

    // 更多消息
    private ImageButton mGetMore;
    private ListView mListView;
    private Context mContext;
    private NotifyListAdapter mAdapter;
    private BudgeterHomePageNotificationReciever mNotificationReciever;
    /**
     * Keeps register and unregister paired, so a second onResume without an onPause in between
     * does not register again.
     */
    private boolean isReceiverRegisted = false;
    /**
     * Action a sender must broadcast for this page to reload its list while it is resumed.
     */
    public static final String NOITIFYBROADCAST = "gldNotificationBroadCast";
    /**
     * Sent with the scan intent; because the activity starts it, the result arrives in the host
     * activity's onActivityResult, not in this fragment.
     */
    public static final int REQUEST_CODE = 0x69;

    private ProgressDialog dialog;
    /**
     * Written by the loader thread and read by mHandler only after the message posted behind that
     * write arrives.
     */
    private ArrayList<SimpleNotify> simpleNotifyList;
    private static final int GET_NOTIFY_FROM_DB_SUCCESS = 0;
    private static final int GET_NOTIFY_FROM_DB_FAIL = 1;
    private ImageView redIcon;
    private RelativeLayout mRippleSlide;
    private RippleView mRippleGetMore;

    /**
     * Runs on the main thread and applies results posted by the database thread in
     * dogetNotifyFromDB. A result that comes after the page was left is ignored.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case GET_NOTIFY_FROM_DB_SUCCESS:
                    mAdapter.setData(simpleNotifyList);
                    mAdapter.notifyDataSetChanged();
                    // 若加载完成就关闭进度条
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    break;
                case GET_NOTIFY_FROM_DB_FAIL:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(getActivity(), "获取本地数据失败", Toast.LENGTH_SHORT)
                            .show();
                    break;
                default:
                    break;
            }

        }

        ;
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_budgeterhomepage, container, false);
        imageButtonScan = (ImageButton) view.findViewById(R.id.imagebutton_scan);
        imageButtonContacter = (ImageButton) view.findViewById(R.id.imagebutton_contacter);
        imageViewSlide = (ImageView) view.findViewById(R.id.imageview_slide);
        mRippleGetMore = (RippleView) view.findViewById(R.id.ripple_getmore);
        mGetMore = (ImageButton) view.findViewById(R.id.imagebutton_getmore);
        redIcon = (ImageView) view.findViewById(R.id.budgeter_icon_redpoint);
        mRippleSlide = (RelativeLayout) view.findViewById(R.id.ripple_imageview_slide);
        mRippleSlide.setOnClickListener(this);
        // The red dot shows when either update check reports true; setHasUpdate can change it
        // later.
        if (GECUtil.ifNeedUpdate(getActivity()) || GECUtil.ifNeedUpdateFromVip(getActivity())) {
            redIcon.setVisibility(View.VISIBLE);
        } else {
            redIcon.setVisibility(View.GONE);
        }
        mRippleGetMore.setOnClickListener(this);
        imageViewSlide.setOnClickListener(this);
        imageButtonScan.setOnClickListener(this);
        imageButtonContacter.setOnClickListener(this);
        mGetMore.setOnClickListener(this);
        mAdapter = new NotifyListAdapter();
        mAdapter.setContext(getActivity());
        mAdapter.getData();

        mListView = (ListView) view.findViewById(R.id.listview_notifies);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: 8 rows with 5 visible and the first at 0 shows the button; once
                // firstVisibleItem is 1 it hides; with 4 rows all visible it stays hidden. The
                // first setVisibility is always replaced by the inner check.
                if (totalItemCount > visibleItemCount) {
                    mGetMore.setVisibility(View.VISIBLE);
                    if (firstVisibleItem > 0)
                        mGetMore.setVisibility(View.GONE);
                    else
                        mGetMore.setVisibility(View.VISIBLE);
                } else {
                    mGetMore.setVisibility(View.GONE);
                }
            }
        });
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MobclickAgent.onEvent(getActivity(), GECConfig.vv_worker_Click_NotifyItem);
                // Sets the tapped item's number to 0 and redraws the list before opening the
                // detail screen for its senderId.
                SimpleNotify notify = (SimpleNotify) mAdapter.getItem(position);
                notify.setNumber(0);
                mAdapter.notifyDataSetChanged();
                Intent intent = new Intent(getActivity(), NotificationDetailActivity.class);
                intent.putExtra("senderId", notify.getSenderId());

                startActivity(intent);
            }
        });

        return view;

    }

    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the page, then listens for broadcasts only while visible.
        dogetNotifyFromDB();
        doRegisterNotificationReciever();
    }

    @Override
    public void onPause() {
        super.onPause();
        doUnRegisterNotificationReciever();
        // onResume loads again with a new dialog.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Picks mContext when set, otherwise the activity's application context; unregistering makes
     * the same choice, so both reach the same context only if mContext is not changed in between.
     */
    private void doRegisterNotificationReciever() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOITIFYBROADCAST);

        mNotificationReciever = new BudgeterHomePageNotificationReciever();
        if (mContext != null) {
            if (!isReceiverRegisted) {
                mContext.registerReceiver(mNotificationReciever, intentFilter);
                isReceiverRegisted = true;
            }
        } else {
            if (getActivity().getApplicationContext() != null) {
                if (!isReceiverRegisted) {
                    getActivity().getApplicationContext().registerReceiver(mNotificationReciever,
                            intentFilter);
                    isReceiverRegisted = true;
                }
            } else {
                // With no application context nothing is registered and the flag stays false, so
                // onPause skips unregistering.
                isReceiverRegisted = false;
            }
        }
    }

    private void doUnRegisterNotificationReciever() {
        if (isReceiverRegisted) {
            if (mContext != null) {
                mContext.unregisterReceiver(mNotificationReciever);
                isReceiverRegisted = false;
            } else {
                if (getActivity().getApplicationContext() != null) {
                    getActivity().getApplicationContext().unregisterReceiver(mNotificationReciever);
                    isReceiverRegisted = false;
                }
            }
        }
    }

    /**
     * Registered only from onResume until onPause. Each broadcast cancels the status-bar
     * notification with id 1 through NotificationManager and reloads the list, which also replaces
     * any open progress dialog.
     */
    public class BudgeterHomePageNotificationReciever extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Context source = mContext != null ? mContext : context;
            NotificationManager mNotificationManager = (NotificationManager) source.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(1);
            dogetNotifyFromDB();
        }
    }

    /**
     * Does nothing before onCreateView has found redIcon; after that it overrides the update check
     * made there.
     */
    public void setHasUpdate(boolean hasUpdate) {
        if (redIcon != null) {
            if (hasUpdate) {
                redIcon.setVisibility(View.VISIBLE);

            } else {
                redIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from onResume and from the receiver, which is registered only until onPause. Any open
     * dialog is dismissed first, so a broadcast arriving during a load still leaves a single
     * dialog on screen. The loaded list reaches the UI only through mHandler.
     */
    private void dogetNotifyFromDB() {
        // 显示进度圈
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = ProgressDialog.show(getActivity(), "请稍后", "消息加载中。。。");
        // Taken here, since the page may be left before the thread runs.
        final Context context = getActivity().getApplicationContext();
        // 开线程从数据库中读取消息列表
        new Thread() {
            public void run() {
                try {
                    // Only an SQLException is turned into the fail message, which dismisses the
                    // dialog and shows a toast.
                    simpleNotifyList = GECUtil.dogetNotifyFromDB(context);
                    mHandler.sendEmptyMessage(GET_NOTIFY_FROM_DB_SUCCESS);
                } catch (SQLException e) {
                    mHandler.sendEmptyMessage(GET_NOTIFY_FROM_DB_FAIL);
                    e.printStackTrace();
                }

            }

            ;
        }.start();
    }

    public void setAcitvity(FragmentMainActivity activity) {
        this.mActivity = activity;
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        // The slide image and its wrapper share one case, so either opens the menu through
        // mActivity.
        switch (v.getId()) {
            case R.id.ripple_imageview_slide:
            case R.id.imageview_slide:
                MobclickAgent.onEvent(mContext, GECConfig.vv_click_Slide);
                mActivity.slideMenu();
                break;
            case R.id.imagebutton_scan:
                // Implicit intent: it goes to whichever app handles this action with the default
                // category.
                Intent intent = new Intent("com.google.zxing.client.android.GXLSCAN");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                MobclickAgent.onEvent(getActivity(), GECConfig.vv_worker_Click_ScanIcon);
                getActivity().startActivityForResult(intent, REQUEST_CODE);
                break;
            case R.id.imagebutton_contacter:
                Intent intent2 = new Intent(getActivity().getApplicationContext(), ContacterActivity.class);
                MobclickAgent.onEvent(getActivity(), GECConfig.vv_worker_Click_ContactIcon);
                getActivity().startActivity(intent2);
                break;
            case R.id.imagebutton_getmore:
            case R.id.ripple_getmore:
                // Scrolls so row 2 sits at the top over 300 ms; firstVisibleItem then passes 0, so
                // onScroll hides the button.
                mListView.smoothScrollToPositionFromTop(2, 0, 300);
            default:
                break;
        }
    }
}
