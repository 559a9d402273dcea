package com.velvitia.base.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Hands a picture file to other apps through an ACTION_SEND chooser.
 */
public class ShareHelper {
    /** The authority of the app's FileProvider (see the manifest). */
    public static String authority(Activity activity) {
        return activity.getPackageName() + ".fileprovider";
    }

    public static void shareImage(Activity activity, String path) {
        Uri uri = FileProvider.getUriForFile(activity, authority(activity), new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
