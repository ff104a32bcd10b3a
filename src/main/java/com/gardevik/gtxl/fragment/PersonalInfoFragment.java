/*
 * Shows a profile screen either for the signed-in user or for a given contact, and lets the user
 * replace their own head photo. onCreateView picks the data source from isUser, so setIsUser and
 * setContacter must be called before the view is created. A photo choice comes back through
 * changePhoto. That method stores the choice in the "userInfo" preferences, sets the file path and
 * calls doUploadHead. The upload callback then talks to mHandler through message codes. The
 * filepath and dialog fields are shared across these steps: the handler reads filepath to build
 * placeholder images and dismisses the dialog that doUploadHead showed.
 */
package com.gardevik.gtxl.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.activity.ChoosePhotoActivity;
import com.gardevik.gtxl.model.Contacter;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.FileBody;
import com.lidroid.xutils.http.client.multipart.content.StringBody;
import com.umeng.analytics.MobclickAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoFragment extends BaseFragment{

	private CircleImageView mImageHead;
	private TextView mTextName;
	private TextView mTextJob;
	private TextView mTextDepartment;
	private TextView mTextCompany;
	private TextView mTextPhone;
	private TextView mTextOthers;
	private TextView mTextLock;
	/**
	 * Defaults to true, so a fragment that is never configured shows the signed-in user's data.
	 */
	private boolean isUser = true;
	/**
	 * Read only when isUser is false; it must then be non-null before the view is created, or
	 * loadContacter fails on its first getter.
	 */
	private Contacter contacter;
	private String imageUrl;
	private String localUrl;

	private LinearLayout layoutLock;

	/**
	 * Passed to the activity's startActivityForResult, so the chosen photo comes back to the
	 * hosting activity, not to this fragment.
	 */
	private int RequstCodeChoosePhoto = 101;

	
	/**
	 * Shown by doUploadHead and dismissed by mHandler on any fail message or once the reloaded
	 * head has finished loading.
	 */
	private ProgressDialog dialog;
	
	private static final int UPLOAD_HEADPHOTO_SUCCESS = 0x00;
	private static final int UPLOAD_HEADPHOTO_FAIL = 0x01;
	private static final int DOWNLOAD_HEADPHOTO_SUCCESS = 0x03;
	private static final int DOWNLOAD_HEADPHOTO_FAIL = 0x04;
	
	public void setIsUser(boolean isUser){
		this.isUser = isUser;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_personalinfo, null);
		findView(view);
		
		// Both loaders set the shared BitmapUtils placeholders before displaying, because the
		// upload handler may have replaced them with a decoded local file.
		if (isUser)
			loadUserdata();
		else
			loadContacter();
		mImageHead.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), GECConfig.vv_click_MyPhoto_MyInfo);
				// Only the user's own head can be changed; tapping a contact's head just logs the
				// analytics event.
				if(isUser){
					Intent intent = new Intent(getActivity(),ChoosePhotoActivity.class);
					// Launched from the activity, so its onActivityResult receives the result;
					// changePhoto expects that result intent with the "selected" and "imagepath"
					// extras.
					getActivity().startActivityForResult(intent, RequstCodeChoosePhoto);
				}
			}
		});
		return view;
	}

	/**
	 * 加载他人个人信息情况
	 */
	private void loadContacter() {
		// The head URL is the download path followed by the contact's id.
		GECUtil.getBitmapUtils().configDefaultLoadFailedImage(R.drawable.lxicon50x50);
		GECUtil.getBitmapUtils().configDefaultLoadingImage(R.drawable.lxicon50x50);
		GECUtil.getBitmapUtils().display(mImageHead,
				GECConfig.host + GECConfig.downloadHeadUrl + contacter.getId());

		mTextName.setText(contacter.getName());
		mTextJob.setText(contacter.getJob());
		mTextDepartment.setText(contacter.getDepartmentName());
		mTextCompany.setText(contacter.getCustomerName());
		mTextOthers.setText("");
		mTextPhone.setText(contacter.getPhone());
		// The lock row belongs only to the signed-in user, so it is hidden for contacts.
		layoutLock.setVisibility(View.GONE);
	}

	/**
	 * 加载用户个人信息
	 */
	private void loadUserdata() {
		SharedPreferences sp = getActivity().getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		GECUtil.getBitmapUtils().configDefaultLoadFailedImage(R.drawable.lxicon50x50);
		GECUtil.getBitmapUtils().configDefaultLoadingImage(R.drawable.lxicon50x50);
		GECUtil.getBitmapUtils().display(mImageHead,
				GECConfig.host + GECConfig.downloadHeadUrl + GECUtil.getEmployeeId());
		layoutLock.setVisibility(View.VISIBLE);
		// Shows "无" when no keyCode has been stored; the other fields fall back to an empty
		// string.
		mTextLock.setText(sp.getString("keyCode", "无"));
		mTextName.setText(GECUtil.getUserName(getActivity()));
		mTextJob.setText(sp.getString("jobName", ""));
		mTextDepartment.setText(sp.getString("departmentName", ""));
		mTextCompany.setText(sp.getString("customerName", ""));
		mTextOthers.setText(sp.getString("others", ""));
		mTextPhone.setText(sp.getString("mobile", ""));
		imageUrl = sp.getString("photoUrl", "");
	}

	private void findView(View view) {
		mImageHead = (CircleImageView) view.findViewById(R.id.personalinfo_head);
		mTextName = (TextView) view.findViewById(R.id.personalinfo_name);
		mTextJob = (TextView) view.findViewById(R.id.personalinfo_job);
		mTextDepartment = (TextView) view.findViewById(R.id.personalinfo_department);
		mTextCompany = (TextView) view.findViewById(R.id.personalinfo_company);
		mTextOthers = (TextView) view.findViewById(R.id.personalinfo_memo);
		mTextPhone = (TextView) view.findViewById(R.id.personalinfo_phone);
		mTextLock = (TextView) view.findViewById(R.id.personalinfo_lock);
		layoutLock = (LinearLayout) view.findViewById(R.id.area_personalinfo_lock);
	}

	public void setContacter(Contacter contacter) {
		this.contacter = contacter;
	}

	/**
	 * Set by changePhoto and read later by mHandler on upload success, so it must still point at
	 * the uploaded image when that message arrives.
	 */
	String filepath;
	/**
	 * 切换头像
	 * @param intent
	 */
	@SuppressWarnings("deprecation")
	public void changePhoto(Intent intent){
		SharedPreferences sp = getActivity().getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		// A missing "selected" extra reads as 2, which takes the bundled-photo branch.
		int position = intent.getIntExtra("selected", 2);
		// Positions up to 8 map to bundled drawables through GECUtil.getPhotoId; any higher
		// position means a picture picked from storage, recorded as defaultPhoto 9.
		if (position <= 8) {
			mImageHead.setImageDrawable(getActivity().getResources().getDrawable(GECUtil.getPhotoId(position)));
			editor.putBoolean("useDefaultPhoto", true);
			editor.putInt("defaultPhoto", position);
			editor.commit();
			// The bundled drawable has no file of its own, so it is written to localhead.png under
			// external storage to give the multipart upload a file to send.
			filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/vv/files/";
			File f = new File(filepath);
			if(!f.exists()){
				f.mkdirs();
			}
			filepath += "localhead.png";
			File f1 = new File(filepath);
			// Any earlier copy is deleted and recreated, so the file holds only the newly chosen
			// photo.
			if(f1.exists()){
				f1.delete();
			}
			try {
				f1.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), GECUtil.getPhotoId(position));
			GECUtil.saveBitMap(bmp,filepath);
		} else {
			GECUtil.getBitmapUtils().configDefaultLoadFailedImage(R.drawable.t02);
			GECUtil.getBitmapUtils().configDefaultLoadingImage(R.drawable.t02);
			GECUtil.getBitmapUtils().display(mImageHead, intent.getStringExtra("imagepath"));
			editor.putBoolean("useDefaultPhoto", false);
			editor.putInt("defaultPhoto", 9);
			editor.putString("photoUrl", intent.getStringExtra("imagepath"));
			editor.commit();
			// For a picked picture the upload sends the original file path straight from the
			// intent.
			filepath = intent.getStringExtra("imagepath");
		}
		// 上传头像的网络请求
		try {
			doUploadHead(filepath);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(UPLOAD_HEADPHOTO_FAIL);
		}
	}
	
	/**
	 * Built without a Looper argument, it runs handleMessage on the thread that constructs the
	 * fragment, so the HTTP and image callbacks update views there.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			// Once the screen has been left during the upload, its dialog and views are gone and
			// the messages are ignored.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			// After an upload succeeds, the local image becomes the placeholder while the server
			// copy is fetched by GECUtil.getHeadPhotoId. The dialog stays open until that load
			// reports success or failure.
			case UPLOAD_HEADPHOTO_SUCCESS:
				GECUtil.getBitmapUtils()
						.configDefaultLoadFailedImage(BitmapFactory.decodeFile(filepath));
				GECUtil.getBitmapUtils()
						.configDefaultLoadingImage(BitmapFactory.decodeFile(filepath));
				GECUtil.getBitmapUtils().display(mImageHead,
						(GECConfig.host + GECConfig.downloadHeadUrl + GECUtil.getHeadPhotoId()),
						new DefaultBitmapLoadCallBack<CircleImageView>() {

							@Override
							public void onLoadCompleted(CircleImageView container, String uri, Bitmap bitmap,
									BitmapDisplayConfig config, BitmapLoadFrom from) {
								mHandler.sendEmptyMessage(DOWNLOAD_HEADPHOTO_SUCCESS);
							}

							@Override
							public void onLoadFailed(CircleImageView container, String uri, Drawable drawable) {
								mHandler.sendEmptyMessage(DOWNLOAD_HEADPHOTO_FAIL);
							}

						});
				break;
			case UPLOAD_HEADPHOTO_FAIL:
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
				break;
			case DOWNLOAD_HEADPHOTO_SUCCESS:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				Log.e("download_headphoto_success", "success");
				break;
			case DOWNLOAD_HEADPHOTO_FAIL:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				Log.e("download_headphoto_fail", "fail");
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 上传头像
	 */
	private void doUploadHead(String filepath) throws UnsupportedEncodingException {
		// Shown before the request starts; each outcome path ends in a handler message that
		// dismisses it, except UPLOAD_HEADPHOTO_SUCCESS, which waits for the reload.
		dialog = ProgressDialog.show(getActivity(),"请稍后", "头像上传中。。。");
		RequestParams params = new RequestParams();
		MultipartEntity entity = new MultipartEntity();

		File file = new File(filepath);
		FileBody fb = new FileBody(file);
		// The employee id travels as a second multipart field named "employeeId", next to the
		// image in "head".
		StringBody employeeId = new StringBody(GECUtil.getEmployeeId());

		entity.addPart("head", fb);
		entity.addPart("employeeId", employeeId);
		params.setBodyEntity(entity);
		// 添加权限
		GECUtil.addHttpAuthHeaders(getActivity(), params);
		HttpUtils mHttpUtils = GECUtil.getHttpUtils();

		// Expiry 0 keeps the shared HttpUtils from answering the POST from its cache; both
		// timeouts are 50000 ms, i.e. 50 seconds each.
		mHttpUtils.configCurrentHttpCacheExpiry(0L);
		mHttpUtils.configTimeout(50000);
		mHttpUtils.configSoTimeout(50000);
		mHttpUtils.send(HttpRequest.HttpMethod.POST, GECConfig.host + GECConfig.uploadHead, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String msg) {
						Log.e("uploadHead--error", String.valueOf(exception.getMessage()));
						mHandler.sendEmptyMessage(UPLOAD_HEADPHOTO_FAIL);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.e("uploadHead--success", responseInfo.result);
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							// The response must be JSON with a boolean "success" and a string
							// "rightBackJson". If either is absent, a JSONException is thrown and
							// the UPLOAD_HEADPHOTO_FAIL path runs.
							if (json.getBoolean("success")) {
								String headId = json.getString("rightBackJson");
								// Through the view's context, which stays when the screen was left
								// during the upload, so the new head is still recorded.
								SharedPreferences sp = mImageHead.getContext().getSharedPreferences("userInfo",
										Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								editor.putBoolean("useDefaultPhoto",false);
								editor.putString("photoUrl", headId);
								editor.commit();
								// Clears the cached image for the new id's URL so the next display
								// fetches it from the server.
								GECUtil.getBitmapUtils()
										.clearCache(GECConfig.host + GECConfig.downloadHeadUrl + headId);
								// The side menu shows the head by employee id when it resumes; its
								// cached copy is the old photo.
								GECUtil.getBitmapUtils().clearCache(
										GECConfig.host + GECConfig.downloadHeadUrl + GECUtil.getEmployeeId());
								mHandler.sendEmptyMessage(UPLOAD_HEADPHOTO_SUCCESS);
							} else {
								// A false success flag sends DOWNLOAD_HEADPHOTO_FAIL, whose
								// handling also dismisses the dialog.
								mHandler.sendEmptyMessage(DOWNLOAD_HEADPHOTO_FAIL);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(UPLOAD_HEADPHOTO_FAIL);
						}
					}
				});
	}
}
