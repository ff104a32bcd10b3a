/*
 * Maps one result file of a task to the ta_resultfile table through ORMLite. The row links the
 * task, the file and its folder by id, and it adds a local path for a downloaded copy.
 */
package com.gardevik.gtxl.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 任务的结果文件，存于数据库
 */
@DatabaseTable(tableName="ta_resultfile")
public class ResultFile {

	/**
	 * id is the primary key, taken from the result record rather than from the file.
	 */
	@DatabaseField(id=true)
	private String id;//进度控中的结果记录id
	@DatabaseField
	private String taskId;//所属任务id
	@DatabaseField
	private String fileId;//云盘文件id
	@DatabaseField
	private String fileName;
	@DatabaseField
	private String folderId;//所在文件夹id
	/**
	 * The local path is text as set; nothing here checks that the file exists.
	 */
	@DatabaseField
	private String localPath;//本地路径

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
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
	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
}
