/*
 * Builds a pie chart of the tasks passed through setData, one slice per task whose not-done plus
 * in-progress count is non-zero, sized by its share of the summed counts. Slices cycle through
 * five translucent colours and carry the task's contact name and phone. When nothing remains to
 * plot, the chart is flagged as zero instead.
 */
package com.gardevik.gtxl.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.model.PersonalTask;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.views.ChartProp;
import com.gardevik.views.ChartView;

import java.util.ArrayList;

public class PieFragment extends BaseFragment{
	private ArrayList<PersonalTask> newTasks;
	private ChartView chartView;
	private ArrayList<PersonalTask> tasks;
	private int blue = 0xaa0000ff;
	private int green = 0xaa00ff00;
	private int red = 0xaaff0000;
	private int yellow = 0xaaffff00;
	private int magent = 0xaaff00ff;
	/**
	 * Must be called before onCreateView, which reads this list without a null check.
	 */
	public void setData(ArrayList<PersonalTask>  tasklist) {
		this.tasks = tasklist;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_pie, null);
		int[] color = new int[] 
				{blue, green, red,yellow, magent};
		// Text sizes are given in dp and scaled to pixels, e.g. 20 × density 2.0 gives 40.
		int fontSize = (int) (20 * GECUtil.getDensity(getActivity()));
		int percentFontSize = (int) (12 * GECUtil.getDensity(getActivity()));
		int taskCount = tasks.size();
		int total = 0;
		int i = 0;
		newTasks = new ArrayList<PersonalTask>();
		for (i = 0; i < taskCount; i++) {
			// A task whose two counts sum to zero gets no slice and adds nothing to total.
			if(tasks.get(i).getNotDo() + tasks.get(i).getDoing() != 0 ){
				total += tasks.get(i).getNotDo() + tasks.get(i).getDoing();
				newTasks.add(tasks.get(i));
			}
		}
		chartView = (ChartView) view.findViewById(R.id.piechart);
		chartView.setAntiAlias(true);
		chartView.setStartAngle(10);
		chartView.setWizardLineLength((int) (20 * GECUtil.getDensity(getActivity())));
		ArrayList<ChartProp> acps = chartView.createCharts(newTasks.size());
		if (total != 0) {
			
			chartView.setIsZero(false);
			for (i = 0; i < newTasks.size(); i++) {
				ChartProp cp = acps.get(i);
				cp.setColor(color[i % (color.length)]);
				// Share of the total, e.g. sums 3 and 1 give total 4 and percents 0.75 and 0.25.
				cp.setPercent(
						(float) (newTasks.get(i).getNotDo() + newTasks.get(i).getDoing())/ total);
				cp.setName(newTasks.get(i).getContacterName());
				cp.setFontSize(fontSize);
				cp.setPhone(newTasks.get(i).getContacterPhone());
				cp.setPercentTextSize(percentFontSize);
			}
			// With 6, 11, 16… slices, the last index modulo 5 is 0, so the last slice would repeat
			// the first slice's blue; it is switched to green instead.
			if(newTasks.size() / color.length >0 && newTasks.size()%color.length == 1){  //解决颜色当整除时偶尔出现相同的颜色
				acps.get(newTasks.size() - 1).setColor(color[1]);;
			}
		} else {// 分母为0
			chartView.setIsZero(true);
		}
		return view;
	}

}
