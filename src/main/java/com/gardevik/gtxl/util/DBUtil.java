/*
 * Wraps an ORMLite-backed SQLite database in static helpers that save, query and delete contacts,
 * projects, departments, workload entries, project-contact links, notifications and their per-user
 * records, tasks, result files, attachments, stages and involved members. Every method reaches its
 * table through the one shared SQLiteDBHelper in mDBHelper, so init must run before any method
 * that does not call it. Only the two grouped-notification queries call init themselves. Most
 * saves use createOrUpdate keyed on each entity's id. Reads and deletes build QueryBuilder or
 * DeleteBuilder conditions from column names given as strings, and several queries take the
 * current user's ids from GECUtil.
 */
package com.gardevik.gtxl.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.gardevik.gtxl.model.Attatchment;
import com.gardevik.gtxl.model.Contacter;
import com.gardevik.gtxl.model.Department;
import com.gardevik.gtxl.model.InvolvedMember;
import com.gardevik.gtxl.model.Notification;
import com.gardevik.gtxl.model.PersonalLoadInfo;
import com.gardevik.gtxl.model.PersonalTask;
import com.gardevik.gtxl.model.Project;
import com.gardevik.gtxl.model.RelationshipProjectContacter;
import com.gardevik.gtxl.model.RelationshipUserNotification;
import com.gardevik.gtxl.model.ResultFile;
import com.gardevik.gtxl.model.Stage;
import com.gardevik.gtxl.model.Task;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据库操作工具类
 * 使用时需要在主界面调用init(Context)；
 */
public class DBUtil {
    /**
     * The one helper shared by every method. It stays null until init runs, and any method that
     * reads it before then fails with a NullPointerException.
     */
    private static SQLiteDBHelper mDBHelper;

    /**
     * 数据库操作工具类初始化
     * 在Activity的onCreate中调用
     *
     * @param context
     */
    public static void init(Context context) {
        // Only the first call creates the helper. Later calls, even with a different Context, keep
        // the first one, so calling init again from other screens changes nothing.
        if (mDBHelper == null) {
            mDBHelper = new SQLiteDBHelper(context);
        }
    }

    /**
     * 存储一条联系人信息
     *
     * @param contacter
     * @throws java.sql.SQLException
     */
    public static void saveOrUpdateContacter(Contacter contacter) throws SQLException {
        // createOrUpdate looks the row up by the entity's id field. It updates the existing row
        // with all of the object's fields, or inserts a new row when no row has that id.
        mDBHelper.getContacterDao().createOrUpdate(contacter);
    }

    /**
     * Inserts only when no row has the same id. An existing row is left as it is, even if this
     * object carries newer field values.
     */
    public static void saveIfNotExist(Contacter contacter) throws SQLException {
        mDBHelper.getContacterDao().createIfNotExists(contacter);
    }

    /**
     * 查询所有联系人信息
     *
     * @throws java.sql.SQLException
     */
    public static List<Contacter> queryAllContacter() throws SQLException {
        // Reads every stored contact of every customer, with no filter and no ordering.
        return mDBHelper.getContacterDao().queryForAll();
    }

    /**
     * 根据客户id查询联系人信息
     *
     * @param customerId
     */
    public static List<Contacter> queryContacterByCustomerId(String customerId) throws SQLException {
        QueryBuilder<Contacter, Integer> qb = mDBHelper.getContacterDao().queryBuilder();
        // Exact match on the customer column. The result is an empty list, not null, when no
        // contact matches.
        qb.where().eq("customer", customerId);
        return qb.query();
    }

    /**
     * 根据姓名或者公司或者部门查询联系人
     *
     * @param name
     */
    public static List<Contacter> queryContacterByName(String name) throws SQLException {
        // Wrapping the text in % makes LIKE match it anywhere in a column, so "wang" matches
        // "xiaowang". A null name becomes the pattern "%null%", and a % or _ inside name acts as a
        // wildcard.
        String selection = "%" + name + "%";
        QueryBuilder<Contacter, Integer> qb = mDBHelper.getContacterDao().queryBuilder();
        // ORMLite combines these clauses left to right into ((name OR userName) OR departmentName)
        // AND customer. The customer id from GECUtil.getCustomerId() therefore narrows the result
        // of all three text matches, not just the last one.
        qb.where().like("name", selection).or().like("userName", selection).or().like("departmentName",
                selection).and().eq("customer",
                        GECUtil.getCustomerId());
        return qb.query();
    }

    /**
     * 根据联系人id查询联系人
     *
     * @param id
     */
    public static Contacter queryContacterById(String id) throws SQLException {
        // queryForFirst returns null when no contact has this id.
        QueryBuilder<Contacter, Integer> qb = mDBHelper.getContacterDao().queryBuilder();
        qb.where().eq("id", id);
        return qb.queryForFirst();
    }

    /**
     * 删除一个联系人
     *
     * @param contacter
     */
    public static void deleteContacter(Contacter contacter) throws SQLException {
        // The row is found by the object's id. Other fields of contacter are not compared.
        mDBHelper.getContacterDao().delete(contacter);
    }

    /**
     * 删除属于某客户的所有内部联系人
     *
     * @param customerId
     */
    public static void deleteContactersByCustomerId(String customerId) throws SQLException {
        DeleteBuilder<Contacter, Integer> db = mDBHelper.getContacterDao().deleteBuilder();
        // Only contacts of the customer that are flagged isInner are removed. Contacts of the same
        // customer with isInner false stay in the table.
        db.where().eq("customer", customerId).and().eq("isInner", true);
        db.delete();
    }

    /**
     * 根据一级部门查询联系人
     *
     * @param lv1Department
     */
    public static List<Contacter> queryContacterByLevel1Department(String lv1Department) throws SQLException {
        QueryBuilder<Contacter, Integer> qb = mDBHelper.getContacterDao()
                .queryBuilder();
        // Exact match on level1Department, with no customer filter, so contacts of every customer
        // in that department are returned.
        qb.where().eq("level1Department", lv1Department);
        return qb.query();
    }

    /**
     * 开启新线程存入 联系人列表
     *
     * @param contacters
     */
    public static void saveContacterList(final List<Contacter> contacters) {
        // Saving runs on a new thread, so the method returns at once. The caller is never told
        // when saving ends or whether any row failed.
        new Thread() {
            @Override
            public void run() {
                // The background thread reads the list while the loop runs, so the caller must not
                // change the list until saving is done.
                for (int i = 0; i < contacters.size(); i++) {
                    try {
                        saveOrUpdateContacter(contacters.get(i));
                    } catch (SQLException e) {
                        // A contact that fails to save is printed and skipped. The loop then goes
                        // on with the next one, so one bad row does not stop the rest.
                        e.printStackTrace();
                    }

                }
            }
        }.start();
    }

    /**
     * 根据电话查询联系人
     *
     * @param phone 电话
     */
    public static Contacter getContacterByPhone(String phone) throws SQLException {
        QueryBuilder<Contacter, Integer> qb = mDBHelper.getContacterDao().queryBuilder();
        // Exact phone match. When several contacts share a phone number, only the first row is
        // returned, and null is returned when there is none.
        qb.where().eq("phone", phone);
        return qb.queryForFirst();
    }

    /**
     * 存入 工程项目
     *
     * @param project
     */
    public static void saveOrUpdateProject(Project project) throws SQLException {
        // Updates the project row that has the same id, or inserts a new one.
        mDBHelper.getProjectDao().createOrUpdate(project);
    }

    /**
     * 不存在才存入
     *
     * @param project
     */
    public static void saveIfNotExistProject(Project project) throws SQLException {
        // A project whose id is already stored is left untouched.
        mDBHelper.getProjectDao().createIfNotExists(project);
    }

    /**
     * 根据客户id查询 工程项目
     *
     * @param customerId
     */
    public static List<Project> queryProjectByCustomerId(String customerId)
            throws SQLException {
        QueryBuilder<Project, Integer> qb = mDBHelper.getProjectDao().queryBuilder();
        // Filters on the customerId column of Project. The contact queries above filter on a
        // column named customer instead.
        qb.where().eq("customerId", customerId);
        return qb.query();
    }

    /**
     * 查询所以工程项目
     *
     * @throws java.sql.SQLException
     */
    public static List<Project> queryProject() throws SQLException {
        // With no where clause, every project of every employee comes back, in the database's own
        // order.
        QueryBuilder<Project, Integer> qb = mDBHelper.getProjectDao().queryBuilder();
        return qb.query();
    }

    /**
     * 根据员工Id 查询所有的工程项目，按项目名称升序排列
     * */
    public static List<Project> queryProjectByEmployeeId(String employeeId) throws SQLException {
        // Filters on the employeeId column and sorts by name ascending. Most other project queries
        // filter on userEmployeeId instead.
        return mDBHelper.getProjectDao().queryBuilder()
                .orderBy("name",true).where()
                .eq("employeeId",employeeId)
                .query();
    }

    /**
     * 根据指定的排序因子和升降序标记，以及员工ID查询所有的工程项目
     * */
    public static List<Project> queryProjectByEmployeeIdWithOrder(String employeeId,String orderBy,boolean ascend)
            throws SQLException{
        QueryBuilder<Project,Integer> qb = mDBHelper.getProjectDao().queryBuilder();
        // The caller's column and direction are used as passed, before the userEmployeeId filter
        // is applied.
        return qb.orderBy(orderBy,ascend).where().eq("userEmployeeId",employeeId).query();
    }

    public static ArrayList<Project> queryProjectsByDefaultEmployeeIdAndStatusWithDefaultOrder(int status,String employeeId)
        throws SQLException{
        // Returns the newest projects first by longCreatedDate, limited to one user and one exact
        // status value.
        return (ArrayList<Project>)mDBHelper.getProjectDao().queryBuilder()
                .orderBy("longCreatedDate",false).where()
                .eq("userEmployeeId", employeeId).and().eq("status",status).query();
    }

    /**
     * 根据工程项目id查询 工程项目
     *
     * @param id
     * @throws java.sql.SQLException
     */
    public static Project queryProjectById(String id)
            throws SQLException {
        QueryBuilder<Project, Integer> qb = mDBHelper.getProjectDao().queryBuilder();
        // Returns null when no project has this id.
        qb.where().eq("id", id);
        return qb.queryForFirst();
    }

    public static Project queryProjectByIdAndEmployeeId(String id,String employeeId) throws SQLException{
        QueryBuilder<Project,Integer> qb = mDBHelper.getProjectDao().queryBuilder();
        // Both ids must match, so a project stored only under another employee gives null.
        qb.where().eq("id",id).and().eq("employeeId",employeeId);
        return qb.queryForFirst();
    }

    public static void deleteProjectByEmployeeId(String employeeId) throws SQLException{
        DeleteBuilder<Project,Integer> db = mDBHelper.getProjectDao().deleteBuilder();
        // Removes every project row whose userEmployeeId matches, whatever its status.
        db.where().eq("userEmployeeId",employeeId);
        db.delete();
    }

    /**
     * 直接插入
     * */
    public static void insertProject(Project project) throws SQLException{
        // create inserts at once, without the id lookup that saveOrUpdateProject does.
        mDBHelper.getProjectDao().create(project);
    }

    /**
     * 根据关键字以及当前用户的Id来查询，
     * 得到的是符合查询条件的所有工程项目，将按指定因子以及升降序来排序
     * */
    public static List<Project> queryProejectByEmployeeIdAndKey(String employeeId,String key,String orderBy,boolean ascend)
            throws SQLException{
        // Turns key into a substring pattern for all three LIKE clauses below. An empty key
        // becomes "%%", which matches any non-null text.
        key = "%"+key+"%";
        QueryBuilder<Project,Integer> qb = mDBHelper.getProjectDao().queryBuilder();
        // Combined left to right: the LIKEs are OR'ed together, and that group is then AND'ed
        // with the employee the projects were saved for. Project keeps no department, and its
        // principal is its director.
        qb.orderBy(orderBy,ascend).where()
                .like("name",key).or().like("directorName",key)
                .or().like("typeName",key)
                .and().eq("userEmployeeId",employeeId);
        // The SQL is prepared once, logged at error level under the tag "sqlite", and then run
        // through the DAO with that same prepared query.
        PreparedQuery<Project> pq = qb.prepare();
        Log.e("sqlite",pq.getStatement());
        return mDBHelper.getProjectDao().query(pq);
    }

    /**
     * 高级查询
     * 根据当前用户的Id和查询条件来查询，
     * 将按照指定因子以及升降序来排序
     * */
    public static List<Project> superQueryProject(String employeeId,String key,String orderBy,boolean ascend,
                                                         String projectType,long startTime,long endTime,
                                                         long fromTime,long toTime,double minimum,double max)
            throws SQLException{
        key = "%"+key+"%";
        // An empty projectType becomes "%%", which matches any non-null typeName, so the type
        // condition then filters nothing out.
        projectType = "%"+projectType+"%";
        QueryBuilder<Project,Integer> qb = mDBHelper.getProjectDao().queryBuilder();
        // Left to right, this is (name OR directorName) AND type AND two date ranges AND the
        // employee. Each between is inclusive at both ends, so a row needs its created date and
        // plan (end) date inside their ranges. Project keeps no department and no amount, so
        // minimum and max are not applied.
        qb.orderBy(orderBy,ascend).where()
                .like("name",key).or().like("directorName",key)
                .and().like("typeName",projectType)
                .and().between("longCreatedDate",startTime,endTime)
                .and().between("longPlanDate",fromTime,toTime)
                .and().eq("userEmployeeId",employeeId);
        PreparedQuery<Project> pq = qb.prepare();
        // Logs the final SQL before running it, the same way as the plain key search.
        Log.e("sqlite",pq.getStatement());
        return mDBHelper.getProjectDao().query(pq);
    }

    /**
     *  存入部门数据
     *
     * @param department
     */
    public static void saveOrUpdateDepartment(Department department) throws SQLException {
        // Updates the department that has the same id, or inserts it.
        mDBHelper.getDepartmentDao().createOrUpdate(department);
    }

    /**
     * 根据客户id查询部门
     *
     * @return
     * @throws java.sql.SQLException
     */
    public static List<Department> queryDepartmentByCustomer(String customerId) throws SQLException {
        QueryBuilder<Department, Integer> qb = mDBHelper.getDepartmentDao()
                .queryBuilder();
        // Exact match on the Department customerId column. The result is an empty list when none
        // match.
        qb.where().eq("customerId", customerId);
        return qb.query();
    }

    /**
     * 根据客户id删除部门
     *
     * @param customerId
     * @throws java.sql.SQLException
     */
    public static void deleteDepartmentsByCustomerId(String customerId) throws SQLException {
        DeleteBuilder<Department, Integer> db = mDBHelper.getDepartmentDao()
                .deleteBuilder();
        // Deletes every department of the customer in one statement.
        db.where().eq("customerId", customerId);
        db.delete();
    }

    /**
     * 存储一条 工作负荷信息 个人任务
     *
     * @param personalLoadInfo
     * @throws java.sql.SQLException
     */
    public static void saveOrUpDatePersonalTask(PersonalLoadInfo personalLoadInfo) throws SQLException {
        // Writes a PersonalLoadInfo row through its DAO, updating by id or inserting.
        mDBHelper.getPersonalLoadInfoDao().createOrUpdate(personalLoadInfo);
    }

    /**
     * 根据联系人id，工程项目id 查询个人任务
     *
     * @param contacterId
     * @param projectId
     */
    public static PersonalTask queryPersonalTaskByContacterIdAndProjectId(
            String contacterId, String projectId) throws SQLException {
        QueryBuilder<PersonalTask, Integer> qb = mDBHelper.getPersonalTaskDao().queryBuilder();
        // Reads the PersonalTask table, with both contacterId and projectId required to match. The
        // first row is returned, or null when there is none.
        qb.where().eq("contacterId", contacterId).and()
                .eq("projectId", projectId);

        return qb.queryForFirst();
    }

    /**
     * 根据工程项目id 查询工作负荷信息
     *
     * @param projectId
     */
    public static List<PersonalLoadInfo> queryPersonalTaskByProjectId(
            String projectId) throws SQLException {
        QueryBuilder<PersonalLoadInfo, Integer> qb = mDBHelper
                .getPersonalLoadInfoDao().queryBuilder();
        // Reads PersonalLoadInfo rows, not PersonalTask rows, for the given project.
        qb.where().eq("projectId", projectId);
        return qb.query();
    }

    /**
     * 根据项目id删除工作负荷信息
     *
     * @param projectId
     */
    public static void deletePersonalTaskByProjectId(String projectId) throws SQLException {
        DeleteBuilder<PersonalLoadInfo, Integer> db = mDBHelper
                .getPersonalLoadInfoDao().deleteBuilder();
        // Removes every PersonalLoadInfo row of the project.
        db.where().eq("projectId", projectId);
        db.delete();
    }

    /**
     * 存入一条 工程项目与联系人关系表
     *
     * @param relationship
     */
    public static void saveOrUpdateRelationshipProjectContacter(
            RelationshipProjectContacter relationship) throws SQLException {
        // Updates the link with the same id, or inserts it.
        mDBHelper.getRelationshipProjectContacterDao().createOrUpdate(
                relationship);
    }

    /**
     * 根据工程项目id清除关系表
     *
     * @param projectId
     */
    public static void clearRelationshipProjectContacterWithProjectId(
            String projectId, String employeeId) throws SQLException {
        DeleteBuilder<RelationshipProjectContacter, Integer> db = mDBHelper
                .getRelationshipProjectContacterDao().deleteBuilder();
        // Only the project's links stored for this employee are removed. Links of the same project
        // stored for other employees stay.
        db.where().eq("projectId", projectId).and()
                .eq("employeeId", employeeId);
        db.delete();
    }

    /**
     * 根据工程项目ID 和联系人ID 查询
     *
     * @param projectId
     * @param contacterId
     */
    public static RelationshipProjectContacter queryRelationshipProjectContacterByProjectIdAndContacterId(
            String projectId, String contacterId) throws SQLException {
        QueryBuilder<RelationshipProjectContacter, Integer> qb = mDBHelper
                .getRelationshipProjectContacterDao().queryBuilder();
        // Does not check employeeId, so when several employees hold the same link, whichever row
        // comes first is returned.
        qb.where().eq("projectId", projectId).and().eq("contacterId",
                contacterId);
        return qb.queryForFirst();
    }

    /**
     * 根据工程项目ID 和联系人ID 查询
     *
     * @param projectId
     * @param contacterId
     */
    public static RelationshipProjectContacter queryRelationshipProjectContacterByProjectIdAndContacterIdAndEmployeeId(
            String projectId, String contacterId, String employeeId) throws SQLException {
        QueryBuilder<RelationshipProjectContacter, Integer> qb = mDBHelper
                .getRelationshipProjectContacterDao().queryBuilder();
        // Adds the employee to the match, which narrows the lookup to one user's link.
        qb.where().eq("projectId", projectId).and().eq("contacterId",
                contacterId).and().eq("employeeId", employeeId);
        return qb.queryForFirst();
    }

    /**
     * 根据员工id删除联系项目联系人关系表
     *
     * @param employeeId
     */
    public static void deleteRelationshipProjectContacterByEmployeeId(
            String employeeId) throws SQLException {
        DeleteBuilder<RelationshipProjectContacter, Integer> db = mDBHelper
                .getRelationshipProjectContacterDao().deleteBuilder();
        // Clears every link stored for the employee, across all projects.
        db.where().eq("employeeId", employeeId);
        db.delete();
    }

    /**
     * 根据员工id查询
     *
     * @param employeeId
     */
    public static List<RelationshipProjectContacter> queryRelationshipProjectContacterByEmployeeId(
            String employeeId) throws SQLException {
        QueryBuilder<RelationshipProjectContacter, Integer> qb = mDBHelper
                .getRelationshipProjectContacterDao().queryBuilder();
        // Returns all links of the employee, unordered.
        qb.where().eq("employeeId", employeeId);
        return qb.query();
    }

    /**
     * 根据工程项目ID、员工ID和是否内部联系人查询
     *
     * @param projectId
     * @param employeeId
     * @param isInner
     */
    public static List<RelationshipProjectContacter> queryRelationshipProjectContacterByProjectIdAndEmployeeId(
            String projectId, String employeeId, int isInner) throws SQLException {
        QueryBuilder<RelationshipProjectContacter, Integer> qb = mDBHelper
                .getRelationshipProjectContacterDao().queryBuilder();
        // isInner is compared as an int, such as 1 or 0, against the link table's column.
        qb.where().eq("employeeId", employeeId).and().eq("projectId", projectId)
                .and().eq("isInner", isInner);
        return qb.query();
    }

    /**
     * 存入一条
     */
    public static void saveOrUpdateNotification(Notification notify) throws SQLException {
        // Updates the notification with the same id, or inserts it.
        mDBHelper.getNotificationDao().createOrUpdate(notify);
    }

    /**
     * 根据 nofitication Id 查询
     */
    public static Notification queryNotificationById(String id) throws SQLException {
        QueryBuilder<Notification, Integer> qb = mDBHelper.getNotificationDao().queryBuilder();
        // Returns null when no notification has this id.
        qb.where().eq("id", id);
        return qb.queryForFirst();
    }

    /**
     * 分组根据发送者Id查询站内信
     */
    public static List<Notification> queryAllNotifiesGroup(Context context) throws SQLException {
        // Calls init with the given context itself, so this query works even if init has not run
        // yet. An existing helper is kept.
        DBUtil.init(context);
        // Grouping by senderGlobalId returns one notification per sender among those sent to the
        // current user's global id. No order or aggregate is given, so SQLite decides which
        // notification stands for each sender.
        return mDBHelper.getNotificationDao().queryBuilder().groupBy("senderGlobalId").where()
                .eq("toGlobalId", GECUtil.getGlobalId(context)).query();
    }

    public static List<RelationshipUserNotification> queryAllRelationshipUserNotificationsGroup(Context context) throws SQLException {
        // Like the notification grouping, this calls init first. It then returns one per-user
        // record for each fromGlobalId, limited to the current employee.
        DBUtil.init(context);
        return mDBHelper.getRelationshipUserNotificationDao().queryBuilder().
                groupBy("fromGlobalId").where().eq("employeeId", GECUtil.getEmployeeId(context)).query();
    }

    public static List<Contacter> queryContactersGroupByDepartment() throws SQLException {
        // Returns one contact per department of the current customer, ordered by phone ascending.
        // This method does not call init, so init must already have run.
        return mDBHelper.getContacterDao().queryBuilder().groupBy("department").orderBy("phone", true).where()
                .eq("customer", GECUtil.getCustomerId()).query();
    }

    /**
     * 根据发送者ID查询未读的站内通知
     *
     * @param senderGlobalId 发送者的ID
     */
    public static List<RelationshipUserNotification> queryUnreadedNotificationBySenderId(String senderGlobalId, Context context)
            throws SQLException {
        QueryBuilder<RelationshipUserNotification, Integer> qb = mDBHelper.getRelationshipUserNotificationDao().queryBuilder();
        // A notification counts as unread when read is false. All three conditions must hold, so a
        // sender's records for other employees are not counted.
        qb.where().eq("fromGlobalId", senderGlobalId).and().eq("read", false).and().eq("employeeId", GECUtil.getEmployeeId(context));
        return qb.query();
    }

    /**
     * ~ query the newest notify.
     *
     * @param senderGlobalId the sender id.
     * @param title          a string record the title of the notify.
     * @param context        a context
     * @return a time long int which record the time.
     * @throws java.sql.SQLException:
     */
    public static long queryNewestNotifyDateBySenderId(String senderGlobalId, String[] title, Context context)
            throws SQLException {
        QueryBuilder<RelationshipUserNotification, Integer> qb = mDBHelper.getRelationshipUserNotificationDao().queryBuilder();
        // Sorting by sendTime descending puts the newest record at index 0.
        qb.orderBy("sendTime", false).where().eq("fromGlobalId", senderGlobalId).and().eq("employeeId", GECUtil.getEmployeeId(context));
        // Every matching record is loaded, even though only the first one is read below.
        List<RelationshipUserNotification> list = qb.query();
        long time;
        // title works as an out-parameter and needs at least one element. Slot 0 gets the newest
        // title. When there are no records, it gets "" and the method returns 0 as the time.
        if (list.size() > 0) {
            title[0] = list.get(0).getTitle();
            time = list.get(0).getSendTime();
        } else {
            title[0] = "";
            time = 0;
        }
        return time;
    }

    /**
     * 根据发送者id查询发送者发送给某客户的所有消息，并按时间的顺序降序排列
     *
     * @param senderGlobalId
     * @param context
     * @return a list of notifies.
     * @throws java.sql.SQLException
     */
    public static List<Notification> queryOrderedNotificationBySenderId(String senderGlobalId, Context context) throws SQLException {
        QueryBuilder<Notification, Integer> qb = mDBHelper.getNotificationDao().queryBuilder();
        // Newest first, limited to notifications this sender sent to the current user's global id.
        qb.orderBy("sendTime", false).where().eq("senderGlobalId", senderGlobalId).and().eq("toGlobalId", GECUtil.getGlobalId(context));
        return qb.query();
    }

    /**
     * ~ update a notify record.
     *
     * @param notify the notify to update.
     * @throws java.sql.SQLException
     */
    public static void updateNotify(Notification notify) throws SQLException {
        // update changes only an existing row with the same id. Unlike createOrUpdate it never
        // inserts, and the count of changed rows it returns is ignored.
        mDBHelper.getNotificationDao().update(notify);
    }

    /**
     * ~ query unreaded notifies.
     *
     * @param context a context.
     * @return list of unreaded notifies.
     * @throws java.sql.SQLException
     */
    public static List<RelationshipUserNotification> queryUnReadedNotification(Context context) throws SQLException {
        QueryBuilder<RelationshipUserNotification, Integer> qb = mDBHelper.getRelationshipUserNotificationDao().queryBuilder();
        // Returns all unread records of the current employee, from every sender.
        qb.where().eq("employeeId", GECUtil.getEmployeeId(context)).and().eq("read", false);
        return qb.query();
    }

    /**
     * 根据通知ID和员工ID查询
     *
     * @param notificationId
     * @param employeeId
     * @return 返回一个查询结果，理论上应该只有一个。
     * @throws java.sql.SQLException
     */
    public static RelationshipUserNotification queryRelationshipUserNotificationByNotificationIdAndEmployeeId(String notificationId, String employeeId) throws SQLException {
        QueryBuilder<RelationshipUserNotification, Integer> qb = mDBHelper.getRelationshipUserNotificationDao().queryBuilder();
        // When more than one record matches, only the first is returned.
        qb.where().eq("notificationId", notificationId).and().eq("employeeId", employeeId);
        return qb.queryForFirst();
    }

    /**
     * ~ 存入或者更新一条站内消息记录 ~
     *
     * @param relation a RelationShipUserNotification object.
     * @throws java.sql.SQLException
     */
    public static void saveOrUpdateRelationshipUserNotification(RelationshipUserNotification relation) throws SQLException {
        // Updates the record with the same id, or inserts it.
        mDBHelper.getRelationshipUserNotificationDao().createOrUpdate(relation);
    }

    /**
     * 根据 nofitication Id 查询
     */
    public static RelationshipUserNotification queryRelationshipUserNotificationById(String id) throws SQLException {
        QueryBuilder<RelationshipUserNotification, Integer> qb = mDBHelper.getRelationshipUserNotificationDao().queryBuilder();
        // Returns null when no record has this id.
        qb.where().eq("id", id);
        return qb.queryForFirst();
    }

    /**
     * 根据发送者id查询发送者发送给某客户的所有消息，并按时间的顺序降序排列
     *
     * @param senderGlobalId
     * @param context
     * @return a list of relationshipUserNotifications.
     * @throws java.sql.SQLException
     */
    public static List<RelationshipUserNotification> queryOrderedRelationshipUserNotificationBySenderId(String senderGlobalId, Context context) throws SQLException {
        QueryBuilder<RelationshipUserNotification, Integer> qb = mDBHelper.getRelationshipUserNotificationDao().queryBuilder();
        // Returns the employee's records from one sender, newest first.
        qb.orderBy("sendTime", false).where().eq("fromGlobalId", senderGlobalId).and().eq("employeeId", GECUtil.getEmployeeId(context));
        return qb.query();
    }
    
    /**
     * 根据名称拼音分组，获取负责人列表
     * @param employeeId 当前员工的员工ID
     * @throws java.sql.SQLException
     * */
    public static List<Project> getProjectsGroupByDirector(String employeeId) throws SQLException{
    	QueryBuilder<Project, Integer> qb = mDBHelper.getProjectDao().queryBuilder();
    	// Returns one project per distinct directorNamePinYin for the user, sorted by pinyin
    	// ascending, so each director appears once. SQLite decides which project represents each
    	// group.
    	qb.orderBy("directorNamePinYin", true).groupBy("directorNamePinYin").where().eq("userEmployeeId", employeeId);
    	return qb.query();
    }
    
    /**
     * 根据名称拼音分组，获取运营公司列表
     * @param employeeId 当前员工的员工ID
     * @throws java.sql.SQLException
     * */
    public static List<Project> getProjectsGroupByCompany(String employeeId) throws SQLException{
    	QueryBuilder<Project, Integer> qb = mDBHelper.getProjectDao().queryBuilder();
    	// Works the same way as the director grouping, but with companyNamePinYin, so each company
    	// appears once.
    	qb.orderBy("companyNamePinYin", true).groupBy("companyNamePinYin").where().eq("userEmployeeId", employeeId);
    	return qb.query();
    }
    
    /**
     * 根据下令人的中文拼音分组，查询单据列表
     * @param employeeId 员工ID
     * @throws java.sql.SQLException
     * */
    public static List<Task> getTasksGroupByDistributor(String employeeId) throws SQLException{
    	QueryBuilder<Task, Integer> qb = mDBHelper.getTaskDao().queryBuilder();
    	// Returns one task per distinct distributionNamePinYin for the user, with no isParent
    	// filter, so child tasks can represent a group.
    	qb.orderBy("distributionNamePinYin", true).groupBy("distributionNamePinYin").where().eq("userEmployeeId", employeeId);
    	return qb.query();
    }
    
    /**
     * 根据项目名称的中文拼音分组，查询单据列表
     * @param employeeId 员工ID
     * @throws java.sql.SQLException
     * */
    public static List<Task> getTasksGroupByProject(String employeeId) throws SQLException{
    	QueryBuilder<Task, Integer> qb = mDBHelper.getTaskDao().queryBuilder();
    	// Returns one task per distinct projectNamePinYin, again including child tasks.
    	qb.orderBy("projectNamePinYin", true).groupBy("projectNamePinYin").where().eq("userEmployeeId", employeeId);
    	return qb.query();
    }
    
    /**
     * 根据过滤条件过滤工程项目列表
     * @param employeeId 员工ID
     * @param longPlanStart 计划时间起点
     * @param longPlanEnd 计划时间终点
     * @param status 项目状态
     * @param companyName 公司名称
     * @param directorName 负责人姓名
     * @throws java.sql.SQLException
     * */
    public static List<Project> filterProjectsFromDB(String employeeId,String directorName,String companyName,long longPlanStart,long longPlanEnd,int status) throws SQLException{
    	QueryBuilder<Project, Integer> qb = mDBHelper.getProjectDao().queryBuilder();
    	
    	// The employee condition is always applied. Each optional filter below is appended with
    	// and(), so every filter given must hold at the same time.
    	Where<Project, Integer> where = qb.where().eq("userEmployeeId", employeeId);
    	
    	// A null or empty name skips this filter. Otherwise the match is exact, not LIKE.
    	if(!TextUtils.isEmpty(directorName)){
    		where.and().eq("directorName", directorName);
    	}
    	
    	if(!TextUtils.isEmpty(companyName)){
    		where.and().eq("companyName", companyName);
    	}
    	
    	// The plan-date range applies only when both ends are non-zero. For example, start 1000
    	// with end 0 ignores dates entirely. When applied, between includes both ends.
    	if(longPlanEnd == 0l || longPlanStart == 0l){
    		
    	}else
    		where.and().between("longPlanDate", longPlanStart, longPlanEnd);
    	
    	// A status of 0 means any status. Any other value must match exactly.
    	if(status == 0)
    		;
    	else
    		where.and().eq("status", status);
    	qb.prepareStatementString();
    	// Runs the query built from the employee condition plus whichever optional filters were
    	// added.
    	return qb.query();
    }
    
    /**
     * 根据查询条件过滤工程任务列表
     * @param employeeId 员工ID
     * @param longPlanStart 计划时间起点
     * @param longPlanEnd 计划时间终点
     * @param distributorName 派单人名称
     * @param projectName 项目名称
     * @param taskType 单据类型
     * @throws java.sql.SQLException
     * */
    public static List<Task> filtTasksFromDB(String employeeId,long longPlanStart,long longPlanEnd,String distributorName,
    								String projectName,int taskType) throws SQLException{
    	QueryBuilder<Task, Integer> qb = mDBHelper.getTaskDao().queryBuilder();
    	
    	// Only parent tasks (isParent 1) of the user are included, so child tasks are never
    	// returned by this filter.
    	Where<Task, Integer> where = qb.where().eq("userEmployeeId", employeeId).and().eq("isParent", 1);
    	
    	// As with projects, the date range is used only when both ends are non-zero, and between
    	// includes both ends.
    	if(longPlanStart == 0l || longPlanEnd == 0l){
    		
    	}else
    		where.and().between("longPlanDate", longPlanStart, longPlanEnd);
    	
    	// An empty distributor name skips this filter. Otherwise the match is exact.
    	if(TextUtils.isEmpty(distributorName))
    		;
    	else
    		where.and().eq("distributionName", distributorName);
    	
    	// An empty project name skips this filter. Otherwise the match is exact.
    	if(TextUtils.isEmpty(projectName))
    		;
    	else
    		where.and().eq("projectName", projectName);
    	
    	//业务类型
    	if(taskType == 0)
    		;
    	else
    		where.and().eq("taskType", taskType);
    	
    	// A taskType of 0 leaves the type unfiltered. The query runs with only the conditions that
    	// were added.
    	return qb.query();
    }
    
    /**
     * 根据指定的排序字段以及排序顺序排序的到排序过后的项目列表
     * @param employeeId 员工ID
     * @param orderBy 排序字段
     * @param ascend 以升序排列
     * @throws java.sql.SQLException
     * */
    public static List<Project> sortProjectsFromDB(String employeeId,String orderBy,boolean ascend) throws SQLException{
    	QueryBuilder<Project, Integer> qb = mDBHelper.getProjectDao().queryBuilder();
    	// The caller's column and direction are applied to all of the user's projects.
    	qb.orderBy(orderBy, ascend).where().eq("userEmployeeId", employeeId);
    	return qb.query();
    }
    
    /**
     * 根据指定的排序字段以及排序顺序排序的到排序过后的任务列表
     * @param employeeId 员工ID
     * @param orderBy 排序字段
     * @param ascend 以升序排列
     * @throws java.sql.SQLException
     * */
    public static List<Task> sortTasksFromDB(String employeeId,String orderBy,boolean ascend) throws SQLException{
    	QueryBuilder<Task, Integer> qb = mDBHelper.getTaskDao().queryBuilder();
    	// Unlike the project sort, only parent tasks are returned.
    	qb.orderBy(orderBy, ascend).where().eq("userEmployeeId", employeeId).and().eq("isParent", 1);
    	return qb.query();
    }
    
    
    
    /**
     * 从数据库取出所有指定用户的任务
     * @param employeeId 用户Id
     * @throws java.sql.SQLException
     * */
    public static List<Task> getTasksFromDBByOrder(String employeeId) throws SQLException{
    	QueryBuilder<Task, Integer> qb = mDBHelper.getTaskDao().queryBuilder();
    	// Newest distribution first. isParent is not checked, so child tasks are included.
    	qb.orderBy("longDistributionDate", false).where().eq("userEmployeeId", employeeId);
    	return qb.query();
    }
    
    /**
     * 保存任务到本地数据库,或者更新
     * @param tasks
     * @throws java.sql.SQLException
     * */
    public static void saveOrUpdateTasks(ArrayList<Task> tasks) throws SQLException{
    	// No transaction wraps the loop. A failing task stops it with an exception, and the tasks
    	// written before it stay written.
    	for(int i = 0;i<tasks.size();i++){
    		mDBHelper.getTaskDao().createOrUpdate(tasks.get(i));
    	}
    }
    
    /**
     * 清空当前用户的所有任务
     * @param employeeId 用户Id
     * @throws java.sql.SQLException
     * */
    public static void clearTasksWithEmployeeId(String employeeId) throws SQLException{
    	DeleteBuilder<Task, Integer> db = mDBHelper.getTaskDao().deleteBuilder();
    	// Deletes every task of the user, parent and child tasks alike.
    	db.where().eq("userEmployeeId", employeeId);
    	db.delete();
    }
    
    public static void clearTasksWithEmployeeIdAndTaskType(String employeeId,int taskType) throws SQLException{
    	DeleteBuilder<Task, Integer> db = mDBHelper.getTaskDao().deleteBuilder();
    	// Only the user's tasks of that one type are removed.
    	db.where().eq("userEmployeeId", employeeId).and().eq("taskType", taskType);
    	db.delete();
    }
    
    /**
     * 得到我的所有任务 <br>
     * @param employeeId 用户ID
     * @throws java.sql.SQLException
     * */
    public static List<Task> getMyTasks(String employeeId) throws SQLException{
    	QueryBuilder<Task, Integer> qb = mDBHelper.getTaskDao().queryBuilder();
    	// Returns parent tasks only, newest distribution first.
    	qb.orderBy("longDistributionDate", false).where().eq("userEmployeeId", employeeId).and().eq("isParent", 1);
    	return qb.query();
    }
    
    /**
     * 得到我的任务
     * <p>根据任务类型分
     * @param taskType 任务类型
     * @param employeeId 用户ID
     * @throws java.sql.SQLException
     * */
    public static List<Task> getMyTasksWithType(String employeeId,int taskType) throws SQLException{
    	QueryBuilder<Task, Integer> qb = mDBHelper.getTaskDao().queryBuilder();
    	// Filters by type but not by isParent, so child tasks of that type are included.
    	qb.orderBy("longDistributionDate", false).where().eq("userEmployeeId", employeeId).and().eq("taskType", taskType);
    	return qb.query();
    }
    
    
    
    /**
     * 保存任务,存在则更新,否则新建.
     * @param task
     * @throws java.sql.SQLException
     * */
    public static void saveOrUpdateTask(Task task) throws SQLException{
    	// Updates the task with the same id, or inserts it.
    	mDBHelper.getTaskDao().createOrUpdate(task);
    }

    /**
     * 根据父任务的全局ID查询子任务
     * */
    public static ArrayList<Task> queryChlidTasks(String parentTaskId) throws SQLException{
        QueryBuilder<Task,Integer> qb = mDBHelper.getTaskDao().queryBuilder();
        // Returns children by parentId. The result is an empty list when the task has none.
        qb.where().eq("parentId", parentTaskId);
        return (ArrayList<Task>) qb.query();
    }
    
    /**
     * 根据任务的全局ID查询任务的完成结果
     * @param taskId
     * @throws java.sql.SQLException
     * */
    public static List<ResultFile> queryResultFiles(String taskId) throws SQLException{
    	QueryBuilder<ResultFile, Integer> qb = mDBHelper.getResultFileDao().queryBuilder();
    	// Returns every result file stored for the task, unordered.
    	qb.where().eq("taskId", taskId);
    	return qb.query();
    }
    
    public static void deleteResultFile(ResultFile file) throws SQLException{
    	// The row is found by the file object's id.
    	mDBHelper.getResultFileDao().delete(file);
    }
    
    /**
     * 保存Result到本地数据库,存在则更新,否则新建
     * @param file
     * @throws java.sql.SQLException
     * */
    public static void saveOrUpdateResultFiles(ResultFile file) throws SQLException{
    	// Updates the result file with the same id, or inserts it.
    	mDBHelper.getResultFileDao().createOrUpdate(file);
    }

    public static void clearResultFilesWithTaskId(String taskId) throws SQLException{
        DeleteBuilder<ResultFile,Integer> db = mDBHelper.getResultFileDao().deleteBuilder();
        // Deletes every result file of the task.
        db.where().eq("taskId", taskId);
        db.delete();
    }
    
    /**
     * 保存Result列表 到本地数据库
     * @param files
     * @throws java.sql.SQLException
     * */
    public static void saveOrUpdateResultFileList(ArrayList<ResultFile> files) throws SQLException{
    	// Each file is updated or inserted in turn without a transaction, so an exception leaves
    	// the earlier files saved.
    	for(int i = 0;i<files.size();i++)
    		mDBHelper.getResultFileDao().createOrUpdate(files.get(i));
    }
    
    /**
     * 清空根据任务的全局id标示清空所属的材料
     * @param taskId
     * @throws java.sql.SQLException
     * */
    public static void clearMaterialWithTaskId(String taskId) throws SQLException{
    	// Deletes the task's Attatchment rows.
    	DeleteBuilder<Attatchment, Integer> db = mDBHelper.getAttatchmentDao().deleteBuilder();
    	db.where().eq("taskId", taskId);
    	db.delete();
    }
    
    public static void saveOrUpdateMaterialList(ArrayList<Attatchment> attatchments) throws SQLException{
    	// Attachments are updated or inserted one by one, with no transaction.
    	for(int i = 0;i<attatchments.size();i++)
    		mDBHelper.getAttatchmentDao().createOrUpdate(attatchments.get(i));
    }
    
    /**
     * 根据任务Id查询该子任务的材料
     * @param taskId 任务全局ID
     * @throws java.sql.SQLException
     * */
    public static List<Attatchment> queryAttatchments(String taskId) throws SQLException{
    	QueryBuilder<Attatchment, Integer> qb = mDBHelper.getAttatchmentDao().queryBuilder();
    	// Returns the task's Attatchment rows, unordered.
    	qb.where().eq("taskId", taskId);
    	return qb.query();
    }
    
    /**
     * 清空该任务的所有子任务
     * @param taskId
     * @throws java.sql.SQLException
     * */
    public static void clearChildTasksWithTaskId(String taskId) throws SQLException{
    	DeleteBuilder<Task, Integer> db = mDBHelper.getTaskDao().deleteBuilder();
    	// Deletes tasks whose parentId is taskId. The parent task itself stays.
    	db.where().eq("parentId", taskId);
    	db.delete();
    }
    
    public static List<Stage> queryAllStages(String projectId) throws SQLException{
    	QueryBuilder<Stage, Integer> qb = mDBHelper.getStageDao().queryBuilder();
    	// Stages belong to a project through itemId. No order is applied, so callers that need
    	// stage order must sort by sort themselves.
    	qb.where().eq("itemId", projectId);
    	return qb.query();
    }
    
    public static void clearStagesWithItemId(String projectId) throws SQLException{
    	DeleteBuilder<Stage, Integer> db = mDBHelper.getStageDao().deleteBuilder();
    	// Deletes every stage of the project.
    	db.where().eq("itemId", projectId);
    	db.delete();
    }
    
    /**
     * 查询下一个需要审核的阶段
     * @param projectId 项目全局id
     * @param currentStageId 当前阶段全局id
     * @throws java.sql.SQLException
     * */
    public static Stage queryNextStage(String projectId,String currentStageId) throws SQLException{
    	QueryBuilder<Stage, Integer> qb = mDBHelper.getStageDao().queryBuilder();
    	// The current stage must belong to the same project, so a stage id from another project
    	// gives null.
    	qb.where().eq("id", currentStageId).and().eq("itemId", projectId);
    	Stage currentStage = qb.queryForFirst();
    	
    	Stage nextStage;
    	if(currentStage == null){
    		nextStage = null;
    	}
    	else{
    		int sort = currentStage.getSort();
    		// clear resets the where clause and ordering, so the reused builder starts the second
    		// query fresh.
    		qb.clear();
    		// Picks the lowest sort above the current one among stages that have examineUsers. For
    		// example, with sorts 1, 2 and 3 where stage 2 has no examineUsers, current stage 1
    		// leads to stage 3.
    		qb.orderBy("sort", true).where().eq("itemId", projectId).and().isNotNull("examineUsers").and().gt("sort", sort);
    		Log.e("db_query", qb.prepareStatementString());
    		// Returns null when no later stage has examineUsers.
    		nextStage = qb.queryForFirst();
    	}
    	return nextStage;
    }
    
    
    
    /**
     * 根据指定的阶段id查询指定id之前或者之后所有阶段
     * */
    public static List<Stage> queryStagesAfterOrBefore(String projectId,String currentStageId,boolean after) throws SQLException{
    	QueryBuilder<Stage, Integer> qb = mDBHelper.getStageDao().queryBuilder();
    	// Finds the current stage inside the given project first, to get its sort value.
    	qb.where().eq("id", currentStageId).and().eq("itemId", projectId);
    	Stage currentStage = qb.queryForFirst();
    	
    	List<Stage> stages;
    	if(currentStage == null){
    		// An unknown current stage gives an empty list, not null.
    		stages = new ArrayList<Stage>();
    	}
    	else{
    		int sort = currentStage.getSort();
    		qb.clear();
    		// With after set, the query takes sort greater than the current value, otherwise sort
    		// less than it. The current stage is excluded either way. For sorts 1 to 5 and current
    		// 3, after gives 4 and 5, and before gives 1 and 2, both ascending.
    		if(after)
    			qb.orderBy("sort", true).where().eq("itemId", projectId)
    				.and().gt("sort", sort);
    		else
    			qb.orderBy("sort", true).where().eq("itemId", projectId)
			.and().lt("sort", sort);
    		stages = qb.query();
    	}
    	return stages;
    }
    
    public static void saveOrUpdateStages(ArrayList<Stage> stages) throws SQLException{
    	// A null or empty list returns without touching the database.
    	if(stages == null||stages.size() == 0)
    		return;
    	for(int i = 0;i<stages.size();i++)
    		mDBHelper.getStageDao().createOrUpdate(stages.get(i));
    }

    /**
     * 根据默认的排序因子排序获取所有的项目
     * */
    public static List<Project> queryProjectByDefaultOrder(String employeeId) throws SQLException{
        QueryBuilder<Project,Integer> qb = mDBHelper.getProjectDao().queryBuilder();
        // The default order is newest created first, for one user.
        qb.orderBy("longCreatedDate",false).where().eq("userEmployeeId",employeeId);
        return qb.query();
    }

    public static void saveOrUpdateInvolvedMember(InvolvedMember member) throws SQLException{
        // Updates the member with the same id, or inserts it.
        mDBHelper.getInvolvedMemberDao().createOrUpdate(member);
    }

    public static InvolvedMember queryInvolvedMemberById(String involvedMemberId) throws SQLException{
        QueryBuilder<InvolvedMember,Integer> qb = mDBHelper.getInvolvedMemberDao().queryBuilder();
        // The value is matched against the employeeId column. The first match is returned, or null
        // when there is none.
        qb.where().eq("employeeId",involvedMemberId);
        return qb.queryForFirst();
    }
    
    
    
    /**
     * 删除某个任务
     * @param task
     * @throws SQLException
     */
	public static void removeTask(Task task) throws SQLException {
		// The row is found by the task's id.
		mDBHelper.getTaskDao().delete(task);
	}
	
	/**
	 * 更新某个任务
	 * @param task
	 * @throws SQLException
	 */
	public static void updateTask(Task task) throws SQLException {
		// Uses createOrUpdate, so a task that is not stored yet is inserted rather than rejected.
		mDBHelper.getTaskDao().createOrUpdate(task);
	}

    /**
     * 根据指定的条件筛选工程项目
     * */
    public static ArrayList<Project> searchProjects(String employeeId,String search) throws SQLException{
        search = "%"+search+"%";
        QueryBuilder<Project,Integer> qb = mDBHelper.getProjectDao().queryBuilder();
        // Finds a substring in name, directorName or companyName, combined as ((name OR
        // directorName) OR companyName) AND userEmployeeId, newest created first.
        qb.orderBy("longCreatedDate",false).where().like("name",search)
                .or().like("directorName",search)
                .or().like("companyName",search)
                .and().eq("userEmployeeId",employeeId);
        return (ArrayList<Project>)qb.query();
    }

    public static ArrayList<Task> searchTasks(String employeeId,String search) throws SQLException{
        search = "%"+search+"%";
        QueryBuilder<Task,Integer> qb = mDBHelper.getTaskDao().queryBuilder();
        // Matches content, projectName or distributionName, limited to one user, newest
        // distribution first. isParent is not checked, so child tasks can appear.
        qb.orderBy("longDistributionDate",false).where().like("content",search)
                .or().like("projectName",search)
                .or().like("distributionName",search)
                .and().eq("userEmployeeId",employeeId);
        return (ArrayList<Task>)qb.query();
    }
}
