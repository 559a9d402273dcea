/*
 * Backs a list of ItemModel rows held in a caller-supplied list, binding each row's icon and title
 * and marking the selected row. The list is shared by reference, so addItem, removeItem and
 * clearItems edit the caller's list directly and do not notify the RecyclerView; callers must
 * refresh it themselves. itemId acts as a key: addItem ignores an id that is already present,
 * while removeItem drops only the first match. An ImageLoader created here loads path-based images
 * and resolves file names to absolute paths.
 */
package com.evmelio.photo.surgery.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvitia.base.image.ImageLoader;

import java.util.List;

public class ItemListAdapter extends BaseItemAdapter {
    private ImageLoader imageLoader = null;
    List<ItemModel> items = null;

    public ItemListAdapter(Context context, int layoutRes, int imgViewId, int textViewId, List<ItemModel> items, int defaultImageRes) {
        super(context, layoutRes, imgViewId, textViewId);
        this.items = items;
        if (this.imageLoader != null) {
            this.imageLoader.release();
            this.imageLoader = null;
        }
        this.imageLoader = new ImageLoader(context);
        this.imageLoader.defaultImageRes = defaultImageRes;
    }

    public ItemModel getItem(int position) {
        // Positions at or beyond the end return null instead of throwing; negative positions are
        // not checked here.
        if (position >= this.items.size()) {
            return null;
        }
        return this.items.get(position);
    }

    public void removeItem(int resId) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).itemId == resId) {
                // Returning right after the removal means the index shift caused by remove never
                // matters, and any later duplicate id stays in place.
                this.items.remove(i);
                return;
            }
        }
    }

    public void addItem(int resId, int imgDrawableId, String imgPath, String title) {
        for (int i = 0; i < this.items.size(); i++) {
            // Duplicate ids are ignored, so calling populateEffects twice on one list adds nothing
            // new.
            if (resId == this.items.get(i).itemId) {
                return;
            }
        }
        ItemModel model = new ItemModel();
        model.itemId = resId;
        model.imageRes = imgDrawableId;
        model.imagePath = imgPath;
        model.title = title;
        this.items.add(model);
    }

    public void setItemIcon(int resId, int imgDrawableId) {
        for (int i = 0; i < this.items.size(); i++) {
            ItemModel model = this.items.get(i);
            // Unlike removeItem, every row with a matching id is updated.
            if (model.itemId == resId) {
                model.imageRes = imgDrawableId;
            }
        }
    }

    public void clearItems() {
        this.items.clear();
    }

    public String resolvePath(String filename) {
        return this.imageLoader.getFile(filename).getAbsolutePath();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        TextView nameTextView = holder.titleView;
        ImageView imageView = holder.imageView;
        // Positions past the list end keep their previous content, but they still get the
        // selection state below.
        if (position < this.items.size()) {
            ItemModel itemData = this.items.get(position);
            if (itemData != null) {
                // A drawable resource takes precedence over an image path
                if (itemData.imageRes > 0) {
                    imageView.setImageResource(itemData.imageRes);
                } else if (itemData.imagePath != null && itemData.imagePath.length() > 0) {
                    this.imageLoader.displayImage(itemData.imagePath, imageView);
                }
                nameTextView.setText(itemData.title);
            }
        }
        // Selection is set on every bind so a recycled view does not keep an old highlight.
        holder.itemView.setSelected(this.selectedPosition == position);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
}
