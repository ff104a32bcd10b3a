/*
 * Splash screen shown at launch. It applies the status-bar style, hands the application context to
 * GECUtil and DBUtil, shows one of three background images and stores the screen metrics in the
 * "others" preferences. After one second it opens the guide pager on first run or the main screen
 * otherwise, then finishes itself. JPush is told of each resume and pause, and onDestroy drops the
 * pending delayed start.
 */
package com.gardevik.gtxl.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.gtxl.util.GECUtil;

public class AppStartActivity extends BackListenActivity {

	private LinearLayout mLayoutStart;
	/** Holds the delayed start of the next screen, which onDestroy cancels. */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 标志位，设置沉浸式布局--------------------------------
		GECUtil.setStatusBar(this);
		// 设置沉浸式布局end--------------------------------
		setContentView(R.layout.activity_app_start);

		mLayoutStart = (LinearLayout) findViewById(R.id.layout_start);
		// Done before showNextActivity posts its task, whose run later calls GECUtil.isFirstRun.
		GECUtil.setContext(getApplicationContext());
		DBUtil.init(getApplicationContext());

		// 随机展示屏幕的背景图片
		showPage();
		// 根据是否是第一次启动展示界面
		showNextActivity();
		saveScreenInfo();
	}

	private void saveScreenInfo() {
		// 获取屏幕分辨率
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		dm = getApplicationContext().getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		float density = dm.density;
		float xdpi = dm.xdpi;
		float ydpi = dm.ydpi;
		// Size, density and dpi go into the private "others" file; commit writes them
		// synchronously on the main thread before returning.
		SharedPreferences sp = getSharedPreferences("others", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("screenWidth", screenWidth);
		editor.putInt("screenHeight", screenHeight);
		editor.putFloat("density", density);
		editor.putFloat("xdpi", xdpi);
		editor.putFloat("ydpi", ydpi);
		editor.commit();
	}

	/**
	 * 设置每次展示界面，屏幕图片来自随机三张中的一张
	 */
	private void showPage() {
		// 3个页面，指定3张

		int[] pages = new int[] { R.drawable.page1, R.drawable.page2, R.drawable.page3 };

		if (mLayoutStart != null) {

			// 随机取一张图片的下标，越界时取第一张
			int random = GECUtil.getRandomInt(2);

			// Any index outside 0..2 falls back to 0, so pages[random] stays in bounds whatever
			// getRandomInt returns.
			if (random < 0 || random > 2) {
				random = 0;
			}

			mLayoutStart.setBackgroundDrawable(getResources().getDrawable(pages[random]));
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(getApplicationContext());
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		// A splash left within the delay opens no next screen.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * 显示下一个界面
	 */
	private void showNextActivity() {
		mHandler.postDelayed(new Runnable() {
			// 首次启动进入引导页，否则进入 MainActivity
			@Override
			public void run() {

				boolean isFirstRun = GECUtil.isFirstRun(AppStartActivity.this);

				Intent intent;
				if (isFirstRun) {
					intent = new Intent(AppStartActivity.this, ViewPagerActivity.class);
				} else {
					intent = new Intent(AppStartActivity.this, MainActivity.class);
				}
				startActivity(intent);
				// Finishing removes the splash from the back stack, so Back from the next screen
				// does not return to it.
				finish();
			}
		}, 1000);

	}

}
