package com.evmelio.photo.surgery.fragment;

/**
 * DirectoryFragment calls onBucketChanged with position 0 and the bucket name when a folder is
 * opened.
 */
public interface GalleryCallback {
    void onBucketChanged(int position, String item);

    void onReloadRequested();
}
