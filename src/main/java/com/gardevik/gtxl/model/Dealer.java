/*
 * A plain holder for one dealer's employee id and name. It has no database mapping.
 */
package com.gardevik.gtxl.model;

/**
 * 阶段的处理人
 */
public class Dealer {

	private String dealerId;//处理人员工id
	private String dealerName;//处理人姓名

	public String getDealerId() {
		return dealerId;
	}
	public void setDealerId(String dealerId) {
		this.dealerId = dealerId;
	}
	public String getDealerName() {
		return dealerName;
	}
	public void setDealerName(String dealerName) {
		this.dealerName = dealerName;
	}
}
