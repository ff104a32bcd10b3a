package com.gardevik.gtxl.activity;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Toast;

import com.gardevik.gtxl.util.ActivityUtil;

/**
 * Base of the entry screens (splash, auto login, login, SMS login, scan login): the back key
 * leaves only when pressed twice within two seconds; the first press shows a hint.
 */
public class BackListenActivity extends BaseActivity {

	private static final long EXIT_INTERVAL = 2000;

	/** Time of the last back press that showed the hint. */
	private long mLastBackTime = -EXIT_INTERVAL;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			long now = SystemClock.uptimeMillis();
			if (now - mLastBackTime > EXIT_INTERVAL) {
				mLastBackTime = now;
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			} else {
				ActivityUtil.getActivityUtil().clearAllActivity();
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
