package com.evmelio.photo.surgery.guide;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.fitness.model.shaper.body.camera.R;

/**
 * The app's shared settings and state, and the one image engine that the editor and its tasks use.
 */
public class AppData {
    public static boolean DEBUG = false;
    /** Ad banner kind; 0 shows no banner. */
    public static int adType = 0;
    /** Store the share text links to: 0 Play, 1 none, 2 T store, 3 N store. */
    public static int storeType = 0;
    public static String popupBannerKey = "";
    /** Shows the template mesh in every display mode of the guide editor. */
    public static boolean showMesh = false;
    /** Shows the waist guide image under the warp guide. */
    public static boolean showGuide = false;
    public static boolean expertModeShown = false;
    public static boolean widthUnlocked = false;
    public static boolean longLegsUnlocked = false;
    public static boolean invTriangleUnlocked = false;
    public static String photoDirName = "BodyShaper";
    public static String savedFileName = "BodyShaper";
    public static int placeholderRes = R.drawable.placeholder;
    /** Side of the square picture the filter previews are made from. */
    public static int previewSize = 120;
    /** The settings' picture resolution (key_list_set_res) when none is chosen. */
    public static final String DEFAULT_BASE_SIZE = "1280";

    public static ImageProcessor imageProcessor;

    public static synchronized void init() {
        if (imageProcessor == null) {
            imageProcessor = new ImageProcessor();
        }
    }

    public static String getTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    /** The longer side of the screen, in px. */
    public static int getScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    /** The largest side a picture is decoded at for showing on this screen. */
    public static int getMaxImageSize(Activity activity) {
        return Math.min(2048, getScreenSize(activity) * 2);
    }

    /** The longer side the editor scales its picture to: the resolution chosen in the settings. */
    public static int getBaseSize(Context context) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("key_list_set_res", DEFAULT_BASE_SIZE));
    }
}
