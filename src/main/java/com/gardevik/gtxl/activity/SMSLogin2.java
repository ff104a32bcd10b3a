/*
 * Completes SMS login: the login button reads the phone number from the "phone" extra and the
 * typed code, and posts them as an sms-grant login. processLoginInfo handles the reply; through
 * getUserInfo it saves the user, the access and refresh tokens and userGlobalId, then branches on
 * how many customers came back. getUserInfo has to run before that branch because the branch
 * passes userGlobalId on. A non-cancelable loading dialog covers the screen while the request runs
 * and is dismissed in both callbacks.
 */
package com.gardevik.gtxl.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.gardevik.gtxl.R;
import com.gardevik.gtxl.model.Customer;
import com.gardevik.gtxl.model.User;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.widget.LoadingDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用手机验证码登录
 * 
 * Second step of the SMS login: takes the phone number from the "phone" extra set by SMSLogin1,
 * sends the SMS code, and stores the returned tokens and user data.
 */
public class SMSLogin2 extends BackListenActivity implements View.OnClickListener {

	TextView mTextViewSMSCode;
	Button mButtonLogin;
	HttpUtils mHttpUtils;
	private String accessToken;
	/**
	 * Set by getUserInfo from the reply's globalId and passed to the authority fetch or the
	 * customer picker.
	 */
	private String userGlobalId;
	/**
	 * Created on the first login click and reused afterwards; only the request callbacks dismiss
	 * it.
	 */
	private LoadingDialog mLoadingDialog;
	private ImageView mImageviewBack;
	private RippleView mRippleBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GECUtil.setStatusBar(this);
		setContentView(R.layout.activity_smslogin2);

		mTextViewSMSCode = (TextView) findViewById(R.id.et_smscode);
		mButtonLogin = (Button) findViewById(R.id.btn_loginsms);
		mImageviewBack = (ImageView) findViewById(R.id.imageview_login2back);
		mRippleBack = (RippleView) findViewById(R.id.ripple_iamgeview_login2back);

		mImageviewBack.setOnClickListener(this);
		mRippleBack.setOnClickListener(this);
		setLogin();
	}

	private void setLogin() {
		mButtonLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SMSLogin2.this,
						GECConfig.vv_login_phone_SMSCode);// 通过短信验证码登录的次数
				// The phone comes from the launching intent, not from a field on this screen;
				// getStringExtra gives null if the extra is absent.
				Intent intent = getIntent();
				String phone = intent.getStringExtra("phone");
				String SMSCode = mTextViewSMSCode.getText().toString().trim();
				// Only the code is validated; when it passes, the request is queued and then the
				// loading dialog is shown.
				if (!isDataWrong()) {
					doLogin(phone, SMSCode);
					showLoadingDialog();// 显示等待加载框
				}
			}
		});
	}

	/**
	 * 功能:提交数据，进行登录
	 * 
	 * @param username
	 * @param password
	 */
	private void doLogin(String username, String password) {
		// The username parameter carries the phone number and password carries the SMS code;
		// grantType "sms" marks which kind of credential smsCode is.
		RequestParams params = new RequestParams();
		params.addBodyParameter("grantType", "sms");// 短信验证登录
		params.addBodyParameter("userName", username);
		params.addBodyParameter("smsCode", password);
		GECUtil.addHttpAuthHeaders(getApplicationContext(), params);
		if (mHttpUtils == null) {
			mHttpUtils = GECUtil.getHttpUtils();
		}
		mHttpUtils.configTimeout(5000);
		mHttpUtils.configSoTimeout(5000);
		mHttpUtils.send(HttpRequest.HttpMethod.POST, GECConfig.host + GECConfig.loginUrl, //
				params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(SMSLogin2.this, "网络错误，请重试",
								Toast.LENGTH_SHORT).show();
						// Closing the dialog on failure as well lets the user tap login again.
						mLoadingDialog.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						Log.e("LoginResult", "SMS login reply received");
						// Dismissed before parsing, so it closes even when parsing throws.
						mLoadingDialog.dismiss();
						try {
							// loginType is stored only when the server accepted the login.
							if (new JSONObject(response.result).getBoolean("success")) {
								SharedPreferences sp = getSharedPreferences(
										"loginInfo", MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								editor.putString("loginType", "smscode");
								editor.commit();
							}
							// Runs for every reply; processLoginInfo reads success again and shows
							// the failure text itself when it is false.
							processLoginInfo(response.result);
						} catch (JSONException e) {
							// Any missing field met in processLoginInfo or getUserInfo ends here
							// with the processing-failed toast.
							e.printStackTrace();
							Toast.makeText(SMSLogin2.this, "登录信息处理失败，请重试",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/***
	 * 功能；将得到的登录信息进行解析
	 * 
	 * @param jsonText
	 * @throws JSONException
	 */
	private void processLoginInfo(String jsonText) throws JSONException {
		JSONObject result = new JSONObject(jsonText);
		boolean ifIsSuccess = result.getBoolean("success");
		if (ifIsSuccess) {
			// getCustomers and getUserInfo each parse rightBackJson separately; getUserInfo must
			// finish before the branches below because they read userGlobalId, which it sets.
			ArrayList<Customer> customerList = getCustomers(result
					.getString("rightBackJson"));// 得到企业列表
			getUserInfo(result.getString("rightBackJson"));
			// Example: one customer is saved as customerId and customerName in userInfo and its
			// authority list is requested; two or more open GECUtil's picker; zero shows a
			// not-authorised toast and calls clearUserInfo.
			int length = customerList.size();
			if (length == 1) {// 如果该用户属于一个企业
				SharedPreferences sp = getSharedPreferences("userInfo",
						MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("customerId", customerList.get(0).getId());
				editor.putString("customerName", customerList.get(0)
						.getCustomerName());
				editor.commit();
				GECUtil.doGetAuthorityList(this, userGlobalId, customerList
						.get(0).getId());
			} else if (length > 1) {// 如果该用户属于多个企业
				GECUtil.showSelectDialog(this, userGlobalId, customerList);
			} else if (length == 0) {
				Toast.makeText(this, "您未被授权使用此产品，请联系您的管理员！",
						Toast.LENGTH_SHORT).show();
				GECUtil.setContext(getApplicationContext());
				GECUtil.clearUserInfo();
			}
		} else {
			String message = "登录失败，请检查您的登录信息后再试";
			// The failure reason is found by substring search in rightBackJson; unmatched text
			// keeps the general login-failed message, and a reply without rightBackJson throws to
			// the caller's catch.
			String rigthBackJson = result.getString("rightBackJson");
			if (rigthBackJson.contains("username not found at remote")) {
				message = "手机号不存在";
			} else if (rigthBackJson
					.contains("username or password not valid at legacy")) {
				message = "用户名或密码错误";
			} else if (rigthBackJson.contains("手机验证码不存在或已经失效")) {
				message = "手机验证码不正确/不存在或已经失效";
			}
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	/***
	 * 功能：得到企业列表
	 * 
	 * @param jsonText
	 * @return customerList
	 * @throws JSONException
	 */
	private ArrayList<Customer> getCustomers(String jsonText)
			throws JSONException {
		JSONObject json = new JSONObject(jsonText);
		// customerList is read as a string and handed to GECUtil for conversion; a missing key
		// throws JSONException.
		String customerList = json.getString("customerList");
		return GECUtil.parseJsonToCustomers(customerList);
	}

	/**
	 * 保存用户的详细信息
	 * 
	 * @param jsonText
	 * @throws JSONException
	 */
	private void getUserInfo(String jsonText) throws JSONException {
		JSONObject json = new JSONObject(jsonText);
		// Every field below is read with getString or getBoolean, which throw when a key is
		// absent, so one missing user field aborts handling before setUserInfo or storeToken are
		// reached.
		accessToken = json.getString("accessToken");// token信息
		// 用户存在，获取用户的相关信息
		String strUserInfo = json.getString("userInfor");// 用户的基本信息
		JSONObject jsonUser = new JSONObject(strUserInfo);

		User user = new User(jsonUser.getString("id"), //
				jsonUser.getString("username"), //
				jsonUser.getString("fullname"),// 名称
				jsonUser.getString("email"), //
				jsonUser.getString("mobile"),// MobilePhone
				jsonUser.getString("globalId"),// 全局id
				jsonUser.getString("gender"),// 性别
				jsonUser.getString("birthday"),// 生日
				jsonUser.getString("displayName"), jsonUser.getString("strId"),
				jsonUser.getBoolean("verified"), //
				jsonUser.getBoolean("emailVerified"), //
				jsonUser.getBoolean("mobileVerified"), //
				jsonUser.getBoolean("enterpriseUser"));

		// The user is saved first, then the access token and the refresh token; userGlobalId is
		// set last and read by processLoginInfo afterwards.
		setUserInfo(user);
		GECUtil.storeToken(accessToken, this);
		String refreshToken = json.getString("refreshToken");
		GECUtil.storeRefreshToken(refreshToken, this);
		userGlobalId = jsonUser.getString("globalId");
	}

	@SuppressLint("NewApi")
	private boolean isDataWrong() {
		// Only emptiness of the trimmed code is checked; the error text calls it a password.
		if (mTextViewSMSCode.getText().toString().trim().isEmpty()) {
			showErrorHint("密码不能为空");
			return true;
		}
		return false;
	}

	/**
	 * 显示错误提示信息
	 */
	@SuppressLint("NewApi")
	public void showErrorHint(String errMsg) {

		AlertDialog.Builder builder;
		// Same dialog as the first login step: holo light theme on API 14 and above, default theme
		// below, no buttons.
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

	/****
	 * 显示等待加载框
	 */
	private void showLoadingDialog() {
		// Reused across clicks; its settings are applied again each time, and because it cannot be
		// cancelled by back or an outside touch, only the request callbacks close it.
		if (mLoadingDialog == null) {
			mLoadingDialog = new LoadingDialog(this);
		}
		mLoadingDialog.setCanceledOnTouchOutside(false);
		mLoadingDialog.setCancelable(false);
		mLoadingDialog.setContent("正在登录中...");
		mLoadingDialog.show();
	}

	@Override
	public void onClick(View v) {
		// Both back controls finish the activity; the login button has its own listener from
		// setLogin, so it never reaches this switch.
		switch (v.getId()) {
		case R.id.ripple_iamgeview_login2back:
		case R.id.imageview_login2back:
			finish();
			break;

		default:
			break;
		}
	}
}
