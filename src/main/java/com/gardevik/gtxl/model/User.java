package com.gardevik.gtxl.model;

/**
 * 当前登录用户的信息，由BaseActivity.setUserInfo存入"userInfo"
 */
public class User {

	private String id;
	private String username;//用户名
	private String fullname;//全名
	private String email;
	private String mobile;
	private String globalId;//全球账号
	private String gender;
	private String birthday;
	private String displayName;//显示名
	private String strId;
	private boolean verified;
	private boolean emailVerified;
	private boolean mobileVerified;
	private boolean enterpriseUser;//是否企业用户
	private String role;
	private String customerId;
	private String customerName;
	private String departmentId;
	private String departmentName;
	private String jobId;
	private String jobName;

	public User() {
	}

	public User(String id, String username, String fullname, String email, String mobile, String globalId,
			String gender, String birthday, String displayName, String strId, boolean verified,
			boolean emailVerified, boolean mobileVerified, boolean enterpriseUser) {
		this.id = id;
		this.username = username;
		this.fullname = fullname;
		this.email = email;
		this.mobile = mobile;
		this.globalId = globalId;
		this.gender = gender;
		this.birthday = birthday;
		this.displayName = displayName;
		this.strId = strId;
		this.verified = verified;
		this.emailVerified = emailVerified;
		this.mobileVerified = mobileVerified;
		this.enterpriseUser = enterpriseUser;
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getFullname() {
		return fullname;
	}
	public String getEmail() {
		return email;
	}
	public String getMobile() {
		return mobile;
	}
	public String getGlobalId() {
		return globalId;
	}
	public String getBirthday() {
		return birthday;
	}
	public String getDisplayName() {
		return displayName;
	}
	public String getStrId() {
		return strId;
	}
	public boolean isVerified() {
		return verified;
	}
	public boolean isEmailVerified() {
		return emailVerified;
	}
	public boolean isMobileVerified() {
		return mobileVerified;
	}
	public boolean isEnterpriseUser() {
		return enterpriseUser;
	}
	public String getRole() {
		return role;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public String getCustomerId() {
		return customerId;
	}
	public String getCustomerName() {
		return customerName;
	}
	public String getDepartmentId() {
		return departmentId;
	}
	public String getDepartmentName() {
		return departmentName;
	}
	public String getJobId() {
		return jobId;
	}
	public String getJobName() {
		return jobName;
	}
}
