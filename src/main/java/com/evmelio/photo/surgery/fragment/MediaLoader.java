/*
 * Loads every image in the external MediaStore as MediaStoreData on a background thread and hands
 * the list, newest taken first, to the loader's callbacks. Starting the loader registers one
 * content observer on the image and video tables. A change there forces a new load while the
 * loader is started, or is recorded for the next start. Results are dropped once the loader is
 * reset or stopped, and reset or abandon unregisters the observer.
 */
package com.evmelio.photo.surgery.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaLoader extends AsyncTaskLoader<List<MediaStoreData>> {
    /**
     * Columns read for each row; queryMediaStore looks each one up by name.
     */
    private static final String[] PROJECTION = {
            ImageColumns._ID,
            ImageColumns.DATE_TAKEN,
            ImageColumns.DATE_MODIFIED,
            ImageColumns.MIME_TYPE,
            ImageColumns.BUCKET_DISPLAY_NAME,
            ImageColumns.ORIENTATION,
    };
    private List<MediaStoreData> cachedItems;
    private boolean observing = false;
    /**
     * ForceLoadContentObserver calls onContentChanged, which forces a load while started and
     * otherwise marks the content as changed for takeContentChanged.
     */
    private final Loader<List<MediaStoreData>>.ForceLoadContentObserver observer =
            new ForceLoadContentObserver();

    @Override
    public void deliverResult(List<MediaStoreData> items) {
        deliverItems(items);
    }

    @Override
    public List<MediaStoreData> loadInBackground() {
        return querySortedImages();
    }

    public MediaLoader(Context context) {
        super(context);
    }

    public void deliverItems(List<MediaStoreData> items) {
        // A load that finishes after stop or reset has its result discarded.
        if (isReset() || !isStarted()) {
            return;
        }
        super.deliverResult(items);
    }

    @Override
    protected void onStartLoading() {
        if (cachedItems != null) {
            deliverItems(cachedItems);
        }

        // Loads when a change was recorded while stopped, or when no cached list is held.
        if (takeContentChanged() || cachedItems == null) {
            forceLoad();
        }

        // Guarded by observing, so repeated starts register only once.
        registerObservers();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any background load still running.
        onStopLoading();
        cachedItems = null;
        unregisterObservers();
    }

    @Override
    protected void onAbandon() {
        super.onAbandon();
        unregisterObservers();
    }

    public List<MediaStoreData> querySortedImages() {
        List<MediaStoreData> images = queryImages();

        // The query already orders rows by modification date, newest first. Collections.sort is
        // stable, so images with equal dates taken keep that order.
        Collections.sort(images, new Comparator<MediaStoreData>() {
            @Override
            public int compare(MediaStoreData a, MediaStoreData b) {
                return compareByDateDesc(a, b);
            }

            public int compareByDateDesc(MediaStoreData a, MediaStoreData b) {
                // Comparing b to a sorts descending. With a taken at 100 and b at 300, 300
                // compared to 100 is positive, so b comes first.
                return Long.valueOf(b.dateTaken).compareTo(a.dateTaken);
            }
        });
        return images;
    }

    private List<MediaStoreData> queryImages() {
        return queryMediaStore(Images.Media.EXTERNAL_CONTENT_URI,
                PROJECTION, ImageColumns.DATE_MODIFIED, ImageColumns._ID,
                ImageColumns.DATE_TAKEN, ImageColumns.DATE_MODIFIED,
                ImageColumns.MIME_TYPE, ImageColumns.BUCKET_DISPLAY_NAME, ImageColumns.ORIENTATION,
                MediaStoreData.MediaType.IMAGE);
    }

    private List<MediaStoreData> queryMediaStore(Uri uri, String[] projection, String descSortKey,
                                                 String idColumn, String dateColumn, String modifiedColumn,
                                                 String mimeTypeColumn, String bucketNameColumn, String orientationColumn,
                                                 MediaStoreData.MediaType type) {
        List<MediaStoreData> result = new ArrayList<>();
        ContentResolver contentResolver = getContext().getContentResolver();
        // No selection is given, so every row of the table is returned.
        Cursor cursor = contentResolver.query(uri, projection, null, null,
                descSortKey + " DESC");
        // A null cursor gives an empty list rather than an error.
        if (cursor == null) {
            return result;
        }
        try {
            // A missing id, date, modified or orientation column throws IllegalArgumentException;
            // mime type and bucket name use getColumnIndex instead.
            int idColumnIndex = cursor.getColumnIndexOrThrow(idColumn);
            int dateColumnIndex = cursor.getColumnIndexOrThrow(dateColumn);
            int modifiedColumnIndex = cursor.getColumnIndexOrThrow(modifiedColumn);
            int mimeTypeColumnIndex = cursor.getColumnIndex(mimeTypeColumn);
            int bucketNameColumnIndex = cursor.getColumnIndex(bucketNameColumn);
            int orientationColumnIndex = cursor.getColumnIndexOrThrow(orientationColumn);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idColumnIndex);
                long dateTaken = cursor.getLong(dateColumnIndex);
                String mimeType = cursor.getString(mimeTypeColumnIndex);
                String bucketName = cursor.getString(bucketNameColumnIndex);
                long dateModified = cursor.getLong(modifiedColumnIndex);
                int orientation = cursor.getInt(orientationColumnIndex);
                // For id 42 this appends "/42" to the table URI, giving that item's content URI.
                Uri itemUri = Uri.withAppendedPath(uri, Long.toString(id));

                MediaStoreData data = new MediaStoreData(id, itemUri,
                        bucketName, mimeType, dateTaken, dateModified, orientation, type);

                result.add(data);
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            cursor.close();
        }
        return result;
    }

    private void registerObservers() {
        if (!observing) {
            ContentResolver resolver = getContext().getContentResolver();
            // Passing false means changes to descendant URIs of these tables are not watched.
            resolver.registerContentObserver(Images.Media.EXTERNAL_CONTENT_URI, false, observer);
            resolver.registerContentObserver(Video.Media.EXTERNAL_CONTENT_URI, false, observer);
            observing = true;
        }
    }

    private void unregisterObservers() {
        if (observing) {
            observing = false;
            ContentResolver resolver = getContext().getContentResolver();
            resolver.unregisterContentObserver(observer);
        }
    }
}
