/*
 * Maps a department row of table ta_dapartment through ORMLite, keyed by id, with the child ids
 * held as one comma-joined string. getChildrenIdAsArray and setArrayAsChildrenId convert between
 * that string and an array.
 */
package com.gardevik.gtxl.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName="ta_dapartment")
public class Department implements Serializable{

		@DatabaseField(id=true)
		private String id;//部门ID
		@DatabaseField
		private String name;//部门名称
		@DatabaseField
		private String parentId;//所属上级部门id
		@DatabaseField
		private String childrenId;//下级部门id，以,分割的字符串：“id1,id2,..id3”
		@DatabaseField
		private String customerId;//部门所属客户id
		@DatabaseField
		private boolean islevel1;//表示是否是1级组织（部门）
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getChildrenId() {
			return childrenId;
		}
		public void setChildrenId(String childrenId) {
			this.childrenId = childrenId;
		}
		/**
		 * Null gives an empty array; otherwise String.split applies, so "a,b," yields [a, b]
		 * because trailing empty pieces are dropped.
		 */
		public String[] getChildrenIdAsArray(){
			if (childrenId == null) {
				return new String[0];
			}
			return childrenId.split(seperator);
		}
		/**
		 * Not annotated, so it is not stored as a column.
		 */
		private String seperator=",";
		
		/**
		 * Joins with the separator, so {a, b} becomes "a,b"; a null or empty array leaves
		 * childrenId unchanged rather than clearing it.
		 */
		public void setArrayAsChildrenId(String[] strs){
			
			if(strs!=null&&strs.length>0){
			String str=strs[0];
			for(int i=1;i<strs.length;i++){
				str+=seperator+strs[i];
			}
			this.childrenId=str;
			}
			
		}
		public String getCustomerId() {
			return customerId;
		}
		public void setCustomerId(String custmerId) {
			this.customerId = custmerId;
		}
		public String getParentId() {
			return parentId;
		}
		public void setParentId(String parentId) {
			this.parentId = parentId;
		}
		public boolean isIslevel1() {
			return islevel1;
		}
		public void setIslevel1(boolean islevel1) {
			this.islevel1 = islevel1;
		}
}
