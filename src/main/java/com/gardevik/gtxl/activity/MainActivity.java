/*
 * Acts as a launch router that either replays the last password login or sends the user to
 * LoginActivity. onCreate builds the Handler first, since every routing path ends by posting
 * GO_TO_LOGIN or GO_TO_INDEX to it. It then starts JPush and the Umeng analytics and update
 * checks, loads the saved customer and reads the stored login type. A non-"smscode" type is
 * replayed with the Base64-decoded credentials when a network is available, and the response is
 * handled much like in LoginActivity; offline, the user goes straight to FragmentMainActivity. A
 * network error, malformed response, rejected login or empty customer list each route back to
 * LoginActivity.
 */
package com.gardevik.gtxl.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.gardevik.gtxl.model.Customer;
import com.gardevik.gtxl.model.User;
import com.gardevik.gtxl.util.ActivityUtil;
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
import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateConfig;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BackListenActivity
{
	/**
	 * Built in onCreate, so its messages are handled on the main thread; it performs every screen
	 * change this activity makes.
	 */
	private Handler mHandler;
	private static final int GO_TO_LOGIN = 0;
	private static final int GO_TO_INDEX = 1;
	/**
	 * Loaded by initAccount and passed as an extra on GO_TO_INDEX.
	 */
	private String customerId;
	private boolean mViewProject;
	HttpUtils mHttpUtils;

	private String userGlobalId; //GlobalId of the user account

	private LoadingDialog mLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		initHandler();
		JPushInterface.setDebugMode(true);
		JPushInterface.init(getApplicationContext());
		initUMService();
		initAccount();
		processLoginInfo();
	}

	@SuppressLint("HandlerLeak")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void initHandler()
	{
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case GO_TO_LOGIN:
					// The dialog exists only if a login request was started, and onFailure does
					// not dismiss it, so it is closed here before leaving.
					if (mLoadingDialog != null && mLoadingDialog.isShowing())
					{
						mLoadingDialog.dismiss();
					}
					Intent intent = new Intent(MainActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
					break;

				case GO_TO_INDEX:
					Intent intent1 = new Intent(MainActivity.this, FragmentMainActivity.class);
					// Carries the customer and view flag loaded by initAccount.
					intent1.putExtra("customerId", customerId);
					intent1.putExtra("viewProject", mViewProject);
					startActivity(intent1);
					finish();
					break;
				default:break;
				}
			}
		};
	}
	private void doLogin(String username, String password)
	{
		//发送登录请求验证用户信息
		RequestParams params = new RequestParams();
		// Same request as LoginActivity.doLogin: password grant, auth headers from GECUtil, no
		// cache and 5000 ms timeouts; unlike there, the credentials are not written again on
		// success.
		params.addBodyParameter("grantType", "password");
		params.addBodyParameter("userName", username);
		params.addBodyParameter("password", password);

		GECUtil.addHttpAuthHeaders(getApplicationContext(), params);

		if (mHttpUtils == null)
		{
			mHttpUtils = GECUtil.getHttpUtils();
		}
		mHttpUtils.configCurrentHttpCacheExpiry(0);
		mHttpUtils.configTimeout(5000);
		mHttpUtils.configSoTimeout(5000);
		mHttpUtils.send(HttpRequest.HttpMethod.POST, GECConfig.host + GECConfig.loginUrl, params,
				new RequestCallBack<String>()
				{

					@Override
					public void onFailure(HttpException error, String message)
					{
						// Any network error or timeout falls back to the manual login screen,
						// whose handler also closes the dialog.
						mHandler.sendEmptyMessage(GO_TO_LOGIN);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo)
					{
						//取消进度框
						mLoadingDialog.dismiss();
						//处理请求回来的用户信息
						try
						{
							processLoginInfo(responseInfo.result);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
							mHandler.sendEmptyMessage(GO_TO_LOGIN);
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

			// Only the empty list and the failure branch post a handler message; one or several
			// customers hand off to GECUtil.doGetAuthorityList or GECUtil.showSelectDialog
			// instead.
			int length = customerList.size();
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
			else if(length ==0){
				// Unlike LoginActivity, the empty case also sends the user to the login screen
				// after clearing stored user data.
				Toast.makeText(getApplicationContext(), "您未被授权使用此产品，请联系公司管理员", Toast.LENGTH_SHORT).show();
				GECUtil.setContext(getApplicationContext());
				GECUtil.clearUserInfo();
				mHandler.sendEmptyMessage(GO_TO_LOGIN);
			}
		}
		else
		{
			mHandler.sendEmptyMessage(GO_TO_LOGIN);
		}
	}

	private ArrayList<Customer> getCustomers(String rightBackJson) throws JSONException
	{
		JSONObject json = new JSONObject(rightBackJson);
		String strCustomers = json.getString("customerList");
		return GECUtil.parseJsonToCustomers(strCustomers);
	}

	private void getUserInfo(String rightBackJson) throws JSONException
	{
		JSONObject json = new JSONObject(rightBackJson);
		// Same parsing as LoginActivity.getUserInfo, but the access token is a local here;
		// userGlobalId is assigned last for the authority and selection calls.
		String accessToken = json.getString("accessToken");
		String strUserInfo = json.getString("userInfor");
		JSONObject jsonUser = new JSONObject(strUserInfo);
		//用户信息，需要保存
		User user = new User(jsonUser.getString("id"), jsonUser.getString("username"),jsonUser.getString("fullname"), jsonUser.getString("email"),
				jsonUser.getString("mobile"), jsonUser.getString("globalId"), jsonUser.getString("gender"), jsonUser.getString("birthday"),
				jsonUser.getString("displayName"), jsonUser.getString("strId"),jsonUser.getBoolean("verified"), jsonUser.getBoolean("emailVerified"),
				jsonUser.getBoolean("mobileVerified"),jsonUser.getBoolean("enterpriseUser"));
		setUserInfo(user);
		//保存用户token
		GECUtil.storeToken(accessToken, MainActivity.this);
		//保存用户refreshToken
		String refreshToken = json.getString("refreshToken");
		GECUtil.storeRefreshToken(refreshToken, MainActivity.this);
		userGlobalId = jsonUser.getString("globalId");
	}

	private void processLoginInfo()
	{
		String loginType = getLoginType();
		// getLoginType defaults to "smscode", so a first run with nothing saved, or a stored
		// "smscode", always goes to manual login; any other stored value, such as the "password"
		// written by LoginActivity, leads to a replay.
		if (loginType.equals("smscode"))
		{
			mHandler.sendEmptyMessage(GO_TO_LOGIN);
		}
		else
		{
			String[] loginInfo = getNameAndPSW();
			String username = loginInfo[0];
			String password = loginInfo[1];
			//网络不可用，跳转至首页
			if (!GECUtil.isNetworkAvailable(getApplicationContext()))
			{
				// Offline, the stored credentials are not checked at all; FragmentMainActivity
				// opens with the customer loaded by initAccount.
				mHandler.sendEmptyMessage(GO_TO_INDEX);
			}
			else
			{
				//有网络，显示登录中对话框
				showLoadingDialog();
				//然后验证登录信息，再跳转
				doLogin(username, password);
			}
		}
	}
	private void showLoadingDialog()
	{
		if (mLoadingDialog == null)
		{
			mLoadingDialog = new LoadingDialog(this);
		}
		mLoadingDialog.setCanceledOnTouchOutside(false);
		mLoadingDialog.setCancelable(false);
		mLoadingDialog.setContent("正在登录中...");
		mLoadingDialog.show();
	}
	private String getLoginType()
	{
		SharedPreferences sp = getSharedPreferences("loginInfo", MODE_PRIVATE);
		return sp.getString("loginType", "smscode");
	}
	private String[] getNameAndPSW()
	{
		SharedPreferences sp = getSharedPreferences("loginInfo", MODE_PRIVATE);
		String name = sp.getString("username", "");
		String password = sp.getString("password", "");
		// Returns the pair in the order username, password, decoded from the Base64 form
		// LoginActivity stored.
		return new String[] { Base64.decodeToString(name), Base64.decodeToString(password) };
	}

	private void initUMService()
	{
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.setAutoLocation(false);
		UpdateConfig.setDebug(true);
		UmengUpdateAgent.setDefault();
		// The popup stays off unless the online "force" parameter covers this version; the
		// listener below records every check result in the "updateData" preferences.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener(){

			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse response) {
				SharedPreferences sp = getSharedPreferences("updateData", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				switch (updateStatus) {
					case 0: // has update
						// Status 0 stores the version, log and size under the keys spelled exactly
						// as here.
						editor.putBoolean("hasUpdata", true);
						editor.putString("newVersionName", response.version);
						editor.putString("updataLog", response.updateLog);
						editor.putString("size", response.size);
						editor.commit();
						break;
					default:
						// Any other status wipes the whole file first, so stale version details
						// never survive a no-update result.
						editor.clear();
						editor.putBoolean("hasUpdata", false);
						editor.commit();
						break;
				}
			}			
		});
		MobclickAgent.setOnlineConfigureListener(new UmengOnlineConfigureListener() {			
			@Override
			public void onDataReceived(JSONObject configJson) {			
				// The "force" online parameter holds comma-separated version ranges; when the
				// running version falls in one, a forced update runs with the popup on.
				String onLineParams = MobclickAgent.getConfigParams(getApplicationContext(), "force"); 
				boolean bForce = inRange(onLineParams, GECUtil.getCurrentVersion(getApplicationContext()));
				if(bForce)
				{
					UmengUpdateAgent.setUpdateAutoPopup(true);

					UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener(){
						@Override
						public void onClick(int buttonType)
						{
							// Only button type 6 triggers the shutdown; other types do nothing.
							switch (buttonType)
							{
							case 6: // user declined the forced update
								Toast.makeText(getApplicationContext(), "非常抱歉，您需要更新应用才能继续使用，应用程序即将关闭!", Toast.LENGTH_LONG).show();
								Handler h = new Handler(){
									@Override
									public void handleMessage(Message msg)
									{
										super.handleMessage(msg);
										ActivityUtil.getActivityUtil().clearAllActivity();
										GECUtil.startPhoneListenSevice(getApplicationContext());
										System.exit(0);
									}
								};
								// After 3000 ms every tracked activity is cleared, a
								// phone-listening service is started and the process exits.
								h.sendEmptyMessageDelayed(0, 3000);
								
								break;
							}
						}
					});
					UmengUpdateAgent.forceUpdate(getApplicationContext());
				}
				else
				{
					// Without a forced range, a normal check runs with the popup still off, so
					// only the listener above records the result.
					UmengUpdateAgent.update(getApplicationContext());
				}				
			}
		});
		// The update check itself runs from onDataReceived, so it happens only after this fetch
		// delivers the online config.
		MobclickAgent.updateOnlineConfig(this);
	}
	/**
	 * Returns true when currentVersion lies in any entry of a comma-separated list such as
	 * "[1.0-1.2],[2.0-2.1]". Entries lacking "[", "]" or "-", or holding them out of order, are
	 * skipped; null or empty input returns false.
	 */
	public static boolean inRange(String versionRange, String currentVersion)
	{
		if (!TextUtils.isEmpty(versionRange))
		{
			String[] arrayVersionRange = versionRange.trim().split(",");
			for (int i = 0; i < arrayVersionRange.length; i++)
			{
				String range = arrayVersionRange[i].trim();
				if (!range.contains("[") || !range.contains("]") || !range.contains("-"))
					continue;

				int startFlag = range.indexOf("[");
				int endFlag = range.indexOf("]");
				int midFlag = range.indexOf("-");
				if (startFlag > midFlag || midFlag > endFlag)
					continue;
				// For "[1.0-1.2]", startFlag is 0, midFlag 4 and endFlag 8, so startVersion is
				// "1.0" and endVersion "1.2". indexOf takes the first "-", so the start version
				// cannot itself contain one.
				String startVersion = range.substring(startFlag + 1, midFlag);
				String endVersion = range.substring(midFlag + 1, endFlag);
				// An entry matches when comparing its start with currentVersion does not give 1
				// and comparing its end does not give -1; the first matching entry ends the loop.
				if ((GECUtil.compareVersion(startVersion, currentVersion) != 1)
						&& (GECUtil.compareVersion(endVersion, currentVersion) != -1))
				{
					return true;
				}
			}
			return false;
		}
		return false;
	}

	private void initAccount()
	{
		// Read on this thread, so customerId and mViewProject are set before processLoginInfo can
		// send GO_TO_INDEX.
		SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		customerId = sp.getString("customerId", "");
		mViewProject = sp.getBoolean("isViewProject", false);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Per-screen analytics reporting, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
