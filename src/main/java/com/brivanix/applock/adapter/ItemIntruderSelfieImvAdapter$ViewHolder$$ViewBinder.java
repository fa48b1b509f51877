/*
 * Assigns the holder's mTvTime from the row view passed as source. unbind clears it so the holder
 * no longer refers to the view.
 */
package com.brivanix.applock.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.brivanix.applock.R;

/**
 * Binds the text row holder's one field. findRequiredView fails if tv_time is missing from the row.
 */
public class ItemIntruderSelfieImvAdapter$ViewHolder$$ViewBinder<T extends ItemIntruderSelfieImvAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_time, "field 'mTvTime'");
    target.mTvTime = finder.castView(view, R.id.tv_time, "field 'mTvTime'");
  }

  @Override public void unbind(T target) {
    target.mTvTime = null;
  }
}
