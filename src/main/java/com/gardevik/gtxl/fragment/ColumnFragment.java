/*
 * Shows a list of personal load entries with an adapter chosen by status: 3 uses the work-day
 * adapter, 2 or 5 the task adapter, and any other status leaves the list without an adapter.
 * setStatus must come before the view is created, and setNewData after it, because setNewData uses
 * mListView. After each adapter change the list's height is set to the sum of its rows, so every
 * row shows.
 */
package com.gardevik.gtxl.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.adaper.PersonalTaskAdapter;
import com.gardevik.gtxl.adaper.PersonalWorkDayAdapter;
import com.gardevik.gtxl.model.PersonalLoadInfo;

import java.util.ArrayList;

public class ColumnFragment extends BaseFragment
{
	private ListView mListView;
	private ArrayList<PersonalLoadInfo> taskList;
	private PersonalWorkDayAdapter mAdapterWorkDay;
	private PersonalTaskAdapter mAdpater;
	private int status;

	public void setStatus(int status)
	{
		this.status = status;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState)
	{
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_column, null);
		mListView = (ListView) view.findViewById(R.id.task_list);
		// Keeps a list passed to setNewData before the view existed, so that data is not lost.
		if (null == taskList)
		{
			taskList = new ArrayList<PersonalLoadInfo>();
		}
		mListView.setDivider(null);
		// A transparent selector means a pressed row is not highlighted.
		mListView.setSelector(new ColorDrawable(0));
		if (status == 3)
		{
			mAdapterWorkDay = new PersonalWorkDayAdapter();
			mAdapterWorkDay.setContext(getActivity());
			mAdapterWorkDay.setData(taskList);
			mListView.setAdapter(mAdapterWorkDay);
		}
		else if (status == 2 || status == 5)
		{
			mAdpater = new PersonalTaskAdapter(getActivity());
			mAdpater.setData(taskList);
			mListView.setAdapter(mAdpater);
		}
		return view;
	}

	@Override
	public void onResume()
	{
		 // Recomputes the height on resume, so rows bound during onCreateView are counted once the
		 // fragment is showing.
		 setListViewHeightBasedOnChildren();
		super.onResume();
	}

	/**
	 * Builds a new adapter for each new data set instead of updating the existing one. For a
	 * status other than 2, 3 or 5 the list is only stored.
	 */
	public void setNewData(ArrayList<PersonalLoadInfo> tasks)
	{
		this.taskList = tasks;
		if (status == 3)
		{
			mAdapterWorkDay = new PersonalWorkDayAdapter();
			mAdapterWorkDay.setContext(getActivity());
			mAdapterWorkDay.setData(taskList);
			mListView.setAdapter(mAdapterWorkDay);
			setListViewHeightBasedOnChildren();
		}
		else if (status == 2 || status == 5)
		{
			mAdpater = new PersonalTaskAdapter(getActivity());
			mAdpater.setData(taskList);
			mListView.setAdapter(mAdpater);
			setListViewHeightBasedOnChildren();
		}
	}

	public void setListViewHeightBasedOnChildren()
	{
		if (mListView != null)
		{
			// 获取ListView对应的Adapter
			ListAdapter listAdapter = mListView.getAdapter();
			if (listAdapter != null)
			{
				int totalHeight = 0;
				for (int i = 0; i < listAdapter.getCount(); i++)
				{ // listAdapter.getCount()返回数据项的数目
					// Each row is inflated anew with no recycled view, and measure(0, 0) passes
					// UNSPECIFIED specs, so each row reports its natural height.
					View listItem = listAdapter.getView(i, null, mListView);
					// 计算子项View 的宽高
					listItem.measure(0, 0);
					// 统计所有子项的总高度
					totalHeight += listItem.getMeasuredHeight();
				}

				ViewGroup.LayoutParams params = mListView.getLayoutParams();
				// Example: three rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304 px.
				params.height = totalHeight + (mListView.getDividerHeight() * (listAdapter.getCount() - 1));
				// listView.getDividerHeight()获取子项间分隔符占用的高度
				// params.height最后得到整个ListView完整显示需要的高度
				mListView.setLayoutParams(params);
			}
		}
	}
}
