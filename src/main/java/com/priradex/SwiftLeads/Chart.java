package com.priradex.SwiftLeads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Builds an AChartEngine chart Intent: HOURLY counts local records per hour for the date in
 * itemSelected, DAILY plots one bar per entry of table.
 */
public class Chart extends Activity {
	private String title = "";
	private String titleY = "";
	private String itemSelected = "";
	private int biggestY = 0;
	private int biggestX = 0;
	private int uid = 0;
	private TreeMap<Integer, String> table;
	public Hashtable<Integer, String> ht;
	private ChartType type;

	public enum ChartType {
		DAILY, HOURLY;
	}

	/**
	 * Generic constructor
	 */
	public Chart(String title, TreeMap<Integer, String> table,
			String itemSelected, String titleY, int uid, ChartType type) {
		super();
		this.title = title;
		this.table = table;
		this.titleY = titleY;
		this.itemSelected = itemSelected;
		this.ht = convertMilitaryTime();
		this.uid = uid;
		this.type = type;
	}
	
	/**
	 * Converts the X axis hour labels to 12hr format with "am"/"pm" at the end
	 * @return Hashtable of labels
	 */
	public Hashtable<Integer, String> convertMilitaryTime() {
		Hashtable<Integer, String> ht = new Hashtable<Integer, String>();
		
		// Keys 0 to 23 are HOUR_OF_DAY values, so an hourly point index maps straight to its
		// label.
		for (int i = 0; i < 24; i++) {
			if (i == 0) {
				// Hour 0 shows as "12am" rather than "0am"; 13 becomes 13 % 12 = 1, giving "1pm".
				ht.put(i, i + 12 + "am");
			} else if (i < 12) {
				ht.put(i, i + "am");
			} else if (i == 12) {
				ht.put(i, i + "pm");
			} else {
				ht.put(i, i % 12 + "pm");
			}
		}
		
		return ht;
	}

	/**
	 * Gets the chart intent
	 * @param context
	 * @return Intent for chart
	 */
	public Intent getIntent(Context context) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		String seriesTitle = "Number of scans";
		XYSeries series = new XYSeries(seriesTitle);
		XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();

		switch (type) {
		case HOURLY:
			// Always 24 entries, so the x range is 0 to 23.
			ArrayList<Integer> vals = getItems(this.itemSelected, context);
			this.biggestX = vals.size();

			for (int i = 0; i < this.biggestX; i++) {
				series.add(i, vals.get(i));

				// Quick and dirty way to display hours every 4 hours :P
				if (i % 4 == 0) {
					// Only indexes 0, 4, 8, 12, 16 and 20 get a label: "12am", "4am", "8am",
					// "12pm", "4pm", "8pm".
					mRenderer.addXTextLabel(i, ht.get(i));
				}

				if (vals.get(i) > this.biggestY) {
					this.biggestY = vals.get(i);
				}
			}
			break;
		case DAILY:
			this.biggestX = table.entrySet().size();
			
			int count = 0;
			
			// Find value with most data
			for (Map.Entry<Integer, String> en : table.entrySet()) {
				String name = en.getValue();
				// Each table value must look like "abc(27)": the text between the first "(" and
				// the first ")" is the count, and the text before "(" is the bar label. A value
				// without "(" or ")", or with a non-number inside, throws.
				int yNum = Integer.valueOf(ExtractTag("(", ")", name));
				
				if (yNum > this.biggestY) {
					this.biggestY = yNum;
				}
				
				// Bars sit at positions 0, 1, 2, … in the TreeMap's ascending key order, not at
				// the key values.
				series.add(count, yNum);
				mRenderer.addXTextLabel((double) count, ExtractBeforeTag("(", name));
				count++;
			}
		default:
			break;
		}
		
		dataset.addSeries(series);

		XYSeriesRenderer renderer = new XYSeriesRenderer();
		mRenderer.addSeriesRenderer(renderer);

		renderer.setColor(Color.BLUE);
		renderer.setPointStyle(PointStyle.SQUARE);
		renderer.setFillPoints(true);

		// Do not display every bar's value on top of the bars
		renderer.setDisplayChartValues(false);
		renderer.setChartValuesTextSize(20);

		// Design the rest of the graph
		designChart(mRenderer);

		Intent mIntent = new Intent();
		
		// Hourly data is shown as a line chart, daily data as a bar chart
		switch (type) {
		case HOURLY:
			mIntent = ChartFactory.getLineChartIntent(context, dataset, mRenderer);
			break;
		case DAILY:
			mIntent = ChartFactory.getBarChartIntent(context, dataset, mRenderer, BarChart.Type.DEFAULT);
			break;
		default:
			break;
		}
		
		return mIntent;
	}

	/**
	 * Helper method for design of UI
	 * 
	 * @param mRenderer
	 */
	private void designChart(XYMultipleSeriesRenderer mRenderer) {
		mRenderer.setChartTitle(this.title);

		mRenderer.setAxisTitleTextSize(25);
		mRenderer.setChartTitleTextSize(32);
		mRenderer.setAxesColor(Color.BLACK);

		double minX = 0;
		double minY = 0;

		mRenderer.setXAxisMin(minX);
		
		// This is to determine the maximum number of numbers to show Nothing to
		// do with value comparison
		switch (type) {
		case HOURLY:
			mRenderer.setXAxisMax(24);
			break;
		case DAILY:
			mRenderer.setXAxisMax(this.biggestX);
			break;
		default:
			break;
		}
	
		mRenderer.setXTitle("");
		mRenderer.setXLabelsColor(Color.BLACK);
		mRenderer.setXLabelsPadding(30);

		
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		mRenderer.setYAxisMin(minY);
		// biggestY starts at 0 and only grows, so the y axis always reaches at least 2; the extra
		// 2 leaves room above the tallest point.
		mRenderer.setYAxisMax(this.biggestY + 2);
		mRenderer.setYTitle(this.titleY);
		mRenderer.setYLabelsColor(0, Color.BLACK);
		mRenderer.setYLabelsPadding(20);

		// Panning and zooming are horizontal only.
		mRenderer.setPanEnabled(true, false);
		mRenderer.setZoomEnabled(true, false);

		// Order is minX, maxX, minY, maxY.
		double[] limits = new double[] { minX, this.biggestX, minY, this.biggestY };

		mRenderer.setPanLimits(limits);
		mRenderer.setZoomLimits(limits);

		mRenderer.setMarginsColor(Color.WHITE);
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(Color.LTGRAY);
		mRenderer.setShowGrid(true);
		mRenderer.setGridColor(Color.GRAY);

		mRenderer.setLabelsTextSize(20);
		mRenderer.setLegendTextSize(25);
		mRenderer.setLabelsColor(Color.BLACK);

		mRenderer.setMargins(new int[] { 150, 80, 20, 80 });

		// Zero numeric x labels, so only the text labels added in getIntent are drawn.
		mRenderer.setXLabels(0);
		
		switch (type) {
		case DAILY:
			mRenderer.setBarSpacing(.8);
			mRenderer.setBarWidth(50);
		break;
		}
	}

	/**
	 * Helper method that counts the local records of the passed date
	 * (month/day) for every hour of the day
	 * 
	 * @param selectedDay date as month/day
	 * @return list of 24 counts, one per hour
	 */
	private ArrayList<Integer> getItems(String selectedDay, Context cx) {
		// Pre-filled with 24 zeros so an hour with no records still reports 0 and set(hour, …)
		// never goes out of range.
		ArrayList<Integer> mItems = new ArrayList<Integer>();

		for (int i = 0; i < 24; i++) {
			mItems.add(i, 0);
		}

		DBAdapter db = new DBAdapter(cx);
		db.open();
		Cursor localDbCursor = db.getAllRecordsE(QRLeadsParams.gQRLeadsParsingRules.gIniFileId, "DESC");
		localDbCursor.getCount();

		while (localDbCursor.moveToNext()) {

			// Column 6 is read as epoch milliseconds.
			java.util.Date IndividualDate = new java.util.Date(
					localDbCursor.getLong(6));
			Calendar c = dateToCalendar(IndividualDate);

			// (month+1) + / + day of the month (1-31)
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			// Built as unpadded month/day with a 1-based month, e.g. March 5 gives "3/5".
			// selectedDay must use the same form, and the year is ignored, so records from the same
			// day in any year are counted.
			String dateStr = (month + 1) + "/" + day;

			if (dateStr.equals(selectedDay)) {
				// Uses the default time zone from dateToCalendar, so counts follow the device's
				// local hours.
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int curCount = mItems.get(hour);
				mItems.set(hour, curCount + 1);
			}

		}

		db.close();
		localDbCursor.close();

		return mItems;
	}

	/**
	 * Converts from java util Date to Calendar
	 * 
	 * @param date
	 * @return
	 */
	public Calendar dateToCalendar(java.util.Date date) {
		// Uses the default time zone and locale.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c;
	}

	/**
	 * Gets the text between the tags passed
	 * 
	 * @param tag1
	 * @param tag2
	 * @param name
	 * @return
	 */
	public String ExtractTag(String tag1, String tag2, String name) {
		// Uses the first occurrence of each tag. Example: "abc(27)" gives "27". Assumes both tags
		// are single characters, because of the "+ 1".
		return name.substring(name.indexOf(tag1) + 1, name.indexOf(tag2));
	}

	public String ExtractBeforeTag(String tag, String name) {
		// Example: "abc(27)" gives "abc". Throws if tag is absent.
		return name.substring(0, name.indexOf(tag));
	}
}
