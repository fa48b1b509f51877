/*
 * For each field, bind looks the view up by id in the row and casts it to the field's type. unbind
 * clears every field it set.
 */
package com.brivanix.applock.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.brivanix.applock.R;

/**
 * Binds the intruder card holder's five fields by id. findRequiredView fails if ll_intruder,
 * iv_lock_app, tv_lock_app, iv_intruder or tv_time is missing from the row.
 */
public class ItemIntruderSelfieImvAdapter$ViewHolderIvg$$ViewBinder<T extends ItemIntruderSelfieImvAdapter.ViewHolderIvg> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ll_intruder, "field 'llIntruder'");
    // castView fails when the view found is not of the field's declared type; the same holds for
    // each field below.
    target.llIntruder = finder.castView(view, R.id.ll_intruder, "field 'llIntruder'");
    view = finder.findRequiredView(source, R.id.iv_lock_app, "field 'ivLockApp'");
    target.ivLockApp = finder.castView(view, R.id.iv_lock_app, "field 'ivLockApp'");
    view = finder.findRequiredView(source, R.id.tv_lock_app, "field 'tvLockApp'");
    target.tvLockApp = finder.castView(view, R.id.tv_lock_app, "field 'tvLockApp'");
    view = finder.findRequiredView(source, R.id.iv_intruder, "field 'ivIntruder'");
    target.ivIntruder = finder.castView(view, R.id.iv_intruder, "field 'ivIntruder'");
    view = finder.findRequiredView(source, R.id.tv_time, "field 'tvTime'");
    target.tvTime = finder.castView(view, R.id.tv_time, "field 'tvTime'");
  }

  /**
   * Only the holder's fields are cleared; the row views remain in their parent.
   */
  @Override public void unbind(T target) {
    target.llIntruder = null;
    target.ivLockApp = null;
    target.tvLockApp = null;
    target.ivIntruder = null;
    target.tvTime = null;
  }
}
