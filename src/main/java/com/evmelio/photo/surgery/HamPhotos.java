/*
 * Opens one image, given by the g_path extra, in a crop screen and returns the cropped result to
 * the caller. onCreate rejects a missing path; after storage permission is granted, setupViews
 * binds the buttons and crop view, hides the photo pager and toolboxes, shows the crop panel and
 * posts the bitmap load. Confirming the crop writes a temp file named from the source path, opens
 * ProcessActivity on it and finishes with a TYPE_PATH result that uses HamGallery's extra keys. A
 * second path browses photos in a PhotoViewPager: checkPhotoState queries the media store, locates
 * the start photo and builds the pager, while edit, delete and crop act on the visible
 * PhotoFragment.
 */
package com.evmelio.photo.surgery;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fitness.model.shaper.body.camera.R;
import com.velvitia.base.util.AnimUtils;
import com.velvitia.base.util.BitmapUtils;
import com.velvitia.base.util.FileHelper;
import com.evmelio.photo.surgery.fragment.BucketEntry;
import com.evmelio.photo.surgery.fragment.GalleryEvents;
import com.evmelio.photo.surgery.fragment.HPhotoView;
import com.evmelio.photo.surgery.fragment.PhotoFragment;
import com.evmelio.photo.surgery.fragment.PhotoPagerAdapter;
import com.evmelio.photo.surgery.fragment.PhotoViewPager;
import com.evmelio.photo.surgery.guide.AdBanner;
import com.evmelio.photo.surgery.guide.AppData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HamPhotos extends BasePermissionActivity implements
        View.OnClickListener, GalleryEvents {

    /**
     * Read into photoType: 0 limits the media query to the EXTRA_BUCKET bucket, 1 takes every
     * image, and any other value queries nothing.
     */
    public static final String EXTRA_TYPE = "g_type";

    public static final String EXTRA_PATH = "g_path";

    public static final String EXTRA_BUCKET = "g_bucket";

    private PhotoViewPager photoPager = null;

    private PhotoPagerAdapter photoAdapter = null;

    /**
     * Overwritten in onCreate, where a missing extra gives 0.
     */
    int photoType = 1;

    /**
     * Pager index of the photo matching path; -1 means it was not found.
     */
    int startIndex = -1;

    /**
     * Size of photoItems right after the last query, set by prepareLoad.
     */
    int loadedCount = -1;

    String path = "";

    String bucket = "";

    List<BucketEntry> photoItems = new ArrayList<BucketEntry>();

    /**
     * Created when the activity is constructed on the main thread, so posted work runs on that
     * thread.
     */
    Handler handler = new Handler();

    /**
     * Bound in bindButtons and null until then, which both loadCropBitmap and onDestroy check.
     */
    HPhotoView cropView = null;

    AdBanner adBanner = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ham_photos);
        Intent data = getIntent();
        photoType = data.getIntExtra(EXTRA_TYPE, 0);
        path = data.getStringExtra(EXTRA_PATH);
        bucket = data.getStringExtra(EXTRA_BUCKET);

        // Checked before anything else, so a null, empty or missing path never reaches the
        // permission check, the ad or the crop view.
        if (path == null || path.length() == 0
                || !FileHelper.exists(path)) {
            showErrorAndFinish("Photo error : path not found!");
        } else {
            initAd();
            if (checkStoragePermission()) {
                setupViews();
            }
        }
    }

    /**
     * bindButtons must come first because it assigns cropView, and loadCropBitmap does nothing
     * while that is null.
     */
    private void setupViews() {
        bindButtons();
        setToolboxVisible(false);
        setCropVisible(true);
        loadCropBitmap();
    }

    private void initAd() {
        if (AppData.adType != 0) {
            LinearLayout linAdvertise = (LinearLayout) findViewById(R.id.hp_lin_advertise);
            adBanner = new AdBanner(this, this, linAdvertise, AppData.adType);
        }
    }

    private void loadCropBitmap() {
        if (cropView != null) {
            final int screenSize = AppData.getScreenSize(this);
            // Posting defers the load until the current main-thread callback returns; the decode
            // itself still runs on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap.Config config = Bitmap.Config.RGB_565;
                    // Target size for loading, 80% of the screen size: a screen size of 1080 gives
                    // 864.
                    int sampleSize = (int) (0.8f * screenSize);
                    // Handed to loadBitmap, and then to the crop view along with the bitmap.
                    Point originalSize = new Point(-1, -1);
                    Bitmap bitmap = BitmapUtils.loadBitmap(HamPhotos.this, path, sampleSize, config, originalSize);
                    if (bitmap != null) {
                        cropView.setBitmap(bitmap);
                        cropView.setOriginalSize(originalSize);
                        cropView.setCurrentModeForCropEdit(HPhotoView.MODE_CROP);
                        cropView.reset();
                        cropView.refresh();
                    } else {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(HamPhotos.this,
                                R.style.AppCompatAlertDialogStyle);
                        builder.setMessage(R.string.error_filenotfound);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                finish();
                            }
                        });
                        builder.show();
                    }
                }
            });
        }
    }

    /**
     * Queries the photos, then fails with a toast and RESULT_CANCELED if the start photo is
     * absent; otherwise it builds the pager positioned on that photo.
     */
    private void checkPhotoState() {
        prepareLoad();
        if (photoItems.size() != loadedCount) {
            showErrorAndFinish("Photo error : please restart!");
        } else {
            findStartIndex();
            if (startIndex == -1) {
                showErrorAndFinish("Photo error : please restart!");
            } else {
                setupPhotoPager();
            }
        }
    }

    /**
     * The photo pager and both toolboxes share one visibility, so the crop screen hides them
     * together.
     */
    private void setToolboxVisible(boolean visible) {
        int visibility = View.GONE;
        if (visible) {
            visibility = View.VISIBLE;
        }
        findViewById(R.id.hp_pager_photo).setVisibility(visibility);
        findViewById(R.id.hp_lin_toolbox_top).setVisibility(visibility);
        findViewById(R.id.hp_lin_toolbox).setVisibility(visibility);
    }

    private void setCropVisible(boolean visible) {
        int visibility = View.GONE;
        if (visible) {
            visibility = View.VISIBLE;
        }
        findViewById(R.id.hp_lin_crop).setVisibility(visibility);
    }

    private void bindButtons() {
        findViewById(R.id.hp_linbtn_close).setOnClickListener(this);
        findViewById(R.id.hp_linbtn_edit).setOnClickListener(this);
        findViewById(R.id.hp_linbtn_crop).setOnClickListener(this);

        cropView = (HPhotoView) findViewById(R.id.hp_pview_crop);
        findViewById(R.id.hp_linbtn_crop_cancel).setOnClickListener(this);
        findViewById(R.id.hp_linbtn_crop_edit).setOnClickListener(this);
    }

    private void setupPhotoPager() {
        photoAdapter = new PhotoPagerAdapter(getSupportFragmentManager(), this,
                this, this);
        photoAdapter.setItems(photoItems, startIndex);
        photoPager = (PhotoViewPager) findViewById(R.id.hp_pager_photo);
        // Keeps two pages alive on each side of the current one.
        photoPager.setOffscreenPageLimit(2);
        photoPager.setAdapter(photoAdapter);
        photoPager.setCurrentItem(startIndex);
    }

    private void findStartIndex() {
        // Reset first so a value from an earlier search cannot survive a miss; the first entry
        // with an equal path wins.
        startIndex = -1;
        for (int i = 0; i < photoItems.size(); i++) {
            if (photoItems.get(i).path.equals(path)) {
                startIndex = i;
                break;
            }
        }
    }

    /**
     * Types 0 and 1 re-query. Any other type leaves photoItems as it was, and loadedCount still
     * records its size.
     */
    private void prepareLoad() {
        switch (photoType) {
            case 0:
            case 1:
                queryImages();
                break;
            default:
                break;
        }
        loadedCount = photoItems.size();
    }

    private void queryImages() {
        photoItems.clear();
        Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };
        // Newest-modified images come first, so the pager order follows modification time.
        Cursor cursor = getContentResolver().query(
                queryUri,
                projection,
                null,
                null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");

        int pathColumn = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        int bucketColumn = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

        while (cursor.moveToNext()) {
            BucketEntry entry = new BucketEntry();
            entry.path = cursor.getString(pathColumn);
            entry.bucketName = cursor.getString(bucketColumn);
            switch (photoType) {
                case 0:
                    // With type 0 and bucket "Camera", only images whose display bucket name is
                    // exactly "Camera" are kept.
                    if (bucket.equals(entry.bucketName)) {
                        photoItems.add(entry);
                    }
                    break;
                case 1:
                    photoItems.add(entry);
                    break;
                default:
                    break;
            }
        }
    }

    private void showErrorAndFinish(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        // RESULT_CANCELED tells the caller that no path was chosen.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hp_linbtn_crop_cancel:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.hp_linbtn_crop_edit:
                cropAndSave(path);
                break;

            case R.id.hp_linbtn_close:
                finish();
                break;
            case R.id.hp_linbtn_crop:
                startCrop();
                break;
            case R.id.hp_linbtn_edit:
                editPhoto();
                break;
            default:
                break;
        }

    }

    private void cropAndSave(String srcPath) {
        String savedPath = buildCropPath(this, srcPath);

        // ensure no file exists at the save path
        FileHelper.delete(savedPath);

        // Crop
        boolean cropSuccess = cropView.cropAndSave(this, path, savedPath);
        // On success the editor is started, and onPathSelected then finishes this screen with the
        // saved path as an OK result.
        if (cropSuccess) {
            openEditor(savedPath);
            onPathSelected(savedPath);
        } else {
            // On failure an unsupported-format dialog is shown, and its OK button closes the
            // screen.
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this,
                    R.style.AppCompatAlertDialogStyle);
            builder.setMessage(R.string.unsupport_format);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
        }
    }

    /**
     * Removes the visible photo's entry from photoItems, deletes the file and broadcasts a
     * media-scanner request for its file URI so the media store can drop it; the pager is then
     * notified. When the last photo is removed, the screen cancels and closes.
     */
    private void deletePhoto() {
        PhotoFragment fragment = getCurrentPhotoFragment();
        if (fragment != null) {
            String deletePath = fragment.getPath();
            // A null or empty path from the fragment ends the screen with a toast instead of
            // deleting anything.
            if (deletePath == null || deletePath.length() == 0) {
                Toast.makeText(getApplicationContext(), "Load failed. please try again", Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else {
                for (int i = 0; i < photoItems.size(); i++) {
                    // Only the first matching entry is removed; the break keeps the loop from
                    // reading shifted indices.
                    if (photoItems.get(i).path.equals(deletePath)) {
                        photoItems.remove(i);
                        break;
                    }
                }
                FileHelper.delete(deletePath);
                File deleteFile = new File(deletePath);
                Intent mediaScanIntent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(deleteFile);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
                photoAdapter.notifyDataSetChanged();
                if (photoItems.size() == 0) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }
        }
    }

    /**
     * Starts the editor on the visible photo, or shows a toast when the photo has no path. It
     * finishes with RESULT_CANCELED in every case, including when no fragment is visible.
     */
    private void editPhoto() {
        PhotoFragment fragment = getCurrentPhotoFragment();
        if (fragment != null) {
            String editPath = fragment.getPath();
            if (editPath == null || editPath.length() == 0) {
                Toast.makeText(getApplicationContext(), "Load failed. please try again", Toast.LENGTH_SHORT).show();
            } else {
                openEditor(editPath);
            }
        }
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void openEditor(String editPath) {

        Intent i = new Intent(this, ProcessActivity.class);
        // Passes the file to ProcessActivity as a file URI with a wildcard image type.
        i.setDataAndType(Uri.fromFile(new File(editPath)), "image/*");
        startActivity(i);
    }

    private void startCrop() {
        PhotoFragment fragment = getCurrentPhotoFragment();
        if (fragment != null) {
            // Passing false here and true in onCropCancelled makes the two calls toggle
            // the toolboxes out and back.
            toggleBottom(R.id.hp_lin_toolbox, false);
            toggleTop(R.id.hp_lin_toolbox_top, false);
            fragment.startCrop();
            // Swiping stays off until onCropCancelled turns it back on, which keeps the pager on
            // the photo being cropped.
            photoPager.setEnableSwipe(false);
        }
    }

    private void toggleBottom(int id, boolean show) {
        View view = findViewById(id);
        AnimUtils.toggleBottom(view, getApplicationContext(), show);
    }

    private void toggleTop(int id, boolean show) {
        View view = findViewById(id);
        AnimUtils.toggleTop(view, getApplicationContext(), show);
    }

    /**
     * Returns the first PhotoFragment whose user-visible hint is true, or null when there is none.
     */
    public PhotoFragment getCurrentPhotoFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.getUserVisibleHint()) {
                if (fragment instanceof PhotoFragment) {
                    return (PhotoFragment) fragment;
                }
            }
        }
        return null;
    }

    @Override
    public void onCropCancelled(int flags) {
        // In the crop-only flow the pager is never built, so this method does nothing there.
        if (photoPager != null) {
            photoPager.setEnableSwipe(true);
            toggleBottom(R.id.hp_lin_toolbox, true);
            toggleTop(R.id.hp_lin_toolbox_top, true);
        }
    }

    @Override
    public void onPathSelected(String path) {
        // Uses HamGallery's keys so that its onActivityResult reads this as a TYPE_PATH result
        // with the path under EXTRA_START_PATH.
        Intent i = new Intent();
        i.putExtra(HamGallery.EXTRA_RESULT_TYPE, HamGallery.TYPE_PATH);
        i.putExtra(HamGallery.EXTRA_START_PATH, path);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    @Override
    public void onLoadingChanged(boolean active) {
        if (active) {
            findViewById(R.id.hp_lin_progress).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.hp_lin_progress).setVisibility(View.GONE);
        }
    }

    /**
     * Returns null for a null activity. The file name comes from the source path's hashCode, so
     * the same source always maps to the same temp file: "/a" hashes to 1554 and gives
     * tempDir/1554_tmp_cropsave.jpg. cropAndSave deletes that file before each crop.
     */
    public static String buildCropPath(Activity act, String srcPath) {
        if (act == null) {
            return null;
        }
        String tmp = String.valueOf(srcPath.hashCode());
        String tempDir = FileHelper
                .getTempDir(act.getApplicationContext());
        tmp = tempDir + File.separator + tmp + "_tmp_cropsave.jpg";
        return tmp;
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
        // Releases the crop view's resources as well as the banner.
        if (cropView != null) {
            cropView.release();
        }

        super.onDestroy();
    }

    @Override
    void onPermissionGranted(int requestCode) {
        // Runs the same setup that onCreate skips when permission has not yet been granted.
        setupViews();
    }

    @Override
    void onPermissionDenied(int requestCode) {
    }

}
