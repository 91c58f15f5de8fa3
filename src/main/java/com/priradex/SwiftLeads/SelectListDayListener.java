/*
 * Spinner listener that opens an hourly scan chart for the day picked in a list. It hands the
 * stored uid to both the Chart and the launched activity's intent.
 */
package com.priradex.SwiftLeads;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public class SelectListDayListener implements AdapterView.OnItemSelectedListener {

    private ArrayList<Integer> tabX;
    private Context context;
    private int uid = 0;

    public SelectListDayListener(ArrayList<Integer> tabX, Context context, int uid) {
        super();
        this.tabX = tabX;
        this.context = context;
        this.uid = uid;

    }

    /**
     * Spinners also report their initial selection when first laid out, so the position-0 guard
     * also keeps the chart from opening as soon as the list appears.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // the first entry is not a day
        if (position == 0)
            return;

        final Intent lineChartIntent = new Chart("Statistics per hour for\n " + parent.getItemAtPosition(position).toString(), null,
                parent.getItemAtPosition(position).toString(), "Number of scans", uid, Chart.ChartType.HOURLY).getIntent(context);
        // The uid is added to the intent as well as passed to the Chart constructor, so the chart
        // activity can read "uid" from its extras.
        lineChartIntent.putExtra("uid", uid);
        context.startActivity(lineChartIntent);

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
