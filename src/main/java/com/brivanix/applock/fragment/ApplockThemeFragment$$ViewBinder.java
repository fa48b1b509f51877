/*
 * Wires the fragment's two view fields to its inflated layout: bind finds the views with ids rv
 * and srl in the source and casts them into mRv and mSrl, and unbind sets both fields back to
 * null.
 */
package com.brivanix.applock.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.brivanix.applock.R;

public class ApplockThemeFragment$$ViewBinder<T extends ApplockThemeFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is absent, and the quoted field name appears in that
    // error.
    view = finder.findRequiredView(source, R.id.rv, "field 'mRv'");
    target.mRv = finder.castView(view, R.id.rv, "field 'mRv'");
    view = finder.findRequiredView(source, R.id.srl, "field 'mSrl'");
    target.mSrl = finder.castView(view, R.id.srl, "field 'mSrl'");
  }

  @Override public void unbind(T target) {
    target.mRv = null;
    target.mSrl = null;
  }
}
