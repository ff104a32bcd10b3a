/*
 * Maps one row of the ta_attatchment table through ORMLite. Every field is a String, including
 * size and dates, stored exactly as set with no parsing or conversion. ORMLite builds rows through
 * the implicit no-argument constructor and reads and writes the annotated fields directly, so a
 * renamed field changes its column name.
 */
package com.gardevik.gtxl.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 任务的材料文件（附件），存于数据库
 */
@DatabaseTable(tableName="ta_attatchment")
public class Attatchment {

	/**
	 * id is the primary key, so the table holds at most one row per attachment id.
	 */
	@DatabaseField(id=true)
	private String id;
	@DatabaseField
	private String taskId;//所属任务id
	/**
	 * parentId is stored as given; nothing here checks it against another row.
	 */
	@DatabaseField
	private String parentId;
	@DatabaseField
	private String fileId;//文件id，下载用
	@DatabaseField
	private String fileName;
	@DatabaseField
	private String fileType;
	/**
	 * The size is text as received, so sorting or summing needs parsing first.
	 */
	@DatabaseField
	private String fileSize;
	/**
	 * The date is text too; no date type or format is enforced.
	 */
	@DatabaseField
	private String fileDate;
	@DatabaseField
	private String folderId;//所在文件夹id
	@DatabaseField
	private String creatorId;//创建人id
	@DatabaseField
	private String createEmployeeName;//创建人姓名
	@DatabaseField
	private String created;//创建时间
	@DatabaseField
	private String updated;//更新时间

	public void setId(String id) {
		this.id = id;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	public String getFileId() {
		return fileId;
	}
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public String getFileSize() {
		return fileSize;
	}
	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}
	public void setFileDate(String fileDate) {
		this.fileDate = fileDate;
	}
	public String getFolderId() {
		return folderId;
	}
	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}
	public String getCreatorId() {
		return creatorId;
	}
	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}
	public void setCreateEmployeeName(String createEmployeeName) {
		this.createEmployeeName = createEmployeeName;
	}
	public void setCreated(String created) {
		this.created = created;
	}
	public void setUpdated(String updated) {
		this.updated = updated;
	}
}
