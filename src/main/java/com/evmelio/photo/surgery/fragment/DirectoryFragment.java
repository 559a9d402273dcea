/*
 * Shows one page with two views that swap in place. The first is a list of photo folders, one row
 * per bucket name taken from the pager adapter's images. The second is a four-column grid built
 * from the pager adapter's bucket list. Tapping a row switches to the grid and reports the folder
 * through the pager adapter's GalleryCallback. Tapping the first grid cell goes back to the list,
 * and any other cell opens HamPhotos for that picture. viewMode remembers the visible view so a
 * recreated view comes back the same, and refreshData refills the list only while it is showing.
 */
package com.evmelio.photo.surgery.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fitness.model.shaper.body.camera.R;
import com.evmelio.photo.surgery.GalleryInjector;
import com.evmelio.photo.surgery.HamGallery;
import com.evmelio.photo.surgery.ImageRequests;
import com.evmelio.photo.surgery.adapter.ItemTouchListener;
import com.evmelio.photo.surgery.guide.AppData;

import java.util.ArrayList;
import java.util.List;

public class DirectoryFragment extends BaseGalleryFragment {
    static final int VIEW_DIRECTORY = 0;
    static final int VIEW_GRID = 1;
    static final String TAG = AppData.getTag(DirectoryFragment.class);
    ListView listView = null;
    RecyclerView gridView = null;
    ViewGroup rootView = null;
    ImageRequests imageRequests;

    /**
     * Kept across view recreation; onCreateView applies it through updateVisibility.
     */
    int viewMode = VIEW_DIRECTORY;
    String currentBucket = "";

    public void onCreate(@Nullable Bundle before) {
        super.onCreate(before);
        // Created before onCreateView so both adapters built there receive this request source.
        imageRequests = GalleryInjector.with(this);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle before) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_directory, vg, false);

        // Both views are built every time, and only visibility decides which one the user sees.
        setUpListView(root);
        setUpGridView(root);

        updateVisibility(root);
        rootView = root;
        return root;
    }

    private void updateVisibility(ViewGroup root) {
        switch (viewMode) {
            case VIEW_DIRECTORY:
                root.findViewById(R.id.fd_recyc_grid).setVisibility(View.GONE);
                root.findViewById(R.id.fd_listview_directory).setVisibility(View.VISIBLE);
                break;
            case VIEW_GRID:
                root.findViewById(R.id.fd_recyc_grid).setVisibility(View.VISIBLE);
                root.findViewById(R.id.fd_listview_directory).setVisibility(View.GONE);
                break;
        }
    }

    private void setUpGridAdapter() {
        if (gridView == null)
            return;

        // Stays null when no pager adapter is attached, which gives an empty grid because the
        // adapter counts a null list as 0 items.
        List<MediaStoreData> buckets = null;
        if (pagerAdapter != null)
            buckets = pagerAdapter.getBuckets();
        GalleryGridAdapter gridAdapter = new GalleryGridAdapter(getActivity(), imageRequests, buckets);
        // Position 0 is drawn as a back icon rather than a picture.
        gridAdapter.setShowBackItem(true);
        gridView.setAdapter(gridAdapter);
    }

    private void setUpGridView(ViewGroup root) {
        gridView = root.findViewById(R.id.fd_recyc_grid);
        // Four columns, scrolling vertically.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        gridView.setLayoutManager(layoutManager);
        gridView.setHasFixedSize(true);

        setUpGridAdapter();
        gridView.addOnItemTouchListener(new ItemTouchListener(getActivity(), gridView, new ItemTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Cell 0 is the back item enabled by setShowBackItem(true).
                if (position == 0) {
                    //represent list mode
                    showDirectoryView();
                } else {
                    GalleryGridAdapter adapter = (GalleryGridAdapter) gridView.getAdapter();
                    if (adapter == null)
                        return;
                    // getItem returns null at or past the end of the list, so such a tap does
                    // nothing.
                    MediaStoreData data = adapter.getItem(position);
                    if (data == null) {
                        return;
                    }
                    //open hamphotos
                    openHamPhotos(1, data.uri, data.bucketName);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }

    private GalleryListAdapter getListAdapter() {
        if (listView == null)
            return null;
        ListAdapter raw = listView.getAdapter();
        // Any other adapter type held by the list gives null here.
        if (raw instanceof GalleryListAdapter)
            return (GalleryListAdapter) raw;
        return null;
    }

    private void setUpListView(View root) {
        // The adapter starts from an empty list, and fillListAdapter adds one entry per distinct
        // bucket name. It adds nothing while the pager adapter or its images are missing.
        List<MediaStoreData> images = new ArrayList<>();
        final GalleryListAdapter listAdapter = new GalleryListAdapter(
                getActivity(),
                R.layout.list_gallery_directory,
                R.id.gallery_list_tv,
                R.id.gallery_list_iv, images, imageRequests);

        fillListAdapter(listAdapter);

        listView = (ListView) root.findViewById(R.id.fd_listview_directory);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GalleryListAdapter adapter = getListAdapter();
                if (adapter == null)
                    return;
                MediaStoreData data = adapter.getMedia(position);
                if (data == null)
                    return;
                //switch view mode to grid
                showGridView();
                //apply open bucket change event
                openBucket(data.bucketName);
            }
        });
    }

    private void showDirectoryView() {
        // Before the view exists this does nothing, and viewMode is not changed either.
        if (getView() != null) {
            viewMode = VIEW_DIRECTORY;
            getView().findViewById(R.id.fd_recyc_grid).setVisibility(View.GONE);
            getView().findViewById(R.id.fd_listview_directory).setVisibility(View.VISIBLE);
        }
    }

    private void showGridView() {
        if (getView() != null) {
            viewMode = VIEW_GRID;
            getView().findViewById(R.id.fd_listview_directory).setVisibility(View.GONE);
            getView().findViewById(R.id.fd_recyc_grid).setVisibility(View.VISIBLE);
        }
    }

    private void openBucket(String bucket) {
        // setUpGridView always installs a grid adapter once the view is built, so this guard only
        // blocks calls made before that.
        if (pagerAdapter == null ||
                gridView == null || gridView.getAdapter() == null) {
            return;
        }

        // The grid is rebuilt right after the callback returns, from whatever getBuckets gives at
        // that moment. With no listener the grid is left as is, but currentBucket still changes.
        if (pagerAdapter.getListener() != null) {
            pagerAdapter.getListener().onBucketChanged(HamGallery.TYPE_FOLDER, bucket);
            setUpGridAdapter();
        }
        currentBucket = bucket;
    }

    private void fillListAdapter(GalleryListAdapter adapter) {
        if (pagerAdapter == null)
            return;

        List<MediaStoreData> images = pagerAdapter.getImages();

        // A null or empty list returns before clearItems, so the rows already shown stay.
        if (images == null || images.size() == 0)
            return;
        // Clearing first lets addIfAbsent rebuild the rows, and its bucket-name check keeps only
        // the first image met for each bucket. For example, images in buckets A, A and B give two
        // rows, A and B.
        adapter.clearItems();
        for (int i = 0; i < images.size(); i++) {
            adapter.addIfAbsent(images.get(i));
        }
    }

    public void refreshData() {
        // In grid mode the call is ignored, so the list is refilled only by a refresh made while
        // the list is showing.
        if (pagerAdapter == null ||
                viewMode != VIEW_DIRECTORY)
            return;
        GalleryListAdapter adapter = getListAdapter();
        if (adapter != null) {
            fillListAdapter(adapter);
            // Tells the ListView to redraw with the refilled rows.
            adapter.notifyDataSetChanged();
        }
    }
}
