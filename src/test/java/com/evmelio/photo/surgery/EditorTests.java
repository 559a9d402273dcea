package com.evmelio.photo.surgery;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

/** The set-up the editor's tests share: storage granted, the editor's tasks run at once, a picture opened. */
final class EditorTests {
    private EditorTests() {
    }

    static Application grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return app;
    }

    /** Grants storage; the editor's tasks run at once on the calling thread, their results come through the looper. */
    static Application setUp() {
        Application app = grantStorage();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        return app;
    }

    /** Undoes {@link #setUp()}: call it from the test's @After. */
    static void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    /** Writes bmp to a new file of tmp at quality 100. */
    static File write(TemporaryFolder tmp, String name, Bitmap bmp, Bitmap.CompressFormat format) throws IOException {
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(format, 100, out);
        }
        return file;
    }

    /** Opens the picture in the editor as the gallery does. */
    static ProcessActivity start(Uri uri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProcessActivity.class).setData(uri);
        ProcessActivity activity = Robolectric.buildActivity(ProcessActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The path that the latest "Saved : " toast names. */
    static String savedPath() {
        return ShadowToast.getTextOfLatestToast().toString().replace("Saved : ", "");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out at width x height and taps the item at position, as a finger does. */
    static void tap(RecyclerView list, int position, int width, int height) {
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, width, height);
        View item = list.getLayoutManager().findViewByPosition(position);
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }
}
