/*
 * Drives the editor's background mode through Robolectric on a made-up picture, a red disc on
 * blue. It checks the mask, the cut-out, the saved PNG and every background effect against the
 * disc's known geometry. setUp writes the picture to a temporary PNG, and open() loads it through
 * EditorTests and enters the mode. stroke() turns picture points into touch events on the surface,
 * and mask checks read layer(). EditorTests.setUp runs the editor's tasks on the calling thread,
 * so once a click or stroke has idled the looper its result can be read at once.
 */
package com.evmelio.photo.surgery;

import static com.evmelio.photo.surgery.EditorTests.idle;
import static com.evmelio.photo.surgery.EditorTests.savedPath;
import static com.evmelio.photo.surgery.EditorTests.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmelio.photo.surgery.surface.MaskEditorLayer;
import com.evmelio.photo.surgery.surface.ResultSurfaceView;
import com.fitness.model.shaper.body.camera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The background mode as a user runs it: a red disc (the subject) on a blue background. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundToolTest {
    /**
     * All values are picture pixels: the disc has centre (100, 80) and radius 40, so it spans x
     * 60..140 and y 40..120, with 40 px of blue above and below it.
     */
    static final int W = 200, H = 160, CX = 100, CY = 80, R0 = 40;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reassigned by open(), which the effect test calls again for every item after the first.
     */
    private ProcessActivity activity;
    private ResultSurfaceView surface;
    private Uri picture;

    @Before
    public void setUp() throws Exception {
        EditorTests.setUp();
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.BLUE);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawCircle(CX, CY, R0, paint);
        // PNG is lossless, so the loaded disc stays pure red and the background pure blue, as
        // red() and the before/after comparison of the effect test expect.
        picture = Uri.fromFile(write(tmp, "photo.png", bmp, Bitmap.CompressFormat.PNG));
        // Comes last because open() loads the file named by picture.
        open();
    }

    /** Opens the picture in the editor as the gallery does and enters the background mode. */
    private void open() {
        activity = EditorTests.start(picture);
        surface = (ResultSurfaceView) activity.findViewById(R.id.process_surface);
        // Entering the mode is part of every test's start, so each test begins on the background
        // toolbox with no stroke drawn.
        click(R.id.process_linbtn_base_background);
    }

    @After
    public void tearDown() {
        EditorTests.tearDown();
    }

    private void click(int id) {
        EditorTests.click(activity, id);
    }

    private MaskEditorLayer layer() {
        return surface.getBackgroundDrawer();
    }

    /** A finger drawn through picture points {x0, y0, x1, y1, ...}, 2 px a move, mapped as the layer fits the picture to the view. */
    private void stroke(float... pts) {
        // The scale is the smaller of the two fit ratios, so the whole picture fits and is
        // centred. Example: a 400x400 view gives s = min(2, 2.5) = 2, ox = 0 and oy = 40, so
        // picture point (100, 80) lands on view point (200, 200).
        float s = Math.min(surface.getWidth() / (float) W, surface.getHeight() / (float) H);
        float ox = surface.getWidth() / 2f - W / 2f * s, oy = surface.getHeight() / 2f - H / 2f * s;
        // t goes up by one for each event, so each move and the final lift come later than the
        // event before them.
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, ox + pts[0] * s, oy + pts[1] * s, 0));
        // Each pass covers one segment from the previous point to point i/2. pts must hold an even
        // count of at least two values.
        for (int i = 2; i < pts.length; i += 2) {
            float dx = pts[i] - pts[i - 2], dy = pts[i + 1] - pts[i - 1];
            // A segment is split into about 2 px steps, for example 40 px long gives n = 20; a
            // zero-length segment still gives one move through the max.
            int n = (int) Math.max(1, Math.hypot(dx, dy) / 2);
            for (int k = 1; k <= n; k++) {
                surface.dispatchTouchEvent(MotionEvent.obtain(t, ++t, MotionEvent.ACTION_MOVE, ox + (pts[i - 2] + dx * k / n) * s, oy + (pts[i - 1] + dy * k / n) * s, 0));
            }
        }
        // e indexes the last pair, so the finger lifts where the path ends.
        int e = pts.length - 2;
        surface.dispatchTouchEvent(MotionEvent.obtain(t, ++t, MotionEvent.ACTION_UP, ox + pts[e] * s, oy + pts[e + 1] * s, 0));
        // Lets work the surface posted during the stroke finish before the caller asserts.
        idle();
    }

    /** A lasso or smart line: a circle of radius r about the disc's centre. */
    private void circle(float r) {
        // 73 points at steps of PI/36 (5 degrees), i from 0 to 72, so the last point repeats the
        // first and the path closes.
        float[] pts = new float[2 * 73];
        for (int i = 0; i <= 72; i++) {
            pts[2 * i] = CX + r * (float) Math.cos(i * Math.PI / 36);
            pts[2 * i + 1] = CY + r * (float) Math.sin(i * Math.PI / 36);
        }
        stroke(pts);
    }

    private static boolean red(int c) {
        // Accepts near-red, not only exact 0xFFFF0000, so slightly shifted pixels still count.
        return Color.red(c) > 200 && Color.green(c) < 50 && Color.blue(c) < 50;
    }

    private static boolean inDisc(int x, int y, int margin) {
        // With margin m, inDisc and outDisc leave a ring from R0 - m to R0 + m that neither
        // accepts, so edge pixels may go either way.
        return Math.hypot(x - CX, y - CY) < R0 - margin;
    }

    private static boolean outDisc(int x, int y, int margin) {
        return Math.hypot(x - CX, y - CY) > R0 + margin;
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Every mask pixel in the disc is on and every one well outside it is off. */
    private void assertMaskIsDisc() {
        // Only exact WHITE counts as on, and the mask is read over the full W x H picture.
        Bitmap mask = layer().getBitmapFor(1);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                boolean on = mask.getPixel(x, y) == Color.WHITE;
                if (inDisc(x, y, 2) && !on || outDisc(x, y, 2) && on) {
                    throw new AssertionError("mask at " + x + "," + y + (on ? " on" : " off"));
                }
            }
        }
    }

    @Test
    public void lassoThenNextShowsTheSubjectOnTransparencyAndSaveWritesItAsPng() {
        // The loop has radius 44, 4 px outside the disc, yet the mask must match the disc itself
        // within 2 px, not the loop that was drawn.
        circle(R0 + 4);
        assertMaskIsDisc();
        click(R.id.process_linbtn_bg_next);
        assertTrue(shown(R.id.process_lin_bgborder_toolbox));
        Bitmap cut = layer().getScaledBitmap();
        assertTrue(red(cut.getPixel(CX, CY)));
        // (5, 5) is far into the blue corner and (148, 80) is 8 px past the disc's right edge;
        // both must be fully transparent in the cut.
        assertEquals(0, Color.alpha(cut.getPixel(5, 5)));
        assertEquals(0, Color.alpha(cut.getPixel(CX + R0 + 8, CY)));
        // On screen the transparency shows as the grey checker.
        Bitmap screen = EditorTests.render(surface);
        // Samples where the picture's top-left corner falls when it is drawn centred at scale 1, 2
        // px down. The checker grey there has equal red and blue above 100.
        int corner = screen.getPixel(surface.getWidth() / 2 - W / 2, surface.getHeight() / 2 - H / 2 + 2);
        assertTrue(Integer.toHexString(corner), Color.red(corner) == Color.blue(corner) && Color.red(corner) > 100);
        assertTrue(red(screen.getPixel(surface.getWidth() / 2, surface.getHeight() / 2)));

        click(R.id.process_linbtn_bgborder_save);
        String path = savedPath();
        // The saved name must be BodyShaper_ followed only by digits and underscores, with a .png
        // extension.
        assertTrue(path, path.matches(".*/BodyShaper_[0-9_]+\\.png"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap png = BitmapFactory.decodeFile(path, options);
        // The decoder reports the actual format, so this checks the file content and not just its
        // name.
        assertEquals("image/png", options.outMimeType);
        // The default soft border fades over a few pixels on each side of the disc.
        assertEquals(2 * R0, png.getWidth(), 10);
        // The PNG is cropped to the subject: about 80 px across, square, with transparent corners
        // where the border fades.
        assertEquals(png.getWidth(), png.getHeight());
        assertEquals(0, Color.alpha(png.getPixel(0, 0)));
        assertEquals(0, Color.alpha(png.getPixel(png.getWidth() - 1, png.getHeight() - 1)));
        assertTrue(red(png.getPixel(png.getWidth() / 2, png.getHeight() / 2)));

        // Back returns to the cut with its mask; next and back again step between border and effects.
        click(R.id.process_linbtn_bgborder_back);
        // Back from the border step returns to the cut toolbox, and the mask drawn before must
        // still be there.
        assertTrue(shown(R.id.process_lin_background_toolbox));
        assertMaskIsDisc();
        click(R.id.process_linbtn_bg_next);
        // From the border step, next opens the effects toolbox, and back from effects must land on
        // the border step again with the cut intact.
        click(R.id.process_linbtn_bgborder_next);
        assertTrue(shown(R.id.process_lin_bgprocess_toolbox));
        click(R.id.process_linbtn_bgprocess_back);
        assertTrue(shown(R.id.process_lin_bgborder_toolbox));
        assertTrue(red(layer().getScaledBitmap().getPixel(CX, CY)));
    }

    @Test
    public void smartStrokesOnSubjectAndBackgroundGiveTheSubjectsMask() {
        // Smart mode: a 40 px horizontal stroke through the disc's centre marks the subject. After
        // the subtract switch, a stroke along the top and down the right side, all on blue, marks
        // the background.
        click(R.id.process_linbtn_bg_smart);
        stroke(CX - 20, CY, CX + 20, CY);
        click(R.id.process_linbtn_bgup_sub);
        stroke(10, 10, W - 10, 10, W - 10, H - 10);
        assertMaskIsDisc();
    }

    @Test
    public void brushSubtractRemovesAnAreaUndoRestoresItRedoAppliesItAgain() {
        // The lasso loop first makes the disc mask, then the brush subtracts along 20 px through
        // the centre.
        circle(R0 + 4);
        click(R.id.process_linbtn_bg_brush);
        click(R.id.process_linbtn_bgup_sub);
        stroke(CX - 10, CY, CX + 10, CY);
        // The centre becomes BLACK (off), while a point 25 px above it inside the disc stays
        // WHITE, so the brush removes only around its path.
        assertEquals(Color.BLACK, layer().getBitmapFor(1).getPixel(CX, CY));
        assertEquals(Color.WHITE, layer().getBitmapFor(1).getPixel(CX, CY - 25));
        // Undo must bring back the full disc mask, and redo must repeat the exact same removal.
        click(R.id.process_linbtn_bgup_undo);
        assertMaskIsDisc();
        click(R.id.process_linbtn_bgup_redo);
        assertEquals(Color.BLACK, layer().getBitmapFor(1).getPixel(CX, CY));
        assertEquals(Color.WHITE, layer().getBitmapFor(1).getPixel(CX, CY - 25));
    }

    @Test
    public void eachEffectChangesOnlyTheBackgroundAndOkCommitsIt() {
        int count = 11;
        for (int pos = 0; pos < count; pos++) {
            if (pos > 0) {
                // Reopening the picture lets each effect start from an unedited picture; setUp
                // already opened it for item 0.
                open();
            }
            // The copy keeps the comparison valid whether the editor later draws into this bitmap
            // or replaces it.
            Bitmap before = surface.getBitmapBase().copy(Bitmap.Config.ARGB_8888, false);
            circle(R0 + 4);
            click(R.id.process_linbtn_bg_next);
            click(R.id.process_linbtn_bgborder_next);
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.process_recyc_bgp_filter);
            count = list.getAdapter().getItemCount();
            // Scrolling and idling lay the item out, so findViewHolderForAdapterPosition has a
            // holder to return.
            list.scrollToPosition(pos);
            idle();
            View item = list.findViewHolderForAdapterPosition(pos).itemView;
            String label = ((TextView) item.findViewById(R.id.background_listfilter_tv)).getText().toString();
            // Every item must have a non-empty label and a thumbnail drawable.
            assertTrue(label, label.length() > 0 && ((ImageView) item.findViewById(R.id.background_listfilter_iv)).getDrawable() != null);
            long t = SystemClock.uptimeMillis();
            float x = item.getX() + item.getWidth() / 2f, y = item.getY() + item.getHeight() / 2f;
            // DOWN and UP 50 ms apart at the item's centre make a tap on the list.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            idle();
            // Some items open an intensity box; for those, step5 is chosen before committing.
            if (shown(R.id.process_lin_bgp_intense_box)) {
                click(R.id.process_linbtn_bgprocess_step5);
            }
            click(R.id.process_linbtn_bgprocess_ok);
            // OK leaves the background flow and returns to the main toolbox.
            assertTrue(shown(R.id.process_lin_toolbox));
            Bitmap after = surface.getBitmapBase();
            int changed = 0;
            for (int py = 0; py < H; py++) {
                for (int px = 0; px < W; px++) {
                    int a = before.getPixel(px, py), b = after.getPixel(px, py);
                    // Inside the disc's soft border the subject is whole.
                    if (inDisc(px, py, 10)) {
                        assertTrue(label + " subject at " + px + "," + py, red(b));
                    } else if (outDisc(px, py, 8) && Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) > 30) {
                        // Only pixels farther than 48 px from the centre are counted, and they
                        // count only when the summed RGB change exceeds 30; the ring from 30 to 48
                        // px is skipped.
                        changed++;
                        // Item 2 is gray: its background has r = g = b.
                        assertTrue(label, pos != 2 || Color.red(b) == Color.green(b) && Color.green(b) == Color.blue(b));
                    }
                }
            }
            // Item 0 must change no background pixel, and every other item must change at least
            // one; the label names the item that failed.
            assertEquals(label, pos == 0, changed == 0);
        }
    }
}
