/*
 * Feeds MediaStoreData items into a RecyclerView grid of square thumbnails loaded with Glide, and
 * also serves as Glide's ListPreloader model and size provider. A single base request carries the
 * placeholder, the center crop and a fixed pixel size from a dimension resource. That request is
 * cloned for every bind and preload, so per-item signatures and sources never change the shared
 * builder. With showBackItem set, position 0 shows a back icon instead of its picture, and the
 * preload size is measured from the first inflated cell when it is first drawn.
 */
package com.evmelio.photo.surgery.fragment;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.fitness.model.shaper.body.camera.R;
import com.evmelio.photo.surgery.ImageRequestHolder;
import com.evmelio.photo.surgery.ImageRequests;

import java.util.Collections;
import java.util.List;

public class GalleryGridAdapter extends RecyclerView.Adapter<GalleryGridAdapter.ThumbnailViewHolder>
        implements ListPreloader.PreloadModelProvider<MediaStoreData>, ListPreloader.PreloadSizeProvider<MediaStoreData> {

    private final ImageRequestHolder<Drawable> glide;
    List<MediaStoreData> items;
    int screenWidth;
    Context context;
    private boolean showBackItem = false;

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(ThumbnailViewHolder thumbnailViewHolder, int position) {
        bindItem(thumbnailViewHolder, position);
    }

    public GalleryGridAdapter(Context context, ImageRequests requests, List<MediaStoreData> items) {
        this.context = context;
        int imageWidth = context.getResources().getDimensionPixelSize(R.dimen.gallery_grid_width);
        //preload image by grid dimension
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.placeholder).centerCrop()
                .override(imageWidth);
        // A single value passed to override makes Glide size the image as a square of that many
        // pixels.
        glide = requests.asDrawable().apply(options);
        //wrap object collection
        this.items = items;
        // Item ids come from MediaStoreData.id, which lets RecyclerView match views to items
        // across notifyDataSetChanged.
        setHasStableIds(true);

        screenWidth = getScreenWidth(context);
    }

    public void setItems(List<MediaStoreData> items) {
        this.items = items;
    }

    /**
     * Width and height of a cell in pixels. It stays null until the first cell passes its first
     * pre-draw, so getPreloadSize returns null before then.
     */
    private int[] previewSize;

    public ThumbnailViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_gallery_item, viewGroup, false);

        //initialize preview size
        if (previewSize == null) {
            ViewTreeObserver observer = view.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (previewSize == null) {
                        previewSize = new int[]{view.getWidth(), view.getHeight()};
                    }
                    // Removing itself makes the listener run once for each view it was added to.
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });
        }
        return new ThumbnailViewHolder(view);
    }

    public void bindItem(ThumbnailViewHolder viewHolder, int position) {
        // With no items, the holder keeps showing whatever it held before.
        if (items == null || items.size() == 0)
            //keep origin
            return;
        if (showBackItem && position == 0) {
            //set back icon on first item
            glide.clone().load(R.drawable.icon96_directory_back).into(viewHolder.thumbnail);
        } else {
            MediaStoreData image = items.get(position);
            // MediaStoreSignature keys the cache on mime type, modification date and orientation,
            // so a changed file is loaded again instead of being served from cache.
            MediaStoreSignature key = new MediaStoreSignature(image.mimeType, image.dateModified, image.orientation);
            glide.clone().signature(key).load(image.uri).into(viewHolder.thumbnail);
        }
    }

    public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        private final SquaredImageView thumbnail;

        public ThumbnailViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.fgi_iv);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // Gives 0 when there is no list; otherwise the stored media id.
        return items == null ? 0 : items.get(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    private static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public void setShowBackItem(boolean showBackItem) {
        this.showBackItem = showBackItem;
    }

    public MediaStoreData getItem(int position) {
        // Positions at or past the end give null, and callers check for it.
        return items == null || position >= items.size() ? null : items.get(position);
    }

    @Override
    public List<MediaStoreData> getPreloadItems(int position) {
        // One model per adapter position for the preloader.
        return Collections.singletonList(items.get(position));
    }

    @Override
    public RequestBuilder<Drawable> getPreloadRequestBuilder(MediaStoreData item) {
        MediaStoreSignature signature = new MediaStoreSignature(item.mimeType, item.dateModified, item.orientation);
        return glide.clone().signature(signature).load(item.uri);
    }

    @Nullable
    @Override
    public int[] getPreloadSize(MediaStoreData data, int index, int page) {
        return previewSize;
    }
}
