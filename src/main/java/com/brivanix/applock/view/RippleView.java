/*
 * Watches touches on itself and its children, and on a finger lift inside its bounds animates a
 * translucent circle from that point over its whole area. A ValueAnimator drives progress from 0
 * to 1; each step redraws, dispatchDraw paints the circle over the children, and the end resets
 * progress and calls the completion listener. Touches still go through the RelativeLayout
 * handling, so clicks behave as usual.
 */
package com.brivanix.applock.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A container that spreads a ripple from the point of a tap, then tells its
 * OnRippleCompleteListener. Its own click listener fires as well, even over a clickable child.
 */
public class RippleView extends RelativeLayout {
    private static final int DURATION = 300;

    public interface OnRippleCompleteListener {
        void onRippleComplete(RippleView rippleView);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float rippleX;
    private float rippleY;
    private float progress;
    private OnRippleCompleteListener onRippleCompleteListener;

    public RippleView(Context context) {
        super(context);
        init();
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        // Being clickable makes super.onTouchEvent keep the gesture, so finger up reaches this
        // view when no child consumes it.
        setClickable(true);
        paint.setColor(0x33000000);
    }

    public void setOnRippleCompleteListener(OnRippleCompleteListener listener) {
        onRippleCompleteListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A child that takes the touch still lets this view see it.
        onTouchEvent(event);
        // Returning false leaves every event with the child.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a lift inside the view starts a ripple, so sliding off before lifting shows none.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && isEnabled()
                && event.getX() >= 0 && event.getX() < getWidth() && event.getY() >= 0 && event.getY() < getHeight()) {
            startRipple(event.getX(), event.getY());
        }
        return super.onTouchEvent(event);
    }

    // A tap during a running ripple starts no second one.
    private void startRipple(float x, float y) {
        if (animator != null && animator.isRunning()) {
            return;
        }
        rippleX = x;
        rippleY = y;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Zero hides the circle, since dispatchDraw draws only while progress is above
                // zero.
                progress = 0f;
                invalidate();
                if (onRippleCompleteListener != null) {
                    onRippleCompleteListener.onRippleComplete(RippleView.this);
                }
            }
        });
        animator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the ripple covers them.
        super.dispatchDraw(canvas);
        if (progress > 0f) {
            // Grows until it reaches the farthest corner.
            float dx = Math.max(rippleX, getWidth() - rippleX);
            float dy = Math.max(rippleY, getHeight() - rippleY);
            canvas.drawCircle(rippleX, rippleY, progress * (float) Math.sqrt(dx * dx + dy * dy), paint);
        }
    }
}
