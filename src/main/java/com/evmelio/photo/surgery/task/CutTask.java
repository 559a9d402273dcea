package com.evmelio.photo.surgery.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.evmelio.photo.surgery.drawing.BackgroundParams;
import com.evmelio.photo.surgery.guide.AppData;

/**
 * Applies the strokes to the mask in place, writes the mask patch they change to undoPath and
 * records its bounds on the target.
 */
public class CutTask extends ActivityTask<Integer, Void, CutTask.CutResult> {
    static final String TAG = AppData.getTag(CutTask.class);

    public BackgroundParams target;
    public Bitmap mask;
    public Bitmap strokes;
    public String cacheBase;
    public String undoPath;

    public static class CutResult {
        public BackgroundParams target;
        public Bitmap preview;
        public CutResult(BackgroundParams target, Bitmap preview) {
            this.target = target;
            this.preview = preview;
        }
    }

    @Override
    protected CutResult doInBackground(Integer... params) {
        return cutImage(params);
    }

    public CutTask(Activity activity, BackgroundParams target, Bitmap mask, Bitmap strokes, String cacheBase, String undoPath) {
        super(activity);

        this.target = target;
        this.mask = mask;
        this.strokes = strokes;
        this.cacheBase = cacheBase;
        this.undoPath = undoPath;
    }

    protected CutResult cutImage(Integer... params) {
        CutResult result = null;
        // With a null mask or strokes bitmap the engine is not called and the listener receives null.
        if (mask != null && strokes != null) {
            long start = System.currentTimeMillis();
            AppData.init();
            Log.d(TAG, "AsyncBackground cutAuto ========== start");
            int[] rectArr = null;
            // Only the auto cut uses cacheBase; both paths pass the target's mode value.
            if (target.isAuto) {
                rectArr = AppData.imageProcessor.cutAuto(mask, strokes, cacheBase, undoPath, target.mode.getValue());
            }
            else {
                rectArr = AppData.imageProcessor.cutManual(mask, strokes, undoPath, target.mode.getValue());
            }
            long end = System.currentTimeMillis();
            Log.d(TAG, "AsyncBackground cutAuto ========== end time : " + (end - start));
            // The engine's array must hold at least four values, read as left, top, right, bottom
            // in Rect constructor order.
            Log.d(TAG, "rectArr : " + rectArr[0] + ", " + rectArr[1] + ", " + rectArr[2] + ", " + rectArr[3]);
            // The target is changed in place and is the same object the result carries; the
            // preview is the mask bitmap itself, not a copy.
            target.undoPath = undoPath;
            target.bounds = new Rect(rectArr[0], rectArr[1], rectArr[2], rectArr[3]);
            result = new CutResult(target, mask);
        }

        return result;
    }
}
