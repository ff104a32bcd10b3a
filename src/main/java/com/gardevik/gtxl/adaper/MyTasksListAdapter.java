/*
 * Shows one row per task with a status icon chosen from how near or past its planned end date the
 * current time is. The caller must call setContext and SetListData before the list is drawn,
 * because getView inflates with mContext and getCount reads listData directly. Rows are recycled
 * through a ViewHolder kept in each view's tag.
 */
package com.gardevik.gtxl.adaper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.model.Task;

import java.util.ArrayList;
import java.util.Date;

public class MyTasksListAdapter extends BaseAdapter {
	private ArrayList<Task> listData;
	private Context mContext;

	public void SetListData(ArrayList<Task> data) {
		listData = data;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		Task curTask = listData.get(position);
		if (convertView == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.item_mytask_list, null);
			holder = new ViewHolder();
			holder.ivSignal = (ImageView) view.findViewById(R.id.iv_signal);
			holder.tvTaskContent = (TextView) view
					.findViewById(R.id.tv_task_content);
			holder.tvDistributor = (TextView) view
					.findViewById(R.id.tv_ditributor);
			holder.tvEndDate = (TextView) view
					.findViewById(R.id.tv_task_enddate);
			holder.ivAlarm = (ImageView) view.findViewById(R.id.iv_alarm);
			holder.tvProjectName = (TextView) view
					.findViewById(R.id.tv_project_name);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		Date date = new Date();
		long curentTime = date.getTime();
		long longEndDate = curTask.getLongPlanDate();
		if (longEndDate > 0) {
			// 86400000 ms is one day, so a task only counts as overdue once a full day past its
			// end time has gone by; with end time T, now at T+2 days gives red.
			if (curentTime > longEndDate + 86400000L) { // 逾期
				holder.ivSignal.setImageResource(R.drawable.icon_red);
				holder.ivAlarm.setVisibility(View.VISIBLE);
				holder.ivAlarm.setImageResource(R.drawable.icon_alarm_red);
			} else if (curentTime > longEndDate - 3 * 86400000L) {// 即将到期
				holder.ivSignal.setImageResource(R.drawable.icon_oringe);
				holder.ivAlarm.setVisibility(View.VISIBLE);
				holder.ivAlarm.setImageResource(R.drawable.icon_alarm_oring);
			} else {
				holder.ivSignal.setImageResource(R.drawable.icon_normal);
				holder.ivAlarm.setVisibility(View.GONE);
			}
		} else {
			holder.ivSignal.setImageResource(R.drawable.icon_normal);
			holder.ivAlarm.setVisibility(View.GONE);
		}
		holder.tvTaskContent.setText(curTask.getContent());
		 // For task types 2 and 3 the second column shows the executor's name; every other type
		 // shows the distributor's name.
		 if (curTask.getTaskType()==3||curTask.getTaskType()==2) {
			 holder.tvDistributor.setText(curTask.getExecutorName());
		 } else {
			 holder.tvDistributor.setText(curTask.getDistributionName());
		 }
		 holder.tvEndDate.setText(curTask.getPlanDate());
		holder.tvProjectName.setText(curTask.getProjectName());

		return view;
	}

	public class ViewHolder {
		ImageView ivSignal;
		TextView tvTaskContent;
		TextView tvDistributor;
		TextView tvEndDate;
		ImageView ivAlarm;
		TextView tvProjectName;
	}
}
