package com.evmelio.photo.surgery.fragment;

/**
 * Holder for a bucket's title and path. Both fields start null.
 */
public class BucketEntry {
    public String title;
    public String path;
}
