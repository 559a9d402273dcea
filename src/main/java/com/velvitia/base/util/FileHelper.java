package com.velvitia.base.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's files: its work folder, temp folder, new save and share paths, and plain file jobs.
 */
public class FileHelper {
    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean isValidPath(String path) {
        return exists(path) && new File(path).isFile();
    }

    public static boolean delete(String path) {
        return path != null && new File(path).delete();
    }

    /** Makes the folder of the path and removes a file already there. */
    public static void preparePath(String path) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        file.delete();
    }

    public static boolean copy(String src, String dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The app's private folder for the editor's working files. */
    public static String getWorkDir(Context context) {
        return mkdirs(new File(context.getFilesDir(), "work"));
    }

    public static String getTempDir(Context context) {
        return mkdirs(context.getCacheDir());
    }

    /** A new path in the work folder named by the time, without an extension. */
    public static String newFilePath(Context context) {
        return getWorkDir(context) + File.separator + timeStamp();
    }

    /** A new JPEG path in the pictures folder, for saving to the gallery. */
    public static String newSavePath(Context context, String name) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir + File.separator + name + "_" + timeStamp() + ".jpg";
    }

    /** The JPEG path that a picture is written to before it is shared. */
    public static String newSharePath(Context context, String name) {
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return mkdirs(dir) + File.separator + name + "_share.jpg";
    }

    private static String timeStamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    private static String mkdirs(File dir) {
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
