/*
 * Shows the locally stored notifications as a list. They are loaded from the database on a
 * background thread, and the result goes to the main thread through mHandler, which fills the
 * adapter and dismisses the progress dialog. While the screen is in the foreground, a receiver
 * registered in onResume and removed in onPause listens for the NOITIFYBROADCAST action and
 * reloads the list. Tapping a row sets its counter to zero and opens NotificationDetailActivity
 * for that sender. The system notification with id 1 is cancelled on creation and again on every
 * broadcast.
 */
package com.gardevik.gtxl.activity;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.gardevik.gtxl.R;
import com.gardevik.gtxl.adaper.NotifyListAdapter;
import com.gardevik.gtxl.model.SimpleNotify;
import com.gardevik.gtxl.util.GECUtil;

import java.sql.SQLException;
import java.util.ArrayList;

public class NotifyListActivity extends BaseActivity implements View.OnClickListener {

	ListView mListview;

	NotifyListAdapter mAdapter;
	/** 返回 */
	RippleView mRippleBack;

	/**
	 * Assigned by the loader thread and read by mHandler only after the success message, so the
	 * adapter receives the list the thread just stored.
	 */
	private ArrayList<SimpleNotify> simpleNotifyList;

	private ProgressDialog dialog;

	/** 注册与反注册标识 */
	public static final String NOITIFYBROADCAST = "gldNotificationBroadCast";

	private NotifyListNotifyReciever mNotificationReciever;

	private static final int GET_NOTIFY_FROM_DB_SUCCESS = 0;
	private static final int GET_NOTIFY_FROM_DB_FAIL = 1;

	/**
	 * Runs on the thread that created the activity, so the adapter and dialog are touched only on
	 * the UI thread; the loader thread only posts what codes 0 or 1.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case GET_NOTIFY_FROM_DB_SUCCESS:

				mAdapter.setData(simpleNotifyList);
				mAdapter.notifyDataSetChanged();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			case GET_NOTIFY_FROM_DB_FAIL:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(NotifyListActivity.this, "获取本地数据失败", Toast.LENGTH_SHORT)
				.show();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GECUtil.setStatusBar(this);
		setContentView(R.layout.activity_notifylist);

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the status-bar notification posted with id 1 as soon as the list opens.
		manager.cancel(1);

		mListview = (ListView) findViewById(R.id.listview_notifylist);

		mAdapter = new NotifyListAdapter();
		mAdapter.setContext(this);
		mAdapter.getData();

		mListview.setAdapter(mAdapter);

		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				SimpleNotify simpleNotify = (SimpleNotify) mAdapter
						.getItem(position);
				// Sets the row's count to zero and redraws the list before starting the detail
				// screen.
				simpleNotify.setNumber(0);
				mAdapter.notifyDataSetChanged();

				Intent intent = new Intent(NotifyListActivity.this,
						NotificationDetailActivity.class);
				// The detail screen receives only the sender id, under the "senderId" key.
				intent.putExtra("senderId", simpleNotify.getSenderId());
				startActivity(intent);
			}
		});
		mRippleBack = (RippleView) findViewById(R.id.ripple_notifylist_back);
		mRippleBack.setOnClickListener(this);

		dogetNotifyFromDB();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ripple_notifylist_back:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Shows or keeps the progress dialog, then queries GECUtil off the main thread; the result
	 * comes back as a message because views may only change on the UI thread.
	 */
	private void dogetNotifyFromDB() {
		// A broadcast during a load keeps the dialog already shown, so the field always holds the
		// one dialog on screen.
		if (dialog == null || !dialog.isShowing()) {
			dialog = ProgressDialog.show(NotifyListActivity.this, "请稍后", "消息加载中。。。");
		}
		new Thread() {

			public void run() {

				try {
					// 从数据库--消息列表-中
					simpleNotifyList = GECUtil
							.dogetNotifyFromDB(getApplicationContext());

					// 发送空消息通知主线程刷新
					mHandler.sendEmptyMessage(GET_NOTIFY_FROM_DB_SUCCESS);
				} catch (SQLException e) {
					// Only SQLException is caught; the fail message dismisses the dialog and shows
					// a toast, and the adapter keeps its previous data.
					mHandler.sendEmptyMessage(GET_NOTIFY_FROM_DB_FAIL);
					e.printStackTrace();
				}

			}
		}.start();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause pairs each register with one unregister,
		// so reloads happen only while the screen is visible; each resume creates a new receiver
		// that replaces the field.
		doRegisterNotificationReciever();
	}

	@Override
	protected void onPause() {
		super.onPause();
		doUnRegisterNotificationReciever();
	}

	/** 注册广播接收器 */
	private void doRegisterNotificationReciever() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NOITIFYBROADCAST);
		mNotificationReciever = new NotifyListNotifyReciever();
		registerReceiver(mNotificationReciever, intentFilter);
	}

	/** 反注册广播接收器 */
	private void doUnRegisterNotificationReciever() {
		unregisterReceiver(mNotificationReciever);
	}

	public class NotifyListNotifyReciever extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Reloads the list and clears notification id 1 again.
			dogetNotifyFromDB();
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(1);

		}

	}

}
