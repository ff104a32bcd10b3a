/*
 * Maps one notification-to-recipient row to the ta_relationshipusernotification table. Each row
 * copies the sender's account and name, the title and the send time, and adds a read flag. A
 * message list can therefore be built from this table alone, without loading the notification
 * itself.
 */
package com.gardevik.gtxl.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 通知与接收员工的关系（每个员工一条，记录是否已读），存于数据库
 */
@DatabaseTable(tableName="ta_relationshipusernotification")
public class RelationshipUserNotification {

	/**
	 * id is the row's own key, separate from notificationId, so one notification can have several
	 * recipient rows.
	 */
	@DatabaseField(id=true)
	private String id;
	@DatabaseField
	private String notificationId;//通知id
	@DatabaseField
	private String employeeId;//接收员工id
	@DatabaseField
	private String fromGlobalId;//发送人账号
	@DatabaseField
	private String fromName;//发送人用户名
	@DatabaseField
	private String title;//通知标题
	/**
	 * sendTime is a long, so rows can be ordered by time without parsing text.
	 */
	@DatabaseField
	private long sendTime;//发送时间
	/**
	 * The column is named "read" after the field.
	 */
	@DatabaseField
	private boolean read;//是否已读

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getNotificationId() {
		return notificationId;
	}
	public void setNotificationId(String notificationId) {
		this.notificationId = notificationId;
	}
	public void setEmployeeId(String employeeId) {
		this.employeeId = employeeId;
	}
	public String getFromGlobalId() {
		return fromGlobalId;
	}
	public void setFromGlobalId(String fromGlobalId) {
		this.fromGlobalId = fromGlobalId;
	}
	public String getFromName() {
		return fromName;
	}
	public void setFromName(String fromName) {
		this.fromName = fromName;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public long getSendTime() {
		return sendTime;
	}
	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}
	public boolean isRead() {
		return read;
	}
	public void setRead(boolean read) {
		this.read = read;
	}
}
