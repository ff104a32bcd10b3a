/*
 * Searches contacts as the user types. Each text change goes to a web POST when the network is up,
 * or to a background DB query by name when it is not. Both paths number the search from
 * mSearchCount and post a result list to mHandler on the main thread. mHandler passes the list to
 * ContacterListFragment only if that number is still the latest. The web reply's "rightBackJson"
 * text is parsed by doParseContacter into mContacters, and getDepartmentInfo splits out each
 * contact's organization. A loading dialog covers web searches and is closed on failure, on a
 * parse error or on any success message.
 */
package com.gardevik.gtxl.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.gardevik.gtxl.R;
import com.gardevik.gtxl.fragment.ContacterListFragment;
import com.gardevik.gtxl.model.Contacter;
import com.gardevik.gtxl.model.Department;
import com.gardevik.gtxl.util.ActivityUtil;
import com.gardevik.gtxl.util.DBUtil;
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

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: SearchContacterActivity 
 * @Description: 搜索联系人
 */
public class SearchContacterActivity extends FragmentActivity {
	private EditText mEditTextWord;
	private RippleView mRippleCancel;
	
	/**
	 * Created in addFragment. mHandler pushes each accepted list into it through changeDate.
	 */
	private ContacterListFragment mFragment;
	
	/**
	 * Sent by the DB thread. Unlike the web code, it never touches the dialog, because offline
	 * searches never show it.
	 */
	private static final int QUERY_FINISH = 0;
	/**
	 * Sent by the web callback. mHandler also closes the loading dialog on this code.
	 */
	private static final int SEARCH_FROM_WEB_SUCCESS = 1;
	
	/**
	 * Written by the web parser. Each search replaces the whole list rather than adding to it.
	 */
	private ArrayList<Contacter> mContacters;
	/**
	 * Number of the latest search; mHandler shows only that search's list, which its message carries.
	 */
	private int mSearchCount;
	
	/**
	 * Created lazily on the first web search and reused for later ones.
	 */
	private HttpUtils mHttpUtils;
	/**
	 * Stays null until showLoadingDialog first runs, which is why mHandler checks it for null.
	 */
	private LoadingDialog mLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GECUtil.setStatusBar(this);
		setContentView(R.layout.activity_search_project);
		// Views and the text listener are set up before the fragment is added. A search can only
		// start from user input, which comes after onCreate.
		initViews();
		addFragment();
	}
	
	private void initViews() {
		findViews();
		initTextSearch();
		initCacelBtn();
	}
	
	private void findViews() {
		mEditTextWord = (EditText) findViewById(R.id.et_search);
		mRippleCancel = (RippleView) findViewById(R.id.ripple_cancel_search);
	}
	
	private void initTextSearch() {
		mEditTextWord.setHint("输入联系人姓名");
		mEditTextWord.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 有网络时从网络搜索，否则从本地DB搜索
				if(GECUtil.isNetworkAvailable(getApplicationContext())) {
					// Runs on every keystroke, so several requests can be in flight at once.
					// Only the latest search's reply fills the list.
					doSearchFromWeb(mEditTextWord.getText().toString().trim());
				} else {
					doSearchFromDB(mEditTextWord.getText().toString().trim());
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	private void initCacelBtn() {
		mRippleCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * The number is taken on the main thread before the worker starts, so numbers follow keystroke
	 * order even when queries finish out of order. Empty text skips the query and posts an empty
	 * list, which clears the fragment. On SQLException nothing is posted and the list keeps its
	 * old results.
	 */
	private void doSearchFromDB(final String text) {
		final int search = ++mSearchCount;
		new Thread() {
			public void run() {
				ArrayList<Contacter> contacters = new ArrayList<Contacter>();
				
				try {
					if(!TextUtils.isEmpty(text)) {
						// The query's result is cast to ArrayList so it can travel in the message.
						contacters = (ArrayList<Contacter>) DBUtil.queryContacterByName(text);
					}
					mHandler.obtainMessage(QUERY_FINISH, search, 0, contacters).sendToTarget();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/** 
	 * 从网络搜索联系人
	 */
	private void doSearchFromWeb(String text) {
		// Empty text sends no request and takes no new number, so the list keeps what it shows. A
		// reply still pending for the previous number can still be displayed.
		if(TextUtils.isEmpty(text)) {
			return;
		}
		final int search = ++mSearchCount;
		
		// The dialog is non-cancelable, so it stays up until a callback or mHandler dismisses it.
		showLoadingDialog();
		
		RequestParams params = new RequestParams();
        params.addBodyParameter("customerId", GECUtil.getCustomerId(getApplicationContext()));
        params.addBodyParameter("searchText", text);
        // Auth headers are added to the same params object that carries the body.
        GECUtil.addHttpAuthHeaders(getApplicationContext(), params);
        
        if(mHttpUtils == null) {
        	mHttpUtils = GECUtil.getHttpUtils();
        }
        // 缓存时间，0表示不缓存
        mHttpUtils.configCurrentHttpCacheExpiry(0);
        // 连接超时3秒
        mHttpUtils.configTimeout(3000);
        // socket连接超时3秒
        mHttpUtils.configSoTimeout(3000);
        // The reply callbacks capture the search number, so each reply is tagged with the
        // keystroke that caused it.
        mHttpUtils.send(HttpRequest.HttpMethod.POST, GECConfig.host + GECConfig.searchContacters, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				// No message is posted on failure, so the list stays as it was.
				Toast.makeText(SearchContacterActivity.this, "网络错误，请重试", Toast.LENGTH_SHORT).show();
				mLoadingDialog.dismiss();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.e("LoginResult", responseInfo.result);
				
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					// The reply is a JSON object whose "rightBackJson" field is itself JSON array
					// text, parsed a second time in doParseContacter.
					String result = json.getString("rightBackJson");
					doParseContacter(result);
					// Only reached if parsing finished. A JSONException skips this message, so the
					// catch below dismisses the dialog.
					mHandler.obtainMessage(SEARCH_FROM_WEB_SUCCESS, search, 0, mContacters).sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
					// Any missing key in any element also lands here, because getString throws on
					// absent keys. One bad element fails the whole search.
					mLoadingDialog.dismiss();
					Toast.makeText(SearchContacterActivity.this, "搜索失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * One dialog instance is reused across searches and reconfigured before each show.
	 */
	private void showLoadingDialog() {
		if (mLoadingDialog == null) {
			mLoadingDialog = new LoadingDialog(this);
		}
		mLoadingDialog.setCanceledOnTouchOutside(false);
		mLoadingDialog.setCancelable(false);
		mLoadingDialog.setContent("正在搜索...");
		mLoadingDialog.show();
	}
	
	private void addFragment() {
		mFragment = new ContacterListFragment();
		// Puts the list fragment into id_content.
		getSupportFragmentManager().beginTransaction().replace(R.id.id_content, mFragment).commit();
	}
	
	/**
	 * A Handler built without a Looper binds to the thread that constructs it. Here that is the
	 * activity's main thread, so fragment updates run there even when the message came from the DB
	 * thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case QUERY_FINISH:
				// For example, typing "a" then "ab" gives numbers 1 and 2. If reply 1 arrives
				// after reply 2, arg1 is 1 while mSearchCount is 2, so reply 1 is dropped.
				if (msg.arg1 == mSearchCount) {
					mFragment.changeDate((ArrayList<Contacter>) msg.obj);
				}
				break;
			case SEARCH_FROM_WEB_SUCCESS:
				// The dialog is closed for any web success, even a stale one. So an older reply
				// can close it while a newer request is still pending.
				if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
				if (msg.arg1 == mSearchCount) {
					mFragment.changeDate((ArrayList<Contacter>) msg.obj);
				}
				break;
			}
		}
	};
	
	// 解析通讯录JSON
	private void doParseContacter(String json) throws JSONException {
		// Builds a new mContacters list from a JSON array, one Contacter per element. If a
		// required key is missing, getString throws midway. mContacters then holds the items
		// parsed so far, but no message sends them.
		String employeeId, customerId, 
				organization, empName, empPosition,
				empHeadUrl, empPhone;
		
		JSONArray jsonArray = new JSONArray(json);
		int count = jsonArray.length();
		mContacters = new ArrayList<Contacter>();
		
		for(int i = 0; i < count; i++) {
			Contacter item = new Contacter();
			JSONObject object = jsonArray.getJSONObject(i);
			
			employeeId = object.getString("employeeId");
			item.setId(employeeId);
			customerId = object.getString("customerId");
			item.setCustomer(customerId);
			
			// 解析所属部门的id和名称
			organization = object.isNull("organization") ? "" : object.getString("organization");
			String[] department = getDepartmentInfo(organization);
			item.setDepartment(department[0]);
			item.setDepartmentName(department[1]);
			
			empName = object.getString("realName");
			item.setName(empName);
			
			empPosition = object.getString("positionNameFromInput");
			// The job is set only when the position is neither empty nor the text "null".
			// Otherwise the Contacter keeps its default job.
			if(!TextUtils.isEmpty(empPosition) && !empPosition.equals("null")) {
				item.setJob(object.getString("positionNameFromInput"));
			}
			
			empHeadUrl = object.getString("photoUrl");
			item.setHeadURI(empHeadUrl);
			
			empPhone = object.getString("mobilePhone");
			item.setPhone(empPhone);
			
			// Every contact gets the same customer name from GECUtil, not a value from the reply.
			item.setCustomerName(GECUtil.getCustomerName());
			// 增加唯一标识
			item.setGlobalId(object.getString("globalId"));
			item.setInner(true);

			mContacters.add(item);	
		}
	}
	
	/**
	 * Returns a two-element array of department id then name. Empty or "null" input gives a
	 * placeholder group built from the customer id; for example, id "12" yields
	 * "Department_NoGroup12" named "未分组". Any other input must be a JSON object with
	 * organizationId and organizationName, or a JSONException propagates to the caller.
	 */
	private String[] getDepartmentInfo(String str) throws JSONException {
		String grId = null;
		String grName = null;
		
		if(TextUtils.isEmpty(str) || str.equals("null")) {
			// The Department object only carries the two values and is not kept.
			Department depart = new Department();
			depart.setId("Department_NoGroup" + GECUtil.getCustomerId());
			depart.setName("未分组");
			grId = depart.getId();
			grName = depart.getName();
			
		} else {
			JSONObject organization = new JSONObject(str);
			grId = organization.getString("organizationId");
			grName = organization.getString("organizationName");
		}
		return new String[]{grId, grName};
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The activity is registered with ActivityUtil while resumed and removed again in onPause.
		ActivityUtil.getActivityUtil().addActivity(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		ActivityUtil.getActivityUtil().removeActivity(this);
	}

}
