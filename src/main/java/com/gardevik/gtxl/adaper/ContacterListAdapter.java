/*
 * Shows a flat list of contacts, each row with a name, a job title and a head image fetched by
 * contact id. getView recycles rows through a tagged holder and hands the binding to
 * doProcessItemView. That method also sets the head image to open a detail screen when tapped.
 * Both the context and the list must be set through the setters before the adapter is used, since
 * every method reads them directly.
 */
package com.gardevik.gtxl.adaper;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.activity.CommonFragmentActivity;
import com.gardevik.gtxl.model.Contacter;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 功能：通讯录列表
 */

public class ContacterListAdapter extends BaseAdapter {
	private ArrayList<Contacter> date;
	private Context mContext;
	public void setDate(ArrayList<Contacter> date) {
		this.date = date;
	}
	public void setContext(Context c) {
		this.mContext = c;
	}
	
	@Override
	public int getCount() {
		return date.size();
	}

	@Override
	public Object getItem(int position) {
		return date.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = new ViewHolder(); 
		final Contacter contacter = date.get(position); 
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
        	viewHolder = (ViewHolder) convertView.getTag();  
        } 
		doProcessItemView(viewHolder, contacter);
		return convertView;  
	}
	/**
	 * The item layout has two separator areas that this list never uses, so both are hidden on
	 * every bind.
	 */
	private void doProcessItemView(final ViewHolder viewHolder, final Contacter contacter) {
		viewHolder.layoutInOutSeperator.setVisibility(View.GONE);
		viewHolder.layoutSeperator.setVisibility(View.GONE);
		viewHolder.textViewName.setText(contacter.getName());
		viewHolder.textViweJob.setText(contacter.getJob());
		// The loader is shared, so its placeholder images are set again before each display. For a
		// contact with id 42, the image URL is host, then downloadHeadUrl, then 42, joined as
		// plain strings.
		GECUtil.getBitmapUtils().configDefaultLoadFailedImage(R.drawable.lxicon50x50);
	 	GECUtil.getBitmapUtils().configDefaultLoadingImage(R.drawable.lxicon50x50);
	 	GECUtil.getBitmapUtils().display(viewHolder.imageViewHead, GECConfig.host+GECConfig.downloadHeadUrl+contacter.getId());
	 	viewHolder.imageViewHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logs a different analytics event depending on whether the user can view
				// projects, then opens the shared fragment screen in its contact mode, with the
				// contact passed as an extra.
				if (GECUtil.canViewProject()) {
					MobclickAgent.onEvent(mContext, GECConfig.vv_leader_Click_HeadPortrait_ColleagueList);
				} else {
					MobclickAgent.onEvent(mContext, GECConfig.vv_worker_Click_HeadPortrait_ColleagueList);
				}
				Intent viewContacter = new Intent(mContext,CommonFragmentActivity.class);
 				viewContacter.putExtra("type", "contacter");
				viewContacter.putExtra("contacterInfo", contacter);
	    		// Needed because mContext may not be an Activity, and starting an activity from a
	    		// non-Activity context without a new task fails.
	    		viewContacter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		mContext.startActivity(viewContacter);
	    		
			}
		});
	}
	class ViewHolder{
		LinearLayout layoutSeperator;
		LinearLayout layoutInOutSeperator;
		ImageView imageViewHead;
		TextView textViewName;
		TextView textViweJob;
	}
}
