/*
 * Adds scrollOffset pixels, in the same direction, to the scroll distance a ScrollView computes to
 * bring a child rectangle on screen. The offset defaults to 0, which keeps the base behavior.
 */
package com.priradex.SwiftLeads;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

// ScrollView that adds a configurable offset when scrolling a child rectangle on screen.

public class ConfigurableScrollView extends ScrollView {

    private int scrollOffset = 0;

    public ConfigurableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen (Rect rect) {
        // For example, a base delta of -40 with an offset of 16 gives -56. A base delta of 0 stays
        // 0 because signum is 0, so a visible rect never causes a scroll.
        int originalScrollDelta =
                super.computeScrollDeltaToGetChildRectOnScreen(rect);
        return
                (int)Math.signum(originalScrollDelta)
                        * (Math.abs(originalScrollDelta) + scrollOffset);
    }
}
