/*
 * Opens the app's local SQLite database through ORMLite, creating the entity tables on first
 * install and migrating them step by step when the stored schema version is below
 * DATABASE_VERSION. Each entity has a DAO field that its getter fills through getDao on first use
 * and returns afterwards. close clears all of these fields, so later getter calls obtain fresh
 * DAOs. onUpgrade reuses onCreate and one getter, and may start a background thread that rewrites
 * contact rows.
 */
package com.gardevik.gtxl.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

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
import com.gardevik.gtxl.model.TaskAttatchmentRelation;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public class SQLiteDBHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "VV.db";
	/**
	 * Versions 1 to 4 each have a case in onUpgrade, and the helper runs it from the case that
	 * matches the stored version through to the end.
	 */
	private static final int DATABASE_VERSION = 5;

	/**
	 * Cached DAOs, null until the matching getter first runs and null again after close.
	 */
	private Dao<Contacter, Integer> contacterDao;
	private Dao<Project, Integer> projectDao;
	private Dao<Department, Integer> departmentDao;
	private Dao<PersonalTask, Integer> personalTaskDao;
	private Dao<RelationshipProjectContacter, Integer> relationshipProjectContacterDao;
	private Dao<Notification, Integer> notificationDao;
	private Dao<RelationshipUserNotification, Integer> relationshipUserNotificationDao;
	private Dao<Task, Integer> taskDao;
	private Dao<PersonalLoadInfo, Integer> personalLoadInfoDao;
	private Dao<Attatchment, Integer> attatchmentDao;
	private Dao<TaskAttatchmentRelation, Integer> taskAttatchmentRelationDao;
	private Dao<ResultFile, Integer> resultFileDao;
	private Dao<Stage, Integer> stageDao;
	private Dao<InvolvedMember, Integer> involedMemberDao;

	public SQLiteDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 当数据库创建的时候
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {

			// Thirteen tables are created, one for each entity with a DAO except PersonalTask.
			// Creation stops at the first SQLException, which is rethrown as a RuntimeException so
			// opening the database fails rather than continuing.
			TableUtils.createTable(connectionSource, Contacter.class);
			TableUtils.createTable(connectionSource, Project.class);
			TableUtils.createTable(connectionSource, PersonalLoadInfo.class);
			TableUtils.createTable(connectionSource, Task.class);
			TableUtils.createTable(connectionSource, TaskAttatchmentRelation.class);
			TableUtils.createTable(connectionSource, Attatchment.class);
			TableUtils.createTable(connectionSource, Department.class);
			TableUtils.createTable(connectionSource,
					RelationshipProjectContacter.class);
			TableUtils.createTable(connectionSource, Notification.class);
			TableUtils.createTable(connectionSource,
					RelationshipUserNotification.class);
			TableUtils.createTable(connectionSource, ResultFile.class);
			TableUtils.createTable(connectionSource, Stage.class);
			TableUtils.createTable(connectionSource, InvolvedMember.class);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		// 从旧版本逐级升级，各分支依次向下执行
		try {
			// There is no break before case 4, so execution starts at the case matching oldVersion
			// and runs every later one. For example, oldVersion 3 rebuilds Notification and then
			// applies the version 4 steps, while oldVersion 1 passes through all four; any other
			// value changes nothing.
			switch (oldVersion) {
			case 1:
				// The true flag makes dropTable ignore errors such as a missing table. Dropped
				// tables lose their rows, and onCreate then creates all thirteen tables, so the
				// createTableIfNotExists calls further down find them present.
				TableUtils.dropTable(connectionSource, Contacter.class, true);
				TableUtils.dropTable(connectionSource, Project.class, true);
				TableUtils.dropTable(connectionSource, Department.class, true);
				TableUtils.dropTable(connectionSource, PersonalTask.class, true);
				TableUtils.dropTable(connectionSource,
						RelationshipProjectContacter.class, true);
				TableUtils.dropTable(connectionSource, Notification.class, true);
				onCreate(database, connectionSource);
			case 2:
				// From version 2 the contact table is kept, so existing contacts are marked as
				// inner; the update runs on its own thread and onUpgrade does not wait for it.
				changeIsInnerToTrue();
			case 3:
				// Notification is rebuilt empty, while the user-notification relation table is
				// added only when missing, so rows already in it are kept.
				TableUtils.dropTable(connectionSource, Notification.class, true);
				TableUtils.createTable(connectionSource, Notification.class);
				TableUtils.createTableIfNotExists(connectionSource, RelationshipUserNotification.class);
			case 4:
				// Project and PersonalTask are dropped and only Project is recreated. The newer
				// tables are added if missing, and clearTable keeps the project-contact relation
				// table but deletes all its rows.
				TableUtils.dropTable(connectionSource, Project.class, true);
				TableUtils.dropTable(connectionSource, PersonalTask.class, true);
				TableUtils.createTable(connectionSource, Project.class);
				TableUtils.createTableIfNotExists(connectionSource, Task.class);
				TableUtils.createTableIfNotExists(connectionSource, PersonalLoadInfo.class);
				TableUtils.createTableIfNotExists(connectionSource, Attatchment.class);
				TableUtils.createTableIfNotExists(connectionSource, TaskAttatchmentRelation.class);
				TableUtils.createTableIfNotExists(connectionSource, ResultFile.class);
				TableUtils.createTableIfNotExists(connectionSource, Stage.class);
				TableUtils.createTableIfNotExists(connectionSource, InvolvedMember.class);
				TableUtils.clearTable(connectionSource, RelationshipProjectContacter.class);
				break;
			}
		} catch (SQLException e) {
			// Any failed step aborts the rest of the upgrade and is rethrown as a
			// RuntimeException.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/*
	 * 在后台线程中将所有联系人标记为内部人员
	 */
	private void changeIsInnerToTrue() {
		// Every stored contact is loaded, marked inner and written back one update at a time. A
		// SQLException stops the loop and is only printed, so later contacts stay unchanged.
		new Thread() {
			public void run() {
				try {
					List<Contacter> contacters = getContacterDao()
							.queryForAll();
					for (int i = 0; i < contacters.size(); i++) {
						contacters.get(i).setInner(true);
						getContacterDao().update(contacters.get(i));
					}

				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	
	/**
	 * 关闭数据库
	 */
	@Override
	public void close() {
		// The superclass closes the connection first. The DAO fields are then cleared so that no
		// cached DAO outlives it, and any getter called afterwards asks getDao again.
		super.close();
		contacterDao = null;
		projectDao = null;
		departmentDao = null;
		personalTaskDao = null;
		relationshipProjectContacterDao = null;
		notificationDao = null;
		relationshipUserNotificationDao = null;
		taskDao = null;
		personalLoadInfoDao = null;
		attatchmentDao = null;
		taskAttatchmentRelationDao = null;
		resultFileDao = null;
		stageDao = null;
		involedMemberDao = null;
		
	}

	/**
	 * 获取通讯录数据库
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Dao<Contacter, Integer> getContacterDao() throws SQLException {
		// Lazy cache used by every getter in this class: the first call asks ORMLite's getDao for
		// the entity class and stores the result, and later calls return the same object until
		// close. A SQLException from getDao passes to the caller.
		if (contacterDao == null) {
			contacterDao = getDao(Contacter.class);
		}
		return contacterDao;
	}

	/**
	 * 获取项目数据库
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Dao<Project, Integer> getProjectDao() throws SQLException {
		if (projectDao == null) {
			// Project rows do not survive an upgrade from version 4 or lower, because case 4 drops
			// and recreates this table.
			projectDao = getDao(Project.class);
		}
		return projectDao;
	}

	/**
	 * 获取部门数据库
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Dao<Department, Integer> getDepartmentDao() throws SQLException {
		if (departmentDao == null) {
			departmentDao = getDao(Department.class);
		}
		return departmentDao;
	}

	/**
	 * 获取个人任务数据库
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Dao<PersonalTask, Integer> getPersonalTaskDao()
			throws SQLException {
		if (personalTaskDao == null) {
			personalTaskDao = getDao(PersonalTask.class);
		}
		return personalTaskDao;
	}

	/**
	 * 获取项目与联系人的关系数据库
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Dao<RelationshipProjectContacter, Integer> getRelationshipProjectContacterDao()
			throws SQLException {
		if (relationshipProjectContacterDao == null) {
			// Rows reached through this DAO are deleted by case 4 of onUpgrade, and the table
			// itself is dropped and recreated when upgrading from version 1.
			relationshipProjectContacterDao = getDao(RelationshipProjectContacter.class);
		}
		return relationshipProjectContacterDao;
	}

	/**
	 * 获取通知数据库
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Dao<Notification, Integer> getNotificationDao()
			throws SQLException {
		if (notificationDao == null) {
			// This table is recreated empty when upgrading from version 3 or lower, so
			// notifications stored earlier are gone after such an upgrade.
			notificationDao = getDao(Notification.class);
		}
		return notificationDao;
	}

	/**
	 * 获取通知与人员联系关系数据库
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Dao<RelationshipUserNotification, Integer> getRelationshipUserNotificationDao()
			throws SQLException {
		if (relationshipUserNotificationDao == null) {
			// The table comes from onCreate, or from case 3 of onUpgrade when it is missing; an
			// existing table keeps its rows.
			relationshipUserNotificationDao = getDao(RelationshipUserNotification.class);
		}
		return relationshipUserNotificationDao;
	}

	/**
	 * 获取任务数据库
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Dao<Task, Integer> getTaskDao() throws SQLException {
		if (taskDao == null) {
			// The Task table is created by onCreate, or by case 4 of onUpgrade when missing, so it
			// exists after any upgrade from version 1 to 4.
			taskDao = getDao(Task.class);
		}
		return taskDao;
	}

	/**
	 * 获取个人负载信息数据库
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Dao<PersonalLoadInfo, Integer> getPersonalLoadInfoDao()
			throws SQLException {
		if (personalLoadInfoDao == null) {
			personalLoadInfoDao = getDao(PersonalLoadInfo.class);
		}
		return personalLoadInfoDao;
	}

	/**
	 * 获取任务附件数据库
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Dao<Attatchment, Integer> getAttatchmentDao()
			throws SQLException {
		if (attatchmentDao == null) {
			attatchmentDao = getDao(Attatchment.class);
		}
		return attatchmentDao;
	}

	/**
	 * 获取任务和附件关系数据库
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Dao<TaskAttatchmentRelation, Integer> getTaskAttatchmentRelationDao()
			throws SQLException {
		if (taskAttatchmentRelationDao == null) {
			taskAttatchmentRelationDao = getDao(TaskAttatchmentRelation.class);
		}
		return taskAttatchmentRelationDao;
	}

	/**
	 * 获取任务结果文件数据库
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Dao<ResultFile, Integer> getResultFileDao() throws SQLException {
		if (resultFileDao == null) {
			resultFileDao = getDao(ResultFile.class);
		}
		return resultFileDao;
	}

	/**
	 * 获取阶段数据库
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Dao<Stage, Integer> getStageDao() throws SQLException {
		if (stageDao == null) {
			stageDao = getDao(Stage.class);
		}
		return stageDao;
	}

	/**
	 * 获取项目参与人员数据库
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Dao<InvolvedMember, Integer> getInvolvedMemberDao()
			throws SQLException {
		if (involedMemberDao == null) {
			// The InvolvedMember table comes from onCreate, or from case 4 of onUpgrade only when
			// missing, so its rows survive upgrades.
			involedMemberDao = getDao(InvolvedMember.class);
		}
		return involedMemberDao;
	}
}
