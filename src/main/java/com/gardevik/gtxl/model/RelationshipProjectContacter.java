/*
 * Maps one project-to-contact link to the ta_relationshipprojectcontacter table, scoped by the
 * owning employee id. The inner flag is an int here, unlike the boolean used in Contacter and
 * InvolvedMember.
 */
package com.gardevik.gtxl.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 工程项目与联系人的关系表（按当前员工区分），存于数据库
 */
@DatabaseTable(tableName="ta_relationshipprojectcontacter")
public class RelationshipProjectContacter {

	/**
	 * id is the primary key, so each link row needs its own id apart from the project and contact
	 * ids.
	 */
	@DatabaseField(id=true)
	private String id;
	@DatabaseField
	private String projectId;//项目id
	@DatabaseField
	private String contacterId;//联系人id
	@DatabaseField
	private String employeeId;//所属用户的员工id
	@DatabaseField
	private int isInner;//1 团队成员，0 外部联系人

	public void setId(String id) {
		this.id = id;
	}
	public String getProjectId() {
		return projectId;
	}
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	public String getContacterId() {
		return contacterId;
	}
	public void setContacterId(String contacterId) {
		this.contacterId = contacterId;
	}
	public void setEmployeeId(String employeeId) {
		this.employeeId = employeeId;
	}
	public void setIsInner(int isInner) {
		this.isInner = isInner;
	}
}
