/*
 * Decodes only a chosen part of an image file, at reduced resolution, from a crop rectangle given
 * in the coordinates of a scaled on-screen copy of that image. decodeCroppedRegion first reads the
 * EXIF orientation and scales the rectangle up to the file's pixel size. It then maps the
 * rectangle back into the file's unrotated pixel grid, clamps it, picks a power-of-two sample size
 * from max_size, decodes that region, and passes the result to BitmapUtils.rotate with the EXIF
 * angle. File errors are printed and give null, while a rejected rectangle is rethrown as
 * IllegalArgumentException.
 */
package com.evmelio.photo.surgery.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Log;

import com.velvitia.base.util.BitmapUtils;
import com.evmelio.photo.surgery.guide.AppData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PhotoDecoder
{
	static final String TAG = AppData.getTag(PhotoDecoder.class);

	/**
	 * @param	path	: source file path to which crop info must be applied
	 * @param	base_width	: displayed scaled image width
	 * @param	base_height	: displayed scaled image height
	 * @param	crop_rect	: displayed cropping rectangle
	 * @return	if success : cropped image. else : null
	 */
	public static Bitmap decodeCroppedRegion(String path, int base_width, int base_height, Rect crop_rect, int max_size)
	{
		Bitmap croppedImage = null;

		try {
			ExifInterface exif = new ExifInterface(path);
			BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(path, false);
			final int width = regionDecoder.getWidth();
			final int height = regionDecoder.getHeight();

			int exifRotation = 0;
			int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
			if(exif != null)
				exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch (exifOrientation)
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					exifRotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					exifRotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					exifRotation = 270;
					break;
				default:
					exifRotation = 0;
					break;
			}

			float ratio = 1.0f;
			if(exifRotation == 90 || exifRotation == 270)
			{
				// width is the file's stored width, before EXIF rotation; at 90 or 270 degrees the
				// on-screen image is turned, so its height spans that stored width. E.g. a
				// 4000x3000 file shown at 600x800 gives ratio 4000 / 800 = 5.
				ratio = (float)width / base_height;
				Log.d(TAG, "ratio : " + ratio + ", width : " + width + ", base_height : " + base_height);
			}
			else
			{
				ratio = (float)width / base_width;
				Log.d(TAG, "ratio : " + ratio + ", width : " + width + ", base_width : " + base_width);
			}

			Log.d(TAG, "exifRotation : " + exifRotation);
			Log.d(TAG, "decode org rect :" + crop_rect.left + "," + crop_rect.top + "," + crop_rect.right + "," + crop_rect.bottom);
			// The caller's Rect is scaled in place, so it holds the scaled values after return; a
			// rotated result below is a new Rect.
			crop_rect.left = (int)(crop_rect.left * ratio);
			crop_rect.top = (int)(crop_rect.top * ratio);
			crop_rect.right = (int)(crop_rect.right * ratio);
			crop_rect.bottom = (int)(crop_rect.bottom * ratio);
			Log.d(TAG, "decode mod rect :" + crop_rect.left + "," + crop_rect.top + "," + crop_rect.right + "," + crop_rect.bottom);

			/**
			 * After a given rotation, transform the region rectangle.
			 */
			if(exifRotation != 0)
			{
				// Rotating by the negative angle maps on-screen coordinates back to stored ones
				// but leaves the rectangle on the negative side of an axis, and the offset shifts
				// it back by the stored width or height. E.g. at 90 degrees in a 4000x3000 file,
				// (0,0,100,200) maps to (0,-100,200,0) and then to (0,2900,200,3000).
				Matrix m = new Matrix();
				m.setRotate(-exifRotation);
				RectF r = new RectF();
				m.mapRect(r, new RectF(crop_rect));
				r.offset(
						r.left < 0 ? width : 0,
						r.top < 0 ? height : 0);
				crop_rect = new Rect((int)r.left, (int)r.top, (int)r.right, (int)r.bottom);
			}

			// Right and bottom are exclusive, so they are clamped to width and height.
			if(crop_rect.left < 0) crop_rect.left = 0;
			if(crop_rect.top < 0) crop_rect.top = 0;
			if(crop_rect.right > width) crop_rect.right = width;
			if(crop_rect.bottom > height) crop_rect.bottom = height;
			Log.d(TAG, "decode final rect :" + crop_rect.left + "," + crop_rect.top + "," + crop_rect.right + "," + crop_rect.bottom);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Sets the output requested size.
			int inSampleSize = 1;
			// Halves only while the next halving still reaches max_size, so the sampled longer
			// side stays at or above max_size; e.g. a 4000-pixel side with max_size 1000 gives
			// inSampleSize 4 (4000, 2000, 1000).
			int dimension = Math.max(crop_rect.width(), crop_rect.height());
			while((dimension/2) >= max_size)
			{
				dimension /= 2;
				inSampleSize *= 2;
			}
			options.inSampleSize = inSampleSize;

			Log.d(TAG, "inSampleSize : " + inSampleSize);

			try
			{
				// Only this exception is rewrapped; it is not caught below, so it reaches the
				// caller with the final rectangle and image size in its message.
				croppedImage = regionDecoder.decodeRegion(crop_rect, options);
			} catch (IllegalArgumentException e) // rectangle outside image bounds
			{
				throw new IllegalArgumentException(
						"Rectangle "+crop_rect+" is outside of the image ("+width+","+height+",)",e);
			}
			regionDecoder.recycle();

			// apply post-rotation
			croppedImage = BitmapUtils.rotate(croppedImage, exifRotation);

		} catch (FileNotFoundException e) {
			// A missing or unreadable file ends here, and the method returns null.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if(croppedImage != null)
		{
			Log.d(TAG, "croppedImage w/h : " + croppedImage.getWidth() + ", " + croppedImage.getHeight());
		}

		return croppedImage;
	}
}
