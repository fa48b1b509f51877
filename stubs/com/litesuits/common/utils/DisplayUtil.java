// Stand-in for LiteCommon's DisplayUtil (com.litesuits.common.utils): logs the display metrics.
package com.litesuits.common.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

public class DisplayUtil {

    public static void printDisplayInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Log.i("DisplayUtil", "widthPixels=" + dm.widthPixels + " heightPixels=" + dm.heightPixels
                + " density=" + dm.density + " densityDpi=" + dm.densityDpi + " scaledDensity=" + dm.scaledDensity);
    }
}
