/*
 * Applies one of several background effects to a copy-sized bitmap on a worker thread. Effects 3
 * to 6 and 10 overlay a drawable through EffectHelper using the activity's resources. The others
 * go to AppData.imageProcessor.backgroundProcess with a value derived from the intensity and the
 * centre of the region. A null result is handed to the listener when there is no usable source or
 * activity.
 */
package com.evmelio.photo.surgery.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.fitness.model.shaper.body.camera.R;
import com.evmelio.photo.surgery.drawing.EffectHelper;
import com.evmelio.photo.surgery.guide.AppData;

public class EffectTask extends ActivityTask<Integer, Void, Bitmap> {
    int effect = 0;
    int intensity = 0;
    Bitmap source = null;
    Rect region = null;

    @Override
    protected Bitmap doInBackground(Integer... params) {
        return applyEffect(params);
    }

    public EffectTask(Activity activity, Bitmap source, int effect, int intensity, Rect region) {
        super(activity);

        this.source = source;
        this.effect = effect;
        this.intensity = intensity;

        // The region is copied, so later changes to the caller's Rect do not reach the background
        // work.
        this.region = new Rect();
        this.region.set(region);
    }

    protected Bitmap applyEffect(Integer... params) {
        Bitmap resultBitmap = null;

        // A null, recycled source or a null activity gives a null result, and nothing is drawn.
        if (source == null || source.isRecycled() || this.activity == null) {
            return resultBitmap;
        }

        resultBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        int value = 0;

        // The region holds the cut's bounds as borderCheckBound gives them: right and bottom are a
        // width and a height, as in EffectHelper.drawFramedOverlay. Left 100 and width 300 give
        // centerX = 100 + 300 / 2 = 250; centerY is built the same way from top and height.
        int centerX = region.left + (region.right / 2);
        int centerY = region.top + (region.bottom / 2);

        AppData.init();
        switch (effect) {
            case 1:
                value = 1;
                // For example, intensity 2 gives 1 + 2 * 8 = 17.
                value += (intensity * 8);

                AppData.imageProcessor.backgroundProcess(source, resultBitmap, effect, value, 0, centerX, centerY);
                break;
            case 2:
                AppData.imageProcessor.backgroundProcess(source, resultBitmap, effect, intensity, 0, centerX, centerY);
                break;
            case 3:
                EffectHelper.drawFramedOverlay(this.activity.getResources(), source, resultBitmap, R.drawable.bge_light, intensity, region);
                break;
            case 4:
                EffectHelper.drawConfetti(this.activity.getResources(), source, resultBitmap, R.drawable.bgp_heart_icon, intensity, region);
                break;
            case 5:
                EffectHelper.drawConfetti(this.activity.getResources(), source, resultBitmap, R.drawable.bgp_bufferfly_icon, intensity, region);
                break;
            case 6:
                EffectHelper.drawConfetti(this.activity.getResources(), source, resultBitmap, R.drawable.bgp_star_icon, intensity, region);
                break;
            case 8:
                // For example, intensity 4 gives 60.
                value = intensity * 15;
                AppData.imageProcessor.backgroundProcess(source, resultBitmap, effect, value, 0, centerX, centerY);
                break;
            case 9:
                // Here the processor gets a fixed 31 in the intensity slot, and intensity + 1 in
                // the following argument, which every other case leaves at 0.
                value = intensity + 1;
                AppData.imageProcessor.backgroundProcess(source, resultBitmap, effect, 31, value, centerX, centerY);
                break;
            case 10:
                value = 80;
                value += (intensity * 30);
                // The value is clamped to 255. For example, intensity 6 gives 80 + 180 = 260,
                // which is cut to 255.
                value = value > 255 ? 255 : value;
                EffectHelper.drawOverlay(this.activity.getResources(), source, resultBitmap, R.drawable.bgp_rainbow, value, region);
                break;
            default:
                // Any other effect number, 7 included, passes the raw intensity on unchanged.
                AppData.imageProcessor.backgroundProcess(source, resultBitmap, effect, intensity, 0, centerX, centerY);
                break;
        }

        return resultBitmap;
    }
}
