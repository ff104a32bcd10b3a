/*
 * Signs a user in with phone number and password, then routes them by how many customers the
 * account holds. A tap on the login button validates both fields, shows a modal loading dialog and
 * POSTs the form to the login endpoint. The response is parsed twice: once to save the
 * credentials, and again in processLoginInfo, which stores the user and tokens and, for a single
 * customer, that customer's id and name. Credentials saved under the "loginInfo" preferences with
 * loginType "password" are the ones MainActivity replays on the next start, and findViews reads
 * them back to prefill the form.
 */
package com.gardevik.gtxl.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.model.Customer;
import com.gardevik.gtxl.model.User;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.webapp.core.util.Base64;
import com.gardevik.widget.LoadingDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BackListenActivity
{
	private EditText mEditTextUsername, mEditTextPassword;
	private TextView mTextViewOtherLogin, mTextViewForgetPWD;
	private Button btn_login;
	private HttpUtils mHttpUtils;

	private User mUser;
	/**
	 * Created lazily and reused across login attempts; both request callbacks in doLogin dismiss
	 * it.
	 */
	private LoadingDialog mLoadingDialog;

	/**
	 * Set by getUserInfo from the parsed login response and handed to GECUtil.storeToken.
	 */
	private String accessToken;
	/**
	 * Filled by getUserInfo and read by processLoginInfo for the authority request or customer
	 * picker, so getUserInfo has to run before those calls.
	 */
	private String userGlobalId; //GlobalId of the user account
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		GECUtil.setStatusBar(LoginActivity.this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Keeps the update popup off on this screen; MainActivity turns it on only when a forced
		// update applies.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		findViews();
		initViews();
	}

	private void findViews()
	{
		mEditTextUsername = (EditText) findViewById(R.id.et_name);
		mEditTextPassword = (EditText) findViewById(R.id.et_pwd);
		btn_login = (Button) findViewById(R.id.btn_login);
		mTextViewOtherLogin = (TextView) findViewById(R.id.other_loginmethod);
		
		mTextViewForgetPWD = (TextView) findViewById(R.id.tv_forget_pwd);
		// Forgot-password opens a reset page in WebViewActivity, passed through the "url" extra,
		// and leaves this screen on the back stack.
		mTextViewForgetPWD.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(LoginActivity.this,WebViewActivity.class);
				intent.putExtra("url", "https://account.example/forgetInit");
				startActivity(intent);
			}
		});

		//检查是否存有上次自动登录的账号和密码或手机号名，如果有，则自动填入登录界面的文本框内
		SharedPreferences sp = getSharedPreferences("loginInfo", MODE_PRIVATE);
		String username = sp.getString("username", "");
		String password = sp.getString("password", "");
		// Both values must be present to prefill; they were stored Base64-encoded by doLogin's
		// success callback, so a half-saved pair leaves the form empty.
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
		{
			mEditTextUsername.setText(Base64.decodeToString(username));
			mEditTextPassword.setText(Base64.decodeToString(password));
		}
	}
	private void initViews()
	{
		setLogin();
		setOtherLogin();
	}

	/**
	 * 登录
	 */
	private void setLogin()
	{
		btn_login.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Validation shows its own dialog, so a rejected tap returns before analytics, the
				// loading dialog or any request.
				if (isDataWrong())
					return;
				MobclickAgent.onEvent(LoginActivity.this,GECConfig.vv_login_name_password);
				//登陆中...
				showLoadingDialog();
				//登陆方法
				doLogin(mEditTextUsername.getText().toString().trim(), mEditTextPassword.getText().toString().trim());
			}
		});

	}
	
	@SuppressLint("NewApi")
	private boolean isDataWrong()
	{
		// The phone field is checked first, so with both fields blank only the phone-number
		// message appears; true means the login must be aborted.
		if (mEditTextUsername.getText().toString().trim().isEmpty())
		{
			showErrorHint("手机号不能为空");
			return true;
		}
		else if (mEditTextPassword.getText().toString().trim().isEmpty())
		{
			showErrorHint("密码不能为空");
			return true;
		}

		return false;
	}
	private void showLoadingDialog()
	{
		if (mLoadingDialog == null)
		{
			mLoadingDialog = new LoadingDialog(this);
		}
		// Made non-cancelable so it cannot be dismissed mid-request; it stays up until one of
		// doLogin's callbacks dismisses it.
		mLoadingDialog.setCanceledOnTouchOutside(false);
		mLoadingDialog.setCancelable(false);
		mLoadingDialog.setContent("正在登录中...");
		mLoadingDialog.show();
	}
	private void doLogin(String username, String password)
	{
		RequestParams params = new RequestParams();
		// Sent as a form body with a password grant; the click handler has already trimmed both
		// values.
		params.addBodyParameter("grantType", "password");
		params.addBodyParameter("userName", username);
		params.addBodyParameter("password", password);
		
		GECUtil.addHttpAuthHeaders(getApplicationContext(), params);

		if (mHttpUtils == null)
		{
			mHttpUtils = GECUtil.getHttpUtils();
		}
		// Cache expiry 0 keeps a stored response from being replayed for a new login; connect and
		// socket timeouts are 5000 ms each, after which onFailure runs.
		mHttpUtils.configCurrentHttpCacheExpiry(0);
		mHttpUtils.configTimeout(5000);
		mHttpUtils.configSoTimeout(5000);
		mHttpUtils.send(HttpRequest.HttpMethod.POST, GECConfig.host + GECConfig.loginUrl, params,
				new RequestCallBack<String>()
				{

					@Override
					public void onFailure(HttpException error, String message)
					{
						Toast.makeText(LoginActivity.this, "网络错误，请重试", Toast.LENGTH_SHORT).show();
						mLoadingDialog.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo)
					{
						//取消进度框
						mLoadingDialog.dismiss();
						//处理请求回来的用户信息
						try
						{
							//登录成功时保存用户名和密码到SharedPreferences "loginInfo" File
							if (new JSONObject(responseInfo.result).getBoolean("success"))
							{
								// Reached only when "success" is true: the credentials are saved
								// Base64-encoded with loginType "password", which MainActivity
								// checks on the next start to replay this login. A body without a
								// "success" key throws and lands in the catch below.
								SharedPreferences sp = getSharedPreferences("loginInfo", MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								editor.putString("username", Base64.encodeToString(mEditTextUsername.getText().toString()));
								editor.putString("password", Base64.encodeToString(mEditTextPassword.getText().toString()));
								editor.putString("loginType", "password");
								editor.commit();
							}
							
							// Parses the same body again and runs on both outcomes, so the failure
							// branch can still pick an error message.
							processLoginInfo(responseInfo.result);
						}
						catch (JSONException e)
						{
							// A malformed field in either parse ends here with a retry toast; the
							// dialog was already dismissed above.
							e.printStackTrace();
							Toast.makeText(LoginActivity.this,"登录信息处理失败，请重试", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}
	
	private void processLoginInfo(String loginResponse) throws JSONException
	{
		JSONObject result = new JSONObject(loginResponse);

		boolean ifIsSuccess = result.getBoolean("success");
		if (ifIsSuccess)
		{
			//获取用户拥有的公司列表
			ArrayList<Customer> customerList = getCustomers(result.getString("rightBackJson"));

			//获取用户信息并保存
			getUserInfo(result.getString("rightBackJson"));

			// getUserInfo has already set userGlobalId, which the one-customer and many-customer
			// branches pass on.
			int length = customerList.size();
			// Exactly one customer: it is saved under "userInfo" as the current customer, the same
			// keys MainActivity's initAccount reads, and its authority list is requested.
			if (length == 1) 
			{
				//保存用户当前公司信息
				SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("customerId", customerList.get(0).getId());
				editor.putString("customerName", customerList.get(0).getCustomerName());
				editor.commit();

				GECUtil.doGetAuthorityList(this, userGlobalId, customerList.get(0).getId());
			} 
			else if (length >1)
			{
				GECUtil.showSelectDialog(this, userGlobalId, customerList);
			}
			else if(length == 0){
				// No customers: stored user data is cleared through GECUtil after giving it a
				// context, and the user stays on this screen.
				Toast.makeText(getApplicationContext(), "您未被授权使用此产品，请联系公司管理员", Toast.LENGTH_SHORT).show();
				GECUtil.setContext(getApplicationContext());
				GECUtil.clearUserInfo();
				
			}
		}
		else
		{
			String message = "登录失败，请检查您的登录信息后再试";
			// Failure detail arrives as text in "rightBackJson"; the first matching substring
			// picks the message, otherwise the generic one stays. For example, a body containing
			// "username not found at remote" shows the phone-number-not-found message.
			String rigthBackJson = result.getString("rightBackJson");
			if(rigthBackJson.contains("username not found at remote"))
			{
				message = "手机号不存在";
			}
			else if(rigthBackJson.contains("username or password not valid at legacy"))
			{
				message = "用户名或密码错误";
			}
			else if(rigthBackJson.contains("手机验证码不存在或已经失效"))
			{
				message = "手机验证码不存在或已经失效";
			}
			Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
		}
	}

	private ArrayList<Customer> getCustomers(String rightBackJson) throws JSONException
	{
		// customerList is held as a JSON string inside rightBackJson, so it is read as a string
		// and handed to GECUtil for parsing.
		JSONObject json = new JSONObject(rightBackJson);
		String strCustomers = json.getString("customerList");
		return GECUtil.parseJsonToCustomers(strCustomers);
	}

	private void getUserInfo(String rightBackJson) throws JSONException
	{
		// userInfor is itself a JSON string nested in rightBackJson. Every user key is read with
		// getString or getBoolean, which throw JSONException when a key is absent, so one missing
		// field aborts the handling before any token is stored.
		JSONObject json = new JSONObject(rightBackJson);
		accessToken = json.getString("accessToken");
		String strUserInfo = json.getString("userInfor");
		JSONObject jsonUser = new JSONObject(strUserInfo);
		//用户信息，需要保存
		User user = new User(jsonUser.getString("id"), jsonUser.getString("username"),jsonUser.getString("fullname"), jsonUser.getString("email"),
				jsonUser.getString("mobile"), jsonUser.getString("globalId"), jsonUser.getString("gender"), jsonUser.getString("birthday"),
				jsonUser.getString("displayName"), jsonUser.getString("strId"),jsonUser.getBoolean("verified"), jsonUser.getBoolean("emailVerified"),
				jsonUser.getBoolean("mobileVerified"),jsonUser.getBoolean("enterpriseUser"));
		setUserInfo(user);
		//保存用户token
		GECUtil.storeToken(accessToken, LoginActivity.this);
		//保存用户refreshToken
		String refreshToken = json.getString("refreshToken");
		GECUtil.storeRefreshToken(refreshToken, LoginActivity.this);
		// Assigned last, so if any earlier read throws, userGlobalId keeps its previous value.
		userGlobalId = jsonUser.getString("globalId");
	}

	/**
	 * 切换至手机验证码登录界面
	 */
	private void setOtherLogin()
	{
		mTextViewOtherLogin.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Opens the SMS-code login screen without finishing this one, so back returns
				// here.
				Intent intent = new Intent(LoginActivity.this, SMSLogin1.class);
				startActivity(intent);
			}
		});
	}

	@SuppressLint("NewApi")
	public void showErrorHint(String errMsg)
	{
		AlertDialog.Builder builder;
		// 判断是否为4.0及以上系统
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// 创建一个Holo Light主题的警告对话框
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		}
		else
		{
			// 如果低于4.0系统，则创建一个默认的对话框
			builder = new AlertDialog.Builder(this);
		}

		// The dialog carries only an icon, title and message, with no buttons.
		builder.setIcon(getResources().getDrawable(R.drawable.login_error_icon)).setTitle("错误").setMessage(errMsg).create()
				.show();
	}
}
