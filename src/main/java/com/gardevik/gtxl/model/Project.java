/*
 * Holds one project row of ta_project through ORMLite, keyed by id and tagged with the employee id
 * of the user it was stored for. It implements Serializable, so a whole project can be passed as
 * one object. The project, director and company names each have a separate pinyin column. The
 * plan, commission and creation dates are each stored twice, as a String and as a long. Every
 * accessor reads or writes one field with no check or conversion, so paired columns stay in step
 * only if callers set both.
 */
package com.gardevik.gtxl.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName="ta_project")
public class Project implements Serializable{

	@DatabaseField(id=true)
	private String id;
	/**
	 *当前用户员工id
	 */
	@DatabaseField
	private String userEmployeeId;
	/**
	 * 项目名称
	 */
	@DatabaseField
	private String name;
	/**
	 * 项目名称拼音
	 */
	@DatabaseField
	private String namePinYin;
	/**
	 * 项目编号
	 */
	@DatabaseField
	private String number;
	/**
	 * 项目类型
	 */
	@DatabaseField
	private String typeName;
	/**
	 * 项目业务
	 */
	@DatabaseField
	private String bizNames;
	/**
	 * 项目状态
	 */
	@DatabaseField
	private int status;
	/**
	 * 项目负责人姓名
	 */
	@DatabaseField
	private String directorName;
	/**
	 * 项目负责人姓名拼音
	 */
	@DatabaseField
	private String directorNamePinYin;
	/**
	 * 负责人电话
	 */
	@DatabaseField
	private String directorTel;
	/**
	 * 负责人头像url
	 */
	@DatabaseField
	private String directorIcon;
	/**
	 * 负责人id
	 */
	@DatabaseField
	private String directorId;
	/**
	 * 计划完成日期
	 */
	@DatabaseField
	private String planDate;
	/**
	 * Long form of planDate. setLongPlanDate and setPlanDate each change only their own field, so
	 * the two can disagree.
	 */
	@DatabaseField
	private long longPlanDate;
	/**
	 * 委托完成日期
	 */
	@DatabaseField
	private String commissionDate;
	/**
	 * Long form of commissionDate, kept apart from the String column in the same way.
	 */
	@DatabaseField
	private long longCommissionDate;
	/**
	 * 数据完整度
	 */
	@DatabaseField
	private String dataIntegrity;
	/**
	 * 延期情况
	 */
	@DatabaseField
	private String delayedCase;
	/**
	 * 任务完成率
	 */
	@DatabaseField
	private int taskPercent;
	/**
	 * 日期完成率
	 */
	@DatabaseField
	private int datePercent;
	/**
	 * 项目时长
	 */
	@DatabaseField
	private int projectTime;
	/**
	 * 团队成员
	 */
	@DatabaseField
	private int teamCount;
	/**
	 * 暂停原因
	 */
	@DatabaseField
	private String pauseCase;
	/**
	 * 企业名称
	 */
	@DatabaseField
	private String companyName;
	/**
	 * 企业名称拼音
	 */
	@DatabaseField
	private String companyNamePinYin;
	/**
	 * 创建日期
	 */
	@DatabaseField
	private String createdDate;
	/**
	 * Long form of createdDate; if never set, this long stays 0 rather than null.
	 */
	@DatabaseField
	private long longCreatedDate;

	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * The stored employee id separates rows saved for different users in the same table.
	 */
	public String getUserEmployeeId() {
		return userEmployeeId;
	}
	public void setUserEmployeeId(String userEmployeeId) {
		this.userEmployeeId = userEmployeeId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * The pinyin is stored as given; it is not computed from name here.
	 */
	public String getNamePinYin() {
		return namePinYin;
	}
	public void setNamePinYin(String namePinYin) {
		this.namePinYin = namePinYin;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getTypeName() {
		return typeName;
	}
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	public String getBizNames() {
		return bizNames;
	}
	public void setBizNames(String bizNames) {
		this.bizNames = bizNames;
	}
	/**
	 * Status is a bare int, and this class defines no named values or range for it.
	 */
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getDirectorName() {
		return directorName;
	}
	public void setDirectorName(String directorName) {
		this.directorName = directorName;
	}
	public String getDirectorNamePinYin() {
		return directorNamePinYin;
	}
	public void setDirectorNamePinYin(String directorNamePinYin) {
		this.directorNamePinYin = directorNamePinYin;
	}
	public String getDirectorTel() {
		return directorTel;
	}
	public void setDirectorTel(String directorTel) {
		this.directorTel = directorTel;
	}
	public String getDirectorIcon() {
		return directorIcon;
	}
	public void setDirectorIcon(String directorIcon) {
		this.directorIcon = directorIcon;
	}
	public String getDirectorId() {
		return directorId;
	}
	public void setDirectorId(String directorId) {
		this.directorId = directorId;
	}
	/**
	 * Returns the date as text, in whatever format the caller stored it.
	 */
	public String getPlanDate() {
		return planDate;
	}
	public void setPlanDate(String planDate) {
		this.planDate = planDate;
	}
	public long getLongPlanDate() {
		return longPlanDate;
	}
	public void setLongPlanDate(long longPlanDate) {
		this.longPlanDate = longPlanDate;
	}
	public String getCommissionDate() {
		return commissionDate;
	}
	public void setCommissionDate(String commissionDate) {
		this.commissionDate = commissionDate;
	}
	public long getLongCommissionDate() {
		return longCommissionDate;
	}
	public void setLongCommissionDate(long longCommissionDate) {
		this.longCommissionDate = longCommissionDate;
	}
	public String getDataIntegrity() {
		return dataIntegrity;
	}
	public void setDataIntegrity(String dataIntegrity) {
		this.dataIntegrity = dataIntegrity;
	}
	public String getDelayedCase() {
		return delayedCase;
	}
	public void setDelayedCase(String delayedCase) {
		this.delayedCase = delayedCase;
	}
	/**
	 * Percent values are plain ints with no clamping, so nothing stops values outside 0 to 100.
	 */
	public int getTaskPercent() {
		return taskPercent;
	}
	public void setTaskPercent(int taskPercent) {
		this.taskPercent = taskPercent;
	}
	public int getDatePercent() {
		return datePercent;
	}
	public void setDatePercent(int datePercent) {
		this.datePercent = datePercent;
	}
	/**
	 * Project time and team count are stored as int and default to 0 when never set.
	 */
	public int getProjectTime() {
		return projectTime;
	}
	public void setProjectTime(int projectTime) {
		this.projectTime = projectTime;
	}
	public int getTeamCount() {
		return teamCount;
	}
	public void setTeamCount(int teamCount) {
		this.teamCount = teamCount;
	}
	public String getPauseCase() {
		return pauseCase;
	}
	public void setPauseCase(String pauseCase) {
		this.pauseCase = pauseCase;
	}
	/**
	 * The company name and its pinyin are independent fields, like the other name pairs.
	 */
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getCompanyNamePinYin() {
		return companyNamePinYin;
	}
	public void setCompanyNamePinYin(String companyNamePinYin) {
		this.companyNamePinYin = companyNamePinYin;
	}
	public String getCreatedDate() {
		return createdDate;
	}
	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}
	public long getLongCreatedDate() {
		return longCreatedDate;
	}
	public void setLongCreatedDate(long longCreatedDate) {
		this.longCreatedDate = longCreatedDate;
	}
	
}
