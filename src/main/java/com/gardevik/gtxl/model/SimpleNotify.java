/*
 * A plain row holder for the message list. NotifyListAdapter reads senderName, title, sendTime and
 * number from it. It has no database mapping, so it is filled in code.
 */
package com.gardevik.gtxl.model;

/**
 * 消息列表的一行：一个发送者的最新消息和未读数
 */
public class SimpleNotify {

	private String senderId;//发送人账号
	private String senderName;//发送人用户名
	private String title;//最新消息标题
	/**
	 * NotifyListAdapter reads this as milliseconds for its date text.
	 */
	private long sendTime;//最新消息时间
	/**
	 * NotifyListAdapter shows the badge only when this count is above 0.
	 */
	private int number;//未读数

	public String getSenderId() {
		return senderId;
	}
	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}
	public String getSenderName() {
		return senderName;
	}
	public void setSenderName(String senderName) {
		this.senderName = senderName;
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
	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}
}
