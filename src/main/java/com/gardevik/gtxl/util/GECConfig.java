package com.gardevik.gtxl.util;

/**
 * Addresses of the back-end and the constant codes the app sends. The server's address is a setting:
 * the system property "gtxl.server" (default this machine, http://127.0.0.1:8765).
 */
public final class GECConfig {

	public static final String server = System.getProperty("gtxl.server", "http://127.0.0.1:8765");

	/** The main platform: login, contacts, messages, files. */
	public static final String host = server + "/vip/";
	/** The project and task system. */
	public static final String JDKHost = server + "/vpm/";
	/** The consulting system. */
	public static final String ConsultingHost = server + "/consulting/";

	public static final String loginUrl = "login";
	public static final String getCodeIMG = "getCodeIMG";
	public static final String getSMSCodeUrl = "getSMSCode";
	public static final String codeLogin = "codeLogin";
	public static final String authorizationTransfer = "authorizationTransfer";
	public static final String usersuggestion = "usersuggestion";
	public static final String uploadHead = "uploadHead";
	public static final String downloadHeadUrl = "head/";
	public static final String downloadFile = "file/";
	public static final String getServiceUserInfo = "getServiceUserInfo";
	public static final String sendFlower = "sendFlower";
	public static final String getNotification = "getNotification";
	public static final String sendMSG = "sendMSG";
	public static final String transferApprove = "transferApprove/";
	public static final String serviceFeedBack = "serviceFeedBack";
	public static final String getOrgTree = "getOrgTree";
	public static final String getOrgContacters = "getOrgContacters";
	public static final String searchContacters = "searchContacters";
	/** On host: the employee record and authority of a user in a company (GECUtil.doGetAuthorityList). */
	public static final String getAuthorityList = "getAuthorityList";
	/** On host: the newest app version (GECUtil.doCheckUpdate). */
	public static final String checkUpdate = "checkUpdate";
	/** On host: the operation log (GECUtil.sendOperationLogToVip). */
	public static final String operationLog = "operationLog";
	/** On host: upload to the cloud disk (GECUtil.doUploadFile). */
	public static final String uploadFile = "uploadFile";
	/** On host: delete from the cloud disk, + fileId (GECUtil.deleteFileFromVCD). */
	public static final String deleteFile = "deleteFile/";

	public static final String getTasksFromVPM = "getTasks";
	public static final String getTaskInfoFromVPM = "getTaskInfo";
	public static final String getStagesFromVPM = "getStages";
	public static final String submitTask = "submitTask";
	public static final String sendCheckTask = "sendCheckTask";
	public static final String getProjectInfo = "getProjectInfo";
	public static final String getInvolvedMembers = "getInvolvedMembers";
	public static final String getInvolvedMembersAndContacters = "getInvolvedMembersAndContacters";
	public static final String getCheckItems = "getCheckItems";
	public static final String sendCheckItems = "sendCheckItems";
	/** On JDKHost: the user's projects (GECUtil.doGetProjectsFromVPM). */
	public static final String getProjectsFromVPM = "getProjects";
	/** On JDKHost: insert or delete a task's result-file record (GECUtil.sendUpdateResultFile). */
	public static final String updateResultFile = "updateResultFile";

	public static final String getDepartmentProject = "getDepartmentProject";
	public static final String getProjects = "getProjects";
	public static final String getAllProjectContacters = "getAllProjectContacters";

	public static final String accessType = "app";

	public static final String LogModularLogin = "login";
	public static final String LogModularAuthority = "authority";
	public static final String LogModularOperationLoginPWD = "loginPassword";
	public static final String LogModularOperationLoginSMS = "loginSMS";
	public static final String LogModularOperationAuthorityFreedom = "authorityFreedom";
	public static final String LogModularOperationAuthorityFail = "authorityFail";
	public static final String LogModularOperationAuthorityApprove = "authorityApprove";

	public static final String vv_check_file_download = "vv_check_file_download";
	public static final String vv_check_file_open = "vv_check_file_open";
	public static final String vv_check_file_submit = "vv_check_file_submit";
	public static final String vv_check_item_submit = "vv_check_item_submit";
	public static final String vv_click_CheckUpdate = "vv_click_CheckUpdate";
	public static final String vv_click_Feedback = "vv_click_Feedback";
	public static final String vv_click_Feedback_Call = "vv_click_Feedback_Call";
	public static final String vv_click_Feedback_Submit = "vv_click_Feedback_Submit";
	public static final String vv_click_MyInfo = "vv_click_MyInfo";
	public static final String vv_click_MyPhoto = "vv_click_MyPhoto";
	public static final String vv_click_MyPhoto_MyInfo = "vv_click_MyPhoto_MyInfo";
	public static final String vv_click_Set = "vv_click_Set";
	public static final String vv_click_Slide = "vv_click_Slide";
	public static final String vv_click_call_vip = "vv_click_call_vip";
	public static final String vv_getSMSCode = "vv_getSMSCode";
	public static final String vv_leader_Click_Call_ProDetail = "vv_leader_Click_Call_ProDetail";
	public static final String vv_leader_Click_ColleagueButton = "vv_leader_Click_ColleagueButton";
	public static final String vv_leader_Click_ColumnChart = "vv_leader_Click_ColumnChart";
	public static final String vv_leader_Click_Contact = "vv_leader_Click_Contact";
	public static final String vv_leader_Click_ContactButton = "vv_leader_Click_ContactButton";
	public static final String vv_leader_Click_HeadPortrait_ColleagueList = "vv_leader_Click_HeadPortrait_ColleagueList";
	public static final String vv_leader_Click_HeadPortrait_ConatcterList = "vv_leader_Click_HeadPortrait_ConatcterList";
	public static final String vv_leader_Click_Item_Contacter = "vv_leader_Click_Item_Contacter";
	public static final String vv_leader_Click_More = "vv_leader_Click_More";
	public static final String vv_leader_Click_NotifyIcon = "vv_leader_Click_NotifyIcon";
	public static final String vv_leader_Click_PieChart = "vv_leader_Click_PieChart";
	public static final String vv_leader_Click_ProjectItem = "vv_leader_Click_ProjectItem";
	public static final String vv_leader_Click_Scan = "vv_leader_Click_Scan";
	public static final String vv_leader_Scan_Login = "vv_leader_Scan_Login";
	public static final String vv_leader_Scan_TransformRight = "vv_leader_Scan_TransformRight";
	public static final String vv_login_name_password = "vv_login_name_password";
	public static final String vv_login_phone_SMSCode = "vv_login_phone_SMSCode";
	public static final String vv_logout = "vv_logout";
	public static final String vv_material_file_download = "vv_material_file_download";
	public static final String vv_material_file_open = "vv_material_file_open";
	public static final String vv_project_filt = "vv_project_filt";
	public static final String vv_project_sort = "vv_project_sort";
	public static final String vv_result_file_upload = "vv_result_file_upload";
	public static final String vv_switch_ShowCall_Show = "vv_switch_ShowCall_Show";
	public static final String vv_task_check = "vv_task_check";
	public static final String vv_task_filt = "vv_task_filt";
	public static final String vv_task_sort = "vv_task_sort";
	public static final String vv_task_submit = "vv_task_submit";
	public static final String vv_worker_Click_ColleagueButton = "vv_worker_Click_ColleagueButton";
	public static final String vv_worker_Click_ContactButton = "vv_worker_Click_ContactButton";
	public static final String vv_worker_Click_ContactIcon = "vv_worker_Click_ContactIcon";
	public static final String vv_worker_Click_HeadPortrait_ColleagueList = "vv_worker_Click_HeadPortrait_ColleagueList";
	public static final String vv_worker_Click_HeadPortrait_ConatcterList = "vv_worker_Click_HeadPortrait_ConatcterList";
	public static final String vv_worker_Click_Item_Contacter = "vv_worker_Click_Item_Contacter";
	public static final String vv_worker_Click_NotifyItem = "vv_worker_Click_NotifyItem";
	public static final String vv_worker_Click_ScanIcon = "vv_worker_Click_ScanIcon";
	public static final String vv_worker_Scan_Login = "vv_worker_Scan_Login";
	public static final String vv_worker_Scan_TransformRight = "vv_worker_Scan_TransformRight";
}
