/*
 * Runs the app's main screen: a home fragment fills the content area, a sliding side menu sits
 * behind it, and scan results, update checks and project-list loads change what is shown. The
 * network callbacks written here do not touch views; they send mHandler messages whose what code
 * picks the UI change, such as swapping in the budgeter home page, showing the update dialog or
 * moving the authorization transfer fragment between states. The fields hasUpdate, mFragmentMain,
 * mMenu and mTransferFrag are the state those messages read and change.
 */
package com.gardevik.gtxl.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.fragment.AuthorizationTransferFragment;
import com.gardevik.gtxl.fragment.BudgeterHomePageFragment;
import com.gardevik.gtxl.fragment.HomePageFragment;
import com.gardevik.gtxl.fragment.LeaderHomePageFragment;
import com.gardevik.gtxl.fragment.SlideMenuFragment;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMainActivity extends BaseSlidingFragmentActivity implements View.OnClickListener{
	/**
	 * The home fragment created in onCreate; the update messages set its flag through this
	 * reference.
	 */
	private HomePageFragment mFragmentMain;
	/**
	 * Request codes matched in onActivityResult: RequestCode refreshes the menu photo, and
	 * RequestCodeScan brings scanned text in the SCAN_RESULT extra.
	 */
	private static int RequestCode = 100;
	private static int RequestCodeScan = 105;
	/**
	 * Static, so every instance of this activity shares it and it holds the last value read from
	 * an intent; it is null when the starting intent lacks the customerId extra.
	 */
	private static String customerId;
	/**
	 * Filled by doProcessUpdateInfo from a CHECKED_UPDATE message, then shown in the update dialog
	 * or opened from it.
	 */
	private String mNewVersion = "";
	private String mDownloadUrl = "";
	private String mAppInfoUrl = "https://fir.im/y7uv";
	/**
	 * Kept so that a budgeter home page created later by NO_PROJECTS starts with the same update
	 * flag as the other views.
	 */
	private boolean hasUpdate = false;
	private SlideMenuFragment mMenu;
	
	/**
	 * The what codes for mHandler; the public ones can be sent from other classes, such as the
	 * update check that receives mHandler.
	 */
	private static final int AUTHORIZATION_TRANSFER_SUCCESS = 0;
	private static final int AUTHORIZATION_TRANSFER_FAIL = 1;
	private static final int SCAN_LOGIN_SUCCESS = 2;
	private static final int SCAN_LOGIN_FAIL = 3;
	public static final int NO_PROJECTS = 4;
	public static final int CHECKED_UPDATE = 5;
	public static final int UNCHECKED_UPDATE = 6;
	public static final int AUTHORIZATION_TRANSFER_NEED_APPROVE = 7;
	
	private AuthorizationTransferFragment mTransferFrag;
	
	/**
	 * Milliseconds, used for both the connection and the socket timeout of the transfer request.
	 */
	private static int TIME_OUT = 20000; 
	
	private Dialog  mUpdateDialog;
	private TextView mTvVersionCode;
	private TextView mTvUpdateNow;
	private TextView mTvLookMore;
	private ProgressDialog dialog;
	
	
	/**
	 * Created on the activity's thread, so each case below runs there and may change fragments and
	 * views even when the message was sent from a network callback.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			case AUTHORIZATION_TRANSFER_SUCCESS:
				showTransferState(AuthorizationTransferFragment.STATE_SUCCESS,
						null);
				GECUtil.sendOperationLogToVip(GECConfig.LogModularAuthority, GECConfig.LogModularOperationAuthorityFreedom,
						getApplicationContext());
				break;

			case AUTHORIZATION_TRANSFER_FAIL:
				GECUtil.sendOperationLogToVip(GECConfig.LogModularAuthority, GECConfig.LogModularOperationAuthorityFail,
						getApplicationContext());
				// Every sender of this code puts the text to show under the message key.
				Bundle data = msg.getData();
				String message = data.getString("message");
				showTransferState(AuthorizationTransferFragment.STATE_FAIL,
						message);
				break;
			case AUTHORIZATION_TRANSFER_NEED_APPROVE:
				GECUtil.sendOperationLogToVip(GECConfig.LogModularAuthority, GECConfig.LogModularOperationAuthorityApprove,
						getApplicationContext());
				// The fragment is removed and then forgotten, so the next transfer scan builds a
				// fresh one in showTransferState.
				FragmentTransaction fragTransaction = getSupportFragmentManager()
						.beginTransaction();
				if (mTransferFrag != null) {
					fragTransaction.remove(mTransferFrag);
					fragTransaction.commitAllowingStateLoss();
				}
				clearTransferFragment();
                Toast.makeText(getApplicationContext(),
                        "授权转移申请已经提交，请耐心等待管理员审批", Toast.LENGTH_SHORT)
                        .show();
				break;
			case SCAN_LOGIN_SUCCESS:
				if (null != dialog && dialog.isShowing())
					dialog.dismiss();
				
				break;
			case SCAN_LOGIN_FAIL:
				if (null != dialog && dialog.isShowing())
					dialog.dismiss();
				
				Toast.makeText(FragmentMainActivity.this, "登录失败，请重试", Toast.LENGTH_SHORT).show();
				break;
			case NO_PROJECTS:
				// Replaces whatever fills id_content, the home page included, and turns off
				// project viewing, which later decides which analytics event a transfer scan
				// records.
				BudgeterHomePageFragment budgeterFragment = new BudgeterHomePageFragment();
				budgeterFragment.setHasUpdate(hasUpdate);
				budgeterFragment.setAcitvity(FragmentMainActivity.this);
				budgeterFragment.setContext(getApplicationContext());
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.replace(R.id.id_content, budgeterFragment);
				transaction.commitAllowingStateLoss();
				GECUtil.setCanViewProject(false);
				break;
			case CHECKED_UPDATE:
				// Must run before showUpdateDialog, because initDialogViews writes mNewVersion
				// into the dialog.
				doProcessUpdateInfo(msg);
				showUpdateDialog();
				hasUpdate = true;
				mFragmentMain.setHasUpdate(true);
				if(mMenu != null)
					mMenu.setHasUpdate(true);
				
				break;
			case UNCHECKED_UPDATE:
				hasUpdate = false;
				mFragmentMain.setHasUpdate(false);
				if(mMenu != null)
					mMenu.setHasUpdate(false);
				break;
			}
			
		};

	};
	
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState);
		GECUtil.setStatusBar(this);
		setContentView(R.layout.fragment_main); 
		//先获取新版本信息
		checkUpdateFromVip();
		
		sendLoginLog();
		
		initSlideMenu();
		
		GECUtil.doGetMSGFromVIP(getApplicationContext());
		GECUtil.startPhoneListenSevice(getApplicationContext());
		// 进度控中没有该用户的项目（或不存在该用户）时换成预算员首页，同领导首页的判断
		GECUtil.doGetProjectsFromVPM(1, new LeaderHomePageFragment.ProjectsLoadListener() {
			@Override
			public void onProjectsLoadSuccess(JSONObject json) {
				// Only a data array that is present and empty counts as no projects; a missing
				// array leaves the home page in place.
				if (json.optJSONArray("data") != null && json.optJSONArray("data").length() == 0)
					mHandler.sendEmptyMessage(NO_PROJECTS);
			}

			@Override
			public void onProjectsLoadFail(Message msg) {
				String message = msg.getData().getString("message");
				// A failure switches pages only when its message holds the fixed user-not-found
				// text; other failures, such as network errors, leave the home page.
				if (message != null && message.contains("进度控中不存在该用户"))
					mHandler.sendEmptyMessage(NO_PROJECTS);
			}
		}, getApplicationContext());
		
		Intent intent = getIntent();
		intent.getBooleanExtra("viewProject", false);
		
		mFragmentMain = new HomePageFragment();

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		transaction.replace(R.id.id_content, mFragmentMain);

		// commitAllowingStateLoss lets the transaction go through even after the state has been
		// saved, at the cost of it being lost on restore.
		transaction.commitAllowingStateLoss();
		
		customerId = intent.getStringExtra("customerId");
	}
	
	public String getCustomerId(){
		return customerId;
	}
	
	private void sendLoginLog(){
		// The log is sent only with a network; the login type stored in loginInfo defaults to
		// password, and any other value is logged as an SMS login.
		if (GECUtil.isNetworkAvailable(getApplicationContext())){
			SharedPreferences sp = getSharedPreferences("loginInfo",Context.MODE_PRIVATE);
			String loginType = sp.getString("loginType", "password");
			if(loginType.equals("password")){
				GECUtil.sendOperationLogToVip(GECConfig.LogModularLogin, GECConfig.LogModularOperationLoginPWD,
						getApplicationContext());
			}else{
				GECUtil.sendOperationLogToVip(GECConfig.LogModularLogin, GECConfig.LogModularOperationLoginSMS,
						getApplicationContext());
			}
		}
	}
	
	private void showUpdateDialog(){
		initUpdateDialog();
		mUpdateDialog.show();
	}
	
	private void initUpdateDialog(){
		// A new view is inflated on every call while the dialog is created once and reused, so the
		// text fields and click listeners are bound again each time it is shown.
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_update_infor, null);
		if(mUpdateDialog == null){
			mUpdateDialog = new Dialog(this, R.style.NoBackgroundDialog);
			mUpdateDialog.setCancelable(true);
		}
		mUpdateDialog.setContentView(view);
		initDialogViews(view);
	}
	
	private void initDialogViews(View dialogView){
		mTvVersionCode = (TextView) dialogView.findViewById(R.id.tv_version_code);
		mTvUpdateNow = (TextView) dialogView.findViewById(R.id.tv_update_now);
		mTvLookMore = (TextView) dialogView.findViewById(R.id.tv_look_more);
		mTvVersionCode.setText(mNewVersion);
		// Both buttons go to this activity's onClick, which tells them apart by view id.
		mTvLookMore.setOnClickListener(this);
		mTvUpdateNow.setOnClickListener(this);
	}
	
	private void doProcessUpdateInfo(Message msg){
		Bundle data = msg.getData();
		mNewVersion = data.getString("newVersion");
		mDownloadUrl = data.getString("downloadUrl");
	}
	
	@SuppressLint("NewApi")
	private void initSlideMenu(){
		// Without menu_frame in the content layout, the menu layout goes behind and edge sliding
		// is on; when the content already holds menu_frame, an empty view goes behind and sliding
		// is off. Either way mMenu is placed into menu_frame below.
		if (findViewById(R.id.menu_frame) == null) 
		{
			setBehindContentView(R.layout.menu_frame);
			slideMenu.setMode(SlidingMenu.LEFT);
			slideMenu.setSlidingEnabled(true);
			slideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		} 
		else
		{
			View v = new View(this);
			setBehindContentView(v);
			slideMenu.setSlidingEnabled(false);
			slideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}

		slideMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// 渐入渐出
		slideMenu.setFadeEnabled(false);
		slideMenu.setBehindScrollScale(0.000f);
		// 渐入渐出的系数
		slideMenu.setFadeDegree(0.2f);

		slideMenu.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {

			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// 菜单缩放范围 0.8---1
				float scale = (float) (percentOpen * 0.2 + 0.8);
				// percentOpen runs from 0 to 1, so the menu grows from 0.8 to full size as it
				// opens; at 0.5 it is drawn at 0.9.
				canvas.scale(scale, scale, -canvas.getWidth() / 2,
						canvas.getHeight() / 2);
			}
		});

		// 显示中间
		slideMenu.setAboveCanvasTransformer(new SlidingMenu.CanvasTransformer() {

			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// The content shrinks the other way, from 1 when closed to 0.8 when fully open,
				// about its left edge and vertical middle.
				float scale = (float) (1 - percentOpen * 0.2);
				canvas.scale(scale, scale, 0, canvas.getHeight() / 2);
			}
		});
		
		// Kept so update messages and photo results can reach the menu; the handler checks it for
		// null before use.
		mMenu = new SlideMenuFragment();
		getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.menu_frame, mMenu)
			.commit();
	}

	/**
	 * Opens or closes the side menu with animation, for callers that hold this activity.
	 */
	public void slideMenu(){
		slideMenu.toggle(true);
	}
	
	private void checkUpdateFromVip() {
		// Without a network no update check is made, so no update message arrives and the update
		// flags stay as they are.
		if(GECUtil.isNetworkAvailable(getApplicationContext()))
			GECUtil.doCheckUpdate(this,mHandler);
		
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Photo and scan results count only with RESULT_OK; the project-list codes further down
		// are forwarded whatever the result code.
		if (resultCode == RESULT_OK) {
			if (requestCode == RequestCode) {
				mMenu.changePhoto();
			} else if(requestCode == RequestCodeScan){
				// Scans containing this prefix are authorization transfer codes, and the text
				// after it is sent as scanResult.
				final String signCode = "vip.vendor.example/api/empower/";
				String scanData = data.getStringExtra("SCAN_RESULT");
				Log.e("scanResult",scanData);
				if("".equals(scanData) || scanData == null)
					return;
				else if (scanData.contains(signCode)) {
					// The transfer fragment shows its waiting state before the request goes out;
					// the reply later moves it to success or failure through mHandler.
					showTransferState(AuthorizationTransferFragment.STATE_WAIT, null);
					RequestParams params = new RequestParams();
					// split reads its first argument as a regular expression, and index 1 is the
					// text between the first and any second match; for prefix + signCode + "abc "
					// it sends "abc".
					params.addBodyParameter("scanResult", scanData
							.split(signCode, -1)[1].trim());
					params.addBodyParameter("token", GECUtil.getToken(this)
							.trim());
					params.addBodyParameter("employeeId",
							GECUtil.getEmployeeId());
					GECUtil.addHttpAuthHeaders(getApplicationContext(), params);
					HttpUtils httpUtils = GECUtil.getHttpUtils();
					httpUtils.configCurrentHttpCacheExpiry(0L);
					httpUtils.configTimeout(TIME_OUT);
					httpUtils.configSoTimeout(TIME_OUT);
					httpUtils.send(HttpRequest.HttpMethod.POST, GECConfig.host
							+ GECConfig.authorizationTransfer, params,
							new RequestCallBack<String>() {
	
								@Override
								public void onFailure(HttpException exception,
										String errorMsg) {
									// Network failures report a fixed retry message rather than
									// the exception text.
									Message msg = new Message();
									Bundle data = new Bundle();
									msg.setData(data);
									msg.what = AUTHORIZATION_TRANSFER_FAIL;
									data.putString("message", "网络错误，请重试");
									
									mHandler.sendMessage(msg);
								}
	
								@Override
								public void onSuccess(ResponseInfo<String> responseInfo) {
									String result = responseInfo.result;
									Log.e("ScanResult", result);
									try {
										JSONObject json = new JSONObject(result);
										// The reply nests two levels: the outer success picks
										// between a data error and reading rightBackJson, a JSON
										// string with its own success flag and rightBackJson.
										boolean success = json.getBoolean("success");
										if (success) {
											JSONObject jsonInner = new JSONObject(
													json.getString("rightBackJson"));
											boolean innersuccess;
	
											innersuccess = jsonInner
													.getBoolean("success");
	
											if (innersuccess) {
												JSONObject jsonInner2 = new JSONObject(
														jsonInner.getString("rightBackJson"));
												// A bindStatus of needApprove means the request
												// waits for approval; any other value, or no
												// bindStatus at all, counts as success.
												if(jsonInner2.has("bindStatus")){
													String bindStatus = jsonInner2.getString("bindStatus");
													if(bindStatus.equals("needApprove")){
														mHandler.sendEmptyMessage(AUTHORIZATION_TRANSFER_NEED_APPROVE);
													}else{
														mHandler.sendEmptyMessage(AUTHORIZATION_TRANSFER_SUCCESS);
													}
												}else{
													mHandler.sendEmptyMessage(AUTHORIZATION_TRANSFER_SUCCESS);
												}
											}

											else{
												Message msg = new Message();
												Bundle data = new Bundle();
												msg.setData(data);
												msg.what = AUTHORIZATION_TRANSFER_FAIL;
												String err = "数据错误，请重试";
												// This parses the same outer rightBackJson as
												// jsonInner, so exceptionMessage comes from the
												// failed inner reply.
												JSONObject jsonInner2 = new JSONObject(
														json.getString("rightBackJson"));
												String exceptionMessage = jsonInner2
														.getString("exceptionMessage");
												// The substring checks run in order and the first
												// match sets the text; an exceptionMessage that
												// matches none keeps the generic data error.
												if (exceptionMessage
														.contains("employeeId not correct"))
													err = "此锁未分配给当前VV登录用户，请联系公司管理员";
												else if (exceptionMessage
														.contains("no transfer record"))
													err = "不存在转移记录";
												else if (exceptionMessage
														.contains("transfered"))
													err = "已完成转移";
												else if (exceptionMessage
														.contains("no key record"))
													err = "加密锁锁信息不存在";
												else if (exceptionMessage
														.contains("key current bindStatus not correct"))
													err = "加密锁绑定状态不正确";
												else if (exceptionMessage
														.contains("key not assigned to employee"))
													err = "加密锁未分配";
	
												data.putString("message", err);
												mHandler.sendMessage(msg);
											}
										} else {
											Message msg = new Message();
											Bundle data = new Bundle();
											msg.setData(data);
											msg.what = AUTHORIZATION_TRANSFER_FAIL;
											data.putString("message", "数据错误，请重试");
	
											mHandler.sendMessage(msg);
										}
	
									} catch (JSONException e) {
										e.printStackTrace();
										Message msg = new Message();
										Bundle data = new Bundle();
										msg.setData(data);
										msg.what = AUTHORIZATION_TRANSFER_FAIL;
										// Any parse failure, a missing key included, reports the
										// exception's own message.
										data.putString("message", e.getMessage());
	
										mHandler.sendMessage(msg);
	
									}
								}
	
							});
					
					// Recorded as soon as the request is sent, not when it ends; canViewProject is
					// false once NO_PROJECTS has been handled.
					if(GECUtil.canViewProject())
						MobclickAgent.onEvent(this, GECConfig.vv_leader_Scan_TransformRight);
					else
						MobclickAgent.onEvent(this, GECConfig.vv_worker_Scan_TransformRight);
					
				} else if (scanData.contains("loginCode:")) {
					// Login codes go, with the current token, to ScanLoginActivity, which carries
					// out the login.
					String token = GECUtil.getToken(getApplicationContext());
					
					Intent intent = new Intent(this,ScanLoginActivity.class);
					intent.putExtra("code", scanData);
					intent.putExtra("token", token);
					startActivity(intent);
				} else if (scanData.contains("http")) {
					 Intent intent = new Intent(this, WebViewActivity.class);
					 intent.putExtra("url", scanData);
					 startActivity(intent);
				} else {
					Toast.makeText(getApplicationContext(), "扫描结果：" + scanData, Toast.LENGTH_LONG).show();
				}
			}
		}
		
		//项目列表的返回数据
		if(requestCode == 11 || 
           requestCode == 12 ||
           requestCode == 13 ||
           requestCode == 14){
			
			// Results for these codes go to whichever fragment now fills id_content, which may be
			// the home page or the budgeter page.
			Fragment fragment = getSupportFragmentManager().findFragmentById(
					R.id.id_content);
			fragment.onActivityResult(requestCode, resultCode, data);
        }
		
	}
	
	
	private void showTransferState(int state,String info){
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		// The first call adds the fragment on top of id_content; later calls reuse and show it, so
		// one instance lives until it is removed and cleared.
		if (mTransferFrag == null){
			mTransferFrag = new AuthorizationTransferFragment();
			transaction.add(R.id.id_content, mTransferFrag);
		}else
			transaction.show(mTransferFrag);
		
		mTransferFrag.setStateAndInfo(state, info);
		transaction.commitAllowingStateLoss();
	}
	
	/**
	 * Only drops the reference; a caller that needs the fragment gone from the screen removes it
	 * first, as the NEED_APPROVE case does.
	 */
	public void clearTransferFragment(){
		mTransferFrag = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		//消除通知
		NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);     
        // Cancels the notification posted under id 1 each time the screen comes back to the front.
        notificationManager.cancel(1);
        
		// MobclickAgent.onResume and onPause are called in pairs so the analytics library can time
		// this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes layers in order: an open menu first, then the transfer fragment, and
		// otherwise it sends the user to the home screen, leaving this activity running. An
		// exception in these steps falls through to the default back handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			try {
				if(slideMenu.isMenuShowing()){
					slideMenu.toggle(true);
					return true;
				}
				
				//若当前页面为授权转移页面
				if(this.mTransferFrag != null){
					FragmentTransaction action = 
							getSupportFragmentManager().beginTransaction();
					action.remove(mTransferFrag);
					action.commitAllowingStateLoss();
					mTransferFrag = null;
					return true;
				}

				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
				return true;
			} catch (Exception e) {
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_update_now:
			openUrl(mDownloadUrl);
			mUpdateDialog.dismiss();
			break;
		case R.id.tv_look_more:
			openUrl(mAppInfoUrl);
			mUpdateDialog.dismiss();
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Hands the URL to whichever app handles ACTION_VIEW for it, usually a browser.
	 */
	private void openUrl(String url){
		Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_VIEW);
	    Uri content_url = Uri.parse(url);
	    intent.setData(content_url);
	    startActivity(intent);
	}
}
