/*
 * Runs the photo-editing background tasks under Robolectric on small made-up bitmaps and checks
 * single pixels of what they return. Every picture, mask and stroke image is built by image(),
 * which fills a bitmap and draws one rectangle on it. Cut tests first write the background cache
 * with cache(), because CutTask and SmartCutTask are handed the same cacheBase prefix and read
 * those files. runCut starts a CutTask, waits for it, then drains the main looper so the
 * listener's result arrives before it is read. The other tasks are called through their
 * synchronous methods, so they need no looper.
 */
package com.evmelio.photo.surgery.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Looper;

import com.evmelio.photo.surgery.drawing.BackgroundParams;
import com.evmelio.photo.surgery.drawing.StrokePath;
import com.evmelio.photo.surgery.guide.AppData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EngineTasksTest {
    /**
     * A fresh root per test, so cache and undo files written by one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Activity activity;
    String cacheBase;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A path prefix, not a folder: the tasks append suffixes to it, so files land as
        // bg_cache_cm.jpg or bg_cache0.png inside the temporary root.
        cacheBase = new File(tmp.getRoot(), "bg_cache").getPath();
    }

    /**
     * An empty Rect draws nothing, so image(w, h, c, new Rect(), 0, config) is a plain fill;
     * Rect's right and bottom edges are exclusive, so Rect(10, 5, 30, 25) paints x 10..29 and y
     * 5..24.
     */
    static Bitmap image(int w, int h, int color, Rect r, int rColor, Bitmap.Config config) {
        Bitmap b = Bitmap.createBitmap(w, h, config);
        b.eraseColor(color);
        new Canvas(b).drawRect(r, paint(rColor));
        return b;
    }

    static boolean white(Bitmap b, int x, int y) {
        return b.getPixel(x, y) == Color.WHITE;
    }

    void cache(Bitmap picture) {
        // A result of 1 is what a successful cacheBackground returns here, and it must leave all
        // three suffixed files that later cuts read through cacheBase.
        assertEquals(Integer.valueOf(1), new CacheTask(activity, cacheBase).cacheBackground(picture));
        for (String s : new String[]{"_cm.jpg", "_cb.jpg", "_cmb.jpg"}) {
            assertTrue(s, new File(cacheBase + s).exists());
        }
    }

    CutTask.CutResult runCut(BackgroundParams params, Bitmap mask, Bitmap strokes) throws Exception {
        final CutTask.CutResult[] got = new CutTask.CutResult[1];
        // The undo file name is cacheBase plus cacheIndex plus ".png"; with the default index 0
        // that is cacheBase + "0.png", which the lasso test finds again in undoPath.
        CutTask task = new CutTask(activity, params, mask, strokes, cacheBase, cacheBase + params.cacheIndex + ".png");
        task.setListener(new ResultListener<CutTask.CutResult>() {
            @Override
            public void onResult(CutTask.CutResult result) {
                got[0] = result;
            }
        });
        task.execute(0);
        // get() only waits for the background work; the listener is posted to the main looper, so
        // without idle() got[0] would still be null.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(got[0]);
        return got[0];
    }

    @Test
    public void lassoAddAndSubtractEditTheMaskAndUndoPutsItBack() throws Exception {
        // The mask starts all black; the white rectangle in the stroke image is the lasso region
        // added to it.
        Bitmap mask = image(60, 40, Color.BLACK, new Rect(), 0, Bitmap.Config.RGB_565);
        BackgroundParams add = new BackgroundParams();
        CutTask.CutResult r = runCut(add, mask, image(60, 40, Color.BLACK, new Rect(10, 5, 30, 25), Color.WHITE, Bitmap.Config.RGB_565));
        Bitmap m = r.preview;
        // Both corners 10,5 and 29,24 are inside the half-open rectangle, and column 30 and row 25
        // are just outside it.
        assertTrue(white(m, 10, 5) && white(m, 29, 24) && white(m, 20, 15));
        assertTrue(!white(m, 9, 15) && !white(m, 30, 15) && !white(m, 20, 25));
        assertTrue(r.target.bounds.contains(new Rect(10, 5, 30, 25)));
        assertEquals(add.undoPath, cacheBase + "0.png");

        BackgroundParams sub = new BackgroundParams();
        sub.cacheIndex = 1;
        // An eraser stroke item turns the second cut into a subtraction: the red region x >= 20 is
        // cleared from m, the same bitmap the first cut returned, so m is edited in place.
        sub.pathItem = new StrokePath(new Path(), StrokePath.TYPE_ERASER, 2, 5f);
        runCut(sub, m, image(60, 40, Color.BLACK, new Rect(20, 0, 60, 40), Color.RED, Bitmap.Config.RGB_565));
        assertTrue(white(m, 15, 15) && !white(m, 25, 15));

        // Each undo restores the bounds saved by its cut from its own undo file, so the steps are
        // applied in reverse: undoing the eraser brings back 25,15, and undoing the add leaves m
        // black, checked on a 3-pixel grid.
        AppData.imageProcessor.backgroundUndo(m, sub.undoPath, sub.bounds.left, sub.bounds.top, sub.bounds.right, sub.bounds.bottom);
        assertTrue(white(m, 25, 15) && !white(m, 40, 15));
        AppData.imageProcessor.backgroundUndo(m, add.undoPath, add.bounds.left, add.bounds.top, add.bounds.right, add.bounds.bottom);
        for (int x = 0; x < 60; x += 3) {
            for (int y = 0; y < 40; y += 3) {
                assertEquals(Color.BLACK, m.getPixel(x, y));
            }
        }
    }

    @Test
    public void aResultForAFinishedActivityIsDropped() throws Exception {
        final boolean[] got = new boolean[1];
        CacheTask task = new CacheTask(activity, cacheBase);
        task.setListener(new ResultListener<Integer>() {
            @Override
            public void onResult(Integer result) {
                got[0] = true;
            }
        });
        // The activity is finished before the task runs; the task still completes, but the
        // listener must never be called.
        activity.finish();
        task.execute(image(40, 40, Color.BLUE, new Rect(), 0, Bitmap.Config.ARGB_8888));
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(got[0]);
    }

    @Test
    public void autoCutSnapsTheLassoToTheColourEdgeAndManualDoesNot() throws Exception {
        // Red covers x < 40 and blue the rest, while the lasso below reaches x = 41, two pixels
        // past the colour edge: with auto on, column 41 stays black, and with it off, the lasso is
        // kept as drawn.
        Bitmap picture = image(80, 40, Color.BLUE, new Rect(0, 0, 40, 40), Color.RED, Bitmap.Config.ARGB_8888);
        cache(picture);
        Bitmap strokes = image(80, 40, Color.BLACK, new Rect(0, 0, 42, 40), Color.WHITE, Bitmap.Config.RGB_565);
        for (boolean auto : new boolean[]{true, false}) {
            BackgroundParams p = new BackgroundParams();
            p.isAuto = auto;
            Bitmap m = runCut(p, image(80, 40, Color.BLACK, new Rect(), 0, Bitmap.Config.RGB_565), strokes).preview;
            assertTrue(white(m, 5, 20) && white(m, 38, 20) && !white(m, 60, 20));
            assertEquals(!auto, white(m, 41, 20));
        }
    }

    @Test
    public void smartCutGrowsTheSeedsToTheObjectEdge() {
        // A pale background with a dark square over 20..59; the white seed sits inside the square,
        // and the cut must spread from it to the square's edges but not beyond.
        Bitmap picture = image(80, 80, Color.rgb(230, 230, 200), new Rect(20, 20, 60, 60), Color.rgb(40, 60, 90), Bitmap.Config.ARGB_8888);
        cache(picture);
        Bitmap strokes = image(80, 80, Color.BLACK, new Rect(35, 35, 45, 45), Color.rgb(250, 250, 250), Bitmap.Config.RGB_565);
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) {
                // The second pass adds a mid-grey stripe at y 70..73 under the square, and every
                // check below must still hold.
                new Canvas(strokes).drawRect(5, 70, 75, 74, paint(Color.rgb(120, 120, 120)));
            }
            Bitmap m = new SmartCutTask(activity, strokes, cacheBase).smartCut(0);
            assertTrue(white(m, 25, 25) && white(m, 54, 54) && white(m, 40, 23));
            assertTrue(!white(m, 15, 15) && !white(m, 65, 40) && !white(m, 40, 77));
        }
        // Strokes with no seed at all give a mask with no white at the centre.
        Bitmap none = new SmartCutTask(activity, image(80, 80, Color.BLACK, new Rect(), 0, Bitmap.Config.RGB_565), cacheBase).smartCut(0);
        assertTrue(!white(none, 40, 40));
    }

    static Paint paint(int color) {
        Paint p = new Paint();
        p.setColor(color);
        return p;
    }

    Bitmap effect(Bitmap src, int effect, int intensity) {
        // Every effect run gets the same Rect(10, 5, 20, 10) and intensity as given, so only the
        // effect number changes between checks.
        return new EffectTask(activity, src, effect, intensity, new Rect(10, 5, 20, 10)).applyEffect(0);
    }

    @Test
    public void backgroundEffectsDoWhatTheirNamesSay() {
        // The left half (x < 20) is red, with green 0, and the right half is white, with green
        // 255. Effect 0 must leave the red pixel next to that edge as it was.
        Bitmap src = image(40, 20, Color.WHITE, new Rect(0, 0, 20, 20), Color.RED, Bitmap.Config.ARGB_8888);
        assertEquals(src.getPixel(19, 10), effect(src, 0, 3).getPixel(19, 10));

        Bitmap blur = effect(src, 1, 1), more = effect(src, 9, 1);
        // A green step smaller than 128 but above 0 across x 19..20 means the hard edge was
        // softened without being erased; effect 9 must carry more green further in, to x = 12.
        int edge = Color.green(blur.getPixel(20, 10)) - Color.green(blur.getPixel(19, 10));
        assertTrue(edge > 0 && edge < 128);
        assertTrue(Color.green(more.getPixel(12, 10)) > Color.green(blur.getPixel(12, 10)));

        // Effect 2 turns red into a grey: equal, non-zero channels.
        int g = effect(src, 2, 3).getPixel(5, 10);
        assertTrue(Color.red(g) == Color.green(g) && Color.green(g) == Color.blue(g) && Color.red(g) > 0);

        // Effect 7 turns red into a warm tone, with red above green above blue and blue above 0.
        int s = effect(src, 7, 3).getPixel(5, 10);
        assertTrue(Color.red(s) > Color.green(s) && Color.green(s) > Color.blue(s) && Color.blue(s) > 0);

        // Effect 8 must give the same colour at 15,3 and 29,14 and change the source colour at
        // 15,3.
        Bitmap mosaic = effect(src, 8, 1);
        assertEquals(mosaic.getPixel(15, 3), mosaic.getPixel(29, 14));
        assertNotEquals(mosaic.getPixel(15, 3), src.getPixel(15, 3));

        // Effect 3 must alter even the plain white pixel at 30,10.
        Bitmap light = effect(src, 3, 3);
        assertNotEquals(src.getPixel(30, 10), light.getPixel(30, 10));
    }

    @Test
    public void borderStylesGrowFeatherAndOutlineTheCutOut() {
        Bitmap src = image(40, 40, Color.GREEN, new Rect(), 0, Bitmap.Config.ARGB_8888);
        // The mask is an opaque white square over 10..29 on a transparent field; the source is
        // plain green, so any colour other than green comes from the border.
        Bitmap mask = image(40, 40, Color.TRANSPARENT, new Rect(10, 10, 30, 30), Color.WHITE, Bitmap.Config.ARGB_8888);

        Bitmap normal = new BorderTask(activity, src, mask, 0, 3, 1, 1).renderBorder(0);
        assertEquals(Color.GREEN, normal.getPixel(20, 20));
        // Style 0 keeps the centre green and grows the cut-out a little: x = 31, just outside the
        // mask, is mostly opaque, while x = 36 is clear.
        assertTrue(Color.alpha(normal.getPixel(31, 20)) > 200 && Color.alpha(normal.getPixel(36, 20)) == 0);

        Bitmap soft = new BorderTask(activity, src, mask, 1, 3, 1, 1).renderBorder(0);
        int centre = Color.alpha(soft.getPixel(20, 20)), edge = Color.alpha(soft.getPixel(29, 20));
        // Style 1 feathers the edge: alpha falls from the centre to x = 29 but stays above 0
        // there, and is 0 by x = 35.
        assertTrue(centre > edge && edge > 0 && Color.alpha(soft.getPixel(35, 20)) == 0);

        Bitmap outline = new BorderTask(activity, src, mask, 2, 1, 1, 1).renderBorder(0);
        int o = outline.getPixel(6, 20);
        // Style 2 draws a light outline: x = 6, four pixels outside the mask, has high red, blue
        // and alpha, while x = 0 stays clear and the centre keeps the source green.
        assertTrue(Color.alpha(o) > 128 && Color.red(o) > 200 && Color.blue(o) > 200);
        assertEquals(0, Color.alpha(outline.getPixel(0, 20)));
        assertEquals(Color.GREEN, outline.getPixel(20, 20));
    }
}
