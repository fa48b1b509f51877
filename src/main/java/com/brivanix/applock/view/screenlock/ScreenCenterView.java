/*
 * Inflates the lock-screen layout and, on each attach, fills a clock, a date and a wallpaper that
 * it draws as the background of the owning ScreenViewpager. The wallpaper, themeEntity and
 * usingDefaultWallpaper fields record which source is on screen: updateWallpaper sets them, and
 * the change button reads them to pick a different random theme. A system time-tick receiver
 * refreshes the clock, and a local "setting_theme" broadcast reloads the wallpaper unless the
 * pager is in preview. Detaching unregisters both receivers and releases the drawable. Visibility
 * changes start or stop the shimmer effect and install or clear an AnalyticsHub listener that can
 * return the pager to page 0. Only the constructor that takes a pager sets viewPager, which the
 * wallpaper, click and listener paths all dereference.
 */
package com.brivanix.applock.view.screenlock;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.activity.UserPreferenceActivity;
import com.brivanix.applock.entity.theme.SimpleThemeEntity;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.facebook.FacebookSdk;
import com.litesuits.common.utils.BitmapUtil;

import app.lock.core.AnalyticsHub;
import app.lock.core.AppSettings;
import app.lock.core.AppStateListener;
import app.lock.core.AppTaskInfo;
import app.lock.core.BitmapUtils;
import app.lock.core.DateFormatter;
import app.lock.core.FirebaseTracker;
import app.lock.core.FlipAnimation;
import app.lock.core.LockScreenLauncher;
import app.lock.core.ThemeStorage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

public class ScreenCenterView extends RelativeLayout implements View.OnClickListener{

	private ImageView changeButton;
	private TextView weekView, monthView, colonView, hourView, minuteView;
	private Drawable wallpaper;
	private FlipAnimation hintAnimation;
	private ObjectAnimator slipAnimator;
	private LinearLayout layoutContainer;
	private ImageView slipTipView;
	private Context mContext;
	private ScreenViewpager viewPager;

	private ShimmerFrameLayout shimmerLayout;
	private FrameLayout adView;
	private ImageView mIvSetting;
	private SimpleThemeEntity themeEntity;
	private boolean usingDefaultWallpaper = true;
	private Runnable mRunnable;

	/**
	 * Used when the view is inflated from XML; no pager is passed, so viewPager is not assigned
	 * here.
	 */
	public ScreenCenterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater infService = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		infService.inflate(R.layout.screen_lock_layout,
				this);
		adView = (FrameLayout) findViewById(R.id.ad_view);
		shimmerLayout = (ShimmerFrameLayout) findViewById(R.id.sfl);
	}

	/**
	 * Used by ScreenViewpager. Tapping the ad view sends the pager back to page 0.
	 */
	public ScreenCenterView(Context context, ScreenViewpager viewpager) {
		super(context);
		viewPager = viewpager;
		mContext = context;
		LayoutInflater infService = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		infService.inflate(R.layout.screen_lock_layout,
				this);
		adView = (FrameLayout) findViewById(R.id.ad_view);
		shimmerLayout = (ShimmerFrameLayout) findViewById(R.id.sfl);
		adView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				viewPager.setCurrentItem(0);
			}
		});
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Views are bound before the receivers are registered, so the first time tick finds
		// hourView and the other clock views already set.
		init();
		registerReceivers();
	}

	/**
	 * Runs on every attach and rebinds all views, then immediately shows the current time and
	 * wallpaper.
	 */
	private void init() {
		layoutContainer = (LinearLayout) findViewById(R.id.ll_layout);
		changeButton = (ImageView) findViewById(R.id.iv_change);
		mIvSetting = (ImageView) findViewById(R.id.iv_setting);
		mIvSetting.setOnClickListener(this);
		changeButton.setOnClickListener(this);
		hourView = (TextView) findViewById(R.id.hour_time);
		minuteView = (TextView) findViewById(R.id.minute_time);
		adView = (FrameLayout) findViewById(R.id.ad_view);
		colonView = (TextView) findViewById(R.id.colon);
		weekView = (TextView) findViewById(R.id.week);
		monthView = (TextView) findViewById(R.id.month);
		slipTipView = (ImageView)findViewById(R.id.iv_slip_tip);

		updateTime();
		updateWallpaper();
	}


	/**
	 * All four texts end up as the DateFormatter results for the patterns HH, mm, EEEE and
	 * MMMM/dd./yyyy. The Calendar values written first, for example minute 5 padded to "05", are
	 * replaced later in the same call.
	 */
	private void updateTime() {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		hourView.setText(hour + "");
		if (minute < 10)
			minuteView.setText("0" + minute);
		else
			minuteView.setText("" + minute);
		colonView.setText(":");
		minuteView.setText(DateFormatter.formatDate("mm", getContext()));
		hourView.setText(DateFormatter.formatDate("HH", getContext()));
		weekView.setText(DateFormatter.formatDate("EEEE", getContext()));
		monthView.setText(DateFormatter.formatDate("MMMM/dd./yyyy", getContext()));
	}


	/**
	 * usingDefaultWallpaper and themeEntity record which source is shown. onClick uses them to
	 * avoid picking the shown entry again.
	 */
	private void updateWallpaper() {
		String themeId = AppSettings.getApplyThemeId(mContext);
		// themeEntity is reset first so that a failed load leaves no stale theme id for onClick to
		// compare against.
		themeEntity = null;
		if (!loadWallpaper(themeId)) {
			usingDefaultWallpaper = true;
			setDefaultWallpaper();
		} else {
			usingDefaultWallpaper = false;
			// Only the id matters here; onClick compares theme ids.
			themeEntity = new SimpleThemeEntity(themeId, null);
		}
	}


	@Override
	protected void onDetachedFromWindow() {
		// Receivers are unregistered, the wallpaper drawable is released and the AnalyticsHub
		// listener dropped on every detach, matching the registration, load and visibility change
		// done on attach.
		super.onDetachedFromWindow();
		unregisterReceivers();
		AnalyticsHub.getInstance(FacebookSdk.getApplicationContext()).setListener(null);
		clearWallpaper();
		System.gc();
		cancelAnimation();
	}

	/**
	 * Drops the previous drawable first. Returns true only when ThemeStorage yields a non-null
	 * drawable and it has been set on the pager background. Any exception is printed and reported
	 * as false, which makes the caller fall back to the default wallpaper.
	 */
	private boolean loadWallpaper(String themeId) {
		boolean isSuccess = false;
		try {
			clearWallpaper();
			wallpaper = ThemeStorage.loadThemeDrawable(themeId);
			if (wallpaper == null){
				clearWallpaper();
			} else {
				viewPager.setBackgroundDrawable(wallpaper);
				isSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	private void setDefaultWallpaper() {
		clearWallpaper();
		// The bundled wallpaper resource is decoded through BitmapUtils, wrapped as a drawable and
		// set as the pager background.
		wallpaper = BitmapUtil.bitmapToDrawable(BitmapUtils.decodeSampledResource(getResources(), R.drawable.wallpaper,-1, 640 * 480));
		viewPager.setBackgroundDrawable(wallpaper);
	}

	private void registerReceivers() {
		// date and time should be updated every minute
		IntentFilter itfilter = new IntentFilter();
		itfilter.addAction(Intent.ACTION_TIME_TICK);
		itfilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// Any registration exception is printed and swallowed. If the system registration throws,
		// the local theme receiver is not registered either.
		try {
			mContext.registerReceiver(timeTickReceiver, itfilter);
			IntentFilter filter = new IntentFilter();
			filter.addAction("setting_theme");
			LocalBroadcastManager.getInstance(mContext).registerReceiver(themeReceiver,
					filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterReceivers() {
		// Runs on every detach and mirrors the two registrations made on attach.
		mContext.unregisterReceiver(timeTickReceiver);
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(themeReceiver);
	}


	private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only ACTION_TIME_TICK, which the system sends once a minute, refreshes the clock.
			// Battery-change broadcasts that match the filter are ignored.
			if (TextUtils.equals(Intent.ACTION_TIME_TICK, action)) {
				updateTime();
			}
		}
	};

	private BroadcastReceiver themeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TextUtils.equals("setting_theme", action)) {
				// While the parent container is in preview mode, theme broadcasts leave the shown
				// wallpaper untouched.
				if (!viewPager.isPreview()) {
					updateWallpaper();
				}
			}
		}
	};

	private void clearWallpaper() {
		// The null check makes repeated calls no-ops. Clearing the callback stops the drawable
		// from keeping a reference to the view.
		if (wallpaper != null) {
			viewPager.setBackgroundDrawable(null);
			wallpaper.setCallback(null);
			wallpaper = null;
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.iv_change) {
			// The candidate list starts with a default entry whose id is
			// LockScreenLauncher.lockScreenState, followed by every theme in simpleThemes, reloaded
			// from the theme folder first. A size of 1 means there are no other themes to switch to.
			List<SimpleThemeEntity> randomThemes = new ArrayList<SimpleThemeEntity>();
			SimpleThemeEntity defaultTheme = new SimpleThemeEntity();
			defaultTheme.setThemeId(LockScreenLauncher.lockScreenState);
			randomThemes.add(defaultTheme);
			ThemeStorage.reloadThemeList(getContext());
			randomThemes.addAll(AppLockerApplication.simpleThemes);
			if (randomThemes.size() == 1) {
				return;
			}
			SimpleThemeEntity theme = pickRandomTheme(randomThemes);
			// Re-rolls while the pick matches what is shown: the default entry while the default
			// wallpaper is up, or the same id as themeEntity. For example, with [default, A] and
			// the default showing, each roll has a 1 in 2 chance of landing on default and repeats
			// until it returns A. theme cannot be null here because the list holds at least two
			// entries.
			while ((((usingDefaultWallpaper && TextUtils.equals(theme.getThemeId(), LockScreenLauncher.lockScreenState))
					|| (theme != null && (themeEntity != null && (randomThemes.size() > 1) && TextUtils.equals(theme.getThemeId(), themeEntity.getThemeId()))))
			)) {
				theme = pickRandomTheme(randomThemes);
			}
			ThemeStorage.selectThemeById(mContext, theme.getThemeId());
			FirebaseTracker.getInstance(getContext()).logActionEvent("屏幕锁主题", "切换");
		} else if (view.getId() == R.id.iv_setting) {
			Intent intent = new Intent(getContext(), UserPreferenceActivity.class);
			// NEW_TASK is required to start an activity from a non-Activity context. CLEAR_TASK
			// clears the task that the activity is started into.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			getContext().startActivity(intent);
			// If the pager is not already on page 0, its page-change listener then asks
			// LockScreenService to hide the pager.
			viewPager.setCurrentItem(0);
		}
	}

	/**
	 * Returns null for an empty list. nextInt(themesCount) yields 0 to themesCount - 1 (for
	 * example 0 to 2 for three entries), and that value is used as the index.
	 */
	public SimpleThemeEntity pickRandomTheme(List<SimpleThemeEntity> randomThemes) {
		SimpleThemeEntity theme = null;
		int themesCount = randomThemes.size();
		if (themesCount <= 0) {
			return null;
		}
		int random = new Random().nextInt(themesCount);
		theme = randomThemes.get(random < themesCount ? random : themesCount / 2);
		return theme;
	}

	/**
	 * Cancels any pending runnable and the hint animation, then makes the ad view visible again.
	 * ScreenViewpager calls this when it becomes GONE, and showAd calls it first.
	 */
	public void resetView(){
		if (mRunnable != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		if (hintAnimation != null) {
			hintAnimation.cancel();
		}
		adView.setVisibility(View.VISIBLE);
	}



	/**
	 * Message 1 hides the ad view. Other message codes are ignored beyond the base handling.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				adView.setVisibility(INVISIBLE);
			}
		}
	};

	public void showAd() {
		resetView();
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		// Asks AnalyticsHub to show with argument 1 after the view has been reset.
		AnalyticsHub.getInstance(this.getContext()).show(1);
	}

	public void cancelAnimation() {
		if (slipAnimator != null) {
			slipAnimator.cancel();
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// While visible, a state change whose old state is 1 or whose task type is 12 moves the
		// pager back to page 0.
		if (visibility == View.VISIBLE) {
			shimmerLayout.startShimmerAnimation();
			AppStateListener appStateListener = new AppStateListener() {
				@Override
				public void onStateChanged(AppTaskInfo appTaskInfo, int oldState) {
					super.onStateChanged(appTaskInfo, oldState);
					if (oldState == 1 || appTaskInfo.getType() == 12) {
						viewPager.setCurrentItem(0);
					}
				}
			};
			AnalyticsHub.getInstance(FacebookSdk.getApplicationContext()).setListener(appStateListener);
		} else {
			// The hidden branch undoes the visible one: it stops the shimmer and clears the
			// AnalyticsHub listener, and it also removes any pending message 300.
			mHandler.removeMessages(300);
			shimmerLayout.stopShimmerAnimation();
			AnalyticsHub.getInstance(FacebookSdk.getApplicationContext()).setListener(null);
		}
	}
}
