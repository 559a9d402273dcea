/*
 * Supplies the gallery's two pages, the folder list at 0 and all images at 1, and holds the media
 * lists and callback those pages read. Each fragment it creates gets its position and a reference
 * to this adapter. Through that reference, setMediaLists and setListener feed both pages via
 * getImages, getBuckets and getListener. Titles come from the gallery_titles string array, read by
 * page position.
 */
package com.evmelio.photo.surgery.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.fitness.model.shaper.body.camera.R;
import com.evmelio.photo.surgery.guide.AppData;

import java.util.List;

public class GalleryPagerAdapter extends FragmentPagerAdapter {
    public final static int PAGE_DIRECTORY = 0;
    public final static int PAGE_ALL = 1;
    static final int PAGE_COUNT = 2;

    static final String TAG = AppData.getTag(GalleryPagerAdapter.class);
    public GalleryCallback listener = null;
    Context context = null;
    List<MediaStoreData> images = null;
    List<MediaStoreData> buckets = null;
    List<MediaStoreData> recent = null;

    public GalleryPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Log.d(TAG, "===>getItem position : " + position);
        BaseGalleryFragment fragment = null;
        switch (position) {
            case PAGE_DIRECTORY:
                fragment = new DirectoryFragment();
                break;
            case PAGE_ALL:
                fragment = new GalleryFragment();
                break;
        }
        // Positions other than 0 and 1 return null.
        if (fragment == null)
            return null;

        fragment.setPosition(position);
        fragment.setPagerAdapter(this);

        return fragment;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Without setContext, the tabs get empty titles.
        if (context == null)
            return "";
        String[] titles = context.getResources().getStringArray(R.array.gallery_titles);
        // The array needs at least PAGE_COUNT entries; position 1, for example, reads the second
        // title.
        return titles[position];
    }

    public void setListener(GalleryCallback listener) {
        this.listener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setMediaLists(List<MediaStoreData> images, List<MediaStoreData> recent, List<MediaStoreData> buckets) {
        // The lists are stored by reference, so the pages see whatever these lists hold on their
        // next read.
        this.images = images;
        this.buckets = buckets;
        this.recent = recent;
    }

    public List<MediaStoreData> getImages() {
        return images;
    }

    public List<MediaStoreData> getBuckets() {
        return buckets;
    }

    public List<MediaStoreData> getRecent() {
        return recent;
    }

    public GalleryCallback getListener() {
        return listener;
    }
}
