// Plain stand-in for AChartEngine, written for this project (only what SwiftLeads calls).
package org.achartengine.chart;

public enum PointStyle {
	SQUARE
}
