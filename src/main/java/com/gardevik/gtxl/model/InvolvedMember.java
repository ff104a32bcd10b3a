/*
 * Maps one project participant to the ta_involvedmember table through ORMLite. Because it is
 * Serializable, a participant can be put in an Intent. The primary key is employeeId, so lookups
 * by employee id find at most one row.
 */
package com.gardevik.gtxl.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 项目参与人员（项目联系人），存于数据库，按员工id查询；可放进Intent传递
 */
@DatabaseTable(tableName="ta_involvedmember")
public class InvolvedMember implements Serializable{

	/**
	 * 员工id（外部联系人为联系人id）作主键，同一人再次存入时更新
	 */
	@DatabaseField(id=true)
	private String employeeId;
	@DatabaseField
	private String employeeName;//姓名
	@DatabaseField
	private String customerName;//所属企业名称
	@DatabaseField
	private String phone;
	@DatabaseField
	private String email;
	/**
	 * The column is named "isInner" after the field, and the accessors drop the "is" only in the
	 * setter.
	 */
	@DatabaseField
	private boolean isInner;//是否团队成员（内部人员）

	public String getEmployeeId() {
		return employeeId;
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
	public String getCustomerName() {
		return customerName;
	}
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
	/**
	 * Phone and email are free text, with no format check.
	 */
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
	public boolean isInner() {
		return isInner;
	}
	public void setInner(boolean isInner) {
		this.isInner = isInner;
	}
}
