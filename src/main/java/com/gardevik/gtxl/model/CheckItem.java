/*
 * A plain bean for one check item: an id, a name, a pass flag kept as an int, and a free-text
 * reason. It is not mapped to a database table.
 */
package com.gardevik.gtxl.model;

/**
 * 审核项
 */
public class CheckItem {

	private String id;
	private String name;//审核项名称
	private int isPass;//1 通过，0 不通过
	private String itemReason;//不通过的原因

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getIsPass() {
		return isPass;
	}
	public void setIsPass(int isPass) {
		this.isPass = isPass;
	}
	public String getItemReason() {
		return itemReason;
	}
	public void setItemReason(String itemReason) {
		this.itemReason = itemReason;
	}
}
