// Stand-in for the device's media store (the `media` content provider), for runs under Robolectric,
// which has none: it lists the image files under the external storage folder, one album (bucket)
// per folder, with the columns the gallery reads. Register it for the authority "media", e.g.
// Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").
package com.evmelio.photo.surgery.fragment;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images.ImageColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MediaStoreStandIn extends ContentProvider {
    private static final String[] COLUMNS = {ImageColumns._ID, ImageColumns.DATE_TAKEN,
            ImageColumns.DATE_MODIFIED, ImageColumns.MIME_TYPE, ImageColumns.BUCKET_DISPLAY_NAME,
            ImageColumns.ORIENTATION, ImageColumns.DATA};

    /** External storage at set-up; not looked up by callers that may outlive the test. */
    private File root;

    @Override
    public boolean onCreate() {
        root = Environment.getExternalStorageDirectory();
        return true;
    }

    /** The image files under external storage, sorted by path; a file's id is its index + 1. */
    private List<File> images() {
        List<File> files = new ArrayList<>();
        collect(root, files);
        Collections.sort(files);
        return files;
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.isDirectory()) {
                collect(f, out);
            } else if (mimeType(f) != null) {
                out.add(f);
            }
        }
    }

    private static String mimeType(File f) {
        String name = f.getName().toLowerCase(Locale.US);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        return name.endsWith(".png") ? "image/png" : null;
    }

    /** Only images: other kinds of media (e.g. video, thumbnails) give an empty list. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        if (!uri.getPath().contains("/images/media")) {
            return cursor;
        }
        List<File> files = images();
        long only = uri.getLastPathSegment().matches("\\d+") ? ContentUris.parseId(uri) : -1;
        for (int i = 0; i < files.size(); i++) {
            if (only != -1 && only != i + 1) {
                continue;
            }
            File f = files.get(i);
            Object[] row = new Object[cursor.getColumnCount()];
            for (int c = 0; c < row.length; c++) {
                row[c] = value(cursor.getColumnName(c), i + 1, f);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static Object value(String column, long id, File f) {
        switch (column) {
            case ImageColumns._ID: return id;
            case ImageColumns.DATE_TAKEN: return f.lastModified();
            case ImageColumns.DATE_MODIFIED: return f.lastModified() / 1000;
            case ImageColumns.MIME_TYPE: return mimeType(f);
            case ImageColumns.BUCKET_DISPLAY_NAME: return f.getParentFile().getName();
            case ImageColumns.ORIENTATION: return 0;
            case ImageColumns.DATA: return f.getAbsolutePath();
            default: return null;
        }
    }

    /** Opens an image's file, so pictures can be decoded from their content uri. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<File> files = images();
        int index = (int) ContentUris.parseId(uri) - 1;
        if (index < 0 || index >= files.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(files.get(index), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
