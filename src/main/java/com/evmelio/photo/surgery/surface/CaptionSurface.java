/*
 * Shows an image with an optional side-by-side caption made of a second picture loaded from a
 * path, the current image and a sign chosen by language, composed into one RGB_565 bitmap. The
 * result, or a plain copy of the source, lives in captioned, which draw renders through the view
 * matrix in place of the source. toggleCaption flips captionShown, builds the composition or a
 * fresh copy, then animates the view to fit the new bitmap's size. The source bitmap is only read
 * here, never drawn into.
 */
package com.evmelio.photo.surgery.surface;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;

import com.fitness.model.shaper.body.camera.R;
import com.velvitia.base.util.BitmapUtils;
import com.evmelio.photo.surgery.guide.AppData;

import java.util.Locale;

public class CaptionSurface extends ImageTool
{
  /**
   * Owned bitmap that draw shows instead of the source; each compose or restore builds a new one
   * and passes the old one to recycleBitmap.
   */
  Bitmap captioned = null;
  boolean captionShown = false;

  public CaptionSurface(View view, Matrix matrix, Bitmap bitmap)
  {
    super(view, matrix, bitmap);
    // Starts as a full copy, so draw shows the unchanged image before any caption is toggled.
    this.captioned = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    new Canvas(this.captioned).drawBitmap(bitmap, 0.0F, 0.0F, null);
  }

  @Override
  public void draw(Canvas canvas)
  {
    if (this.sourceBitmap == null)
      return;
    int saveCount = canvas.save();
    canvas.concat(this.matrix);
    if (this.captioned != null)
      canvas.drawBitmap(this.captioned, 0.0F, 0.0F, null);
    else
      canvas.drawBitmap(this.sourceBitmap, 0.0F, 0.0F, null);
    canvas.restoreToCount(saveCount);
  }

  @Override
  public boolean setOpacity(int opacity)
  {
    return false;
  }

  @Override
  public void recycle()
  {
    recycleBitmap(this.captioned);
  }

  @Override
  public void commit()
  {
  }

  @Override
  public void reset()
  {
  }

  @Override
  public void onTouchUp()
  {
  }

  private void restoreOriginal()
  {
    // Copies the source first and only then releases the previous captioned bitmap.
    Bitmap copy = Bitmap.createBitmap(this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    new Canvas(copy).drawBitmap(this.sourceBitmap, 0.0F, 0.0F, null);
    recycleBitmap(this.captioned);
    this.captioned = copy;
  }

  // places the loaded picture and the current image side by side (stacked for landscape) with a sign
  private void composeCaption(Activity activity, Context context, String path)
  {
    boolean landscape = false;
    if (this.sourceBitmap.getWidth() > this.sourceBitmap.getHeight())
      landscape = true;
    Bitmap other = loadCaptionBitmap(activity, context, path);
    // A picture that can't be loaded (moved or deleted) leaves the caption off.
    if (other == null)
    {
      this.captionShown = false;
      return;
    }
    // Both pictures are cut to one shared size, the smaller of the two in each dimension. For
    // example, an 800x600 picture and a 1000x500 landscape source give an 800x500 crop. The
    // stacked output is then 820 wide and 1030 tall: 10px margins and a 10px gap around two 500px
    // rows.
    int cropWidth = Math.min(other.getWidth(), this.sourceBitmap.getWidth());
    int cropHeight = Math.min(other.getHeight(), this.sourceBitmap.getHeight());
    int outWidth;
    int outHeight;
    if (landscape)
    {
      outWidth = cropWidth + 20;
      outHeight = 2 * cropHeight + 30;
    }
    else
    {
      outWidth = 2 * cropWidth + 30;
      outHeight = cropHeight + 20;
    }
    Rect src = new Rect();
    Rect dst = new Rect();
    // Centres the crop in the loaded picture. With a 1000-wide picture and an 800 crop, left = 500
    // - 400 = 100 and right = 900.
    src.set(other.getWidth() / 2 - cropWidth / 2, other.getHeight() / 2 - cropHeight / 2, other.getWidth() / 2 - cropWidth / 2 + cropWidth, other.getHeight() / 2 - cropHeight / 2 + cropHeight);
    dst.set(10, 10, cropWidth + 10, cropHeight + 10);
    // RGB_565 has no alpha, so the white fill forms the background.
    Bitmap result = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.RGB_565);
    Canvas canvas = new Canvas(result);
    canvas.drawColor(Color.WHITE);
    canvas.drawBitmap(other, src, dst, null);
    recycleBitmap(other);
    if (landscape)
    {
      src.set(this.sourceBitmap.getWidth() / 2 - cropWidth / 2, this.sourceBitmap.getHeight() / 2 - cropHeight / 2, this.sourceBitmap.getWidth() / 2 - cropWidth / 2 + cropWidth, this.sourceBitmap.getHeight() / 2 - cropHeight / 2 + cropHeight);
      // In landscape the current image goes below the first crop, which ends at cropHeight+10,
      // after a 10px gap.
      dst.set(10, cropHeight + 20, 10 + cropWidth, cropHeight + 20 + cropHeight);
    }
    else
    {
      src.set(this.sourceBitmap.getWidth() / 2 - cropWidth / 2, this.sourceBitmap.getHeight() / 2 - cropHeight / 2, this.sourceBitmap.getWidth() / 2 - cropWidth / 2 + cropWidth, this.sourceBitmap.getHeight() / 2 - cropHeight / 2 + cropHeight);
      // Otherwise it goes to the right, starting 10px after the first crop ends at cropWidth+10.
      dst.set(cropWidth + 20, 10, cropWidth + 20 + cropWidth, cropHeight + 10);
    }
    canvas.drawBitmap(this.sourceBitmap, src, dst, null);
    // Korean and Japanese get their own sign drawables, and every other language gets the English
    // one.
    Locale locale = context.getResources().getConfiguration().locale;
    Bitmap sign;
    if (locale.getLanguage().equals(new Locale("ko").getLanguage()))
      sign = BitmapFactory.decodeResource(context.getResources(), R.drawable.sign_kr);
    else if (locale.getLanguage().equals(new Locale("ja").getLanguage()))
      sign = BitmapFactory.decodeResource(context.getResources(), R.drawable.sign_ja);
    else
      sign = BitmapFactory.decodeResource(context.getResources(), R.drawable.sign_en);
    // The sign sits 20px in from the bottom-right corner, drawn over whatever is already there.
    canvas.drawBitmap(sign, result.getWidth() - 20 - sign.getWidth(), result.getHeight() - 20 - sign.getHeight(), null);
    recycleBitmap(sign);
    recycleBitmap(this.captioned);
    this.captioned = result;
  }

  public void toggleCaption(Activity activity, Context context, String path)
  {
    // The flag is flipped before composing. composeCaption sets it back to false when the picture
    // can't be loaded, so the next toggle tries again.
    this.captionShown = !this.captionShown;
    if (this.captionShown)
      composeCaption(activity, context, path);
    else
      restoreOriginal();
    // Fits the view to whatever captioned now holds. After a caption is composed, that is larger
    // than the source.
    centerInView(this.captioned.getWidth(), this.captioned.getHeight());
  }

  private Bitmap loadCaptionBitmap(Activity activity, Context context, String path)
  {
    Bitmap.Config config = Bitmap.Config.ARGB_8888;
    Bitmap loaded = BitmapUtils.loadBitmap(context, path, AppData.getMaxImageSize(activity), config, null);
    if (loaded == null)
      return null;
    // A bitmap whose config is unknown (getConfig returns null) is redrawn into a new ARGB_8888
    // bitmap and the decoded one is recycled, so the caller gets a bitmap with a known config.
    if (loaded.getConfig() != null)
      return loaded;
    Bitmap copy = Bitmap.createBitmap(loaded.getWidth(), loaded.getHeight(), config);
    new Canvas(copy).drawBitmap(loaded, 0.0F, 0.0F, null);
    loaded.recycle();
    return copy;
  }

  public void centerInView(int width, int height)
  {
    // Waits for layout, because a zero-sized view would give a zero scale.
    if ((this.view == null) || (this.view.getWidth() == 0) || (this.view.getHeight() == 0))
      return;
    Matrix target = new Matrix();
    target.reset();
    // Centres the image, then scales it about the view centre so it fits wholly inside. For
    // example, a 1000x500 image in a 500x500 view translates by (-250, 0) and scales by min(0.5,
    // 1.0) = 0.5.
    target.postTranslate(this.view.getWidth() / 2 - width / 2, this.view.getHeight() / 2 - height / 2);
    float scale = Math.min((float)this.view.getWidth() / width, (float)this.view.getHeight() / height);
    target.postScale(scale, scale, this.view.getWidth() / 2, this.view.getHeight() / 2);
    animateToMatrix(target);
  }
}
