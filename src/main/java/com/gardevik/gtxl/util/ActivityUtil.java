package com.gardevik.gtxl.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activities that are currently running (added in onResume, removed in onPause), so
 * that logging out or a forced update can close them all at once.
 */
public class ActivityUtil {

	private static ActivityUtil mActivityUtil;

	private List<Activity> mActivities = new ArrayList<Activity>();

	private ActivityUtil() {
	}

	public static synchronized ActivityUtil getActivityUtil() {
		if (mActivityUtil == null) {
			mActivityUtil = new ActivityUtil();
		}
		return mActivityUtil;
	}

	/**
	 * 添加Activity
	 */
	public void addActivity(Activity activity) {
		if (!mActivities.contains(activity)) {
			mActivities.add(activity);
		}
	}

	/**
	 * 移除Activity
	 */
	public void removeActivity(Activity activity) {
		mActivities.remove(activity);
	}

	/**
	 * 关闭所有Activity
	 */
	public void clearAllActivity() {
		// A copy is walked, because finishing may call back into removeActivity.
		List<Activity> activities = new ArrayList<Activity>(mActivities);
		mActivities.clear();
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
