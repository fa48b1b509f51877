package com.brivanix.applock.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Facebook's shimmer layout: lE() starts the shimmer, lF() stops it.
 */
public class ShimmerFrameLayout extends com.facebook.shimmer.ShimmerFrameLayout {

    public ShimmerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void lE() {
        startShimmerAnimation();
    }

    public void lF() {
        stopShimmerAnimation();
    }
}
