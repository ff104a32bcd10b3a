package com.gardevik.gtxl.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.andexert.library.RippleView;
import com.gardevik.gtxl.R;
import com.gardevik.gtxl.fragment.CheckItemFragment;
import com.gardevik.gtxl.model.Task;
import com.gardevik.gtxl.util.GECUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * Hosts a CheckItemFragment for the task passed in the "task" extra.
 */
public class CheckTaskActivity extends FragmentActivity implements View.OnClickListener {

	private Task mTask;
	RippleView mRippleBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 标志位，设置沉浸式布局--------------------------------
		GECUtil.setStatusBar(this);
		// 设置沉浸式布局end--------------------------------

		setContentView(R.layout.activity_check_task);
		mRippleBack = (RippleView) findViewById(R.id.ripple_checktask_back);
		mRippleBack.setOnClickListener(this);

		mTask = (Task) getIntent().getSerializableExtra("task");
		
		CheckItemFragment fragment = new CheckItemFragment();
		fragment.setTask(mTask);
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		
		// Replaces the list a recreated activity restores without its task.
		transaction.replace(R.id.frame_content, fragment);
		
		// Allowing state loss keeps the commit from throwing if state was already saved; committed
		// at once, so the restored list is gone before its view is built.
		transaction.commitNowAllowingStateLoss();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ripple_checktask_back:
			finish();
			break;

		default:
			break;
		}

	}

}
