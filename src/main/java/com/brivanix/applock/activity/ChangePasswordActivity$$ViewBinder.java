/*
 * For each field, bind looks the view up by id in source, casts it to the field's type and assigns
 * it to the activity. unbind clears all three fields so the activity stops referring to the views.
 */
package com.brivanix.applock.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.brivanix.applock.R;

/**
 * Binds ChangePasswordActivity's three fields by id. findRequiredView fails if password_prompt,
 * touch_keypad or tv_next is missing from activity_change_password.
 */
public class ChangePasswordActivity$$ViewBinder<T extends ChangePasswordActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.password_prompt, "field 'mPasswordPrompt'");
    // castView fails when the view found is not of mPasswordPrompt's declared type.
    target.mPasswordPrompt = finder.castView(view, R.id.password_prompt, "field 'mPasswordPrompt'");
    view = finder.findRequiredView(source, R.id.touch_keypad, "field 'mTouchKeypad'");
    target.mTouchKeypad = finder.castView(view, R.id.touch_keypad, "field 'mTouchKeypad'");
    view = finder.findRequiredView(source, R.id.tv_next, "field 'mTvNext'");
    target.mTvNext = finder.castView(view, R.id.tv_next, "field 'mTvNext'");
  }

  /**
   * Clears the fields in the order bind set them; the views themselves are left alone.
   */
  @Override public void unbind(T target) {
    target.mPasswordPrompt = null;
    target.mTouchKeypad = null;
    target.mTvNext = null;
  }
}
