/*
 * Provides a linear layout manager whose smooth scroll stops with the target item a fixed number
 * of pixels past the start edge, which is used to bring the item to the middle. The offset comes
 * from the constructor and can be replaced once through setCenterOffset when real parent and child
 * widths are known. isOffsetSet lets callers skip recomputing it. Each smoothScrollToPosition
 * builds a new scroller that reads the current offset.
 */
package com.evmelio.photo.surgery.adapter;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

public class BaseLinearLayoutManager extends LinearLayoutManager {
    private static final float SMOOTH_SCROLL_SPEED = 70.0f;
    static final String TAG = BaseLinearLayoutManager.class.getSimpleName();
    Context context;
    /**
     * Pixels added to the start-snap distance; the constructor overwrites this default.
     */
    int offset = 480;
    boolean offsetSet = false;

    public BaseLinearLayoutManager(Context context, int centerOffset) {
        super(context);
        this.context = context;
        this.offset = centerOffset;
    }

    public void setCenterOffset(int parentWidth, int childWidth) {
        // A zero width means layout has not happened yet, so the offset and the flag stay
        // unchanged and a later call can try again.
        if (parentWidth != 0 && childWidth != 0) {
            // Example: a parent 1080 wide and a child 150 wide give 540 - 75 = 465 pixels from the
            // start edge.
            this.offset = (parentWidth / 2) - (childWidth / 2);
            this.offsetSet = true;
        }
    }

    public boolean isOffsetSet() {
        return this.offsetSet;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(this.context) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return BaseLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            // Shifts the target so that the item ends up centred by the configured offset
            @Override
            public int calculateDxToMakeVisible(View child, int snapPreference) {
                // With an offset of 465, a 150-wide child ends with its left edge 465 pixels in,
                // which centres it in a 1080-wide parent.
                return super.calculateDxToMakeVisible(child, SNAP_TO_START) + BaseLinearLayoutManager.this.offset;
            }

            // Slows the scroll down relative to the screen density
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // The result is milliseconds per pixel. At 420 dpi this is about 0.17 ms, so 1000
                // pixels take roughly 167 ms.
                return SMOOTH_SCROLL_SPEED / displayMetrics.densityDpi;
            }
        };
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }
}
