/*
 * Wires DefaultThemeDetailActivity's pager, progress text and two buttons to its fields by id when
 * bound, and clears them again on unbind.
 */
package com.brivanix.applock.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.brivanix.applock.R;

public class DefaultThemeDetailActivity$$ViewBinder<T extends DefaultThemeDetailActivity>
    implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each id is required, and the quoted field name goes into the error if the view is missing.
    view = finder.findRequiredView(source, R.id.vp, "field 'mVp'");
    target.mVp = finder.castView(view, R.id.vp, "field 'mVp'");
    view = finder.findRequiredView(source, R.id.progress, "field 'mProgress'");
    target.mProgress = finder.castView(view, R.id.progress, "field 'mProgress'");
    view = finder.findRequiredView(source, R.id.apply, "field 'mApply'");
    target.mApply = finder.castView(view, R.id.apply, "field 'mApply'");
    view = finder.findRequiredView(source, R.id.download, "field 'mDownload'");
    target.mDownload = finder.castView(view, R.id.download, "field 'mDownload'");
  }

  /**
   * Nulling the fields drops this activity's references to the views.
   */
  @Override public void unbind(T target) {
    target.mVp = null;
    target.mProgress = null;
    target.mApply = null;
    target.mDownload = null;
  }
}
