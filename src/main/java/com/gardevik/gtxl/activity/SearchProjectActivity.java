/*
 * Shows the search layout but wires no views. On resume it reports to MobclickAgent and registers
 * with ActivityUtil, and it undoes both on pause.
 */
package com.gardevik.gtxl.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.util.ActivityUtil;
import com.umeng.analytics.MobclickAgent;

public class SearchProjectActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the layout that SearchContacterActivity also uses.
		setContentView(R.layout.activity_search_project);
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
