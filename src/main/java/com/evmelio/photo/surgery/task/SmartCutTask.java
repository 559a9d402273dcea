/*
 * Runs the native smart cut of a source bitmap on a worker thread. The output is a new bitmap the
 * size of the source, and cacheBase is passed through to
 * AppData.imageProcessor.backgroundSmartCut.
 */
package com.evmelio.photo.surgery.task;

import android.app.Activity;
import android.graphics.Bitmap;

import com.evmelio.photo.surgery.guide.AppData;

public class SmartCutTask extends ActivityTask<Integer, Void, Bitmap> {
    Bitmap source = null;
    String cacheBase = null;

    @Override
    protected Bitmap doInBackground(Integer... params) {
        return smartCut(params);
    }

    public SmartCutTask(Activity activity, Bitmap source, String cacheBase) {
        super(activity);

        this.source = source;
        this.cacheBase = cacheBase;
    }

    protected Bitmap smartCut(Integer... params) {
        Bitmap result = null;

        // A null source gives a null result and skips the processor.
        if (source == null) {
            return null;
        }

        // RGB_565 has no alpha channel, so the output holds colour only.
        result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.RGB_565);
        AppData.init();
        AppData.imageProcessor.backgroundSmartCut(source, result, cacheBase, 0);

        return result;
    }
}
