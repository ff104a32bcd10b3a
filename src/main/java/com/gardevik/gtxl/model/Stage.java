/*
 * Maps one stage of a project item to the ta_stage table. A stage has an id key, an item id link,
 * a name, a sort position and a type string. Its handlers are kept as one text column instead of a
 * separate table.
 */
package com.gardevik.gtxl.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 项目条目的阶段，存于数据库
 */
@DatabaseTable(tableName="ta_stage")
public class Stage {

	@DatabaseField(id=true)
	private String id;//阶段id
	@DatabaseField
	private String itemId;//所属项目条目id
	@DatabaseField
	private String name;//阶段名称
	/**
	 * sort is an int order value; stages are not kept in order here, so readers must sort by it.
	 */
	@DatabaseField
	private int sort;//阶段顺序
	@DatabaseField
	private String type;//阶段类型：examine、audited、collect等
	/**
	 * The handlers stay raw text here, so readers parse the JSON themselves.
	 */
	@DatabaseField
	private String examineUsers;//处理人，JSON数组文本，无处理人时为""

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getSort() {
		return sort;
	}
	public void setSort(int sort) {
		this.sort = sort;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getExamineUsers() {
		return examineUsers;
	}
	public void setExamineUsers(String examineUsers) {
		this.examineUsers = examineUsers;
	}
}
