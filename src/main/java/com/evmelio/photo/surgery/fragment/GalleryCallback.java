package com.evmelio.photo.surgery.fragment;

/**
 * DirectoryFragment calls onBucketChanged with type HamGallery.TYPE_FOLDER and the bucket name when
 * a folder is opened.
 */
public interface GalleryCallback {
    void onBucketChanged(int type, String bucketName);

    void onReloadRequested();
}
