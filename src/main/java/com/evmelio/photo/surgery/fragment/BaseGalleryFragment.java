/*
 * Base class for the gallery's pager pages. GalleryPagerAdapter.getItem sets each page's position
 * and a back reference to the adapter, and subclasses read the media lists through that reference.
 * openEditor sends a file URI to ProcessActivity. openHamPhotos first resolves a content URI to a
 * file path, shows an unsupported-format dialog if that fails, and otherwise hands the path to
 * HamPhotos.
 */
package com.evmelio.photo.surgery.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.fitness.model.shaper.body.camera.R;
import com.evmelio.photo.surgery.HamGallery;
import com.evmelio.photo.surgery.HamPhotos;
import com.evmelio.photo.surgery.ProcessActivity;
import com.evmelio.photo.surgery.guide.MediaPathResolver;

import java.io.File;

public abstract class BaseGalleryFragment extends Fragment {
    /**
     * Stays -1 until the pager adapter calls setPosition.
     */
    int position = -1;
    GalleryPagerAdapter pagerAdapter = null;

    public void setPosition(int position) {
        this.position = position;
    }

    protected void openEditor(String targetPath) {
        Intent intent = new Intent(getActivity(), ProcessActivity.class);
        File targetFile = new File(targetPath);
        intent.setDataAndType(Uri.fromFile(targetFile), "image/*");
        getActivity().startActivity(intent);
    }

    protected void openHamPhotos(int mode, Uri uri, String bucket) {
        String absPath = MediaPathResolver.getPath(getActivity(), uri);
        if (absPath == null) {
            android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity(),
                    R.style.AppCompatAlertDialogStyle);
            dlgBuilder.setMessage(R.string.unsupport_format);
            // The empty handler only lets the OK button close the dialog.
            dlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dlgBuilder.show();
            return;
        }
        Intent intent = new Intent(getActivity(), HamPhotos.class);
        intent.putExtra(HamPhotos.EXTRA_TYPE, mode);
        intent.putExtra(HamPhotos.EXTRA_PATH, absPath);
        intent.putExtra(HamPhotos.EXTRA_BUCKET, bucket);

        // The activity, not this fragment, starts HamPhotos, so the result arrives at the host
        // activity's onActivityResult with HamGallery.REQUEST_CODE.
        getActivity().startActivityForResult(intent, HamGallery.REQUEST_CODE);
        // Zero for both resources turns off the enter and exit animations for this switch.
        getActivity().overridePendingTransition(0, 0);
    }

    public abstract void refreshData();

    public void setPagerAdapter(GalleryPagerAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }
}
