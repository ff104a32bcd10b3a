package com.gardevik.gtxl.adaper;

import com.gardevik.gtxl.model.Attatchment;

import java.util.ArrayList;

/**
 * The attachment rows of NewTaskDetailAttatchmentAdapter, filled through setAttatchments.
 */
public class TaskDetailAttatchmentListAdaper extends NewTaskDetailAttatchmentAdapter {

	public void setAttatchments(ArrayList<Attatchment> attatchments) {
		setData(attatchments);
	}
}
