// Stand-in for LiteCommon's BitmapUtil (com.litesuits.common.utils): wraps a bitmap in a drawable.
package com.litesuits.common.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapUtil {

    public static Drawable bitmapToDrawable(Bitmap bm) {
        return new BitmapDrawable(bm);
    }
}
