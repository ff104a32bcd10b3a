package com.gardevik.views;

/**
 * One slice of a ChartView: its share of the circle (0-1), colour, the name written at the end of
 * its wizard line, the person's phone (a tap on the slice calls it) and the text sizes in pixels.
 */
public class ChartProp {

	int color;
	float percent;
	String name;
	String phone;
	int fontSize;
	int percentTextSize;

	public void setColor(int color) {
		this.color = color;
	}

	public void setPercent(float percent) {
		this.percent = percent;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public void setPercentTextSize(int percentTextSize) {
		this.percentTextSize = percentTextSize;
	}
}
