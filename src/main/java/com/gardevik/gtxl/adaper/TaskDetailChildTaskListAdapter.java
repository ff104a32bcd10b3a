/*
 * Binds child-task rows with the task content, executor name, planned date and a progress section.
 * setContext and setData must be called before the adapter is used: getCount reads the list, and
 * getView needs the context both to inflate and to look up the employee id. The progress section
 * is hidden when the task's executor id equals the one GECUtil.getEmployeeId returns. Otherwise it
 * shows the percent as text and as a custom bar. Rows are reused through a ViewHolder kept in the
 * view tag.
 */
package com.gardevik.gtxl.adaper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.model.Task;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.views.ProjectProgressBar4;

import java.util.ArrayList;

public class TaskDetailChildTaskListAdapter extends BaseAdapter {

    public class ViewHolder{
        TextView tvTaskContent;
        RelativeLayout layoutProgress;
        ProjectProgressBar4 progressBar4;
        TextView tvProgress;
        TextView tvExecutor;
        TextView tvPlanDate;
    }

    private Context mContext;
    private ArrayList<Task> tasks;

    public void setData(ArrayList<Task> data){
        this.tasks = data;
    }

    public void setContext(Context context){
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Object getItem(int position) {
        return tasks.get(position);
    }

    @Override
    public long getItemId(int position) {
       // Each row's id is simply its position, so ids change when the list is reordered.
       return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Task task = tasks.get(position);
        ViewHolder viewHolder;
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_taskdetail_childtask,null);
            viewHolder = new ViewHolder();
            viewHolder.tvTaskContent = (TextView) convertView.findViewById(R.id.tv_childtask_content);
            viewHolder.layoutProgress = (RelativeLayout) convertView.findViewById(R.id.layout_task_progress);
            viewHolder.progressBar4 = (ProjectProgressBar4) convertView.findViewById(R.id.progressbar_child);
            viewHolder.tvProgress = (TextView) convertView.findViewById(R.id.tv_childtask_progress);
            viewHolder.tvExecutor = (TextView) convertView.findViewById(R.id.tv_childtask_ditributor);
            viewHolder.tvPlanDate = (TextView) convertView.findViewById(R.id.tv_childtask_plandate);
            convertView.setTag(viewHolder);
        }else{

            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.tvTaskContent.setText(task.getContent());
        // The visibility is set in both branches because a reused row may still show the state of
        // its previous task.
        if(task.getExecutorId() == GECUtil.getEmployeeId(mContext)){
            viewHolder.layoutProgress.setVisibility(View.GONE);
        }else{
            viewHolder.layoutProgress.setVisibility(View.VISIBLE);
            // The same progress value feeds both the text and the bar, so for 35 the row shows
            // "35%" and a bar set to 35.
            viewHolder.tvProgress.setText(task.getProgress()+"%");
            viewHolder.progressBar4.setPercent(task.getProgress());
        }
        viewHolder.tvExecutor.setText(task.getExecutorName());
        viewHolder.tvPlanDate.setText(task.getPlanDate());
        return convertView;
    }
}
