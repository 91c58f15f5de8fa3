// Plain stand-in for AChartEngine, written for this project (only what SwiftLeads calls).
package org.achartengine.chart;

public class BarChart {
	public enum Type {
		DEFAULT
	}
}
