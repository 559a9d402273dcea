/*
 * Runs the editor's body tools on a 300x200 red and blue checkerboard opened as a JPEG through
 * Robolectric. The tools are stretch, template presets and their share lock, saved and newly drawn
 * templates, and finger editing. Each edit is judged by differ(), which counts pixels whose red
 * channel moved by more than 128 against the picture in memory. Helpers turn clicks, seekbar
 * changes, taps and drags into events on the activity's views and idle the looper after each one.
 * revert() restores the picture through the top revert button and its dialog, which lets one test
 * apply several edits, each from the original.
 */
package com.evmelio.photo.surgery;

import static com.evmelio.photo.surgery.EditorTests.idle;
import static com.evmelio.photo.surgery.EditorTests.start;
import static com.evmelio.photo.surgery.EditorTests.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.os.SystemClock;
import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.evmelio.photo.surgery.adapter.ItemListAdapter;
import com.evmelio.photo.surgery.adapter.ItemModel;
import com.evmelio.photo.surgery.guide.AppData;
import com.evmelio.photo.surgery.guide.DataStore;
import com.evmelio.photo.surgery.guide.GuideCatalog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evmelio.photo.surgery.surface.TouchPadView;
import com.fitness.model.shaper.body.camera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/** The body tools of the editor, each run on a picture as a user would. */
@RunWith(RobolectricTestRunner.class)
public class BodyToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returned by EditorTests.setUp and passed to DataStore to open the app's template database.
     */
    private Application app;
    private ProcessActivity activity;
    /**
     * Kept in memory, not reloaded from the JPEG: red and blue squares differ by 255 in red, far
     * above differ's 128, so compression noise does not count.
     */
    private Bitmap original;

    @Before
    public void setUp() throws Exception {
        app = EditorTests.setUp();
        // 300x200, a red and blue checkerboard of 20 px squares.
        Bitmap bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        for (int x = 0; x < 300; x += 20) {
            // Columns alternate where blue starts: column x = 0 starts at y = 0, x = 20 at y = 20.
            // Stepping by 40 then paints every other square blue.
            for (int y = (x / 20) % 2 * 20; y < 200; y += 40) {
                canvas.drawRect(x, y, x + 20, y + 20, blue);
            }
        }
        original = bmp;
        activity = start(Uri.fromFile(write(tmp, "body.jpg", bmp, Bitmap.CompressFormat.JPEG)));
    }

    @After
    public void tearDown() {
        EditorTests.tearDown();
    }

    private void click(int id) {
        EditorTests.click(activity, id);
    }

    private void seek(int id, int progress) {
        ((SeekBar) activity.findViewById(id)).setProgress(progress);
        // Idling runs whatever the seekbar's listener posted, so the next read sees the new
        // strength.
        idle();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void stretchChangesTheSizeInTheChosenDirection() {
        // Progress 100 reads "+50", and 0 reads "-50" further down, so 50 is the neutral middle.
        // Cancelling both steps must leave the height at 200.
        click(R.id.process_linbtn_base_body);
        click(R.id.process_linbtn_str_next);
        seek(R.id.process_seekbar_str, 100);
        assertEquals("+50", ((TextView) activity.findViewById(R.id.process_tv_str_pt)).getText().toString());
        click(R.id.process_linbtn_strproc_cancel);
        click(R.id.process_linbtn_str_cancel);
        assertEquals(200, EditorTests.base(activity).getHeight());

        // Height: the band of rows 100..160 grows by a quarter at +50, 60 -> 75 rows.
        click(R.id.process_linbtn_base_body);
        click(R.id.process_linbtn_str_height);
        click(R.id.process_linbtn_str_next);
        seek(R.id.process_seekbar_str, 100);
        click(R.id.process_linbtn_strproc_ok);
        assertEquals(300, EditorTests.base(activity).getWidth());
        // 200 + (75 - 60) = 215 rows, and the width stays 300.
        assertEquals(215, EditorTests.base(activity).getHeight());
        // After a committed edit, the top revert button shows.
        assertEquals(View.VISIBLE, visibility(R.id.process_iv_top_revert));

        // Width: the band of columns 105..195 shrinks by a quarter at -50, 90 -> 67 columns.
        click(R.id.process_linbtn_base_body);
        click(R.id.process_linbtn_str_width);
        click(R.id.process_linbtn_str_next);
        seek(R.id.process_seekbar_str, 0);
        assertEquals("-50", ((TextView) activity.findViewById(R.id.process_tv_str_pt)).getText().toString());
        click(R.id.process_linbtn_strproc_ok);
        // 300 - (90 - 67) = 277 columns, while the earlier height edit stays at 215, so edits
        // build on each other.
        assertEquals(277, EditorTests.base(activity).getWidth());
        assertEquals(215, EditorTests.base(activity).getHeight());
    }

    private ItemModel item(int n) {
        // n is an adapter position in the template list.
        return ((ItemListAdapter) ((RecyclerView) activity.findViewById(R.id.process_recyc_partial_template)).getAdapter()).getItem(n);
    }

    private int rows() {
        return ((RecyclerView) activity.findViewById(R.id.process_recyc_partial_template)).getAdapter().getItemCount();
    }

    /** Taps (or long-presses) the n-th row of the template list. */
    private void touchItem(int n, boolean longPress) {
        // getChildAt(n) is the n-th laid-out child, which matches adapter position n only while
        // the list sits at its start.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.process_recyc_partial_template);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // not a double tap
        View row = list.getChildAt(n);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Holding the finger down for one second of looper time lets the long-press fire
            // before the lift.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private void tap(float x, float y) {
        // A tap is a drag that starts and ends at the same point.
        EditorTests.drag(activity.findViewById(R.id.process_surface), x, y, x, y);
    }

    private void drag(float x0, float y0, float x1, float y1) {
        EditorTests.drag(activity.findViewById(R.id.process_surface), x0, y0, x1, y1);
    }

    /** What the editor's view shows now. */
    private Bitmap render() {
        return EditorTests.render(activity.findViewById(R.id.process_surface));
    }

    /** How many pixels of a and b differ clearly. */
    private static int differ(Bitmap a, Bitmap b) {
        // Only red is compared, and a's size sets the loop, so b must be at least as large as a.
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (Math.abs(Color.red(a.getPixel(x, y)) - Color.red(b.getPixel(x, y))) > 128) {
                    n++;
                }
            }
        }
        return n;
    }

    private void revert() {
        click(R.id.process_iv_top_revert);
        EditorTests.confirm(true);
        // The revert must bring the picture back to the original exactly, by differ's measure.
        assertEquals(0, differ(original, EditorTests.base(activity)));
    }

    private void applyPreset(int n, int strength) {
        // Opens the template list, taps item n, which must open its toolbox, goes on to the
        // strength step, sets it and commits.
        click(R.id.process_linbtn_base_partial);
        touchItem(n, false);
        assertEquals(View.VISIBLE, visibility(R.id.process_lin_partial_pg_toolbox));
        click(R.id.process_linbtn_ppg_next);
        seek(R.id.process_seekbar, strength);
        click(R.id.process_linbtn_pag_ok);
    }

    @Test
    public void presetWarpsThePictureAsStrongAsTheSeekbarSays() {
        // Strength 0 must leave the picture unchanged; 50 must change it; after a revert, 100 must
        // change more pixels than 50 did.
        applyPreset(0, 0);
        assertEquals(0, differ(original, EditorTests.base(activity)));
        applyPreset(0, 50);
        int half = differ(original, EditorTests.base(activity));
        assertTrue(half > 0);
        revert();
        applyPreset(0, 100);
        assertTrue(differ(original, EditorTests.base(activity)) > half);
    }

    @Test
    public void beforeAfterShowsTheOriginalWhileHeld() {
        click(R.id.process_linbtn_base_partial);
        touchItem(0, false);
        click(R.id.process_linbtn_ppg_next);
        seek(R.id.process_seekbar, 80);
        // Strength 80 is left uncommitted, so the view shows the live warp.
        Bitmap warped = render();
        View ab = activity.findViewById(R.id.process_iv_ab);
        long t = SystemClock.uptimeMillis();
        // The frame rendered while the before/after button is held down is kept as held.
        ab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Bitmap held = render();
        ab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        // Releasing the button must bring back the warped view.
        assertEquals(0, differ(warped, render()));
        // At strength 0 the view shows the picture as it was.
        seek(R.id.process_seekbar, 0);
        assertTrue(differ(warped, held) > 0);
        assertEquals(0, differ(render(), held));
    }

    @Test
    public void lockedPresetsOpenOnlyAfterAShareThatTookItsTime() throws Exception {
        // Item 1 starts with its locked thumbnail.
        click(R.id.process_linbtn_base_partial);
        assertEquals(R.drawable.thumb_long_legs_locked, item(1).imageRes);
        for (int round = 0; round < 2; round++) {
            touchItem(1, false);
            // Tapping a locked item does not open its toolbox; it shows a dialog, and OK on that
            // dialog starts a share chooser for a result.
            assertEquals(View.GONE, visibility(R.id.process_lin_partial_pg_toolbox));
            EditorTests.confirm(true);
            ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, share.intent.getAction());
            if (round == 1) {
                Thread.sleep(6100); // the app times the share by the wall clock
            }
            // Feeding the result back this way is what the app sees when the user returns from
            // sharing.
            shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, null);
            idle();
            // Back within 6 s: still locked; later: unlocked with its own thumbnail.
            assertEquals(round == 0 ? R.drawable.thumb_long_legs_locked : R.drawable.thumb_long_legs, item(1).imageRes);
        }
        // Item 2 is still locked, so the unlock applies to item 1 only.
        assertEquals(R.drawable.thumb_inv_triangle_locked, item(2).imageRes);
        // confirm() asserts that a dialog is showing after the unlock, then presses OK on it.
        EditorTests.confirm(true);
        touchItem(1, false);
        // Once unlocked, a tap opens the item's toolbox, and applying it changes the picture.
        assertEquals(View.VISIBLE, visibility(R.id.process_lin_partial_pg_toolbox));
        click(R.id.process_linbtn_ppg_next);
        click(R.id.process_linbtn_pag_ok);
        assertTrue(differ(original, EditorTests.base(activity)) > 0);
    }

    @Test
    public void longPressOnASavedTemplateDeletesItsRowAndThumbnail() throws Exception {
        // The template row is written straight into DataStore with guide 0's two landmark sets and
        // a size of 640x800, pointing at an empty temporary file as its thumbnail.
        File thumb = tmp.newFile("thumb.jpg");
        GuideCatalog.GuideItem waist = new GuideCatalog().getGuide(0);
        DataStore store = new DataStore(app);
        store.open();
        store.save(thumb.getPath(), waist.landmarks, waist.warpedLandmarks, 640, 800);
        store.close();
        click(R.id.process_linbtn_base_partial);
        click(R.id.process_linbtn_partial_mysave);
        // The my-save list shows exactly this row, with its thumbnail path.
        assertEquals(1, rows());
        assertEquals(thumb.getPath(), item(0).imagePath);
        touchItem(0, true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking position 0 picks the first entry of the long-press dialog's list.
        dialog.getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(0, rows());
        // The delete removes the list row, the thumbnail file and the database row.
        assertFalse(thumb.exists());
        store.open();
        Cursor rows = store.queryAll();
        assertEquals(0, rows.getCount());
        rows.close();
        store.close();
    }

    @Test
    public void aNewTemplateIsDrawnSavedAndAppliedLikeAPreset() {
        // A static keeps its value across tests in one JVM, so it is set to a known value first.
        AppData.expertModeShown = false;
        click(R.id.process_linbtn_base_partial);
        click(R.id.process_linbtn_partial_new_template);
        EditorTests.confirm(true);
        assertEquals(View.VISIBLE, visibility(R.id.process_lin_addguide_edit_toolbox));
        // A point, one straight below it, a line on to a third; a fourth point taken back.
        tap(100, 100);
        // The second point sits straight below the first, at (104, 160).
        tap(104, 160);
        click(R.id.process_linbtn_gpa_add_line);
        tap(120, 220);
        click(R.id.process_linbtn_gpa_add);
        // The fourth point is placed and then removed with trash before mirroring and going on to
        // the warp step.
        tap(60, 250);
        click(R.id.process_iv_trash);
        click(R.id.process_linbtn_gpa_mirror);
        click(R.id.process_linbtn_gpa_next);
        assertEquals(View.VISIBLE, visibility(R.id.process_lin_addguide_warp_toolbox));
        // The middle point is picked and moved right with the touch pad's arrows.
        Bitmap unmoved = render();
        // Tapping 4 px from the point at (104, 160) picks it.
        tap(100, 160);
        TouchPadView pad = (TouchPadView) activity.findViewById(R.id.process_touchpad);
        assertEquals(View.VISIBLE, pad.getVisibility());
        for (int i = 0; i < 8; i++) {
            // Each zero-length drag is a tap 2 px inside the pad's right edge at mid-height. Eight
            // such taps move the picked point right.
            EditorTests.drag(pad, pad.getWidth() - 2, pad.getHeight() / 2f, pad.getWidth() - 2, pad.getHeight() / 2f);
        }
        assertTrue(differ(unmoved, render()) > 0);
        click(R.id.process_linbtn_gpaw_ok);

        // OK saves the template: the list then holds one row whose thumbnail file exists.
        assertEquals(1, rows());
        assertTrue(new File(item(0).imagePath).exists());
        DataStore store = new DataStore(app);
        store.open();
        Cursor row = store.queryAll();
        // The count of "a_" comes from the length lost by removing it, two characters each.
        // Example: length 30 dropping to 26 gives (30 - 26) / 2 = 2.
        row.moveToFirst();
        // Two strokes of three points (mirrored), the middle ones moved apart in the applied set.
        assertEquals(2, (row.getString(3).length() - row.getString(3).replace("a_", "").length()) / 2);
        assertFalse(row.getString(3).equals(row.getString(4)));
        row.close();
        store.close();
        // The new template is then applied like a preset and must change the picture.
        touchItem(0, false);
        click(R.id.process_linbtn_ppg_next);
        click(R.id.process_linbtn_pag_ok);
        assertTrue(differ(original, EditorTests.base(activity)) > 0);
    }

    private int fingerEdit(int tool, int brush, float dx, float dy) {
        // Picks the tool and brush size, drags from (150, 170) by (dx, dy) in view coordinates,
        // commits, counts the changed pixels, then reverts any change so the next call starts from
        // the original.
        click(R.id.process_linbtn_base_finger);
        click(tool);
        seek(R.id.process_seekbar_feu, brush);
        drag(150, 170, 150 + dx, 170 + dy);
        click(R.id.process_linbtn_fe_ok);
        int n = differ(original, EditorTests.base(activity));
        if (n > 0) {
            revert();
        }
        return n;
    }

    @Test
    public void fingerEditWarpsUnderTheBrushAndUndoesToEmpty() {
        // A drag with the default tool turns on undo; undoing it hides undo again, and OK then
        // leaves the picture unchanged.
        click(R.id.process_linbtn_base_finger);
        drag(150, 170, 190, 170);
        assertEquals(View.VISIBLE, visibility(R.id.process_linbtn_feu_undo));
        click(R.id.process_linbtn_feu_undo);
        assertFalse(visibility(R.id.process_linbtn_feu_undo) == View.VISIBLE);
        click(R.id.process_linbtn_fe_ok);
        assertEquals(0, differ(original, EditorTests.base(activity)));

        // Both calls use the same 40 px drag; the brush at 100 must change more pixels than the
        // brush at 10.
        int small = fingerEdit(R.id.process_linbtn_fe_move_circle, 10, 40, 0);
        int big = fingerEdit(R.id.process_linbtn_fe_move_circle, 100, 40, 0);
        assertTrue(small > 0 && big > small);
        // The fixed variant and both zoom tools, the zooms with a 60 px vertical drag, must each
        // change the picture.
        assertTrue(fingerEdit(R.id.process_linbtn_fe_move_circle_fix, 50, 40, 0) > 0);
        assertTrue(fingerEdit(R.id.process_linbtn_fe_zoom_circle, 50, 0, 60) > 0);
        assertTrue(fingerEdit(R.id.process_linbtn_fe_zoom_circle_fix, 50, 0, 60) > 0);

        // Moving freely moves the view, not the picture.
        click(R.id.process_linbtn_base_finger);
        // The move tool drags the view, and OK must leave the picture unchanged.
        click(R.id.process_linbtn_feu_move);
        drag(150, 170, 190, 170);
        click(R.id.process_linbtn_fe_ok);
        assertEquals(0, differ(original, EditorTests.base(activity)));
    }
}
