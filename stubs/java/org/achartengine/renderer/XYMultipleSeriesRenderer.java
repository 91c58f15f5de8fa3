// Plain stand-in for AChartEngine, written for this project (only what SwiftLeads calls).
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Each setter only stores its value and nothing reads it back. In AChartEngine these settings
 * shape the drawn chart, but here only the chart title and the x text labels reach what
 * GraphicalActivity shows, as text rows.
 */
public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();
	private final TreeMap<Double, String> xTextLabels = new TreeMap<Double, String>();
	private String chartTitle = "", xTitle = "", yTitle = "";
	private float chartTitleTextSize, axisTitleTextSize, labelsTextSize, legendTextSize;
	private double xAxisMin, xAxisMax, yAxisMin, yAxisMax;
	private int xLabels, xLabelsColor, yLabelsScale, yLabelsColor;
	private float xLabelsPadding, yLabelsPadding;
	private Paint.Align yLabelsAlign;
	private int axesColor, labelsColor, marginsColor, backgroundColor, gridColor;
	private boolean applyBackgroundColor, showGrid;
	private boolean panX, panY, zoomX, zoomY;
	private double[] panLimits, zoomLimits;
	private int[] margins;
	private double barSpacing;
	private float barWidth;

	public void addSeriesRenderer(XYSeriesRenderer r) { seriesRenderers.add(r); }
	public void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }
	public String getXTextLabel(Double x) { return xTextLabels.get(x); }

	public void setChartTitle(String t) { chartTitle = t; }
	public String getChartTitle() { return chartTitle; }
	public void setXTitle(String t) { xTitle = t; }
	public void setYTitle(String t) { yTitle = t; }
	public void setChartTitleTextSize(float s) { chartTitleTextSize = s; }
	public void setAxisTitleTextSize(float s) { axisTitleTextSize = s; }
	public void setLabelsTextSize(float s) { labelsTextSize = s; }
	public void setLegendTextSize(float s) { legendTextSize = s; }

	public void setXAxisMin(double v) { xAxisMin = v; }
	public void setXAxisMax(double v) { xAxisMax = v; }
	public void setYAxisMin(double v) { yAxisMin = v; }
	public void setYAxisMax(double v) { yAxisMax = v; }

	public void setXLabels(int n) { xLabels = n; }
	public void setXLabelsColor(int c) { xLabelsColor = c; }
	public void setXLabelsPadding(float p) { xLabelsPadding = p; }
	/**
	 * Keeps a single scale and colour, the last ones set, where AChartEngine keeps a label colour
	 * for each y scale.
	 */
	public void setYLabelsColor(int scale, int c) { yLabelsScale = scale; yLabelsColor = c; }
	public void setYLabelsPadding(float p) { yLabelsPadding = p; }
	public void setYLabelsAlign(Paint.Align a) { yLabelsAlign = a; }

	public void setAxesColor(int c) { axesColor = c; }
	public void setLabelsColor(int c) { labelsColor = c; }
	public void setMarginsColor(int c) { marginsColor = c; }
	public void setBackgroundColor(int c) { backgroundColor = c; }
	public void setGridColor(int c) { gridColor = c; }
	public void setApplyBackgroundColor(boolean b) { applyBackgroundColor = b; }

	public void setPanEnabled(boolean x, boolean y) { panX = x; panY = y; }
	public void setZoomEnabled(boolean x, boolean y) { zoomX = x; zoomY = y; }
	public void setPanLimits(double[] l) { panLimits = l; }
	public void setZoomLimits(double[] l) { zoomLimits = l; }

	public void setShowGrid(boolean b) { showGrid = b; }
	public void setMargins(int[] m) { margins = m; }
	public void setBarSpacing(double s) { barSpacing = s; }
	public void setBarWidth(float w) { barWidth = w; }
}
