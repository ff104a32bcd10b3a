/*
 * Maps one person's workload in a project to the ta_personalloadinfo table. The id is the key.
 * Project and employee ids link the row, and name, phone, progress and task count are stored for
 * display.
 */
package com.gardevik.gtxl.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 项目中个人的工作负荷，存于数据库
 */
@DatabaseTable(tableName="ta_personalloadinfo")
public class PersonalLoadInfo {

	/**
	 * id is the primary key; one project can hold many rows, one per person.
	 */
	@DatabaseField(id=true)
	private String id;
	@DatabaseField
	private String projectId;//所属项目id
	@DatabaseField
	private String employeeId;//员工id
	@DatabaseField
	private String employeeName;//员工姓名
	/**
	 * The pinyin form of the name is stored beside the name; nothing here derives it from the
	 * name.
	 */
	@DatabaseField
	private String employeeNamePinYin;//员工姓名拼音
	@DatabaseField
	private String employeePhone;//员工电话
	/**
	 * progress is an int, so a share such as 62.5% must be rounded before it is stored.
	 */
	@DatabaseField
	private int progress;//完成进度（百分比）
	/**
	 * taskTotal is a plain count kept apart from progress; nothing here relates the two.
	 */
	@DatabaseField
	private int taskTotal;//任务总数

	public void setId(String id) {
		this.id = id;
	}
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	public void setEmployeeId(String employeeId) {
		this.employeeId = employeeId;
	}
	public String getEmployeeName() {
		return employeeName;
	}
	public void setEmployeeName(String employeeName) {
		this.employeeName = employeeName;
	}
	public void setEmployeeNamePinYin(String employeeNamePinYin) {
		this.employeeNamePinYin = employeeNamePinYin;
	}
	public String getEmployeePhone() {
		return employeePhone;
	}
	public void setEmployeePhone(String employeePhone) {
		this.employeePhone = employeePhone;
	}
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	public int getTaskTotal() {
		return taskTotal;
	}
	public void setTaskTotal(int taskTotal) {
		this.taskTotal = taskTotal;
	}
}
