// Plain stand-in for AChartEngine, written for this project (only what SwiftLeads calls).
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
	private final List<XYSeries> series = new ArrayList<XYSeries>();

	public void addSeries(XYSeries s) {
		series.add(s);
	}

	public List<XYSeries> getSeries() {
		return series;
	}
}
