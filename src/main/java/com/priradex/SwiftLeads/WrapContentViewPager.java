/*
 * Makes a ViewPager take its height from the current page instead of its parent. Each onMeasure
 * records the width spec, takes the first decor child's height, and measures the adapter's current
 * view with unbounded height. It then fixes the pager at the largest total seen so far, so the
 * pager grows for taller pages but never shrinks. The adapter must be a
 * QualifierGenerator.QualifierPagerAdapter, because onMeasure casts to that type.
 */
package com.priradex.SwiftLeads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class WrapContentViewPager extends ViewPager {
    private static final String TAG = WrapContentViewPager.class.getSimpleName();
    private int height = 0;
    /**
     * Largest height seen across measure passes; it only ever increases.
     */
    private int maxHeight = 0;
    private int decorHeight = 0;
    private int widthMeasuredSpec;



    public WrapContentViewPager(Context context) {
        super(context);
    }

    public WrapContentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewHeight = 0;
        decorHeight = 0;

        // Kept so that measureViewHeight can build the page's width spec from it, less the
        // horizontal padding.
        widthMeasuredSpec = widthMeasureSpec;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
            if (layoutParams != null && layoutParams.isDecor && decorHeight == 0)     { //Only will get for the first decorHeight. We want to make assumption that the decor height will be the same for future pages
                decorHeight = child.getMeasuredHeight();
            }
        }

        if(getAdapter() != null) {
            View view = ((QualifierGenerator.QualifierPagerAdapter) getAdapter()).getCurrentView();

            if (view != null){
                viewHeight = measureViewHeight(view);
            }

            Log.d(TAG, "onMeasure height:" + viewHeight + " decor:" + decorHeight);
            // Page height plus decor plus vertical padding; for example, a 300-pixel page with a
            // 48-pixel tab strip and 8 pixels of padding on each side gives 364.
            height = viewHeight + decorHeight + getPaddingBottom() + getPaddingTop();
            Log.d(TAG, "onMeasure total height:" + height);


            maxHeight = Math.max(maxHeight, height);

            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
            // Writes the height into the layout params as well as the spec, so the parent lays the
            // pager out at that fixed size.
            getLayoutParams().height = maxHeight;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int measureViewHeight(View view) {
        // Measure child View of the ViewPager in order to get its height
        view.measure(getChildMeasureSpec(widthMeasuredSpec, getPaddingLeft() + getPaddingRight(), view.getLayoutParams().width), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return  view.getMeasuredHeight();
    }
}
