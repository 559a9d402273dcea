/*
 * Writes a bitmap to the cache path off the UI thread through BackgroundCacheHelper, and reports
 * through ActivityTask whether it did.
 */
package com.evmelio.photo.surgery.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.evmelio.photo.surgery.surface.BackgroundCacheHelper;

public class CacheTask extends ActivityTask<Bitmap, Void, Integer> {
    static final String TAG = CacheTask.class.getSimpleName();

    String cachePath = null;

    @Override
    protected Integer doInBackground(Bitmap... params) {
        return cacheBackground(params);
    }

    public CacheTask(Activity activity, String cachePath) {
        super(activity);
        this.cachePath = cachePath;
    }

    protected Integer cacheBackground(Bitmap... params) {
        Bitmap source = params[0];

        // The result is 0 when the first bitmap is null or recycled and nothing is written, and 1
        // once caching has run.
        int result = 0;
        if (source != null && !source.isRecycled()) {
            long startTime = System.currentTimeMillis();

            BackgroundCacheHelper.cacheBackground(source, cachePath);

            long endTime = System.currentTimeMillis();
            Log.d(TAG, "AsyncMakeBackgroundCache time : " + (endTime - startTime));

            result = 1;
        }

        return result;
    }
}
