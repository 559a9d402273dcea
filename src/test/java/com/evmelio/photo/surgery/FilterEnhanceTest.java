package com.evmelio.photo.surgery;

import static com.evmelio.photo.surgery.EditorTests.idle;
import static com.evmelio.photo.surgery.EditorTests.start;
import static com.evmelio.photo.surgery.EditorTests.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evmelio.photo.surgery.adapter.ItemListAdapter;
import com.evmelio.photo.surgery.surface.ResultSurfaceView;
import com.evmelio.photo.surgery.surface.SurfaceUtils;
import com.fitness.model.shaper.body.camera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The editor's filter list and colour enhance, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class FilterEnhanceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ProcessActivity activity;
    private ResultSurfaceView surface;

    @Before
    public void setUp() throws Exception {
        EditorTests.setUp();
        // A 300x200 JPEG with a grey ramp from dark (left) to light (right).
        Bitmap bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        for (int x = 0; x < 300; x++) {
            canvas.save();
            canvas.clipRect(x, 0, x + 1, 200);
            canvas.drawColor(Color.rgb(40 + x * 180 / 300, 40 + x * 180 / 300, 40 + x * 180 / 300));
            canvas.restore();
        }
        activity = start(Uri.fromFile(write(tmp, "photo.jpg", bmp, Bitmap.CompressFormat.JPEG)));
        surface = (ResultSurfaceView) activity.findViewById(R.id.process_surface);
    }

    @After
    public void tearDown() {
        EditorTests.tearDown();
    }

    private void click(int id) {
        EditorTests.click(activity, id);
    }

    /** What the editor shows now. */
    private Bitmap shown() {
        return EditorTests.render(surface);
    }

    /** Sums of red, green and blue over the middle row of a picture. */
    private static long[] sums(Bitmap bmp) {
        long[] s = new long[3];
        int y = bmp.getHeight() / 2;
        for (int x = 0; x < bmp.getWidth(); x++) {
            int c = bmp.getPixel(x, y);
            s[0] += Color.red(c);
            s[1] += Color.green(c);
            s[2] += Color.blue(c);
        }
        return s;
    }

    private static long total(Bitmap bmp) {
        long[] s = sums(bmp);
        return s[0] + s[1] + s[2];
    }

    private void holdBeforeAfter(int action) {
        long t = SystemClock.uptimeMillis();
        activity.findViewById(R.id.process_linbtn_ceu_ab).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
        idle();
    }

    /** Alike to within rounding: the colour values differ by less than 1 on average. */
    private static boolean same(Bitmap a, Bitmap b) {
        return EditorTests.meanDiff(a, b) < 1;
    }

    /** Taps the n-th filter in the list, as a finger does. */
    private void tapFilter(int n) {
        EditorTests.tap((RecyclerView) activity.findViewById(R.id.process_recyc_effect_filter), n, 4000, 200);
        idle();
    }

    @Test
    public void filterListShowsPreviewsAndATapFiltersThePicture() {
        Bitmap base = surface.getBitmapBase().copy(Bitmap.Config.ARGB_8888, false);
        click(R.id.process_linbtn_base_filter);
        Bitmap before = shown();
        ItemListAdapter adapter = activity.effectFilterAdapter.getAdapter();
        assertEquals(20, adapter.getItemCount());
        assertEquals(activity.getString(R.string.fns_peanuts), adapter.getItem(1).title);
        for (int i = 0; i < 20; i++) {
            Bitmap preview = BitmapFactory.decodeFile(adapter.getItem(i).imagePath);
            assertEquals(120, preview.getWidth());
        }
        tapFilter(1);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.process_recyc_effect_filter);
        // The row shows the 120 px preview, not the 16 px placeholder.
        assertEquals(120, ((BitmapDrawable) ((ImageView) list.getChildAt(1).findViewById(R.id.effect_listfilter_iv)).getDrawable()).getBitmap().getWidth());
        assertEquals(adapter.getItem(1).title, ((TextView) list.getChildAt(1).findViewById(R.id.effect_listfilter_tv)).getText().toString());

        Bitmap filtered = shown();
        assertFalse(same(before, filtered));
        tapFilter(0);
        assertTrue(same(before, shown()));

        // The vignette darkens the filtered picture's edges; its button takes it off.
        tapFilter(1);
        click(R.id.process_linbtn_filter_vignette);
        assertTrue(total(shown()) > total(filtered) + 1000);
        click(R.id.process_linbtn_filter_vignette);
        assertTrue(same(filtered, shown()));

        // Cancel leaves the picture; OK writes the filter into it.
        tapFilter(1);
        click(R.id.process_linbtn_filter_cancel);
        assertTrue(same(base, surface.getBitmapBase()));
        click(R.id.process_linbtn_base_filter);
        tapFilter(1);
        click(R.id.process_linbtn_filter_ok);
        assertFalse(same(base, surface.getBitmapBase()));
        click(R.id.process_linbtn_base_filter);
        assertTrue(same(filtered, shown()));
    }

    @Test
    public void colourEnhanceBlendsEachEffectOverThePicture() {
        Bitmap base = surface.getBitmapBase().copy(Bitmap.Config.ARGB_8888, false);
        SeekBar strength = (SeekBar) activity.findViewById(R.id.process_seekbar_ceu);
        click(R.id.process_linbtn_base_coloren);
        // It starts with warm; holding before/after shows the picture without it.
        assertEquals(SurfaceUtils.toProgress(1), strength.getProgress());
        Bitmap warm = shown();
        holdBeforeAfter(MotionEvent.ACTION_DOWN);
        Bitmap original = shown();
        holdBeforeAfter(MotionEvent.ACTION_UP);
        assertTrue(same(warm, shown()));
        long[] o = sums(original), w = sums(warm);
        assertTrue(w[0] - w[2] > o[0] - o[2] + 1000);

        click(R.id.process_linbtn_coloren_cool);
        long[] c = sums(shown());
        assertTrue(c[2] - c[0] > o[2] - o[0] + 1000);
        click(R.id.process_linbtn_coloren_darken);
        assertTrue(total(shown()) < total(original) - 1000);

        int[] ids = {R.id.process_linbtn_coloren_sm_peanut, R.id.process_linbtn_coloren_sm_lomo, R.id.process_linbtn_coloren_sm_vintage,
                R.id.process_linbtn_coloren_sm_bright, R.id.process_linbtn_coloren_sm_candypop, R.id.process_linbtn_coloren_c_clahe,
                R.id.process_linbtn_coloren_c_scurve};
        int[] effects = {4, 5, 6, 7, 8, 10, 11};
        for (int i = 0; i < ids.length; i++) {
            click(ids[i]);
            assertEquals(SurfaceUtils.toProgress(effects[i]), strength.getProgress());
            assertFalse(same(original, shown()));
        }
        // The seekbar sets the strength: at 0 the picture is as it was.
        Bitmap curve = shown();
        strength.setProgress(0);
        assertTrue(same(original, shown()));
        strength.setProgress(100);
        assertTrue(same(curve, shown()));

        // OK writes the effect into the picture.
        click(R.id.process_linbtn_coloren_ok);
        assertFalse(same(base, surface.getBitmapBase()));
        click(R.id.process_linbtn_base_coloren);
        holdBeforeAfter(MotionEvent.ACTION_DOWN);
        assertTrue(same(curve, shown()));
    }

    @Test
    public void everyColourChoiceRedrawsAtTheSeekbarStrength() {
        Bitmap base = surface.getBitmapBase().copy(Bitmap.Config.ARGB_8888, false);
        click(R.id.process_linbtn_base_coloren);
        Bitmap warm = shown();
        // Warm and cool start at the same strength, and warm again changes nothing on the seekbar.
        for (int id : new int[]{R.id.process_linbtn_coloren_cool, R.id.process_linbtn_coloren_warm}) {
            shadowOf(surface).clearWasInvalidated();
            click(id);
            assertTrue(shadowOf(surface).wasInvalidated());
        }
        // Cancel leaves the picture; coming back shows warm at the strength on the seekbar again.
        click(R.id.process_linbtn_coloren_cancel);
        assertTrue(same(base, surface.getBitmapBase()));
        click(R.id.process_linbtn_base_coloren);
        assertTrue(same(warm, shown()));
    }
}
