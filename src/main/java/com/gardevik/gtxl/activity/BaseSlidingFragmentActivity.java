/*
 * Base for screens with a sliding menu. onCreate caches the support FragmentManager and the
 * SlidingMenu for subclasses. One loading dialog is created on first request and then reused. The
 * activity joins the ActivityUtil list on resume and leaves it on destroy.
 */
package com.gardevik.gtxl.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.gardevik.gtxl.model.User;
import com.gardevik.gtxl.util.ActivityUtil;
import com.gardevik.widget.LoadingDialog;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * 滑动基类
 * 
 */
public class BaseSlidingFragmentActivity extends SlidingFragmentActivity {

	private User mUser;

	protected FragmentManager fragmentManager;
	protected SlidingMenu slideMenu;
	protected LoadingDialog mLoadDialog;
	
	public LoadingDialog getLoadDialog(String hint) {
		// Created once and made non-cancelable by Back or outside touch; later calls only change
		// its text, so callers must call dissLoadDialog to close it.
		if (mLoadDialog == null) {
			mLoadDialog = new LoadingDialog(this);
			mLoadDialog.setCanceledOnTouchOutside(false);
			mLoadDialog.setCancelable(false);
		}
		mLoadDialog.setContent(hint);
		return mLoadDialog;
	}
	
	public void dissLoadDialog() {
		if (mLoadDialog != null) {
			mLoadDialog.dismiss();
		}
	}

	// 设置用户信息
	public void setUser(User user) {
		mUser = user;
	}

	// 得到用户信息
	public User getUser_2() {
		return mUser;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentManager = this.getSupportFragmentManager();

		slideMenu = this.getSlidingMenu();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityUtil.getActivityUtil().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		ActivityUtil.getActivityUtil().removeActivity(this);
		super.onDestroy();
	}
}
