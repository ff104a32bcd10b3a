package com.gardevik.gtxl.model;

import java.io.Serializable;

/**
 * 任务的参与人员，随任务（Serializable）在界面之间传递
 */
public class TaskMember implements Serializable{

	private String employeeId;
	private String employeeName;
	private String taskId;//所属任务id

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
	public String getTaskId() {
		return taskId;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
}
