/*
 * Binds project rows showing the name, business types, director, company, a date or work-time
 * field, and a status label with colour. A director call button opens the dialer with the
 * director's number. The status code decides two things: whether the row shows the planned end
 * date or the project time, and which label, colour and progress percent appear. setContext and
 * one of the setData overloads must be called before use. Rows are reused through a ViewHolder
 * kept in the tag, so every visibility is set in both directions on each bind.
 */
package com.gardevik.gtxl.adaper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.model.Project;

import java.util.ArrayList;

public class ProjectListAdapter extends BaseAdapter {

    class ViewHolder {

        TextView tvProjectName;
        TextView tvBizType;
        TextView tvDirectorName;
        TextView tvEndDate;
        TextView tvCompany;
        TextView tvStatus;
        ImageView ivCall;
        ImageView ivPlanDate;
        ImageView ivHead;
        ImageView ivCompany;
        TextView tvProgress;
    }

    /**
     * The no-argument overload swaps in a new empty list, so the adapter reports zero rows without
     * a null list.
     */
    public void setData() {
        data = new ArrayList<Project>();
    }

    private ArrayList<Project> data;
    private Context mContext;

    public void setData(ArrayList<Project> list) {
        this.data = list;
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Project pro = data.get(position);

        ViewHolder holder;
        if (convertView == null) {

            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_projectlist, null);
            holder = new ViewHolder();
            holder.tvProjectName = (TextView) convertView.findViewById(R.id.textview_projectlisttitle);
            holder.tvBizType = (TextView) convertView.findViewById(R.id.tv_biztype);
            holder.tvDirectorName = (TextView) convertView.findViewById(R.id.tv_directorname);
            holder.ivHead = (ImageView) convertView.findViewById(R.id.iv_head);
            holder.ivCall = (ImageView) convertView.findViewById(R.id.iv_call);
            holder.ivPlanDate = (ImageView) convertView.findViewById(R.id.iv_enddate);
            holder.tvEndDate = (TextView) convertView.findViewById(R.id.tv_enddate);
            holder.tvCompany = (TextView) convertView.findViewById(R.id.tv_company);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
            holder.tvProgress = (TextView) convertView.findViewById(R.id.tv_process);
            holder.ivCompany = (ImageView) convertView.findViewById(R.id.iv_company);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvProjectName.setText(pro.getName());
        holder.tvBizType.setText(pro.getBizNames());
        holder.tvDirectorName.setText(pro.getDirectorName());
        holder.tvCompany.setText(pro.getCompanyName());

        // The call and head icons are shown or hidden together on every bind. A recycled row would
        // otherwise keep the icons from its previous project.
        if (TextUtils.isEmpty(pro.getDirectorName())) {
            holder.ivCall.setVisibility(View.GONE);
            holder.ivHead.setVisibility(View.GONE);
        } else {
            holder.ivCall.setVisibility(View.VISIBLE);
            holder.ivHead.setVisibility(View.VISIBLE);

        }
        holder.ivCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String directorTel = pro.getDirectorTel();
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed. An empty or null number shows a short toast instead.
                if(!TextUtils.isEmpty(directorTel)){
                    Intent call = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + directorTel));
                    mContext.startActivity(call);
                }else{

                    Toast.makeText(mContext,"无号码",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Status 4 swaps the calendar icon for the workday icon and shows getProjectTime as text.
        // Every other status shows the planned end date.
        if(pro.getStatus()!= 4){
            holder.ivPlanDate.setImageResource(R.drawable.icon_enddate);
            holder.tvEndDate.setText(pro.getPlanDate());
        }else{

            holder.ivPlanDate.setImageResource(R.drawable.icon_workday);
            holder.tvEndDate.setText(pro.getProjectTime()+"");
        }

        // Only statuses 2 and 5 show the task percent, for example "40%" when getTaskPercent
        // returns 40. A status outside 1 to 5 matches no case, so the label and progress views
        // keep whatever the reused row last showed.
        switch (pro.getStatus()) {
            case 1:
                holder.tvProgress.setVisibility(View.GONE);
                holder.tvStatus.setVisibility(View.VISIBLE);
                holder.tvStatus.setText("未分配");
                holder.tvStatus.setTextColor(Color.parseColor("#ff7F66"));
                break;
            case 2:
                holder.tvProgress.setVisibility(View.VISIBLE);
                holder.tvProgress.setText(pro.getTaskPercent() + "%");
                holder.tvStatus.setVisibility(View.VISIBLE);
                holder.tvStatus.setText("进行中");
                holder.tvStatus.setTextColor(Color.parseColor("#23C165"));
                break;
            case 3:
                holder.tvProgress.setVisibility(View.GONE);
                holder.tvStatus.setVisibility(View.VISIBLE);
                holder.tvStatus.setText("已完成");
                holder.tvStatus.setTextColor(Color.parseColor("#23C165"));
                break;
            case 4:
                holder.tvProgress.setVisibility(View.GONE);
                holder.tvStatus.setVisibility(View.VISIBLE);
                holder.tvStatus.setText("已归档");
                holder.tvStatus.setTextColor(Color.parseColor("#845729"));
                break;
            case 5:
                holder.tvProgress.setVisibility(View.VISIBLE);
                holder.tvProgress.setText(pro.getTaskPercent() + "%");
                holder.tvStatus.setVisibility(View.VISIBLE);
                holder.tvStatus.setText("暂停");
                holder.tvStatus.setTextColor(Color.parseColor("#FC10C3"));
                break;
        }

        return convertView;
    }

    public void setContext(Context context) {

        this.mContext = context;
    }
}
