/*
 * Draws one or two RingView progress rings from three caller-set ints, with the status value
 * choosing which rings appear and what they say.
 */
package com.gardevik.gtxl.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardevik.gtxl.R;
import com.gardevik.views.RingView;

/**
 * Shows task and time completion rings for a status code; status, taskProgress and timeProgress
 * must be set before the view is created. They are kept in the saved state, so a fragment the
 * system recreates shows the same rings.
 */
public class RingFragment extends BaseFragment{

	private int status;
	private int taskProgress;
	private int timeProgress;
	
	private RingView ringTask;
	private RingView ringTime;
	
	public void setStatus(int status){
		this.status = status;
	}
	public void setTaskProgress(int taskProgress){
		this.taskProgress = taskProgress;
	}
	public void setTimeProgress(int timeProgress){
		this.timeProgress = timeProgress;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// The restored array order (status, task, time) must match the one written in
		// onSaveInstanceState. Restored values override anything set through the setters.
		if(savedInstanceState != null){
			int[] ring = savedInstanceState.getIntArray("ring");
			status = ring[0];
			taskProgress = ring[1];
			timeProgress = ring[2];
		}
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_ring, null);
		ringTask = (RingView)view.findViewById(R.id.ring_task_progress);
		ringTime = (RingView)view.findViewById(R.id.ring_time_progress);
		// Status 2 shows both rings, the time ring in a salmon colour; status 5 shows only the
		// task ring. Any other status leaves both rings as the layout defines them.
		if(status == 2){
			ringTask.setVisibility(View.VISIBLE);
			ringTime.setVisibility(View.VISIBLE);
			// setPercent gets the raw progress ints; for example, taskProgress 40 is passed on as
			// 40.
			ringTask.setPercent(taskProgress);
			ringTask.setCenterContent("任务完成");
			ringTime.setPercent(timeProgress);
			ringTime.setRingColor(Color.parseColor("#FF8C69"));
			ringTime.setCenterContent("时间完成");
		}else if(status == 5){
			ringTask.setVisibility(View.VISIBLE);
			ringTime.setVisibility(View.GONE);
			ringTask.setPercent(taskProgress);
			ringTask.setCenterContent("任务完成");
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Packs the three values into one int array under "ring", in the order onCreateView reads
		// them back.
		outState.putIntArray("ring", new int[] { status, taskProgress, timeProgress });
	}
	
}
