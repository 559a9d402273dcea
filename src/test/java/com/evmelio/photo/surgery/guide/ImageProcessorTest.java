/*
 * Runs ImageProcessor on small synthetic bitmaps. The three areas are filter preview files,
 * colorEnhance modes, and the save, bounds and reload steps of a mask. ramp() builds a varied
 * source image; mean() and diff() compare images by their average colour.
 */
package com.evmelio.photo.surgery.guide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.velvitia.base.util.BitmapUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    ImageProcessor engine = new ImageProcessor();

    /**
     * Red rises from lo at x = 0 to hi at x = w - 1, and blue is 255 minus red. Green adds up to
     * 60 * y / h, wrapped at 256. With (32, 32, 40, 220), x = 31 gives red 220 and blue 35. w must
     * exceed 1 or the division fails.
     */
    static Bitmap ramp(int w, int h, int lo, int hi) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int v = lo + (hi - lo) * x / (w - 1);
                b.setPixel(x, y, Color.rgb(v, (v + 60 * y / h) % 256, 255 - v));
            }
        }
        return b;
    }

    /**
     * Integer mean per channel, reading index i as pixel (i % width, i / width).
     */
    static int[] mean(Bitmap b) {
        int[] m = new int[3];
        int n = b.getWidth() * b.getHeight();
        for (int i = 0; i < n; i++) {
            int c = b.getPixel(i % b.getWidth(), i / b.getWidth());
            m[0] += Color.red(c); m[1] += Color.green(c); m[2] += Color.blue(c);
        }
        return new int[]{m[0] / n, m[1] / n, m[2] / n};
    }

    /**
     * Sum of absolute channel differences.
     */
    static int diff(int[] a, int[] b) {
        return Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]) + Math.abs(a[2] - b[2]);
    }

    @Test
    public void filterPreviewsAreOneFilePerIdAndTheFiltersDiffer() {
        Bitmap square = ramp(32, 32, 40, 220);
        String prefix = new File(tmp.getRoot(), "preview").getPath();
        int[] ids = {1, 5, 8, 23, 19};
        engine.makeFilterPreview(square, prefix, ids);
        int[][] means = new int[ids.length][];
        for (int k = 0; k < ids.length; k++) {
            // Each preview is read back from prefix + id + ".jpg", the name makeFilterPreview must
            // use.
            Bitmap b = BitmapUtils.decodeFile(prefix + ids[k] + ".jpg", null);
            means[k] = mean(b);
        }
        // The preview for id 1 must stay within 6 of the source mean, while each pair of previews
        // must differ by more than 10.
        assertTrue(diff(means[0], mean(square)) < 6);
        for (int a = 0; a < ids.length; a++) {
            for (int b = a + 1; b < ids.length; b++) {
                assertTrue(ids[a] + " vs " + ids[b], diff(means[a], means[b]) > 10);
            }
        }
    }

    /**
     * Applies mode `which` to a uniform 4 by 4 gray and returns one pixel; the path and trailing
     * arguments are left empty or zero.
     */
    int enhanced(int which, int gray) {
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(gray, gray, gray));
        engine.colorEnhance(b, which, "", 0, 0);
        return b.getPixel(1, 1);
    }

    @Test
    public void colorEnhanceWarmsCoolsCurvesAndEqualises() {
        // Mode 1 must leave red above blue and mode 2 the reverse. Mode 11 must push 60 darker and
        // 200 lighter, and mode 3 must darken mid gray.
        assertTrue(Color.red(enhanced(1, 128)) > Color.blue(enhanced(1, 128)));
        assertTrue(Color.blue(enhanced(2, 128)) > Color.red(enhanced(2, 128)));
        assertTrue(Color.red(enhanced(11, 60)) < 60 && Color.red(enhanced(11, 200)) > 200);
        assertTrue(Color.red(enhanced(3, 128)) < 128);

        Bitmap flat = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        int[] rows = new int[128 * 128];
        for (int i = 0; i < rows.length; i++) {
            // Rows alternate in bands of four: row 56 (56 % 8 = 0) is 120 and row 60 (60 % 8 = 4)
            // is 128, a step of 8 that mode 10 must widen past 9.
            int v = (i / 128) % 8 < 4 ? 120 : 128;
            rows[i] = Color.rgb(v, v, v);
        }
        flat.setPixels(rows, 0, 128, 0, 0, 128, 128);
        engine.colorEnhance(flat, 10, "", 0, 0);
        int step = Color.red(flat.getPixel(5, 60)) - Color.red(flat.getPixel(5, 56));
        assertTrue("step " + step, step > 9 && Math.abs(Color.red(flat.getPixel(5, 56)) - 120) < 10);

        String skin = new File(tmp.getRoot(), "_tmpskin_base.jpg").getPath();
        Bitmap face = ramp(32, 32, 40, 220);
        // Mode 4 must write a file at the given path.
        engine.colorEnhance(face, 4, skin, 0, 0);
        assertTrue(new File(skin).exists());
    }

    @Test
    public void maskIsScaledToTheSourceSavedAndReloaded() {
        Bitmap small = Bitmap.createBitmap(20, 10, Bitmap.Config.RGB_565);
        small.eraseColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        // A white block from (5, 2) up to (10, 6) on black.
        new Canvas(small).drawRect(5, 2, 10, 6, white);
        Bitmap big = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        String path = new File(tmp.getRoot(), "bg_cache_mask.jpg").getPath();

        // Scaled 2x to 40 by 20, the block spans (10, 4) to (20, 12), and the returned left, top,
        // right and bottom must match it within one pixel.
        int[] b = engine.resizeMaskAndCheck(small, big, path, 40, 20);
        assertTrue(Math.abs(b[0] - 10) <= 1 && Math.abs(b[1] - 4) <= 1 && Math.abs(b[2] - 20) <= 1 && Math.abs(b[3] - 12) <= 1);
        assertEquals(Color.WHITE, big.getPixel(15, 8));
        assertEquals(0, big.getPixel(2, 2));
        // borderCheckBound reports the same box as left, top, width and height.
        assertArrayEquals(new int[]{b[0], b[1], b[2] - b[0], b[3] - b[1]}, engine.borderCheckBound(big));

        Bitmap back = Bitmap.createBitmap(20, 10, Bitmap.Config.RGB_565);
        // Reloaded at 20 by 10, (7, 4) lies inside the original block.
        engine.backgroundLoadMaskCache(back, path, 20, 10);
        assertEquals(Color.WHITE, back.getPixel(7, 4));
        assertEquals(Color.BLACK, back.getPixel(2, 8));

        small.eraseColor(Color.BLACK);
        // An all-black mask returns -1 first and an empty bound.
        assertEquals(-1, engine.resizeMaskAndCheck(small, big, path, 40, 20)[0]);
        assertEquals(0, engine.borderCheckBound(big).length);
    }
}
