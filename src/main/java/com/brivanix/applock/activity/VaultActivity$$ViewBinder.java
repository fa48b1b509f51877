/*
 * Fills the five view fields of a VaultActivity from its layout and clears them again;
 * VaultActivity calls ButterKnife.bind in onCreate, which runs bind on this class.
 */
package com.brivanix.applock.activity;

import android.view.View;

import com.brivanix.applock.R;

public class VaultActivity$$ViewBinder<T extends com.brivanix.applock.activity.VaultActivity> implements butterknife.ButterKnife.ViewBinder<T> {
  /**
   * A required lookup fails with the quoted field name when its id is missing. castView converts
   * each view to the type of its field, and the shadow field is a plain View, so it needs no cast.
   */
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.tabs, "field 'mTabs'");
    target.mTabs = finder.castView(view, R.id.tabs, "field 'mTabs'");
    view = finder.findRequiredView(source, R.id.app_bar, "field 'mAppBar'");
    target.mAppBar = finder.castView(view, R.id.app_bar, "field 'mAppBar'");
    view = finder.findRequiredView(source, R.id.top_shadow, "field 'mTopShadow'");
    target.mTopShadow = view;
    view = finder.findRequiredView(source, R.id.viewpager, "field 'mViewpager'");
    target.mViewpager = finder.castView(view, R.id.viewpager, "field 'mViewpager'");
  }

  /**
   * Drops every view reference that bind set.
   */
  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.mTabs = null;
    target.mAppBar = null;
    target.mTopShadow = null;
    target.mViewpager = null;
  }
}
