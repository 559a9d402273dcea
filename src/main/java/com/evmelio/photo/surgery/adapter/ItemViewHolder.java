/*
 * Caches the image and title views of one inflated row, looked up once by the ids the adapter
 * passes in, so binding avoids repeated view searches. A field is null if the layout lacks that
 * id.
 */
package com.evmelio.photo.surgery.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public ImageView imageView;
    public TextView titleView;

    public ItemViewHolder(View viewItem, int imageViewId, int textViewId) {
        super(viewItem);
        this.imageView = (ImageView) viewItem.findViewById(imageViewId);
        this.titleView = (TextView) viewItem.findViewById(textViewId);
    }
}
