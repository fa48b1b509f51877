/*
 * Fills a ThemeActivity's view fields from its layout and clears them again: bind looks up each id
 * in source through the Finder and stores the view, cast to the field's type, directly into the
 * target's fields, and unbind sets the same six fields back to null.
 */
package com.brivanix.applock.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.brivanix.applock.R;

public class ThemeActivity$$ViewBinder<T extends com.brivanix.applock.activity.ThemeActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails the binding when the id is absent; the field description string only
    // serves that error message.
    view = finder.findRequiredView(source, R.id.iv_back, "field 'mIvBack'");
    target.mIvBack = finder.castView(view, R.id.iv_back, "field 'mIvBack'");
    view = finder.findRequiredView(source, R.id.tv_title, "field 'mTvTitle'");
    target.mTvTitle = finder.castView(view, R.id.tv_title, "field 'mTvTitle'");
    view = finder.findRequiredView(source, R.id.top_shadow, "field 'mTopShadow'");
    // No cast is needed because mTopShadow is declared as a plain View.
    target.mTopShadow = view;
    view = finder.findRequiredView(source, R.id.viewpager, "field 'mViewpager'");
    target.mViewpager = finder.castView(view, R.id.viewpager, "field 'mViewpager'");
    view = finder.findRequiredView(source, R.id.main_content, "field 'mMainContent'");
    target.mMainContent = finder.castView(view, R.id.main_content, "field 'mMainContent'");
    view = finder.findRequiredView(source, R.id.iv_trash, "field 'mIvTrash'");
    target.mIvTrash = finder.castView(view, R.id.iv_trash, "field 'mIvTrash'");
  }

  @Override
  public void unbind(T target) {
    target.mIvBack = null;
    target.mTvTitle = null;
    target.mTopShadow = null;
    target.mViewpager = null;
    target.mMainContent = null;
    target.mIvTrash = null;
  }
}
