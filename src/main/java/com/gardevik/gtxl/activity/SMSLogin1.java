/*
 * Runs the first step of SMS login: it shows a picture captcha fetched from the server, then asks
 * the server to text a code to the entered phone number. setCodePic runs on create and on each tap
 * of the picture, and its reply stores signupKey, which sendGetSMSCode later posts together with
 * the phone and the typed captcha. Both requests go through one lazily created HttpUtils. On a
 * successful send the activity opens SMSLogin2 with the phone number and finishes itself; server
 * refusals are turned into readable text by getExceptionMSG.
 */
package com.gardevik.gtxl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.gardevik.gtxl.R;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.webapp.core.util.Base64;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSLogin1 extends Activity {

	private ImageView mImageViewCodePic;
	private HttpUtils mHttpUtils;
	private EditText mEditTextPhone;
	private EditText mEditTextCode;
	private Button mButtonGetCode;
	/**
	 * Key returned with the latest captcha image, replaced on each successful refresh and posted
	 * as signupKey with the SMS request; it stays null until the first refresh succeeds.
	 */
	private String signupKey;
	private static String picName = "code.png";
	private ImageView mImageViewBack;
	private RippleView mRippleBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GECUtil.setStatusBar(this);
		setContentView(R.layout.activity_smslogin1);

		findViews();
		// Fetches the first captcha as soon as the views exist; tapping the image repeats the
		// fetch and replaces both the picture and signupKey.
		setCodePic();
		mButtonGetCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SMSLogin1.this,
						GECConfig.vv_getSMSCode);// 点击获取短信代码
				setGetSMSCode();
			}
		});
		mImageViewCodePic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCodePic();
			}
		});
		mImageViewBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mRippleBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	private void findViews() {
		mImageViewCodePic = (ImageView) findViewById(R.id.piccode1);
		mEditTextPhone = (EditText) findViewById(R.id.et_phone);
		mEditTextCode = (EditText) findViewById(R.id.et_piccode1);
		mButtonGetCode = (Button) findViewById(R.id.btn_getcode);
		mImageViewBack = (ImageView) findViewById(R.id.imageview_login1back);
		mRippleBack = (RippleView) findViewById(R.id.ripple_imageview_login1back);
	}

	/**
	 * 功能：获取图片验证码
	 */
	private void setCodePic() {
		// The loading placeholder stays in place when the request fails or the server answers
		// success=false.
		mImageViewCodePic.setImageDrawable(getResources().getDrawable(
				R.drawable.loading));
		// One HttpUtils instance is shared by both requests, so settings made here carry over to
		// the SMS send unless it sets them again.
		if (mHttpUtils == null) {
			mHttpUtils = GECUtil.getHttpUtils();
		}
		// Cache expiry 0 keeps a repeated GET from being answered from cache, so each tap yields a
		// new captcha; both timeouts are 5000 ms.
		mHttpUtils.configCurrentHttpCacheExpiry(0);
		mHttpUtils.configSoTimeout(5000);
		mHttpUtils.configTimeout(5000);
		RequestParams params = new RequestParams();
		GECUtil.addHttpAuthHeaders(getApplicationContext(), params);
		mHttpUtils.send(HttpRequest.HttpMethod.GET, GECConfig.host + GECConfig.getCodeIMG,
				params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(SMSLogin1.this, error.getMessage(),
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						try {
							// The reply carries a success flag and rightBackJson, itself a JSON
							// string: headerString becomes signupKey and imageByte is Base64 image
							// data decoded into the Bitmap shown.
							JSONObject json = new JSONObject(response.result);
							boolean success = json.getBoolean("success");
							if (success) {
								JSONObject data = new JSONObject(json
										.getString("rightBackJson"));
								signupKey = data.getString("headerString");
								String imageByteStr = data.getString("imageByte");
								byte[] decode = Base64.decode(imageByteStr);
								Bitmap bmp = BitmapFactory.decodeByteArray(decode, 0,
										decode.length);
								mImageViewCodePic.setImageBitmap(bmp);
							}
						} catch (JSONException e) {
							// Malformed replies are only logged; the user sees no message.
							e.printStackTrace();
						}
					}
				});
	}

	/****
	 * 功能：设置获得短信验证码
	 */
	private void setGetSMSCode() {
		// Both inputs are trimmed, so whitespace-only input counts as empty.
		String phone = mEditTextPhone.getText().toString().trim();
		String picCode = mEditTextCode.getText().toString().trim();

		// The phone is checked first, so with both fields empty only the phone error shows; no
		// number format check is made here, the server reports bad numbers.
		if (TextUtils.isEmpty(phone)) {
			showErrorHint("手机号不能为空");
		} else if (TextUtils.isEmpty(picCode)) {
			showErrorHint("图片验证码不能为空");
		} else {
			// 发送post请求，得到短信验证码
			sendGetSMSCode(phone, signupKey, picCode);
		}
	}

	/**
	 * 发送获取短信验证码的请求，成功后进入输入短信验证码的页面
	 */
	private void sendGetSMSCode(final String phone, String signupKey, String picCode) {
		if (mHttpUtils == null) {
			mHttpUtils = GECUtil.getHttpUtils();
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("mobilePhone", phone);
		params.addBodyParameter("signupKey", signupKey);
		params.addBodyParameter("IMGCode", picCode);
		GECUtil.addHttpAuthHeaders(getApplicationContext(), params);
		mHttpUtils.configTimeout(5000);
		mHttpUtils.configSoTimeout(5000);
		// Retry count 0 means a timed-out send is reported as a failure instead of being sent
		// again.
		mHttpUtils.configRequestRetryCount(0);
		mHttpUtils.configCurrentHttpCacheExpiry(0);
		mHttpUtils.send(HttpRequest.HttpMethod.POST, GECConfig.host + GECConfig.getSMSCodeUrl, //
				params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(SMSLogin1.this, "网络异常，请重试",
								Toast.LENGTH_SHORT).show();
					}
					@Override
					public void onSuccess(ResponseInfo<String> response) {
						try {
							JSONObject json = new JSONObject(response.result);
							boolean success = json.getBoolean("success");
							if (success) {// 如果成功
								Intent intent = new Intent(SMSLogin1.this,
										SMSLogin2.class);
								// Passes the number the code was sent to, not the field, which the
								// user may have edited while the request was running.
								intent.putExtra("phone", phone);
								startActivity(intent);
								// Finishing removes this screen, so going back from SMSLogin2 does
								// not return to the captcha step.
								finish();
							} else {
								// On refusal, exceptionMessage holds a further JSON string whose
								// message field is translated by getExceptionMSG.
								String exceptionErrJson = json
										.getString("exceptionMessage");
								String msg = new JSONObject(exceptionErrJson)
										.getString("message");// 错误消息
								msg = getExceptionMSG(msg);
								Toast.makeText(getApplicationContext(), msg,
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							// Reached when the reply or its nested error JSON lacks an expected
							// field, so such a reply shows the generic retry text.
							e.printStackTrace();
							Toast.makeText(SMSLogin1.this, "未知错误，请重试",
									Toast.LENGTH_SHORT).show();
						}

					}
				});
	}

	/**
	 * 获得错误信息
	 * 
	 * @param msg
	 */
	private String getExceptionMSG(String msg) {
		// Maps a server message by substring: null or empty gives the generic retry text, a known
		// phrase such as "captcha not match" gives its own message, and anything else is returned
		// unchanged, e.g. "foo" stays "foo".
		String exceptionMSG = "未知错误，请重试";
		if (TextUtils.isEmpty(msg)) {
			return exceptionMSG;
		}

		// 未识别的错误直接返回原消息
		exceptionMSG = msg;
		// Checks run top to bottom and the first match wins, so a message containing two known
		// phrases gets the earlier one's text.
		if (msg.contains("captcha not match")) {// 验证码不正确
			exceptionMSG = "验证码错误";
		} else if (msg.contains("request context is missing")) {// 验证码已经失效
			exceptionMSG = "验证码已经失效，请重试";
		} else if (msg.contains("parameter is not valid")) {// 手机号不正确
			exceptionMSG = "手机号错误";
		} else if (msg.contains("exceed the maxmium rate limit")) {
			exceptionMSG = "超过最大速率限制";
		} else if (msg.contains("identity is not exist")) {
			exceptionMSG = "手机号不存在";
		} else if (msg.contains("exceed the maxmium times one day")) {
			exceptionMSG = "您已超过一天中可以发送短信的最大数目";
		}

		return exceptionMSG;
	}

	/**
	 * 显示错误提示信息
	 */
	@SuppressLint("NewApi")
	public void showErrorHint(String errMsg) {
		AlertDialog.Builder builder;
		// Holo light theme on API 14 and above, default dialog theme below; no buttons are set, so
		// the dialog closes only by being cancelled, such as with the back key.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			builder = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_LIGHT);
		} else
			builder = new AlertDialog.Builder(this);

		builder.setIcon(getResources().getDrawable(R.drawable.login_error_icon)) //
				.setTitle("错误") //
				.setMessage(errMsg) //
				.create().show();
	}
}
