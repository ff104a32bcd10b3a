/*
 * Maps one contact to the ta_contacter table through ORMLite and implements Serializable, so a
 * whole contact can go into an Intent extra. Since no serialVersionUID is declared, Java derives
 * one from the class shape, so adding or removing fields changes it. Every column is text except
 * flag, an int, and isInner, a boolean.
 */
package com.gardevik.gtxl.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 联系人（同事或项目联系人），存于数据库，可在界面之间传递
 */
@DatabaseTable(tableName="ta_contacter")
public class Contacter implements Serializable{

	/**
	 * id is the primary key, so at most one row exists per contact id.
	 */
	@DatabaseField(id=true)
	private String id;//联系人id（员工id）
	@DatabaseField
	private String name;//姓名
	@DatabaseField
	private String userName;//用户名（按姓名查询时一并匹配）
	@DatabaseField
	private String phone;//电话
	@DatabaseField
	private String email;//邮箱
	@DatabaseField
	private String gender;//性别
	@DatabaseField
	private String birthday;//生日
	@DatabaseField
	private String job;//职位
	@DatabaseField
	private String customer;//所属客户id
	@DatabaseField
	private String customerName;//所属客户名称
	@DatabaseField
	private String department;//所属部门id
	@DatabaseField
	private String departmentName;//所属部门名称
	@DatabaseField
	private String level1Department;//所属一级部门id
	@DatabaseField
	private String globalId;//全球账号
	@DatabaseField
	private String headURI;//头像地址
	/**
	 * flag is read per row, so it stays correct only while the list keeps the order it was set
	 * for.
	 */
	@DatabaseField
	private int flag;//1为列表中一组（团队成员/外部联系人）的第一个
	/**
	 * The column is named after the field, "isInner", while the accessors are isInner and
	 * setInner.
	 */
	@DatabaseField
	private boolean isInner;//是否内部人员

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
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public String getJob() {
		return job;
	}
	public void setJob(String job) {
		this.job = job;
	}
	public String getCustomer() {
		return customer;
	}
	public void setCustomer(String customer) {
		this.customer = customer;
	}
	public String getCustomerName() {
		return customerName;
	}
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
	public String getDepartment() {
		return department;
	}
	public void setDepartment(String department) {
		this.department = department;
	}
	public String getDepartmentName() {
		return departmentName;
	}
	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}
	public String getLevel1Department() {
		return level1Department;
	}
	public void setLevel1Department(String level1Department) {
		this.level1Department = level1Department;
	}
	public String getGlobalId() {
		return globalId;
	}
	public void setGlobalId(String globalId) {
		this.globalId = globalId;
	}
	/**
	 * The address is kept as text; loading the image is left to the caller.
	 */
	public String getHeadURI() {
		return headURI;
	}
	public void setHeadURI(String headURI) {
		this.headURI = headURI;
	}
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public boolean isInner() {
		return isInner;
	}
	public void setInner(boolean isInner) {
		this.isInner = isInner;
	}
}
