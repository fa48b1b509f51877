/*
 * Glide BitmapTransformation that redraws each image with rounded corners, using a radius given in
 * dp. The output bitmap is taken from Glide's BitmapPool when possible, and a new one is created
 * otherwise. It is sized to the source, whatever outWidth and outHeight request. getId puts the
 * rounded radius into Glide's cache key.
 */
package app.lock.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class RoundedCornersTransformation extends BitmapTransformation {
  /**
   * Each instance rounds with, and is identified by, its own radius.
   */
  private float radiusPx = 0f;

  public RoundedCornersTransformation(Context context, int dp) {
    super(context);
    // Uses the system display density, not the passed context's; for example, 8 dp at density 2.0
    // gives a 16 px radius.
    float densityScale = Resources.getSystem().getDisplayMetrics().density;
    radiusPx = dp * densityScale;
  }

  @Override
  protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
    return roundCorners(pool, toTransform);
  }

  private Bitmap roundCorners(BitmapPool pool, Bitmap source) {
    if (source == null) return null;

    Bitmap target = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
    if (target == null) {
      target = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
    }

    Canvas canvas = new Canvas(target);
    Paint paint = new Paint();
    // The rectangle equals the source size, so the shader maps source pixels one to one and CLAMP
    // only matters at the edges.
    paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    paint.setAntiAlias(true);
    RectF rect = new RectF(0f, 0f, source.getWidth(), source.getHeight());
    canvas.drawRoundRect(rect, radiusPx, radiusPx, paint);

    return target;
  }

  @Override
  public String getId() {
    // A 16.4 px radius yields an id ending in "16", so radii that round to the same integer share
    // a cache id.
    return getClass().getName() + Math.round(radiusPx);
  }
}
