/*
 * Supplies a RecyclerView adapter base that inflates one item layout per row, wraps it in an
 * ItemViewHolder bound to the given image and text view ids, and tracks which position is
 * selected. Each newly created row registers a one-shot layout listener that stores the row's
 * measured width and height. Because of this, getViewWidth and getViewHeight return 0 until at
 * least one row has been laid out. Subclasses supply binding and the item count, and
 * setSelectedPosition redraws every row so the highlight moves.
 */
package com.evmelio.photo.surgery.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public abstract class BaseItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    protected Context context;
    protected int imageViewId;
    protected int layoutRes;
    /**
     * -1 means no row is selected; subclasses compare it with the position being bound.
     */
    protected int selectedPosition = -1;
    protected int textViewId;
    /**
     * Written by the layout listener of the most recently laid-out row; both sizes stay 0 until
     * that first layout.
     */
    protected int viewHeight = 0;
    protected int viewWidth = 0;

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public BaseItemAdapter(Context context, int layoutId, int imageViewId, int textViewId) {
        this.context = context;
        this.layoutRes = layoutId;
        this.imageViewId = imageViewId;
        this.textViewId = textViewId;
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(this.layoutRes, parent, false);
        ItemViewHolder viewHolder = new ItemViewHolder(itemView, this.imageViewId, this.textViewId);
        ViewTreeObserver vto = itemView.getViewTreeObserver();
        // An observer that is no longer alive throws when used, so the listener is only attached
        // to a live one.
        if (vto.isAlive()) {
            // Records the item size once after its first layout
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // removeOnGlobalLayoutListener only exists from API 16, so older devices need
                    // the deprecated name. Removing the listener before reading the size makes the
                    // capture run just once per row.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        itemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    BaseItemAdapter.this.viewWidth = itemView.getWidth();
                    BaseItemAdapter.this.viewHeight = itemView.getHeight();
                }
            });
        }
        return viewHolder;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // The whole data set is redrawn because both the previously selected row and the new one
        // change appearance.
        notifyDataSetChanged();
    }

    public int getViewWidth() {
        return this.viewWidth;
    }

    public int getViewHeight() {
        return this.viewHeight;
    }
}
