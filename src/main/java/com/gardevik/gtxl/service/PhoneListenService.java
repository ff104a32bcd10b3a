package com.gardevik.gtxl.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;

import com.gardevik.gtxl.model.Contacter;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.widget.DesktopLayout;

import java.sql.SQLException;

/**
 * Listens to the phone's call state. While the "show while dialling" setting
 * (GECUtil.getShowCall) is on, an incoming call from a stored contact shows that contact's name
 * and job in a DesktopLayout above other windows; it is removed when the call ends.
 */
public class PhoneListenService extends Service {

	private WindowManager mWindowManager;
	private TelephonyManager mTelephonyManager;
	private DesktopLayout mDesktopLayout;

	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				showCaller(incomingNumber);
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				removeCaller();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		DBUtil.init(getApplicationContext());
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		removeCaller();
		super.onDestroy();
	}

	private void showCaller(String phone) {
		if (TextUtils.isEmpty(phone) || !GECUtil.getShowCall(this)) {
			return;
		}
		Contacter contacter;
		try {
			contacter = DBUtil.getContacterByPhone(phone);
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
		if (contacter == null) {
			return;
		}
		removeCaller();
		mDesktopLayout = new DesktopLayout(this);
		String text = contacter.getName();
		if (!TextUtils.isEmpty(contacter.getJob())) {
			text += "  " + contacter.getJob();
		}
		mDesktopLayout.setFont(text, 18);

		int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_PHONE;
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
				type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP;
		mWindowManager.addView(mDesktopLayout, params);
	}

	private void removeCaller() {
		if (mDesktopLayout != null) {
			mWindowManager.removeView(mDesktopLayout);
			mDesktopLayout = null;
		}
	}
}
