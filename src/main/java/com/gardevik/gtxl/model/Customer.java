/*
 * Plain value holder for a customer record, with ten String fields. They cover the managing
 * contact's mobile, email and cloud account details, the customer's global and inner numbers, and
 * its name, type and id. Unlike the other model classes it has no database annotations. Nothing
 * here validates or links the fields, and every setter stores its argument as given, null
 * included.
 */
package com.gardevik.gtxl.model;

public class Customer {
    private String mobileOfManager;//客户管理员手机
    private String emailOfManager;//客户管理员邮箱
    private String cloudAccountOfManager;//客户管理员云账号
    private String cloudAccountNameOfManager;//客户管理员云账号用户名
    private String cloudAccountRealNameOfManager;//客户管理员云账号真实姓名
    /**
     * Three separate identifiers are kept here, plus id below; none is derived from another.
     */
    private String globalCustomerId;//客户全球编号
    private String innerCustomerId;//客户内部编号
    private String customerName;//客户名称
    private String customerType;//客户类型
    private String id;//客户id

    /**
     * Leaves every field null until the setters fill it.
     */
    public Customer() {
    }

    /**
     * Arguments follow the field declaration order. Since all ten are Strings, swapping two still
     * compiles and silently stores values in the wrong fields.
     */
    public Customer(String mobileOfManager, String emailOfManager, String cloudAccountOfManager, String cloudAccountNameOfManager, String cloudAccountRealNameOfManager, String globalCustomerId, String innerCustomerId, String customerName, String customerType, String id) {
        this.mobileOfManager = mobileOfManager;
        this.emailOfManager = emailOfManager;
        this.cloudAccountOfManager = cloudAccountOfManager;
        this.cloudAccountNameOfManager = cloudAccountNameOfManager;
        this.cloudAccountRealNameOfManager = cloudAccountRealNameOfManager;
        this.globalCustomerId = globalCustomerId;
        this.innerCustomerId = innerCustomerId;
        this.customerName = customerName;
        this.customerType = customerType;
        this.id = id;
    }

    /**
     * Accessors return and replace the field directly, with no copy or check.
     */
    public String getMobileOfManager() {
        return mobileOfManager;
    }

    public void setMobileOfManager(String mobileOfManager) {
        this.mobileOfManager = mobileOfManager;
    }

    public String getEmailOfManager() {
        return emailOfManager;
    }

    public void setEmailOfManager(String emailOfManager) {
        this.emailOfManager = emailOfManager;
    }

    public String getCloudAccountOfManager() {
        return cloudAccountOfManager;
    }

    public void setCloudAccountOfManager(String cloudAccountOfManager) {
        this.cloudAccountOfManager = cloudAccountOfManager;
    }

    public String getCloudAccountNameOfManager() {
        return cloudAccountNameOfManager;
    }

    public void setCloudAccountNameOfManager(String cloudAccountNameOfManager) {
        this.cloudAccountNameOfManager = cloudAccountNameOfManager;
    }

    public String getCloudAccountRealNameOfManager() {
        return cloudAccountRealNameOfManager;
    }

    public void setCloudAccountRealNameOfManager(String cloudAccountRealNameOfManager) {
        this.cloudAccountRealNameOfManager = cloudAccountRealNameOfManager;
    }

    public String getGlobalCustomerId() {
        return globalCustomerId;
    }

    public void setGlobalCustomerId(String globalCustomerId) {
        this.globalCustomerId = globalCustomerId;
    }

    public String getInnerCustomerId() {
        return innerCustomerId;
    }

    public void setInnerCustomerId(String innerCustomerId) {
        this.innerCustomerId = innerCustomerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerType() {
        return customerType;
    }

    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }

    /**
     * Returns the id field, which is independent of the global and inner customer numbers.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
