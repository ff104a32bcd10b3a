/*
 * Links a task id to an attachment id as one row of ta_taskattatchment through ORMLite, tagged
 * with the owning user's employee id.
 */
package com.gardevik.gtxl.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 任务和附件的连接表
 */
@DatabaseTable(tableName="ta_taskattatchment")
public class TaskAttatchmentRelation {

	/**
	 * The row has its own key, so nothing here stops the same task and attachment pair from being
	 * stored twice.
	 */
	@DatabaseField(id=true)
	private String id;
	@DatabaseField
	private String userEmployeeId;//所属用户的employeeId
	@DatabaseField
	private String taskId;//任务id
	@DatabaseField
	private String attatchmentId;//附件id
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUserEmployeeId() {
		return userEmployeeId;
	}
	public void setUserEmployeeId(String userEmployeeId) {
		this.userEmployeeId = userEmployeeId;
	}
	public String getTaskId() {
		return taskId;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	public String getAttatchmentId() {
		return attatchmentId;
	}
	public void setAttatchmentId(String attatchmentId) {
		this.attatchmentId = attatchmentId;
	}
	
}
