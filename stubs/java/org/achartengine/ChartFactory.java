// Plain stand-in for AChartEngine, written for this project (only what SwiftLeads calls).
package org.achartengine;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** Builds an Intent for GraphicalActivity that carries the chart as plain-text extras. */
public class ChartFactory {
	static final String EXTRA_TYPE = "chart_type"; // "line" or "bar"
	static final String EXTRA_TITLE = "chart_title"; // renderer's chart title
	static final String EXTRA_ROWS = "chart_rows"; // String[]: per series, its title then "x [x label]: y" rows

	public static Intent getLineChartIntent(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		return intent(context, "line", dataset, renderer);
	}

	public static Intent getBarChartIntent(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, BarChart.Type type) {
		return intent(context, "bar", dataset, renderer);
	}

	private static Intent intent(Context context, String type, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		List<String> rows = new ArrayList<String>();
		for (XYSeries s : dataset.getSeries()) {
			rows.add(s.getTitle());
			for (double[] p : s.getPoints()) {
				String label = renderer.getXTextLabel(p[0]);
				rows.add(num(p[0]) + (label == null ? "" : " " + label) + ": " + num(p[1]));
			}
		}
		Intent i = new Intent(context, GraphicalActivity.class);
		i.putExtra(EXTRA_TYPE, type);
		i.putExtra(EXTRA_TITLE, renderer.getChartTitle());
		i.putExtra(EXTRA_ROWS, rows.toArray(new String[0]));
		return i;
	}

	private static String num(double d) {
		return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
	}
}
