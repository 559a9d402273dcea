package com.velvitia.base.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import com.velvitia.base.util.BitmapUtils;

import java.io.File;

/**
 * Shows picture files in ImageViews as small decoded thumbnails, kept in a memory cache keyed by
 * path and modification time (so a rewritten file is decoded again).
 */
public class ImageLoader {
    static final int THUMB_SIZE = 256;

    /** Shown when a file can't be decoded; 0 leaves the view empty. */
    public int defaultImageRes = 0;
    Context context;
    LruCache<String, Bitmap> cache = new LruCache<>(32);

    public ImageLoader(Context context) {
        this.context = context;
    }

    public void release() {
        cache.evictAll();
    }

    /** The loader's own copy of a picture: a file in the app's cache folder named by the path's hash. */
    public File getFile(String path) {
        File dir = new File(context.getCacheDir(), "thumbs");
        dir.mkdirs();
        return new File(dir, String.valueOf(path.hashCode()));
    }

    /** Shows the loader's copy of the picture when there is one, else the picture's own file. */
    public void displayImage(String path, ImageView imageView) {
        File file = getFile(path);
        if (!file.isFile()) {
            file = new File(path);
        }
        String key = file.getAbsolutePath() + "@" + file.lastModified();
        Bitmap bitmap = cache.get(key);
        if (bitmap == null && file.isFile()) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapUtils.decodeFile(file.getPath(), opts);
            opts.inSampleSize = 1;
            while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= THUMB_SIZE) {
                opts.inSampleSize *= 2;
            }
            opts.inJustDecodeBounds = false;
            bitmap = BitmapUtils.decodeFile(file.getPath(), opts);
            if (bitmap != null) {
                cache.put(key, bitmap);
            }
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (defaultImageRes > 0) {
            imageView.setImageResource(defaultImageRes);
        }
    }
}
