/*
 * Turns raw touches on a RecyclerView into item click and long-press callbacks. Intercepted events
 * over a child are fed to a GestureDetector. A tap that completes over a child reports onItemClick
 * with its adapter position and consumes the event, while a long press found by the detector
 * reports onItemLongClick. Other events pass through to the RecyclerView, so scrolling keeps
 * working.
 */
package com.evmelio.photo.surgery.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ItemTouchListener implements RecyclerView.OnItemTouchListener {
    private OnItemClickListener clickListener;
    GestureDetector gestureDetector;

    public ItemTouchListener(Context context, final RecyclerView recyclerView, OnItemClickListener clickListener) {
        this.clickListener = clickListener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true is what makes onTouchEvent report the tap, and that result is
                // what onInterceptTouchEvent uses to fire a click.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (childView != null && ItemTouchListener.this.clickListener != null) {
                    ItemTouchListener.this.clickListener.onItemLongClick(childView, recyclerView.getChildAdapterPosition(childView));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View childView = view.findChildViewUnder(e.getX(), e.getY());
        // Because of short-circuiting, the detector only sees events when a child is under the
        // touch and a listener is set.
        if (childView == null || this.clickListener == null || !this.gestureDetector.onTouchEvent(e)) {
            return false;
        }
        // The position can be RecyclerView.NO_POSITION (-1) if the child is not bound to the
        // adapter. Returning true claims the event so the RecyclerView does not also handle it.
        this.clickListener.onItemClick(childView, view.getChildAdapterPosition(childView));
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
