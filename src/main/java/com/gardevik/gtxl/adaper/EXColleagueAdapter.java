/*
 * Feeds an expandable list of departments, each of which expands to the colleagues in it. Groups
 * come from dataGroup and children from dataChild, two parallel lists joined only by index, so a
 * department's colleague list must sit at the same position as the department. Group rows show the
 * department name. Child rows use the same contact layout and binding as the flat contact list,
 * and tapping a head image opens that colleague's details. initData fills the groups with four
 * placeholder departments.
 */
package com.gardevik.gtxl.adaper;

import android.content.Context;
import android.content.Intent;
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
import com.gardevik.gtxl.model.Department;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 *功能：同事列表
 */
public class EXColleagueAdapter extends BaseExpandableListAdapter{
	private ArrayList<Department> dataGroup;
	/**
	 * The outer index is the group position, and each inner list holds that group's children.
	 */
	private ArrayList<ArrayList<Contacter>> dataChild;
	private Context mContext;
	public EXColleagueAdapter() {
	}
	public EXColleagueAdapter(Context c) {
		this.mContext = c;
	}
	/**
	 * Both lists are stored by reference as given, so later changes to them show only after the
	 * list is told its data changed.
	 */
	public void setData(ArrayList<Department> g,ArrayList<ArrayList<Contacter>> c) {
		this.dataGroup = g;
		this.dataChild = c;
	}
	@Override
	public int getGroupCount() {
		return dataGroup.size();
	}
	@Override
	public int getChildrenCount(int groupPosition) {
		// This throws if dataChild has fewer entries than dataGroup, so every department needs a
		// list, even an empty one.
		return dataChild.get(groupPosition).size();
	}
	@Override
	public Object getGroup(int groupPosition) {
		return dataGroup.get(groupPosition);
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return dataChild.get(groupPosition).get(childPosition);
	}
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids count only within a group, so two groups share the same ids; hasStableIds
		// returning false tells the list not to rely on them.
		return childPosition;
	}
	@Override
	public boolean hasStableIds() {
		return false;
	}
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder viewHolder = null;
		Department group = dataGroup.get(groupPosition);
		if(convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.item_colleaguegroup, null);
			viewHolder = new GroupViewHolder();
			viewHolder.textviewTitle = (TextView) convertView.findViewById(R.id.colleaguegroupitem_title);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GroupViewHolder) convertView.getTag();
		}
		viewHolder.textviewTitle.setText(group.getName());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Only a freshly inflated row fills this holder; a recycled row takes the holder stored in
		// its tag instead.
		ChildViewHolder viewHolder = new ChildViewHolder(); 
		final Contacter contacter = dataChild.get(groupPosition).get(childPosition); 
		if(convertView == null){ 
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.item_contacterlistchild,null);  
									
			viewHolder.layoutSeperator = (LinearLayout) convertView.findViewById(R.id.contacteritem_seperator);
   		 	viewHolder.layoutInOutSeperator = (LinearLayout) convertView.findViewById(R.id.title);
   		 	viewHolder.imageViewHead = (ImageView) convertView.findViewById(R.id.contacteritem_head);
   		 	viewHolder.textViewName  = (TextView) convertView.findViewById(R.id.contacteritem_name);
   		 	viewHolder.textViweJob = (TextView) convertView.findViewById(R.id.contacteritem_job);   		 	
   		 	convertView.setTag(viewHolder);
        }
		else {  
        	viewHolder = (ChildViewHolder) convertView.getTag();  
        } 
		doProcessChildView(viewHolder, contacter);
		return convertView;
	}
	
	private void doProcessChildView(final ChildViewHolder viewHolder, final Contacter contacter) {
		viewHolder.layoutInOutSeperator.setVisibility(View.GONE);
		viewHolder.layoutSeperator.setVisibility(View.GONE);
		viewHolder.textViewName.setText(contacter.getName());
		viewHolder.textViweJob.setText(contacter.getJob());
		// The bitmap loader is shared, so its default images are reset before each load. The URL
		// appends the contact id to host and downloadHeadUrl.
		GECUtil.getBitmapUtils().configDefaultLoadFailedImage(R.drawable.lxicon50x50);
	 	GECUtil.getBitmapUtils().configDefaultLoadingImage(R.drawable.lxicon50x50);
	 	GECUtil.getBitmapUtils().display(viewHolder.imageViewHead, GECConfig.host+GECConfig.downloadHeadUrl+contacter.getId());
	 	viewHolder.imageViewHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Users who can view projects are logged under the leader event, and all others
				// under the worker event.
				if (GECUtil.canViewProject()) {
					MobclickAgent.onEvent(mContext, GECConfig.vv_leader_Click_HeadPortrait_ColleagueList);
				} else {
					MobclickAgent.onEvent(mContext, GECConfig.vv_worker_Click_HeadPortrait_ColleagueList);
				}
				Intent viewContacter = new Intent(mContext,CommonFragmentActivity.class);
 				viewContacter.putExtra("type", "contacter");
				viewContacter.putExtra("contacterInfo", contacter);
	    		// Required in case mContext is not an Activity.
	    		viewContacter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		mContext.startActivity(viewContacter);
			}
		});
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	/**
	 * 功能：初始化组
	 */
	public void initData(){
		// Replaces the group list with four named departments and leaves dataChild as it was, so
		// dataChild still needs at least four inner lists before the list is shown.
		this.dataGroup = new ArrayList<Department>();
		Department department1 = new Department();
		department1.setName("部门1");
		dataGroup.add(department1);
		Department department2 = new Department();
		department2.setName("部门2");
		dataGroup.add(department2);
		Department department3 = new Department();
		department3.setName("部门3");
		dataGroup.add(department3);
		Department department4 = new Department();
		department4.setName("部门4");
		dataGroup.add(department4);
	}
	
	class GroupViewHolder{
		TextView textviewTitle;
	}
	class ChildViewHolder{
		LinearLayout layoutSeperator;
		LinearLayout layoutInOutSeperator;
		ImageView imageViewHead;
		TextView textViewName;
		TextView textViweJob;
	}
}
