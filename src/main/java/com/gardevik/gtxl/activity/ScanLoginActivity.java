/*
 * Confirms a login for the token and code passed in the launching intent by posting them to the
 * code-login endpoint when the user taps confirm. A progress dialog stays up during the request;
 * each network callback posts a message to mHandler, which dismisses the dialog and finishes the
 * activity only on success. Close and cancel simply finish.
 */
package com.gardevik.gtxl.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

public class ScanLoginActivity extends BackListenActivity implements
		View.OnClickListener {
	TextView mTextViewClose;
	TextView mTextViewCancelLogin;
	Button mButtonLogin;
	String token;
	String code;

	/**
	 * Message codes for mHandler: success closes the screen, failure leaves it open for another
	 * try.
	 */
	private static final int SCAN_LOGIN_SUCCESS = 0;
	private static final int SCAN_LOGIN_FAIL = 1;
	private ProgressDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GECUtil.setStatusBar(this);
		setContentView(R.layout.activity_scan_login);

		mTextViewClose = (TextView) findViewById(R.id.scan_login_close);
		mTextViewCancelLogin = (TextView) findViewById(R.id.tv_cancel_login);
		mButtonLogin = (Button) findViewById(R.id.btn_confirm_login);
		mTextViewClose.setOnClickListener(this);
		mTextViewCancelLogin.setOnClickListener(this);
		mButtonLogin.setOnClickListener(this);

		token = getIntent().getStringExtra("token");
		code = getIntent().getStringExtra("code");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scan_login_close:
		case R.id.tv_cancel_login:
			finish();
			break;
		case R.id.btn_confirm_login:
			doScanLogin();
			break;
		}
	}

	private void doScanLogin() {
		HttpUtils httpUtils = GECUtil.getHttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("code", code);
		params.addBodyParameter("accessToken", token);
		GECUtil.addHttpAuthHeaders(getApplicationContext(), params);
		if (httpUtils == null) {
			httpUtils = GECUtil.getHttpUtils();
		}
		// Shown before the request is sent and kept in a field so mHandler can dismiss it later.
		dialog = ProgressDialog.show(this, "请稍后", "正在登录中。。。");
		httpUtils.configCurrentHttpCacheExpiry(0);
		// A 30-second limit, longer than the 5 seconds used on the SMS login screens.
		httpUtils.configTimeout(30 * 1000);
		httpUtils.configSoTimeout(30 * 1000);
		httpUtils.send(HttpRequest.HttpMethod.POST, GECConfig.host + GECConfig.codeLogin, //
				params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						// Failure shows no message; the dialog closes and confirm can be tapped
						// again.
						mHandler.sendEmptyMessage(SCAN_LOGIN_FAIL);
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						// Any HTTP success finishes the screen; the body is only logged and not
						// checked for a success flag.
						Log.e("WEB-LoginResult", response.result);
						mHandler.sendEmptyMessage(SCAN_LOGIN_SUCCESS);
					}
				});
		// The analytics event is counted when the request is sent, not when it succeeds, and split
		// by whether GECUtil.canViewProject returns true.
		if (GECUtil.canViewProject()) {
			MobclickAgent.onEvent(this, GECConfig.vv_leader_Scan_Login);// 扫码登录的领导的次数
		} else {
			MobclickAgent.onEvent(this, GECConfig.vv_worker_Scan_Login);// 扫码登录的员工的次数
		}
	}

	/**
	 * Created with no Looper argument, so it handles messages on the thread that built the
	 * activity.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SCAN_LOGIN_SUCCESS:
				 // The isShowing check keeps dismiss from being called on a dialog that is absent
				 // or already closed.
				 if(dialog != null && dialog.isShowing()){
					 dialog.dismiss();
				 }
				finish();
				break;
			case SCAN_LOGIN_FAIL:
				 if(dialog != null && dialog.isShowing()){
					 dialog.dismiss();
				 }
				break;
			}
		}
	};
}
