/*
 * Runs the editor's pixel work on Android bitmaps as row-major int ARGB arrays: background cutting
 * (cache building, stroke cuts with undo patches, a marker watershed and a histogram rectangle
 * cut), mask cut-out with borders, background effects, colour filters and enhancement. Most public
 * methods read pixels with pixels(), work on 0..255 channel arrays through split, box and merge,
 * and write the result back with setPixels, so the target bitmap must be mutable and sized to
 * match. makeBackgroundCache must run before cutAuto and backgroundSmartCut, which read its files
 * from the same base path. cut writes an undo patch that backgroundUndo later restores from the
 * returned bounds.
 */
package com.evmelio.photo.surgery.guide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.evmelio.photo.surgery.drawing.EffectHelper;
import com.evmelio.photo.surgery.surface.BitmapPair;
import com.velvitia.base.util.BitmapUtils;
import com.velvitia.base.util.FileHelper;


/**
 * The image engine, in Java: the operations the editor and its tasks run on bitmaps and files.
 * Masks are black (unselected) and white (selected).
 */
public class ImageProcessor {
    /**
     * Fully opaque white and black; the masks are written with these values so their alpha is 255.
     */
    static final int WHITE = 0xFFFFFFFF;
    static final int BLACK = 0xFF000000;

    // Looks: saturation, contrast, r/g/b gain, r/g/b offset, vignette, sepia mix.
    static final float[] LOOK_PEANUT = {0.85f, 1.05f, 1.1f, 1f, 0.8f, 10, 0, -10, 0.1f, 0};
    /**
     * Each look is indexed as look() reads it: 0 saturation, 1 contrast, 2..4 r/g/b gain, 5..7
     * r/g/b offset, 8 vignette strength, 9 sepia mix.
     */
    static final float[] LOOK_VINTAGE = {0.7f, 0.85f, 1f, 1f, 1f, 20, 15, 10, 0.35f, 0.5f};
    static final float[] LOOK_BRIGHT = {1.05f, 1f, 1.1f, 1.1f, 1.1f, 15, 15, 15, 0, 0};
    static final float[] LOOK_CANDYPOP = {1.6f, 1.15f, 1.05f, 1f, 1.05f, 0, 0, 0, 0, 0};
    static final float[] LOOK_LOMO = {1.2f, 1.3f, 1f, 1f, 1f, 0, 0, 0, 0.6f, 0};

    /** Writes a JPEG. */
    public void saveImage(Bitmap bitmap, String path) {
        // The result of write is dropped, so a failed save goes unreported here.
        write(bitmap, path, Bitmap.CompressFormat.JPEG);
    }

    /** Writes a PNG, which keeps the alpha channel. */
    public void saveImagePNG(Bitmap bitmap, String path) {
        write(bitmap, path, Bitmap.CompressFormat.PNG);
    }

    /** Scales pair.cropped into pair.buffer (pair.width x pair.height). */
    public void resizeBitmap(BitmapPair pair) {
        // The bitmap-filter flag gives smoothed (bilinear) scaling rather than nearest-pixel
        // sampling.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // A null source rect draws the whole of pair.cropped, stretched to fill pair.width x
        // pair.height from the buffer's origin.
        new Canvas(pair.buffer).drawBitmap(pair.cropped, null, new Rect(0, 0, pair.width, pair.height), paint);
    }

    /** Bounds of the non-transparent pixels as {x, y, width, height}; none gives an empty array. */
    public int[] borderCheckBound(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] p = pixels(bitmap);
        // Bounds start inverted (l = w, r = -1) so the first non-transparent pixel sets all four;
        // r staying -1 means none was found.
        int l = w, t = h, r = -1, b = -1;
        for (int i = 0; i < p.length; i++) {
            // Only alpha is tested: any pixel with alpha above 0 counts, whatever its colour.
            if ((p[i] >>> 24) != 0) {
                int x = i % w, y = i / w;
                l = Math.min(l, x); r = Math.max(r, x); t = Math.min(t, y); b = Math.max(b, y);
            }
        }
        // r and b are inclusive, so width is r - l + 1; a single pixel at (5, 7) gives {5, 7, 1,
        // 1}.
        return r < 0 ? new int[0] : new int[]{l, t, r - l + 1, b - t + 1};
    }

    // ---- background cut ----

    /**
     * The segmentation cache of the working-size picture: base_cm.jpg the picture, base_cb.jpg
     * it smoothed (colours for the auto cut), base_cmb.jpg its edge strength (for the smart cut).
     */
    public void makeBackgroundCache(Bitmap scaled, String base) {
        int w = scaled.getWidth(), h = scaled.getHeight();
        int[][] c = split(pixels(scaled));
        for (int k = 0; k < 3; k++) {
            // A radius-2 average (5x5 window) per channel, which both smooths the colours saved as
            // _cb and quiets noise before the gradients.
            c[k] = box(c[k], w, h, 2, 0);
        }
        int[] edge = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x, g = 0;
                for (int[] ch : c) {
                    // Central differences with the edge pixel repeated at the borders, so x = 0
                    // compares x + 1 with itself.
                    int gx = ch[y * w + Math.min(x + 1, w - 1)] - ch[y * w + Math.max(x - 1, 0)];
                    int gy = ch[Math.min(y + 1, h - 1) * w + x] - ch[Math.max(y - 1, 0) * w + x];
                    // The strongest channel wins; for example gx = 30 and gy = -50 in one channel
                    // give 80, stored below as 160.
                    g = Math.max(g, Math.abs(gx) + Math.abs(gy));
                }
                // Doubling stretches weak gradients; the cap keeps the value a byte so it survives
                // as a gray JPEG and as a bucket index in the watershed.
                edge[i] = Math.min(255, g * 2);
            }
        }
        // saveImage leaves the caller's bitmap alive, whereas the save overloads below recycle
        // theirs, so only the arrays built here go through save.
        saveImage(scaled, base + "_cm.jpg");
        save(merge(c[0], c[1], c[2]), w, h, base + "_cb.jpg");
        save(merge(edge, edge, edge), w, h, base + "_cmb.jpg");
    }

    /** A lasso or brush cut refined by the cache: the stroke's edge snaps to the nearer colour. */
    public int[] cutAuto(Bitmap mask, Bitmap strokes, String cacheBase, String undoPath, int mode) {
        // Same as cutManual except the cache base is given, which makes cut call refine on the _cb
        // colours.
        return cut(mask, strokes, cacheBase, undoPath, mode);
    }

    /** Applies the stroke to the mask as drawn. */
    public int[] cutManual(Bitmap mask, Bitmap strokes, String undoPath, int mode) {
        return cut(mask, strokes, null, undoPath, mode);
    }

    /**
     * Turns the stroked pixels on (mode 1) or off (mode 2) in the mask, in place. The mask under
     * the changed area is first written to undoPath; returns that area {l, t, r, b}.
     */
    int[] cut(Bitmap mask, Bitmap strokes, String cacheBase, String undoPath, int mode) {
        // The mask and stroke bitmaps are assumed to share one size; the stroke pixels are indexed
        // with the mask's width.
        int w = mask.getWidth(), h = mask.getHeight();
        int[] m = pixels(mask), s = pixels(strokes);
        int[] on = new int[w * h];
        for (int i = 0; i < on.length; i++) {
            // A stroke pixel is on when its brightest channel exceeds 40, so faint antialiased
            // stroke edges are dropped.
            on[i] = max3(s[i]) > 40 ? 255 : 0;
        }
        if (cacheBase != null) {
            // When the _cb file can't be read, load returns null and refine leaves the stroke as
            // drawn.
            refine(on, w, h, load(cacheBase + "_cb.jpg", w, h));
        }
        // r and b are exclusive here (x + 1, y + 1), unlike borderCheckBound, so the patch size is
        // simply r - l by b - t.
        int l = w, t = h, r = 0, b = 0;
        for (int i = 0; i < on.length; i++) {
            if (on[i] != 0) {
                int x = i % w, y = i / w;
                l = Math.min(l, x); r = Math.max(r, x + 1); t = Math.min(t, y); b = Math.max(b, y + 1);
            }
        }
        // An empty stroke returns all zeros and writes no undo file, leaving any older patch at
        // undoPath.
        if (r <= l) {
            return new int[]{0, 0, 0, 0};
        }
        // createBitmap reads the untouched mask from offset t * w + l with stride w, so the saved
        // PNG is exactly the region about to change.
        save(Bitmap.createBitmap(m, t * w + l, w, r - l, b - t, Bitmap.Config.ARGB_8888), undoPath, Bitmap.CompressFormat.PNG);
        // Any mode other than 2 turns pixels on.
        int value = mode == 2 ? BLACK : WHITE;
        for (int i = 0; i < on.length; i++) {
            if (on[i] != 0) {
                m[i] = value;
            }
        }
        mask.setPixels(m, 0, w, 0, 0, w, h);
        return new int[]{l, t, r, b};
    }

    /** Near the stroke's edge each pixel goes to the side (inside or outside) of closer mean colour. */
    void refine(int[] on, int w, int h, int[] colour) {
        if (colour == null) {
            return;
        }
        // The band width scales with the picture: a 1280-pixel long side gives 32, and small
        // pictures keep at least 3.
        int rad = Math.max(3, Math.max(w, h) / 40);
        // core is the stroke eroded by rad (surely inside), near is it dilated by rad, and far
        // dilated by 4 * rad; the ring in far but not near samples the outside.
        int[] core = box(on, w, h, rad, 2), near = box(on, w, h, rad, 1), far = box(on, w, h, rad * 4, 1);
        long[] in = new long[4], out = new long[4];
        for (int i = 0; i < on.length; i++) {
            // Pixels in neither the core nor the outer ring add to no sum; a sum's fourth slot
            // counts its pixels for the mean.
            long[] sum = core[i] != 0 ? in : (near[i] == 0 && far[i] != 0 ? out : null);
            if (sum != null) {
                sum[0] += (colour[i] >> 16) & 255; sum[1] += (colour[i] >> 8) & 255; sum[2] += colour[i] & 255; sum[3]++;
            }
        }
        // Without both an inside and an outside sample there is no comparison to make, and this
        // zero check also guards dist against dividing by zero.
        if (in[3] == 0 || out[3] == 0) {
            return;
        }
        for (int i = 0; i < on.length; i++) {
            // Only the uncertain band is reassigned, and it reaches rad pixels beyond the drawn
            // stroke, so a cut can grow past what was drawn as well as shrink.
            if (near[i] != 0 && core[i] == 0) {
                on[i] = dist(colour[i], in) < dist(colour[i], out) ? 255 : 0;
            }
        }
    }

    /** Puts back the mask patch a cut saved under l, t, r, b. */
    public void backgroundUndo(Bitmap mask, String undoPath, int l, int t, int r, int b) {
        Bitmap patch = BitmapUtils.decodeFile(undoPath, null);
        if (patch == null) {
            return;
        }
        // The copy is clipped to both the patch and the recorded area, so a patch of another size
        // can't write past either.
        int pw = Math.min(patch.getWidth(), r - l), ph = Math.min(patch.getHeight(), b - t);
        int[] p = new int[pw * ph];
        patch.getPixels(p, 0, pw, 0, 0, pw, ph);
        // The stride is pw, matching how p was filled, and the patch lands at (l, t), the corner
        // cut reported.
        mask.setPixels(p, 0, pw, l, t, pw, ph);
        patch.recycle();
    }

    /**
     * The mask from the smart strokes: near-white strokes seed the foreground, grey ones the
     * background (the picture's border when there are none); both grow over the cached edge map
     * (a marker watershed) until they meet at edges.
     */
    public void backgroundSmartCut(Bitmap strokes, Bitmap out, String cacheBase, int flag) {
        // strokes is read with out's width and must have the same size.
        int w = out.getWidth(), h = out.getHeight(), n = w * h;
        int[] s = pixels(strokes), lab = new int[n];
        boolean anyFg = false, anyBg = false;
        for (int i = 0; i < n; i++) {
            int g = max3(s[i]);
            if (g >= 200) {
                lab[i] = 1; anyFg = true;
            } else if (g >= 100 && g <= 150 && !touches(s, i, w, h)) {
                lab[i] = 2; anyBg = true;
            }
        }
        int[] res = new int[n];
        java.util.Arrays.fill(res, BLACK);
        if (anyFg) {
            if (!anyBg) {
                for (int i = 0; i < n; i++) {
                    // Without grey strokes every unlabelled border pixel (first row, last row,
                    // first or last column) seeds the background.
                    if (lab[i] == 0 && (i < w || i >= n - w || i % w == 0 || i % w == w - 1)) {
                        lab[i] = 2;
                    }
                }
            }
            int[] edge = load(cacheBase + "_cmb.jpg", w, h);
            // A bucket queue: head[level] starts a linked list of pixels threaded through next,
            // one list per edge strength 0..255.
            int[] head = new int[256], next = new int[n];
            java.util.Arrays.fill(head, -1);
            for (int i = 0; i < n; i++) {
                if (lab[i] != 0) {
                    // All seeds go in at level 0, so both regions start growing at once.
                    next[i] = head[0]; head[0] = i;
                }
            }
            for (int lev = 0; lev < 256; lev++) {
                while (head[lev] != -1) {
                    int i = head[lev];
                    head[lev] = next[i];
                    int x = i % w;
                    // Left and right are dropped at the row ends to avoid wrapping; up and down
                    // are checked against 0..n-1 below.
                    int[] nb = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, i - w, i + w};
                    for (int j : nb) {
                        // A pixel takes the label of whichever region reaches it first and is
                        // queued only once, so labels never change after being set.
                        if (j >= 0 && j < n && lab[j] == 0) {
                            lab[j] = lab[i];
                            // The priority never drops below the current level, so a region
                            // crossing a strong edge waits until every weaker path is used;
                            // without the edge file all pixels share level 0 and the growth is a
                            // plain flood.
                            int pr = Math.max(lev, edge == null ? 0 : edge[j] & 255);
                            next[j] = head[pr]; head[pr] = j;
                        }
                    }
                }
            }
            for (int i = 0; i < n; i++) {
                // With no foreground seeds the loop is skipped and the whole mask stays black.
                res[i] = lab[i] == 1 ? WHITE : BLACK;
            }
        }
        out.setPixels(res, 0, w, 0, 0, w, h);
    }

    private static boolean touches(int[] s, int i, int w, int h) {
        int x = i % w, y = i / w;
        return (x > 0 && max3(s[i - 1]) >= 200) || (x < w - 1 && max3(s[i + 1]) >= 200)
                || (y > 0 && max3(s[i - w]) >= 200) || (y < h - 1 && max3(s[i + w]) >= 200);
    }

    /**
     * A foreground mask from a rectangle (in src coordinates), GrabCut-like: colour histograms of
     * the outside (background) and the inside, the inside re-estimated from what it keeps.
     */
    public void grabTest(Bitmap src, Bitmap maskIn, Bitmap maskOut, int x, int y, int w, int h) {
        int mw = maskOut.getWidth(), mh = maskOut.getHeight(), n = mw * mh;
        // Scale factors map a mask pixel back to src coordinates, where the rectangle is given.
        float sx = src.getWidth() / (float) mw, sy = src.getHeight() / (float) mh;
        Bitmap small = Bitmap.createScaledBitmap(src, mw, mh, true);
        int[] p = pixels(small), bin = new int[n], on = new int[n];
        boolean[] inside = new boolean[n];
        float[] bg = new float[4096], fg = new float[4096];
        for (int i = 0; i < n; i++) {
            int px = (int) ((i % mw) * sx), py = (int) ((i / mw) * sy);
            // Each colour falls in one of 4096 bins by the top 4 bits of red, green and blue; red
            // 0xAB, green 0xCD, blue 0xEF go to bin 0xACE.
            bin[i] = ((p[i] >> 12) & 0xF00) | ((p[i] >> 8) & 0xF0) | ((p[i] >> 4) & 0xF);
            inside[i] = px >= x && px < x + w && py >= y && py < y + h;
            on[i] = inside[i] ? 255 : 0;
            if (!inside[i]) {
                bg[bin[i]]++;
            }
        }
        // Starting at 1 keeps the background probability's denominator above zero when the
        // rectangle covers everything.
        float bgCount = 1;
        for (float v : bg) {
            bgCount += v;
        }
        // Three rounds: each rebuilds the inside histogram from the pixels still kept and keeps an
        // inside pixel when its bin is likelier under it than under the outside; pixels outside
        // the rectangle stay off.
        for (int iter = 0; iter < 3; iter++) {
            java.util.Arrays.fill(fg, 0);
            float fgCount = 0;
            for (int i = 0; i < n; i++) {
                if (on[i] != 0) {
                    fg[bin[i]]++; fgCount++;
                }
            }
            for (int i = 0; i < n; i++) {
                if (inside[i]) {
                    // Adding 1 to each bin gives colours unseen on one side a small nonzero
                    // probability instead of 0.
                    on[i] = (fg[bin[i]] + 1) / (fgCount + 1) > (bg[bin[i]] + 1) / bgCount ? 255 : 0;
                }
            }
        }
        // A 3x3 average then the > 127 threshold removes isolated single pixels and smooths the
        // edge.
        on = box(on, mw, mh, 1, 0);
        for (int i = 0; i < n; i++) {
            on[i] = on[i] > 127 ? WHITE : BLACK;
        }
        maskOut.setPixels(on, 0, mw, 0, 0, mw, mh);
        small.recycle();
    }

    /** Loads a mask file into dst at w x h, as black and white. */
    public void backgroundLoadMaskCache(Bitmap dst, String path, int w, int h) {
        int[] p = load(path, w, h);
        if (p == null) {
            return;
        }
        for (int i = 0; i < p.length; i++) {
            // Thresholding by luminance undoes the grey values that JPEG or scaling add.
            p[i] = lum(p[i]) > 127 ? WHITE : BLACK;
        }
        // The width and height are clipped to dst, but the stride stays w, so rows read from p
        // stay aligned.
        dst.setPixels(p, 0, w, 0, 0, Math.min(w, dst.getWidth()), Math.min(h, dst.getHeight()));
    }

    /**
     * Saves the working mask to path, scales it into dst (W x H) as opaque white over transparent
     * and returns the bounds {l, t, r, b} of the selection, or -1s when nothing is selected.
     */
    public int[] resizeMaskAndCheck(Bitmap mask, Bitmap dst, String path, int W, int H) {
        // The working mask is saved as JPEG before scaling, and the bitmap is not recycled.
        saveImage(mask, path);
        Bitmap big = Bitmap.createScaledBitmap(mask, W, H, true);
        int[] p = pixels(big);
        int l = W, t = H, r = -1, b = -1;
        for (int i = 0; i < p.length; i++) {
            if (lum(p[i]) > 127) {
                p[i] = WHITE;
                int x = i % W, y = i / W;
                l = Math.min(l, x); r = Math.max(r, x + 1); t = Math.min(t, y); b = Math.max(b, y + 1);
            } else {
                // Unselected pixels become 0, fully transparent, so dst can be drawn over the
                // picture as an overlay.
                p[i] = 0;
            }
        }
        dst.setPixels(p, 0, W, 0, 0, W, H);
        big.recycle();
        // Bounds are exclusive, as in cut; nothing above the threshold gives {-1, -1, -1, -1}.
        return r < 0 ? new int[]{-1, -1, -1, -1} : new int[]{l, t, r, b};
    }

    // ---- looks ----

    /**
     * The source cut out through the mask on transparency. extra_b grows (+) or shrinks (-) the
     * mask by that many pixels; style 0 smooths its edge over the intense kernel, 1 feathers it,
     * 2 adds a white outline intense/2 wide, softened over extra_s.
     */
    public void borderProcess(Bitmap src, Bitmap mask, Bitmap out, int style, int intense, int extra_b, int extra_s) {
        int w = src.getWidth(), h = src.getHeight();
        // A mask of another size is scaled to the source so both arrays index alike.
        Bitmap mk = mask.getWidth() == w && mask.getHeight() == h ? mask : Bitmap.createScaledBitmap(mask, w, h, true);
        int[] p = pixels(src), mp = pixels(mk), m = new int[w * h];
        for (int i = 0; i < m.length; i++) {
            // A mask pixel is selected only when it is both bright and mostly opaque, so
            // white-on-transparent and white-on-black masks both work.
            m[i] = lum(mp[i]) > 127 && (mp[i] >>> 24) > 127 ? 255 : 0;
        }
        if (extra_b != 0) {
            // A positive extra_b dilates by that radius and a negative one erodes, growing or
            // shrinking the selection by about that many pixels.
            m = box(m, w, h, Math.abs(extra_b), extra_b > 0 ? 1 : 2);
        }
        // The average over radius intense / 2 gives a soft 0..255 alpha; style 1 uses it as is,
        // which is the feather.
        int[] a = box(m, w, h, intense / 2, 0), ring = null;
        if (style == 0) {
            for (int i = 0; i < a.length; i++) {
                // Stretching by 3 around 128 narrows the soft band to a third; an average of 170
                // becomes 254.
                a[i] = clamp((a[i] - 128) * 3 + 128);
            }
        } else if (style == 2) {
            a = box(m, w, h, extra_s / 2, 0);
            // The outline is the mask dilated by intense / 2 then softened over extra_s / 2, so it
            // reaches outside the cut-out.
            ring = box(box(m, w, h, intense / 2, 1), w, h, extra_s / 2, 0);
        }
        for (int i = 0; i < p.length; i++) {
            int al = a[i], c = p[i];
            if (ring != null) {
                // Colour fades toward white as the cut-out's alpha falls, so outside the cut-out
                // (al = 0) only the white outline shows.
                int r = (((c >> 16) & 255) * al + 255 * (255 - al)) / 255;
                int g = (((c >> 8) & 255) * al + 255 * (255 - al)) / 255;
                int bl = ((c & 255) * al + 255 * (255 - al)) / 255;
                c = (r << 16) | (g << 8) | bl;
                al = Math.max(al, ring[i]);
            }
            // Fully transparent pixels are written as 0; others keep their colour with the
            // computed alpha.
            p[i] = al == 0 ? 0 : (al << 24) | (c & 0xFFFFFF);
        }
        out.setPixels(p, 0, w, 0, 0, w, h);
    }

    /**
     * The background effects: 0 original, 1 blur (kernel v1), 2 gray, 7 sepia, 8 mosaic (blocks
     * of v1 px), 9 blur more (kernel v1, v2 times). Other ids copy the source.
     */
    public void backgroundProcess(Bitmap src, Bitmap out, int effect, int v1, int v2, int cx, int cy) {
        int w = src.getWidth(), h = src.getHeight();
        int[] p = pixels(src);
        switch (effect) {
            case EffectHelper.TYPE_BLUR:
                // The kernel is v1 wide, so the radius is v1 / 2: v1 = 15 gives radius 7, a
                // 15-pixel window.
                p = blur(p, w, h, v1 / 2);
                break;
            case EffectHelper.TYPE_BLUR_MORE:
                // v2 of 0 or less leaves the picture unblurred.
                for (int k = 0; k < v2; k++) {
                    p = blur(p, w, h, v1 / 2);
                }
                break;
            case EffectHelper.TYPE_GRAY:
                for (int i = 0; i < p.length; i++) {
                    int g = lum(p[i]);
                    p[i] = (g << 16) | (g << 8) | g;
                }
                break;
            case EffectHelper.TYPE_SEPIA:
                // Every factor is neutral except a full sepia mix.
                look(p, w, h, new float[]{1, 1, 1, 1, 1, 0, 0, 0, 0, 1});
                break;
            case EffectHelper.TYPE_MOSAIC:
                // Blocks of at least 1 pixel, so a zero or negative v1 still works.
                mosaic(p, w, h, Math.max(1, v1));
                break;
        }
        for (int i = 0; i < p.length; i++) {
            // Grey and mosaic write pixels without alpha, so alpha is forced to 255 here for every
            // effect.
            p[i] |= BLACK;
        }
        out.setPixels(p, 0, w, 0, 0, w, h);
    }

    /** Photo filters, in place, by the ids ProcessActivity lists; 1 (original) and others leave it. */
    public void effectFilter(Bitmap bitmap, int id, int a, int b) {
        // The array order is look()'s: saturation, contrast, r/g/b gain, r/g/b offset, vignette,
        // sepia mix.
        float[] f;
        switch (id) {
            case 5: f = LOOK_PEANUT; break;
            case 26: f = LOOK_VINTAGE; break;
            case 9: f = new float[]{0.5f, 0.9f, 1.08f, 1f, 0.85f, 10, 5, 0, 0, 0}; break;
            case 19: f = LOOK_BRIGHT; break;
            case 21: f = LOOK_CANDYPOP; break;
            case 23: f = LOOK_LOMO; break;
            case 24: f = new float[]{0.8f, 0.85f, 1f, 1.05f, 0.8f, 30, 30, 20, 0.2f, 0}; break;
            case 25: f = new float[]{1f, 1f, 1.1f, 0.95f, 1f, 20, 5, 15, 0, 0}; break;
            case 20: f = new float[]{1.4f, 1.05f, 1, 1, 1, 0, 0, 0, 0, 0}; break;
            case 3: f = new float[]{1.1f, 1f, 1.1f, 1.05f, 0.9f, 10, 10, 0, 0, 0}; break;
            case 12: f = new float[]{1f, 1f, 1f, 1f, 1f, 25, 10, -15, 0, 0}; break;
            case 4: f = new float[]{1f, 1.05f, 1.2f, 0.95f, 0.75f, 0, 0, 0, 0.3f, 0}; break;
            case 22: f = new float[]{1f, 1f, 1.1f, 0.9f, 1f, 15, 0, 10, 0, 0}; break;
            case 7: f = new float[]{0.9f, 1.1f, 0.9f, 0.95f, 1.15f, -20, -20, -10, 0.3f, 0}; break;
            case 10: f = new float[]{1f, 1f, 1.05f, 0.85f, 1.15f, 0, 0, 0, 0, 0}; break;
            case 8: f = new float[]{1f, 1.1f, 0.75f, 1f, 1.2f, 0, 0, 0, 0, 0}; break;
            case 6: f = new float[]{0.9f, 1f, 0.85f, 1.05f, 1.1f, 0, 0, 0, 0, 0}; break;
            case 13: f = new float[]{1.1f, 1f, 1.15f, 1f, 0.7f, 0, 0, 0, 0.15f, 0}; break;
            case 11: f = new float[]{1f, 1f, 0.95f, 1f, 1.1f, 15, 15, 15, 0, 0}; break;
            // Unlisted ids return before the pixels are read, leaving the bitmap untouched.
            default: return;
        }
        int[] p = pixels(bitmap);
        look(p, bitmap.getWidth(), bitmap.getHeight(), f);
        bitmap.setPixels(p, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /** Writes prefix + id + ".jpg" for each id: the square filtered by that id (1 unfiltered). */
    public void makeFilterPreview(Bitmap square, String prefix, int[] ids) {
        for (int id : ids) {
            // Each id filters its own mutable copy, so the square stays unfiltered and the
            // previews don't stack.
            Bitmap copy = square.copy(Bitmap.Config.ARGB_8888, true);
            effectFilter(copy, id, 0, 0);
            saveImage(copy, prefix + id + ".jpg");
            copy.recycle();
        }
    }

    /**
     * Colour enhance, in place: 1 warm, 2 cool, 3 darken, 4 peanut, 5 lomo, 6 vintage, 7 bright,
     * 8 candypop, 10 CLAHE, 11 S-curve. With a skinPath, skin-tone pixels are first smoothed
     * toward the smoothed picture kept in that file (made when absent). forBlend and rAlpha are 0.
     */
    public void colorEnhance(Bitmap bitmap, int which, String skinPath, int forBlend, int rAlpha) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] p = pixels(bitmap);
        if (skinPath != null && skinPath.length() > 0) {
            // The smoothed base is read at the bitmap's size; reusing the file across calls saves
            // re-blurring.
            int[] base = load(skinPath, w, h);
            if (base == null) {
                // The blur radius follows the shorter side: 1280 x 960 gives 6; at least 1.
                base = blur(p, w, h, Math.max(1, Math.min(w, h) / 150));
                save(base, w, h, skinPath);
            }
            for (int i = 0; i < p.length; i++) {
                int r = (p[i] >> 16) & 255, g = (p[i] >> 8) & 255, b = p[i] & 255;
                // A fixed skin-colour rule: reddish pixels with red clearly above green and blue.
                if (r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15) {
                    // A matching pixel becomes the average of itself and its smoothed version,
                    // halving local detail.
                    p[i] = mix(p[i], base[i]);
                }
            }
        }
        switch (which) {
            case 1: look(p, w, h, new float[]{1, 1, 1.08f, 1.02f, 0.9f, 8, 2, -8, 0, 0}); break;
            case 2: look(p, w, h, new float[]{1, 1, 0.9f, 1, 1.1f, -8, 0, 10, 0, 0}); break;
            case 3: look(p, w, h, new float[]{1, 1.1f, 0.85f, 0.85f, 0.85f, 0, 0, 0, 0, 0}); break;
            case 4: look(p, w, h, LOOK_PEANUT); break;
            case 5: look(p, w, h, LOOK_LOMO); break;
            case 6: look(p, w, h, LOOK_VINTAGE); break;
            case 7: look(p, w, h, LOOK_BRIGHT); break;
            case 8: look(p, w, h, LOOK_CANDYPOP); break;
            case 10: clahe(p, w, h); break;
            case 11: {
                int[] lut = new int[256];
                for (int v = 0; v < 256; v++) {
                    float t = v / 255f;
                    // The curve is t pulled 70% toward smoothstep, darkening shadows and lifting
                    // highlights; 0 and 255 stay, and 64 maps to 47.
                    lut[v] = clamp(Math.round(255 * (t + 0.7f * (t * t * (3 - 2 * t) - t))));
                }
                for (int i = 0; i < p.length; i++) {
                    // The same curve is applied to each channel, keeping alpha.
                    p[i] = (p[i] & BLACK) | (lut[(p[i] >> 16) & 255] << 16) | (lut[(p[i] >> 8) & 255] << 8) | lut[p[i] & 255];
                }
                break;
            }
        }
        bitmap.setPixels(p, 0, w, 0, 0, w, h);
    }

    /** Contrast-limited equalisation of the luminance over an 8x8 grid of tiles, interpolated. */
    static void clahe(int[] p, int w, int h) {
        // Tile sides round up so 8 tiles cover the picture; the last row or column of tiles may be
        // smaller or empty.
        int tiles = 8, tw = (w + tiles - 1) / tiles, th = (h + tiles - 1) / tiles;
        int[][] map = new int[tiles * tiles][256];
        for (int ty = 0; ty < tiles; ty++) {
            for (int tx = 0; tx < tiles; tx++) {
                int[] hist = new int[256];
                int area = 0;
                for (int y = ty * th; y < Math.min(h, ty * th + th); y++) {
                    for (int x = tx * tw; x < Math.min(w, tx * tw + tw); x++) {
                        hist[lum(p[y * w + x])]++;
                        area++;
                    }
                }
                // A bin may hold at most three times the tile's mean count; the excess is spread
                // evenly over all 256 bins, which limits how far contrast is boosted.
                int limit = Math.max(1, 3 * area / 256), excess = 0;
                for (int v = 0; v < 256; v++) {
                    if (hist[v] > limit) {
                        excess += hist[v] - limit;
                        hist[v] = limit;
                    }
                }
                float cdf = 0;
                for (int v = 0; v < 256; v++) {
                    cdf += hist[v] + excess / 256f;
                    // The clipped histogram plus the spread excess still sums to the area, so the
                    // map reaches 255 at the top; an empty tile maps each value to itself.
                    map[ty * tiles + tx][v] = area == 0 ? v : Math.min(255, (int) (cdf * 255 / area));
                }
            }
        }
        for (int y = 0; y < h; y++) {
            // fy places the row between tile centres, clamped at the picture edge so outer pixels
            // use the outermost tile alone.
            float fy = Math.max(0, Math.min(tiles - 1, (y + 0.5f) / th - 0.5f));
            int y0 = (int) fy, y1 = Math.min(tiles - 1, y0 + 1);
            for (int x = 0; x < w; x++) {
                float fx = Math.max(0, Math.min(tiles - 1, (x + 0.5f) / tw - 0.5f));
                int x0 = (int) fx, x1 = Math.min(tiles - 1, x0 + 1), i = y * w + x, l = lum(p[i]);
                float top = map[y0 * tiles + x0][l] * (1 - fx + x0) + map[y0 * tiles + x1][l] * (fx - x0);
                float bot = map[y1 * tiles + x0][l] * (1 - fx + x0) + map[y1 * tiles + x1][l] * (fx - x0);
                // k scales the RGB channels by the ratio of new to old luminance, keeping hue;
                // max(1, l) avoids dividing by zero on black.
                float ny = top * (1 - fy + y0) + bot * (fy - y0), k = ny / Math.max(1, l);
                p[i] = (p[i] & BLACK) | (clamp((int) (((p[i] >> 16) & 255) * k)) << 16)
                        | (clamp((int) (((p[i] >> 8) & 255) * k)) << 8) | clamp((int) ((p[i] & 255) * k));
            }
        }
    }

    /** Saturation, sepia mix, channel gain and offset, contrast and vignette, per pixel. */
    static void look(int[] p, int w, int h, float[] f) {
        // dmax is the squared centre-to-corner distance, so the vignette is normalised to reach
        // its full strength at the corners.
        float cx = w / 2f, cy = h / 2f, dmax = cx * cx + cy * cy;
        for (int i = 0; i < p.length; i++) {
            float r = (p[i] >> 16) & 255, g = (p[i] >> 8) & 255, b = p[i] & 255;
            if (f[9] > 0) {
                // Sepia is blended in by f[9] before the other steps, so later gain and contrast
                // act on the toned colour.
                float sr = 0.393f * r + 0.769f * g + 0.189f * b, sg = 0.349f * r + 0.686f * g + 0.168f * b, sb = 0.272f * r + 0.534f * g + 0.131f * b;
                r += (sr - r) * f[9]; g += (sg - g) * f[9]; b += (sb - b) * f[9];
            }
            float l = 0.299f * r + 0.587f * g + 0.114f * b;
            // Saturation scales each channel's distance from luminance, then gain and offset
            // apply, then contrast stretches around 128.
            r = ((l + (r - l) * f[0]) * f[2] + f[5] - 128) * f[1] + 128;
            g = ((l + (g - l) * f[0]) * f[3] + f[6] - 128) * f[1] + 128;
            b = ((l + (b - l) * f[0]) * f[4] + f[7] - 128) * f[1] + 128;
            if (f[8] > 0) {
                // Darkening grows with squared distance from the centre; lomo's 0.6 leaves the
                // corners at 40%.
                float dx = i % w - cx, dy = i / w - cy, v = 1 - f[8] * (dx * dx + dy * dy) / dmax;
                r *= v; g *= v; b *= v;
            }
            // Channels are clamped to 0..255 after all steps; alpha is kept from the input.
            p[i] = (p[i] & BLACK) | (clamp((int) r) << 16) | (clamp((int) g) << 8) | clamp((int) b);
        }
    }

    /**
     * Replaces each size x size block, clipped at the right and bottom edges, by its mean colour;
     * the written pixels carry no alpha.
     */
    static void mosaic(int[] p, int w, int h, int size) {
        for (int by = 0; by < h; by += size) {
            for (int bx = 0; bx < w; bx += size) {
                int ey = Math.min(h, by + size), ex = Math.min(w, bx + size);
                // n is the real block area, so partial edge blocks are averaged correctly.
                long r = 0, g = 0, b = 0, n = (long) (ey - by) * (ex - bx);
                for (int y = by; y < ey; y++) {
                    for (int x = bx; x < ex; x++) {
                        int c = p[y * w + x];
                        r += (c >> 16) & 255; g += (c >> 8) & 255; b += c & 255;
                    }
                }
                int c = (int) (((r / n) << 16) | ((g / n) << 8) | (b / n));
                for (int y = by; y < ey; y++) {
                    java.util.Arrays.fill(p, y * w + bx, y * w + ex, c);
                }
            }
        }
    }

    // ---- pixel helpers ----

    static int[] blur(int[] p, int w, int h, int r) {
        // Each channel is box-averaged separately, and merge makes the result opaque.
        int[][] c = split(p);
        return merge(box(c[0], w, h, r, 0), box(c[1], w, h, r, 0), box(c[2], w, h, r, 0));
    }

    /**
     * A square window of radius r over a 0..255 channel, edges repeated: op 0 averages, 1 dilates
     * (255 where any is on), 2 erodes (255 where all are 255).
     */
    static int[] box(int[] v, int w, int h, int r, int op) {
        // A radius of 0 or less returns a copy, so callers may always modify the result.
        if (r <= 0) {
            return v.clone();
        }
        // The 2-D window is done as a horizontal pass into t then a vertical pass into o, each a
        // running sum.
        int d = 2 * r + 1;
        int[] t = new int[v.length], o = new int[v.length];
        for (int pass = 0; pass < 2; pass++) {
            // The vertical pass runs along columns with step w; for dilation and erosion the first
            // pass's 0/255 output feeds the second, giving the square window.
            int[] in = pass == 0 ? v : t, res = pass == 0 ? t : o;
            int lines = pass == 0 ? h : w, len = pass == 0 ? w : h, step = pass == 0 ? 1 : w;
            for (int ln = 0; ln < lines; ln++) {
                int base = pass == 0 ? ln * w : ln, s = 0;
                for (int k = -r; k <= r; k++) {
                    // The first window sums k = -r..r with indices clamped, so positions past an
                    // edge repeat its value.
                    s += in[base + Math.max(0, Math.min(len - 1, k)) * step];
                }
                for (int k = 0; k < len; k++) {
                    // The erode test (s == 255 * d) holds only for 0/255 inputs; averaging
                    // truncates per pass, so r = 1 over 0, 255, 255 gives 170.
                    res[base + k * step] = op == 0 ? s / d : op == 1 ? (s > 0 ? 255 : 0) : (s == 255 * d ? 255 : 0);
                    // The running sum slides by adding the pixel entering on the right and
                    // dropping the one leaving on the left, both clamped.
                    s += in[base + Math.min(len - 1, k + r + 1) * step] - in[base + Math.max(0, k - r) * step];
                }
            }
        }
        return o;
    }

    /**
     * Channel arrays in the order red, green, blue; alpha is dropped.
     */
    static int[][] split(int[] p) {
        int[][] c = new int[3][p.length];
        for (int i = 0; i < p.length; i++) {
            c[0][i] = (p[i] >> 16) & 255; c[1][i] = (p[i] >> 8) & 255; c[2][i] = p[i] & 255;
        }
        return c;
    }

    static int[] merge(int[] r, int[] g, int[] b) {
        int[] p = new int[r.length];
        for (int i = 0; i < p.length; i++) {
            // The inputs must already be 0..255, since values are shifted into place unmasked;
            // alpha is always 255.
            p[i] = BLACK | (r[i] << 16) | (g[i] << 8) | b[i];
        }
        return p;
    }

    static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        // Stride equals width, so pixel (x, y) is at y * w + x, the layout every method here
        // indexes by.
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    /** The file's pixels at w x h, or null when it can't be read. */
    static int[] load(String path, int w, int h) {
        Bitmap b = BitmapUtils.decodeFile(path, null);
        if (b == null) {
            return null;
        }
        // A file of another size is scaled so the pixels line up with the caller's arrays.
        Bitmap s = b.getWidth() == w && b.getHeight() == h ? b : Bitmap.createScaledBitmap(b, w, h, true);
        int[] p = pixels(s);
        s.recycle();
        b.recycle();
        return p;
    }

    static int lum(int c) {
        // The weights add up to 256, so the shift gives 0..255; white gives 255.
        return (77 * ((c >> 16) & 255) + 150 * ((c >> 8) & 255) + 29 * (c & 255)) >> 8;
    }

    static int max3(int c) {
        // The brightest channel, which the stroke tests use so that a stroke in any colour counts.
        return Math.max((c >> 16) & 255, Math.max((c >> 8) & 255, c & 255));
    }

    static int mix(int a, int b) {
        // A 50/50 average per channel, keeping a's alpha.
        return (a & BLACK) | ((((a >> 16) & 255) + ((b >> 16) & 255)) / 2 << 16)
                | ((((a >> 8) & 255) + ((b >> 8) & 255)) / 2 << 8) | (((a & 255) + (b & 255)) / 2);
    }

    static long dist(int c, long[] sum) {
        // Squared colour distance to a sum's mean; the caller guarantees sum[3] is nonzero.
        long r = ((c >> 16) & 255) - sum[0] / sum[3], g = ((c >> 8) & 255) - sum[1] / sum[3], b = (c & 255) - sum[2] / sum[3];
        return r * r + g * g + b * b;
    }

    static int clamp(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    void save(int[] p, int w, int h, String path) {
        // Saved as JPEG, so the cache files come back with slight colour noise.
        save(Bitmap.createBitmap(p, w, h, Bitmap.Config.ARGB_8888), path, Bitmap.CompressFormat.JPEG);
    }

    void save(Bitmap b, String path, Bitmap.CompressFormat format) {
        write(b, path, format);
        // The bitmap is recycled after writing, so callers must not pass one they still use.
        b.recycle();
    }

    static boolean write(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        // FileHelper.preparePath runs on the path before writing, at quality 95 (which PNG
        // ignores).
        FileHelper.preparePath(path);
        return BitmapUtils.save(bitmap, path, format, 95);
    }
}
