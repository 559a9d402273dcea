package com.evmelio.photo.surgery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.evmelio.photo.surgery.surface.ResultSurfaceView;
import com.fitness.model.shaper.body.camera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProcessActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private String picture;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The editor's tasks run at once on the calling thread; their results come through the looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        picture = writePicture();
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    /** A 300x200 JPEG: left half red, right half blue. */
    private String writePicture() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.RED);
        canvas.clipRect(150, 0, 300, 200);
        canvas.drawColor(Color.BLUE);
        File file = tmp.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getPath();
    }

    private ProcessActivity start(Uri uri) {
        Intent intent = new Intent(app, ProcessActivity.class).setData(uri);
        ProcessActivity activity = Robolectric.buildActivity(ProcessActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(ProcessActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static Bitmap base(ProcessActivity activity) {
        return ((ResultSurfaceView) activity.findViewById(R.id.process_surface)).getBitmapBase();
    }

    private static void confirm(boolean yes) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** Decodes through a java.io stream (BitmapFactory.decodeFile needs java.io opened to Robolectric). */
    private static Bitmap decode(String path, BitmapFactory.Options options) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private static boolean red(int color) {
        return Color.red(color) > 200 && Color.blue(color) < 60;
    }

    private static boolean blue(int color) {
        return Color.blue(color) > 200 && Color.red(color) < 60;
    }

    @Test
    public void opensThePictureWithTheMainToolbar() {
        ProcessActivity activity = start(Uri.fromFile(new File(picture)));
        Bitmap bmp = base(activity);
        assertEquals(300, bmp.getWidth());
        assertEquals(200, bmp.getHeight());
        assertTrue(red(bmp.getPixel(50, 100)) && blue(bmp.getPixel(250, 100)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.process_lin_toolbox).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.process_lin_progress).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aUriWithoutPathShowsTheErrorAndFinishes() {
        ProcessActivity activity = start(Uri.parse("http://example.com/photo.jpg"));
        assertEquals("Bitmap error : please try again!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotateCommitsOnOkAndCancelLeavesIt() {
        ProcessActivity activity = start(Uri.fromFile(new File(picture)));
        click(activity, R.id.process_linbtn_base_rotate);
        click(activity, R.id.process_linbtn_rot_clock);
        click(activity, R.id.process_linbtn_rot_cancel);
        assertEquals(300, base(activity).getWidth());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.process_lin_toolbox).getVisibility());

        click(activity, R.id.process_linbtn_base_rotate);
        click(activity, R.id.process_linbtn_rot_clock);
        click(activity, R.id.process_linbtn_rot_ok);
        assertEquals(200, base(activity).getWidth());
        assertEquals(300, base(activity).getHeight());
        // Turned clockwise, the red left half is now on top.
        assertTrue(red(base(activity).getPixel(100, 50)) && blue(base(activity).getPixel(100, 250)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.process_iv_top_revert).getVisibility());
    }

    @Test
    public void saveWritesAJpegAndTellsTheMediaScanner() throws Exception {
        ProcessActivity activity = start(Uri.fromFile(new File(picture)));
        click(activity, R.id.process_linbtn_base_save_share);
        click(activity, R.id.process_linbtn_share_save);
        String path = ShadowToast.getTextOfLatestToast().toString().replace("Saved : ", "");
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap saved = decode(path, options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(300, saved.getWidth());
        assertEquals(200, saved.getHeight());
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
        assertEquals("content", uri.getScheme());
        File shared = new File(app.getExternalCacheDir(), uri.getLastPathSegment());
        Bitmap bmp = decode(shared.getPath(), null);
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
        click(activity, R.id.process_linbtn_share_compare);
        click(activity, R.id.process_linbtn_share_save);
        Bitmap saved = decode(ShadowToast.getTextOfLatestToast().toString().replace("Saved : ", ""), null);
        // A wide picture is stacked: the original (red left) at the top, the flipped edit (blue left) below.
        assertEquals(320, saved.getWidth());
        assertEquals(430, saved.getHeight());
        assertTrue(red(saved.getPixel(30, 110)));
        assertTrue(blue(saved.getPixel(30, 320)));
    }

    @Test
    public void revertAsksThenReloadsTheOriginal() {
        ProcessActivity activity = start(Uri.fromFile(new File(picture)));
        click(activity, R.id.process_linbtn_base_rotate);
        click(activity, R.id.process_linbtn_rot_clock);
        click(activity, R.id.process_linbtn_rot_ok);
        click(activity, R.id.process_iv_top_revert);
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
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        click(activity, R.id.process_linbtn_rot_clock);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.process_lin_toolbox).getVisibility());

        click(activity, R.id.process_linbtn_base_rotate);
        click(activity, R.id.process_linbtn_rot_clock);
        click(activity, R.id.process_linbtn_rot_ok);
        activity.onBackPressed();
        confirm(false);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        confirm(true);
        assertTrue(activity.isFinishing());

        ProcessActivity unedited = start(Uri.fromFile(new File(picture)));
        unedited.onBackPressed();
        assertTrue(unedited.isFinishing());
    }

    @Test
    public void helpOpensOnFirstUseOfSmartAndLassoAndFromItsButton() {
        ProcessActivity activity = start(Uri.fromFile(new File(picture)));
        click(activity, R.id.process_linbtn_base_background);
        assertEquals("Background", ((TextView) activity.findViewById(R.id.process_tv_top_desc)).getText().toString());
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(1, help.getIntExtra("helptype", -1));

        click(activity, R.id.process_linbtn_bg_smart);
        help = shadowOf(activity).getNextStartedActivity();
        assertEquals(0, help.getIntExtra("helptype", -1));

        click(activity, R.id.process_linbtn_bg_lasso);
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(activity, R.id.process_linbtn_bgup_help);
        help = shadowOf(activity).getNextStartedActivity();
        assertNotNull(help);
        assertEquals(1, help.getIntExtra("helptype", -1));
    }
}
