/*
 * Bitmap helpers: rotating with a vertical flip, decoding a byte array, saving as PNG and decoding
 * resources downsampled. decodeSampledResource reads only the bounds first. calculateInSampleSize
 * then turns the estimate from computeSampleSizeBase into a power of two or a multiple of eight,
 * and the resource is decoded. After an out-of-memory error it retries with the height target
 * reduced by ten percent.
 */
package app.lock.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

  public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
    if (bitmap == null) return null;
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    Matrix mtx = new Matrix();
    // The image is mirrored top to bottom before rotating, so degree 0 returns an upside-down
    // copy; on failure the input bitmap comes back unchanged.
    mtx.setScale(1, -1);
    mtx.postRotate(degree);
    try {
      return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return bitmap;
  }

  public static Bitmap byteToBitmap(byte[] data) {
    Bitmap bitmap = null;
    // Null or empty data returns null; decodeByteArray also returns null for undecodable bytes.
    if ((data != null) && (data.length != 0)) {
      bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    return bitmap;
  }

  public static boolean saveBitmap(Bitmap bitmap, File file) {
    if (bitmap != null) {
      boolean result = false;
      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(file);
        // PNG is lossless, so the quality argument has no effect; result turns true once
        // compressing and flushing throw nothing, and the stream is closed in finally either way.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.flush();
        result = true;
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (fos != null) {
          try {
            fos.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }

      return result;
    } else {
      return false;
    }
  }

  public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {

    // First decode with inJustDecodeBounds=true to check dimensions
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(res, resId, options);

    // Calculate inSampleSize
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false;
    try {
      return BitmapFactory.decodeResource(res, resId, options);
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
    }

    // reqHeight acts as the pixel-count limit, so shrinking it (1000, 900, 810 …) raises the
    // sample size on each retry.
    return decodeSampledResource(res, resId, reqWidth, (int) (reqHeight * 0.9));
  }

  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    // reqWidth is passed as the minimum side length and reqHeight as the maximum pixel count.
    // Example: 1000x800 with 100 and 10000 gives lowerBound 9 and upperBound 8, so 9 is returned,
    // which rounds up to 16.
    int initialSize = computeSampleSizeBase(options, reqWidth, reqHeight);
    int scale;
    if (initialSize <= 8) {
      // round up to the next power of two
      scale = 1;
      while (scale < initialSize) {
        scale <<= 1;
      }
    } else {
      scale = (initialSize + 7) / 8 * 8;
    }

    return scale;
  }

  /**
   * -1 disables either limit. lowerBound is the smallest factor keeping the pixel count at or
   * under the maximum; upperBound is the largest keeping both sides at least minSideLength.
   */
  private static int computeSampleSizeBase(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
    double w = options.outWidth;
    double h = options.outHeight;
    int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
    int upperBound = (minSideLength == -1) ? 128 : Math.min((int) Math.floor(w / minSideLength),
        (int) Math.floor(h / minSideLength));

    if (upperBound < lowerBound) {
      // return the larger one when there is no overlapping zone.
      return lowerBound;
    }

    if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
      return 1;
    } else if (minSideLength == -1) {
      return lowerBound;
    } else {
      return upperBound;
    }
  }
}
