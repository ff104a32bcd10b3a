/*
 * Polls a server for notifications, stores new ones in the local database and raises one system
 * notification when any are new. onStartCommand starts a background fetch and sets a wake-up alarm
 * three minutes ahead for AlarmReciever. The HTTP success callback fills the four category lists,
 * saves the returned date as the next request version and posts GET_NOTIFY_SUCCESS. The handler
 * then starts a save thread, which sets shouldNotify when it creates any per-employee relation row
 * and posts SAVE_NOTIFY_SUCCESS, after which the handler notifies and broadcasts. The lists,
 * version and shouldNotify are shared by the callback, the save thread and the handler.
 */
package com.gardevik.gtxl.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.activity.FragmentMainActivity;
import com.gardevik.gtxl.activity.NotifyListActivity;
import com.gardevik.gtxl.model.RelationshipUserNotification;
import com.gardevik.gtxl.reciever.AlarmReciever;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于定时获取消息通知的Service
 * 
 */
public class NotifyService extends Service {

	/**
	 * Action of the broadcast sent right after a system notification is posted.
	 */
	public static final String NOITIFYBROADCAST = "gldNotificationBroadCast";
	/**
	 * Message codes for mHandler: GET_NOTIFY_SUCCESS follows a parsed response and
	 * SAVE_NOTIFY_SUCCESS follows a completed database save.
	 */
	private static final int GET_NOTIFY_SUCCESS = 1;
	private static final int GET_NOTIFY_FAIL = 2;
	private static final int SAVE_NOTIFY_SUCCESS = 3;

	private NotificationManager mNotificationManager;

	/**
	 * Holds the version sent with each request and is then overwritten with the response's date.
	 */
	private String version;

	/**
	 * One list per message category; each is refilled only when its key in the response is
	 * non-null, otherwise it keeps what an earlier fetch left in it.
	 */
	private ArrayList<com.gardevik.gtxl.model.Notification> employeeList = new ArrayList<com.gardevik.gtxl.model.Notification>();
	private ArrayList<com.gardevik.gtxl.model.Notification> companyList = new ArrayList<com.gardevik.gtxl.model.Notification>();
	private ArrayList<com.gardevik.gtxl.model.Notification> systemList = new ArrayList<com.gardevik.gtxl.model.Notification>();
	private ArrayList<com.gardevik.gtxl.model.Notification> organizationList = new ArrayList<com.gardevik.gtxl.model.Notification>();

	/**
	 * Set only when the save pass creates a new relation row; it gates whether the user is
	 * notified.
	 */
	private boolean shouldNotify;

	/**
	 * Created during field initialisation on the main thread, where services are constructed, so
	 * messages run there, which is why the database work is pushed to a separate thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_NOTIFY_SUCCESS:
				doSaveNofifications();
				break;
			case SAVE_NOTIFY_SUCCESS:
				if (shouldNotify) {
					// Count is the total size of all four lists, not the number of new rows, e.g.
					// 2 employee entries plus 1 system entry gives 3.
					int count = doGetNotifyNumbers();
					if (count > 0) {
						Intent intent;
						if (mNotificationManager == null) {
							mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						}
						Notification notify = new Notification(
								R.drawable.desk_icon, "您有新的消息",
								System.currentTimeMillis());
						notify.defaults = Notification.DEFAULT_ALL;
						// Users allowed to view projects open the notification list; everyone else
						// opens the main screen.
						if (GECUtil.canViewProject(getApplicationContext())) {
							intent = new Intent(getApplicationContext(),
									NotifyListActivity.class);
						} else {
							intent = new Intent(getApplicationContext(),
									FragmentMainActivity.class);
						}
						PendingIntent pi = PendingIntent.getActivity(
								getApplicationContext(), 0, intent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						notify.setLatestEventInfo(getApplicationContext(),
								"新消息", "您收到了新消息，点击查看", pi);
						// The fixed id 1 means each new posting replaces the previous one instead
						// of stacking.
						mNotificationManager.notify(1, notify);
						doSendBroadCast();
					}
				}
				break;
			default:
				break;
			}
		};
	};

	private void doSendBroadCast() {
		Intent intent = new Intent(NOITIFYBROADCAST);
		sendBroadcast(intent);
	}

	private void doSaveNofifications() {
		new Thread() {
			@Override
			public void run() {
				try {
					// Reset before the pass so only rows created in this pass can trigger a
					// notification.
					shouldNotify = false;
					// The database must be initialised before any query below.
					DBUtil.init(getApplicationContext());
					for (int i = 0; i < employeeList.size(); i++) {
						com.gardevik.gtxl.model.Notification notifyTemp = employeeList.get(i);
						com.gardevik.gtxl.model.Notification notifyDB = DBUtil
								.queryNotificationById(notifyTemp.getId());
						if (notifyDB == null) {// DB为空，即无此消息，则保存
							DBUtil.saveOrUpdateNotification(notifyTemp);
						}
						// The relation row is checked even when the notification already existed,
						// because it is keyed per employee as well.
						saveRelationshipUserNotification(notifyTemp);
					}
					for (int i = 0; i < companyList.size(); i++) {
						com.gardevik.gtxl.model.Notification notifyTemp = companyList.get(i);
						com.gardevik.gtxl.model.Notification notifyDB = DBUtil
								.queryNotificationById(notifyTemp.getId());
						if (notifyDB == null) {// DB为空，即无此消息，则保存
							DBUtil.saveOrUpdateNotification(notifyTemp);
						}
						saveRelationshipUserNotification(notifyTemp);
					}
					for (int i = 0; i < systemList.size(); i++) {
						com.gardevik.gtxl.model.Notification notifyTemp = systemList.get(i);
						com.gardevik.gtxl.model.Notification notifyDB = DBUtil
								.queryNotificationById(notifyTemp.getId());
						if (notifyDB == null) {// DB为空，即无此消息，则保存
							DBUtil.saveOrUpdateNotification(notifyTemp);
						}
						saveRelationshipUserNotification(notifyTemp);
					}
					for (int i = 0; i < organizationList.size(); i++) {
						com.gardevik.gtxl.model.Notification notifyTemp = organizationList.get(i);
						com.gardevik.gtxl.model.Notification notifyDB = DBUtil
								.queryNotificationById(notifyTemp.getId());
						if (notifyDB == null) {// DB为空，即无此消息，则保存
							DBUtil.saveOrUpdateNotification(notifyTemp);
						}
						saveRelationshipUserNotification(notifyTemp);
					}
					// Reached only if every save succeeded; an SQLException skips it, so no
					// notification is raised for this fetch.
					mHandler.sendEmptyMessage(SAVE_NOTIFY_SUCCESS);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void saveRelationshipUserNotification(com.gardevik.gtxl.model.Notification notifyTemp)
			throws SQLException {
		// 查询数据库中是否有该消息了。
		RelationshipUserNotification tempRelation = DBUtil
				.queryRelationshipUserNotificationByNotificationIdAndEmployeeId(
						notifyTemp.getId(),
						GECUtil.getEmployeeId(getApplicationContext()));
		if (tempRelation == null) {// null保存，否则不保存
			RelationshipUserNotification newRelation = new RelationshipUserNotification();
			// Each relation gets a fresh GUID and starts unread.
			newRelation.setId(GECUtil.createGUID());
			newRelation.setEmployeeId(GECUtil
					.getEmployeeId(getApplicationContext()));
			newRelation.setFromGlobalId(notifyTemp.getSenderGlobalId());
			newRelation.setFromName(notifyTemp.getSenderName());
			newRelation.setNotificationId(notifyTemp.getId());
			newRelation.setRead(false);
			newRelation.setSendTime(notifyTemp.getSendTime());
			newRelation.setTitle(notifyTemp.getTitle());
			DBUtil.saveOrUpdateRelationshipUserNotification(newRelation);
			// Tells the handler that at least one message is new for this employee.
			shouldNotify = true;
		}
	}

	private int doGetNotifyNumbers() {
		return employeeList.size() + companyList.size() + systemList.size()
				+ organizationList.size();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service can only be started, not bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread() {
			public void run() {
				doGetNotifications();
			};
		}.start();
		//定时器，定时进行检测
		AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// 3 × 60 × 1000 = 180000 ms, i.e. three minutes after now on the elapsed-realtime clock.
		int deltaTime = 3 * 60 * 1000;
		long triggerAtTime = SystemClock.elapsedRealtime() + deltaTime;
		Intent i = new Intent(this, AlarmReciever.class);
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
		// An alarm with a matching PendingIntent replaces any earlier one, so repeated starts keep
		// a single pending alarm; the WAKEUP type fires even while the device sleeps.
		manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pi);
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	private void doGetNotifications() {
		String companyId = GECUtil.getCustomerId(getApplicationContext());
		String globalId = GECUtil.getGlobalId(getApplicationContext());
		// Without a customer id, a global id or a network, the fetch is skipped silently and no
		// handler message is sent.
		if (!TextUtils.isEmpty(companyId) && !TextUtils.isEmpty(globalId)
				&& GECUtil.isNetworkAvailable(getApplicationContext())) {
			HttpUtils httpUtils = GECUtil.getHttpUtils();
			// Cache expiry 0 forces a fresh response; connect and read timeouts are 10 seconds
			// each.
			httpUtils.configCurrentHttpCacheExpiry(0);
			httpUtils.configTimeout(10 * 1000);
			httpUtils.configSoTimeout(10 * 1000);
			RequestParams params = new RequestParams();
			// The last stored version is sent with the request; after a successful parse it is
			// replaced by the response's date.
			version = GECUtil.getNotifyVersion(getApplicationContext());
			params.addBodyParameter("companyId", companyId);
			params.addBodyParameter("globalId", globalId);
			params.addBodyParameter("version", version);
			GECUtil.addHttpAuthHeaders(getApplicationContext(), params);
			String url = GECConfig.host + GECConfig.getNotification;
			httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String message) {
							// Failures are only logged; the lists and the version stay as they
							// were.
							Log.e("getNotification", "fail--" + error.getMessage());
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							Log.e("getNotification", "success");
							Log.e("getNotification", responseInfo.result);
							JSONObject jsonRightBack;
							try {
								jsonRightBack = new JSONObject(responseInfo.result)
										.getJSONObject("rightBackJson");
								//个人转发消息
								if (!jsonRightBack.isNull("employeeList")) {
									doParseStringToList(jsonRightBack
											.getString("employeeList"),
											employeeList);
								}
								//企业全体消息
								if (!jsonRightBack.isNull("companyList")) {
									doParseStringToList(jsonRightBack
											.getString("companyList"),
											companyList);
								}
								//系统消息
								if (!jsonRightBack.isNull("systemList")) {
									doParseStringToList(jsonRightBack
											.getString("systemList"),
											systemList);
								}
								//组织消息
								if (!jsonRightBack.isNull("organizationList")) {
									doParseStringToList(jsonRightBack
											.getString("organizationList"),
											organizationList);
								}
								// The version is saved only after all four lists parse. A
								// JSONException from any list or a missing date leaves the old
								// version and posts nothing.
								version = String.valueOf(jsonRightBack
										.getLong("date"));
								GECUtil.setNotifyVersion(version,
										getApplicationContext());
								mHandler.sendEmptyMessage(GET_NOTIFY_SUCCESS);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					});
		}

	}

	/**
	 * 将JSON数组字符串解析为消息列表
	 */
	private void doParseStringToList(String jsonText,
			ArrayList<com.gardevik.gtxl.model.Notification> list) throws JSONException {
		// An empty string or the literal text null leaves the list untouched.
		if (!TextUtils.isEmpty(jsonText) && !jsonText.equals("null")) {
			if (list == null) {
				list = new ArrayList<com.gardevik.gtxl.model.Notification>();
			}
			// Cleared before appending, so the list holds only this response's entries, in array
			// order.
			if (!list.isEmpty()) {
				list.clear();
			}
			JSONArray jsonArray = new JSONArray(jsonText);
			for (int i = 0; i < jsonArray.length(); i++) {
				com.gardevik.gtxl.model.Notification notify = doParseJsonToNotification(jsonArray
						.getJSONObject(i));
				list.add(notify);
			}
		}
	}

	private com.gardevik.gtxl.model.Notification doParseJsonToNotification(JSONObject json)
			throws JSONException {
		com.gardevik.gtxl.model.Notification notify = new com.gardevik.gtxl.model.Notification();
		// Each listed key is required: a missing one throws JSONException, which aborts the whole
		// parse in onSuccess. hasMore and moreInfoUrl are fixed to false and empty.
		if (json != null) {
			notify.setId(json.getString("id"));
			notify.setContent(json.getString("content"));
			notify.setHasMore(false);
			notify.setMoreInfoUrl("");
			notify.setSenderCompanyId(json.getString("fromCompany"));
			notify.setSenderCompanyName(json.getString("fromCompanyName"));
			notify.setSenderGlobalId(json.getString("fromGlobalId"));
			notify.setSenderName(json.getString("fromUserName"));
			notify.setMethod(json.getString("method"));
			notify.setSendTime(json.getLong("created"));
			notify.setTitle(json.getString("title"));
			notify.setToCompanyId(json.getString("toCompany"));
			notify.setToDepartment(json.getString("department"));
			notify.setToGlobalId(json.getString("toGlobalId"));
			// The customer id comes from local settings, not from the JSON.
			notify.setCustomerId(GECUtil
					.getCustomerId(getApplicationContext()));
		}
		return notify;
	}
	@Override
	public void onDestroy() {
		GECUtil.startPhoneListenSevice(this);
		GECUtil.startNotifyService(this);
	}
}
