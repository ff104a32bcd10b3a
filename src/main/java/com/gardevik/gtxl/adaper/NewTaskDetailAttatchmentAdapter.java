/*
 * Builds list rows for attachments, each showing the file name and a readable size. Both setData
 * and setContext must be called before the adapter is attached: getCount reads the list, and
 * getView inflates rows with the stored context. getView reuses rows through a ViewHolder kept in
 * the view tag. It then turns the byte count, held as a string, into B, KB, MB or GB with one
 * decimal place, rounded up.
 */
package com.gardevik.gtxl.adaper;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.model.Attatchment;

import java.util.ArrayList;

public class NewTaskDetailAttatchmentAdapter extends BaseAdapter{

    class ViewHolder{
        TextView tvName;
        TextView tvSize;

    }

    private Context mContext;
    private ArrayList<Attatchment> data;

    public void setData(ArrayList<Attatchment> arrayList){
        this.data = arrayList;
    }
    public void setContext(Context context){
        this.mContext = context;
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
        Attatchment attatchment = data.get(position);
        ViewHolder holder;
        // A fresh row is inflated only when there is no recycled view, so the findViewById lookups
        // run once per row view, not once per bind.
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_attatchment_new,null);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_attatchment_name);
            holder.tvSize = (TextView) convertView.findViewById(R.id.size);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvName.setText(attatchment.getFileName());

        String size = attatchment.getFileSize();
        String sizeNewString = "";
        // A null or empty size is shown as "0KB". A non-numeric string makes Double.valueOf throw
        // NumberFormatException, which nothing here catches.
        if(!TextUtils.isEmpty(size)){

            // The size may be above 2 GB or carry a decimal part; the part after the point is dropped.
            long sizeInt = Double.valueOf(size).longValue();
            // Below 1024 the byte count is shown whole, for example 1023 gives "1023B".
            if(sizeInt<1024){

                sizeNewString = sizeInt+"B";
            }else if(sizeInt < 1024*1024){
                // The value is scaled by 10 before the ceiling, so one decimal survives and is
                // rounded up. For example, 1500 bytes gives 15000 / 1024 = 14.65, the ceiling is
                // 15, and 15 / 10 gives "1.5KB".
                float sizef = (float)sizeInt*10;


                sizef = (float)(int)(Math.ceil(sizef / 1024))/10;

                sizeNewString = sizef+"KB";
            }else if (sizeInt < 1024*1024*1024){

                // one decimal place, rounded up
                float sizef = (float)sizeInt*10;
                // For example, 5,000,000 bytes gives 50,000,000 / 1024 / 1024 = 47.68, the ceiling
                // is 48, and this shows "4.8MB".
                sizef = (float)(int)(Math.ceil(sizef / 1024 / 1024))/10;
                sizeNewString = sizef+"MB";
            }else{

                // 1 GB and more, e.g. 3,221,225,472 bytes shown as "3.0GB".
                float sizef = (float)sizeInt*10;
                sizef = (float)(int)(Math.ceil(sizef / 1024 / 1024 / 1024))/10;
                sizeNewString = sizef+"GB";
            }
        }else{

            sizeNewString = "0KB";
        }

        // The size text is set on every bind, so a recycled row never keeps the previous item's
        // size.
        holder.tvSize.setText(sizeNewString);
        return convertView;
    }
}
