/*
 * Binds employee rows with a call button, the employee name and a custom progress bar scaled to
 * screen density. The list comes either from setData or from initData, which replaces it with
 * eight fixed sample entries. getView inflates with the context given to the one-argument
 * constructor, so the no-argument constructor needs a context from elsewhere before rows are
 * drawn. Each bind attaches a new click listener that captures that row's item, so a tap always
 * calls the employee currently shown in the row.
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
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.views.ProjectProgressBar3;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class PersonalTaskAdapter extends BaseAdapter {

    public class ViewHolder{
        ImageView call;
        TextView contacterName;
        ImageView seperator;
        ProjectProgressBar3 projectProgressBar;
    }

    private Context mContext;
    private ArrayList<PersonalLoadInfo> data;
    private float maxLength;

    public void setData(ArrayList<PersonalLoadInfo> data){

        this.data = data;
    };

    public PersonalTaskAdapter(Context context) {

        this.mContext = context;
    }

    public PersonalTaskAdapter() {
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        final PersonalLoadInfo task = data.get(i);
        // This holder is replaced in both branches below: by a fresh one for a new row, or by the
        // one stored in the tag for a recycled row.
        ViewHolder holder = new ViewHolder();
        if(convertView == null){

            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_taskdetail,null);
            holder = new ViewHolder();
            holder.call = (ImageView) convertView.findViewById(R.id.taskdetail_call);
            holder.contacterName = (TextView) convertView.findViewById(R.id.task_cantactername);
            holder.seperator = (ImageView) convertView.findViewById(R.id.task_seperator);
            holder.projectProgressBar = (ProjectProgressBar3) convertView.findViewById(R.id.task_progressbar);
            convertView.setTag(holder);
        }else{

            holder = (ViewHolder) convertView.getTag();
        }

        // The listener is set again on every bind because a recycled row still holds the listener
        // from the item it showed before. Without this, a tap could dial the wrong employee.
        holder.call.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                MobclickAgent.onEvent(mContext, GECConfig.vv_leader_Click_Call_ProDetail);
                // ACTION_CALL places the call at once instead of opening the dialer, so the app
                // must hold the CALL_PHONE permission for startActivity to succeed.
                Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ task.getEmployeePhone()));
                mContext.startActivity(call);
            }
        });

        holder.contacterName.setText(data.get(i).getEmployeeName());

        // The bar's height and font size are in pixels: 30 and 12 times the density, cut to an
        // int. A density of 1.5 gives a height of 45 and a font size of 18. The invalidate call
        // forces a redraw, so a recycled bar does not keep showing the previous percent.
        holder.projectProgressBar.setPercent(data.get(i).getProgress());
        holder.projectProgressBar.setHight((int)(30* GECUtil.getDensity()));
        holder.projectProgressBar.setFontSize((int)(12*GECUtil.getDensity()));
        holder.projectProgressBar.invalidate();

        return convertView;
    }

    /**
     * Replaces whatever list setData gave with eight identical entries, each with progress 10 and
     * task total 20. No name or phone is set on them, so those row values come from the model's
     * defaults.
     */
    public void initData(){

        data = new ArrayList<PersonalLoadInfo>();

        PersonalLoadInfo task = new PersonalLoadInfo();
        task.setId("98987");
        task.setEmployeeId("98789-=0");
        // This second setEmployeeId call overwrites the first, so every entry ends up with
        // employee id "12345". The same holds for each entry below.
        task.setEmployeeId("12345");
        task.setProgress(10);
        task.setTaskTotal(20);
        data.add(task);

        PersonalLoadInfo task1 = new PersonalLoadInfo();
        task1.setId("98987");
        task1.setEmployeeId("98789-=0");
        task1.setEmployeeId("12345");
        task1.setProgress(10);
        task1.setTaskTotal(20);
        data.add(task1);

        PersonalLoadInfo task2 = new PersonalLoadInfo();
        task2.setId("98987");
        task2.setEmployeeId("98789-=0");
        task2.setEmployeeId("12345");
        task2.setProgress(10);
        task2.setTaskTotal(20);
        data.add(task2);

        PersonalLoadInfo task3 = new PersonalLoadInfo();
        task3.setId("98987");
        task3.setEmployeeId("98789-=0");
        task3.setEmployeeId("12345");
        task3.setProgress(10);
        task3.setTaskTotal(20);
        data.add(task3);

        PersonalLoadInfo task4 = new PersonalLoadInfo();
        task4.setId("98987");
        task4.setEmployeeId("98789-=0");
        task4.setEmployeeId("12345");
        task4.setProgress(10);
        task4.setTaskTotal(20);
        data.add(task4);

        PersonalLoadInfo task5 = new PersonalLoadInfo();
        task5.setId("98987");
        task5.setEmployeeId("98789-=0");
        task5.setEmployeeId("12345");
        task5.setProgress(10);
        task5.setTaskTotal(20);
        data.add(task5);

        PersonalLoadInfo task6 = new PersonalLoadInfo();
        task6.setId("98987");
        task6.setEmployeeId("98789-=0");
        task6.setEmployeeId("12345");
        task6.setProgress(10);
        task6.setTaskTotal(20);
        data.add(task6);

        PersonalLoadInfo task7 = new PersonalLoadInfo();
        task7.setId("98987");
        task7.setEmployeeId("98789-=0");
        task7.setEmployeeId("12345");
        task7.setProgress(10);
        task7.setTaskTotal(20);
        data.add(task7);

    }
}
