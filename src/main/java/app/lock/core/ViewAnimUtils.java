/*
 * Scales a container up to full size or down to zero over 250 ms, and uses VisibilityListener to
 * toggle the visibility of a separate view around that animation.
 */
package app.lock.core;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.nineoldandroids.animation.Animator;

public class ViewAnimUtils {
    private final static Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
    private final static Interpolator accelerateInterpolator = new AccelerateInterpolator();
    private final static Interpolator decelerateInterpolator = new DecelerateInterpolator();
    private final static OvershootInterpolator overshootInterpolator = new OvershootInterpolator();

    /**
     * Showing uses an overshoot interpolator, so the container briefly grows past full size before
     * settling. Hiding uses an accelerating interpolator. The view passed as fab is made visible
     * when the animation starts and, when hiding, is set to GONE when it ends.
     */
    public static void animateScale(View fab, View container, boolean visible){
        VisibilityListener listener = new VisibilityListener(fab, visible);

        final float scale = visible ? 1 : 0;
        final Interpolator interpolator = visible ? overshootInterpolator : accelerateInterpolator;

        // Both calls give the container's property animator the same duration and interpolator;
        // the listener is attached in the second call.
        com.nineoldandroids.view.ViewPropertyAnimator.animate(container).setInterpolator(interpolator).setDuration(250).scaleX(scale);
        com.nineoldandroids.view.ViewPropertyAnimator.animate(container).setInterpolator(interpolator).setDuration(250).scaleY(scale)
                .setListener(listener);
    }

    /**
     * Makes its view visible on start even when hiding, so a view being hidden stays shown while
     * the container shrinks and is only set to GONE at the end.
     */
    static class VisibilityListener implements Animator.AnimatorListener {
        private View view;
        private boolean visibleOnEnd;

        public VisibilityListener(View view, boolean visible) {
            this.view = view;
            this.visibleOnEnd = visible;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            view.setVisibility(visibleOnEnd ? View.VISIBLE : View.GONE);
        }

        /**
         * A cancelled animation leaves the visibility that onAnimationStart set.
         */
        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
}
