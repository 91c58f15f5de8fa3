// Plain stand-in for AChartEngine, written for this project (only what SwiftLeads calls).
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * Only stores its settings; unlike AChartEngine, none of them changes the shown chart.
 */
public class XYSeriesRenderer {
	private int color;
	private PointStyle pointStyle;
	private boolean fillPoints;
	private boolean displayChartValues;
	private float chartValuesTextSize;

	public void setColor(int color) { this.color = color; }
	public void setPointStyle(PointStyle pointStyle) { this.pointStyle = pointStyle; }
	public void setFillPoints(boolean fillPoints) { this.fillPoints = fillPoints; }
	public void setDisplayChartValues(boolean display) { this.displayChartValues = display; }
	public void setChartValuesTextSize(float size) { this.chartValuesTextSize = size; }
}
