/*
 * Fills the five view fields of PatternFragment from the given source by resource id and nulls
 * them again on unbind, so the fragment may use its views only between the two calls.
 */
package com.brivanix.applock.fragment.startup;

import android.view.View;

import butterknife.ButterKnife;

import com.brivanix.applock.R;

public class PatternFragment$$ViewBinder<T extends PatternFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_title, "field 'mTvTitle'");
    target.mTvTitle = finder.castView(view, R.id.tv_title, "field 'mTvTitle'");
    view = finder.findRequiredView(source, R.id.tv_set_pattern, "field 'mTvSetPattern'");
    target.mTvSetPattern = finder.castView(view, R.id.tv_set_pattern, "field 'mTvSetPattern'");
    view = finder.findRequiredView(source, R.id.tv_chang_model, "field 'mTvChangModel'");
    target.mTvChangModel = finder.castView(view, R.id.tv_chang_model, "field 'mTvChangModel'");
    // The id mlv feeds the field mLpv; the description keeps the field name so a lookup failure
    // names mLpv.
    view = finder.findRequiredView(source, R.id.mlv, "field 'mLpv'");
    target.mLpv = finder.castView(view, R.id.mlv, "field 'mLpv'");
    view = finder.findRequiredView(source, R.id.tv_reset, "field 'mTvReset'");
    target.mTvReset = finder.castView(view, R.id.tv_reset, "field 'mTvReset'");
  }

  /**
   * Drops only the references; the views themselves are left untouched.
   */
  @Override public void unbind(T target) {
    target.mTvTitle = null;
    target.mTvSetPattern = null;
    target.mTvChangModel = null;
    target.mLpv = null;
    target.mTvReset = null;
  }
}
