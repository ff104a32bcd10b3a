/*
 * Lists the notifications from one sender, whose id arrives as the "senderId" intent extra. A
 * worker thread reads that sender's relation rows in order, fetches the notification for each, and
 * posts a code to mHandler. On the main thread the handler binds both lists to the adapter and
 * closes the progress dialog. After a successful bind, each loaded relation is marked read in the
 * database on another thread.
 */
package com.gardevik.gtxl.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.andexert.library.RippleView;
import com.gardevik.gtxl.R;
import com.gardevik.gtxl.adaper.NotifyDetailAdapter;
import com.gardevik.gtxl.model.Notification;
import com.gardevik.gtxl.model.RelationshipUserNotification;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.gtxl.util.GECUtil;
import com.jingchen.pulltorefresh.pullableview.PullableListView;

import java.sql.SQLException;
import java.util.ArrayList;

public class NotificationDetailActivity extends BaseActivity implements
		View.OnClickListener {

	// 消息详情

	private ArrayList<RelationshipUserNotification> relationList;
	private ArrayList<Notification> notificationList;
	PullableListView mListView;
	private ImageView mImageViewBack;
	private RippleView mRippleBack;

	private static final int GET_DATA_FROM_DB_SUCCESS = 0;
	private static final int GET_DATA_FROM_DB_FAIL = 1;

	private String senderId;
	private ProgressDialog dialog;

	NotifyDetailAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GECUtil.setStatusBar(this);
		setContentView(R.layout.activity_notifydetaillist);

		mListView = (PullableListView) findViewById(R.id.listnotifydetails);
		mImageViewBack = (ImageView) findViewById(R.id.notifydetail_back);
		mRippleBack = (RippleView) findViewById(R.id.ripple_notifydetail_back);

		mImageViewBack.setOnClickListener(this);
		mRippleBack.setOnClickListener(this);

		adapter = new NotifyDetailAdapter(this);
		adapter.InitData();
		mListView.setAdapter(adapter);

		senderId = getIntent().getStringExtra("senderId");

		// Both pull directions are off, so the list is filled only by the single load below.
		mListView.setIsCanPullDown(false);
		mListView.setIscanPullUp(false);
		doGetNotificationsFromDBBySenderId(senderId);

	}

	// 根据senderId获取出来的消息列表
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_DATA_FROM_DB_SUCCESS:
				adapter.setData(notificationList);
				adapter.setRelationshipList(relationList);
				adapter.notifyDataSetChanged();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Marking read starts only after the adapter is bound, so this screen shows the
				// read state as it was loaded.
				doSetAllReaded();

				break;
			case GET_DATA_FROM_DB_FAIL:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			default:
				break;
			}
		};
	};

	// 根据消息发送者的Id获取消息的列表，存放到对应的列表中
	private void doGetNotificationsFromDBBySenderId(final String senderId) {

		// The dialog is shown on the main thread before the worker starts; both handler branches
		// dismiss it.
		dialog = ProgressDialog.show(this, "请稍后", "消息加载中。。。");

		new Thread() {
			public void run() {
				try {
					relationList = (ArrayList<RelationshipUserNotification>) DBUtil
							.queryOrderedRelationshipUserNotificationBySenderId(
									senderId, getApplicationContext());

					// A null relation list skips the notification queries but still posts success,
					// so the adapter receives whatever notificationList holds.
					if (relationList != null) {
						notificationList = new ArrayList<Notification>();

						for (int i = 0; i < relationList.size(); i++) {

							// One query per relation, in relation order, so index i of
							// notificationList matches index i of relationList for the adapter.
							Notification tempNotify = DBUtil
									.queryNotificationById(relationList.get(i)
											.getNotificationId());
							notificationList.add(tempNotify);
						}
					}
					mHandler.sendEmptyMessage(GET_DATA_FROM_DB_SUCCESS);
				} catch (SQLException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(GET_DATA_FROM_DB_FAIL);
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ripple_notifydetail_back:
		case R.id.notifydetail_back:
			finish();
			break;

		default:
			break;
		}
	}

	private void doSetAllReaded() {
		if (relationList != null && relationList.size() > 0) {

			new Thread() {
				public void run() {

					for (int i = 0; i < relationList.size(); i++) {
						try {

							// Each row is re-read by id and saved with read set. A missing row is
							// skipped, and a failing one is logged while the loop moves on.
							RelationshipUserNotification temModel = DBUtil
									.queryRelationshipUserNotificationById(relationList
											.get(i).getId());

							if (temModel != null) {

								temModel.setRead(true);
								DBUtil.saveOrUpdateRelationshipUserNotification(temModel);
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				};
			}.start();

		}
	}
}
