package app.lock.core;

import android.annotation.SuppressLint;
import android.support.v4.view.ViewPager;
import android.view.View;

public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    /**
     * Static, so every instance shares the same minimum scale.
     */
    private static float minScale = 0.75f;

    @Override
    @SuppressLint("NewApi")
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        // The page to the right stays in place, fading and shrinking while the left page slides
        // over it.
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0);
        } else if (position <= 0) { // [-1,0]
            // Use the default slide transition when moving to the left page
            view.setAlpha(1);
            // Reset here because the same view may still carry scale or offset from an earlier
            // time in (0,1].
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);

        } else if (position <= 1) { // (0,1]
            // Fade the page out.
            view.setAlpha(1 - position);

            // Counteract the default swipe
            view.setTranslationX(pageWidth * -position);

            // Now scale the page down
            float scaleFactor = minScale
                    + (1 - minScale) * (1 - Math.abs(position));
            // Position 0.5 gives 0.75 + 0.25 * 0.5 = 0.875, and position 1 gives 0.75.
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
        }
    }
}
