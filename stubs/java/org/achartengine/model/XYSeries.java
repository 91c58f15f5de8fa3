// Plain stand-in for AChartEngine, written for this project (only what SwiftLeads calls).
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
	private final String title;
	private final List<double[]> points = new ArrayList<double[]>();

	public XYSeries(String title) {
		this.title = title;
	}

	public void add(double x, double y) {
		points.add(new double[] { x, y });
	}

	public String getTitle() {
		return title;
	}

	/** Points in insertion order, each as {x, y}. */
	public List<double[]> getPoints() {
		return points;
	}
}
