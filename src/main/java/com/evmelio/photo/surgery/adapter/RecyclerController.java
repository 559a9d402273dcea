/*
 * Ties a RecyclerView to a BaseItemAdapter and a horizontal BaseLinearLayoutManager so that
 * selecting a position highlights it and scrolls it toward the centre. setupLayoutManager installs
 * the manager with an estimated offset based on a 50 dp item and the screen width.
 * applyCenterOffset later replaces that estimate once, using measured widths. The caller must set
 * recyclerView and the adapter first. applyCenterOffset and selectAndScrollTo do nothing without
 * them, while scrollToPosition uses them unchecked.
 */
package com.evmelio.photo.surgery.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.velvitia.base.util.DisplayUtils;

public class RecyclerController<VH extends BaseItemAdapter> {
    protected BaseItemAdapter adapter = null;
    public RecyclerView recyclerView = null;

    public void applyCenterOffset() {
        if (this.recyclerView != null && this.adapter != null) {
            // The cast requires that setupLayoutManager, or some other code installing a
            // BaseLinearLayoutManager, ran first.
            BaseLinearLayoutManager lm = (BaseLinearLayoutManager) this.recyclerView.getLayoutManager();
            if (!lm.isOffsetSet()) {
                // If no row has been measured yet, the adapter width is 0 and setCenterOffset
                // ignores the call, so a later call tries again.
                lm.setCenterOffset(this.recyclerView.getWidth(), this.adapter.getViewWidth());
            }
        }
    }

    public void selectAndScrollTo(int position) {
        if (this.recyclerView != null && this.adapter != null) {
            if (position >= 0) {
                this.adapter.setSelectedPosition(position);
                this.recyclerView.smoothScrollToPosition(position);
                return;
            }
            // A negative position clears the selection and scrolls back to the first item.
            this.adapter.setSelectedPosition(-1);
            this.recyclerView.smoothScrollToPosition(0);
        }
    }

    @SuppressWarnings("unchecked")
    public VH getAdapter() {
        return (VH) this.adapter;
    }

    public void setAdapter(VH adapter) {
        this.adapter = adapter;
    }

    public void setupLayoutManager(WindowManager wm, Context context) {
        if (this.recyclerView != null) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displaymetrics);
            // The estimate is half the screen width minus half a 50 dp item, computed before any
            // row has been measured.
            int centerOffset = (displaymetrics.widthPixels / 2) - (DisplayUtils.dpToPx(context, 50) / 2);
            BaseLinearLayoutManager linearLayoutManager = new BaseLinearLayoutManager(context, centerOffset);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            this.recyclerView.setLayoutManager(linearLayoutManager);
        }
    }

    public void scrollToPosition(int position) {
        // Unlike selectAndScrollTo, this refreshes the offset first and sets the selection after
        // starting the scroll.
        applyCenterOffset();
        this.recyclerView.smoothScrollToPosition(position);
        getAdapter().setSelectedPosition(position);
    }
}
