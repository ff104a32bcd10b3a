/*
 * Turns a server JSON reply into project groups, each with its member contacts, shows them as an
 * expandable list, and copies them into the local database. setStrData fills the two index-aligned
 * lists groupData and childData through doParseData, doParseProject, doParseMembers and
 * doParseMember. It then starts saveContacters on a background thread, which writes each contact
 * and then starts updateProjects on a further thread to rebuild the project-contact links for the
 * current employee. The list callbacks read the same two lists, taking childData.get(i) as the
 * members of groupData.get(i); setData and InitData fill them without parsing or saving.
 */
package com.gardevik.gtxl.adaper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.activity.CommonFragmentActivity;
import com.gardevik.gtxl.model.Contacter;
import com.gardevik.gtxl.model.Project;
import com.gardevik.gtxl.model.RelationshipProjectContacter;
import com.gardevik.gtxl.util.DBUtil;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EXContacterProjectAdapter extends BaseExpandableListAdapter {

	/**
	 * One entry per group row; must stay the same length as childData, since getChildrenCount and
	 * getChild index childData by group position.
	 */
	private ArrayList<Project> groupData;
	private ArrayList<ArrayList<Contacter>> childData;
	/**
	 * Raw reply kept by setStrData; nothing in this class reads it back.
	 */
	private String strData;
	private Context mContext;

	public EXContacterProjectAdapter() {
		super();
	}
	
	/**
	 * mContext is needed by getGroupView, getChildView and the click handler to inflate layouts
	 * and start activities, so the no-argument constructor leaves an adapter that cannot render
	 * rows.
	 */
	public EXContacterProjectAdapter(Context mContext) {
		super();
		this.mContext = mContext;
	}

	/**
	 * The fields alias the caller's lists, so clearing and refilling them here changes the
	 * caller's lists in place; a JSONException from a bad reply propagates after the lists are
	 * already cleared, and no save thread is started then.
	 */
	public void setStrData(String strData, ArrayList<Project> libList,
			ArrayList<ArrayList<Contacter>> itemList) throws JSONException {
		this.groupData = libList;
		this.childData = itemList;
		groupData.clear();
		childData.clear();
		this.strData = strData;
		JSONObject jsonObject = new JSONObject(strData);
		// org.json's getString coerces a JSON array value to its text, which doParseData parses
		// again as a JSONArray.
		String strProjs = jsonObject.getString("projects");
		doParseData(strProjs);

		// 保存该负责人的联系人缓存表
		saveContacters();
	}
	
	/**
	 * Runs on its own thread and is started only at the end of saveContacters' thread, so the
	 * contact rows exist before links to them are written.
	 */
	private void updateProjects(){
		
		new Thread(){
			@Override
			public void run() {
				try {
					// Every existing link for this employee is removed first, so after a full run
					// the table holds exactly the links of the latest reply; an SQLException
					// anywhere leaves the remaining links unwritten.
					DBUtil.deleteRelationshipProjectContacterByEmployeeId(GECUtil.getEmployeeId());
					for(int i=0;i<groupData.size();i++){
						Project pro = groupData.get(i);
						DBUtil.saveIfNotExistProject(pro);
						// childData.get(i) holds the members of group i.
						for(int j=0;j<childData.get(i).size();j++){
							// Each link gets a fresh GUID, so the same project-contact pair is
							// stored as a new row on every run rather than matched to an old one.
							RelationshipProjectContacter relation = new RelationshipProjectContacter();
							relation.setId(GECUtil.createGUID());
							relation.setProjectId(pro.getId());
							relation.setContacterId(childData.get(i).get(j).getId());
							relation.setEmployeeId(GECUtil.getEmployeeId());
							DBUtil.saveOrUpdateRelationshipProjectContacter(relation);
						}
					}
					
					// The flag is written only after every project and link was saved, because an
					// SQLException jumps past this block; its key is the employee id followed by a
					// fixed suffix, so each employee has a separate flag.
					SharedPreferences sp = mContext.getSharedPreferences(
				    		"others", Context.MODE_PRIVATE);
				    SharedPreferences.Editor editor = sp.edit();
				    editor.putBoolean(GECUtil.getEmployeeId()+"isprojectcontacterdateexist",true);
				    editor.commit();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
			}
		}.start();
		
	}

	/**
	 * Walks childData on a background thread while the UI thread may read the same lists; a
	 * failure on one contact is caught inside the inner loop, so the rest are still saved.
	 */
	private void saveContacters() {
		new Thread() {
			@Override
			public void run() {
				for (int i = 0; i < childData.size(); i++) {
					for (int j = 0; j < childData.get(i).size(); j++) {
						try {
							Contacter contacterWeb = childData.get(i).get(j);
							Contacter contacterDB = DBUtil
									.queryContacterById(contacterWeb.getId());
							// A contact not yet stored is saved whole from the parsed data.
							if (contacterDB == null) {
								DBUtil.saveOrUpdateContacter(contacterWeb);
							} else {
								contacterDB.setBirthday(contacterWeb.getBirthday());
								contacterDB.setInner(contacterWeb.isInner());
								DBUtil.saveOrUpdateContacter(contacterDB);
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
				updateProjects();
			}
		}.start();
	}

	/**
	 * Each array element becomes one group plus one child list, so a reply with three projects
	 * yields three groups in reply order.
	 */
	private void doParseData(String string) throws JSONException {
		JSONArray jsonProjs = new JSONArray(string);
		for (int i = 0; i < jsonProjs.length(); i++) {
			doParseProject(jsonProjs.getJSONObject(i));
		}
	}
	
	/**
	 * A missing "involvedMembers" key throws from getString, aborting the whole parse, while a
	 * missing name or id just leaves that field unset.
	 */
	private void doParseProject(JSONObject jsonObject) throws JSONException {
		if (jsonObject != null) {
			if (groupData == null) {
				groupData = new ArrayList<Project>();
			}
			Project project = new Project();
			if (!jsonObject.isNull("projectName")) {
				project.setName(jsonObject.getString("projectName"));
			}
			if (!jsonObject.isNull("id"))
				project.setId(jsonObject.getString("id"));
			String strMembers = jsonObject.getString("involvedMembers");
			doParseMembers(strMembers, project);
			groupData.add(project);
		}
	}
	
	private void doParseMembers(String strMembers, Project project)
			throws JSONException {
		// An empty member string adds an empty child list, keeping childData paired with groupData.
		if (!TextUtils.isEmpty(strMembers)) {
			if (childData == null) {
				childData = new ArrayList<ArrayList<Contacter>>();
			}
			JSONArray jsonArray = new JSONArray(strMembers);
			ArrayList<Contacter> members = new ArrayList<Contacter>();
			String[] contacterIds = new String[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				members.add(doParseMember(jsonArray.getJSONObject(i)));
				contacterIds[i] = jsonArray.getJSONObject(i).getString("id");
			}
			// One child list per project, added in the same order as groupData.add in
			// doParseProject, is what keeps the two lists aligned.
			childData.add(members);
			return;
		}
		if (childData == null) {
			childData = new ArrayList<ArrayList<Contacter>>();
		}
		childData.add(new ArrayList<Contacter>());
	}
	
	/**
	 * Fills a Contacter from one member object; a null object yields an empty Contacter, and a
	 * missing "externalUserId" throws.
	 */
	private Contacter doParseMember(JSONObject jsonObject) throws JSONException {
		Contacter member = new Contacter();
		if (jsonObject != null) {
			member.setId(jsonObject.getString("externalUserId"));
			if (!jsonObject.isNull("trueName")) {
				member.setName(jsonObject.getString("trueName"));
			}
			if (!jsonObject.isNull("emailAddress")) {
				member.setEmail(jsonObject.getString("emailAddress"));
			}

			if (!jsonObject.isNull("mobilePhone")) {
				member.setPhone(jsonObject.getString("mobilePhone"));
			}

			if (!jsonObject.isNull("sex")) {
				member.setGender(jsonObject.getString("sex"));
			}

			member.setCustomer(GECUtil.getCustomerId());
			member.setCustomerName(GECUtil.getCustomerName());

			if (!jsonObject.isNull("title")) {
				member.setJob(jsonObject.getString("title"));
			}

			// The head URI is the same external user id used as the contact id.
			member.setHeadURI(jsonObject.getString("externalUserId"));
			if (!jsonObject.isNull("birth")) {
				member.setBirthday(jsonObject.getString("birth"));
			}

			if (!jsonObject.isNull("departName")) {
				member.setDepartmentName(jsonObject.getString("departName"));
			}
			
			if (!jsonObject.isNull("globalId")) {
				member.setGlobalId(jsonObject.getString("globalId"));
			}
			
			// Every parsed member is marked inner, so saveContacters writes true into the stored
			// inner flag of each contact in the reply.
			member.setInner(true);
		}
		return member;
	}

	@Override
	public int getGroupCount() {
		return groupData.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childData.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupData.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childData.get(groupPosition).get(childPosition);
	}

	/**
	 * Ids are plain positions, which is why hasStableIds returns false: the same id can point to
	 * another project after the lists are refilled.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		Project groupTitle = groupData.get(groupPosition);
		View view;
		GroupViewHolder holder;
		// Recycled group rows keep their GroupViewHolder in the view tag, so findViewById runs
		// only when a row is first inflated.
		if (convertView == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.item_contacterlistgroup, null);

			holder = new GroupViewHolder();
			holder.textViewTitle = (TextView) view
					.findViewById(R.id.textview_contacterlistgrouptitle);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (GroupViewHolder) view.getTag();
		}
		holder.textViewTitle.setText(groupTitle.getName());

		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		View view;
		ChildViewHolder childViewHolder = new ChildViewHolder();
		// The holder made above is used only for a newly inflated row; a recycled row takes its
		// holder from the tag instead.
		Contacter contacter = childData.get(groupPosition).get(childPosition);
		if (convertView == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.item_contacterlistchild, null);

			childViewHolder.layoutSeperator = (LinearLayout) view
					.findViewById(R.id.contacteritem_seperator);
			childViewHolder.layoutInOutSeperator = (LinearLayout) view
					.findViewById(R.id.title);
			childViewHolder.textViewInOut = (TextView) view
					.findViewById(R.id.contacteritem_title);
			childViewHolder.imageViewHead = (ImageView) view
					.findViewById(R.id.contacteritem_head);
			childViewHolder.textViewName = (TextView) view
					.findViewById(R.id.contacteritem_name);
			childViewHolder.textViweJob = (TextView) view
					.findViewById(R.id.contacteritem_job);

			view.setTag(childViewHolder);
		} else {
			view = convertView;
			childViewHolder = (ChildViewHolder) view.getTag();
		}
		doProcessChildView(childViewHolder, contacter);

		return view;
	}

	private void doProcessChildView(ChildViewHolder childViewHolder,
			final Contacter contacter) {
		// Flag 1 shows the section header above this row: inner contacts get the "团队成员" (team
		// members) label with the separator hidden, others get "外部联系人" (external contacts) with it
		// shown. Any other flag hides both, so a recycled row never keeps an old header.
		int flags = contacter.getFlag();
		if (flags == 1) {
			childViewHolder.layoutInOutSeperator.setVisibility(View.VISIBLE);
			if (contacter.isInner()) {
				childViewHolder.textViewInOut.setText("团队成员");
				childViewHolder.layoutSeperator.setVisibility(View.GONE);
			} else {
				childViewHolder.textViewInOut.setText("外部联系人");
				childViewHolder.layoutSeperator.setVisibility(View.VISIBLE);
			}
		} else {
			childViewHolder.layoutInOutSeperator.setVisibility(View.GONE);
			childViewHolder.layoutSeperator.setVisibility(View.GONE);
		}
		childViewHolder.textViewName.setText(contacter.getName());
		childViewHolder.textViweJob.setText(contacter.getJob());
		// 设置头像
		GECUtil.getBitmapUtils().configDefaultLoadFailedImage(
				R.drawable.lxicon50x50);
		GECUtil.getBitmapUtils().configDefaultLoadingImage(
				R.drawable.lxicon50x50);
		// The avatar URL is the configured host and download path followed by the contact id, with
		// one placeholder image while loading and on failure.
		GECUtil.getBitmapUtils().display(
				childViewHolder.imageViewHead,
				GECConfig.host + GECConfig.downloadHeadUrl
						+ contacter.getId());

		childViewHolder.imageViewHead
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Logs a different analytics event depending on whether the current user
						// can view projects, then opens the contact detail screen.
						if (GECUtil.canViewProject()) {
							MobclickAgent.onEvent(
									mContext,
									GECConfig.vv_leader_Click_HeadPortrait_ConatcterList);
						} else {
							MobclickAgent.onEvent(
									mContext,
									GECConfig.vv_worker_Click_HeadPortrait_ConatcterList);
						}
						Intent intent = new Intent(mContext,
								CommonFragmentActivity.class);
						intent.putExtra("type", "contacter");
						intent.putExtra("contacterInfo", contacter);
						// Required by Android when mContext is not an Activity, since starting an
						// activity from another context needs a new task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					}
				});
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Replaces both lists without clearing, parsing or saving; the caller must pass lists of equal
	 * length with children matching groups by index.
	 */
	public void setData(ArrayList<Project> libList,
			ArrayList<ArrayList<Contacter>> itemList) {
		this.groupData = libList;
		this.childData = itemList;

	}

	/**
	 * Builds three sample projects with 5, 5 and 2 members, giving flag 1 to the first inner and
	 * the first outer member of each project so each section shows one header; the projects have
	 * no ids.
	 */
	public void InitData() {
		groupData = new ArrayList<Project>();
		childData = new ArrayList<ArrayList<Contacter>>();

		Project project1 = new Project();
		project1.setName("示例项目一期");
		groupData.add(project1);

		Project project2 = new Project();
		project2.setName("示例项目而安家楼期");
		groupData.add(project2);

		Project project3 = new Project();
		project3.setName("示例项目；全局工位牌期");
		groupData.add(project3);

		ArrayList<Contacter> child1 = new ArrayList<Contacter>();
		Contacter project1Member1 = new Contacter();
		project1Member1.setName("李明");
		project1Member1.setInner(true);
		project1Member1.setFlag(1);
		project1Member1.setJob("爱国爱发空格");
		child1.add(project1Member1);

		Contacter project1Member2 = new Contacter();
		project1Member2.setName("赵晨");
		project1Member2.setInner(true);
		project1Member2.setFlag(0);
		project1Member2.setJob("啦啦啦空格");
		child1.add(project1Member2);

		Contacter project1Member3 = new Contacter();
		project1Member3.setName("阿福");
		project1Member3.setInner(false);
		project1Member3.setFlag(1);
		project1Member3.setJob("爱国爱发空格");
		child1.add(project1Member3);

		Contacter project1Member4 = new Contacter();
		project1Member4.setName("周远");
		project1Member4.setInner(false);
		project1Member4.setFlag(0);
		project1Member4.setJob("爱国爱发空格");
		child1.add(project1Member4);

		Contacter project1Member5 = new Contacter();
		project1Member5.setName("周小远");
		project1Member5.setInner(false);
		project1Member5.setFlag(0);
		project1Member5.setJob("爱国爱发空格");
		child1.add(project1Member5);

		childData.add(child1);

		ArrayList<Contacter> child2 = new ArrayList<Contacter>();
		Contacter project2Member1 = new Contacter();
		project2Member1.setName("1李明");
		project2Member1.setInner(true);
		project2Member1.setFlag(1);
		project2Member1.setJob("爱国爱发空格");
		child2.add(project2Member1);

		Contacter project2Member2 = new Contacter();
		project2Member2.setName("赵晨");
		project2Member2.setInner(true);
		project2Member2.setFlag(0);
		project2Member2.setJob("啦啦啦空格");
		child2.add(project2Member2);

		Contacter project2Member3 = new Contacter();
		project2Member3.setName("阿福");
		project2Member3.setInner(false);
		project2Member3.setFlag(1);
		project2Member3.setJob("爱国爱发空格");
		child2.add(project2Member3);

		Contacter project2Member4 = new Contacter();
		project2Member4.setName("周远");
		project2Member4.setInner(false);
		project2Member4.setFlag(0);
		project2Member4.setJob("爱国爱发空格");
		child2.add(project2Member4);

		Contacter project2Member5 = new Contacter();
		project2Member5.setName("周小远");
		project2Member5.setInner(false);
		project2Member5.setFlag(0);
		project2Member5.setJob("爱国爱发空格");
		child2.add(project2Member5);

		childData.add(child2);

		ArrayList<Contacter> child3 = new ArrayList<Contacter>();
		Contacter project3Member1 = new Contacter();
		project3Member1.setName("李明");
		project3Member1.setInner(true);
		project3Member1.setFlag(1);
		project3Member1.setJob("爱国爱发空格");
		child3.add(project3Member1);

		Contacter project3Member2 = new Contacter();
		project3Member2.setName("赵晨");
		project3Member2.setInner(true);
		project3Member2.setFlag(0);
		project3Member2.setJob("啦啦啦空格");
		child3.add(project3Member2);

		childData.add(child3);
	}

	class GroupViewHolder {
		TextView textViewTitle;
	}

	class ChildViewHolder {
		LinearLayout layoutInOutSeperator;
		LinearLayout layoutSeperator;
		TextView textViewInOut;
		ImageView imageViewHead;
		TextView textViewName;
		TextView textViweJob;
	}
}
