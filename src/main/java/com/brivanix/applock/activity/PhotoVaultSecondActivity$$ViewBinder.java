/*
 * Binds the photo vault activity's view fields to the views in its layout by resource id, and
 * routes clicks on four of them to the activity's onClick. ButterKnife.bind(this) runs bind right
 * after setContentView, so every id must already be in the inflated layout. unbind releases the
 * same fifteen fields so the views are not held after teardown.
 */
package com.brivanix.applock.activity;

import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivanix.applock.R;
import com.brivanix.applock.view.RippleView;
import com.brivanix.applock.view.floatmenu.FloatingActionButton;

public class PhotoVaultSecondActivity$$ViewBinder<T extends PhotoVaultSecondActivity> implements
    ButterKnife.ViewBinder<T> {
  /**
   * Each findRequiredView call throws if the id is absent, and the quoted description names the
   * field in that error. castView then casts the view to the target field's declared type.
   * Together they make a layout that lacks a bound id fail here at startup rather than later with
   * a null field.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.appbar, "field 'mAppbar'");
    target.mAppbar = finder.castView(view, R.id.appbar, "field 'mAppbar'");
    view = finder.findRequiredView(source, R.id.iv_no_data, "field 'mIvNoData'");
    target.mIvNoData = finder.castView(view, R.id.iv_no_data, "field 'mIvNoData'");
    view = finder.findRequiredView(source, R.id.rl_no_data, "field 'mRlNoData'");
    target.mRlNoData = finder.castView(view, R.id.rl_no_data, "field 'mRlNoData'");
    view = finder.findRequiredView(source, R.id.child_grid, "field 'mChildGrid'");
    target.mChildGrid = finder.castView(view, R.id.child_grid, "field 'mChildGrid'");
    view = finder.findRequiredView(source, R.id.rl_child, "field 'mRlChild'");
    target.mRlChild = finder.castView(view, R.id.rl_child, "field 'mRlChild'");
    view = finder.findRequiredView(source, R.id.delete, "field 'mDelete'");
    target.mDelete = finder.castView(view, R.id.delete, "field 'mDelete'");
    // All four clickable views send their clicks to onClick, which switches on the view id.
    view = finder.findRequiredView(source, R.id.rp_delete, "field 'mRpDelete' and method 'onClick'");
    target.mRpDelete = finder.castView(view, R.id.rp_delete, "field 'mRpDelete'");
    // DebouncingOnClickListener lets one click through and ignores further clicks on any bound
    // view until the main thread re-enables it, so a double tap cannot start two actions.
    // rp_delete, rp_all, rp_unlock and flb_add each get their own listener, and all of them
    // forward the clicked View itself, which lets onClick tell them apart by id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.select_all, "field 'mSelectAll'");
    target.mSelectAll = finder.castView(view, R.id.select_all, "field 'mSelectAll'");
    view = finder.findRequiredView(source, R.id.rp_all, "field 'mRpAll' and method 'onClick'");
    target.mRpAll = finder.castView(view, R.id.rp_all, "field 'mRpAll'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.unlock, "field 'mUnlock'");
    target.mUnlock = finder.castView(view, R.id.unlock, "field 'mUnlock'");
    view = finder.findRequiredView(source, R.id.rp_unlock, "field 'mRpUnlock' and method 'onClick'");
    target.mRpUnlock = finder.castView(view, R.id.rp_unlock, "field 'mRpUnlock'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.toolbar_menu_container, "field 'mToolbarMenuContainer'");
    target.mToolbarMenuContainer = finder.castView(view, R.id.toolbar_menu_container, "field 'mToolbarMenuContainer'");
    view = finder.findRequiredView(source, R.id.flb_add, "field 'mFlbAdd' and method 'onClick'");
    target.mFlbAdd = finder.castView(view, R.id.flb_add, "field 'mFlbAdd'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The root layout is bound last. Bind order does not matter here because every lookup searches
    // the same source view tree.
    view = finder.findRequiredView(source, R.id.activity_photo_vault_second, "field 'mActivityPhotoVaultSecond'");
    target.mActivityPhotoVaultSecond = finder.castView(view, R.id.activity_photo_vault_second, "field 'mActivityPhotoVaultSecond'");
  }

  /**
   * Sets every field that bind assigned back to null, so each field added to bind needs a matching
   * line here. The click listeners stay on the views, but the views are no longer reachable
   * through the target.
   */
  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.mAppbar = null;
    target.mIvNoData = null;
    target.mRlNoData = null;
    target.mChildGrid = null;
    target.mRlChild = null;
    target.mDelete = null;
    target.mRpDelete = null;
    target.mSelectAll = null;
    target.mRpAll = null;
    target.mUnlock = null;
    target.mRpUnlock = null;
    target.mToolbarMenuContainer = null;
    target.mFlbAdd = null;
    target.mActivityPhotoVaultSecond = null;
  }
}
