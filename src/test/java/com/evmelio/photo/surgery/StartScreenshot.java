package com.evmelio.photo.surgery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.evmelio.photo.surgery.fragment.MediaStoreStandIn;
import com.fitness.model.shaper.body.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The start command: launches the manifest's launcher activity as a first run would, and writes what
 * the screen shows to the build dir: start-first-run.png (the tour), then start-home.png (the home
 * screen the tour ends in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartScreenshot {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The device's media store, which the gallery reads (stand-in: stubs/).
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = launch(launch);
        // A first run: the launcher hands over to the tour.
        Activity shown = follow(launcher);
        save(shown, "start-first-run.png");
        while (shown instanceof CoverActivity) {
            shown.findViewById(R.id.cover_tv_next).performClick();
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next != null) {
                shown = launch(next);
            }
        }
        save(shown, "start-home.png");
    }

    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static Activity follow(Activity a) throws Exception {
        Intent next = shadowOf(a).getNextStartedActivity();
        return a.isFinishing() && next != null ? launch(next) : a;
    }

    private static void save(Activity a, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The build dir (target/): where the build's test config puts the resources it made.
        Properties config = new Properties();
        try (InputStream in = StartScreenshot.class.getClassLoader()
                .getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        File dir = new File(config.getProperty("android_resource_apk")).getParentFile();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + new File(dir, name));
    }
}
