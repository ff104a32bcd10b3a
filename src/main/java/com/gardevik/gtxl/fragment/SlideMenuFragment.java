/*
 * Builds the side menu: onCreateView inflates the layout, binds its views, sets the red update dot
 * and routes every click to onClick. onClick opens a CommonFragmentActivity screen chosen by a
 * "type" extra, the task list, or a phone call. initView, changePhoto and onResume each load the
 * head photo through the shared loader from GECUtil, first setting the same placeholder for
 * loading and failure. Views are bound only in onCreateView, so setHasUpdate, changePhoto and
 * initView depend on that having run; only setHasUpdate checks for it.
 */
package com.gardevik.gtxl.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.activity.CommonFragmentActivity;
import com.gardevik.gtxl.activity.MyTasksActivity;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.umeng.analytics.MobclickAgent;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * 左侧菜单Fragment
 */
public class SlideMenuFragment extends BaseFragment implements View.OnClickListener {
	private LinearLayout areaMyInfo;
	private LinearLayout areaSettings;
	private LinearLayout areaFeedback;
	private LinearLayout areaService;
	private LinearLayout areaMyTasks;

	private CircleImageView imageHead;
	private TextView textUserName;
	private ImageView imageCall;
	private ImageView redIcon;
	private TextView mTextKeyCode;
	
	/**
	 * Request code passed to the host activity's startActivityForResult for both profile entries,
	 * so the result arrives in that activity's onActivityResult with this value, not in this
	 * fragment's.
	 */
	private int RequestCode=100;
    private String vipPhone="4000000000";
    
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.fragment_slidemenu, null);

		areaMyInfo = ((LinearLayout) view.findViewById(R.id.area_myinfo));
		areaSettings = (LinearLayout) view.findViewById(R.id.area_setting);
		areaFeedback = (LinearLayout) view.findViewById(R.id.area_feedback);
		areaService=(LinearLayout) view.findViewById(R.id.area_service);
		areaMyTasks=(LinearLayout) view.findViewById(R.id.area_mytasks);

		imageHead = (CircleImageView) view.findViewById(R.id.myheadphoto);
		textUserName = (TextView) view.findViewById(R.id.myname);
		imageCall = (ImageView) view.findViewById(R.id.vipcall);
		redIcon = (ImageView) view
				.findViewById(R.id.slidingmenu_icon_redpoint);
		mTextKeyCode = (TextView) view.findViewById(R.id.tv_sliding_key_code);

		// The dot is hidden only when both update checks return false; either one alone turns it
		// on.
		if (!GECUtil.ifNeedUpdate(getActivity()) && !GECUtil.ifNeedUpdateFromVip(getActivity())) {
			redIcon.setVisibility(View.GONE);
		} else {
			redIcon.setVisibility(View.VISIBLE);
		}

		areaMyInfo.setOnClickListener(this);
		areaSettings.setOnClickListener(this);
		areaFeedback.setOnClickListener(this);
		areaService.setOnClickListener(this);
		imageHead.setOnClickListener(this);
		imageCall.setOnClickListener(this);
		areaMyTasks.setOnClickListener(this);

		initView();

		return view;
	}

	/**
	 * Shows or hides the update dot. If it runs before onCreateView has bound the dot, it does
	 * nothing and the value is not kept, so the next onCreateView decides again from the GECUtil
	 * checks.
	 */
	public void setHasUpdate(boolean hasUpdate){
		if(redIcon!=null){
			if (hasUpdate) {
				redIcon.setVisibility(View.VISIBLE);
			} else {
				redIcon.setVisibility(View.GONE);
			}
		}

	}
	
	private void initView(){
		SharedPreferences sp = getActivity().getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		textUserName.setText(GECUtil.getUserName(getActivity()));
		// Shows the stored keyCode, or 无 when that key is absent from the userInfo preferences.
		mTextKeyCode.setText("加密锁:"+sp.getString("keyCode", "无"));
		GECUtil.setContext(getActivity());
		// When a network is available, the cached copy of the head photo is cleared so that
		// display below fetches it again; offline, the cached copy is left in place.
		if (GECUtil.isNetworkAvailable(getActivity())) {
			GECUtil.getBitmapUtils().clearCache(GECConfig.host+ GECConfig.downloadHeadUrl + GECUtil.getEmployeeId());
		}
		
		GECUtil.getBitmapUtils().configDefaultLoadFailedImage(
				R.drawable.lxicon50x50);
		GECUtil.getBitmapUtils().configDefaultLoadingImage(
				R.drawable.lxicon50x50);
		GECUtil.getBitmapUtils().display(imageHead,
				GECConfig.host + GECConfig.downloadHeadUrl + GECUtil.getEmployeeId());
	}

	@Override
	public void onClick(View v) {
		// One intent serves every CommonFragmentActivity entry, and each case sets the "type"
		// extra that picks the screen; the task and call cases do not use it.
		Intent intent = new Intent(getActivity(), CommonFragmentActivity.class);
		switch (v.getId()) {
		case R.id.myheadphoto:

			MobclickAgent.onEvent(getActivity(), GECConfig.vv_click_MyPhoto);
			intent.putExtra("type", "myinfo");
			getActivity().startActivityForResult(intent, RequestCode);
			break;
		case R.id.area_myinfo:
			MobclickAgent.onEvent(getActivity(), GECConfig.vv_click_MyInfo);
			intent.putExtra("type", "myinfo");
			getActivity().startActivityForResult(intent, RequestCode);
			break;
		case R.id.area_mytasks://点击我的任务按钮
			Intent taskiIntent = new Intent(getActivity(),MyTasksActivity.class);
			// Started from the fragment rather than the activity, and without a result, unlike the
			// profile entries.
			startActivity(taskiIntent);
			break; 
		case R.id.area_service:
			intent.putExtra("type","service");
			getActivity().startActivity(intent);
			break;
		case R.id.area_setting:// 设置
			MobclickAgent.onEvent(getActivity(), GECConfig.vv_click_Set);
			intent.putExtra("type", "setting");
			getActivity().startActivity(intent);
			break;
		case R.id.area_feedback:// 意见反馈
			MobclickAgent.onEvent(getActivity(), GECConfig.vv_click_Feedback);
			intent.putExtra("type", "feedback");
			getActivity().startActivity(intent);
			break;
		case R.id.vipcall:
			MobclickAgent.onEvent(getActivity(), GECConfig.vv_click_call_vip);
			// Replaces the shared intent with a direct call action, which dials without showing
			// the dialer first and needs the call-phone permission.
			intent=new Intent("android.intent.action.CALL",Uri.parse("tel:"+vipPhone)) ;
			getActivity().startActivity(intent);
			break;
		}
	}

	/**
	 * Refreshes the head image from the userInfo preferences. When useDefaultPhoto is set or
	 * absent it shows a built-in picture; otherwise it fetches the uploaded photo by head photo
	 * id. Example: with defaultPhoto missing, position 2 goes to GECUtil.getPhotoId; with 9 or
	 * more, the image stays as it was.
	 */
	public void changePhoto(){
		SharedPreferences sp = getActivity().getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		boolean useDefaultPhoto = sp.getBoolean("useDefaultPhoto", true);
		if (useDefaultPhoto) {
			int position = sp.getInt("defaultPhoto", 2);
			if (position <= 8) {
				imageHead.setImageDrawable(getActivity().getResources().getDrawable(GECUtil.getPhotoId(position)));
			}
		} else {
			GECUtil.getBitmapUtils().configDefaultLoadFailedImage(
					R.drawable.lxicon50x50);
			GECUtil.getBitmapUtils().configDefaultLoadingImage(
					R.drawable.lxicon50x50);
			GECUtil.getBitmapUtils().display(imageHead,
					GECConfig.host + GECConfig.downloadHeadUrl + GECUtil.getHeadPhotoId());
		}
	}

	/**
	 * Reloads the photo by employee id on every resume, so a picture that changePhoto set from a
	 * different URL can be replaced when the fragment resumes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		GECUtil.getBitmapUtils().configDefaultLoadFailedImage(
				R.drawable.lxicon50x50);
		GECUtil.getBitmapUtils().configDefaultLoadingImage(
				R.drawable.lxicon50x50);
		GECUtil.getBitmapUtils().display(imageHead,
				GECConfig.host + GECConfig.downloadHeadUrl + GECUtil.getEmployeeId());
	}
}
