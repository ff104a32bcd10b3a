/*
 * Maps one task to the ta_task table through ORMLite and implements Serializable, so a whole task
 * can go into an Intent. The distribution and plan dates are each kept twice, as text and as a
 * long. Each form has its own setter, and nothing here keeps the pair in step. Several flags are
 * ints rather than booleans. involvedMembers has no DatabaseField, so it is never stored in or
 * loaded from the table. It is not transient, however, so Java serialization carries it along, and
 * its elements must then be serializable. No serialVersionUID is declared, so Java derives one
 * from the class shape.
 */
package com.gardevik.gtxl.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 任务（单据），存于数据库，可在界面之间传递
 */
@DatabaseTable(tableName="ta_task")
public class Task implements Serializable{

	/**
	 * id is the primary key, so storing the same task id again refers to the same row.
	 */
	@DatabaseField(id=true)
	private String id;//任务全局id
	/**
	 * The current user's employee id is stored per row, so one table can hold tasks for more than
	 * one user.
	 */
	@DatabaseField
	private String userEmployeeId;//当前用户员工id
	@DatabaseField
	private String content;//任务内容
	@DatabaseField
	private String projectId;//所属项目id
	@DatabaseField
	private String projectName;//所属项目名称
	@DatabaseField
	private String projectNamePinYin;//所属项目名称拼音
	@DatabaseField
	private String distributionDate;//下达日期
	/**
	 * This long form sits beside the text date so rows can be compared or ordered numerically.
	 */
	@DatabaseField
	private long longDistributionDate;
	@DatabaseField
	private String planDate;//计划完成日期
	/**
	 * longPlanDate is set on its own; a caller that changes planDate must update it too.
	 */
	@DatabaseField
	private long longPlanDate;
	@DatabaseField
	private String distributionId;//下令人id
	@DatabaseField
	private String distributionName;//下令人姓名
	@DatabaseField
	private String distributionNamePinYin;//下令人姓名拼音
	@DatabaseField
	private String executorId;//执行人id
	@DatabaseField
	private String executorName;//执行人姓名
	@DatabaseField
	private String stageId;//当前阶段id
	@DatabaseField
	private String stageName;//当前阶段名称
	@DatabaseField
	private String parentId;//父任务id
	/**
	 * isParent is an int flag, where 1 marks a top-level task, and is not a boolean column.
	 */
	@DatabaseField
	private int isParent;//1为顶层任务
	/**
	 * hasChild is another int flag, kept apart from isParent, so the two can be set separately.
	 */
	@DatabaseField
	private int hasChild;//1为有子任务
	@DatabaseField
	private int bizType;//业务类型，2为参与人
	/**
	 * taskType holds one of the three codes in the comment; no other value is rejected here.
	 */
	@DatabaseField
	private int taskType;//1 编辑，2 汇总，3 审核
	/**
	 * progress is a whole-number percentage; no bound is checked here.
	 */
	@DatabaseField
	private int progress;//完成百分比
	/**
	 * Stages are looked up by this item id rather than by the task id.
	 */
	@DatabaseField
	private String itemId;//所属项目条目id（阶段按此查询）
	@DatabaseField
	private String itemName;
	@DatabaseField
	private int isSystem;//1为系统任务
	@DatabaseField
	private String fullCode;
	@DatabaseField
	private String materialFolderIdVCD;//材料文件夹id（云盘）
	@DatabaseField
	private String materialFolderIdVPM;//材料文件夹id（进度控）
	@DatabaseField
	private String resultFolderIdVCD;//结果文件夹id（云盘）
	/**
	 * 参与人员，不存数据库
	 */
	private ArrayList<TaskMember> involvedMembers;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setUserEmployeeId(String userEmployeeId) {
		this.userEmployeeId = userEmployeeId;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getProjectId() {
		return projectId;
	}
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	public String getProjectName() {
		return projectName;
	}
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	public void setProjectNamePinYin(String projectNamePinYin) {
		this.projectNamePinYin = projectNamePinYin;
	}
	public void setDistributionDate(String distributionDate) {
		this.distributionDate = distributionDate;
	}
	public void setLongDistributionDate(long longDistributionDate) {
		this.longDistributionDate = longDistributionDate;
	}
	public String getPlanDate() {
		return planDate;
	}
	public void setPlanDate(String planDate) {
		this.planDate = planDate;
	}
	/**
	 * This returns only the stored long; it is not derived from planDate.
	 */
	public long getLongPlanDate() {
		return longPlanDate;
	}
	public void setLongPlanDate(long longPlanDate) {
		this.longPlanDate = longPlanDate;
	}
	public String getDistributionId() {
		return distributionId;
	}
	public void setDistributionId(String distributionId) {
		this.distributionId = distributionId;
	}
	public String getDistributionName() {
		return distributionName;
	}
	public void setDistributionName(String distributionName) {
		this.distributionName = distributionName;
	}
	public void setDistributionNamePinYin(String distributionNamePinYin) {
		this.distributionNamePinYin = distributionNamePinYin;
	}
	public String getExecutorId() {
		return executorId;
	}
	public void setExecutorId(String executorId) {
		this.executorId = executorId;
	}
	public String getExecutorName() {
		return executorName;
	}
	public void setExecutorName(String executorName) {
		this.executorName = executorName;
	}
	public String getStageId() {
		return stageId;
	}
	public void setStageId(String stageId) {
		this.stageId = stageId;
	}
	public void setStageName(String stageName) {
		this.stageName = stageName;
	}
	public String getParentId() {
		return parentId;
	}
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	public void setIsParent(int isParent) {
		this.isParent = isParent;
	}
	public void setHasChild(int hasChild) {
		this.hasChild = hasChild;
	}
	public int getBizType() {
		return bizType;
	}
	public void setBizType(int bizType) {
		this.bizType = bizType;
	}
	public int getTaskType() {
		return taskType;
	}
	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	public int getIsSystem() {
		return isSystem;
	}
	public void setIsSystem(int isSystem) {
		this.isSystem = isSystem;
	}
	public void setFullCode(String fullCode) {
		this.fullCode = fullCode;
	}
	public void setMaterialFolderIdVCD(String materialFolderIdVCD) {
		this.materialFolderIdVCD = materialFolderIdVCD;
	}
	public void setMaterialFolderIdVPM(String materialFolderIdVPM) {
		this.materialFolderIdVPM = materialFolderIdVPM;
	}
	public String getResultFolderIdVCD() {
		return resultFolderIdVCD;
	}
	public void setResultFolderIdVCD(String resultFolderIdVCD) {
		this.resultFolderIdVCD = resultFolderIdVCD;
	}
	/**
	 * This may return null, since the field has no initializer and ORMLite does not fill it on
	 * reads.
	 */
	public ArrayList<TaskMember> getInvolvedMembers() {
		return involvedMembers;
	}
	/**
	 * The given list is stored by reference and is not copied.
	 */
	public void setInvolvedMembers(ArrayList<TaskMember> involvedMembers) {
		this.involvedMembers = involvedMembers;
	}
}
