/*
 * Shows the signed-in employee's projects as the groups of an expandable list, with each group's
 * children being the people involved in that project. When the view is created, the groups load
 * from the local database on a background thread. Opening a collapsed, empty group fetches its
 * members from the server when the network is up, or from the database otherwise, and server
 * results are written back to the database. Worker threads replace the shared groupData and
 * childData fields and then post a message code to mHandler, which hands the lists to the adapter
 * and updates the empty-state label and the progress dialog. Pull-to-refresh posts to a separate
 * endpoint and passes the returned JSON string to the adapter.
 */
package com.gardevik.gtxl.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.activity.ContacterActivity;
import com.gardevik.gtxl.adaper.EXContacterProjectAdapter;
import com.gardevik.gtxl.model.Contacter;
import com.gardevik.gtxl.model.InvolvedMember;
import com.gardevik.gtxl.model.Project;
import com.gardevik.gtxl.model.RelationshipProjectContacter;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.gtxl.util.HTTPUtil;
import com.gardevik.views.ProcessContacterPopDialog;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableExpandableListView;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectContacterFragment extends BaseFragment {

	/**
	 * Set by the one-argument constructor or in onCreateView; the refresh listener uses it for the
	 * network check and its toast.
	 */
	private Context mContext;
	/**
	 * Raw "data" string from the all-project-contacts response, passed to the adapter by
	 * setStrData; doGetProjectContacter clears it and then replaces it on each fetch.
	 */
	private String contacterData;
	private PullableExpandableListView exListView;
	private PullToRefreshLayout mPullToRefreshLayout;
	private EXContacterProjectAdapter mAdapter;
	private TextView mTextViewNoContacter;
	/**
	 * groupData and childData are parallel lists: childData.get(i) holds the members of
	 * groupData.get(i). Every loader that rebuilds groupData adds one child list per group, and
	 * the member loaders replace a single slot with set(index, ...), which needs that slot to
	 * already exist.
	 */
	private ArrayList<Project> groupData;
	private ArrayList<ArrayList<Contacter>> childData;
	/**
	 * Progress dialog shown before each load; every handler case except the two refresh cases
	 * dismisses it.
	 */
	private ProgressDialog dialog;
	private ProcessContacterPopDialog mPopDialog;
	private Contacter selectedContacter;
	/**
	 * Group position from the last group click; the member-success case re-expands this group
	 * after reloading the adapter.
	 */
	private int tempIndex;
	private boolean shouldExpand;

	/**
	 * Codes posted by worker threads to mHandler; they serve only as switch keys, so they only
	 * need to be distinct.
	 */
	private static final int GET_DATA_FROM_WEB_SUCCESS = 0;
	private static final int GET_DATA_FROM_WEB_FAIL = 1;
	private static final int GET_DATA_FROM_DB_SUCCESS = 2;
	private static final int REFRESH_SUCCESS = 3;
	private static final int REFRESH_FAIL = 4;
	private static final int GET_INVOLVEDMEMBERS_FROM_VPM_SUCCESS = 5;
	private static final int GET_INVOLVEDMEMBERS_FROM_VPM_FAIL = 6;
	private static final int GET_INVOLVEDMEMBERS_FROM_DB_SUCCESS = 7;
	private static final int GET_INVOLVEDMEMBERS_FROM_DB_FAIL = 8;
	private static final int GET_DATA_FROM_DB_FAIL = 19;

	/**
	 * Set to true by the refresh listener before a web fetch; the fetch thread reads it to choose
	 * between the REFRESH_* codes and the GET_DATA_FROM_WEB_* codes.
	 */
	private boolean isrefresh = false;

	/**
	 * Runs on the looper of the thread that creates the fragment. All adapter and view updates
	 * happen here, after a worker thread has replaced the shared lists.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Stops the refresh spinner with SUCCEED and gives the adapter the JSON string along
			// with the lists; if setStrData throws, the exception is only printed and the label,
			// notify and collapse steps are skipped.
			case REFRESH_SUCCESS:
				try {
					mPullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
					mAdapter.setStrData(contacterData, groupData, childData);
					if (groupData.size() == 0) {
						mTextViewNoContacter.setVisibility(View.VISIBLE);
					} else {
						mTextViewNoContacter.setVisibility(View.GONE);
					}
					mAdapter.notifyDataSetChanged();
					collapseGroup();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;

			// A failed refresh keeps the current lists. The text comes from the "message" key that
			// doGetProjectContacter fills with the server's error_message or the exception
			// message.
			case REFRESH_FAIL:
				mPullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
				if (groupData.size() == 0) {
					mTextViewNoContacter.setVisibility(View.VISIBLE);
				} else {
					mTextViewNoContacter.setVisibility(View.GONE);
				}
				Toast.makeText(getActivity(), msg.getData().getString("message"), Toast.LENGTH_SHORT).show();
				break;

			case GET_DATA_FROM_WEB_SUCCESS:
				try {
					dialog.dismiss();
					mAdapter.setStrData(contacterData, groupData, childData);
					if (groupData.size() == 0) {
						mTextViewNoContacter.setVisibility(View.VISIBLE);
					} else {
						mTextViewNoContacter.setVisibility(View.GONE);
					}
					mAdapter.notifyDataSetChanged();
					collapseGroup();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;

			// Unlike a failed refresh, this case always shows the empty label, and it falls back
			// to a fixed text when the message is null or empty.
			case GET_DATA_FROM_WEB_FAIL:
				dialog.dismiss();
				mTextViewNoContacter.setVisibility(View.VISIBLE);
				String strMsg = msg.getData().getString("message");
				if (TextUtils.isEmpty(strMsg))
					strMsg = "获取数据失败";
				Toast.makeText(getActivity(), strMsg, Toast.LENGTH_SHORT).show();
				break;

			// The database path uses setData without a JSON string and also shows a toast when
			// there are no projects.
			case GET_DATA_FROM_DB_SUCCESS:
				dialog.dismiss();
				if (groupData.size() == 0) {
					mTextViewNoContacter.setVisibility(View.VISIBLE);
				} else {
					mTextViewNoContacter.setVisibility(View.GONE);
				}
				if (groupData.size() == 0) {
					Toast.makeText(getActivity(), "无项目", Toast.LENGTH_SHORT).show();
				}
				mAdapter.setData(groupData, childData);
				mAdapter.notifyDataSetChanged();
				collapseGroup();
				break;

			// Both member sources end here once the worker has filled the clicked group's slot.
			// Collapsing everything and then expanding tempIndex leaves only the clicked group
			// open.
			case GET_INVOLVEDMEMBERS_FROM_VPM_SUCCESS:
			case GET_INVOLVEDMEMBERS_FROM_DB_SUCCESS:
				dialog.dismiss();
				mAdapter.setData(groupData, childData);

				mAdapter.notifyDataSetChanged();
				collapseGroup();
				exListView.expandGroup(tempIndex);
				break;

			// On failure the group stays collapsed and its child list stays empty, so the next
			// click on it tries the load again.
			case GET_INVOLVEDMEMBERS_FROM_VPM_FAIL:
				dialog.dismiss();
				Toast.makeText(getActivity(), "获取数据失败", Toast.LENGTH_SHORT).show();
				break;

			case GET_INVOLVEDMEMBERS_FROM_DB_FAIL:
				dialog.dismiss();
				Toast.makeText(getActivity(), "获取数据失败", Toast.LENGTH_SHORT).show();
				break;

			case GET_DATA_FROM_DB_FAIL:
				dialog.dismiss();
				Toast.makeText(getActivity(), "获取项目失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	public ProjectContacterFragment() {
	}

	public ProjectContacterFragment(Context context) {
		mContext = context;
	}

	/**
	 * Stores the string that the adapter later receives through setStrData; a web fetch overwrites
	 * it.
	 */
	public void setContacterData(String data) {
		contacterData = data;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_contacterproject, container, false);
		// A fragment the system recreates comes through the no-argument constructor, so it takes
		// the application context here.
		if (mContext == null) {
			mContext = getActivity().getApplicationContext();
		}

		// One pop-up dialog per view, reused and repositioned on each child click.
		mPopDialog = new ProcessContacterPopDialog(getActivity());

		exListView = (PullableExpandableListView) view.findViewById(R.id.listview_contactproject);

		mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.refresh_view);
		mPullToRefreshLayout.setOnRefreshListener(new ProjectContacterRefreshListener());
		mAdapter = new EXContacterProjectAdapter(getActivity().getApplicationContext());
		mTextViewNoContacter = (TextView) view.findViewById(R.id.tv_nocontacters);
		// Empty lists are bound before any loader starts, so the adapter and the handler's
		// groupData.size() checks never see null before the first load finishes.
		groupData = new ArrayList<Project>();
		childData = new ArrayList<ArrayList<Contacter>>();
		mAdapter.setData(groupData, childData);
		exListView.setAdapter(mAdapter);
		// mContext comes from the one-argument constructor, or from the activity above.
		exListView.setGroupIndicator(mContext.getResources().getDrawable(R.drawable.expandablelistviewselector));
		exListView.setPullDownEnabled(false);
		exListView.setPullUpEanbled(false);
		// With zero groups this does nothing.
		collapseGroup();

		exListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				// Stores the tapped contact on the host activity so that the activity's
				// DialogClickListener can act on it; the host must be a ContacterActivity or these
				// casts throw.
				selectedContacter = (Contacter) mAdapter.getChild(groupPosition, childPosition);
				((ContacterActivity) getActivity()).setSelectedContacter(selectedContacter);
				mPopDialog.setOnDialogClickListener(((ContacterActivity) getActivity()).new DialogClickListener());
				// With gravity BOTTOM, params.y is the distance from the bottom of the screen. For
				// a display 1920 px high and a row whose top is at 600, y = 1320 puts the dialog's
				// bottom edge at the row's top. For a flag-1 row at density 3, 35 * 3 = 105 is
				// subtracted, giving y = 1215.
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				DisplayMetrics dm = new DisplayMetrics();
				Display display = getActivity().getWindowManager().getDefaultDisplay();
				display.getMetrics(dm);
				WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
				params.gravity = Gravity.BOTTOM;
				if (((Contacter) mAdapter.getChild(groupPosition, childPosition)).getFlag() == 1) {
					params.y = (int) (display.getHeight() - location[1] - 35 * GECUtil.getDensity(getActivity()));
				} else {
					params.y = display.getHeight() - location[1];
				}
				mPopDialog.getWindow().setAttributes(params);
				mPopDialog.setCanceledOnTouchOutside(true);
				mPopDialog.show();
				// Returning false leaves the list's default child-click handling in place.
				return false;
			}
		});
		exListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Recorded before any asynchronous load so that the handler knows which group to
				// open when the load completes.
				tempIndex = groupPosition;
				if (parent.isGroupExpanded(groupPosition)) {
					parent.collapseGroup(groupPosition);
				} else {
					// Other groups are collapsed first, so opening a group through this listener
					// leaves at most that group expanded.
					collapseGroup();
					// A group with no children triggers a load, and a loaded group expands
					// directly on later clicks. A project whose load returns no members stays
					// empty, so every click on it reloads it.
					if (mAdapter.getChildrenCount(groupPosition) == 0) {
						if (GECUtil.isNetworkAvailable(getActivity())) {
							doGetInvolvedMembersFromVPM(((Project) mAdapter.getGroup(groupPosition)).getId(), groupPosition);
						} else {
							doGetInvolvedMembersFromDB(((Project) mAdapter.getGroup(groupPosition)).getId(), groupPosition);
						}
					} else {
						parent.expandGroup(groupPosition);
					}
				}
				// Returning true consumes the click, so the list's own toggle never runs; groups
				// open only here or in the handler.
				return true;
			}

		});

		// Shown before the database thread starts; GET_DATA_FROM_DB_SUCCESS or
		// GET_DATA_FROM_DB_FAIL dismisses it.
		dialog = ProgressDialog.show(getActivity(), "请稍后", "数据加载中。。。");
		doGetProjeFromDB();
		return view;
	}

	/**
	 * Reads from the private "userInfo" preferences and returns an empty string when the key is
	 * absent.
	 */
	private String getGlobalId() {
		SharedPreferences userinfo = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		return userinfo.getString("globalId", "");
	}

	public void expandGroup() {
		int count = mAdapter.getGroupCount();
		for (int i = 0; i < count; i++) {
			exListView.expandGroup(i);
		}
	}

	private void collapseGroup() {
		int count = mAdapter.getGroupCount();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				exListView.collapseGroup(i);
			}
		}
	}

	/**
	 * Replaces both lists with new objects, one empty child list per project, so members load
	 * lazily on a group click. If the query throws, the fields keep their earlier lists and only
	 * the failure code is posted.
	 */
	private void doGetProjeFromDB() {
		new Thread() {
			@Override
			public void run() {
				try {
					groupData = (ArrayList<Project>) DBUtil
							.queryProjectByDefaultOrder(GECUtil.getEmployeeId(getActivity()));
					childData = new ArrayList<ArrayList<Contacter>>();
					for (int i = 0; i < groupData.size(); i++) {
						ArrayList<Contacter> contacters = new ArrayList<Contacter>();
						childData.add(contacters);
					}
					mHandler.sendEmptyMessage(GET_DATA_FROM_DB_SUCCESS);
				} catch (SQLException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(GET_DATA_FROM_DB_FAIL);
				}
			}
		}.start();
	}

	/**
	 * Builds GET parameters from configuration and the stored employee id and token. Employees are
	 * parsed first and contacts are appended after them, so inner members come before outer ones.
	 * Each parser sets flag 1 on its own first entry; for example, 3 employees and 2 contacts give
	 * flags 1,0,0,1,0.
	 */
	private void doGetInvolvedMembersFromVPM(final String projectId, final int index) {
		dialog = ProgressDialog.show(getActivity(), "请稍候", "正在加载");
		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("accessType", GECConfig.accessType);
				params.put("employeeId", GECUtil.getEmployeeId(getActivity()));
				params.put("projectId", projectId);
				params.put("accessToken", GECUtil.getToken(getActivity()));
				try {
					HttpResponse response = HTTPUtil.doGetRequest(getActivity(), GECConfig.JDKHost + GECConfig.getInvolvedMembersAndContacters, params);
					String responseStr = HTTPUtil.getStringFromRespones(response);
					JSONObject json = new JSONObject(responseStr);
					// A missing or false "success" posts the failure code; a missing "data" object
					// throws JSONException, which posts the same code.
					if (!json.isNull("success")) {
						if (json.getBoolean("success")) {
							JSONObject data = json.getJSONObject("data");
							ArrayList<Contacter> members = new ArrayList<Contacter>();
							if (!data.isNull("employeeList")) {
								members = doParseInnerArrayListInvolvedMembers(data.getJSONArray("employeeList"));
							}
							if (!data.isNull("contactList")) {
								ArrayList<Contacter> contacters = doParseOuterInvolvedMembers(
										data.getJSONArray("contactList"));
								members.addAll(contacters);
							}
							// Replaces the clicked group's slot in place, then persists the
							// members on this worker thread before the handler is notified.
							childData.set(index, members);
							saveInvolvedMembers(members, projectId);
							mHandler.sendEmptyMessage(GET_INVOLVEDMEMBERS_FROM_VPM_SUCCESS);
						} else {
							mHandler.sendEmptyMessage(GET_INVOLVEDMEMBERS_FROM_VPM_FAIL);
						}
					} else {
						mHandler.sendEmptyMessage(GET_INVOLVEDMEMBERS_FROM_VPM_FAIL);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(GET_INVOLVEDMEMBERS_FROM_VPM_FAIL);
				} catch (IllegalStateException e) {
					mHandler.sendEmptyMessage(GET_INVOLVEDMEMBERS_FROM_VPM_FAIL);
					e.printStackTrace();
				} catch (IOException e) {
					mHandler.sendEmptyMessage(GET_INVOLVEDMEMBERS_FROM_VPM_FAIL);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Reads the cached relationships in two blocks, inner members first and then outer contacts,
	 * and maps each to a Contacter. The flag follows the loop index i, not the output position, so
	 * if the first member of a block is missing, no entry in that block gets flag 1: three
	 * relationships with the first row missing give flags 0,0.
	 */
	private void doGetInvolvedMembersFromDB(final String projectId, final int index) {
		dialog = ProgressDialog.show(getActivity(), "请稍候", "正在加载");
		new Thread() {
			@Override
			public void run() {
				try {
					ArrayList<Contacter> contacters = new ArrayList<Contacter>();
					// last argument: 1 = inner members, 0 = outer contacts
					ArrayList<RelationshipProjectContacter> relationshipsInner = (ArrayList<RelationshipProjectContacter>) DBUtil
							.queryRelationshipProjectContacterByProjectIdAndEmployeeId(projectId,
									GECUtil.getEmployeeId(getActivity()), 1);
					for (int i = 0; i < relationshipsInner.size(); i++) {
						InvolvedMember member = DBUtil
								.queryInvolvedMemberById(relationshipsInner.get(i).getContacterId());
						if (member != null) {
							Contacter contacter = GECUtil.transformInvolvedMemberToContacters(member);
							contacter.setFlag(i == 0 ? 1 : 0);
							contacters.add(contacter);
						}
					}
					ArrayList<RelationshipProjectContacter> relationshipOuter = (ArrayList<RelationshipProjectContacter>) DBUtil
							.queryRelationshipProjectContacterByProjectIdAndEmployeeId(projectId,
									GECUtil.getEmployeeId(getActivity()), 0);
					// Only the outer query result is null-checked; the inner loop calls size() on
					// its result directly.
					if (relationshipOuter != null) {
						for (int i = 0; i < relationshipOuter.size(); i++) {
							InvolvedMember member = DBUtil
									.queryInvolvedMemberById(relationshipOuter.get(i).getContacterId());
							if (member != null) {
								Contacter contacter = GECUtil.transformInvolvedMemberToContacters(member);
								contacter.setFlag(i == 0 ? 1 : 0);
								contacters.add(contacter);
							}
						}
					}
					childData.set(index, contacters);
					mHandler.sendEmptyMessage(GET_INVOLVEDMEMBERS_FROM_DB_SUCCESS);
				} catch (SQLException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(GET_INVOLVEDMEMBERS_FROM_DB_FAIL);
				}
			}
		}.start();
	}

	/**
	 * Deletes this employee's relationships for the project, then writes one relationship with a
	 * fresh GUID and one member record per contact. isInner is stored as 1 or 0, which is what
	 * doGetInvolvedMembersFromDB's last argument selects. An SQLException stops the loop partway
	 * through, keeps the rows already written, and is only printed.
	 */
	private void saveInvolvedMembers(ArrayList<Contacter> members, String projectId) {
		try {
			DBUtil.clearRelationshipProjectContacterWithProjectId(projectId, GECUtil.getEmployeeId(getActivity()));
			for (int i = 0; i < members.size(); i++) {
				Contacter contacter = members.get(i);
				RelationshipProjectContacter relationship = new RelationshipProjectContacter();
				relationship.setContacterId(contacter.getId());
				relationship.setEmployeeId(GECUtil.getEmployeeId(getActivity()));
				relationship.setProjectId(projectId);
				relationship.setId(GECUtil.createGUID());
				relationship.setIsInner(contacter.isInner() ? 1 : 0);
				DBUtil.saveOrUpdateRelationshipProjectContacter(relationship);
				DBUtil.saveOrUpdateInvolvedMember(GECUtil.transfomContacterToInvolvedMember(contacter));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps each employee object to an inner Contacter, reading every field through
	 * getJsonStringSafe; index 0 gets flag 1.
	 */
	private ArrayList<Contacter> doParseInnerArrayListInvolvedMembers(JSONArray employeeList) throws JSONException {
		ArrayList<Contacter> involvedMembers=new ArrayList<Contacter>();
		if (employeeList == null || employeeList.length() == 0) {
			return involvedMembers;
		} else { 
			if (involvedMembers == null) {
				involvedMembers = new ArrayList<Contacter>();
			} else {
				involvedMembers.clear();
			}
			for (int i = 0; i < employeeList.length(); i++) {
				JSONObject employee = employeeList.getJSONObject(i);
				Contacter member = new Contacter();
				member.setId(GECUtil.getJsonStringSafe(employee, "employeeId"));
				member.setName(GECUtil.getJsonStringSafe(employee, "employeeName"));
				member.setCustomerName(GECUtil.getJsonStringSafe(employee, "customerName"));
				member.setPhone(GECUtil.getJsonStringSafe(employee, "phone"));
				member.setEmail(GECUtil.getJsonStringSafe(employee, "email"));
				member.setInner(true);
				member.setFlag(i == 0 ? 1 : 0);
				involvedMembers.add(member);
			}
		}
		return involvedMembers;
	}

	/**
	 * Maps each contact object to an outer Contacter; the id comes from "contactId" and the phone
	 * from "telPhone", and no email or customer name is set.
	 */
	private ArrayList<Contacter> doParseOuterInvolvedMembers(JSONArray array) throws JSONException {
		ArrayList<Contacter> outMembers = new ArrayList<Contacter>();
		if (array == null || array.length() == 0) {
			return outMembers;
		} else {
			for (int i = 0; i < array.length(); i++) {
				JSONObject customer = array.getJSONObject(i);
				Contacter contacter = new Contacter();
				contacter.setId(GECUtil.getJsonStringSafe(customer, "contactId"));
				contacter.setPhone(GECUtil.getJsonStringSafe(customer, "telPhone"));
				contacter.setName(GECUtil.getJsonStringSafe(customer, "name"));
				contacter.setInner(false);
				contacter.setFlag(i == 0 ? 1 : 0);
				outMembers.add(contacter);
			}
		}
		return outMembers;
	}

	/**
	 * Rebuilds the groups from all of the employee's cached relationships. Distinct project ids
	 * are kept in first-seen order, projects missing from the database are skipped, and each found
	 * contact is appended to the group whose id matches. For relationships
	 * (P1,c1),(P2,c2),(P1,c3), the result is groups [P1,P2] with children [[c1,c3],[c2]]. An
	 * SQLException is printed and no message is posted.
	 */
	private void doGetProjectContacterFromDB() {
		new Thread() {
			@Override
			public void run() {
				try {
					ArrayList<RelationshipProjectContacter> relationshipList = (ArrayList<RelationshipProjectContacter>) DBUtil
							.queryRelationshipProjectContacterByEmployeeId(GECUtil.getEmployeeId());
					groupData = new ArrayList<Project>();
					ArrayList<String> groupId = new ArrayList<String>();
					for (int i = 0; i < relationshipList.size(); i++) {
						if (!groupId.contains(relationshipList.get(i).getProjectId())) {
							groupId.add(relationshipList.get(i).getProjectId());
						}
					}
					childData = new ArrayList<ArrayList<Contacter>>();
					for (int i = 0; i < groupId.size(); i++) {
						Project pro = DBUtil.queryProjectById(groupId.get(i));
						if (pro != null) {
							groupData.add(pro);
							ArrayList<Contacter> listContacter = new ArrayList<Contacter>();
							childData.add(listContacter);
						}
					}
					for (int i = 0; i < relationshipList.size(); i++) {
						String contacterId = relationshipList.get(i).getContacterId();
						String projectId = relationshipList.get(i).getProjectId();
						Contacter contacter = DBUtil.queryContacterById(contacterId);
						if (contacter != null) {
							for (int j = 0; j < groupData.size(); j++) {
								if (projectId.equals(groupData.get(j).getId())) {
									childData.get(j).add(contacter);
									break;
								}
							}
						}
					}
					Log.e("getProjectcontacterfromDB", "成功");
					mHandler.sendEmptyMessage(GET_DATA_FROM_DB_SUCCESS);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Builds the request body on the calling thread, which can throw IOException there, and sends
	 * the request on a worker thread. This endpoint reports success as the integer 1, while the
	 * member endpoint uses a boolean.
	 */
	private void doGetProjectContacter() throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("globalId", getGlobalId());
		params.put("userId", GECUtil.getEmployeeId());
		final String str = HTTPUtil.doChangeParamsToContent(params);
		new Thread() {
			@Override
			public void run() {
				try {
					// Cleared first so that a failed request leaves no string from an earlier
					// fetch.
					contacterData = null;
					HttpResponse response = HTTPUtil.doPostRequstContent(getActivity(),
							GECConfig.ConsultingHost + GECConfig.getAllProjectContacters, str);
					String result = HTTPUtil.getStringFromRespones(response);
					JSONObject oJsonObject = new JSONObject(result);
					if (oJsonObject.getInt("success") == 1) {
						contacterData = oJsonObject.getString("data");
						Log.e("getProjectcontacterfromweb", "成功");
						if (isrefresh) {
							mHandler.sendEmptyMessage(REFRESH_SUCCESS);
						} else {
							mHandler.sendEmptyMessage(GET_DATA_FROM_WEB_SUCCESS);
						}
					} else {
						// The Bundle is attached before it is filled; this works because setData
						// keeps a reference to the same Bundle object.
						Message msg = new Message();
						Bundle data = new Bundle();
						msg.setData(data);
						data.putString("message", oJsonObject.getString("error_message"));
						if (isrefresh) {
							msg.what = REFRESH_FAIL;
							mHandler.sendMessage(msg);
						} else {
							msg.what = GET_DATA_FROM_WEB_FAIL;
							mHandler.sendMessage(msg);
						}
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					Message msg = new Message();
					Bundle data = new Bundle();
					msg.setData(data);
					data.putString("message", e.getMessage());
					if (isrefresh) {
						msg.what = REFRESH_FAIL;
						mHandler.sendMessage(msg);
					} else {
						msg.what = GET_DATA_FROM_WEB_FAIL;
						mHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					Message msg = new Message();
					Bundle data = new Bundle();
					msg.setData(data);
					data.putString("message", e.getMessage());
					if (isrefresh) {
						msg.what = REFRESH_FAIL;
						mHandler.sendMessage(msg);
					} else {
						msg.what = GET_DATA_FROM_WEB_FAIL;
						mHandler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message msg = new Message();
					Bundle data = new Bundle();
					msg.setData(data);
					data.putString("message", e.getMessage());
					if (isrefresh) {
						msg.what = REFRESH_FAIL;
						mHandler.sendMessage(msg);
					} else {
						msg.what = GET_DATA_FROM_WEB_FAIL;
						mHandler.sendMessage(msg);
					}
				}
			}
		}.start();
	}

	/**
	 * With a network connection, sets isrefresh and starts the fetch; the IOException caught here
	 * can come only from building the request body. Without a connection, shows a toast and posts
	 * REFRESH_FAIL so the spinner stops.
	 */
	public class ProjectContacterRefreshListener implements PullToRefreshLayout.OnRefreshListener {

		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			if (GECUtil.isNetworkAvailable(mContext)) {
				try {
					isrefresh = true;
					doGetProjectContacter();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(mContext, "您的网络有问题，刷新失败", Toast.LENGTH_SHORT).show();
				mHandler.sendEmptyMessage(REFRESH_FAIL);
			}
		}

		/**
		 * Loading more is not supported; this callback does nothing.
		 */
		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		}
	}

}
