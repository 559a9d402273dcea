/*
 * Runs the photo editing screen. It resolves an image path from the launching intent's data,
 * decodes a scaled copy off the main thread and hands it to resultSurface, which draws the image
 * and applies the changes. The activity's part is to swap toolboxes, seek bars and title text for
 * each editing mode. Every mode change goes through showMode, which hides all toolboxes, shows the
 * one for the new mode, sets the surface draw mode, records currentMode and redraws the top bar;
 * onBackAction walks the same modes backwards. Slow work runs in AsyncTasks or task objects that
 * report back through listeners. While they run, the busy flag set by showProgress or setBusy
 * makes most click, seek and touch handlers return without acting. Setup waits for storage
 * permission, so the view wiring and the first image load start in setupAndLoad, from onCreate or
 * from onPermissionGranted.
 */
package com.evmelio.photo.surgery;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fitness.model.shaper.body.camera.R;
import com.velvitia.base.banner.BannerCallback;
import com.velvitia.base.banner.PopupBannerLoader;
import com.velvitia.base.util.BitmapUtils;
import com.velvitia.base.util.FileHelper;
import com.velvitia.base.util.ShareHelper;
import com.velvitia.base.util.ToolboxAnimator;
import com.evmelio.photo.surgery.adapter.ItemListAdapter;
import com.evmelio.photo.surgery.adapter.ItemModel;
import com.evmelio.photo.surgery.adapter.ItemTouchListener;
import com.evmelio.photo.surgery.adapter.RecyclerController;
import com.evmelio.photo.surgery.drawing.BackgroundParams;
import com.evmelio.photo.surgery.drawing.EffectHelper;
import com.evmelio.photo.surgery.surface.BitmapPair;
import com.evmelio.photo.surgery.surface.CaptionSurface;
import com.evmelio.photo.surgery.surface.GestureListener;
import com.evmelio.photo.surgery.surface.MaskEditorLayer;
import com.evmelio.photo.surgery.surface.ResultSurfaceView;
import com.evmelio.photo.surgery.surface.SurfaceUtils;
import com.evmelio.photo.surgery.surface.SurgeryListener;
import com.evmelio.photo.surgery.surface.TouchPadView;
import com.evmelio.photo.surgery.task.BorderTask;
import com.evmelio.photo.surgery.task.CacheTask;
import com.evmelio.photo.surgery.task.CutTask;
import com.evmelio.photo.surgery.task.EffectTask;
import com.evmelio.photo.surgery.task.ResultListener;
import com.evmelio.photo.surgery.task.SmartCutTask;
import com.evmelio.photo.surgery.guide.AdBanner;
import com.evmelio.photo.surgery.guide.AppData;
import com.evmelio.photo.surgery.guide.DataStore;
import com.evmelio.photo.surgery.guide.GuideCatalog;
import com.evmelio.photo.surgery.guide.MediaPathResolver;
import com.evmelio.photo.surgery.guide.PrefStore;
import com.evmelio.photo.surgery.util.ToolboxScrollHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the click listener for most buttons and as the SurgeryListener and GestureListener for
 * the surface and the touch pad, so those views call straight back into the methods below. One
 * instance owns all editing state for a single image.
 */
public class ProcessActivity extends BasePermissionActivity implements View.OnClickListener, SurgeryListener, GestureListener {
    /**
     * MODE_MAIN, value 0, is the start mode; DEFAULT_PAGE and DEFAULT_MODE copy it, and
     * currentMode starts there.
     */
    static final int MODE_MAIN = 0;
    static final int MODE_ZERO_ONE = 1;
    static final int MODE_ZERO_TWO = 2;
    static final int MODE_ZERO_THREE = 3;
    /**
     * Request code passed to startActivityForResult for the unlock share chooser. onActivityResult
     * compares the request code against the literal 10, so the two must stay equal.
     */
    public static final int REQUEST_SHARE = 10;
    public static final String EXTRA_PATH = "path";
	final static int DEFAULT_PAGE = MODE_MAIN;
    final static int DEFAULT_MODE = MODE_MAIN;
    /**
     * These values are the cases of showMode, onBackAction and updateTopBar. MODE_ZERO_ONE to
     * MODE_ZERO_THREE reuse the values 1 to 3.
     */
    final static int MODE_STRETCH = 1;
    final static int MODE_STRPROC = 2;
    final static int MODE_ADDGUIDE = 3;
    /**
     * onClick passes the literal 4 to updateTopBar for the finger-edit buttons, so this value must
     * stay 4.
     */
    final static int MODE_FINGEREDIT = 4;
    final static int MODE_PARTIAL_TEMPLATE = 5;
    final static int MODE_PARTIAL_PG = 6;
    final static int MODE_PARTIAL_AG = 7;
    /**
     * MODE_BACKGROUND, MODE_BG_BORDER and MODE_BG_PROCESS are the three steps of the background
     * flow, in that order. Next in background mode calls confirmBackground, which opens the border
     * step. Next in the border step calls cropBackgroundToBounds, which opens the process step.
     */
    final static int MODE_BACKGROUND = 8;
    final static int MODE_BG_BORDER = 9;
    final static int MODE_BG_PROCESS = 10;
    final static int MODE_ROTATION = 11;
    final static int MODE_SHARE = 12;
    final static int MODE_FILTER = 13;
    final static int MODE_COLOREN = 14;
	/**
	 * Tag for the debug log lines written while the base image loads.
	 */
	final static String LOG_TAG = AppData.getTag(ProcessActivity.class);
    /**
     * Mode whose toolbox is showing. It is written only at the end of showMode and read by
     * onBackAction and updateFeuMoveBtn.
     */
    int currentMode = DEFAULT_MODE;
    /**
     * Filesystem path resolved from the intent URI; onCreate finishes the activity when this is
     * null or empty. BaseImageLoadTask decodes the image from this field, and shareCompare passes
     * it to the caption drawer.
     */
    String basePath = null;
    /**
     * The editing surface. It is null until bindButtons runs, which is why many handlers test it
     * before use.
     */
    ResultSurfaceView resultSurface = null;
    /**
     * Set by showProgress and setBusy. While it is true, most click, seek-bar and list handlers
     * return without acting, so a second edit cannot start on the surface while a task is still
     * changing it.
     */
    boolean busy = false;
    /**
     * Drag pad for moving a selected drawer; it shows and hides through onModeChanged.
     */
    TouchPadView touchPad = null;
    /**
     * True once an edit has been committed. In main mode it makes the revert button visible and
     * makes back ask before finishing. confirmRevert clears it.
     */
    boolean revertShown = false;
    /**
     * Loads the popup banner shown in share mode; it is created in setupAndLoad.
     */
    PopupBannerLoader popupBanner = null;
    /**
     * Holds the template list's adapter and recycler view, together with whether presets (0) or
     * user-saved templates (1) are listed.
     */
    TemplateFilterState templateFilter = new TemplateFilterState();
    /**
     * Effect filter list for the filter mode. Each item id is an effect id handed to applyFilter
     * and generatePreview.
     */
    RecyclerController<ItemListAdapter> effectFilterAdapter = new RecyclerController<>();
    /**
     * Effect list for the background process step. Each item id becomes the background drawer's
     * preview mode.
     */
    RecyclerController<ItemListAdapter> bgFilterAdapter = new RecyclerController<>();
    /**
     * Main-thread handler. Message 0 redraws the surface, and task callbacks post that message
     * after they change a bitmap.
     */
    Handler handler = null;
    /**
     * The seek-bar fields below are assigned in initSeekBars and bindBgButtons, so code that runs
     * before bindButtons must not use them.
     */
    SeekBar mainSeekBar = null;
    SeekBar strengthSeekBar = null;
    SeekBar feuSeekBar = null;
    SeekBar ceuSeekBar = null;
    SeekBar bgSeekBar = null;
    /**
     * Catalog of preset guides, created on first use in initTemplateList. Preset list item ids are
     * indexes into its guides list.
     */
    GuideCatalog templateStore = null;
    /**
     * Which lock the last unlock share was for: 1 width, 2 long legs, 3 inverted triangle.
     * onActivityResult reads it when the chooser returns.
     */
    int lastShareMode = 0;
    /**
     * Wall-clock milliseconds at which the unlock share chooser opened; onActivityResult measures
     * the time against it.
     */
    long shareStartTime = 0;
    /**
     * Ad banner helper. It stays null when AppData.adType is 0, and the lifecycle methods check
     * for that.
     */
    AdBanner adHelper = null;
    /**
     * Which background cut tool opens first: smart when true, lasso when false. It is loaded from
     * the bg_use_smartcut preference and saved back only when the background process step is
     * confirmed.
     */
    boolean useSmartCut = false;
    /**
     * Scroll arrows for the main toolbox's horizontal scroll view.
     */
    ToolboxScrollHelper scrollArrows = null;

    static {
        // Loads the native library when the class is first used. A link error is printed and
        // swallowed, so the class still loads and the activity still starts without the library.
        try {
            System.loadLibrary("h_photosurgery");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The fullscreen flag and the no-title feature are set before setContentView. Android
        // rejects requestWindowFeature once content has been added.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_process);
		
		// Turns the intent's data URI into a file path. Without a usable path the screen cannot
		// load anything, so it falls through to the error below.
		basePath = MediaPathResolver.getPath(this, getIntent().getData());
		if(basePath!=null&&basePath.length()!=0){
			initAdBanner();


			// checkStoragePermission comes from the base class. When it returns false, setup is
			// left to onPermissionGranted, and the return still skips the error path below.
			if (checkStoragePermission()) {
                setupAndLoad();
            }
            return;
		}

		// Reached only when no path could be resolved: shows a toast, sets RESULT_CANCELED and
		// finishes.
		showErrorAndFinish("Bitmap error : please try again!");
    }

    /**
     * bindButtons must run first because it assigns resultSurface. The base image is loaded only
     * when resultSurface.hasSourceBitmap() returns false. This runs either directly from onCreate or
     * from onPermissionGranted, once storage permission exists.
     */
    private void setupAndLoad() {
        bindButtons();
        initHandler();
        initPopupLoader();
        if (resultSurface != null && !resultSurface.hasSourceBitmap()) {
            // showProgress(true) also sets busy, so input is ignored until onBaseLoaded hides the
            // progress view again.
            showProgress(true);
            new BaseImageLoadTask().execute(basePath);
        }
    }

    /**
     * Creates the popup banner loader with a callback that ignores all banner events.
     * showPopupBanner uses it later, so it must exist before share mode opens.
     */
    private void initPopupLoader() {
        popupBanner = new PopupBannerLoader(this, this);
        popupBanner.setCallback(new BannerCallback() {
            @Override
            public void onBannerEvent(String str, String str2, String str3) {
            }
        });
    }

    private void initAdBanner() {
        // An adType of 0 means no banner at all; adHelper then stays null.
        if (AppData.adType != 0) {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.process_lin_advertise);
            this.adHelper = new AdBanner(this, this, linearLayout, AppData.adType);
        }
    }

    /**
     * Location of the scaled base copy. The first load writes it, and confirmRevert starts
     * BaseImageLoadTask with this path.
     */
    private String getBaseImagePath() {
        return FileHelper.getWorkDir(this) + File.separator + "_tmp_base.jpg";
    }

    /**
     * Swaps a trailing .jpg for .png, because the background cut is saved as PNG to keep
     * transparency. For example, dir/a.jpg becomes dir/a.png. The $ anchor leaves a .jpg elsewhere
     * in the path alone, a path with another ending is returned unchanged, and null stays null.
     */
    private String getSaveFilePath() {
        String path = FileHelper.newSavePath(this, AppData.photoDirName);
        return path == null ? null : path.replaceFirst("\\.jpg$", ".png");
    }

    /**
     * No separator is appended, so callers that add an id produce files next to the preview folder
     * name. For example, item 5 gives <work>/preview5.jpg.
     */
    private String getPreviewDir() {
        return FileHelper.getWorkDir(this) + File.separator + "preview";
    }

    /**
     * Prefix for the background cache files. CacheTask, SmartCutTask and CutTask receive it, and
     * cleanupBgCache deletes its _cm, _cb and _cmb files.
     */
    private String getBgCacheBase() {
        return FileHelper.getWorkDir(this) + File.separator + "bg_cache";
    }

    /**
     * Builds one numbered cache file name; for example, index 2 gives <work>/bg_cache2.png.
     */
    private String getBgCachePath(int index) {
        return getBgCacheBase() + String.valueOf(index) + ".png";
    }

    /**
     * File the background drawer's mask is written to and read back from by applyLassoMask,
     * applyBrushMask and restoreMask; it resolves to <work>/bg_cache_mask.jpg.
     */
    private String getBgMaskPath() {
        return getBgCacheBase() + "_mask.jpg";
    }

    /**
     * Skin image path that PreviewApplyTask hands to applyColorEnhance for effects that need it.
     * setRevertVisible and cleanupTempFiles delete it.
     */
    private String getSkinBasePath() {
        return FileHelper.getWorkDir(this) + File.separator + "_tmpskin_base.jpg";
    }

    /**
     * Wires every plain seek bar to the surface. Each change listener first checks busy, so moving
     * a bar during a task does nothing.
     */
    private void initSeekBars() {
		mainSeekBar = (SeekBar) findViewById(R.id.process_seekbar);
        // The main bar starts at 100 and passes its progress to setModeParam on every change.
        mainSeekBar.setProgress(100);
        mainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!ProcessActivity.this.busy && ProcessActivity.this.resultSurface != null) {
                    ProcessActivity.this.resultSurface.setModeParam(progress);
                }
            }
        });
		// Holding this view hides the drawer overlay and releasing it shows the overlay again,
		// which gives a before/after comparison. The same handler serves the three compare buttons
		// wired in bindButtons.
		findViewById(R.id.process_iv_ab).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return handleAbTouch(event);
			}
		});
        feuSeekBar = (SeekBar) findViewById(R.id.process_seekbar_feu);
        // The finger-edit bar starts at 50. While its thumb is held, the drawer is enabled so the
        // surface can show the setting, and it is disabled again on release.
        feuSeekBar.setProgress(50);
        feuSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!ProcessActivity.this.busy && ProcessActivity.this.resultSurface != null) {
                    ProcessActivity.this.resultSurface.setDrawerEnabled(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (!ProcessActivity.this.busy && ProcessActivity.this.resultSurface != null) {
                    ProcessActivity.this.resultSurface.setDrawerEnabled(true);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!ProcessActivity.this.busy && ProcessActivity.this.resultSurface != null) {
                    ProcessActivity.this.resultSurface.setModeParam(progress);
                }
            }
        });
        ceuSeekBar = (SeekBar) findViewById(R.id.process_seekbar_ceu);
        // The color-enhance bar only forwards progress. setCeuProgress also moves it when an
        // effect finishes loading.
        ceuSeekBar.setProgress(50);
        ceuSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (ProcessActivity.this.busy) {
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (ProcessActivity.this.busy) {
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!ProcessActivity.this.busy && ProcessActivity.this.resultSurface != null) {
                    ProcessActivity.this.resultSurface.setModeParam(progress);
                }
            }
        });
        // The body-stretch strength bar runs from 0 to 100 with 50 as no change. Its label view
        // shows only while the thumb is held or the value changes.
        strengthSeekBar = (SeekBar) findViewById(R.id.process_seekbar_str);
        strengthSeekBar.setProgress(50);
        strengthSeekBar.setMax(100);
        strengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!ProcessActivity.this.busy) {
                    ProcessActivity.this.findViewById(R.id.process_lin_str_pt).setVisibility(View.GONE);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (!ProcessActivity.this.busy) {
                    ProcessActivity.this.findViewById(R.id.process_lin_str_pt).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!ProcessActivity.this.busy) {
                    if (ProcessActivity.this.resultSurface != null) {
                        ProcessActivity.this.resultSurface.setStretchPreset(progress);
                    }
                    ProcessActivity.this.findViewById(R.id.process_lin_str_pt).setVisibility(View.VISIBLE);
                    TextView textView = (TextView) ProcessActivity.this.findViewById(R.id.process_tv_str_pt);
                    // Shows the offset from the middle with an explicit plus sign. Progress 70
                    // reads +20, 50 reads +0, and 30 reads -20, taking its minus sign from the
                    // number itself.
                    textView.setText(((progress - 50) >= 0 ? "+" : "") + String.valueOf(progress - 50));
                }
            }
        });
    }

    /**
     * Binds the surface and touch pad and then all buttons. It then sets up seek bars,
     * preferences, lists and temp-file cleanup, in an order that later steps depend on. Runs once
     * per setupAndLoad.
     */
    private void bindButtons() {
        resultSurface = (ResultSurfaceView) findViewById(R.id.process_surface);
        // Both views report back to this activity: the surface through the SurgeryListener
        // callbacks and the pad through the GestureListener callbacks below.
        resultSurface.setCallbackRS(this);
        touchPad = (TouchPadView) findViewById(R.id.process_touchpad);
        touchPad.setCallbackOnDrag(this);
        touchPad.setTouchPadMode(1);
        findViewById(R.id.process_iv_top_revert).setOnClickListener(this);
        findViewById(R.id.process_iv_top_share).setOnClickListener(this);
        findViewById(R.id.process_iv_top_back).setOnClickListener(this);
        findViewById(R.id.process_linbtn_base_body).setOnClickListener(this);
        findViewById(R.id.process_linbtn_base_partial).setOnClickListener(this);
        findViewById(R.id.process_linbtn_base_rotate).setOnClickListener(this);
        findViewById(R.id.process_linbtn_base_finger).setOnClickListener(this);
        findViewById(R.id.process_linbtn_base_background).setOnClickListener(this);
        findViewById(R.id.process_linbtn_base_filter).setOnClickListener(this);
        findViewById(R.id.process_linbtn_base_coloren).setOnClickListener(this);
        findViewById(R.id.process_linbtn_base_save_share).setOnClickListener(this);
        findViewById(R.id.process_linbtn_filter_cancel).setOnClickListener(this);
        findViewById(R.id.process_linbtn_filter_vignette).setOnClickListener(this);
        findViewById(R.id.process_linbtn_filter_ok).setOnClickListener(this);
        findViewById(R.id.process_linbtn_coloren_cancel).setOnClickListener(this);
        findViewById(R.id.process_linbtn_coloren_warm).setOnClickListener(this);
        findViewById(R.id.process_linbtn_coloren_cool).setOnClickListener(this);
        findViewById(R.id.process_linbtn_coloren_sm_peanut).setOnClickListener(this);
        findViewById(R.id.process_linbtn_coloren_sm_lomo).setOnClickListener(this);
        findViewById(R.id.process_linbtn_coloren_sm_vintage).setOnClickListener(this);
        findViewById(R.id.process_linbtn_coloren_sm_bright).setOnClickListener(this);
        findViewById(R.id.process_linbtn_coloren_sm_candypop).setOnClickListener(this);
        findViewById(R.id.process_linbtn_coloren_darken).setOnClickListener(this);
        findViewById(R.id.process_linbtn_coloren_c_clahe).setOnClickListener(this);
        findViewById(R.id.process_linbtn_coloren_c_scurve).setOnClickListener(this);
        findViewById(R.id.process_linbtn_coloren_ok).setOnClickListener(this);
        findViewById(R.id.process_linbtn_str_cancel).setOnClickListener(this);
        findViewById(R.id.process_linbtn_str_height).setOnClickListener(this);
        findViewById(R.id.process_linbtn_str_width).setOnClickListener(this);
        findViewById(R.id.process_linbtn_str_next).setOnClickListener(this);
        findViewById(R.id.process_linbtn_strproc_cancel).setOnClickListener(this);
        findViewById(R.id.process_linbtn_strproc_ok).setOnClickListener(this);
        findViewById(R.id.process_linbtn_partial_cancel).setOnClickListener(this);
        findViewById(R.id.process_linbtn_partial_basic).setOnClickListener(this);
        findViewById(R.id.process_linbtn_partial_mysave).setOnClickListener(this);
        findViewById(R.id.process_linbtn_partial_new_template).setOnClickListener(this);
        findViewById(R.id.process_linbtn_ppg_cancel).setOnClickListener(this);
        findViewById(R.id.process_linbtn_ppg_next).setOnClickListener(this);
        findViewById(R.id.process_linbtn_pag_back).setOnClickListener(this);
        findViewById(R.id.process_linbtn_pag_ok).setOnClickListener(this);
        findViewById(R.id.process_linbtn_gpa_cancel).setOnClickListener(this);
        findViewById(R.id.process_linbtn_gpa_add).setOnClickListener(this);
        findViewById(R.id.process_linbtn_gpa_add_line).setOnClickListener(this);
        findViewById(R.id.process_linbtn_gpa_add_straight).setOnClickListener(this);
        findViewById(R.id.process_linbtn_gpa_edit).setOnClickListener(this);
        findViewById(R.id.process_linbtn_gpa_mirror).setOnClickListener(this);
        findViewById(R.id.process_linbtn_gpa_next).setOnClickListener(this);
        findViewById(R.id.process_linbtn_gpaw_back).setOnClickListener(this);
        findViewById(R.id.process_linbtn_gpaw_draw_type).setOnClickListener(this);
        findViewById(R.id.process_linbtn_gpaw_ok).setOnClickListener(this);
        // Background-flow buttons get their own listener instead of onClick; see
        // createBgToolListener.
        bindBgButtons();
        findViewById(R.id.process_linbtn_rot_cancel).setOnClickListener(this);
        findViewById(R.id.process_linbtn_rot_anti_clock).setOnClickListener(this);
        findViewById(R.id.process_linbtn_rot_flip).setOnClickListener(this);
        findViewById(R.id.process_linbtn_rot_clock).setOnClickListener(this);
        findViewById(R.id.process_linbtn_rot_ok).setOnClickListener(this);
        findViewById(R.id.process_linbtn_fe_cancel).setOnClickListener(this);
        findViewById(R.id.process_linbtn_fe_move_circle).setOnClickListener(this);
        findViewById(R.id.process_linbtn_fe_move_circle_fix).setOnClickListener(this);
        findViewById(R.id.process_linbtn_fe_zoom_circle).setOnClickListener(this);
        findViewById(R.id.process_linbtn_fe_zoom_circle_fix).setOnClickListener(this);
        findViewById(R.id.process_linbtn_fe_ok).setOnClickListener(this);
        findViewById(R.id.process_linbtn_feu_move).setOnClickListener(this);
        findViewById(R.id.process_linbtn_feu_undo).setOnClickListener(this);
        // The three compare buttons use touch instead of click, so the overlay stays hidden only
        // while a finger is down.
        findViewById(R.id.process_linbtn_feu_ab).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return ProcessActivity.this.handleAbTouch(motionEvent);
            }
        });
        findViewById(R.id.process_linbtn_gpaw_ab).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return ProcessActivity.this.handleAbTouch(motionEvent);
            }
        });
        findViewById(R.id.process_linbtn_ceu_ab).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return ProcessActivity.this.handleAbTouch(motionEvent);
            }
        });
        findViewById(R.id.process_linbtn_share_cancel).setOnClickListener(this);
        findViewById(R.id.process_linbtn_share_save).setOnClickListener(this);
        findViewById(R.id.process_linbtn_share_compare).setOnClickListener(this);
        findViewById(R.id.process_linbtn_share_share).setOnClickListener(this);
        final HorizontalScrollView horizontalScrollView = (HorizontalScrollView) findViewById(R.id.process_hsv_main_toolbox);
        // Shows left and right arrows for the main toolbox's horizontal scroll area.
        scrollArrows = new ToolboxScrollHelper(this, horizontalScrollView, R.id.process_iv_mscroll_arrow_left, R.id.process_iv_mscroll_arrow_right);
        findViewById(R.id.process_iv_trash).setOnClickListener(this);
        initSeekBars();
        // loadPrefs runs after bgSeekBar exists and before any background mode opens, so
        // useSmartCut and the unlock flags are ready.
        loadPrefs();
        initExtraViews();
        // At this point the template adapter does not exist yet, so this call only sets the width
        // icon; the list thumbnails are handled when the list is filled.
        refreshTemplateLocks();
        initTemplateList();
        initEffectFilterList();
        // Must follow initEffectFilterList, because it walks the effect items to find preview
        // files to delete. Files left by an earlier session are removed, so previews are rebuilt
        // for this image.
        cleanupTempFiles();
    }

    /**
     * Gives every background-flow button one shared listener and sets up the background seek bar.
     * The bar's start value of 40 is what selectBgTool gives the brush tool.
     */
    private void bindBgButtons() {
        View.OnClickListener bgToolListener = createBgToolListener();
        findViewById(R.id.process_linbtn_bg_cancel).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bg_smart).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bg_lasso).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bg_brush).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bg_next).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bgs_move).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bgs_auto).setOnClickListener(bgToolListener);

        findViewById(R.id.process_linbtn_bgup_add).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bgup_sub).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bgup_undo).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bgup_redo).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bgup_help).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bgborder_back).setOnClickListener(bgToolListener);

        findViewById(R.id.process_linbtn_bgborder_normal).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bgborder_sb).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bgborder_outline).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bgborder_next).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bgborder_step1).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bgborder_step2).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bgborder_step3).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bgborder_step4).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bgborder_step5).setOnClickListener(bgToolListener);

        findViewById(R.id.process_linbtn_bgborder_save).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bgprocess_back).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bgprocess_step1).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bgprocess_step2).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bgprocess_step3).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bgprocess_step4).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bgprocess_step5).setOnClickListener(bgToolListener);
        findViewById(R.id.process_linbtn_bgprocess_ok).setOnClickListener(bgToolListener);
        bgSeekBar = (SeekBar) findViewById(R.id.process_seekbar_bgs);
        bgSeekBar.setProgress(40);
        bgSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The drawer is enabled while the thumb is held and disabled on release, as with the
            // finger-edit bar.
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (!ProcessActivity.this.busy) {
                    ProcessActivity.this.resultSurface.setDrawerEnabled(true);
                }
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!ProcessActivity.this.busy) {
                    ProcessActivity.this.resultSurface.setDrawerEnabled(false);
                }
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!ProcessActivity.this.busy && ProcessActivity.this.resultSurface != null) {
                    ProcessActivity.this.resultSurface.setModeParam(progress);
                }
            }
        });
    }

    /**
     * Moves from the border step to the process step. It finds the bounds of the cut result,
     * redraws the scaled bitmap shifted so the bounds' top-left corner lands at the origin, and
     * gives that bitmap and rectangle to the drawer. The mode changes only when setMaskWithRect
     * returns true; with fewer than four bound values, or a missing or recycled bitmap, nothing
     * happens.
     */
    private void cropBackgroundToBounds() {
        MaskEditorLayer bgDrawer = this.resultSurface.getBackgroundDrawer();
        if (bgDrawer != null) {
            // AppData.init runs before imageProcessor is used here, as at every other use of
            // imageProcessor in this class.
            AppData.init();
            Bitmap scaledBitmap = bgDrawer.getScaledBitmap();
            Rect rect;
            if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
                int[] borderCheckBound = AppData.imageProcessor.borderCheckBound(scaledBitmap);
                if (borderCheckBound.length >= 4) {
                    // The bound array is read as left, top, right, bottom, the argument order of
                    // the Rect constructor.
                    rect = new Rect(borderCheckBound[0], borderCheckBound[1], borderCheckBound[2], borderCheckBound[3]);
                    Bitmap createBitmap = Bitmap.createBitmap(rect.right, rect.bottom, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(createBitmap);
                    canvas.translate(-rect.left, -rect.top);
                    canvas.drawBitmap(scaledBitmap, 0.0f, 0.0f, null);
                    if (bgDrawer.setMaskWithRect(createBitmap, rect)) {
                        showMode(MODE_BG_PROCESS);
                        this.resultSurface.invalidate();
                    }
                }
            }
        }
    }

    /**
     * Opens the background cut. The drawer's scaled bitmap is written to the bg_cache files by
     * CacheTask, and when that finishes the remembered tool is selected: smart when useSmartCut is
     * set, lasso otherwise. The Integer result is ignored. Nothing happens when the surface has no
     * background drawer.
     */
    private void startBackgroundCut() {
        MaskEditorLayer bgDrawer = this.resultSurface.getBackgroundDrawer();
        if (bgDrawer != null) {
            showProgress(true);
            CacheTask cacheTask = new CacheTask(this, getBgCacheBase());
            cacheTask.setListener(new ResultListener<Integer>() {
                @Override
                public void onResult(Integer num) {
                    ProcessActivity.this.showProgress(false);
                    if (ProcessActivity.this.useSmartCut) {
                        ProcessActivity.this.selectBgTool(R.id.process_linbtn_bg_smart);
                    } else {
                        ProcessActivity.this.selectBgTool(R.id.process_linbtn_bg_lasso);
                    }
                }
            });
            cacheTask.execute(bgDrawer.getScaledBitmap());
        }
    }

    /**
     * Returns true only the first time help is checked for the smart tool (type 1) or the lasso
     * tool (type 2). The preference is set at that same moment, so every later call returns false,
     * even if the help screen is never opened. Any other tool type, or a missing drawer, returns
     * false.
     */
    private boolean shouldShowHelp() {
        MaskEditorLayer bgDrawer = this.resultSurface.getBackgroundDrawer();
        if (bgDrawer == null) {
            return false;
        }
        boolean showHelp = true;
        int toolType = bgDrawer.getToolType();
        PrefStore prefStore = new PrefStore(getApplicationContext());
        switch (toolType) {
            case 1:
                if (prefStore.getBoolean("help_smartcut")) {
                    showHelp = false;
                } else {
                    prefStore.putBoolean("help_smartcut", true);
                }
                return showHelp;
            case 2:
                if (prefStore.getBoolean("help_lassocut")) {
                    showHelp = false;
                } else {
                    prefStore.putBoolean("help_lassocut", true);
                }
                return showHelp;
            default:
                return false;
        }
    }

    /**
     * Opens the help screen for the current tool: type 1 gets the smart-cut page and type 2 the
     * lasso page. Any other type starts HelpActivity without a help-type extra.
     */
    private void openHelpActivity() {
        MaskEditorLayer bgDrawer = this.resultSurface.getBackgroundDrawer();
        if (bgDrawer != null) {
            int toolType;
            toolType = bgDrawer.getToolType();
            Intent intent = new Intent(this, HelpActivity.class);
            switch (toolType) {
                case 1:
                    intent.putExtra(HelpActivity.EXTRA_HELP_TYPE, HelpActivity.HELP_SMART_CUT);
                    break;
                case 2:
                    intent.putExtra(HelpActivity.EXTRA_HELP_TYPE, HelpActivity.HELP_LASSO_CUT);
                    break;
                default:
                    break;
            }
            startActivity(intent);
        }
    }

    /**
     * Tries to turn the lasso selection into a mask stored at the mask path. On success it opens
     * the border step and starts a border task; otherwise it only shows an alert and stays in
     * background mode.
     */
    private void confirmBackground() {
        MaskEditorLayer bgDrawer = this.resultSurface.getBackgroundDrawer();
        if (bgDrawer != null) {
            final String bgMaskPath = getBgMaskPath();
            if (bgDrawer.applyLassoMask(bgMaskPath)) {
                showMode(MODE_BG_BORDER);
                runBgBorderTask();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setMessage(R.string.bg_mask_failed);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.show();
        }
    }

    /**
     * If the brush mask is applied from the saved file, the flow goes back to the border step. If
     * not, it falls back to the main mode.
     */
    private void cancelBgProcess() {
        MaskEditorLayer bgDrawer = this.resultSurface.getBackgroundDrawer();
        if (bgDrawer != null) {
            final String bgMaskPath = getBgMaskPath();
            if (!bgDrawer.applyBrushMask(bgMaskPath)) {
                showMode(MODE_MAIN);
            } else {
                showMode(MODE_BG_BORDER);
                this.resultSurface.invalidate();
            }
        }
    }

    /**
     * If the mask is restored from the saved file, the flow goes back to the background mode. If
     * not, it falls back to the main mode.
     */
    private void undoBgBorder() {
        MaskEditorLayer bgDrawer = this.resultSurface.getBackgroundDrawer();
        if (bgDrawer != null) {
            final String bgMaskPath = getBgMaskPath();
            if (!bgDrawer.restoreMask(bgMaskPath)) {
                showMode(MODE_MAIN);
            } else {
                showMode(MODE_BACKGROUND);
                this.resultSurface.invalidate();
            }
        }
    }

    /**
     * Saves the current border result as a new PNG in the photo folder. The bitmap is cropped the
     * same way as in cropBackgroundToBounds. After saving it shows a toast and sends a media scan
     * broadcast so the gallery lists the file. The mode does not change, and nothing is saved when
     * getSaveFilePath returns null.
     */
    private void saveBgBorderImage() {
        MaskEditorLayer bgDrawer = this.resultSurface.getBackgroundDrawer();
        if (bgDrawer != null) {
            AppData.init();
            Bitmap scaledBitmap = bgDrawer.getScaledBitmap();
            if (!(scaledBitmap == null || scaledBitmap.isRecycled())) {
                int[] borderCheckBound = AppData.imageProcessor.borderCheckBound(scaledBitmap);
                if (borderCheckBound.length >= 4) {
                    final Rect rect = new Rect(borderCheckBound[0], borderCheckBound[1], borderCheckBound[2], borderCheckBound[3]);
                    Bitmap createBitmap = Bitmap.createBitmap(rect.right, rect.bottom, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(createBitmap);
                    canvas.translate(-rect.left, -rect.top);
                    canvas.drawBitmap(scaledBitmap, 0.0f, 0.0f, null);
                    String saveFilePath = getSaveFilePath();
                    if (saveFilePath != null) {
                        AppData.imageProcessor.saveImagePNG(createBitmap, saveFilePath);
                        Toast.makeText(getBaseContext(), "Saved : " + saveFilePath, Toast.LENGTH_SHORT).show();
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(saveFilePath))));
                    }
                }
            }
        }
    }

    /**
     * Shows the intensity steps only for preview modes that EffectHelper marks adjustable, and
     * highlights the step equal to the pen width. INVISIBLE rather than GONE keeps the row's
     * space, so the layout does not jump.
     */
    private void updateBgProcessButtons() {
        MaskEditorLayer bgDrawer = this.resultSurface.getBackgroundDrawer();
        if (bgDrawer != null) {
            if (EffectHelper.isIntensityAdjustable(bgDrawer.getPreviewMode())) {
                findViewById(R.id.process_lin_bgp_intense_box).setVisibility(View.VISIBLE);
                final int[] iArr = {R.id.process_linbtn_bgprocess_step1, R.id.process_linbtn_bgprocess_step2, R.id.process_linbtn_bgprocess_step3, R.id.process_linbtn_bgprocess_step4, R.id.process_linbtn_bgprocess_step5};
                int penWidth = bgDrawer.getPenWidth();
                for (int i = 0; i < iArr.length; i++) {
                    // Pen width n selects step n. For example, width 3 highlights index 2, which
                    // is step 3; a width outside 1 to 5 highlights none.
                    if (penWidth - 1 == i) {
                        findViewById(iArr[i]).setBackgroundResource(R.drawable.selector_process_feu_select);
                    } else {
                        findViewById(iArr[i]).setBackgroundResource(R.drawable.selector_process_feu);
                    }
                }
                return;
            }
            findViewById(R.id.process_lin_bgp_intense_box).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each tool sets its own tool type, stroke visibility and seekbar start value: brush uses 4
     * and 40, lasso 2 and 20, smart 1 and 20. Only smart sets useSmartCut. An unknown id leaves the surface unchanged
     * but still refreshes the buttons and the help check.
     */
    private void selectBgTool(int buttonId) {
        switch (buttonId) {
            case R.id.process_linbtn_bg_brush:
                this.resultSurface.setBackgroundTool(4);
                this.resultSurface.setBackgroundStrokeVisible(false);
                bgSeekBar.setProgress(40);
                this.useSmartCut = false;
                break;
            case R.id.process_linbtn_bg_lasso:
                this.resultSurface.setBackgroundTool(2);
                this.resultSurface.setBackgroundStrokeVisible(true);
                bgSeekBar.setProgress(20);
                this.useSmartCut = false;
                break;
            case R.id.process_linbtn_bg_smart:
                this.resultSurface.setBackgroundTool(1);
                this.resultSurface.setBackgroundStrokeVisible(true);
                bgSeekBar.setProgress(20);
                this.useSmartCut = true;
                break;
        }
        // The button highlight and the auto-cut, undo/redo and help buttons refresh even when the
        // id matched no case above.
        highlightBgTool(buttonId);
        updateAutoCutBtn();
        updateUndoRedoBtns();
        updateHelpBtn();
        // This opens help automatically the first time smart or lasso is chosen; see
        // shouldShowHelp.
        if (shouldShowHelp()) {
            openHelpActivity();
        }
    }

    /**
     * Maps the pressed button to a tool type: smart 1, brush 4, and anything else, lasso included,
     * 2. When canSwitchTo returns true for that type, a confirm dialog must be accepted before
     * selectBgTool runs. When it returns false, the tool changes at once. Cancel keeps the current
     * tool.
     */
    private void onBgToolClicked(final int buttonId) {
        MaskEditorLayer bgDrawer = this.resultSurface.getBackgroundDrawer();
        if (bgDrawer != null) {
            int toolType = 2;
            switch (buttonId) {
                case R.id.process_linbtn_bg_smart:
                    toolType = 1;
                    break;
                case R.id.process_linbtn_bg_brush:
                    toolType = 4;
                    break;
            }
            if (!bgDrawer.canSwitchTo(toolType)) {
                selectBgTool(buttonId);
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setTitle(R.string.bg_switch_tool);
            builder.setMessage(R.string.bg_switch_tool_msg);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    ProcessActivity.this.selectBgTool(buttonId);
                }
            });
            builder.show();
        }
    }

    /**
     * Builds the border preview from the source bitmap, drawer bitmap 1, and the current softness
     * and pen width, then replaces the drawer's scaled bitmap with the result and queues a redraw.
     * The drawer is looked up again in the callback; when none exists by then, the progress view
     * is still hidden and a redraw is still queued.
     */
    private void runBgBorderTask() {
        MaskEditorLayer bgDrawer = this.resultSurface.getBackgroundDrawer();
        if (bgDrawer != null) {
            showProgress(true);
            BorderTask borderTask = new BorderTask(this, bgDrawer.getSourceBitmap(), bgDrawer.getBitmapFor(1), bgDrawer.getSoftness(), bgDrawer.getPenWidth(), 1, 1);
            borderTask.setListener(new ResultListener<Bitmap>() {
                @Override
                public void onResult(Bitmap bitmap) {
                    MaskEditorLayer currentDrawer = ProcessActivity.this.resultSurface.getBackgroundDrawer();
                    if (currentDrawer != null) {
                        currentDrawer.setScaledBitmap(bitmap);
                    }
                    ProcessActivity.this.showProgress(false);
                    ProcessActivity.this.handler.sendEmptyMessage(0);
                }
            });
            borderTask.execute(0);
        }
    }

    /**
     * Applies the drawer's current preview mode at the current pen width inside the mask
     * rectangle. A null result only hides the progress view and keeps the previous bitmap.
     */
    private void runBgProcessTask() {
        MaskEditorLayer bgDrawer = this.resultSurface.getBackgroundDrawer();
        if (bgDrawer != null) {
            int previewMode = bgDrawer.getPreviewMode();
            showProgress(true);
            EffectTask effectTask = new EffectTask(this, bgDrawer.getSourceBitmap(), previewMode, bgDrawer.getPenWidth(), bgDrawer.getMaskRect());
            effectTask.setListener(new ResultListener<Bitmap>() {
                @Override
                public void onResult(Bitmap bitmap) {
                    ProcessActivity.this.showProgress(false);
                    if (bitmap != null) {
                        ProcessActivity.this.resultSurface.getBackgroundDrawer().setScaledBitmap(bitmap);
                        ProcessActivity.this.handler.sendEmptyMessage(0);
                    }
                }
            });
            effectTask.execute(previewMode);
        }
    }

    /**
     * Flips stroke visibility on the drawer and updates the auto-cut icon to match.
     */
    private void toggleAutoCut() {
        MaskEditorLayer bgDrawer = this.resultSurface.getBackgroundDrawer();
        if (bgDrawer != null) {
            bgDrawer.toggleStrokeVisible();
            updateAutoCutBtn();
        }
    }

    /**
     * Flips panning on the drawer and updates the move button to match.
     */
    private void toggleMoveBg() {
        MaskEditorLayer bgDrawer = this.resultSurface.getBackgroundDrawer();
        if (bgDrawer != null) {
            bgDrawer.togglePanning();
            updateMoveBtn();
        }
    }

    /**
     * Dispatches every background-flow button. While busy, taps are ignored. Each id maps to one
     * step, and ids not listed fall through to default and do nothing.
     */
    private View.OnClickListener createBgToolListener() {
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ProcessActivity.this.busy) {
                    switch (view.getId()) {
                        case R.id.process_linbtn_bg_brush:
                        case R.id.process_linbtn_bg_lasso:
                        case R.id.process_linbtn_bg_smart:
                            ProcessActivity.this.onBgToolClicked(view.getId());
                            return;
                        case R.id.process_linbtn_bg_cancel:
                            ProcessActivity.this.showMode(MODE_MAIN);
                            return;
                        case R.id.process_linbtn_bg_next:
                            ProcessActivity.this.confirmBackground();
                            return;
                        case R.id.process_linbtn_bgborder_back:
                            ProcessActivity.this.undoBgBorder();
                            return;
                        case R.id.process_linbtn_bgborder_next:
                            ProcessActivity.this.cropBackgroundToBounds();
                            return;
                        case R.id.process_linbtn_bgborder_normal:
                            ProcessActivity.this.setBgBorderMode(0);
                            return;
                        case R.id.process_linbtn_bgborder_outline:
                            ProcessActivity.this.setBgBorderMode(2);
                            return;
                        case R.id.process_linbtn_bgborder_save:
                            ProcessActivity.this.saveBgBorderImage();
                            return;
                        case R.id.process_linbtn_bgborder_sb:
                            ProcessActivity.this.setBgBorderMode(1);
                            return;
                        case R.id.process_linbtn_bgborder_step1:
                            ProcessActivity.this.setBgBorderStep(1);
                            return;
                        case R.id.process_linbtn_bgborder_step2:
                            ProcessActivity.this.setBgBorderStep(2);
                            return;
                        case R.id.process_linbtn_bgborder_step3:
                            ProcessActivity.this.setBgBorderStep(3);
                            return;
                        case R.id.process_linbtn_bgborder_step4:
                            ProcessActivity.this.setBgBorderStep(4);
                            return;
                        case R.id.process_linbtn_bgborder_step5:
                            ProcessActivity.this.setBgBorderStep(5);
                            return;
                        case R.id.process_linbtn_bgprocess_back:
                            ProcessActivity.this.cancelBgProcess();
                            return;
                        case R.id.process_linbtn_bgprocess_ok:
                            // Confirming the process step saves the tool choice, commits the
                            // result to the image through commitEdits and returns to main mode.
                            ProcessActivity.this.saveBgUseSmart();
                            ProcessActivity.this.commitEdits();
                            ProcessActivity.this.showMode(ProcessActivity.MODE_MAIN);
                            return;
                        case R.id.process_linbtn_bgprocess_step1:
                            ProcessActivity.this.setBgProcessStep(1);
                            return;
                        case R.id.process_linbtn_bgprocess_step2:
                            ProcessActivity.this.setBgProcessStep(2);
                            return;
                        case R.id.process_linbtn_bgprocess_step3:
                            ProcessActivity.this.setBgProcessStep(3);
                            return;
                        case R.id.process_linbtn_bgprocess_step4:
                            ProcessActivity.this.setBgProcessStep(4);
                            return;
                        case R.id.process_linbtn_bgprocess_step5:
                            ProcessActivity.this.setBgProcessStep(5);
                            return;
                        case R.id.process_linbtn_bgs_auto:
                            ProcessActivity.this.toggleAutoCut();
                            return;
                        case R.id.process_linbtn_bgs_move:
                            ProcessActivity.this.toggleMoveBg();
                            return;
                        case R.id.process_linbtn_bgup_add:
                            // Background style 1 (add) and 2 (subtract) choose how brush strokes
                            // change the mask; highlightBgUpper shows which one is active.
                            ProcessActivity.this.resultSurface.setBackgroundStyle(1);
                            ProcessActivity.this.highlightBgUpper(view.getId());
                            return;
                        case R.id.process_linbtn_bgup_help:
                            ProcessActivity.this.openHelpActivity();
                            return;
                        case R.id.process_linbtn_bgup_redo:
                            // setBackgroundMode(true) redoes and false undoes; both refresh the
                            // undo/redo icons afterwards.
                            ProcessActivity.this.resultSurface.setBackgroundMode(true);
                            ProcessActivity.this.updateUndoRedoBtns();
                            return;
                        case R.id.process_linbtn_bgup_sub:
                            ProcessActivity.this.resultSurface.setBackgroundStyle(2);
                            ProcessActivity.this.highlightBgUpper(view.getId());
                            return;
                        case R.id.process_linbtn_bgup_undo:
                            ProcessActivity.this.resultSurface.setBackgroundMode(false);
                            ProcessActivity.this.updateUndoRedoBtns();
                            return;
                        default:
                            return;
                    }
                }
            }
        };
        return listener;
    }

    /**
     * Called only when the background result is confirmed, so leaving the flow any other way keeps
     * the previously saved preference.
     */
    private void saveBgUseSmart() {
        new PrefStore(getApplicationContext()).putBoolean("bg_use_smartcut", this.useSmartCut);
    }

    /**
     * The unlock flags go into static AppData fields, so they are shared by the whole process.
     * useSmartCut is per activity.
     */
    private void loadPrefs() {
        PrefStore prefStore = new PrefStore(getApplicationContext());
        AppData.widthUnlocked = prefStore.getBoolean("s_width");
        AppData.longLegsUnlocked = prefStore.getBoolean("s_longlegs");
        AppData.invTriangleUnlocked = prefStore.getBoolean("s_invtriangle");
        this.useSmartCut = prefStore.getBoolean("bg_use_smartcut");
    }

    /**
     * Hides the drawer overlay on ACTION_DOWN and shows it again on ACTION_UP. ACTION_MASK drops
     * the pointer-index bits from the action. Every path returns false, so the touched view's own
     * handling still runs.
     */
    private boolean handleAbTouch(MotionEvent motionEvent) {
        if (this.resultSurface == null || this.busy) {
            return false;
        }
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                this.resultSurface.setDrawerOverlayHidden(true);
                return false;
            case MotionEvent.ACTION_UP:
                this.resultSurface.setDrawerOverlayHidden(false);
                return false;
            default:
                return false;
        }
    }

    /**
     * The handler is created in setupAndLoad on the main thread, so it runs its messages on the
     * main looper. Only what 0 does anything, and only while the surface exists; every message is
     * reported as handled.
     */
    private void initHandler() {
        this.handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (ProcessActivity.this.resultSurface != null) {
                    switch (message.what) {
                        case 0:
                            ProcessActivity.this.resultSurface.invalidate();
                            break;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Shown when the intent gives no image path. Finishing with RESULT_CANCELED tells the caller
     * that nothing was edited.
     */
    private void showErrorAndFinish(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Loads the base bitmap for setupAndLoad and for a revert. The result or a cancellation
     * reaches onBaseLoaded on the main thread, which also clears the progress view set before
     * execute.
     */
    class BaseImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        BaseImageLoadTask() {
        }

        @Override
        protected Bitmap doInBackground(String... strArr) {
            return decodeBaseBitmap(strArr);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            onBaseBitmapReady(bitmap);
        }

        /**
         * Decodes basePath at the device base size as ARGB_8888 and returns null when decoding
         * fails. The string argument only decides whether the result is also written to the base
         * copy path.
         */
        protected Bitmap decodeBaseBitmap(String... strArr) {
            Bitmap bitmap;
            String path = strArr[0];
            Log.d(ProcessActivity.LOG_TAG, "AsyncLoad : " + path);
            Bitmap.Config config = Bitmap.Config.ARGB_8888;
            int baseSize = AppData.getBaseSize(ProcessActivity.this);
            Bitmap decodeScaled = BitmapUtils.loadBitmap(ProcessActivity.this, ProcessActivity.this.basePath, baseSize, config, null);
            if (decodeScaled == null) {
                return null;
            }
            // Bitmaps without a known config are redrawn into an ARGB_8888 copy.
            if (decodeScaled.getConfig() == null) {
                bitmap = Bitmap.createBitmap(decodeScaled.getWidth(), decodeScaled.getHeight(), config);
                new Canvas(bitmap).drawBitmap(decodeScaled, 0.0f, 0.0f, null);
                decodeScaled.recycle();
            } else {
                bitmap = decodeScaled;
            }
            Log.d("ProcessActivity", "=============== BitmapLoad Size : " + bitmap.getWidth() + ", " + bitmap.getHeight() + ", BaseSize : " + baseSize);
            // Skips the save when the task was started with the base copy path, which is how
            // confirmRevert starts it, so the copy is written only on the first load.
            if (!path.equals(ProcessActivity.this.getBaseImagePath())) {
                AppData.init();
                AppData.imageProcessor.saveImage(bitmap, ProcessActivity.this.getBaseImagePath());
                Log.d(ProcessActivity.LOG_TAG, "saveBaseImagePath : " + ProcessActivity.this.getBaseImagePath());
            }
            return bitmap;
        }

        @Override
        protected void onCancelled() {
            // Cancelling still goes through onBaseLoaded with null, which hides the progress view
            // without changing the surface.
            ProcessActivity.this.onBaseLoaded(null);
            super.onCancelled();
        }

        protected void onBaseBitmapReady(Bitmap bitmap) {
            ProcessActivity.this.onBaseLoaded(bitmap);
            super.onPostExecute(bitmap);
        }
    }

    /**
     * Runs the chosen effect filter on the surface in the background. The caller sets busy first
     * with setBusy, so no progress view appears. The result is 1 when a filter was applied and 0
     * without a surface, and onEffectApplied clears busy in both cases and on cancel.
     */
    class EffectApplyTask extends AsyncTask<Integer, Void, Integer> {
        EffectApplyTask() {
        }

        @Override
        protected Integer doInBackground(Integer... numArr) {
            return applyEffectTask(numArr);
        }

        @Override
        protected void onPostExecute(Integer num) {
            onEffectTaskDone(num);
        }

        protected Integer applyEffectTask(Integer... numArr) {
            int effectId = numArr[0];
            if (ProcessActivity.this.resultSurface == null) {
                return 0;
            }
            ProcessActivity.this.resultSurface.applyFilter(effectId);
            return 1;
        }

        @Override
        protected void onCancelled() {
            ProcessActivity.this.onEffectApplied(0);
            super.onCancelled();
        }

        protected void onEffectTaskDone(Integer num) {
            ProcessActivity.this.onEffectApplied(num);
            super.onPostExecute(num);
        }
    }

    /**
     * Renders a preview thumbnail for every effect filter item into the preview files, using each
     * item's id as the effect. When that succeeds, saveEffectThumbs switches the list items to
     * those files. It returns 0 and changes nothing when there is no surface or the list is empty.
     */
    class ThumbnailSaveTask extends AsyncTask<Integer, Void, Integer> {
        ThumbnailSaveTask() {
        }

        @Override
        protected Integer doInBackground(Integer... numArr) {
            return saveThumbnailsTask(numArr);
        }

        @Override
        protected void onPostExecute(Integer num) {
            onThumbnailsSaved(num);
        }

        protected Integer saveThumbnailsTask(Integer... numArr) {
            if (ProcessActivity.this.resultSurface == null) {
                return 0;
            }
            if (ProcessActivity.this.effectFilterAdapter.getAdapter() == null || ProcessActivity.this.effectFilterAdapter.getAdapter().getItemCount() == 0) {
                return 0;
            }
            int[] iArr = new int[ProcessActivity.this.effectFilterAdapter.getAdapter().getItemCount()];
            // Item ids are collected in list order, so the ids array lines up with the adapter
            // positions.
            for (int i = 0; i < ProcessActivity.this.effectFilterAdapter.getAdapter().getItemCount(); i++) {
                iArr[i] = ProcessActivity.this.effectFilterAdapter.getAdapter().getItem(i).itemId;
            }
            ProcessActivity.this.resultSurface.generatePreview(ProcessActivity.this.getPreviewDir(), iArr);
            return 1;
        }

        @Override
        protected void onCancelled() {
            ProcessActivity.this.saveEffectThumbs(0);
            super.onCancelled();
        }

        protected void onThumbnailsSaved(Integer num) {
            ProcessActivity.this.saveEffectThumbs(num);
            super.onPostExecute(num);
        }
    }

    /**
     * Applies a color-enhance effect in the background and returns the effect id, which
     * setCeuProgress turns into a seek-bar position. It returns 0 without a surface, and 0 leaves
     * the bar alone.
     */
    class PreviewApplyTask extends AsyncTask<Integer, Void, Integer> {
        PreviewApplyTask() {
        }

        @Override
        protected Integer doInBackground(Integer... numArr) {
            return applyPreviewTask(numArr);
        }

        @Override
        protected void onPostExecute(Integer num) {
            onPreviewApplied(num);
        }

        protected Integer applyPreviewTask(Integer... numArr) {
            if (ProcessActivity.this.resultSurface == null) {
                return 0;
            }
            int effectId = numArr[0];
            // Only effects for which SurfaceUtils.needsSkinImage returns true get the skin path;
            // all others get an empty string.
            String skinBasePath = SurfaceUtils.needsSkinImage(effectId) ? ProcessActivity.this.getSkinBasePath() : "";
            ProcessActivity.this.resultSurface.applyColorEnhance(effectId, skinBasePath, 0, 0);
            return effectId;
        }

        @Override
        protected void onCancelled() {
            ProcessActivity.this.setCeuProgress(0);
            super.onCancelled();
        }

        protected void onPreviewApplied(Integer num) {
            ProcessActivity.this.setCeuProgress(num);
            super.onPostExecute(num);
        }
    }

    /**
     * Ends the progress started by startEffect, then moves the color-enhance bar to the effect's
     * start value. An id of 0 or less, from a cancel or a missing surface, only hides the progress
     * view.
     */
    private void setCeuProgress(int effectId) {
        showProgress(false);
        if (effectId > 0) {
            int progress = SurfaceUtils.toProgress(effectId);
            if (this.ceuSeekBar != null) {
                this.ceuSeekBar.setProgress(progress);
            }
            // setProgress calls back only when the value changes: set the strength and redraw here.
            this.resultSurface.setModeParam(progress);
        }
    }

    /**
     * Hides the progress view and, when a bitmap arrived, puts it on the surface as the base and
     * ends in draw mode 1. When the surface already is in mode 1, it passes through mode 0 first.
     * A null bitmap, from a failed decode or a cancel, leaves the surface as it was.
     */
    private void onBaseLoaded(Bitmap bitmap) {
        showProgress(false);
        if (bitmap != null && this.resultSurface != null) {
            this.resultSurface.setBaseBitmap(bitmap);
            if (this.resultSurface.isMode(1)) {
                this.resultSurface.setCurrentDrawMode(0);
            }
            this.resultSurface.setCurrentDrawMode(1);
        }
    }

    /**
     * Shows or hides the progress view and sets busy to match, so the spinner and the input lock
     * always switch together.
     */
    private void showProgress(boolean shown) {
        this.busy = shown;
        if (shown) {
            findViewById(R.id.process_lin_progress).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.process_lin_progress).setVisibility(View.GONE);
        }
    }

    /**
     * Locks or unlocks input without the progress view; used for the effect filter task.
     */
    private void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Clears the lock set before EffectApplyTask and redraws only when a filter was applied.
     */
    private void onEffectApplied(Integer num) {
        setBusy(false);
        if (num > 0) {
            this.resultSurface.invalidate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the lifecycle to the ad banner when one was created.
        if (this.adHelper != null) {
            this.adHelper.resume();
        }
    }

    /**
     * Shows the vignette button as selected exactly when the surface reports vignette on; called
     * on entering filter mode and after each toggle.
     */
    private void updateVignetteBtn() {
        if (this.resultSurface != null) {
            if (this.resultSurface.isVignetteVisible()) {
                findViewById(R.id.process_linbtn_filter_vignette).setBackgroundResource(R.drawable.selector_process_toolbtn_select);
            } else {
                findViewById(R.id.process_linbtn_filter_vignette).setBackgroundResource(R.drawable.selector_process_toolbtn);
            }
        }
    }

    /**
     * Selects the pressed color-enhance button and resets the other nine. An id not in the list
     * resets all ten.
     */
    private void highlightColorEnBtn(int buttonId) {
        final int[] iArr = {R.id.process_linbtn_coloren_warm, R.id.process_linbtn_coloren_cool, R.id.process_linbtn_coloren_sm_peanut, R.id.process_linbtn_coloren_sm_lomo, R.id.process_linbtn_coloren_sm_vintage, R.id.process_linbtn_coloren_sm_bright, R.id.process_linbtn_coloren_sm_candypop, R.id.process_linbtn_coloren_darken, R.id.process_linbtn_coloren_c_clahe, R.id.process_linbtn_coloren_c_scurve};
        for (int i = 0; i < iArr.length; i++) {
            if (buttonId == iArr[i]) {
                findViewById(iArr[i]).setBackgroundResource(R.drawable.selector_process_toolbtn_select);
            } else {
                findViewById(iArr[i]).setBackgroundResource(R.drawable.selector_process_toolbtn);
            }
        }
    }

    /**
     * Same pattern for the four finger-edit tool buttons.
     */
    private void highlightFeBtn(int buttonId) {
        final int[] iArr = {R.id.process_linbtn_fe_move_circle, R.id.process_linbtn_fe_move_circle_fix, R.id.process_linbtn_fe_zoom_circle, R.id.process_linbtn_fe_zoom_circle_fix};
        for (int i = 0; i < iArr.length; i++) {
            if (buttonId == iArr[i]) {
                findViewById(iArr[i]).setBackgroundResource(R.drawable.selector_process_toolbtn_select);
            } else {
                findViewById(iArr[i]).setBackgroundResource(R.drawable.selector_process_toolbtn);
            }
        }
    }

    /**
     * Selects the given button, then resets each other tool button; the selected one is skipped so
     * its new background is not overwritten.
     */
    private void highlightBgTool(int buttonId) {
        findViewById(buttonId).setBackgroundResource(R.drawable.selector_process_toolbtn_select);
        if (buttonId != R.id.process_linbtn_bg_smart) {
            findViewById(R.id.process_linbtn_bg_smart).setBackgroundResource(R.drawable.selector_process_toolbtn);
        }
        if (buttonId != R.id.process_linbtn_bg_lasso) {
            findViewById(R.id.process_linbtn_bg_lasso).setBackgroundResource(R.drawable.selector_process_toolbtn);
        }
        if (buttonId != R.id.process_linbtn_bg_brush) {
            findViewById(R.id.process_linbtn_bg_brush).setBackgroundResource(R.drawable.selector_process_toolbtn);
        }
    }

    /**
     * Gives the pressed upper button the selected color and the other one the unselected color,
     * and tints both icons to match. Any id other than the add button tints subtract as selected.
     */
    private void highlightBgUpper(int buttonId) {
        findViewById(buttonId).setBackgroundResource(R.color.bgs_upper_select);
        if (buttonId != R.id.process_linbtn_bgup_add) {
            findViewById(R.id.process_linbtn_bgup_add).setBackgroundResource(R.color.bgs_upper_unselect);
        }
        if (buttonId != R.id.process_linbtn_bgup_sub) {
            findViewById(R.id.process_linbtn_bgup_sub).setBackgroundResource(R.color.bgs_upper_unselect);
        }
        if (buttonId == R.id.process_linbtn_bgup_add) {
            ((ImageView) findViewById(R.id.process_iv_bgup_add)).setColorFilter(ContextCompat.getColor(this, R.color.bgs_upper_select_icon));
            ((ImageView) findViewById(R.id.process_iv_bgup_sub)).setColorFilter(ContextCompat.getColor(this, R.color.bgs_upper_unselect_icon));
            return;
        }
        ((ImageView) findViewById(R.id.process_iv_bgup_add)).setColorFilter(ContextCompat.getColor(this, R.color.bgs_upper_unselect_icon));
        ((ImageView) findViewById(R.id.process_iv_bgup_sub)).setColorFilter(ContextCompat.getColor(this, R.color.bgs_upper_select_icon));
    }

    /**
     * The _d icons show undo or redo as unavailable, based on what the drawer reports.
     */
    private void updateUndoRedoBtns() {
        MaskEditorLayer bgDrawer = this.resultSurface.getBackgroundDrawer();
        if (bgDrawer != null) {
            if (bgDrawer.canUndo()) {
                findViewById(R.id.process_iv_bgup_undo).setBackgroundResource(R.drawable.icon48_bgs_undo);
            } else {
                findViewById(R.id.process_iv_bgup_undo).setBackgroundResource(R.drawable.icon48_bgs_undo_d);
            }
            if (bgDrawer.canRedo()) {
                findViewById(R.id.process_iv_bgup_redo).setBackgroundResource(R.drawable.icon48_bgs_redo);
            } else {
                findViewById(R.id.process_iv_bgup_redo).setBackgroundResource(R.drawable.icon48_bgs_redo_d);
            }
        }
    }

    /**
     * Reads stroke visibility from the surface rather than the drawer, so it also runs when no
     * background drawer exists.
     */
    private void updateAutoCutBtn() {
        boolean strokeVisible = this.resultSurface.isBackgroundStrokeVisible();
        ImageView imageView = (ImageView) findViewById(R.id.process_iv_bgs_auto);
        if (strokeVisible) {
            imageView.setBackgroundResource(R.drawable.icon40_bg_cutauto_on);
        } else {
            imageView.setBackgroundResource(R.drawable.icon40_bg_cutauto_d);
        }
    }

    /**
     * The help button is visible for smart (1) and lasso (2) and invisible for brush (4). Other
     * tool types leave its visibility as it was.
     */
    private void updateHelpBtn() {
        MaskEditorLayer bgDrawer = this.resultSurface.getBackgroundDrawer();
        if (bgDrawer != null) {
            switch (bgDrawer.getToolType()) {
                case 1:
                case 2:
                    findViewById(R.id.process_linbtn_bgup_help).setVisibility(View.VISIBLE);
                    return;
                case 4:
                    findViewById(R.id.process_linbtn_bgup_help).setVisibility(View.INVISIBLE);
                    return;
                default:
                    return;
            }
        }
    }

    private void updateMoveBtn() {
        MaskEditorLayer bgDrawer = this.resultSurface.getBackgroundDrawer();
        if (bgDrawer != null) {
            if (bgDrawer.isPanning()) {
                findViewById(R.id.process_linbtn_bgs_move).setBackgroundResource(R.drawable.selector_process_feu_select);
            } else {
                findViewById(R.id.process_linbtn_bgs_move).setBackgroundResource(R.drawable.selector_process_feu);
            }
        }
    }

    /**
     * Sets the border width to a step from 1 to 5, refreshes the highlights and rebuilds the
     * border preview. Each tap starts a new task, even when the step is already selected.
     */
    private void setBgBorderStep(int penWidth) {
        MaskEditorLayer bgDrawer = this.resultSurface.getBackgroundDrawer();
        if (bgDrawer != null) {
            bgDrawer.setPenWidth(penWidth);
            highlightBgBorder();
            runBgBorderTask();
        }
    }

    /**
     * Sets the effect intensity step, refreshes the step buttons and reapplies the effect with it.
     */
    private void setBgProcessStep(int penWidth) {
        MaskEditorLayer bgDrawer = this.resultSurface.getBackgroundDrawer();
        if (bgDrawer != null) {
            bgDrawer.setPenWidth(penWidth);
            updateBgProcessButtons();
            runBgProcessTask();
        }
    }

    /**
     * Sets border softness (0 normal, 1 the sb button, 2 outline). A border task starts only when
     * the value changed; tapping the style already selected just refreshes the highlights.
     */
    private void setBgBorderMode(int softness) {
        MaskEditorLayer bgDrawer = this.resultSurface.getBackgroundDrawer();
        if (bgDrawer != null) {
            boolean softnessChanged = bgDrawer.getSoftness() != softness;
            bgDrawer.setSoftness(softness);
            highlightBgBorder();
            if (softnessChanged) {
                runBgBorderTask();
            }
        }
    }

    /**
     * Highlights the step equal to the pen width and the style matching the softness. Softness
     * values other than 0 and 2 highlight the sb button.
     */
    private void highlightBgBorder() {
        MaskEditorLayer bgDrawer = this.resultSurface.getBackgroundDrawer();
        if (bgDrawer != null) {
            final int[] iArr = {R.id.process_linbtn_bgborder_step1, R.id.process_linbtn_bgborder_step2, R.id.process_linbtn_bgborder_step3, R.id.process_linbtn_bgborder_step4, R.id.process_linbtn_bgborder_step5};
            int penWidth = bgDrawer.getPenWidth();
            for (int i = 0; i < iArr.length; i++) {
                if (penWidth - 1 == i) {
                    findViewById(iArr[i]).setBackgroundResource(R.drawable.selector_process_feu_select);
                } else {
                    findViewById(iArr[i]).setBackgroundResource(R.drawable.selector_process_feu);
                }
            }
            int styleButtonId = R.id.process_linbtn_bgborder_sb;
            switch (bgDrawer.getSoftness()) {
                case 0:
                    styleButtonId = R.id.process_linbtn_bgborder_normal;
                    break;
                case 2:
                    styleButtonId = R.id.process_linbtn_bgborder_outline;
                    break;
            }
            findViewById(styleButtonId).setBackgroundResource(R.drawable.selector_process_toolbtn_select);
            if (styleButtonId != R.id.process_linbtn_bgborder_normal) {
                findViewById(R.id.process_linbtn_bgborder_normal).setBackgroundResource(R.drawable.selector_process_toolbtn);
            }
            if (styleButtonId != R.id.process_linbtn_bgborder_sb) {
                findViewById(R.id.process_linbtn_bgborder_sb).setBackgroundResource(R.drawable.selector_process_toolbtn);
            }
            if (styleButtonId != R.id.process_linbtn_bgborder_outline) {
                findViewById(R.id.process_linbtn_bgborder_outline).setBackgroundResource(R.drawable.selector_process_toolbtn);
            }
        }
    }

    /**
     * Mode 1 shows the width button as selected; any other value shows height as selected.
     */
    private void highlightStretchMode(int mode) {
        switch (mode) {
            case 1:
                findViewById(R.id.process_linbtn_str_height).setBackgroundResource(R.drawable.selector_process_toolbtn);
                findViewById(R.id.process_linbtn_str_width).setBackgroundResource(R.drawable.selector_process_toolbtn_select);
                return;
            default:
                findViewById(R.id.process_linbtn_str_height).setBackgroundResource(R.drawable.selector_process_toolbtn_select);
                findViewById(R.id.process_linbtn_str_width).setBackgroundResource(R.drawable.selector_process_toolbtn);
                return;
        }
    }

	/**
	 * Called by the surface when a drawer that can be dragged appears or goes away. When
	 * trashSelected is true, the pad aligns to the parent's left edge, otherwise to its right
	 * edge. Setting the other rule to 0 turns it off, so only one alignment applies at a time.
	 */
	@Override
	public void onModeChanged(boolean visible, boolean trashSelected) {
		if(touchPad!=null){
			if(visible){
				touchPad.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchPad.getLayoutParams();
				if(trashSelected){
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				}else{
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				}
				touchPad.setLayoutParams(params);
			}else{
				touchPad.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Selects the guide-edit button for edit modes 0 to 3, which are the same values
     * handlePartialClick passes to setGPEditMode. Other modes, such as warp mode 4, leave the
     * buttons unchanged.
     */
    @Override
    public void onEditModeChanged(int editMode) {
        switch (editMode) {
            case 0:
                findViewById(R.id.process_linbtn_gpa_add).setBackgroundResource(R.drawable.selector_process_toolbtn_select);
                findViewById(R.id.process_linbtn_gpa_add_line).setBackgroundResource(R.drawable.selector_process_toolbtn);
                findViewById(R.id.process_linbtn_gpa_add_straight).setBackgroundResource(R.drawable.selector_process_toolbtn);
                findViewById(R.id.process_linbtn_gpa_edit).setBackgroundResource(R.drawable.selector_process_toolbtn);
                return;
            case 1:
                findViewById(R.id.process_linbtn_gpa_add).setBackgroundResource(R.drawable.selector_process_toolbtn);
                findViewById(R.id.process_linbtn_gpa_add_line).setBackgroundResource(R.drawable.selector_process_toolbtn_select);
                findViewById(R.id.process_linbtn_gpa_add_straight).setBackgroundResource(R.drawable.selector_process_toolbtn);
                findViewById(R.id.process_linbtn_gpa_edit).setBackgroundResource(R.drawable.selector_process_toolbtn);
                return;
            case 2:
                findViewById(R.id.process_linbtn_gpa_add).setBackgroundResource(R.drawable.selector_process_toolbtn);
                findViewById(R.id.process_linbtn_gpa_add_line).setBackgroundResource(R.drawable.selector_process_toolbtn);
                findViewById(R.id.process_linbtn_gpa_add_straight).setBackgroundResource(R.drawable.selector_process_toolbtn_select);
                findViewById(R.id.process_linbtn_gpa_edit).setBackgroundResource(R.drawable.selector_process_toolbtn);
                return;
            case 3:
                findViewById(R.id.process_linbtn_gpa_add).setBackgroundResource(R.drawable.selector_process_toolbtn);
                findViewById(R.id.process_linbtn_gpa_add_line).setBackgroundResource(R.drawable.selector_process_toolbtn);
                findViewById(R.id.process_linbtn_gpa_add_straight).setBackgroundResource(R.drawable.selector_process_toolbtn);
                findViewById(R.id.process_linbtn_gpa_edit).setBackgroundResource(R.drawable.selector_process_toolbtn_select);
                return;
            default:
                return;
        }
    }

	/**
	 * Shows the trash button as active or disabled. handlePartialClick also calls this with false
	 * whenever a new guide starts.
	 */
	@Override
	public void onUndoChanged(boolean undoAvailable) {
		if(undoAvailable) findViewById(R.id.process_iv_trash).setBackgroundResource(R.drawable.selector_round_type1);
		else findViewById(R.id.process_iv_trash).setBackgroundResource(R.drawable.selector_round_disable1);
	}

    /**
     * Shows the finger-edit undo button whatever the argument. It is hidden again by showMode for
     * finger edit, or when undoFaceEdit returns 0.
     */
    @Override
    public void onSaveEnabled(boolean enabled) {
        setFeuUndoVisible(true);
    }

    /**
     * Reruns the smart cut on the drawer's bitmap 2 using the cache files. A non-null result
     * becomes the drawer mask, refreshes the undo/redo icons and redraws; a null result only hides
     * the progress view.
     */
    @Override
    public void onReset() {
        MaskEditorLayer bgDrawer = this.resultSurface.getBackgroundDrawer();
        if (bgDrawer != null) {
            showProgress(true);
            SmartCutTask smartCutTask = new SmartCutTask(this, bgDrawer.getBitmapFor(2), getBgCacheBase());
            smartCutTask.setListener(new ResultListener<Bitmap>() {
                @Override
                public void onResult(Bitmap bitmap) {
                    ProcessActivity.this.showProgress(false);
                    if (bitmap != null) {
                        MaskEditorLayer currentDrawer = ProcessActivity.this.resultSurface.getBackgroundDrawer();
                        if (currentDrawer != null) {
                            currentDrawer.setMaskBitmap(bitmap);
                            ProcessActivity.this.updateUndoRedoBtns();
                            ProcessActivity.this.resultSurface.invalidate();
                        }
                    }
                }
            });
            smartCutTask.execute(0);
        }
    }

    /**
     * Runs a cut for the given parameters. The cut works on a mutable RGB_565 copy of drawer
     * bitmap 1 and on mask bitmap 2, and caches into the file numbered by params.cacheIndex. The
     * result's preview becomes the new mask, and its target parameters go back to the surface.
     */
    @Override
    public void onEdit(BackgroundParams params) {
        MaskEditorLayer bgDrawer = this.resultSurface.getBackgroundDrawer();
        if (bgDrawer != null) {
            Bitmap sourceCopy = bgDrawer.getBitmapFor(1).copy(Bitmap.Config.RGB_565, true);
            Bitmap maskBitmap = bgDrawer.getBitmapFor(2);
            if (sourceCopy != null && maskBitmap != null) {
                showProgress(true);
                String cacheBase = getBgCacheBase();
                String cachePath = getBgCachePath(params.cacheIndex);
                CutTask cutTask = new CutTask(this, params, sourceCopy, maskBitmap, cacheBase, cachePath);
                cutTask.setListener(new ResultListener<CutTask.CutResult>() {
                    @Override
                    public void onResult(CutTask.CutResult result) {
                        ProcessActivity.this.showProgress(false);
                        MaskEditorLayer currentDrawer = ProcessActivity.this.resultSurface.getBackgroundDrawer();
                        if (currentDrawer != null && result != null) {
                            ProcessActivity.this.handler.sendEmptyMessage(0);
                            currentDrawer.setMaskBitmap(result.preview);
                            ProcessActivity.this.resultSurface.setBackgroundParams(result.target);
                            ProcessActivity.this.updateUndoRedoBtns();
                        }
                    }
                });
                cutTask.execute(0);
            }
        }
    }

    /**
     * Drag deltas from the touch pad move the active drawer on the surface.
     */
    @Override
    public void onMove(float deltaX, float deltaY) {
        if (this.resultSurface != null) {
            this.resultSurface.moveDrawer(deltaX, deltaY);
        }
    }

    /**
     * Called when a touch pad gesture ends, so the surface can finish it.
     */
    @Override
    public void onFinish() {
        if (this.resultSurface != null) {
            this.resultSurface.endGesture();
        }
    }

    /**
     * The four helpers below differ only in which ToolboxAnimator animation they run for the given
     * view.
     */
    private void setFilterBoxVisible(int id, boolean show) {
        ToolboxAnimator.animateFilterBox(findViewById(id), getApplicationContext(), show);
    }

    private void setEffectFilterVisible(boolean show) {
        setEffectBoxVisible(R.id.process_lin_effect_filterbox, show);
    }

    private void setEffectBoxVisible(int id, boolean show) {
        ToolboxAnimator.animateEffectBox(findViewById(id), getApplicationContext(), show);
    }

    private void setSeekBoxVisible(int id, boolean show) {
        ToolboxAnimator.animateSeekBox(findViewById(id), getApplicationContext(), show);
    }

    /**
     * Created lazily: the adapter is made and filled once, and the recycler view is wired once, so
     * entering the process step again reuses both. Tapping an item sets it as the drawer's preview
     * mode, refreshes the step buttons, reruns the effect and scrolls the list to it.
     */
    private void initBgFilterList() {
        if (this.bgFilterAdapter.getAdapter() == null) {
            this.bgFilterAdapter.setAdapter(new ItemListAdapter(this, R.layout.list_item_background_filter, R.id.background_listfilter_iv, R.id.background_listfilter_tv, new ArrayList<ItemModel>(), AppData.placeholderRes));
            EffectHelper.populateEffects(this, this.bgFilterAdapter.getAdapter());
        }
        if (this.bgFilterAdapter.recyclerView == null) {
            this.bgFilterAdapter.recyclerView = (RecyclerView) findViewById(R.id.process_recyc_bgp_filter);
            this.bgFilterAdapter.recyclerView.setAdapter(this.bgFilterAdapter.getAdapter());
            this.bgFilterAdapter.setupLayoutManager(getWindowManager(), this);
            this.bgFilterAdapter.recyclerView.addOnItemTouchListener(new ItemTouchListener(this, this.bgFilterAdapter.recyclerView, new ItemTouchListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int i) {
                    if (!ProcessActivity.this.busy) {
                        ProcessActivity.this.resultSurface.getBackgroundDrawer().setPreviewMode(ProcessActivity.this.bgFilterAdapter.getAdapter().getItem(i).itemId);
                        ProcessActivity.this.updateBgProcessButtons();
                        ProcessActivity.this.runBgProcessTask();
                        ProcessActivity.this.bgFilterAdapter.scrollToPosition(i);
                    }
                }

                @Override
                public void onItemLongClick(View view, int i) {
                }
            }));
        }
    }

    /**
     * Same lazy setup for the effect filter list. A tap sets busy with setBusy and runs
     * EffectApplyTask with the item id, so taps during a run are ignored.
     */
    private void initEffectFilterList() {
        if (this.effectFilterAdapter.getAdapter() == null) {
            this.effectFilterAdapter.setAdapter(new ItemListAdapter(this, R.layout.list_item_effect_filter, R.id.effect_listfilter_iv, R.id.effect_listfilter_tv, new ArrayList<ItemModel>(), AppData.placeholderRes));
            populateEffectFilters();
        }
        if (this.effectFilterAdapter.recyclerView == null) {
            this.effectFilterAdapter.recyclerView = (RecyclerView) findViewById(R.id.process_recyc_effect_filter);
            this.effectFilterAdapter.recyclerView.setAdapter(this.effectFilterAdapter.getAdapter());
            this.effectFilterAdapter.setupLayoutManager(getWindowManager(), this);
            this.effectFilterAdapter.recyclerView.addOnItemTouchListener(new ItemTouchListener(this, this.effectFilterAdapter.recyclerView, new ItemTouchListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int i) {
                    if (!ProcessActivity.this.busy) {
                        ItemModel item = ProcessActivity.this.effectFilterAdapter.getAdapter().getItem(i);
                        ProcessActivity.this.setBusy(true);
                        new EffectApplyTask().execute(item.itemId);
                        ProcessActivity.this.effectFilterAdapter.scrollToPosition(i);
                    }
                }

                @Override
                public void onItemLongClick(View view, int i) {
                }
            }));
        }
    }

    /**
     * Adds the effect items in display order, each with its effect id, no image resource yet and a
     * label. The first item is the one onFilterBase checks for an existing preview file, so it
     * must keep a real effect id.
     */
    private void populateEffectFilters() {
        if (this.effectFilterAdapter.getAdapter() != null) {
            this.effectFilterAdapter.getAdapter().addItem(1, 0, "", getResources().getString(R.string.fns_original));
            this.effectFilterAdapter.getAdapter().addItem(5, 0, "", getResources().getString(R.string.fns_peanuts));
            this.effectFilterAdapter.getAdapter().addItem(26, 0, "", getResources().getString(R.string.fns_vintage));
            this.effectFilterAdapter.getAdapter().addItem(9, 0, "", getResources().getString(R.string.fns_sand));
            this.effectFilterAdapter.getAdapter().addItem(19, 0, "", getResources().getString(R.string.fns_brighten));
            this.effectFilterAdapter.getAdapter().addItem(21, 0, "", getResources().getString(R.string.fns_candypop));
            this.effectFilterAdapter.getAdapter().addItem(23, 0, "", getResources().getString(R.string.fns_lomo));
            this.effectFilterAdapter.getAdapter().addItem(24, 0, "", getResources().getString(R.string.fns_retro));
            this.effectFilterAdapter.getAdapter().addItem(25, 0, "", getResources().getString(R.string.fns_yellowpink));
            this.effectFilterAdapter.getAdapter().addItem(20, 0, "", getResources().getString(R.string.fns_vivid));
            this.effectFilterAdapter.getAdapter().addItem(3, 0, "", getResources().getString(R.string.fns_summer));
            this.effectFilterAdapter.getAdapter().addItem(12, 0, "", getResources().getString(R.string.fns_daylily));
            this.effectFilterAdapter.getAdapter().addItem(4, 0, "", getResources().getString(R.string.fns_sunset));
            this.effectFilterAdapter.getAdapter().addItem(22, 0, "", getResources().getString(R.string.fns_rose));
            this.effectFilterAdapter.getAdapter().addItem(7, 0, "", getResources().getString(R.string.fns_evening));
            this.effectFilterAdapter.getAdapter().addItem(10, 0, "", getResources().getString(R.string.fns_columbine));
            this.effectFilterAdapter.getAdapter().addItem(8, 0, "", getResources().getString(R.string.fns_deepsea));
            this.effectFilterAdapter.getAdapter().addItem(6, 0, "", getResources().getString(R.string.fns_lake));
            this.effectFilterAdapter.getAdapter().addItem(13, 0, "", getResources().getString(R.string.fns_autumnflower));
            this.effectFilterAdapter.getAdapter().addItem(11, 0, "", getResources().getString(R.string.fns_dayflower));
        }
    }

    /**
     * Creates the catalog and an empty adapter and wires the recycler view. The list is filled
     * later by openPartialTool, depending on the mode.
     */
    private void initTemplateList() {
        if (this.templateStore == null) {
            this.templateStore = new GuideCatalog();
        }
        if (this.templateFilter.getAdapter() == null) {
            this.templateFilter.setAdapter(new ItemListAdapter(this, R.layout.list_item_filter, R.id.listfilter_iv, R.id.listfilter_tv, new ArrayList<ItemModel>(), AppData.placeholderRes));
        }
        if (this.templateFilter.recyclerView == null) {
            this.templateFilter.recyclerView = (RecyclerView) findViewById(R.id.process_recyc_partial_template);
            this.templateFilter.recyclerView.setAdapter(this.templateFilter.getAdapter());
            this.templateFilter.setupLayoutManager(getWindowManager(), this);
            this.templateFilter.recyclerView.addOnItemTouchListener(new ItemTouchListener(this, this.templateFilter.recyclerView, new ItemTouchListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int i) {
                    ItemModel itemModel;
                    if (!ProcessActivity.this.busy) {
                        // In user mode (1) no lock check is done; in preset mode a locked
                        // thumbnail asks for a share instead of applying.
                        switch (ProcessActivity.this.templateFilter.getMode()) {
                            case 1:
                                itemModel = ProcessActivity.this.templateFilter.getAdapter().getItem(i);
                                break;
                            default:
                                itemModel = ProcessActivity.this.templateFilter.getAdapter().getItem(i);
                                if (itemModel == null) {
                                    return;
                                }
                                // Locked presets ask for a share before they can be used.
                                if (itemModel.imageRes == R.drawable.thumb_long_legs_locked) {
                                    ProcessActivity.this.showUnlockShareDialog(2);
                                    return;
                                }
                                if (itemModel.imageRes == R.drawable.thumb_inv_triangle_locked) {
                                    ProcessActivity.this.showUnlockShareDialog(3);
                                    return;
                                }
                                break;
                        }
                        // The item id is a catalog index in preset mode and a database row id in
                        // user mode; applyTemplate reads it according to the mode.
                        if (itemModel != null) {
                            ProcessActivity.this.applyTemplate(itemModel.itemId);
                        }
                    }
                }

                @Override
                public void onItemLongClick(View view, int i) {
                    // Only user-saved templates can be acted on, so long presses in preset mode do
                    // nothing.
                    if (ProcessActivity.this.templateFilter.getMode() == TemplateFilterState.MODE_USER) {
                        ProcessActivity.this.showTemplateActions(i);
                    }
                }
            }));
        }
    }

    /**
     * Choosing list entry 0 deletes the template at that position. Other entries and the negative
     * button only close the dialog.
     */
    private void showTemplateActions(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.app_name);
        builder.setItems(R.array.template_actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case 0:
                        ProcessActivity.this.deleteTemplate(position);
                        return;
                    default:
                        return;
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create();
        builder.show();
    }

    /**
     * Removes a saved template everywhere: the database row, its image file and the adapter item.
     * Then the list is refreshed. It does nothing in preset mode or when no item exists at that
     * position.
     */
    private void deleteTemplate(int position) {
        ItemModel item;
        if (this.templateFilter.getMode() == TemplateFilterState.MODE_USER && (item = this.templateFilter.getAdapter().getItem(position)) != null) {
            DataStore dataStore = new DataStore(getApplicationContext());
            dataStore.open();
            dataStore.remove(item.itemId);
            dataStore.close();
            FileHelper.delete(item.imagePath);
            this.templateFilter.getAdapter().removeItem(item.itemId);
            this.templateFilter.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * In preset mode (0), itemId is an index into GuideCatalog. In user mode (1), itemId is the
     * database row id that loadSavedTemplates stored as the item id. Negative ids are ignored.
     */
    private void applyTemplate(int itemId) {
        GuideCatalog.GuideItem guideByIndex;
        if (itemId >= 0) {
            switch (this.templateFilter.getMode()) {
                case TemplateFilterState.MODE_PRESET:
                    guideByIndex = this.templateStore.getGuide(itemId);
                    if (guideByIndex != null) {
                        showMode(MODE_PARTIAL_PG);
                        // Draw mode 4 is set before the guide data is loaded onto the surface, the
                        // same order as in the user branch below.
                        this.resultSurface.setCurrentDrawMode(4);
                        this.resultSurface.applyEditData(guideByIndex.guideRes, guideByIndex.landmarks, guideByIndex.warpedLandmarks, guideByIndex.width, guideByIndex.height);
                    }
                    return;
                case TemplateFilterState.MODE_USER:
                    // Width and height start at 640 and 800 and are replaced by columns 5 and 6
                    // when a row is found. Column 3 holds the landmarks and column 4 the warped
                    // landmarks.
                    int width = 640;
                    String warpedLandmarks = null;
                    int height = 800;
                    String landmarks;
                    DataStore dataStore = new DataStore(getApplicationContext());
                    dataStore.open();
                    Cursor queryTemplate = dataStore.query(itemId);
                    if (queryTemplate.moveToFirst()) {
                        landmarks = queryTemplate.getString(3);
                        warpedLandmarks = queryTemplate.getString(4);
                        width = queryTemplate.getInt(5);
                        height = queryTemplate.getInt(6);
                    } else {
                        landmarks = null;
                    }
                    queryTemplate.close();
                    dataStore.close();
                    // A missing row leaves landmarks null, so nothing is applied and the mode
                    // stays as it was.
                    if (landmarks != null) {
                        showMode(MODE_PARTIAL_PG);
                        this.resultSurface.setCurrentDrawMode(4);
                        this.resultSurface.applyEditData(0, landmarks, warpedLandmarks, width, height);
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Rebuilds the preset list from the catalog with each position as the item id. Lockable
     * thumbnails are switched to their locked or unlocked drawable according to the AppData flags.
     * The catalog entries themselves are changed, so the chosen drawable stays with the catalog.
     */
    private void reloadPresetTemplates() {
        if (this.templateFilter.getAdapter() != null) {
            this.templateFilter.getAdapter().clearItems();
            List<GuideCatalog.GuideItem> list = this.templateStore.guides;
            for (int i = 0; i < list.size(); i++) {
                GuideCatalog.GuideItem guideItem = list.get(i);
                if (guideItem.thumbRes == R.drawable.thumb_long_legs || guideItem.thumbRes == R.drawable.thumb_long_legs_locked) {
                    if (!AppData.longLegsUnlocked) {
                        guideItem.thumbRes = R.drawable.thumb_long_legs_locked;
                    } else {
                        guideItem.thumbRes = R.drawable.thumb_long_legs;
                    }
                } else if (guideItem.thumbRes == R.drawable.thumb_inv_triangle || guideItem.thumbRes == R.drawable.thumb_inv_triangle_locked) {
                    if (!AppData.invTriangleUnlocked) {
                        guideItem.thumbRes = R.drawable.thumb_inv_triangle_locked;
                    } else {
                        guideItem.thumbRes = R.drawable.thumb_inv_triangle;
                    }
                }
                this.templateFilter.getAdapter().addItem(i, guideItem.thumbRes, "", guideItem.getLabel(getResources()));
            }
        }
    }

    /**
     * Fills the user list from every database row. The row id, cast to int, becomes the item id,
     * column 1 the image path, and the created time, as dd/MM/yyyy, the label. Rows with a null or
     * empty path are left out. An empty table leaves the list empty.
     */
    private void loadSavedTemplates() {
        if (this.templateFilter.getAdapter() != null) {
            this.templateFilter.getAdapter().clearItems();
            DataStore dataStore = new DataStore(getApplicationContext());
            dataStore.open();
            Cursor queryAll = dataStore.queryAll();
            if (queryAll.getCount() == 0) {
                queryAll.close();
                dataStore.close();
                return;
            }
            queryAll.moveToFirst();
            while (!queryAll.isAfterLast()) {
                long rowId = queryAll.getLong(0);
                String string = queryAll.getString(1);
                long createdAt = queryAll.getLong(2);
                queryAll.getString(3);
                queryAll.getString(4);
                queryAll.getInt(5);
                queryAll.getInt(6);
                String format = new SimpleDateFormat("dd/MM/yyyy").format(new Date(createdAt));
                if (string != null && string.length() > 0) {
                    this.templateFilter.getAdapter().addItem((int) rowId, -1, string, format);
                }
                queryAll.moveToNext();
            }
            queryAll.close();
            dataStore.close();
        }
    }

    /**
     * In mirrored warp mode the move button shows as selected, and a notice appears that animates
     * away after one second. The top bar is redrawn for the current mode, because its title and
     * colors depend on the same mirrored state.
     */
    private void updateFeuMoveBtn() {
        if (this.resultSurface != null) {
            if (this.resultSurface.isWarpMirrored()) {
                findViewById(R.id.process_linbtn_feu_move).setBackgroundResource(R.drawable.selector_process_feu_select);
                final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.process_lin_feu_notice);
                linearLayout.setVisibility(View.VISIBLE);
                linearLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ToolboxAnimator.animateNotice(linearLayout, ProcessActivity.this.getApplicationContext(), false);
                    }
                }, 1000L);
            } else {
                findViewById(R.id.process_linbtn_feu_move).setBackgroundResource(R.drawable.selector_process_feu);
            }
            updateTopBar(this.currentMode);
        }
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        if (i == 10) {
            // A share that returns within six seconds counts as not completed.
            if (System.currentTimeMillis() - this.shareStartTime < 6000) {
                String shareKeyName = shareKeyName(this.lastShareMode);
                if (shareKeyName != null) {
                    new PrefStore(getApplicationContext()).putBoolean(shareKeyName, false);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(R.string.share_failed);
                builder.setMessage(R.string.share_failed_msg);
                builder.setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i2) {
                    }
                });
                builder.show();
            } else {
                // A share that lasted six seconds or more unlocks the item for the current process
                // and refreshes the list thumbnails. The preference was already stored when the
                // chooser opened.
                switch (this.lastShareMode) {
                    case 1:
                        AppData.widthUnlocked = true;
                        break;
                    case 2:
                        AppData.longLegsUnlocked = true;
                        break;
                    case 3:
                        AppData.invTriangleUnlocked = true;
                        break;
                }
                refreshTemplateLocks();
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                builder2.setTitle(R.string.share_success);
                builder2.setMessage(R.string.share_success_msg);
                builder2.setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i2) {
                    }
                });
                builder2.show();
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    /**
     * The width icon is set on every call. List thumbnails are switched only when the adapter
     * exists and the list is in preset mode, using the same lock rules as reloadPresetTemplates.
     */
    private void refreshTemplateLocks() {
        ((TextView) findViewById(R.id.process_tv_str_width)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon40_str_width_w, 0, 0);
        if (this.templateFilter.getAdapter() != null && this.templateFilter.getMode() == 0) {
            for (int i = 0; i < this.templateFilter.getAdapter().getItemCount(); i++) {
                ItemModel item = this.templateFilter.getAdapter().getItem(i);
                if (item.imageRes == R.drawable.thumb_long_legs || item.imageRes == R.drawable.thumb_long_legs_locked) {
                    if (!AppData.longLegsUnlocked) {
                        item.imageRes = R.drawable.thumb_long_legs_locked;
                    } else {
                        item.imageRes = R.drawable.thumb_long_legs;
                    }
                } else if (item.imageRes == R.drawable.thumb_inv_triangle || item.imageRes == R.drawable.thumb_inv_triangle_locked) {
                    if (!AppData.invTriangleUnlocked) {
                        item.imageRes = R.drawable.thumb_inv_triangle_locked;
                    } else {
                        item.imageRes = R.drawable.thumb_inv_triangle;
                    }
                }
            }
            this.templateFilter.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Maps a share mode to its preference key: 1 width, 2 long legs, 3 inverted triangle. Any
     * other value gives null, and the caller then skips the write.
     */
    private String shareKeyName(int i) {
        String str = null;
        switch (i) {
            case 1:
                str = "s_width";
                break;
            case 2:
                str = "s_longlegs";
                break;
            case 3:
                return "s_invtriangle";
        }
        return str;
    }

    @Override
    protected void onDestroy() {
        // Releases the ad banner and the surface before the activity is torn down.
        if (this.adHelper != null) {
            this.adHelper.destroy(false);
            this.adHelper = null;
        }
        if (this.resultSurface != null) {
            this.resultSurface.release();
        }
        super.onDestroy();
    }

    /**
     * Shows the popup banner only when it is currently gone (visibility 8) and loadInto succeeds,
     * and hides it only when it is visible (0). Repeated calls therefore do not restart the slide
     * animation.
     */
    private void showPopupBanner(boolean z) {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.process_lin_popup_banner);
        if (z) {
            if (linearLayout.getVisibility() == 8 && this.popupBanner.loadInto(linearLayout, AppData.popupBannerKey)) {
                Animation loadAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_left_in);
                linearLayout.setVisibility(View.VISIBLE);
                linearLayout.startAnimation(loadAnimation);
            }
        } else if (linearLayout.getVisibility() == 0) {
            Animation loadAnimation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_left_out);
            linearLayout.setVisibility(View.GONE);
            linearLayout.startAnimation(loadAnimation2);
        }
    }

    @Override
    protected void onPause() {
        if (this.adHelper != null) {
            // Pauses the ad banner when one exists.
            this.adHelper.pause(true);
        }
        super.onPause();
    }

    /**
     * Hides every toolbox first and then shows only the one for the requested mode. currentMode is
     * assigned after the switch, so code inside a case still sees the previous mode. updateTopBar
     * runs last.
     */
    private void showMode(int mode) {
        hideAllToolboxes();
        switch (mode) {
            case MODE_MAIN:
                setToolboxVisible(R.id.process_lin_toolbox, true);
                this.resultSurface.setCurrentDrawMode(1);
                logScreen("MAIN");
                break;
            case MODE_STRETCH:
                setToolboxVisible(R.id.process_lin_stretch_toolbox, true);
                this.resultSurface.setCurrentDrawMode(2);
                // The stretch buttons reflect the surface's current stretch mode each time this
                // mode opens.
                highlightStretchMode(this.resultSurface.getCurrentStretchMode());
                logScreen("STERTCH");
                break;
            case MODE_STRPROC:
                setToolboxVisible(R.id.process_lin_strproc_toolbox, true);
                // Resets the strength to the middle. When the bar was elsewhere, its change
                // listener passes 50 to setStretchPreset.
                this.strengthSeekBar.setProgress(50);
                this.resultSurface.setCurrentDrawMode(3);
                this.resultSurface.invalidate();
                break;
            case MODE_ADDGUIDE:
                setToolboxVisible(R.id.process_lin_addguide_edit_toolbox, true);
                setPagUpperVisible(true);
                this.resultSurface.setCurrentDrawMode(5);
                // A new guide always starts in edit mode 0, the add-point tool.
                this.resultSurface.setGPEditMode(0);
                break;
            case MODE_FINGEREDIT:
                setToolboxVisible(R.id.process_lin_fingeredit_toolbox, true);
                findViewById(R.id.process_lin_feu_toolbox).setVisibility(View.VISIBLE);
                // The undo button stays hidden until onSaveEnabled reports an edit.
                setFeuUndoVisible(false);
                this.resultSurface.setCurrentDrawMode(6);
                this.resultSurface.setWarpResource(0);
                highlightFeBtn(R.id.process_linbtn_fe_move_circle);
                this.feuSeekBar.setProgress(50);
                updateFeuMoveBtn();
                logScreen("FINGEREDIT");
                break;
            case MODE_PARTIAL_TEMPLATE:
                // Reopens the template list on whichever tab, preset or user, was chosen last.
                openPartialTool(this.templateFilter.getMode());
                this.resultSurface.setCurrentDrawMode(1);
                logScreen("P_TEMPLATE");
                break;
            case MODE_PARTIAL_PG:
                setToolboxVisible(R.id.process_lin_partial_pg_toolbox, true);
                break;
            case MODE_PARTIAL_AG:
                setToolboxVisible(R.id.process_lin_partial_ag_toolbox, true);
                // Shows the main seek bar at 100 and passes 100 to the surface as the strength.
                toggleSeekBar(true);
                resetSurfaceState();
                break;
            case MODE_BACKGROUND:
                setToolboxVisible(R.id.process_lin_background_toolbox, true);
                setFilterBoxVisible(R.id.process_lin_background_upper_toolbox, true);
                this.resultSurface.setCurrentDrawMode(7);
                if (this.useSmartCut) {
                    highlightBgTool(R.id.process_linbtn_bg_smart);
                } else {
                    highlightBgTool(R.id.process_linbtn_bg_lasso);
                }
                highlightBgUpper(R.id.process_linbtn_bgup_add);
                updateUndoRedoBtns();
                updateAutoCutBtn();
                updateMoveBtn();
                updateHelpBtn();
                logScreen("BACKGROUND");
                break;
            case MODE_BG_BORDER:
                setToolboxVisible(R.id.process_lin_bgborder_toolbox, true);
                // Every visit to the border step resets the width to step 3 and starts a border
                // task.
                setBgBorderStep(3);
                break;
            case MODE_BG_PROCESS:
                setToolboxVisible(R.id.process_lin_bgprocess_toolbox, true);
                initBgFilterList();
                updateBgProcessButtons();
                if (this.bgFilterAdapter != null) {
                    // bgFilterAdapter is a final field set at construction, so this test is always
                    // true.
                    this.bgFilterAdapter.selectAndScrollTo(0);
                    break;
                }
                break;
            case MODE_ROTATION:
                setToolboxVisible(R.id.process_lin_rotate_toolbox, true);
                this.resultSurface.setCurrentDrawMode(8);
                logScreen("ROTATION");
                break;
            case MODE_SHARE:
                setToolboxVisible(R.id.process_lin_share_toolbox, true);
                showPopupBanner(true);
                this.resultSurface.setCurrentDrawMode(11);
                logScreen("SHARE");
                break;
            case MODE_FILTER:
                setToolboxVisible(R.id.process_lin_filter_toolbox, true);
                this.resultSurface.setCurrentDrawMode(9);
                updateVignetteBtn();
                setEffectFilterVisible(true);
                this.effectFilterAdapter.selectAndScrollTo(-1);
                logScreen("FILTER");
                break;
            case MODE_COLOREN:
                setToolboxVisible(R.id.process_lin_coloren_toolbox, true);
                findViewById(R.id.process_lin_ceu_toolbox).setVisibility(View.VISIBLE);
                this.resultSurface.setCurrentDrawMode(10);
                // Color enhance starts with the warm effect already applied, and the scroll row
                // returns to its start 100 ms later, after its layout.
                startEffect(R.id.process_linbtn_coloren_warm, 1);
                final HorizontalScrollView horizontalScrollView = (HorizontalScrollView) findViewById(R.id.process_hsv_coloren);
                horizontalScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        horizontalScrollView.smoothScrollTo(0, 0);
                    }
                }, 100);
                logScreen("ENHANCE");
                break;
        }
        this.currentMode = mode;
        updateTopBar(mode);
    }

    private void setPagUpperVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.process_lin_pag_upper).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.process_lin_pag_upper).setVisibility(View.GONE);
        }
    }

    private void setFeuUndoVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.process_linbtn_feu_undo).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.process_linbtn_feu_undo).setVisibility(View.INVISIBLE);
        }
    }

    private void logScreen(String screen) {
    }

    private void requestSurfaceLayout(int i) {
        this.resultSurface.requestLayout();
    }

    /**
     * Commits the current edit into the image and shows the revert button.
     */
    private void commitEdits() {
        this.resultSurface.applyShapeResize();
        setRevertVisible(true);
    }

    /**
     * Every call, including a revert, also deletes the skin base file, so the next color effect
     * that needs it works from the current image.
     */
    private void setRevertVisible(boolean shown) {
        this.revertShown = shown;
        if (this.revertShown) {
            findViewById(R.id.process_iv_top_revert).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.process_iv_top_revert).setVisibility(View.INVISIBLE);
        }
        FileHelper.delete(getSkinBasePath());
    }

    /**
     * When the resize left the size unchanged, the pair is recycled and the screen returns to main
     * mode at once. Otherwise the resize runs in ResizeTask, whose callback returns to main mode,
     * and the revert button shows right away.
     */
    private void onStrProcOk() {
        BitmapPair resizeInfo = this.resultSurface.getResizeInfo();
        if (resizeInfo != null) {
            if (resizeInfo.matchesSize()) {
                resizeInfo.recycleAll();
                showMode(MODE_MAIN);
                return;
            }
            showProgress(true);
            new ResizeTask().execute(resizeInfo);
            setRevertVisible(true);
        }
    }

    /**
     * After confirmation, the base copy is reloaded through BaseImageLoadTask and the revert
     * button is hidden; cancel leaves everything as it is.
     */
    private void confirmRevert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.revert);
        builder.setMessage(R.string.revert_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ProcessActivity.this.showProgress(true);
                new BaseImageLoadTask().execute(ProcessActivity.this.getBaseImagePath());
                ProcessActivity.this.setRevertVisible(false);
            }
        });
        builder.show();
    }

    /**
     * Dispatches the partial-edit and new-guide buttons that onClick forwards. It checks busy and
     * the surface again, as onClick does.
     */
    private void handlePartialClick(View view) {
        if (!this.busy && this.resultSurface != null) {
            switch (view.getId()) {
                case R.id.process_linbtn_gpaw_ok:
                    // The new guide is saved, then the list switches to user mode and reopens, so
                    // the saved template shows at once.
                    saveTemplate();
                    this.templateFilter.setMode(1);
                    showMode(MODE_PARTIAL_TEMPLATE);
                    return;
                case R.id.process_linbtn_partial_cancel:
                    showMode(MODE_MAIN);
                    return;
                case R.id.process_linbtn_partial_basic:
                    openPartialTool(TemplateFilterState.MODE_PRESET);
                    return;
                case R.id.process_linbtn_partial_mysave:
                    openPartialTool(TemplateFilterState.MODE_USER);
                    return;
                case R.id.process_linbtn_partial_new_template:
                    // The expert-mode notice appears once per process, because the flag is a
                    // static AppData field. The first time, the mode opens only when OK is
                    // pressed.
                    if (!AppData.expertModeShown) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                        builder.setTitle(R.string.alt_expert_mode);
                        builder.setMessage(R.string.alt_expert_mode_msg);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ProcessActivity.this.showMode(MODE_ADDGUIDE);
                                ProcessActivity.this.onUndoChanged(false);
                            }
                        });
                        builder.show();
                        AppData.expertModeShown = true;
                        return;
                    }
                    showMode(MODE_ADDGUIDE);
                    onUndoChanged(false);
                    return;
                case R.id.process_linbtn_ppg_cancel:
                    showMode(MODE_PARTIAL_TEMPLATE);
                    return;
                case R.id.process_linbtn_ppg_next:
                    showMode(MODE_PARTIAL_AG);
                    return;
                case R.id.process_linbtn_pag_back:
                    showMode(MODE_PARTIAL_PG);
                    // Going back from the apply step drops the guide edit in progress.
                    this.resultSurface.resetGPEdit();
                    return;
                case R.id.process_linbtn_pag_ok:
                    commitEdits();
                    showMode(MODE_MAIN);
                    return;
                case R.id.process_linbtn_gpa_cancel:
                    showMode(MODE_PARTIAL_TEMPLATE);
                    return;
                case R.id.process_linbtn_gpa_add:
                    this.resultSurface.setGPEditMode(0);
                    return;
                case R.id.process_linbtn_gpa_add_line:
                    this.resultSurface.setGPEditMode(1);
                    return;
                case R.id.process_linbtn_gpa_add_straight:
                    this.resultSurface.setGPEditMode(2);
                    return;
                case R.id.process_linbtn_gpa_edit:
                    this.resultSurface.setGPEditMode(3);
                    return;
                case R.id.process_linbtn_gpa_mirror:
                    this.resultSurface.mirrorEdit();
                    return;
                case R.id.process_linbtn_gpa_next:
                    // The warp step opens only when edits exist. updateWarpPoints then decides whether
                    // edit mode 4 starts.
                    if (this.resultSurface.hasEdits()) {
                        // The warp toolbox shows whenever edits exist, but warp edit mode 4 starts
                        // only when updateWarpPoints returns true.
                        hideAllToolboxes();
                        setToolboxVisible(R.id.process_lin_addguide_warp_toolbox, true);
                        if (this.resultSurface.updateWarpPoints()) {
                            this.resultSurface.setGPEditMode(4);
                            this.resultSurface.invalidate();
                            return;
                        }
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(R.string.no_guide_points);
                    builder.setMessage(R.string.no_guide_points_msg);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    builder.show();
                    return;
                case R.id.process_linbtn_gpaw_back:
                    // Back from the warp toolbox returns to the edit toolbox with the edit-points
                    // tool, mode 3.
                    hideAllToolboxes();
                    setToolboxVisible(R.id.process_lin_addguide_edit_toolbox, true);
                    setPagUpperVisible(true);
                    this.resultSurface.setGPEditMode(3);
                    this.resultSurface.invalidate();
                    return;
                case R.id.process_linbtn_gpaw_draw_type:
                    this.resultSurface.toggleDisplayMode();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Maps each mode to the one before it. Main mode finishes the activity, and asks first when an
     * edit has been committed. Most tool modes go straight back to main; the stretch and
     * partial-guide steps go back one step. Input is ignored while busy.
     */
    private void onBackAction() {
        if (!this.busy) {
            switch (this.currentMode) {
                case MODE_MAIN:
                    if (this.revertShown) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                        builder.setTitle(R.string.leaving);
                        builder.setMessage(R.string.leaving_msg);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ProcessActivity.this.finish();
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.show();
                        return;
                    }
                    finish();
                    return;
                case MODE_STRETCH:
                    showMode(MODE_MAIN);
                    return;
                case MODE_STRPROC:
                    showMode(MODE_STRETCH);
                    return;
                case MODE_ADDGUIDE:
                    showMode(MODE_PARTIAL_TEMPLATE);
                    return;
                case MODE_FINGEREDIT:
                    showMode(MODE_MAIN);
                    return;
                case MODE_PARTIAL_TEMPLATE:
                    showMode(MODE_MAIN);
                    return;
                case MODE_PARTIAL_PG:
                    showMode(MODE_PARTIAL_TEMPLATE);
                    return;
                case MODE_PARTIAL_AG:
                    showMode(MODE_PARTIAL_PG);
                    this.resultSurface.resetGPEdit();
                    return;
                case MODE_BACKGROUND:
                    showMode(MODE_MAIN);
                    return;
                case MODE_BG_BORDER:
                    showMode(MODE_MAIN);
                    return;
                case MODE_BG_PROCESS:
                    showMode(MODE_MAIN);
                    return;
                case MODE_ROTATION:
                    showMode(MODE_MAIN);
                    return;
                case MODE_SHARE:
                    showMode(MODE_MAIN);
                    return;
                case MODE_FILTER:
                    showMode(MODE_MAIN);
                    return;
                case MODE_COLOREN:
                    showMode(MODE_MAIN);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Deletes each effect preview file and its resolved copy, then the skin base and the
     * background cache files. For item 5, the deleted file is <work>/preview5.jpg.
     */
    private void cleanupTempFiles() {
        if (this.effectFilterAdapter.getAdapter() != null) {
            for (int i = 0; i < this.effectFilterAdapter.getAdapter().getItemCount(); i++) {
                ItemModel item = this.effectFilterAdapter.getAdapter().getItem(i);
                String previewDir = getPreviewDir();
                String previewPath = previewDir + String.valueOf(item.itemId) + ".jpg";
                FileHelper.delete(previewPath);
                FileHelper.delete(this.effectFilterAdapter.getAdapter().resolvePath(previewPath));
            }
        }
        FileHelper.delete(getSkinBasePath());
        cleanupBgCache();
    }

    private void cleanupBgCache() {
        FileHelper.delete(getBgCacheBase() + "_cm.jpg");
        FileHelper.delete(getBgCacheBase() + "_cb.jpg");
        FileHelper.delete(getBgCacheBase() + "_cmb.jpg");
        FileHelper.delete(getBgMaskPath());
    }

    /**
     * Only the first item's preview file is checked; when it is missing, ThumbnailSaveTask
     * regenerates all previews.
     */
    private void onFilterBase() {
        if (this.effectFilterAdapter.getAdapter() != null && this.effectFilterAdapter.getAdapter().getItemCount() != 0) {
            ItemModel item = this.effectFilterAdapter.getAdapter().getItem(0);
            String previewDir = getPreviewDir();
            if (!FileHelper.exists(this.effectFilterAdapter.getAdapter().resolvePath(previewDir + String.valueOf(item.itemId) + ".jpg"))) {
                new ThumbnailSaveTask().execute(0);
            }
        }
    }

    /**
     * Shows progress before starting the task, so busy is set until setCeuProgress ends it, and
     * highlights the pressed button.
     */
    private void startEffect(int buttonId, int effectId) {
        showProgress(true);
        new PreviewApplyTask().execute(effectId);
        highlightColorEnBtn(buttonId);
    }

    /**
     * When previews were written, each item is switched from a drawable to its preview file, and
     * the file is copied to the path the adapter resolves. A result of 0 or an empty list changes
     * nothing.
     */
    private void saveEffectThumbs(int result) {
        if (this.effectFilterAdapter.getAdapter() != null && this.effectFilterAdapter.getAdapter().getItemCount() != 0 && result > 0) {
            for (int i = 0; i < this.effectFilterAdapter.getAdapter().getItemCount(); i++) {
                ItemModel item = this.effectFilterAdapter.getAdapter().getItem(i);
                String previewDir = getPreviewDir();
                String previewPath = previewDir + String.valueOf(item.itemId) + ".jpg";
                item.imageRes = 0;
                item.imagePath = previewPath;
                FileHelper.copy(previewPath, this.effectFilterAdapter.getAdapter().resolvePath(previewPath));
            }
            this.effectFilterAdapter.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Main button dispatcher. While busy or before the surface exists, every tap is ignored. Ids
     * without a case fall through to default and do nothing.
     */
    @Override
    public void onClick(View view) {
        if (!this.busy && this.resultSurface != null) {
            switch (view.getId()) {
                case R.id.process_iv_top_back:
                    onBackAction();
                    return;
                case R.id.process_iv_top_revert:
                    confirmRevert();
                    return;
                case R.id.process_iv_top_share:
                    showMode(MODE_SHARE);
                    return;
                case R.id.process_linbtn_base_body:
                    showMode(MODE_STRETCH);
                    return;
                case R.id.process_linbtn_base_background:
                    showMode(MODE_BACKGROUND);
                    // Enters background mode first, so the toolbox shows, then starts the cache
                    // task that selects the first tool.
                    startBackgroundCut();
                    return;
                case R.id.process_linbtn_base_coloren:
                    showMode(MODE_COLOREN);
                    return;
                case R.id.process_linbtn_base_filter:
                    showMode(MODE_FILTER);
                    // Enters filter mode and then builds the previews if they are missing.
                    onFilterBase();
                    return;
                case R.id.process_linbtn_base_finger:
                    showMode(MODE_FINGEREDIT);
                    // clearUndoStates runs after showMode has already switched the surface to draw
                    // mode 6.
                    this.resultSurface.clearUndoStates();
                    return;
                case R.id.process_linbtn_base_partial:
                    showMode(MODE_PARTIAL_TEMPLATE);
                    return;
                case R.id.process_linbtn_base_rotate:
                    showMode(MODE_ROTATION);
                    return;
                case R.id.process_linbtn_base_save_share:
                    showMode(MODE_SHARE);
                    return;
                case R.id.process_linbtn_coloren_c_clahe:
                    startEffect(view.getId(), 10);
                    return;
                case R.id.process_linbtn_coloren_c_scurve:
                    startEffect(view.getId(), 11);
                    return;
                case R.id.process_linbtn_coloren_cancel:
                    onBackAction();
                    return;
                case R.id.process_linbtn_coloren_cool:
                    startEffect(view.getId(), 2);
                    return;
                case R.id.process_linbtn_coloren_darken:
                    startEffect(view.getId(), 3);
                    return;
                case R.id.process_linbtn_coloren_ok:
                    commitEdits();
                    showMode(MODE_MAIN);
                    return;
                case R.id.process_linbtn_coloren_sm_bright:
                    startEffect(view.getId(), 7);
                    return;
                case R.id.process_linbtn_coloren_sm_candypop:
                    startEffect(view.getId(), 8);
                    return;
                case R.id.process_linbtn_coloren_sm_lomo:
                    startEffect(view.getId(), 5);
                    return;
                case R.id.process_linbtn_coloren_sm_peanut:
                    startEffect(view.getId(), 4);
                    return;
                case R.id.process_linbtn_coloren_sm_vintage:
                    startEffect(view.getId(), 6);
                    return;
                case R.id.process_linbtn_coloren_warm:
                    startEffect(view.getId(), 1);
                    return;
                case R.id.process_linbtn_fe_cancel:
                    showMode(MODE_MAIN);
                    return;
                case R.id.process_linbtn_fe_move_circle:
                    this.resultSurface.setWarpResource(0);
                    // updateTopBar(4) redraws the finger-edit title, which names move or zoom
                    // depending on the surface's finger-edit mode.
                    updateTopBar(4);
                    highlightFeBtn(view.getId());
                    this.resultSurface.invalidate();
                    return;
                case R.id.process_linbtn_fe_move_circle_fix:
                    this.resultSurface.setWarpResource(1);
                    updateTopBar(4);
                    highlightFeBtn(view.getId());
                    this.resultSurface.invalidate();
                    return;
                case R.id.process_linbtn_fe_ok:
                    commitEdits();
                    showMode(MODE_MAIN);
                    return;
                case R.id.process_linbtn_fe_zoom_circle:
                    this.resultSurface.setWarpResource(2);
                    updateTopBar(4);
                    highlightFeBtn(view.getId());
                    this.resultSurface.invalidate();
                    return;
                case R.id.process_linbtn_fe_zoom_circle_fix:
                    this.resultSurface.setWarpResource(3);
                    updateTopBar(4);
                    highlightFeBtn(view.getId());
                    this.resultSurface.invalidate();
                    return;
                case R.id.process_linbtn_feu_move:
                    // Commits the face edit and redraws; updateFeuMoveBtn then reflects the
                    // mirrored state and the title.
                    this.resultSurface.commitFaceEdit();
                    this.resultSurface.invalidate();
                    updateFeuMoveBtn();
                    return;
                case R.id.process_linbtn_feu_undo:
                    // A return of 0 hides the undo button; any other value keeps it visible.
                    if (this.resultSurface.undoFaceEdit() == 0) {
                        setFeuUndoVisible(false);
                        return;
                    }
                    return;
                case R.id.process_linbtn_filter_cancel:
                    onBackAction();
                    return;
                case R.id.process_linbtn_filter_ok:
                    commitEdits();
                    showMode(MODE_MAIN);
                    return;
                case R.id.process_linbtn_filter_vignette:
                    this.resultSurface.toggleVignette();
                    updateVignetteBtn();
                    this.resultSurface.invalidate();
                    return;
                case R.id.process_linbtn_gpa_add:
                case R.id.process_linbtn_gpa_add_line:
                case R.id.process_linbtn_gpa_add_straight:
                case R.id.process_linbtn_gpa_cancel:
                case R.id.process_linbtn_gpa_edit:
                case R.id.process_linbtn_gpa_mirror:
                case R.id.process_linbtn_gpa_next:
                case R.id.process_linbtn_gpaw_back:
                case R.id.process_linbtn_gpaw_draw_type:
                case R.id.process_linbtn_gpaw_ok:
                case R.id.process_linbtn_pag_back:
                case R.id.process_linbtn_pag_ok:
                case R.id.process_linbtn_partial_basic:
                case R.id.process_linbtn_partial_cancel:
                case R.id.process_linbtn_partial_mysave:
                case R.id.process_linbtn_partial_new_template:
                case R.id.process_linbtn_ppg_cancel:
                case R.id.process_linbtn_ppg_next:
                    handlePartialClick(view);
                    return;
                case R.id.process_linbtn_rot_anti_clock:
                    this.resultSurface.setShaperValue(2);
                    return;
                case R.id.process_linbtn_rot_cancel:
                    showMode(MODE_MAIN);
                    return;
                case R.id.process_linbtn_rot_clock:
                    this.resultSurface.setShaperValue(1);
                    return;
                case R.id.process_linbtn_rot_flip:
                    this.resultSurface.setShaperValue(3);
                    return;
                case R.id.process_linbtn_rot_ok:
                    commitEdits();
                    showMode(MODE_MAIN);
                    // After a rotation, the preview thumbnails and background cache files are
                    // deleted, so the next filter visit regenerates the previews.
                    cleanupTempFiles();
                    return;
                case R.id.process_linbtn_share_cancel:
                    showMode(MODE_MAIN);
                    return;
                case R.id.process_linbtn_share_compare:
                    shareCompare();
                    return;
                case R.id.process_linbtn_share_save:
                    saveToGallery();
                    return;
                case R.id.process_linbtn_share_share:
                    shareImage();
                    return;
                case R.id.process_linbtn_str_cancel:
                    showMode(MODE_MAIN);
                    return;
                case R.id.process_linbtn_str_height:
                    this.resultSurface.setStretchMode(0);
                    highlightStretchMode(this.resultSurface.getCurrentStretchMode());
                    return;
                case R.id.process_linbtn_str_next:
                    showMode(MODE_STRPROC);
                    return;
                case R.id.process_linbtn_str_width:
                    this.resultSurface.setStretchMode(1);
                    highlightStretchMode(this.resultSurface.getCurrentStretchMode());
                    return;
                case R.id.process_linbtn_strproc_cancel:
                    showMode(MODE_STRETCH);
                    return;
                case R.id.process_linbtn_strproc_ok:
                    onStrProcOk();
                    return;
                case R.id.process_iv_trash:
                    // When undoEdit returns true, the trash button shows as disabled; the touch
                    // pad is hidden either way.
                    if(resultSurface.undoEdit()){
						onUndoChanged(false);
					}
                    touchPad.setVisibility(View.GONE);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Toggles the comparison caption on the share drawer, which receives the original image path,
     * and redraws.
     */
    private void shareCompare() {
        CaptionSurface shareDrawer = this.resultSurface.getShareDrawer();
        if (shareDrawer != null) {
            shareDrawer.toggleCaption(this, this, this.basePath);
            this.resultSurface.invalidate();
        }
    }

    /**
     * Builds the share text from the checkout string and the app name. Store type 0 adds a store
     * link built from the package name, types 2 and 3 add fixed links, and type 1 or any other
     * value adds nothing.
     */
    private String buildShareText() {
        String packageName = getApplicationContext().getPackageName();
        String str = getResources().getString(R.string.share_checkout) + " \"" + getResources().getString(R.string.app_name) + "\"";
        switch (AppData.storeType) {
            case 0:
                return str + " - https://play.google.com/store/apps/details?id=" + packageName;
            case 1:
            default:
                return str;
            case 2:
                return str + " -  http://tsto.re/0000673074";
            case 3:
                return str + " - http://m.nstore.naver.com/appstore/web/detail.nhn?originalProductId=48262";
        }
    }

    /**
     * Opens a text share for the given lock. Before the chooser starts, it records the lock and
     * start time, and it stores true under the lock's preference key right away; onActivityResult
     * clears that key if the share comes back quickly. Modes other than 2 and 3 use the width key.
     */
    private void showUnlockShareDialog(final int i) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(true);
        builder.setTitle(R.string.share_and_unlock);
        builder.setMessage(R.string.share_and_unlock_desc);
        builder.setPositiveButton(R.string.unlock_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i2) {
                String buildShareText = ProcessActivity.this.buildShareText();
                ProcessActivity.this.lastShareMode = i;
                ProcessActivity.this.shareStartTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.putExtra("android.intent.extra.TEXT", buildShareText);
                intent.setType("text/plain");
                ProcessActivity.this.startActivityForResult(Intent.createChooser(intent, ProcessActivity.this.getResources().getText(R.string.send_to)), ProcessActivity.REQUEST_SHARE);
                String str = "s_width";
                switch (i) {
                    case 2:
                        str = "s_longlegs";
                        break;
                    case 3:
                        str = "s_invtriangle";
                        break;
                }
                new PrefStore(ProcessActivity.this.getApplicationContext()).putBoolean(str, true);
            }
        });
        builder.setNegativeButton(17039360, null);
        builder.create();
        builder.show();
    }

    @Override
    public void onBackPressed() {
        onBackAction();
    }

    /**
     * Shows the main seek bar at 100, or hides it; the value is ignored when hiding.
     */
    private void toggleSeekBar(boolean shown) {
        setSeekBarValue(shown, 100);
    }

    /**
     * When shown, the bar and the surface strength both take the value before the box animates in.
     * When hidden, the bar keeps its last value.
     */
    private void setSeekBarValue(boolean shown, int value) {
        if (this.mainSeekBar != null) {
            if (shown) {
                this.mainSeekBar.setProgress(value);
                this.resultSurface.setStrength(value);
                findViewById(R.id.process_lin_seekbar).setVisibility(View.VISIBLE);
                setSeekBoxVisible(R.id.process_lin_seekbar, true);
                return;
            }
            setSeekBoxVisible(R.id.process_lin_seekbar, false);
        }
    }

    /**
     * Ends the guide edit on the surface when the partial apply step opens.
     */
    private void resetSurfaceState() {
        this.resultSurface.finishGPEdit();
    }

    /**
     * Saves the current guide to a new file with a .template suffix.
     */
    private void saveTemplate() {
        this.resultSurface.saveEditData(FileHelper.newFilePath(this) + ".template", getApplicationContext());
    }

    /**
     * Saves the share image to a new gallery path, shows its path in a toast and sends a media
     * scan broadcast so it appears in the gallery. Nothing happens when no path is available.
     */
    private void saveToGallery() {
        String savePath = FileHelper.newSavePath(this, AppData.savedFileName);
        if (savePath != null) {
            this.resultSurface.saveShareImage(savePath);
            Toast.makeText(getBaseContext(), "Saved : " + savePath, Toast.LENGTH_SHORT).show();
            sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(savePath))));
        }
    }

    /**
     * Writes the share image to a new share path and hands it to ShareHelper.
     */
    private void shareImage() {
        String sharePath = FileHelper.newSharePath(this, AppData.savedFileName);
        if (sharePath != null) {
            this.resultSurface.saveShareImage(sharePath);
            ShareHelper.shareImage(this, sharePath);
        }
    }

    /**
     * Sets the title area for a mode in two passes: first which bars and buttons are visible, then
     * the title text and underline color. Main mode uses the single title; finger edit uses its
     * own title bar; background mode hides the underline.
     */
    private void updateTopBar(int mode) {
        TextView textView = (TextView) findViewById(R.id.process_tv_top_desc);
        boolean showUnderline = true;
        switch (mode) {
            case MODE_MAIN:
                findViewById(R.id.process_lin_title).setVisibility(View.VISIBLE);
                findViewById(R.id.process_lin_fe_title).setVisibility(View.GONE);
                findViewById(R.id.process_iv_top_back).setVisibility(View.GONE);
                findViewById(R.id.process_lin_top_text).setVisibility(View.GONE);
                findViewById(R.id.process_tv_top_title_single).setVisibility(View.VISIBLE);
                if (this.revertShown) {
                    findViewById(R.id.process_iv_top_revert).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.process_iv_top_revert).setVisibility(View.INVISIBLE);
                }
                findViewById(R.id.process_iv_top_share).setVisibility(View.VISIBLE);
                break;
            case MODE_FINGEREDIT:
                findViewById(R.id.process_lin_title).setVisibility(View.GONE);
                findViewById(R.id.process_lin_fe_title).setVisibility(View.VISIBLE);
                // In finger edit, the title text goes to the finger-edit description view, and its
                // bar colors follow the mirrored warp state.
                textView = (TextView) findViewById(R.id.process_tv_fe_top_desc);
                if (!this.resultSurface.isWarpMirrored()) {
                    findViewById(R.id.process_lin_fe_title).setBackgroundColor(ContextCompat.getColor(this, R.color.ts_up_bg1));
                    textView.setTextColor(ContextCompat.getColor(this, R.color.ts_up_txt1));
                    break;
                } else {
                    findViewById(R.id.process_lin_fe_title).setBackgroundColor(ContextCompat.getColor(this, R.color.ts_down_bg1));
                    textView.setTextColor(ContextCompat.getColor(this, R.color.ts_up_txt_white));
                    break;
                }
            case MODE_BACKGROUND:
                findViewById(R.id.process_lin_title).setVisibility(View.GONE);
                findViewById(R.id.process_lin_fe_title).setVisibility(View.GONE);
                findViewById(R.id.process_iv_top_revert).setVisibility(View.GONE);
                findViewById(R.id.process_iv_top_share).setVisibility(View.GONE);
                findViewById(R.id.process_tv_top_title_single).setVisibility(View.GONE);
                findViewById(R.id.process_iv_top_back).setVisibility(View.VISIBLE);
                findViewById(R.id.process_lin_top_text).setVisibility(View.VISIBLE);
                showUnderline = false;
                break;
            default:
                findViewById(R.id.process_lin_title).setVisibility(View.VISIBLE);
                findViewById(R.id.process_lin_fe_title).setVisibility(View.GONE);
                findViewById(R.id.process_iv_top_revert).setVisibility(View.GONE);
                findViewById(R.id.process_iv_top_share).setVisibility(View.GONE);
                findViewById(R.id.process_tv_top_title_single).setVisibility(View.GONE);
                findViewById(R.id.process_iv_top_back).setVisibility(View.VISIBLE);
                findViewById(R.id.process_lin_top_text).setVisibility(View.VISIBLE);
                break;
        }
        if (showUnderline) {
            findViewById(R.id.process_iv_title_underline).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.process_iv_title_underline).setVisibility(View.GONE);
        }
        // Modes with no case of their own here (0 and 1) keep the stretch title. In mode 4 the
        // text goes to the finger-edit description view chosen above.
        int underlineColor = R.color.title_underline_normal;
        int titleRes = R.string.stm_stretch;
        switch (mode) {
            case MODE_STRPROC:
                titleRes = R.string.stm_stretch_process;
                break;
            case MODE_ADDGUIDE:
                titleRes = R.string.stm_partial_new_2;
                break;
            case MODE_FINGEREDIT:
                if (this.resultSurface.isWarpMirrored()) {
                    titleRes = R.string.feu_move_freely;
                    underlineColor = R.color.title_underline_fe_screen;
                    break;
                } else {
                    titleRes = (this.resultSurface.getFEEditMode() == 0 || this.resultSurface.getFEEditMode() == 1) ? R.string.stm_fingeredit_move : R.string.stm_fingeredit_zoom;
                    break;
                }
            case MODE_PARTIAL_TEMPLATE:
                titleRes = R.string.stm_partial;
                break;
            case MODE_PARTIAL_PG:
                titleRes = R.string.stm_partial_pg;
                break;
            case MODE_PARTIAL_AG:
                titleRes = R.string.stm_partial_pg_process;
                break;
            case MODE_BACKGROUND:
                titleRes = R.string.stm_background;
                break;
            case MODE_BG_BORDER:
                titleRes = R.string.stm_bg_border;
                break;
            case MODE_BG_PROCESS:
                titleRes = R.string.stm_bg_process;
                break;
            case MODE_ROTATION:
                titleRes = R.string.stm_rotation;
                break;
            case MODE_SHARE:
                titleRes = R.string.stm_share;
                break;
            case MODE_FILTER:
                titleRes = R.string.stm_effect_filter;
                break;
            case MODE_COLOREN:
                titleRes = R.string.stm_color_enhance;
                break;
        }
        // The underline color changes only in mirrored finger edit; every other mode uses the
        // normal color.
        findViewById(R.id.process_iv_title_underline).setBackgroundColor(ContextCompat.getColor(this, underlineColor));
        textView.setText(titleRes);
    }

    /**
     * Puts every toolbox, the touch pad, the seek box, the notices and the popup banner into their
     * hidden state, so showMode and the warp-step buttons can then show just one set.
     */
    private void hideAllToolboxes() {
        setToolboxVisible(R.id.process_lin_toolbox, false);
        findViewById(R.id.process_lin_pag_upper).setVisibility(View.GONE);
        setToolboxVisible(R.id.process_lin_filter_toolbox, false);
        setEffectFilterVisible(false);
        setToolboxVisible(R.id.process_lin_coloren_toolbox, false);
        findViewById(R.id.process_lin_ceu_toolbox).setVisibility(View.GONE);
        setToolboxVisible(R.id.process_lin_stretch_toolbox, false);
        setToolboxVisible(R.id.process_lin_strproc_toolbox, false);
        setToolboxVisible(R.id.process_lin_partial_toolbox, false);
        setFilterBoxVisible(R.id.process_lin_partial_filterbox, false);
        setToolboxVisible(R.id.process_lin_partial_pg_toolbox, false);
        setToolboxVisible(R.id.process_lin_partial_ag_toolbox, false);
        setToolboxVisible(R.id.process_lin_addguide_edit_toolbox, false);
        setToolboxVisible(R.id.process_lin_addguide_warp_toolbox, false);
        setToolboxVisible(R.id.process_lin_fingeredit_toolbox, false);
        findViewById(R.id.process_lin_feu_toolbox).setVisibility(View.GONE);
        findViewById(R.id.process_lin_background_upper_toolbox).setVisibility(View.GONE);
        setToolboxVisible(R.id.process_lin_background_toolbox, false);
        setToolboxVisible(R.id.process_lin_bgborder_toolbox, false);
        setToolboxVisible(R.id.process_lin_bgprocess_toolbox, false);
        setToolboxVisible(R.id.process_lin_rotate_toolbox, false);
        toggleSeekBar(false);
        // Hides the touch pad, in case a drawer left it visible.
        onModeChanged(false, false);
        findViewById(R.id.process_lin_str_pt).setVisibility(View.GONE);
        setToolboxVisible(R.id.process_lin_share_toolbox, false);
        findViewById(R.id.process_lin_feu_notice).setVisibility(View.GONE);
        showPopupBanner(false);
    }

    private void initExtraViews() {
    }

    private void setToolboxVisible(int id, boolean show) {
        ToolboxAnimator.animateToolbox(findViewById(id), getApplicationContext(), show);
    }

    /**
     * Template list controller that also remembers which source the list shows. MODE_PRESET lists
     * catalog guides and MODE_USER lists saved templates; openPartialTool and the gpaw_ok case set
     * the mode.
     */
    public static class TemplateFilterState extends RecyclerController<ItemListAdapter> {
        public static final int MODE_PRESET = 0;
        public static final int MODE_USER = 1;
        int mode = 0;

        public int getMode() {
            return this.mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }
    }

    /**
     * Resizes the image pair in the background through AppData.imageProcessor and returns the same
     * pair. onResized runs on the main thread with the pair, or with null on cancel.
     */
    class ResizeTask extends AsyncTask<BitmapPair, Void, BitmapPair> {
        ResizeTask() {
        }

        @Override
        protected BitmapPair doInBackground(BitmapPair... bitmapPairArr) {
            return resizeImage(bitmapPairArr);
        }

        @Override
        protected void onPostExecute(BitmapPair bitmapPair) {
            onResizeDone(bitmapPair);
        }

        protected BitmapPair resizeImage(BitmapPair... bitmapPairArr) {
            BitmapPair bitmapPair = bitmapPairArr[0];
            AppData.init();
            AppData.imageProcessor.resizeBitmap(bitmapPair);
            return bitmapPair;
        }

        @Override
        protected void onCancelled() {
            ProcessActivity.this.onResized(null);
            super.onCancelled();
        }

        protected void onResizeDone(BitmapPair bitmapPair) {
            ProcessActivity.this.onResized(bitmapPair);
            super.onPostExecute(bitmapPair);
        }
    }

    /**
     * Always hides the progress view. A pair is applied to the surface, and the screen returns to
     * main mode with a redraw; null changes nothing.
     */
    private void onResized(BitmapPair bitmapPair) {
        showProgress(false);
        if (bitmapPair != null) {
            this.resultSurface.setResizedImage(bitmapPair);
            showMode(MODE_MAIN);
            this.resultSurface.invalidate();
        }
    }

    /**
     * Shows the template boxes and fills the list from the catalog or the database, then refreshes
     * it and recycles the guide on the surface. The mode is stored last, so the list and the
     * stored mode always match after the call.
     */
    private void openPartialTool(int mode) {
        setFilterBoxVisible(R.id.process_lin_partial_filterbox, true);
        setToolboxVisible(R.id.process_lin_partial_toolbox, true);
        switch (mode) {
            case TemplateFilterState.MODE_PRESET:
                reloadPresetTemplates();
                break;
            case TemplateFilterState.MODE_USER:
                loadSavedTemplates();
                break;
        }
        this.templateFilter.getAdapter().notifyDataSetChanged();
        this.resultSurface.recycleGuide();
        this.templateFilter.setMode(mode);
    }

    /**
     * Runs the same setup as onCreate once storage permission arrives; the request code is not
     * checked.
     */
    @Override
    void onPermissionGranted(int requestCode) {
        setupAndLoad();
    }

    @Override
    void onPermissionDenied(int requestCode) {
    }
}
