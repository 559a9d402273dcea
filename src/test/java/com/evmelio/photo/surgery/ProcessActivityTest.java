/*
 * Robolectric tests of the ProcessActivity editor, opened on a 300x200 JPEG whose left half is red
 * and right half blue. Loose colour checks make it possible to tell where each half landed after a
 * rotation or flip, despite JPEG error. EditorTests starts the editor, clicks its buttons, answers
 * its confirmation dialogs, reads the base bitmap and finds saved files. Its setUp and tearDown
 * wrap every test. The tests cover label fit on a narrow screen, loading and the resolution
 * setting, a URI without a file path, and the rotate tool's OK and cancel. They also cover saving,
 * sharing, the before/after compare image, revert, the back button's confirmation and when help
 * screens open.
 */
package com.evmelio.photo.surgery;

import static com.evmelio.photo.surgery.EditorTests.base;
import static com.evmelio.photo.surgery.EditorTests.click;
import static com.evmelio.photo.surgery.EditorTests.confirm;
import static com.evmelio.photo.surgery.EditorTests.savedPath;
import static com.evmelio.photo.surgery.EditorTests.start;
import static com.evmelio.photo.surgery.EditorTests.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fitness.model.shaper.body.camera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProcessActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private String picture;

    @Before
    public void setUp() throws Exception {
        // EditorTests.setUp prepares the shared state and returns the application. The tests use
        // it for preferences and for the broadcasts sent on save.
        app = EditorTests.setUp();
        picture = writePicture();
    }

    @After
    public void tearDown() {
        EditorTests.tearDown();
    }

    /** A 300x200 JPEG: left half red, right half blue. */
    private String writePicture() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.RED);
        // Clipping after the red fill limits the blue fill to x 150..300, which leaves the left
        // half red.
        canvas.clipRect(150, 0, 300, 200);
        canvas.drawColor(Color.BLUE);
        return write(tmp, "photo.jpg", bmp, Bitmap.CompressFormat.JPEG).getPath();
    }

    /**
     * The margins of 200 and 60 let JPEG error around pure red (255,0,0) or pure blue still count.
     * They still tell the two apart.
     */
    private static boolean red(int color) {
        return Color.red(color) > 200 && Color.blue(color) < 60;
    }

    private static boolean blue(int color) {
        return Color.blue(color) > 200 && Color.red(color) < 60;
    }

    /** Asserts that every label in view stands on one line, uncut. */
    private static void assertLabelsFit(View view) {
        // Walks the whole tree so that labels nested inside the toolbox's buttons are reached.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                assertLabelsFit(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            TextView label = (TextView) view;
            String name = label.getText().toString();
            assertEquals(name, 1, label.getLineCount());
            // A line count of 1 alone would pass a single-line label that is cut short. The full
            // text's measured width must also fit inside the width left after padding.
            assertTrue(name, label.getPaint().measureText(name)
                    <= label.getWidth() - label.getTotalPaddingLeft() - label.getTotalPaddingRight());
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-hdpi")
    public void everyToolboxLabelFitsOnOneLineAt360dp() {
        ProcessActivity activity = start(Uri.fromFile(new File(picture)));
        View root = activity.getWindow().getDecorView();
        ViewGroup bottom = activity.findViewById(R.id.process_lin_bottom);
        for (int i = 0; i < bottom.getChildCount(); i++) {
            View box = bottom.getChildAt(i);
            // Each box in the bottom bar is made visible on its own, and the tree is measured and
            // laid out again at the window's size. This gives the labels real widths. The box is
            // then hidden again before the next one.
            box.setVisibility(View.VISIBLE);
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
            assertLabelsFit(box);
            box.setVisibility(View.GONE);
        }
        // The top bar is always present and is checked once, after all the bottom boxes.
        assertLabelsFit(activity.findViewById(R.id.process_rel_top));
    }

    @Test
    public void opensThePictureWithTheMainToolbar() {
        ProcessActivity activity = start(Uri.fromFile(new File(picture)));
        Bitmap bmp = base(activity);
        assertEquals(300, bmp.getWidth());
        assertEquals(200, bmp.getHeight());
        // The base bitmap keeps the file's size and orientation: red at x 50 and blue at x 250.
        assertTrue(red(bmp.getPixel(50, 100)) && blue(bmp.getPixel(250, 100)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.process_lin_toolbox).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.process_lin_progress).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void opensALargePictureAtTheResolutionChosenInTheSettings() throws Exception {
        // The list preference is stored as the string "960". A 1200x600 picture is scaled to that
        // width with its 2:1 shape kept, giving 960x480.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_list_set_res", "960").commit();
        Bitmap large = Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888);
        ProcessActivity activity = start(Uri.fromFile(write(tmp, "large.jpg", large, Bitmap.CompressFormat.JPEG)));
        assertEquals(960, base(activity).getWidth());
        assertEquals(480, base(activity).getHeight());
    }

    @Test
    public void aUriWithoutPathShowsTheErrorAndFinishes() {
        // An http URI has no file path to load from. The editor shows the bitmap error toast and
        // finishes.
        ProcessActivity activity = start(Uri.parse("http://example.com/photo.jpg"));
        assertEquals("Bitmap error : please try again!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotateCommitsOnOkAndCancelLeavesIt() {
        ProcessActivity activity = start(Uri.fromFile(new File(picture)));
        click(activity, R.id.process_linbtn_base_rotate);
        // Cancel throws away the clockwise turn. The base stays 300 wide and the main toolbox
        // returns.
        click(activity, R.id.process_linbtn_rot_clock);
        click(activity, R.id.process_linbtn_rot_cancel);
        assertEquals(300, base(activity).getWidth());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.process_lin_toolbox).getVisibility());

        click(activity, R.id.process_linbtn_base_rotate);
        click(activity, R.id.process_linbtn_rot_clock);
        click(activity, R.id.process_linbtn_rot_ok);
        // After OK, the 300x200 picture turned clockwise is 200x300. The red left half now lies on
        // top, so (100,50) is red and (100,250) is blue.
        assertEquals(200, base(activity).getWidth());
        assertEquals(300, base(activity).getHeight());
        // Turned clockwise, the red left half is now on top.
        assertTrue(red(base(activity).getPixel(100, 50)) && blue(base(activity).getPixel(100, 250)));
        // A committed edit shows the revert button. The revert test shows it going back to
        // INVISIBLE after a reload.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.process_iv_top_revert).getVisibility());
    }

    @Test
    public void saveWritesAJpegAndTellsTheMediaScanner() throws Exception {
        ProcessActivity activity = start(Uri.fromFile(new File(picture)));
        click(activity, R.id.process_linbtn_base_save_share);
        click(activity, R.id.process_linbtn_share_save);
        String path = savedPath();
        assertTrue(path, path.endsWith(".jpg"));
        // Decoding fills outMimeType from the file's content, so the check proves the data is
        // JPEG, not just the name.
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap saved = BitmapFactory.decodeFile(path, options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(300, saved.getWidth());
        assertEquals(200, saved.getHeight());
        // The last broadcast sent must ask the media scanner to scan the saved file's URI.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(path)), scan.getData());
    }

    @Test
    public void shareHandsTheFileToAChooser() throws Exception {
        ProcessActivity activity = start(Uri.fromFile(new File(picture)));
        click(activity, R.id.process_iv_top_share);
        click(activity, R.id.process_linbtn_share_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture is shared as a content URI whose last segment names a file in the external
        // cache dir. The read-permission flag lets the receiving app open it.
        assertEquals("content", uri.getScheme());
        File shared = new File(app.getExternalCacheDir(), uri.getLastPathSegment());
        Bitmap bmp = BitmapFactory.decodeFile(shared.getPath());
        assertEquals(300, bmp.getWidth());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void compareShowsOriginalAboveTheEdit() throws Exception {
        ProcessActivity activity = start(Uri.fromFile(new File(picture)));
        click(activity, R.id.process_linbtn_base_rotate);
        click(activity, R.id.process_linbtn_rot_flip);
        click(activity, R.id.process_linbtn_rot_ok);
        click(activity, R.id.process_linbtn_base_save_share);
        // Compare is switched on before saving, so the saved image holds the original and the
        // flipped edit.
        click(activity, R.id.process_linbtn_share_compare);
        click(activity, R.id.process_linbtn_share_save);
        Bitmap saved = BitmapFactory.decodeFile(savedPath());
        // A wide picture is stacked: the original (red left) at the top, the flipped edit (blue left) below.
        assertEquals(320, saved.getWidth());
        assertEquals(430, saved.getHeight());
        // The sample points sit in the left part of each stacked image. y 110 falls in the upper
        // original (red), and y 320 in the lower flipped edit (blue).
        assertTrue(red(saved.getPixel(30, 110)));
        assertTrue(blue(saved.getPixel(30, 320)));
    }

    @Test
    public void compareWithTheOriginalGoneKeepsTheEditAlone() {
        ProcessActivity activity = start(Uri.fromFile(new File(picture)));
        click(activity, R.id.process_linbtn_base_save_share);
        // The source file is deleted while the share box is open. Compare then has no original to
        // add, and the saved file is the 300x200 edit alone.
        assertTrue(new File(picture).delete());
        click(activity, R.id.process_linbtn_share_compare);
        click(activity, R.id.process_linbtn_share_save);
        Bitmap saved = BitmapFactory.decodeFile(savedPath());
        assertEquals(300, saved.getWidth());
        assertEquals(200, saved.getHeight());
    }

    @Test
    public void revertAsksThenReloadsTheOriginal() {
        ProcessActivity activity = start(Uri.fromFile(new File(picture)));
        click(activity, R.id.process_linbtn_base_rotate);
        click(activity, R.id.process_linbtn_rot_clock);
        click(activity, R.id.process_linbtn_rot_ok);
        click(activity, R.id.process_iv_top_revert);
        // Declining keeps the rotated 200-wide base. Accepting reloads the original from the file
        // at 300 wide with red on the left.
        confirm(false);
        assertEquals(200, base(activity).getWidth());
        click(activity, R.id.process_iv_top_revert);
        confirm(true);
        assertEquals(300, base(activity).getWidth());
        assertTrue(red(base(activity).getPixel(50, 100)));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.process_iv_top_revert).getVisibility());
    }

    @Test
    public void backAsksBeforeLeavingOnlyAfterAnEdit() {
        ProcessActivity activity = start(Uri.fromFile(new File(picture)));
        click(activity, R.id.process_linbtn_base_rotate);
        // Back with the rotate box open does not leave the editor. After that, a click on
        // rot_clock still leaves the main toolbox showing.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        click(activity, R.id.process_linbtn_rot_clock);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.process_lin_toolbox).getVisibility());

        click(activity, R.id.process_linbtn_base_rotate);
        click(activity, R.id.process_linbtn_rot_clock);
        click(activity, R.id.process_linbtn_rot_ok);
        // Once an edit is committed, back asks first. Declining stays in the editor, and accepting
        // finishes it.
        activity.onBackPressed();
        confirm(false);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        confirm(true);
        assertTrue(activity.isFinishing());

        // A fresh editor with no edits finishes on back without a dialog.
        ProcessActivity unedited = start(Uri.fromFile(new File(picture)));
        unedited.onBackPressed();
        assertTrue(unedited.isFinishing());
    }

    @Test
    public void helpOpensOnFirstUseOfSmartAndLassoAndFromItsButton() {
        ProcessActivity activity = start(Uri.fromFile(new File(picture)));
        // Opening the background tools sets the top title to "Background" and starts HelpActivity
        // with helptype 1.
        click(activity, R.id.process_linbtn_base_background);
        assertEquals("Background", ((TextView) activity.findViewById(R.id.process_tv_top_desc)).getText().toString());
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(1, help.getIntExtra("helptype", -1));

        // The first use of smart starts help with helptype 0.
        click(activity, R.id.process_linbtn_bg_smart);
        help = shadowOf(activity).getNextStartedActivity();
        assertEquals(0, help.getIntExtra("helptype", -1));

        click(activity, R.id.process_linbtn_bg_lasso);
        // Lasso starts nothing here. The help button in this box opens helptype 1 on request.
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(activity, R.id.process_linbtn_bgup_help);
        help = shadowOf(activity).getNextStartedActivity();
        assertNotNull(help);
        assertEquals(1, help.getIntExtra("helptype", -1));
    }
}
