/*
 * A two-page pager holding a ScreenLeftView at index 0 and a ScreenCenterView at index 1. Both
 * pages are built afresh on every attach. Selecting page 0 starts LockScreenService with a request
 * to hide the pager. isPreview reports the preview state of a ScreenLockContainer parent, and
 * becoming GONE resets the center view.
 */
package com.brivanix.applock.view.screenlock;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.brivanix.applock.service.LockScreenService;

import app.lock.core.ScreenLeftView;
import app.lock.core.ScreenLockContainer;

import java.util.ArrayList;

public class ScreenViewpager extends ViewPager {

	private Context mContext = null;
	private ScreenLeftView leftView;
	private ScreenCenterView centerView;
	private ArrayList<View> pages = new ArrayList<>();


	public ScreenViewpager(Context context) {
		super(context);
		mContext = context;
	}


	public ScreenViewpager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public ScreenLeftView getLeftView() {
		return leftView;
	}

	public ScreenCenterView getCenterView() {
		return centerView;
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		initViews();
	}

	private void initViews() {
		// A limit of 2 covers both pages, so neither is destroyed while the pager swipes between
		// them.
		setOffscreenPageLimit(2);
		setOverScrollMode(View.OVER_SCROLL_NEVER);
		leftView = new ScreenLeftView(mContext, this);
		centerView = new ScreenCenterView(mContext, this);
		// Rebuilt on every attach, so each attach creates new left and center views.
		pages = new ArrayList<View>();
		pages.add(leftView);
		pages.add(centerView);
		setAdapter(pagerAdapter);
		setOnPageChangeListener(pageChangeListener);
		Handler handler = new Handler();
		// Posting with zero delay runs after the current message. With two pages, ViewPager clamps
		// index 2 to 1, so the pager opens on the center view.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setCurrentItem(2);
			}
		}, 0);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		System.gc();

	}

	private PagerAdapter pagerAdapter = new PagerAdapter() {

		@Override
		public int getCount() {
			return pages == null ? 0 : pages.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The stored View instances are added directly, so a page must have been removed
			// through destroyItem before it can be added again.
			container.addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged call destroy and re-create all pages.
			return POSITION_NONE;
		}
	};

	private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int position) {
		}


		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}


		@Override
		public void onPageSelected(int position) {
			// Page 0 is the left view. Reaching it, whether by swipe or by setCurrentItem(0),
			// sends the hide extra to the service.
			if (position == 0) {
				Intent intent = new Intent(mContext, LockScreenService.class);
				intent.putExtra("hide_screen_viewpager", true);
				mContext.startService(intent);
			}
		}
	};

	public boolean isPreview(){
		// Returns false when the pager is detached or its parent is not a ScreenLockContainer.
		if (getParent() != null && (getParent() instanceof ScreenLockContainer)) {
			ScreenLockContainer sildingFinshLayout = (ScreenLockContainer) getParent();
			return sildingFinshLayout.isPreview();
		}
		return false;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// centerView is null until the first attach builds the pages.
		if (visibility == GONE && centerView != null) {
			centerView.resetView();
		}
	}

}
