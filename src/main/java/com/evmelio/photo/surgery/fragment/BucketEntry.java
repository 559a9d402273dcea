package com.evmelio.photo.surgery.fragment;

/**
 * Holder for a photo's path and the name of its bucket. Both fields start null.
 */
public class BucketEntry {
    public String bucketName;
    public String path;
}
