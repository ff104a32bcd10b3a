/*
 * Base activity that keeps the current user in a field, rebuilds it on create from the "userInfo"
 * preferences, and writes a given user back to the same file. On each resume and pause it reports
 * to MobclickAgent and adds or removes itself in the shared ActivityUtil list, so that list holds
 * only activities between resume and pause.
 */
package com.gardevik.gtxl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.gardevik.gtxl.model.User;
import com.gardevik.gtxl.util.ActivityUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 全局Activity基类
 * 
 */
public class BaseActivity extends Activity {

	/**
	 * 当前用户
	 */
	private User mUserInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (mUserInfo == null) {
			initUserInfor();
		}

	}

	/**
	 * 从内存中取用户信息
	 */
	private void initUserInfor() {
		SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);

		// 初始化属性
		String id = sp.getString("id", "");
		String name = sp.getString("username", "");
		String role = sp.getString("role", "");

		// A user is rebuilt only when id, username and role are all non-empty; otherwise mUserInfo
		// stays null and getUserInfo returns null. Only these three keys are read back, though
		// setUserInfo writes many more.
		if (id.equals("") || name.equals("") || role.equals("")) {
			// 证明内存中没有active user
		} else {
			mUserInfo = new User();
			mUserInfo.setId(id);
			mUserInfo.setUsername(name);
			mUserInfo.setRole(role);
		}
	}

	public User getUserInfo() {
		return mUserInfo;
	}

	/**
	 * 保存用户信息
	 */
	@SuppressLint("NewApi")
	public void setUserInfo(User user) {
		// The field is set first, then every property is written to "userInfo"; commit saves
		// synchronously, so the next onCreate of any subclass rebuilds the same id, username and
		// role.
		this.mUserInfo = user;
		// 存入内存
		SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		// 保存属性
		editor.putString("id", user.getId());
		editor.putString("username", user.getUsername());
		editor.putString("role", user.getRole());
		editor.putString("fullname", user.getFullname());
		editor.putString("email", user.getEmail());
		editor.putString("mobile", user.getMobile());
		editor.putString("globalId", user.getGlobalId());
		editor.putString("birthday", user.getBirthday());
		editor.putString("displayName", user.getDisplayName());
		editor.putString("strId", user.getStrId());
		editor.putBoolean("verified", user.isVerified());
		editor.putBoolean("emailVerified", user.isEmailVerified());
		editor.putBoolean("mobileVerified", user.isMobileVerified());
		editor.putBoolean("enterpriseUser", user.isEnterpriseUser());
		editor.putString("customerId", user.getCustomerId());
		editor.putString("customerName", user.getCustomerName());
		editor.putString("departmentId", user.getDepartmentId());
		editor.putString("departmentName", user.getDepartmentName());
		editor.putString("jobId", user.getJobId());
		editor.putString("jobName", user.getJobName());
		editor.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		ActivityUtil.getActivityUtil().addActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		ActivityUtil.getActivityUtil().removeActivity(this);
	}
}
