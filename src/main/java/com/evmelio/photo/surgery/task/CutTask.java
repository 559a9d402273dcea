package com.evmelio.photo.surgery.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.evmelio.photo.surgery.drawing.BackgroundParams;
import com.evmelio.photo.surgery.guide.AppData;

/**
 * Cuts the masked area out of the source, writes it to outputPath and records its bounds on the
 * target.
 */
public class CutTask extends ActivityTask<Integer, Void, CutTask.CutResult> {
    static final String TAG = AppData.getTag(CutTask.class);

    public BackgroundParams target;
    public Bitmap sourceBitmap;
    public Bitmap maskBitmap;
    public String cutHint;
    public String outputPath;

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

    public CutTask(Activity activity, BackgroundParams target, Bitmap sourceBitmap, Bitmap maskBitmap, String cutHint, String outputPath) {
        super(activity);

        this.target = target;
        this.sourceBitmap = sourceBitmap;
        this.maskBitmap = maskBitmap;
        this.cutHint = cutHint;
        this.outputPath = outputPath;
    }

    protected CutResult cutImage(Integer... params) {
        CutResult result = null;
        // With a null source or mask the engine is not called and the listener receives null.
        if (sourceBitmap != null && maskBitmap != null) {
            long start = System.currentTimeMillis();
            AppData.init();
            Log.d(TAG, "AsyncBackground cutAuto ========== start");
            int[] rectArr = null;
            // Only the auto cut uses cutHint; both paths pass the target's mode value.
            if (target.isAuto) {
                rectArr = AppData.imageProcessor.cutAuto(sourceBitmap, maskBitmap, cutHint, outputPath, target.mode.getValue());
            }
            else {
                rectArr = AppData.imageProcessor.cutManual(sourceBitmap, maskBitmap, outputPath, target.mode.getValue());
            }
            long end = System.currentTimeMillis();
            Log.d(TAG, "AsyncBackground cutAuto ========== end time : " + (end - start));
            // The engine's array must hold at least four values, read as left, top, right, bottom
            // in Rect constructor order.
            Log.d(TAG, "rectArr : " + rectArr[0] + ", " + rectArr[1] + ", " + rectArr[2] + ", " + rectArr[3]);
            // The target is changed in place and is the same object the result carries; the
            // preview is the source bitmap itself, not a copy.
            target.undoPath = outputPath;
            target.bounds = new Rect(rectArr[0], rectArr[1], rectArr[2], rectArr[3]);
            result = new CutResult(target, sourceBitmap);
        }

        return result;
    }
}
