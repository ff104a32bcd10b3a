/*
 * Maps rows of the ta_personaltask table. No field is marked as the id, so ORMLite has no key to
 * update or delete a single row by. Only getters exist, so values arrive only when ORMLite fills
 * the fields while reading rows.
 */
package com.gardevik.gtxl.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 联系人在项目中的任务数（未做、在做），旧版本的个人任务表
 */
@DatabaseTable(tableName="ta_personaltask")
public class PersonalTask {

	@DatabaseField
	private String contacterId;//联系人id
	@DatabaseField
	private String projectId;//项目id
	@DatabaseField
	private String contacterName;
	@DatabaseField
	private String contacterPhone;
	/**
	 * The two counts are separate columns, and no total is derived here.
	 */
	@DatabaseField
	private int notDo;//未做的任务数
	@DatabaseField
	private int doing;//在做的任务数

	public String getContacterName() {
		return contacterName;
	}
	public String getContacterPhone() {
		return contacterPhone;
	}
	public int getNotDo() {
		return notDo;
	}
	public int getDoing() {
		return doing;
	}
}
