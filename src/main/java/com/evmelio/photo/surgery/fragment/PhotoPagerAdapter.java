/*
 * Supplies one PhotoFragment per BucketEntry to a pager and decodes their photos on a pool of five
 * threads. getItem builds and binds each page and queues a decode right away, and pages queue
 * another when they become visible. Each PhotoLoadTask picks a small or large target size from the
 * page's state and pendingPosition, decodes through BitmapUtils.loadBitmap in RGB_565, and posts
 * the bitmap to the page through the handler. lock is handed to every page, so page flags and
 * pendingPosition share one monitor.
 */
package com.evmelio.photo.surgery.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.velvitia.base.util.BitmapUtils;
import com.velvitia.base.util.LogUtils;
import com.evmelio.photo.surgery.guide.AppData;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoPagerAdapter extends FragmentStatePagerAdapter
{
	/**
	 * Fractions of maxDimension: with maxDimension 1000, a small decode targets 300 and a large
	 * one 800.
	 */
	public static final float SMALL_SCALE_FACTOR = 0.3f;
	public static final float LARGE_SCALE_FACTOR = 0.8f;

	public GalleryEvents listener = null;
	Context context = null;
	List<BucketEntry> items = null;
	/**
	 * Consumed once: the first load task for that position clears it to -1 and decodes large, even
	 * though the page is not yet visible.
	 */
	int pendingPosition = -1;		// 가장 최근에 선택된(현재 보여지고 있는) 페이지의 위치
	int mode = 1;
	ExecutorService executor = null;
	int maxDimension = 1000;

	private final Object lock = new Object();

	Handler handler = new Handler();

	public PhotoPagerAdapter(FragmentManager fm, Context context, Activity activity, GalleryEvents listener)
	{
		super(fm);

		executor = Executors.newFixedThreadPool(5);
		this.context = context;
		maxDimension = AppData.getMaxImageSize(activity);
		this.listener = listener;
	}

	public void enqueueLoad(String path, int position, PhotoFragment pf)
	{
		PhotoRequest request = new PhotoRequest(path, position, pf);
		executor.submit(new PhotoLoadTask(request));
	}

	@Override
	public Fragment getItem(int position)
	{
		LogUtils.debug("PagerAdapterPhoto getItem : " + position);

		PhotoFragment pf = null;
		// Positions outside items give a null fragment; items must be set through setItems before
		// the pager asks for pages.
		if(position >= 0 && position < items.size())
		{
			BucketEntry be = items.get(position);
			pf = new PhotoFragment();
			pf.bind(be.path, position, lock, this, listener);
			// Queued before the pager shows the page, so this decode is small unless the position
			// matches pendingPosition.
			enqueueLoad(be.path, position, pf);
		}

		return pf;
	}

	@Override
	public int getItemPosition(Object object)
	{
		return POSITION_NONE;		// force refresh all pages(views)
	}

	@Override
	public int getCount()
	{
		return items == null ? 0 : items.size();
	}

	public void setItems(List<BucketEntry> items, int pos)
	{
		this.items = items;
		// pos becomes pendingPosition, so that page's first decode is large.
		pendingPosition = pos;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	class PhotoLoadTask implements Runnable
	{
		PhotoRequest request;

		public PhotoLoadTask(PhotoRequest request)
		{
			this.request = request;
		}

		@Override
		public void run()
		{
			// A large decode already running for this page makes the task a no-op.
			if(request.fragment == null || request.fragment.isLargeDecoding())
				return;

			// Here visible means decode large: either the page can load, or it is the pending
			// position.
			boolean visible = request.fragment.canLoad();
			if(!visible)
			{
				synchronized(lock)
				{
					if(pendingPosition >= 0 && pendingPosition == request.fragment.position)
					{
						pendingPosition = -1;
						visible = true;
					}
				}
			}

			// RGB_565 stores two bytes per pixel and no alpha.
			final Bitmap.Config newConfig = Bitmap.Config.RGB_565;

			int dimension = 0;
			if(visible)
			{
				dimension = (int)(maxDimension * LARGE_SCALE_FACTOR);
				// While a large decode runs, later tasks for this fragment return at the
				// isLargeDecoding check. The flag clears once the decode is done.
				request.fragment.setLargeDecoding(true);
			}
			else
				dimension = (int)(maxDimension * SMALL_SCALE_FACTOR);

			Point orgSize = new Point(-1, -1);
			Bitmap bmoriginal = BitmapUtils.loadBitmap(context, request.path, dimension, newConfig, orgSize);

			if(request.fragment != null)
			{
				if(visible)
				{
					// largeLoaded makes canLoad false, so later visibility hints don't queue another
					// large decode of the same page.
					request.fragment.setLargeLoaded(true);
					request.fragment.setLargeDecoding(false);
				}

				// setBitmap and resetView touch views and the shown bitmap, so they are posted to
				// the handler's thread, which is the thread that built the adapter.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						request.fragment.setBitmap(bmoriginal);
						request.fragment.resetView();
					}
				});
			}
		}
	}

	private class PhotoRequest
	{
		public PhotoFragment fragment = null;
		public String path;
		public int position;

		public PhotoRequest(String path, int position, PhotoFragment fragment)
		{
			this.path = path;
			this.position = position;
			this.fragment = fragment;
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// Logs the page and then lets FragmentStatePagerAdapter remove the fragment.
		PhotoFragment pf = (PhotoFragment)object;
		LogUtils.debug("destroyItem : " + position + ", pf.position : " + pf.position + ", pf.path : " + pf.getPath());
		super.destroyItem(container, position, object);
	}
}
