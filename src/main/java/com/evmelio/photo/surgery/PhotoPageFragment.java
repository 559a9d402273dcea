package com.evmelio.photo.surgery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fitness.model.shaper.body.camera.R;

/**
 * One page of the intro tour: its title and text from the cover_titles / cover_texts arrays.
 */
public class PhotoPageFragment extends Fragment {

    private static final String ARG_PAGE = "page";

    /** Kept in the arguments, so a page restored by the pager keeps its number. */
    public void setPage(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_page, container, false);
        int page = getArguments() == null ? 0 : getArguments().getInt(ARG_PAGE);
        ((TextView) view.findViewById(R.id.page_tv_title)).setText(
                getResources().getStringArray(R.array.cover_titles)[page]);
        ((TextView) view.findViewById(R.id.page_tv_text)).setText(
                getResources().getStringArray(R.array.cover_texts)[page]);
        return view;
    }
}
