/*
 * Renders a border around a masked subject on a background thread. The result is a new ARGB_8888
 * bitmap the size of the source. The style and intensity are mapped to three integer parameters
 * for AppData.imageProcessor.borderProcess, which writes into that bitmap. The rendering time is
 * logged, and the bitmap goes to the listener through ActivityTask.
 */
package com.evmelio.photo.surgery.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.evmelio.photo.surgery.guide.AppData;

public class BorderTask extends ActivityTask<Integer, Void, Bitmap> {
    static final String TAG = BorderTask.class.getSimpleName();

    Bitmap sourceBitmap = null;
    Bitmap maskBitmap = null;

    int style = 0;
    int intensity = 0;
    int extraValue = 0;
    int strength = 0;

    public BorderTask(Activity activity, Bitmap sourceBitmap, Bitmap maskBitmap, int style, int intensity, int extraValue, int strength) {
        super(activity);

        this.sourceBitmap = sourceBitmap;
        this.maskBitmap = maskBitmap;
        this.style = style;
        this.intensity = intensity;
        this.extraValue = extraValue;
        this.strength = strength;
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        return renderBorder(params);
    }

    protected Bitmap renderBorder(Integer... params) {
        // The output must match the source's dimensions, since borderProcess reads the source and
        // mask and writes this bitmap.
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        int intense = 0;
        int extra_b = 0;
        int extra_s = 0;

        // Each parameter stays 0 unless a case sets it. So a style outside 0 to 2, or an intensity
        // of 0, negative or above 5 for styles 0 and 1, passes zeros.
        switch (style) {
            case 0:
                if (intensity > 0) {
                    switch (intensity) {
                        // For styles 0 and 1, intensities 1 to 5 each pick a fixed pair from a
                        // table. For example, style 1 at intensity 4 gives intense 21 and extra_b
                        // 3.
                        case 1:
                            intense = 5;
                            extra_b = -5;
                            break;
                        case 2:
                            intense = 5;
                            extra_b = -3;
                            break;
                        case 3:
                            intense = 5;
                            extra_b = 3;
                            break;
                        case 4:
                            intense = 11;
                            extra_b = 7;
                            break;
                        case 5:
                            intense = 17;
                            extra_b = 11;
                            break;
                    }
                }
                break;
            case 1:
                if (intensity > 0) {
                    switch (intensity) {
                        case 1:
                            intense = 9;
                            extra_b = -7;
                            break;
                        case 2:
                            intense = 13;
                            extra_b = -5;
                            break;
                        case 3:
                            intense = 15;
                            extra_b = -3;
                            break;
                        case 4:
                            intense = 21;
                            extra_b = 3;
                            break;
                        case 5:
                            intense = 31;
                            extra_b = 5;
                            break;
                    }
                }
                break;
            case 2:
                if (intensity > 0) {
                    // Only style 2 computes intense and sets extra_s; extra_b stays 0. For
                    // example, intensity 3 gives 3 * 12 + 1 = 37.
                    intense = (intensity * 12) + 1;
                    extra_s = 5;
                }
                break;
        }

        long renderStart = System.currentTimeMillis();

        // The processor is initialised before use, and the call sits inside the timed span.
        AppData.init();
        AppData.imageProcessor.borderProcess(sourceBitmap, maskBitmap, resultBitmap, style, intense, extra_b, extra_s);

        long renderEnd = System.currentTimeMillis();
        Log.d(TAG, "=========> doinBackground intense : " + intense + ", extra_b : " + extra_b + ", time : " + (renderEnd - renderStart));

        return resultBitmap;
    }
}
