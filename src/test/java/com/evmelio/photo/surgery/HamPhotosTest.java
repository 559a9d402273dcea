/*
 * Robolectric tests of the crop screen. Each test writes a 400x300 JPEG of coloured 10 px blocks
 * to a temporary folder and starts HamPhotos with its path. The tests move the crop frame by
 * dragging at view coordinates, found from the scale and offsets that fit and centre the photo in
 * HPhotoView. Confirming writes the crop to the path given by buildCropPath, opens ProcessActivity
 * on it, and returns that path as the result. The tests compare the crop with the matching region
 * of the original using meanDiff. Other cases cover an EXIF rotation, confirming the untouched
 * frame, cancelling, a missing file and a file that is not a picture.
 */
package com.evmelio.photo.surgery;

import static com.evmelio.photo.surgery.EditorTests.drag;
import static com.evmelio.photo.surgery.EditorTests.idle;
import static com.evmelio.photo.surgery.EditorTests.meanDiff;
import static com.evmelio.photo.surgery.EditorTests.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.evmelio.photo.surgery.fragment.HPhotoView;
import com.fitness.model.shaper.body.camera.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HamPhotosTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        // Storage access is granted before each test. The returned application is used to build
        // the start intents.
        app = EditorTests.grantStorage();
    }

    /** A 400x300 JPEG of 10 px blocks, each a colour of its own. */
    private String writePicture() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        for (int bx = 0; bx < 40; bx++) {
            for (int by = 0; by < 30; by++) {
                // Red changes with the column, green with the row and blue with both. A crop that
                // lands a block away from the expected region therefore picks up different
                // colours, and meanDiff catches it.
                paint.setColor(Color.rgb(bx * 97 % 256, by * 61 % 256, (bx + by) * 37 % 256));
                canvas.drawRect(bx * 10, by * 10, bx * 10 + 10, by * 10 + 10, paint);
            }
        }
        return write(tmp, "photo.jpg", bmp, Bitmap.CompressFormat.JPEG).getPath();
    }

    private HamPhotos start(String path) {
        Intent intent = new Intent(app, HamPhotos.class).putExtra(HamPhotos.EXTRA_PATH, path);
        // setup() carries the activity through to resume. The idle that follows runs work posted
        // during start-up before the test reads view sizes.
        HamPhotos activity = Robolectric.buildActivity(HamPhotos.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void cropFrameMovedByTouchIsSavedAndOpenedInEditor() throws Exception {
        String path = writePicture();
        Bitmap original = BitmapFactory.decodeFile(path);
        HamPhotos activity = start(path);
        HPhotoView view = activity.findViewById(R.id.hp_pview_crop);
        int w = view.getWidth(), h = view.getHeight();
        // The photo is fitted and centred: s maps the original's pixels to the view's.
        float s = Math.min(w / 400f, h / 300f), ox = (w - 400 * s) / 2, oy = (h - 300 * s) / 2;

        Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        // Three points, each 5 px inside its block so that JPEG edges and scaling blur do not
        // reach it. They are checked against the drawn view. A tolerance of 12 allows for
        // compression and resampling.
        for (int[] p : new int[][] {{15, 15}, {215, 155}, {385, 285}}) {
            Bitmap one = Bitmap.createBitmap(original, p[0], p[1], 1, 1);
            Bitmap shown = Bitmap.createBitmap(shot, (int) (ox + p[0] * s), (int) (oy + p[1] * s), 1, 1);
            assertTrue(meanDiff(one, shown) < 12);
        }

        // Top-left corner to (100,80), bottom-right to (300,230), then the frame moves by (20,30).
        drag(view, ox, oy, ox + 100 * s, oy + 80 * s);
        drag(view, ox + 400 * s, oy + 300 * s, ox + 300 * s, oy + 230 * s);
        drag(view, ox + 200 * s, oy + 155 * s, ox + 220 * s, oy + 185 * s);
        activity.findViewById(R.id.hp_linbtn_crop_edit).performClick();

        // The crop's location comes from buildCropPath on the source path, so the test finds the
        // file without being told where it is.
        String cropPath = HamPhotos.buildCropPath(activity, path);
        Bitmap crop = BitmapFactory.decodeFile(cropPath);
        assertEquals(200, crop.getWidth());
        assertEquals(150, crop.getHeight());
        // The crop must match the original's region at (120,110) of the same 200x150 size, with a
        // tolerance of 6 for recompression.
        assertTrue(meanDiff(Bitmap.createBitmap(original, 120, 110, 200, 150), crop) < 6);

        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProcessActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(cropPath)), editor.getData());
        // The result carries TYPE_PATH and the crop path, and the screen finishes after handing
        // the crop to the editor.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(HamGallery.TYPE_PATH, result.getIntExtra(HamGallery.EXTRA_RESULT_TYPE, -1));
        assertEquals(cropPath, result.getStringExtra(HamGallery.EXTRA_START_PATH));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photoTurnedByExifIsShownAndCroppedUpright() throws Exception {
        String path = writePicture();
        Bitmap original = BitmapFactory.decodeFile(path);
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        HamPhotos activity = start(path);
        // Shown upright as 300x400: the top-left corner of the frame goes to (50,100).
        HPhotoView view = activity.findViewById(R.id.hp_pview_crop);
        // With ORIENTATION_ROTATE_90 the photo is shown upright as 300 wide and 400 tall, so the
        // fit scale uses those sizes.
        float s = Math.min(view.getWidth() / 300f, view.getHeight() / 400f);
        float ox = (view.getWidth() - 300 * s) / 2, oy = (view.getHeight() - 400 * s) / 2;
        // Only the top-left corner moves, to (50,100). The frame keeps its bottom-right at
        // (300,400), giving a 250x300 crop.
        drag(view, ox, oy, ox + 50 * s, oy + 100 * s);
        activity.findViewById(R.id.hp_linbtn_crop_edit).performClick();

        Bitmap crop = BitmapFactory.decodeFile(HamPhotos.buildCropPath(activity, path));
        Matrix turn = new Matrix();
        turn.setRotate(90);
        // Turning the decoded original 90 degrees gives the upright 300x400 picture whose
        // coordinates the crop is measured in.
        Bitmap upright = Bitmap.createBitmap(original, 0, 0, 400, 300, turn, false);
        assertEquals(250, crop.getWidth());
        assertEquals(300, crop.getHeight());
        assertTrue(meanDiff(Bitmap.createBitmap(upright, 50, 100, 250, 300), crop) < 6);
    }

    @Test
    public void wholeFrameConfirmedAsItOpensKeepsThePhotosSize() throws Exception {
        String path = writePicture();
        HamPhotos activity = start(path);
        // With no drag, the frame covers the whole photo, so the crop keeps the full 400x300 size
        // and matches the source.
        activity.findViewById(R.id.hp_linbtn_crop_edit).performClick();
        Bitmap crop = BitmapFactory.decodeFile(HamPhotos.buildCropPath(activity, path));
        assertEquals(400, crop.getWidth());
        assertEquals(300, crop.getHeight());
        assertTrue(meanDiff(BitmapFactory.decodeFile(path), crop) < 6);
    }

    @Test
    public void cancelReturnsCanceledWithoutEditor() throws Exception {
        HamPhotos activity = start(writePicture());
        // Cancel finishes with RESULT_CANCELED and writes no crop, starting no editor.
        activity.findViewById(R.id.hp_linbtn_crop_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingPathToastsAndFinishes_notAPictureShowsNotFoundDialog() throws Exception {
        // A path with no file shows a toast and finishes with RESULT_CANCELED before any view is
        // used.
        HamPhotos missing = start(new File(tmp.getRoot(), "gone.jpg").getPath());
        assertEquals("Photo error : path not found!", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(missing).getResultCode());
        assertTrue(missing.isFinishing());

        // The file exists but holds text, so it fails to decode as a picture. This gives the
        // not-found dialog instead of the toast.
        File text = tmp.newFile("notes.jpg");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a picture".getBytes("UTF-8"));
        }
        HamPhotos activity = start(text.getPath());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_filenotfound),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
