/*
 * Shows every image from the pager adapter's image list in a four-column grid; tapping a cell
 * opens HamPhotos for that picture in mode 1. The adapter is built when the view is created, and
 * only if the pager adapter is already attached. refreshData later swaps in the pager adapter's
 * current image list.
 */
package com.evmelio.photo.surgery.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fitness.model.shaper.body.camera.R;
import com.evmelio.photo.surgery.GalleryInjector;
import com.evmelio.photo.surgery.ImageRequests;
import com.evmelio.photo.surgery.adapter.ItemTouchListener;
import com.evmelio.photo.surgery.guide.AppData;

public class GalleryFragment extends BaseGalleryFragment {
    static final String TAG = AppData.getTag(GalleryFragment.class);

    ImageRequests imageRequests;
    RecyclerView recyclerView;

    public void onCreate(@Nullable Bundle before) {
        super.onCreate(before);
        imageRequests = GalleryInjector.with(this);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle before) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_all, vg, false);
        recyclerView = root.findViewById(R.id.fa_recyc_grid);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        setUpAdapter();
        return root;
    }

    private void setUpAdapter() {
        // With no pager adapter this returns, so the grid has no adapter and refreshData has
        // nothing to update. An adapter that is already set is kept, which also prevents a second
        // touch listener from being added.
        if (pagerAdapter == null ||
                recyclerView == null || recyclerView.getAdapter() != null) {
            return;
        }

        GalleryGridAdapter gridAdapter = new GalleryGridAdapter(getActivity(), imageRequests, pagerAdapter.getImages());
        recyclerView.setAdapter(gridAdapter);
        //bind touch event receiver
        recyclerView.addOnItemTouchListener(new ItemTouchListener(getActivity(), recyclerView, new ItemTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                GalleryGridAdapter adapter = (GalleryGridAdapter) recyclerView.getAdapter();
                if (adapter == null)
                    return;
                // getItem returns null for a position at or past the list end.
                MediaStoreData data = adapter.getItem(position);
                if (data == null) {
                    return;
                }
                openHamPhotos(1, data.uri, data.bucketName);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }

    public void refreshData() {
        // A non-null view means onCreateView has run, so recyclerView is assigned.
        if (getView() == null)
            return;
        GalleryGridAdapter adapter = (GalleryGridAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The list reference itself is handed over, so the adapter reads the pager adapter's
            // list directly.
            adapter.setItems(pagerAdapter.getImages());
            adapter.notifyDataSetChanged();
        }
    }
}
