/*
 * Adapts a list of MediaStoreData to ListView rows that show a thumbnail and the bucket name; it
 * serves as the folder list. The same list is handed to ArrayAdapter and kept in items, and count,
 * item lookup and row binding all read items. addIfAbsent keeps at most one entry per non-null
 * bucket name.
 */
package com.evmelio.photo.surgery.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.fitness.model.shaper.body.camera.R;
import com.evmelio.photo.surgery.ImageRequestHolder;
import com.evmelio.photo.surgery.ImageRequests;

import java.util.List;

public class GalleryListAdapter extends ArrayAdapter {
    List<MediaStoreData> items = null;

    Context context;
    private int textViewId = 0;
    private int imageViewId = 0;
    private final ImageRequestHolder<Drawable> requestBuilder;

    @Override
    public Object getItem(int position) {
        // Returns a MediaStoreData through getMedia, or null past the end.
        return getMedia(position);
    }

    public GalleryListAdapter(Context context, int resId, int textViewId, int imageId, List<MediaStoreData> all, ImageRequests requests) {
        super(context, resId, textViewId, all);
        this.context = context;
        this.items = all;
        //get ui elements id
        this.textViewId = textViewId;
        this.imageViewId = imageId;

        RequestOptions options = new RequestOptions().placeholder(R.drawable.placeholder);
        // Base request that every row reuses through clone, so rows never alter it.
        requestBuilder = requests.asDrawable().fitCenter().apply(options);
    }

    public int getCount() {
        if (items == null)
            return 0;
        return items.size();
    }

    public MediaStoreData getMedia(int position) {
        if (items == null)
            return null;

        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    public void removeById(int id) {
        // Removes only the first entry with that id; a missing id leaves the list unchanged.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                items.remove(i);
                break;
            }
        }
    }

    public boolean addIfAbsent(MediaStoreData data) {
        // Entries with a null bucket name never match. A new entry whose bucket name is null is
        // always added.
        for (int i = 0; i < items.size(); i++) {
            MediaStoreData rawData = items.get(i);
            if (rawData.bucketName != null && rawData.bucketName.equals(data.bucketName)) {
                return false;
            }
        }
        // A new MediaStoreData built from data is added, not data itself.
        MediaStoreData copyData = new MediaStoreData(data);
        items.add(copyData);
        return true;
    }

    public void clearItems() {
        items.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter inflates or reuses the row and fills its text view; the text is replaced
        // below with the bucket name.
        View row_view = super.getView(position, convertView, parent);
        // Positions beyond items keep the row exactly as ArrayAdapter built it.
        if (position >= items.size())
            return row_view;

        ImageView imageView = row_view.findViewById(imageViewId);
        TextView textView = row_view.findViewById(textViewId);
        MediaStoreData data = items.get(position);
        if (data != null) {
            //update image
            if (requestBuilder != null) {
                MediaStoreSignature key = new MediaStoreSignature(data.mimeType, data.dateModified, data.orientation);
                requestBuilder
                        .clone().load(data.uri)
                        .signature(key)
                        .into(imageView);
            }
            //update text
            textView.setText(data.bucketName);
        }
        return row_view;
    }
}
