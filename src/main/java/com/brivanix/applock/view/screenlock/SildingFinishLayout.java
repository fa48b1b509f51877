/*
 * Lets the user drag the parent view sideways and then finishes or cancels the gesture. Touch-down
 * coordinates are recorded in onInterceptTouchEvent, which takes over mostly horizontal moves.
 * onTouchEvent then scrolls the parent by each move's delta. On release past half the width, the
 * parent is animated out to the left or right and the listener is notified; otherwise the parent
 * is animated back to zero. mParentView and viewWidth come from onLayout, so the view must have
 * been laid out before any touch.
 */
package com.brivanix.applock.view.screenlock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * Support for the slide back SilidingFinsh
 */
public class SildingFinishLayout extends RelativeLayout {
	private ViewGroup mParentView;
	private Scroller mScroller;
	private int mTouchSlop;
	private int downX;
	private int downY;
	private int lastX;
	private int viewWidth;
	private boolean sliding;
	private boolean finishing;
	private OnSildingFinishListener listener;

	public SildingFinishLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	public SildingFinishLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScroller = new Scroller(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = (int) ev.getRawX();
				downY = (int) ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				int x = (int) ev.getRawX();
				// With a touch slop of 16, for example, a move of 20 px across and 5 px down is
				// intercepted, while 20 across and 20 down is not.
				if (Math.abs(x - downX) > mTouchSlop
						&& Math.abs((int) ev.getRawY() - downY) < mTouchSlop) {
					return true;
				}
			default:
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}


	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				int x = (int) ev.getRawX();
				// Moving the finger 10 px right gives deltaX -10, so scrollBy gives the parent a
				// negative scrollX and its content follows the finger.
				int deltaX = lastX - x;
				lastX = x;
				if (Math.abs((int) ev.getRawX() - downX) > mTouchSlop
						&& Math.abs((int) ev.getRawY() - downY) < mTouchSlop) {
					sliding = true;
				}
				if (sliding) {
					mParentView.scrollBy(deltaX, 0);
				}
				break;
			case MotionEvent.ACTION_UP:
				sliding = false;
				// With viewWidth 1080, a scrollX of -540 or less exits left, 540 or more exits
				// right, and anything in between scrolls back.
				if (mParentView.getScrollX() <= -(viewWidth / 2)) {
					finishing = true;
					scrollOutLeft();
				} else if (mParentView.getScrollX() >= (viewWidth / 2)) {
					finishing = true;
					scrollOutRight();
				} else {
					scrollBack();
					finishing = false;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// A gesture the system cancels snaps back wherever it was.
				sliding = false;
				scrollBack();
				finishing = false;
				break;
			default:
				break;
		}
		// Always consumes the event, so later events of the gesture keep coming here.
		return true;
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The parent and width are refreshed only when the layout bounds change.
		if (changed) {
			mParentView = (ViewGroup) getParent();
			viewWidth = getWidth();
		}
	}

	public void setOnSildingFinishListener(OnSildingFinishListener listener) {
		this.listener = listener;
	}


	private void scrollOutRight() {
		// The scroll stops 1 px short of viewWidth and lasts |dx| milliseconds. For example, with
		// viewWidth 1080 and scrollX 600, dx is 480 and the scroll ends at 1079 after 480 ms.
		final int dx = viewWidth - mParentView.getScrollX();
		mScroller.startScroll(mParentView.getScrollX(), 0, dx - 1, 0,
				Math.abs(dx));
		postInvalidate();
	}

	private void scrollOutLeft() {
		// Mirrors scrollOutRight. With viewWidth 1080 and scrollX -600, dx is 480 and the scroll
		// ends at -1079.
		final int dx = viewWidth + mParentView.getScrollX();
		mScroller.startScroll(mParentView.getScrollX(), 0, -dx + 1, 0,
				Math.abs(dx));
		postInvalidate();
	}

	private void scrollBack() {
		// Returns scrollX to 0, taking one millisecond per pixel of distance.
		final int dx = mParentView.getScrollX();
		mScroller.startScroll(mParentView.getScrollX(), 0, -dx, 0,
				Math.abs(dx));
		postInvalidate();
	}

	@Override
	public void computeScroll() {
		// Called while drawing. Each postInvalidate requests another frame until the Scroller
		// reports that it is done.
		if (mScroller.computeScrollOffset()) {
			mParentView.scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
			// Once an exit animation ends, the listener is notified. Without a listener, the view
			// scrolls back and the finishing state is cleared.
			if (mScroller.isFinished() && finishing) {
				if (listener != null) {
					listener.onSildingFinish();
				} else {
					scrollBack();
					finishing = false;
				}
			}
		}
	}


	public interface OnSildingFinishListener {
		void onSildingFinish();
	}

}
