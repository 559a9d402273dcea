/*
 * Keeps two arrow views in step with a HorizontalScrollView. The constructor finds the arrows in
 * the activity, registers itself for scroll and layout events on the scroll view's tree observer,
 * wires the arrow taps and calls update once. After that, each scroll or layout callback reruns
 * update, which reads the scroll view's state fresh each time.
 */
package com.evmelio.photo.surgery.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

/**
 * The arrows at the sides of a horizontally scrolling toolbox: each shows while there is more of
 * the toolbox to that side, and a tap on it scrolls that way by half a screen.
 */
public class ToolboxScrollHelper implements ViewTreeObserver.OnScrollChangedListener, ViewTreeObserver.OnGlobalLayoutListener {
    final HorizontalScrollView scrollView;
    final View leftArrow;
    final View rightArrow;

    /**
     * Both ids must be in the activity's current content view, or findViewById gives null and the
     * setOnClickListener calls below throw.
     */
    public ToolboxScrollHelper(Activity activity, HorizontalScrollView scrollView, int leftArrowId, int rightArrowId) {
        this.scrollView = scrollView;
        this.leftArrow = activity.findViewById(leftArrowId);
        this.rightArrow = activity.findViewById(rightArrowId);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Half the current width, so a 600 px wide toolbox moves 300 px per tap.
                ToolboxScrollHelper.this.scrollView.smoothScrollBy(-ToolboxScrollHelper.this.scrollView.getWidth() / 2, 0);
            }
        });
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToolboxScrollHelper.this.scrollView.smoothScrollBy(ToolboxScrollHelper.this.scrollView.getWidth() / 2, 0);
            }
        });
        // Sets the arrows right away; the layout callback corrects them once the toolbox has been
        // measured.
        update();
    }

    @Override
    public void onScrollChanged() {
        update();
    }

    @Override
    public void onGlobalLayout() {
        update();
    }

    void update() {
        // INVISIBLE rather than GONE keeps the arrow's space, so hiding one does not shift the
        // toolbox.
        leftArrow.setVisibility(scrollView.canScrollHorizontally(-1) ? View.VISIBLE : View.INVISIBLE);
        rightArrow.setVisibility(scrollView.canScrollHorizontally(1) ? View.VISIBLE : View.INVISIBLE);
    }
}
