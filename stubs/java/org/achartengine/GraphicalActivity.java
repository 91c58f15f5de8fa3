// Plain stand-in for AChartEngine, written for this project (only what SwiftLeads calls).
package org.achartengine;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Shows the chart it was given as plain text rows: the title, then each series' rows. */
public class GraphicalActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		String title = getIntent().getStringExtra(ChartFactory.EXTRA_TITLE);
		if (title != null) {
			addRow(list, title);
		}
		String[] rows = getIntent().getStringArrayExtra(ChartFactory.EXTRA_ROWS);
		if (rows != null) {
			for (String row : rows) {
				addRow(list, row);
			}
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		setContentView(scroll);
	}

	private void addRow(LinearLayout list, String text) {
		TextView tv = new TextView(this);
		tv.setText(text);
		list.addView(tv);
	}
}
