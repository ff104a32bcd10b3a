/*
 * Binds rows that show an employee's name, a number taken from getTaskTotal, and a call button.
 * setContext and setData must both be called first: getCount reads the list, and getView inflates
 * with the context. Rows are reused through a ViewHolder kept in the tag. The call listener is set
 * again on every bind and captures that row's item.
 */
package com.gardevik.gtxl.adaper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.model.PersonalLoadInfo;
import com.gardevik.gtxl.util.GECConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class PersonalWorkDayAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<PersonalLoadInfo> listData;

    public class ViewHolder {

        ImageView ivCall;
        TextView tvEmployeeName;
        TextView tvWorkDay;
    }

    public PersonalWorkDayAdapter() {

    }

    public void setContext(Context context) {

        this.mContext = context;
    }

    public void setData(ArrayList<PersonalLoadInfo> arrayList) {
        this.listData = arrayList;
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
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        // The item is declared final so the anonymous click listener below can capture it. Each
        // bind makes its own listener, bound to this position's employee.
        final PersonalLoadInfo task = listData.get(i);
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {

            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_personal_workday, null);
            holder = new ViewHolder();
            holder.ivCall = (ImageView) convertView.findViewById(R.id.taskdetail_call);
            holder.tvEmployeeName = (TextView) convertView.findViewById(R.id.task_cantactername);
            holder.tvWorkDay = (TextView) convertView.findViewById(R.id.tv_workday);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        holder.ivCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                MobclickAgent.onEvent(mContext, GECConfig.vv_leader_Click_Call_ProDetail);
                // ACTION_CALL dials directly without asking the user, so it depends on the
                // CALL_PHONE permission being granted.
                Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + task.getEmployeePhone()));
                mContext.startActivity(call);
            }
        });

        holder.tvEmployeeName.setText(listData.get(i).getEmployeeName());
        // Appending "" turns the total into a String. A plain int passed to TextView.setText would
        // be read as a string resource id, not shown as a number.
        holder.tvWorkDay.setText(listData.get(i).getTaskTotal()+"");
        return convertView;
    }
}
