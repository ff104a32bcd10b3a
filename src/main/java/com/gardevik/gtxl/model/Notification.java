/*
 * Holds one notification as a row of ta_notification through ORMLite, keyed by id. Its columns
 * cover sender details, send time, recipients by company, person and department, the owning
 * customer, a type string and two flags. Unlike Department and Project it does not implement
 * Serializable.
 */
package com.gardevik.gtxl.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 通知数据对象，存于数据库
 *
 */
@DatabaseTable(tableName="ta_notification")
public class Notification {

	@DatabaseField(id=true)
	private String id;
	@DatabaseField
	private String title;
	@DatabaseField
	private String content;
	@DatabaseField
	private String senderGlobalId;//发送人账号
	@DatabaseField
	private String senderName;//发送人用户名
	@DatabaseField
	private String senderCompanyId;//发送人企业编号
	@DatabaseField
	private String senderCompanyName;//发送人企业名
	/**
	 * Kept as a long number; the class does not convert or format it.
	 */
	@DatabaseField
	private long sendTime;//发送时间
	/**
	 * Starts false on a new object, and a value read from the database replaces it. It is paired
	 * with moreInfoUrl, which nothing here requires to be set when this is true.
	 */
	@DatabaseField
	private boolean hasMore=false;//更多信息，默认为false
	@DatabaseField
	private String moreInfoUrl;//更多信息
	@DatabaseField
	private String toCompanyId;//通知接受企业
	/**
	 * The recipient company, person and department are separate columns, and nothing here requires
	 * any particular one to be filled.
	 */
	@DatabaseField
	private String toGlobalId;//通知接受对象
	@DatabaseField
	private String toDepartment;//通知接受部门
	@DatabaseField
	private String customerId;//通知属于的客户id
	@DatabaseField
	private String method;//通知类型
	/**
	 * Like hasMore, defaults to false until set or loaded.
	 */
	@DatabaseField
	private boolean isEvaluate = false;//标识是否需要评价
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getSenderGlobalId() {
		return senderGlobalId;
	}
	public void setSenderGlobalId(String senderGlobalId) {
		this.senderGlobalId = senderGlobalId;
	}
	public String getSenderName() {
		return senderName;
	}
	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}
	public String getSenderCompanyId() {
		return senderCompanyId;
	}
	public void setSenderCompanyId(String senderCompanyId) {
		this.senderCompanyId = senderCompanyId;
	}
	public String getSenderCompanyName() {
		return senderCompanyName;
	}
	public void setSenderCompanyName(String senderCompanyName) {
		this.senderCompanyName = senderCompanyName;
	}
	public long getSendTime() {
		return sendTime;
	}
	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}
	public boolean isHasMore() {
		return hasMore;
	}
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}
	public String getMoreInfoUrl() {
		return moreInfoUrl;
	}
	public void setMoreInfoUrl(String moreInfoUrl) {
		this.moreInfoUrl = moreInfoUrl;
	}
	public String getToCompanyId() {
		return toCompanyId;
	}
	public void setToCompanyId(String toCompanyId) {
		this.toCompanyId = toCompanyId;
	}
	public String getToGlobalId() {
		return toGlobalId;
	}
	public void setToGlobalId(String toGlobalId) {
		this.toGlobalId = toGlobalId;
	}
	public String getToDepartment() {
		return toDepartment;
	}
	public void setToDepartment(String toDepartment) {
		this.toDepartment = toDepartment;
	}
	public String getCustomerId() {
		return customerId;
	}
	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	/**
	 * The getter and setter drop the "is" prefix of the field, so bean tools see a property named
	 * evaluate.
	 */
	public boolean isEvaluate() {
		return isEvaluate;
	}
	public void setEvaluate(boolean isEvaluate) {
		this.isEvaluate = isEvaluate;
	}
}
