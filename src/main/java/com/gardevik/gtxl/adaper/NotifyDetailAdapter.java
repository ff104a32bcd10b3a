/*
 * Shows a list of notifications as rows and lets the user act on some of them through dialogs and
 * HTTP posts. Each row pairs the notification at a position with the read-status relation at the
 * same position. The notification's method string decides the action button: feedback,
 * service-order confirmation or approval. Tapping the button stores curNotify and curViewHolder
 * and opens a dialog whose buttons all route to the adapter's single onClick. That handler sends
 * the request; on success the notification is marked evaluated, its button is greyed and the
 * change is saved to the database on a background thread.
 */
package com.gardevik.gtxl.adaper;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.activity.NotificationDetailActivity;
import com.gardevik.gtxl.model.Notification;
import com.gardevik.gtxl.model.RelationshipUserNotification;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.gtxl.util.DateTimePickDialogUtil2;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.widget.LoadingDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyDetailAdapter extends BaseAdapter implements
		OnClickListener {
	/**
	 * Source of getCount and getItem; stays null until setData or InitData runs, and getCount
	 * would then throw.
	 */
	private ArrayList<Notification> listNotifies;
	/**
	 * Indexed by the same position as listNotifies in getView, so it needs at least as many
	 * entries as listNotifies.
	 */
	private ArrayList<RelationshipUserNotification> listRelations;
	private Context mContext;
	private String projectName = "中关村软件园武器项目";
	private Dialog mDialogFeedBack;
	/**
	 * Set by whichever row's action button was tapped last, and read later by the dialog handlers,
	 * request builders and HTTP callbacks.
	 */
	private Notification curNotify;
	private ViewHolder curViewHolder;
	private HttpUtils mHttpUtils;
	private LoadingDialog mLoadingDialog;
	private Dialog mDialogApprove;
	private Dialog mDialogConfirmServiceOrder;
	private TextView mTv_confirm_date;
	private EditText mEt_confirm_word;
	/**
	 * Set to 1 for agree or 0 for reject in onClick before doSendApprove, and read by
	 * doGetSendApproveResultParams to word the result message.
	 */
	private int result;

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	/**
	 * Leaves mContext null, so inflating rows, reading resources and opening dialogs need the
	 * context constructor instead.
	 */
	public NotifyDetailAdapter() {

	}

	/**
	 * The context inflates rows and dialogs, supplies resources and preferences, and is cast to
	 * NotificationDetailActivity when the date picker opens.
	 */
	public NotifyDetailAdapter(Context context) {
		mContext = context;

	}

	public void setData(ArrayList<Notification> listNotifies) {
		this.listNotifies = listNotifies;

	}

	public void setRelationshipList(
			ArrayList<RelationshipUserNotification> list) {
		this.listRelations = list;
	}

	@Override
	public int getCount() {
		return listNotifies.size();
	}

	@Override
	public Object getItem(int position) {
		return listNotifies.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id; no stable ids come from the notifications.
		return position;
	}

	/**
	 * Recycles convertView through the ViewHolder stored in its tag; doProcessViewHolder then
	 * rebinds every field, since a recycled row still shows the previous row's state.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Notification notification = listNotifies.get(position);
		View view = null;
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(
					R.layout.item_projectdetaillist, null);
			viewHolder.icon_read = (ImageView) (view.findViewById(R.id.icon_read));
			viewHolder.projectTitle = (TextView) (view
					.findViewById(R.id.textview_projectdetailtitle));
			viewHolder.lookDetail = (TextView) (view
					.findViewById(R.id.notifydetail_lookdetail));
			viewHolder.sender = (TextView) (view
					.findViewById(R.id.notifydetail_sender));
			viewHolder.date = (TextView) (view
					.findViewById(R.id.notifydetail_date));
			viewHolder.description = (TextView) (view
					.findViewById(R.id.notifydetail_description));
			viewHolder.btnOperation = (TextView) (view
					.findViewById(R.id.tv_feedback));
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		// The relation at the same position supplies the read flag that colours this row.
		final RelationshipUserNotification relation = listRelations
				.get(position);
		doProcessViewHolder(notification, viewHolder, relation);
		return view;
	}

	/**
	 * Picks the read or unread icon and text colours from relation.isRead(), fills the shared text
	 * fields, then hides the action button before doProcessNotifyDetail shows it again for the
	 * action kinds only.
	 */
	private void doProcessViewHolder(Notification notification,
			ViewHolder viewHolder, RelationshipUserNotification relation) {
		if (relation.isRead()) {
			viewHolder.icon_read.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tzguo));
			viewHolder.projectTitle.setTextColor(mContext.getResources().getColor(R.color.notifydetail_readedtextcolor));
			viewHolder.lookDetail.setTextColor(mContext.getResources().getColor(R.color.notifydetail_readedtextcolor));
			viewHolder.description.setTextColor(mContext.getResources().getColor(R.color.notifydetail_readedtextcolor));
		} else {
			viewHolder.icon_read.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tz));
			viewHolder.projectTitle.setTextColor(mContext.getResources().getColor(R.color.notifydetail_notreadtextcolor));
			viewHolder.lookDetail.setTextColor(mContext.getResources().getColor(R.color.notifydetial_lookdetail));
			viewHolder.description.setTextColor(mContext.getResources().getColor(R.color.notifydetail_notreadtextcolor));
		}
		viewHolder.projectTitle.setText(notification.getTitle());
		if (notification.isHasMore()) {
			viewHolder.lookDetail.setVisibility(View.VISIBLE);
		} else {
			viewHolder.lookDetail.setVisibility(View.GONE);
		}
		viewHolder.sender.setText(notification.getSenderName());
		// Date(long) takes milliseconds since the epoch, so sendTime is read as a millisecond
		// timestamp and shown in the device locale.
		viewHolder.date.setText(new Date(notification
				.getSendTime()).toLocaleString());
		viewHolder.description.setText(notification.getContent());
		// Reset needed because a recycled view may come from an action row; plain notifications
		// must not keep a visible, clickable button.
		viewHolder.btnOperation.setVisibility(View.GONE);
		viewHolder.btnOperation.setClickable(true);
		doProcessNotifyDetail(notification, viewHolder);
	}

	/**
	 * Chooses the action by method: "Train" gets feedback, the three service codes get order
	 * confirmation and "needApprove" gets approval; any other method leaves the button hidden. A
	 * null method would throw on equals.
	 */
	private void doProcessNotifyDetail(Notification notification,
			ViewHolder viewHolder) {
		String method = notification.getMethod();
		if (method.equals("Train")) {
			doProcessFeedBack(notification, viewHolder);
		} else if (method.equals("slgzs") || method.equals("ynwtzjhz")
				|| method.equals("smgczd")) {
			doProcessServiceOrder(notification, viewHolder);
		} else if (method.equals("needApprove")) {
			doProcessApprove(notification, viewHolder);
		}
	}

	/**
	 * Written by every parseApproveContent call; doSendApprove parses the tapped message
	 * (curNotify) first, so the request carries that message's key id.
	 */
	private String mKeyEntityId;

	/**
	 * Shows the parsed key details instead of the raw JSON and wires the 审批 button to an
	 * agree/reject dialog. Each binding also overwrites mKeyEntityId with this row's id.
	 */
	private void doProcessApprove(final Notification notification,
			final ViewHolder viewHolder) {
		viewHolder.btnOperation.setVisibility(View.VISIBLE);
		viewHolder.btnOperation.setText("审批");
		String content = notification.getContent();
		String newContent = content;
		// If the content is not valid JSON, the description keeps the raw text.
		try {
			newContent = parseApproveContent(content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		viewHolder.description.setText(newContent);

		viewHolder.btnOperation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				curNotify = notification;
				curViewHolder = viewHolder;
				// A new dialog is built on every tap; unlike the other two dialogs it can be
				// dismissed with the back key.
				mDialogApprove = new Dialog(mContext,
						R.style.NoBackgroundDialog);
				View view = LayoutInflater.from(mContext).inflate(
						R.layout.dialog_transfer_approve, null);

				mDialogApprove.setContentView(view);
				mDialogApprove.setCancelable(true);
				TextView tvAgree = (TextView) view
						.findViewById(R.id.approve_agree);
				TextView tvReject = (TextView) view
						.findViewById(R.id.approve_reject);
				// Both choices land in the adapter's onClick, which tells them apart by view id.
				tvAgree.setOnClickListener(NotifyDetailAdapter.this);
				tvReject.setOnClickListener(NotifyDetailAdapter.this);
				mDialogApprove.show();
			}
		});
		// This comes after setOnClickListener because Android's setOnClickListener makes the view
		// clickable again; placing it first would undo setClickable(false) for evaluated rows.
		if (!notification.isEvaluate()) {
			viewHolder.btnOperation.setBackgroundResource(R.drawable.btn_feedback);
			viewHolder.btnOperation.setClickable(true);
		} else {
			viewHolder.btnOperation.setBackgroundResource(R.drawable.btn_bg1);
			viewHolder.btnOperation.setClickable(false);
		}
	}

	/**
	 * Reads four required keys; getString throws JSONException when any is missing, and
	 * mKeyEntityId changes only if the first three were read. Example:
	 * {"bindHostname":"h1","bindInternetIp":"ip1","keyFullNumber":"K9","keyEntityId":"7"} yields
	 * three labelled lines "h1", "ip1", "K9" and sets mKeyEntityId to "7".
	 */
	private String parseApproveContent(String content) throws JSONException {
		JSONObject obj = new JSONObject(content);
		String bindHostName = obj.getString("bindHostname");
		String bindIp = obj.getString("bindInternetIp");
		String keyCode = obj.getString("keyFullNumber");
		mKeyEntityId = obj.getString("keyEntityId");
		return "主机名称：" + bindHostName + "\nIp地址：" + bindIp
				+ "\n加密锁号：" + keyCode;
	}

	/**
	 * Shows the order fields as labelled lines and wires the 确认 button to a dialog for picking a
	 * service time. Evaluated rows only get the grey background here; the button stays clickable.
	 */
	private void doProcessServiceOrder(final Notification notification,
			final ViewHolder viewHolder) {
		viewHolder.btnOperation.setVisibility(View.VISIBLE);
		viewHolder.btnOperation.setText("确认");
		String content = notification.getContent();
		// the order fields are joined with a "*||*" separator
		String[] contents = content.split("[\\\\*][\\\\|][\\\\|][\\\\*]", -1);
		String strType = "上门工程指导";
		// "smgczd" keeps the default label, since doProcessNotifyDetail only sends the three
		// service methods here.
		if (notification.getMethod().equals("slgzs")) {
			strType = "算量工作室";
		} else if (notification.getMethod().equals("ynwtzjhz")) {
			strType = "疑难问题专家会诊 ";
		}
		// The content splits into five fields, in this order: name, phone, company, address and
		// details; an empty field is kept.
		String newContent = "服务类型:" + strType + "\n姓名:" + contents[0] + "\n手机:"
				+ contents[1] + "\n单位:" + contents[2] + "\n地址:" + contents[3]
				+ "\n详情:" + contents[4];
		viewHolder.description.setText(newContent);
		if (!notification.isEvaluate()) {
			viewHolder.btnOperation.setBackgroundResource(R.drawable.btn_feedback);
		} else {
			viewHolder.btnOperation.setBackgroundResource(R.drawable.btn_bg1);
		}
		viewHolder.btnOperation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				curNotify = notification;
				curViewHolder = viewHolder;
				mDialogConfirmServiceOrder = new Dialog(mContext,
						R.style.NoBackgroundDialog);
				View view = LayoutInflater.from(mContext).inflate(
						R.layout.dialog_confirm_service_order, null);

				mDialogConfirmServiceOrder.setContentView(view);
				// Not cancelable, so the dialog closes only through the cancel button or a
				// successful send.
				mDialogConfirmServiceOrder.setCancelable(false);

				// Kept in fields because onClick and doSendConfirmService read these views after
				// this listener returns.
				mEt_confirm_word = (EditText) view.findViewById(R.id.et_expect_word);
				mTv_confirm_date = (TextView) view.findViewById(R.id.tv_expect_time);
				TextView tv_confirm_send = (TextView) view.findViewById(R.id.tv_confirm_send);
				TextView tv_confirm_cancel = (TextView) view.findViewById(R.id.tv_confirm_cancel);
				
				mTv_confirm_date.setOnClickListener(NotifyDetailAdapter.this);
				tv_confirm_send.setOnClickListener(NotifyDetailAdapter.this);
				tv_confirm_cancel.setOnClickListener(NotifyDetailAdapter.this);
				mDialogConfirmServiceOrder.show();
			}
		});
	}

	/**
	 * Drops the first line of the content for display. If there is no newline, indexOf gives -1
	 * and substring(0) keeps the whole text; "A\nB" shows as "B".
	 */
	private void doProcessFeedBack(final Notification notification,
			final ViewHolder viewHolder) {
		viewHolder.btnOperation.setVisibility(View.VISIBLE);
		viewHolder.btnOperation.setText("评价");
		final String content = notification.getContent();
		int index = content.indexOf("\n");
		String newContent = content.substring(index + 1);
		viewHolder.description.setText(newContent);
		if (!notification.isEvaluate()) {
			viewHolder.btnOperation.setBackgroundResource(R.drawable.btn_feedback);
		} else {

			viewHolder.btnOperation.setBackgroundResource(R.drawable.btn_bg1);
		}
		viewHolder.btnOperation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				curNotify = notification;
				curViewHolder = viewHolder;
				// The dialog opens only when the marker is present and both separators are found
				// past index 0; otherwise the tap does nothing. The comma has to come after the
				// colon, or substring throws. Example: "服务编号：123，…" gives record id "123".
				if (content.contains("服务编号：")) {
					// the record id sits between the first full-width colon and comma
					int index1 = content.indexOf("：");
					int index2 = content.indexOf("，");
					if (index1 > 0 && index2 > 0) {
						String strId = content.substring(index1 + 1, index2);
						// Read later by doSendFeedBack as the recordId parameter.
						mRecordId = strId;
						mDialogFeedBack = new Dialog(mContext,
								R.style.NoBackgroundDialog);
						View view = LayoutInflater.from(mContext).inflate(
								R.layout.dialog_feedback, null);

						mDialogFeedBack.setContentView(view);
						mDialogFeedBack.setCancelable(false);

						TextView tv_send = (TextView) view
								.findViewById(R.id.tv_send);
						TextView tv_cancel = (TextView) view
								.findViewById(R.id.tv_cancel);
						mRadioGroup = (RadioGroup) view
								.findViewById(R.id.radiogroup);
						mEt_word = (EditText) view
								.findViewById(R.id.tv_text_feedback);

						tv_send.setOnClickListener(NotifyDetailAdapter.this);
						tv_cancel.setOnClickListener(NotifyDetailAdapter.this);

						mDialogFeedBack.show();
					}
				}
			}
		});
	}

	/**
	 * The feedback dialog's views, stored when it opens and read when its send button is pressed.
	 */
	private RadioGroup mRadioGroup;
	private EditText mEt_word;
	/**
	 * Holds the last comment text typed in the feedback dialog.
	 */
	private String word = "";
	private String mRecordId;

	/**
	 * Caches one row's views in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView icon_read;
		TextView projectTitle;
		TextView lookDetail;
		TextView sender;
		TextView date;
		TextView description;
		TextView btnOperation;
	}

	/**
	 * Replaces both lists with empty ones, so getCount returns 0 until setData and
	 * setRelationshipList fill them.
	 */
	public void InitData() {
		this.listNotifies = new ArrayList<Notification>();
		this.listRelations = new ArrayList<RelationshipUserNotification>();
	}

	/**
	 * One handler serves the buttons of all three dialogs, so their view ids must stay distinct to
	 * route correctly.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
			if (mDialogFeedBack != null && mDialogFeedBack.isShowing()) {
				mDialogFeedBack.dismiss();
			}
			break;
		case R.id.tv_send:
			word = mEt_word.getText().toString();
			int id = mRadioGroup.getCheckedRadioButtonId();
			// -1 is RadioGroup's value for no selection; none of the branches below then match, so
			// only the toast appears and nothing is sent.
			if (id == -1) {
				Toast.makeText(mContext, "请选择您的评价", Toast.LENGTH_SHORT).show();
			}
			// Each radio button maps to an evaluation code string from "0" to "3".
			if (id == R.id.radiobutton_0) {
				doSendFeedBack("0", word);
			} else if (id == R.id.radiobutton_1) {
				doSendFeedBack("1", word);
			} else if (id == R.id.radiobutton_2) {
				doSendFeedBack("2", word);
			} else if (id == R.id.radiobutton_3) {
				doSendFeedBack("3", word);
			}
			break;
		case R.id.approve_agree:
			// The field keeps the choice for the follow-up message built after the approval
			// succeeds.
			result = 1;
			doSendApprove(1);
			break;
		case R.id.approve_reject:
			result = 0;
			doSendApprove(0);
			break;
		case R.id.tv_expect_time:
			// The cast requires mContext to be a NotificationDetailActivity. The picker writes the
			// chosen time into mTv_confirm_date, which doSendConfirmService checks.
			DateTimePickDialogUtil2 dateTimePickDialogUtil = DateTimePickDialogUtil2
					.getInstance((NotificationDetailActivity) mContext, "");
			dateTimePickDialogUtil.dateTimePicKDialog(mTv_confirm_date);			
			break;
		case R.id.tv_confirm_send:
			doSendConfirmService();
			break;
		case R.id.tv_confirm_cancel:
			if (mDialogConfirmServiceOrder != null && mDialogConfirmServiceOrder.isShowing()) {
				mDialogConfirmServiceOrder.dismiss();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A blank date only shows a toast. Otherwise it posts a confirmation message back to the
	 * order's sender; failure leaves the confirm dialog open so the user can retry.
	 */
	private void doSendConfirmService() {
		String date = mTv_confirm_date.getText().toString().trim();
		if(TextUtils.isEmpty(date)){
			Toast.makeText(mContext, "请您确定服务日期", Toast.LENGTH_SHORT).show();			
		}else{
			showLoadingDialog("确认提交中...");		
			RequestParams params = doGetSendConfirmServiceParams();
			initHttpUtils();
			mHttpUtils.send(HttpRequest.HttpMethod.POST, GECConfig.host
					+ GECConfig.sendMSG, params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException arg0, String arg1) {
					Log.e("sendSMG", "fail");
					Toast.makeText(mContext, "发送确认失败，请重试", Toast.LENGTH_SHORT).show();
					if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
						mLoadingDialog.dismiss();
					}
				}
	
				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					Log.e("sendSMG", "success");
					Toast.makeText(mContext, "发送确认成功！", Toast.LENGTH_SHORT).show();
					if (mDialogConfirmServiceOrder != null && mDialogConfirmServiceOrder.isShowing()) {
						mDialogConfirmServiceOrder.dismiss();
					}
					if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
						mLoadingDialog.dismiss();
					}
					// Marking evaluated makes the next bind of this row use the grey background;
					// updateNotify saves the flag.
					curNotify.setEvaluate(true);
					if (curViewHolder != null) {
						curViewHolder.btnOperation
								.setBackgroundResource(R.drawable.btn_bg1);
					}
					updateNotify(curNotify);
				}
			});
		}
	}

	/**
	 * Second request after a successful approval: tells the original sender the outcome. Failure
	 * only closes the loading dialog, because the approval is already recorded and saved.
	 */
	private void doSendApproveResult() {
		RequestParams params = doGetSendApproveResultParams();
		initHttpUtils();
		mHttpUtils.send(HttpRequest.HttpMethod.POST, GECConfig.host
				+ GECConfig.sendMSG, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				Log.e("sendSMG", "fail");
				if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {

				Log.e("sendSMG", "success");
				if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
				if (mDialogApprove != null && mDialogApprove.isShowing()) {
					mDialogApprove.dismiss();
				}
				Toast.makeText(mContext, "审批成功！", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Builds the confirmation message; the from fields take the notification's recipient and the
	 * to fields its sender, so the reply goes back to the requester. This split has no limit, so
	 * trailing empty pieces are dropped: an empty detail field leaves four pieces and detail stays
	 * "".
	 */
	private RequestParams doGetSendConfirmServiceParams() {
		String content = curNotify.getContent();
		String[] contents = content.split("[\\\\*][\\\\|][\\\\|][\\\\*]");
		String detail = "";
		if(contents.length == 5){
			detail = contents[4];
		}
		// Renders the request time as yyyy/MM/dd HH:mm:ss from the notification's millisecond send
		// time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String requestTime = sdf
				.format(new Date(curNotify.getSendTime()));
		content = "您于 " + requestTime + " 提出的，详情为 “" + detail
				+ " ”的预约单已被确认。" + "\n"+"预计服务时间为:"+mTv_confirm_date.getText().toString().trim()+"。" ;
		// The note line is added only when the trimmed text is non-empty.
		if(!TextUtils.isEmpty(mEt_confirm_word.getText().toString().trim())){
			content += "\n备注信息:"+mEt_confirm_word.getText().toString().trim();
		}
		
		// The sender's company name comes from the "userInfo" preferences key "customerName", or
		// "" when it is absent.
		SharedPreferences sp = mContext.getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);

		RequestParams params = new RequestParams();
		params.addBodyParameter("fromCompany", curNotify.getToCompanyId());
		params.addBodyParameter("fromGlobalId", curNotify.getToGlobalId());
		params.addBodyParameter("toCompany", curNotify.getSenderCompanyId());
		params.addBodyParameter("toGlobalId", curNotify.getSenderGlobalId());
		params.addBodyParameter("content", content);
		params.addBodyParameter("fromCompanyName",
				sp.getString("customerName", ""));
		params.addBodyParameter("fromUserName", GECUtil.getUserName(mContext));
		params.addBodyParameter("title", "对您预约服务的确认");
		GECUtil.addHttpAuthHeaders(mContext, params);
		return params;
	}

	/**
	 * Rebuilds the key details from curNotify and appends 同意 or 拒绝 based on result; if the JSON
	 * fails to parse, content stays "".
	 */
	private RequestParams doGetSendApproveResultParams() {
		String content = "";
		try {
			content = parseApproveContent(curNotify.getContent())
					+ "\n审批结果：" + (result == 1 ? "同意" : "拒绝");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		SharedPreferences sp = mContext.getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);

		RequestParams params = new RequestParams();
		params.addBodyParameter("fromCompany", curNotify.getToCompanyId());
		params.addBodyParameter("fromGlobalId", curNotify.getToGlobalId());
		params.addBodyParameter("toCompany", curNotify.getSenderCompanyId());
		params.addBodyParameter("toGlobalId", curNotify.getSenderGlobalId());
		params.addBodyParameter("content", content);
		params.addBodyParameter("fromCompanyName",
				sp.getString("customerName", ""));
		params.addBodyParameter("fromUserName", GECUtil.getUserName(mContext));
		params.addBodyParameter("title", "授权转移审批结果");
		GECUtil.addHttpAuthHeaders(mContext, params);
		return params;
	}

	/**
	 * Creates the HTTP client lazily and reuses it. On every call it sets cache expiry to 0 so no
	 * response is cached, and sets 5000 ms connect and socket timeouts.
	 */
	private void initHttpUtils() {
		if (mHttpUtils == null) {
			mHttpUtils = GECUtil.getHttpUtils();
		}
		mHttpUtils.configCurrentHttpCacheExpiry(0l);
		mHttpUtils.configTimeout(5000);
		mHttpUtils.configSoTimeout(5000);
	}

	/**
	 * The request URL is host + transferApprove + result + "/" + mKeyEntityId; for result 1 and
	 * key id "7" it ends in "1/7". On a success flag the row is greyed, made unclickable and saved
	 * before the result message is sent; that message's callback closes the loading dialog.
	 */
	private void doSendApprove(int result) {
		showLoadingDialog("审批提交中...");
		if (mHttpUtils == null) {
			mHttpUtils = GECUtil.getHttpUtils();
		}
		mHttpUtils.configCurrentHttpCacheExpiry(0l);
		mHttpUtils.configTimeout(5000);
		mHttpUtils.configSoTimeout(5000);
		RequestParams params = new RequestParams();
		GECUtil.addHttpAuthHeaders(mContext, params);
		try {
			parseApproveContent(curNotify.getContent());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The parameter result shadows the field of the same name; both hold the same value here
		// because onClick sets the field first.
		mHttpUtils.send(HttpRequest.HttpMethod.POST, GECConfig.host
				+ GECConfig.transferApprove + result + "/" + mKeyEntityId,
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(mContext, error.getMessage(),
								Toast.LENGTH_SHORT).show();
						if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
							mLoadingDialog.dismiss();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							boolean success = json.getBoolean("success");
							if (success) {
								curNotify.setEvaluate(true);
								if (curViewHolder != null) {
									curViewHolder.btnOperation
											.setBackgroundResource(R.drawable.btn_bg1);
									curViewHolder.btnOperation
											.setClickable(false);
								}
								updateNotify(curNotify);
								doSendApproveResult();
							} else {
								if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
									mLoadingDialog.dismiss();
								}
								Toast.makeText(mContext, "审批提交失败，请重试",
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Posts the record id taken from the tapped row, the evaluation code and the comment. The
	 * loading dialog is closed on any response before parsing, and a false success flag leaves the
	 * feedback dialog open for another try.
	 */
	private void doSendFeedBack(String expression, String word) {
		showLoadingDialog("反馈提交中...");
		RequestParams params = new RequestParams();
		params.addBodyParameter("recordId", mRecordId);
		params.addBodyParameter("evaluation", expression);
		params.addBodyParameter("comments", word);
		GECUtil.addHttpAuthHeaders(mContext, params);

		if (mHttpUtils == null) {
			mHttpUtils = GECUtil.getHttpUtils();
		}
		mHttpUtils.configCurrentHttpCacheExpiry(0l);
		mHttpUtils.configTimeout(5000);
		mHttpUtils.configSoTimeout(5000);
		mHttpUtils.send(HttpRequest.HttpMethod.POST, GECConfig.host
				+ GECConfig.serviceFeedBack, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(mContext, error.getMessage(),
								Toast.LENGTH_SHORT).show();
						if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
							mLoadingDialog.dismiss();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
							mLoadingDialog.dismiss();
						}
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							boolean success = json.getBoolean("success");
							if (success) {
								Toast.makeText(mContext, "反馈提交成功，非常感谢",
										Toast.LENGTH_SHORT).show();
								curNotify.setEvaluate(true);
								if (curViewHolder != null) {
									curViewHolder.btnOperation
											.setBackgroundResource(R.drawable.btn_bg1);
								}
								updateNotify(curNotify);
								if (mDialogFeedBack != null
										&& mDialogFeedBack.isShowing()) {
									mDialogFeedBack.dismiss();
								}
							} else {
								Toast.makeText(mContext, "反馈提交失败，请重试",
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Writes to the database on a new thread to keep the UI thread free; a SQLException is only
	 * logged, and the in-memory evaluated flag stays set.
	 */
	private void updateNotify(final Notification notify){
		new Thread() {
			@Override
			public void run() {
				try {
					DBUtil.updateNotify(notify);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Reuses one loading dialog and makes it non-cancelable, so it stays up until an HTTP callback
	 * dismisses it.
	 */
	private void showLoadingDialog(String content) {
		if (mLoadingDialog == null) {
			mLoadingDialog = new LoadingDialog(mContext);
		}
		mLoadingDialog.setCanceledOnTouchOutside(false);
		mLoadingDialog.setCancelable(false);
		mLoadingDialog.setContent(content);
		mLoadingDialog.show();
	}
}
