/*
 * Shows one row per task with its project, distributor, end date, progress and a clock icon, plus
 * a button that opens ChildTasksActivity for that task. setContext and setData must both be called
 * before the list draws, since getView inflates with mContext and getCount reads data directly. In
 * child mode, set by setIsChildMode, the sub-task button is hidden, so a list of sub-tasks does
 * not offer a further level.
 */
package com.gardevik.gtxl.adaper;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.activity.ChildTasksActivity;
import com.gardevik.gtxl.model.Task;

import java.util.ArrayList;
import java.util.Date;

public class MyTasksListNewAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<Task> data;
	private boolean isChildMode = false;//子任务
	/**
	 * Public request code made available to other classes; this adapter does not read it.
	 */
	public static final int REQUEST_CODE_DETAIL = 201;

	public void setContext(Context context) {
		this.mContext = context;
	}

	public void setData(ArrayList<Task> tasks) {
		this.data = tasks;
	}

	public ArrayList<Task> getData() {
		return data;
	}

	public void setIsChildMode(boolean value) {
		this.isChildMode = value ; 
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder viewHolder;
		final Task task = data.get(position);
		if (convertView == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.item_mytask_list_new, null);
			viewHolder = new ViewHolder();
			viewHolder.background = view.findViewById(R.id.item_task_bg);
			viewHolder.child = (ImageView) view.findViewById(R.id.iv_child);
			viewHolder.clock = (ImageView) view.findViewById(R.id.clock);
			viewHolder.company = (TextView) view.findViewById(R.id.delegate);
			viewHolder.distributorName = (TextView) view
					.findViewById(R.id.distributor_name);
			viewHolder.endDate = (TextView) view.findViewById(R.id.end_date);
			viewHolder.percent = (TextView) view.findViewById(R.id.percent);
			viewHolder.taskName = (TextView) view.findViewById(R.id.tv_task_name);

			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		setView(viewHolder, task, position);
		return view;
	}

	/**
	 * The click listener is set again on every bind, so a recycled row opens the task now at its
	 * position and not the one it showed before.
	 */
	private void setView(ViewHolder viewHolder, final Task task, int position) {
		// 加载子任务
		viewHolder.child.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						ChildTasksActivity.class);
				intent.putExtra("task", task);
				mContext.startActivity(intent);
			}
		});
		Date date = new Date();
		long curentTime = date.getTime();
		// 时钟
		long longEndDate = task.getLongPlanDate();
		// Red once the current time is more than one day past the planned end; there is no check
		// for a zero end time here, and rows with an empty plan date have the clock hidden below
		// instead.
		if (curentTime > longEndDate + 86400000L) { // 逾期
			viewHolder.clock.setImageResource(R.drawable.icon_clock2_red);
		} else {
			viewHolder.clock.setImageResource(R.drawable.icon_clock2);
		}
		// INVISIBLE rather than GONE keeps the clock's space, so the row layout does not shift
		// between tasks with and without a date.
		if(TextUtils.isEmpty(task.getPlanDate())){
			viewHolder.clock.setVisibility(View.INVISIBLE);
		}else{
			viewHolder.clock.setVisibility(View.VISIBLE);
		}

		// 项目名称
		viewHolder.company.setText(task.getProjectName());
		// 负责人
		viewHolder.distributorName.setText(task.getDistributionName());
		// 截止时间
		viewHolder.endDate.setText(task.getPlanDate());
		// 进度
		viewHolder.percent.setText(task.getProgress() + "%");
		// 任务名称
		viewHolder.taskName.setText(task.getContent());

		
		 // Only type 1 tasks show the progress percentage; INVISIBLE keeps its space as with the
		 // clock.
		 if (task.getTaskType()==1) {
			 viewHolder.percent.setVisibility(View.VISIBLE);
		 } else {
			 viewHolder.percent.setVisibility(View.INVISIBLE);
		 }
		 
		 if(isChildMode){
			 viewHolder.child.setVisibility(View.GONE);
		 } else {
			 viewHolder.child.setVisibility(View.VISIBLE);
		 }
	}

	class ViewHolder {
		ImageView child; // 加载子任务
		ImageView clock;
		TextView company;
		TextView distributorName;
		TextView endDate;
		TextView percent;
		View background;
		TextView taskName;
	}

}
