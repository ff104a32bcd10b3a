/*
 * Binds a list of CheckItem entries to rows that each have a checkbox and a title, and lets the
 * user mark each entry as passed or not. Callers set the context and the list through the two
 * setters before the list is shown. Ticking a box writes 1 into the item. Unticking writes 0 and
 * opens a dialog where a reason is typed into that same item, so the list carries the user's
 * choices back to its owner.
 */
package com.gardevik.gtxl.adaper;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.model.CheckItem;

import java.util.ArrayList;

public class CheckItemAdapter extends BaseAdapter{

	private Context mContext;
	private ArrayList<CheckItem> items;
	public void setContext(Context context) {
       this.mContext=context;
    }		 
	public void setData(ArrayList<CheckItem> data){
		this.items=data;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final CheckItem item = items.get(position);
		
		ViewHolder viewHolder;
		
		// Rows are inflated once and then recycled, and the holder kept in the tag saves repeating
		// the view lookups.
		if(convertView==null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_split_task_attatchment_list, null);
			viewHolder = new ViewHolder();
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.check);
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_attatchment_title);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.checkBox.setChecked(item.getIsPass()!=0);//0：不通过，1：通过
		viewHolder.tvTitle.setText(item.getName());
		// setScaleX and setScaleY exist only from API 11, which is why the NewApi lint warning is
		// suppressed on this method; older devices show the box at full size.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			viewHolder.checkBox.setScaleX(0.6f);
			viewHolder.checkBox.setScaleY(0.6f);
		}

		// The listener is set again on every bind so that a recycled row writes to the item now at
		// this position, not the one it showed before.
		viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				item.setIsPass(((CheckBox)v).isChecked()?1:0);//0：不通过，1：通过
				
				if(!((CheckBox)v).isChecked()){
					showCheckTaskDialog(item);
				}
			}
		});
		
		return convertView;
	}
	
	private Dialog mCheckTaskDialog;
	
	private void showCheckTaskDialog(final CheckItem item){
		
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_check_task, null);
		// A new dialog replaces the field on each untick. It cannot be cancelled by back or an
		// outside touch, so only the two buttons close it.
		mCheckTaskDialog = new Dialog(mContext,R.style.NoBackgroundDialog);
		mCheckTaskDialog.setContentView(view);
		mCheckTaskDialog.setCancelable(false);
		final EditText etCheckComment = (EditText) view.findViewById(R.id.et_task_check_comment);
		TextView tvPass = (TextView) view.findViewById(R.id.tv_task_check_pass);
		TextView tvNotPass = (TextView) view.findViewById(R.id.tv_task_check_notpass);
		
		etCheckComment.setHint("请填写原因");
		tvPass.setText("确定");
		tvNotPass.setText("取消");
		
		tvPass.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				item.setItemReason(etCheckComment.getText().toString());
				
				mCheckTaskDialog.dismiss();
			}
		});
		
		// Cancelling leaves isPass at 0 and keeps any earlier reason.
		tvNotPass.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mCheckTaskDialog.dismiss();
			}
		});
		
		mCheckTaskDialog.show();
		
	}
	
	public class ViewHolder{
		CheckBox checkBox;
		TextView tvTitle;
		
	}

}
