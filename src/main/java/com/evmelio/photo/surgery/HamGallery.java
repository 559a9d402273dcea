/*
 * Hosts the gallery pager and feeds it media-store data. Once storage permission is present,
 * initPager sets up a GalleryPagerAdapter on the second page and starts a MediaLoader. Each load
 * result arrives in onLoadResult, which hands the adapter the full, selected and folder lists and
 * refreshes the fragments when the item count has changed. Fragments call back through
 * GalleryCallback: a folder choice rebuilds folderItems from allItems, and a reload request
 * refreshes each GalleryFragment. The ad banner, when present, follows the activity's resume,
 * pause and destroy calls.
 */
package com.evmelio.photo.surgery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.fitness.model.shaper.body.camera.R;
import com.velvitia.base.util.FileHelper;
import com.evmelio.photo.surgery.fragment.DirectoryFragment;
import com.evmelio.photo.surgery.fragment.GalleryCallback;
import com.evmelio.photo.surgery.fragment.GalleryFragment;
import com.evmelio.photo.surgery.fragment.GalleryPagerAdapter;
import com.evmelio.photo.surgery.fragment.MediaLoader;
import com.evmelio.photo.surgery.fragment.MediaStoreData;
import com.evmelio.photo.surgery.guide.AdBanner;
import com.evmelio.photo.surgery.guide.AppData;
import com.evmelio.photo.surgery.guide.MediaPathResolver;

import java.util.ArrayList;
import java.util.List;

public class HamGallery extends BasePermissionActivity implements
        LoaderManager.LoaderCallbacks, View.OnClickListener, GalleryCallback {

    /**
     * Bucket-change type handled by onBucketChanged; it is also the value onActivityResult reads
     * when no result type extra is present.
     */
    public static final int TYPE_FOLDER = 0;

    public static final int TYPE_DELETE = 1;

    /**
     * Result type that HamPhotos.onPathSelected sends back, with the chosen path under
     * EXTRA_START_PATH.
     */
    public static final int TYPE_PATH = 2;

    public static final String EXTRA_START_PATH = "start_path";

    public static final String EXTRA_RESULT_TYPE = "result_type";

    public static final String EXTRA_DELETE_PATH = "delete_path";

    public static final int REQUEST_CODE = 10;

    static final String TAG = AppData.getTag(HamGallery.class);

    private ViewPager pager = null;

    private GalleryPagerAdapter pagerAdapter = null;

    AdBanner adBanner = null;

    /**
     * Null until the first load finishes; onLoadResult replaces it with each new result.
     */
    List<MediaStoreData> allItems = null;

    /**
     * Folder view list, rebuilt by loadFolder: a placeholder "root" entry followed by copies of
     * the chosen bucket's items.
     */
    List<MediaStoreData> folderItems = new ArrayList<MediaStoreData>();

    List<MediaStoreData> selectedItems = new ArrayList<MediaStoreData>();

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks signature forces this unchecked cast; MediaLoader is the only
        // loader created here.
        onLoadResult(loader, (List<MediaStoreData>) data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ham_gallery);
        initAd();
        Log.d(TAG, "=======startHamGallery =========== onCreate ");
        // Without permission the pager is not built here; onPermissionGranted builds it later.
        if (checkStoragePermission()) {
            initPager();
        }
    }

    private void initAd() {
        // An adType of 0 means no banner, so adBanner stays null and the lifecycle methods skip
        // it.
        if (AppData.adType != 0) {
            LinearLayout linAdvertise = (LinearLayout) findViewById(R.id.hg_lin_advertise);
            adBanner = new AdBanner(this, this, linAdvertise, AppData.adType);
        }
    }

    private void initPager() {
        pager = (ViewPager) findViewById(R.id.hg_pager);
        findViewById(R.id.hg_iv_back).setOnClickListener(this);
        pagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager());
        pagerAdapter.setListener(this);
        pagerAdapter.setContext(this);
        pager.setAdapter(pagerAdapter);
        // Opens on the second page (index 1) rather than the first.
        pager.setCurrentItem(1);
        // initLoader reuses a loader already registered under this id, so running initPager again
        // does not start a second one.
        getSupportLoaderManager()
                .initLoader(R.id.loader_id_media_store_data, null, this);
    }

    @Override
    public void onBucketChanged(int type, String bucketName) {
        switch (type) {
            case TYPE_FOLDER:
                loadFolder(bucketName);
                break;

            default:
                break;
        }
    }

    @Override
    public void onReloadRequested() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                if (fragment instanceof GalleryFragment) {
                    ((GalleryFragment) fragment).refreshData();
                }
            }
        }
    }

    private void loadFolder(String bucketName) {
        folderItems.clear();
        folderItems.add(new MediaStoreData(0, null, "root", "", 0, 0, 0,
                MediaStoreData.MediaType.IMAGE));
        if (bucketName != null) {
            // Only exact bucket matches are copied, so a null or unknown name leaves just the
            // placeholder.
            for (int i = 0; i < allItems.size(); i++) {
                if (allItems.get(i).bucketName.equals(bucketName)) {
                    MediaStoreData d = new MediaStoreData(allItems.get(i));
                    folderItems.add(d);
                }
            }
            // If the bucket held exactly one item (a size of 2 counts the placeholder) and that
            // file is gone from disk, the folder list is emptied, placeholder included, and the
            // stale entry is dropped from allItems. Example: a bucket whose only photo was deleted
            // outside the app.
            if (folderItems.size() == 2
                    && !FileHelper
                            .exists(MediaPathResolver.getPath(this,
                                    folderItems.get(1).uri))) {
                // remember the missing item's uri before the list is emptied
                Uri missingUri = folderItems.get(1).uri;
                folderItems.clear();
                removeItemByUri(missingUri);
            }
        }
    }

    /**
     * Removes only the first entry with this uri; the break stops the loop right after the removal
     * shifts the later indices.
     */
    private void removeItemByUri(Uri uri) {
        for (int i = 0; i < allItems.size(); i++) {
            if (allItems.get(i).uri.equals(uri)) {
                allItems.remove(i);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the request made with REQUEST_CODE and confirmed with RESULT_OK are
        // read; cancelled results go straight to the superclass.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            int type = data.getIntExtra(EXTRA_RESULT_TYPE, 0);
            switch (type) {
                case TYPE_DELETE:
                    data.getStringExtra(EXTRA_DELETE_PATH);
                    break;
                case TYPE_PATH:
                    String path = data.getStringExtra(EXTRA_START_PATH);
                    Log.d(TAG, "HamGallery : onActivityResult : path : " + path
                            + " ===========");
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gives every GalleryFragment and DirectoryFragment the current adapter and asks each to
     * redraw. getFragments can return null before any fragment has been added, hence the check.
     */
    public void refreshFragments() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    if (fragment instanceof GalleryFragment) {
                        ((GalleryFragment) fragment)
                                .setPagerAdapter(pagerAdapter);
                        ((GalleryFragment) fragment).refreshData();
                    } else if (fragment instanceof DirectoryFragment) {
                        ((DirectoryFragment) fragment)
                                .setPagerAdapter(pagerAdapter);
                        ((DirectoryFragment) fragment).refreshData();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hg_iv_back:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        if (adBanner != null) {
            adBanner.resume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (adBanner != null) {
            adBanner.pause(true);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adBanner != null) {
            adBanner.destroy(false);
            adBanner = null;
        }
        super.onDestroy();
    }

    @Override
    void onPermissionGranted(int requestCode) {
        // Builds the pager and starts the loader first, then refreshes any fragments the manager
        // already holds.
        initPager();
        refreshFragments();
    }

    @Override
    void onPermissionDenied(int requestCode) {
    }

    @Override
    public Loader<List<MediaStoreData>> onCreateLoader(int id, Bundle args) {
        return new MediaLoader(this);
    }

    /**
     * Runs only after initPager, because the loader is started there and pagerAdapter must already
     * exist. Example: a previous result of 120 items followed by one of 119 sets needResetAdapter
     * and refreshes the fragments, while a second result of 120 only updates the adapter's lists.
     * A null result, or the very first result, always triggers a refresh.
     */
    public void onLoadResult(Loader<List<MediaStoreData>> loader, List<MediaStoreData> data) {
        boolean needResetAdapter = (data == null || allItems == null || data
                .size() != allItems.size());
        allItems = data;
        pagerAdapter.setMediaLists(allItems, selectedItems, folderItems);
        if (needResetAdapter) {
            refreshFragments();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }
}
