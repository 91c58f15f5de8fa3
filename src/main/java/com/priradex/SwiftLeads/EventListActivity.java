/*
 * Shows the event list layout and closes the screen on a quick right-to-left swipe that starts in
 * the right part of the display. Every touch first hides the soft keyboard. dispatchTouchEvent
 * records the touch-down position and time and checks the gesture on release. finish and
 * startActivity add slide animations on Android 5.0 and above.
 */
package com.priradex.SwiftLeads;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

public class EventListActivity extends Activity {
	private float initialX, initialY;
	private long gestureStart = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_list);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransitionExit();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		QRLeadsTools.hideSoftKeyBoard(this);
		boolean swipeEvent = false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			initialX = event.getX();
			initialY = event.getY();
			gestureStart = System.currentTimeMillis();
			break;

		case MotionEvent.ACTION_UP:

			// check we span a minimum distance.
			float finalX = event.getX();
			float finalY = event.getY();
			int xdiff = Math.max((int) initialX, (int) finalX) - Math.min((int) initialX, (int) finalX);
			int xdiffP = 250;
			int ydiff = Math.max((int) initialY, (int) finalY) - Math.min((int) initialY, (int) finalY);
			int ydiffP = 300;

			// The swipe must cover more than 250 px horizontally and at most 300 px vertically, so
			// mostly vertical drags are ignored.
			if (xdiff > xdiffP && ydiff <= ydiffP) {

				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int screenWidth = metrics.widthPixels;

				int startXPercent = (int) (initialX * 100 / screenWidth);
				int swipeXPercent = (xdiff * 100) / screenWidth;
				long durMilli = System.currentTimeMillis() - gestureStart;
				// Verify drag goes right to left, starts at 55% of the width or more, the
				// xdiff is high in % and the speed is within time limit
				if (finalX < initialX && startXPercent >= 55 && swipeXPercent >= 25 && durMilli <= 400) {
					swipeEvent = true;
					finish();
				}
			}
			break;
		}

		// A recognized swipe is consumed and not passed on to the views.
		if (swipeEvent) {
			return swipeEvent;
		} else {
			return super.dispatchTouchEvent(event);
		}
	}

	/*
	 * On Android 5.0 and above, slide animations are used when an activity starts or finishes.
	 */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransitionEnter();
	}

	protected void overridePendingTransitionEnter() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
	}

	protected void overridePendingTransitionExit() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
	}
}
