/*
 * Lists the background effects offered in the picker and draws the image-based ones onto a bitmap.
 * populateEffects fills an ItemListAdapter with one row per effect, keyed by the TYPE_ constants,
 * in display order. drawOverlay, drawConfetti and drawFramedOverlay each copy the input bitmap
 * onto the output through a Canvas and then paint a decoded drawable over it. The drawable is
 * either stretched to cover the whole image, scattered as tinted random shapes, or scaled around a
 * frame rectangle. Each decodes its overlay anew and recycles it before returning, and the output
 * bitmap must be mutable for the Canvas to draw into it.
 */
package com.evmelio.photo.surgery.drawing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.fitness.model.shaper.body.camera.R;
import com.evmelio.photo.surgery.adapter.ItemListAdapter;

import java.util.Random;

public class EffectHelper {
    public static final int TYPE_BLUR = 1;
    public static final int TYPE_BLUR_MORE = 9;
    public static final int TYPE_BUTTERFLY = 5;
    public static final int TYPE_GRAY = 2;
    public static final int TYPE_HEART = 4;
    public static final int TYPE_LIGHT = 3;
    public static final int TYPE_MOSAIC = 8;
    public static final int TYPE_ORIGINAL = 0;
    public static final int TYPE_RAINBOW = 10;
    public static final int TYPE_SEPIA = 7;
    public static final int TYPE_STAR = 6;
    static final String TAG = EffectHelper.class.getSimpleName();

    public static void populateEffects(Context context, ItemListAdapter list) {
        if (list != null) {
            // Item ids are the TYPE_ constants, so a selected row's itemId identifies its effect
            // directly. Note that the display order differs from the numbering.
            list.addItem(0, R.drawable.icon40_bg_original, "", context.getResources().getString(R.string.fns_original));
            list.addItem(1, R.drawable.icon40_bg_blur, "", context.getResources().getString(R.string.bgp_blur));
            list.addItem(2, R.drawable.icon40_bg_gray, "", context.getResources().getString(R.string.bgp_gray));
            list.addItem(3, R.drawable.icon40_bg_light, "", context.getResources().getString(R.string.bgp_light));
            list.addItem(7, R.drawable.icon40_bg_sepia, "", context.getResources().getString(R.string.bgp_sepia));
            list.addItem(8, R.drawable.icon40_bg_mosaic, "", context.getResources().getString(R.string.bgp_mosaic));
            list.addItem(4, R.drawable.icon40_bg_heart, "", context.getResources().getString(R.string.bgp_heart));
            list.addItem(5, R.drawable.icon40_bg_butterfly, "", context.getResources().getString(R.string.bgp_butterfly));
            list.addItem(6, R.drawable.icon40_bg_star, "", context.getResources().getString(R.string.bgp_star));
            list.addItem(9, R.drawable.icon40_bg_blurmore, "", context.getResources().getString(R.string.bgp_blurmore));
            list.addItem(10, R.drawable.icon40_bg_rainbow, "", context.getResources().getString(R.string.bgp_rainbow));
        }
    }

    public static boolean isIntensityAdjustable(int type) {
        // Original, gray and sepia have no strength setting; every other type, including unknown
        // values, reports true.
        switch (type) {
            case TYPE_ORIGINAL:
            case TYPE_GRAY:
            case TYPE_SEPIA:
                return false;
            default:
                return true;
        }
    }

    public static void drawOverlay(Resources res, Bitmap inputBitmap, Bitmap outBitmap, int overlayRes, int alpha, Rect frameSize) {
        Bitmap image = BitmapFactory.decodeResource(res, overlayRes);
        Matrix frameMatrix = new Matrix();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // Centre the overlay on the input, then stretch it to cover the whole bitmap
        frameMatrix.postTranslate((inputBitmap.getWidth() / 2.0f) - (image.getWidth() / 2.0f), (inputBitmap.getHeight() / 2.0f) - (image.getHeight() / 2.0f));
        // Example: for an input of 1000x800 and an overlay of 500x400, the overlay is translated
        // to (250,200) and then scaled by 2 about (500,400). Its corners then land on (0,0) and
        // (1000,800).
        frameMatrix.postScale(((float) inputBitmap.getWidth()) / image.getWidth(), ((float) inputBitmap.getHeight()) / image.getHeight(), inputBitmap.getWidth() / 2.0f, inputBitmap.getHeight() / 2.0f);
        // Paint alpha runs from 0 to 255 and applies to the whole overlay.
        paint.setAlpha(alpha);
        Canvas canvas = new Canvas(outBitmap);
        // A null paint copies the input unchanged at the origin.
        canvas.drawBitmap(inputBitmap, 0.0f, 0.0f, null);
        canvas.drawBitmap(image, frameMatrix, paint);
        image.recycle();
    }

    public static void drawConfetti(Resources res, Bitmap inputBitmap, Bitmap outBitmap, int overlayRes, int intensity, Rect frameSize) {
        Bitmap image = BitmapFactory.decodeResource(res, overlayRes);
        Matrix frameMatrix = new Matrix();
        // Example: intensity 3 draws 60 shapes, and an intensity of 0 or less draws none.
        int shapeCount = intensity * 20;
        Canvas canvas = new Canvas(outBitmap);
        canvas.drawBitmap(inputBitmap, 0.0f, 0.0f, null);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        Random rand = new Random();
        // Makes each shape's longer side 9% of the image's longer side. For example, an image of
        // 1000x800 and a shape of 200x100 give 0.09 * 1000 / 200 = 0.45.
        float baseScale = (0.09f * Math.max(inputBitmap.getWidth(), inputBitmap.getHeight())) / Math.max(image.getWidth(), image.getHeight());
        String[] colorStrings = new String[]{"#ffb6b6", "#fffcb6", "#ff7979", "#fd79ff", "#ffeeac", "#ff5432"};
        // Scatter tinted, randomly scaled and rotated copies of the shape over the image
        for (int i = 0; i < shapeCount; i++) {
            // x falls between minus the shape width and the image width minus 1, so shapes can
            // hang off the left edge or start near the right edge; y works the same way
            // vertically.
            int x = rand.nextInt(inputBitmap.getWidth() + image.getWidth()) - image.getWidth();
            int y = rand.nextInt(inputBitmap.getHeight() + image.getHeight()) - image.getHeight();
            // scale lies between baseScale and 2.6 times baseScale.
            float scale = baseScale + ((rand.nextFloat() * 1.6f) * baseScale);
            int color = Color.parseColor(colorStrings[rand.nextInt(colorStrings.length)]);
            frameMatrix.reset();
            frameMatrix.postTranslate(x, y);
            // Scaling and rotating about the shape's own centre at its translated spot keeps it
            // where it was placed instead of drifting toward the origin.
            frameMatrix.postScale(scale, scale, (image.getWidth() / 2) + x, (image.getHeight() / 2) + y);
            frameMatrix.postRotate(rand.nextInt(360), (image.getWidth() / 2) + x, (image.getHeight() / 2) + y);
            // The multiply colour tints the shape, and the add value 1 raises only the blue
            // channel by 1.
            paint.setColorFilter(new LightingColorFilter(color, 1));
            // Each shape gets an alpha from 70 to 159.
            paint.setAlpha(rand.nextInt(90) + 70);
            canvas.drawBitmap(image, frameMatrix, paint);
            Log.d(TAG, "Draw : " + x + ", " + y + ", scale : " + scale);
        }
        image.recycle();
    }

    public static void drawFramedOverlay(Resources res, Bitmap inputBitmap, Bitmap outBitmap, int overlayRes, int intensity, Rect frameSize) {
        Bitmap image = BitmapFactory.decodeResource(res, overlayRes);
        Matrix frameMatrix = new Matrix();
        // frameSize.right and frameSize.bottom are used here as width and height. The centre is
        // left + right/2, top + bottom/2, and the radius is the larger of the two.
        float radius = Math.max(frameSize.right, frameSize.bottom);
        float x = frameSize.left + (frameSize.right / 2);
        float y = frameSize.top + (frameSize.bottom / 2);
        // Makes the overlay 2.3 radii wide. For example, a radius of 400 and an overlay 460 wide
        // give 920 / 460 = 2.0.
        float scale = (2.3f * radius) / image.getWidth();
        // Example: intensity 5 gives 255, 3 gives 215 and 0 gives 155. Anything above 5 exceeds
        // 255 and is capped below.
        int alphaValue = 255 - ((5 - intensity) * 20);
        frameMatrix.postTranslate(x - (image.getWidth() / 2), y - (image.getHeight() / 2));
        frameMatrix.postScale(scale, scale, x, y);
        Canvas canvas = new Canvas(outBitmap);
        canvas.drawBitmap(inputBitmap, 0.0f, 0.0f, null);
        // The matrix is concatenated only after the input is drawn, so only the overlay is
        // transformed.
        canvas.concat(frameMatrix);
        if (alphaValue > 255) {
            alphaValue = 255;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setAlpha(alphaValue);
        canvas.drawBitmap(image, 0.0f, 0.0f, paint);
        image.recycle();
    }
}
