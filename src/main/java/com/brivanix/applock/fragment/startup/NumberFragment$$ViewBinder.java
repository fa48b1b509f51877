/*
 * Copies each of the six views NumberFragment reads from the given source into its matching field,
 * looked up by resource id, and clears those fields again on unbind. bind has to run before the
 * fragment touches any bound view, and after unbind any use of them fails on a null reference.
 */
package com.brivanix.applock.fragment.startup;

import android.view.View;

import butterknife.ButterKnife;

import com.brivanix.applock.R;

public class NumberFragment$$ViewBinder<T extends NumberFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each pair of calls finds a required view and casts it to the field's type; the quoted string
   * names the field when a view is absent or of the wrong type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_title, "field 'mTvTitle'");
    target.mTvTitle = finder.castView(view, R.id.tv_title, "field 'mTvTitle'");
    view = finder.findRequiredView(source, R.id.tv_set_pattern, "field 'mTvSetPattern'");
    target.mTvSetPattern = finder.castView(view, R.id.tv_set_pattern, "field 'mTvSetPattern'");
    view = finder.findRequiredView(source, R.id.lnv, "field 'mLnv'");
    target.mLnv = finder.castView(view, R.id.lnv, "field 'mLnv'");
    view = finder.findRequiredView(source, R.id.tv_chang_model, "field 'mTvChangModel'");
    target.mTvChangModel = finder.castView(view, R.id.tv_chang_model, "field 'mTvChangModel'");
    view = finder.findRequiredView(source, R.id.tv_reset, "field 'mTvReset'");
    target.mTvReset = finder.castView(view, R.id.tv_reset, "field 'mTvReset'");
    view = finder.findRequiredView(source, R.id.tv_next, "field 'mTvNext'");
    target.mTvNext = finder.castView(view, R.id.tv_next, "field 'mTvNext'");
  }

  @Override public void unbind(T target) {
    target.mTvTitle = null;
    target.mTvSetPattern = null;
    target.mLnv = null;
    target.mTvChangModel = null;
    target.mTvReset = null;
    target.mTvNext = null;
  }
}
