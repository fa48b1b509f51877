/*
 * Looks up eight views of ShowImageActivity by resource id and stores each in the field of the
 * same name, then clears those fields again. Each lookup goes through findRequiredView, so a
 * layout without one of these ids fails at bind time instead of leaving a null field. castView
 * converts the found view to the field's declared type.
 */
package com.brivanix.applock.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.brivanix.applock.R;

public class ShowImageActivity$$ViewBinder<T extends ShowImageActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Fills the fields in a fixed order, and `source` is the view tree being searched. Each failure
   * message names the field that could not be filled.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ll_bar, "field 'mLlBar'");
    target.mLlBar = finder.castView(view, R.id.ll_bar, "field 'mLlBar'");
    view = finder.findRequiredView(source, R.id.iv_back, "field 'mIvBack'");
    target.mIvBack = finder.castView(view, R.id.iv_back, "field 'mIvBack'");
    view = finder.findRequiredView(source, R.id.tv_title, "field 'mTvTitle'");
    target.mTvTitle = finder.castView(view, R.id.tv_title, "field 'mTvTitle'");
    view = finder.findRequiredView(source, R.id.viewpager, "field 'mViewpager'");
    target.mViewpager = finder.castView(view, R.id.viewpager, "field 'mViewpager'");
    view = finder.findRequiredView(source, R.id.rp_unlock, "field 'mRpUnlock'");
    target.mRpUnlock = finder.castView(view, R.id.rp_unlock, "field 'mRpUnlock'");
    view = finder.findRequiredView(source, R.id.rp_delete, "field 'mRpDelete'");
    target.mRpDelete = finder.castView(view, R.id.rp_delete, "field 'mRpDelete'");
    view = finder.findRequiredView(source, R.id.rp_share, "field 'mRpShare'");
    target.mRpShare = finder.castView(view, R.id.rp_share, "field 'mRpShare'");
    view = finder.findRequiredView(source, R.id.toolbar_menu_container, "field 'mToolbarMenuContainer'");
    target.mToolbarMenuContainer = finder.castView(view, R.id.toolbar_menu_container, "field 'mToolbarMenuContainer'");
  }

  /**
   * Drops the references to all eight views so the target no longer holds them after its views go
   * away.
   */
  @Override public void unbind(T target) {
    target.mLlBar = null;
    target.mIvBack = null;
    target.mTvTitle = null;
    target.mViewpager = null;
    target.mRpUnlock = null;
    target.mRpDelete = null;
    target.mRpShare = null;
    target.mToolbarMenuContainer = null;
  }
}
