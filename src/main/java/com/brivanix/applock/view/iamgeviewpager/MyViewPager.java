/*
 * A ViewPager whose touch handling catches any IllegalArgumentException thrown by the base class,
 * prints the stack trace and reports the event as neither handled nor intercepted.
 */
package com.brivanix.applock.view.iamgeviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		try {
			// If the superclass throws, handled keeps its initial false, so the event is reported
			// as unconsumed.
			handled = super.onTouchEvent(event);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return handled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		try {
			return super.onInterceptTouchEvent(event);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return false;
	}
}
