/*
 * Shows a notification's title and content from the "title" and "content" extras, and cancels the
 * notification with id 2 when it opens. The back ripple is the only view given a click listener,
 * and clicking it finishes the screen.
 */
package com.gardevik.gtxl.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.gardevik.gtxl.R;
import com.gardevik.gtxl.util.GECUtil;

public class SimpleNotificationActivity extends BaseActivity implements View.OnClickListener {
	private RippleView mRippleBack;
	private TextView mTvTitle, mTvContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GECUtil.setStatusBar(this);
		setContentView(R.layout.activity_simple_notification);
		mRippleBack = (RippleView) findViewById(R.id.ripple_simple_notify_back);
		mTvTitle = (TextView) findViewById(R.id.tv_simple_notify_title);
		mTvContent = (TextView) findViewById(R.id.tv_simple_notify_content);
		mRippleBack.setOnClickListener(this);
		mTvTitle.setText(getIntent().getStringExtra("title"));
		mTvContent.setText(getIntent().getStringExtra("content"));
		
		// 从notification进来则取消该notification
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The cancel runs on every open, whether or not the screen was reached from a
		// notification. It affects only a notification posted with id 2.
		notificationManager.cancel(2);
	}

	@Override
	public void onClick(View v) {
		// Only the back ripple registers this listener, so any click here means back.
		finish();
	}
}
