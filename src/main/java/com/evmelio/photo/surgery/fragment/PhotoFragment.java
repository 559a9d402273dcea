/*
 * Shows one photo as a pager page and lets the user crop it. The adapter builds each page, calls
 * bind() to hand over the path, position, shared lock and listener, and queues decodes; when the
 * page becomes visible, setUserVisibleHint queues a full-size decode if canLoad allows it. Decoded
 * bitmaps arrive through setBitmap on the main thread and are kept in bitmap, so onCreateView can
 * show one that came before the view existed. startCrop switches the view into crop mode, and the
 * edit button crops to a new file, opens ProcessActivity on it and reports the new path.
 */
package com.evmelio.photo.surgery.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fitness.model.shaper.body.camera.R;
import com.velvitia.base.util.FileHelper;
import com.velvitia.base.util.LogUtils;
import com.velvitia.base.util.ViewUtils;
import com.evmelio.photo.surgery.HamPhotos;
import com.evmelio.photo.surgery.ProcessActivity;

import java.io.File;

/**
 * One pager page showing a single photo with crop controls. The ready, visible, largeLoaded and
 * largeDecoding flags are guarded by the lock handed over in bind().
 */
public class PhotoFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Empty until bind(); bindViews looks up the photo view only when it is non-empty.
	 */
	String path = "";
	int position = 0;
	ViewGroup container = null;
	/**
	 * Stays null when path was empty or no activity was attached at view creation, and most
	 * methods then do nothing.
	 */
	HPhotoView photoView = null;

	boolean largeLoaded = false;
	boolean cropping = false;
	PhotoPagerAdapter adapter = null;
	Object lock = null;

	boolean ready = false;
	boolean visible = false;
	boolean largeDecoding = false;
	/**
	 * Owned by this page: it is recycled when replaced and when the view is destroyed.
	 */
	Bitmap bitmap = null;

	GalleryEvents listener = null;

	public PhotoFragment()
	{
		super();
		path = "";
		position = 0;
		container = null;
		photoView = null;

		ready = false;
		cropping = false;
	}

	/**
	 * bind() must run before this and the other lock-guarded methods, since synchronizing on a
	 * null lock throws NullPointerException.
	 */
	private void setReady(boolean flag)
	{
		synchronized(lock)
		{
			ready = flag;
		}
	}

	private boolean isReady()
	{
		synchronized(lock)
		{
			return ready;
		}
	}

	private void setVisibleFlag(boolean flag)
	{
		synchronized(lock)
		{
			visible = flag;
		}
	}

	private boolean isPageVisible()
	{
		synchronized(lock)
		{
			return visible;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		container = (ViewGroup)inflater.inflate(R.layout.fragment_photos, parent, false);

		bindViews(container);

		setVisibleFlag(true);
		// A bitmap decoded before the view existed was only stored by setBitmap; it is shown here.
		if(bitmap != null)
			photoView.setBitmap(bitmap);

		return container;
	}

	private void bindViews(ViewGroup container)
	{
		if(container == null)
			return;

		if(path != null && path.length() > 0)
		{
			if(getActivity() != null)
			{
				photoView = (HPhotoView)container.findViewById(R.id.fp_surface);

			}
		}

		container.findViewById(R.id.fp_linbtn_crop_cancel).setOnClickListener(this);
		container.findViewById(R.id.fp_linbtn_crop_edit).setOnClickListener(this);
	}

	/**
	 * Called by the adapter right after construction, before getItem returns the fragment; the
	 * lock is the adapter's own, shared by every page and by the load tasks.
	 */
	public void bind(String path, int position, Object lock, PhotoPagerAdapter adapter, GalleryEvents listener)
	{
		this.path = path;
		this.position = position;
		this.lock = lock;
		this.adapter = adapter;
		this.listener = listener;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		LogUtils.debug("setUserVisibleHine : position : " + position + ", path : " + path + ", " + isVisibleToUser);

		super.setUserVisibleHint(isVisibleToUser);

		//	update status
		setReady(isVisibleToUser);
		// A load is queued only when the page becomes visible and no full-size load has completed
		// for it (largeLoaded is false).
		if(canLoad())
		{
			adapter.enqueueLoad(path, position, this);
		}

		// Leaving the page turns off the photo view's animation; startCrop turns it back on.
		if(photoView != null && !isVisibleToUser)
			photoView.setEnableAnimation(false);
	}

	/**
	 * True only while the page is visible to the user and no large decode has finished for it; the
	 * load task also reads it to choose the large size.
	 */
	public boolean canLoad()
	{
		synchronized(lock)
		{
			return ready && !largeLoaded;
		}
	}

	public void setLargeLoaded(boolean flag)
	{
		synchronized(lock)
		{
			largeLoaded = flag;
		}
	}

	@Override
	public void onClick(View v)
	{
		if(photoView == null || cropping)
			return;

		switch(v.getId())
		{
			case R.id.fp_linbtn_crop_cancel:
				setToolboxVisible(R.id.fp_lin_toolbox_crop, false);
				photoView.setCurrentMode(HPhotoView.MODE_VIEW);
				if(listener != null)
					listener.onCropCancelled(1);
				break;
			case R.id.fp_linbtn_crop_edit:
				saveAndOpenEdited();
				break;

			default:
				break;
		}
	}

	/**
	 * The crop file path is derived from the current path and its folders are prepared first; the
	 * processing screen opens and the listener hears the new path only when cropAndSave returns
	 * true.
	 */
	private void saveAndOpenEdited()
	{
		if(photoView != null)
		{
			String newPath = HamPhotos.buildCropPath(getActivity(), path);
			FileHelper.preparePath(newPath);

			if(photoView.cropAndSave(getActivity(), path, newPath))
			{
				openProcess(newPath);

				if(listener != null)
					listener.onPathSelected(newPath);
			}
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// A later onCreateView therefore finds bitmap null until setBitmap runs again.
		recycleBitmap();
	}

	/**
	 * Called on the main thread, posted by the loader. The previous bitmap is recycled before it
	 * is replaced, so photoView must not go on drawing it.
	 */
	public void setBitmap(Bitmap bmp)
	{
		recycleBitmap();
		bitmap = bmp;

		// Before onCreateView the bitmap is only stored, and onCreateView shows it later.
		if(isPageVisible() && photoView != null)
		{
			photoView.setBitmap(bitmap);
		}
	}

	private void recycleBitmap()
	{
		if(bitmap != null)
		{
			if(!bitmap.isRecycled())
				bitmap.recycle();

			bitmap = null;
		}
	}

	public void resetView()
	{
		if(photoView != null)
		{
			photoView.refresh();
			photoView.invalidate();
		}
	}

	/**
	 * Set by the load task for the span of a large decode; while it is true, further tasks for
	 * this page return at once.
	 */
	public void setLargeDecoding(boolean flag)
	{
		synchronized(lock)
		{
			largeDecoding = flag;
		}
	}

	public boolean isLargeDecoding()
	{
		synchronized(lock)
		{
			return largeDecoding;
		}
	}

	public void startCrop()
	{
		if(photoView != null)
		{
			photoView.setEnableAnimation(true);

			setToolboxVisible(R.id.fp_lin_toolbox_crop, true);
			photoView.setCurrentMode(HPhotoView.MODE_CROP);

			// initCropRegion is posted to the view's queue, so it runs after startCrop returns and
			// after the mode switch above.
			photoView.post(new Runnable()
			{
				@Override
				public void run()
				{
					photoView.initCropRegion();
				}
			});
		}
	}

	private void setToolboxVisible(int viewId, boolean visible)
	{
		// Does nothing before the view exists or once the fragment is detached from its activity.
		if(container != null && getActivity() != null)
		{
			View tbx = container.findViewById(viewId);
			ViewUtils.animateVisibility(tbx, getActivity().getApplicationContext(), visible);
		}
	}

	protected void openProcess(String targetPath)
	{
		Intent intent = new Intent(getActivity(), ProcessActivity.class);
		intent.setDataAndType(Uri.fromFile(new File(targetPath)), "image/*");
		getActivity().startActivity(intent);
	}

	private void setCropping(boolean flag)
	{
		cropping = flag;
		if(listener != null)
			listener.onLoadingChanged(flag);
	}

	public String getPath()
	{
		return path;
	}


}
