/*
 * A TouchDelegate that fans one gesture out to a list of child delegates. On ACTION_DOWN the first
 * delegate in list order that accepts the event becomes active. MOVE, UP and CANCEL then go only
 * to that delegate, and UP and CANCEL also clear it. Until setEnabled(true) is called, every event
 * returns false without reaching any delegate.
 */
package app.lock.core;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;

public class CompositeTouchDelegate extends TouchDelegate {
	private static final Rect emptyBounds = new Rect();
	private boolean mEnabled;
	private final ArrayList<TouchDelegate> delegates = new ArrayList<TouchDelegate>();
	private TouchDelegate activeDelegate;

	public CompositeTouchDelegate(final View view) {
		// Provide an empty dummy delegate that can never really be used.
		super(emptyBounds, view);

	}

	public void addDelegate(TouchDelegate delegate) {
		delegates.add(delegate);
	}

	public void clearDelegates() {
		delegates.clear();
		activeDelegate = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mEnabled) {
			boolean res = false;
			TouchDelegate delegate = null;

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					for (int i = 0; i < delegates.size(); i++) {
						TouchDelegate current = delegates.get(i);
						if (current.onTouchEvent(event)) {
							activeDelegate = current;
							return true;
						}
					}
					// No delegate claimed the down event, so nothing becomes active and the later
					// moves of this gesture are not routed anywhere.
					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					delegate = activeDelegate;
					activeDelegate = null;
					break;

				case MotionEvent.ACTION_MOVE:
					delegate = activeDelegate;
					break;
			}

			if (delegate != null)
				res = delegate.onTouchEvent(event);


			return res;

		}

		return false;
	}

	/**
	 * Enables or disables the delegate.
	 */
	public void setEnabled(boolean enabled) {
		// Checked on every onTouchEvent().
		mEnabled = enabled;
	}
}
