/*
 * Copies the views of a VideoFragment's inflated layout into its nine bound fields and later
 * clears them. bind looks each view up by resource id in source and casts it to the field's
 * declared type. unbind sets the same fields to null, so the fragment keeps no views once its view
 * is gone.
 */
package com.brivanix.applock.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.brivanix.applock.R;

public class VideoFragment$$ViewBinder<T extends VideoFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent, so a layout lacking any of these ids cannot be
    // bound; the quoted text names the field in that error.
    view = finder.findRequiredView(source, R.id.iv_no_data, "field 'mIvNoData'");
    target.mIvNoData = finder.castView(view, R.id.iv_no_data, "field 'mIvNoData'");
    view = finder.findRequiredView(source, R.id.rl_no_data, "field 'mRlNoData'");
    target.mRlNoData = finder.castView(view, R.id.rl_no_data, "field 'mRlNoData'");
    view = finder.findRequiredView(source, R.id.child_grid, "field 'mGridView'");
    target.mGridView = finder.castView(view, R.id.child_grid, "field 'mGridView'");
    view = finder.findRequiredView(source, R.id.add, "field 'mAdd'");
    target.mAdd = finder.castView(view, R.id.add, "field 'mAdd'");
    view = finder.findRequiredView(source, R.id.delete, "field 'mDelete'");
    target.mDelete = finder.castView(view, R.id.delete, "field 'mDelete'");
    view = finder.findRequiredView(source, R.id.select_all, "field 'mSelectAll'");
    target.mSelectAll = finder.castView(view, R.id.select_all, "field 'mSelectAll'");
    view = finder.findRequiredView(source, R.id.unlock, "field 'mUnlock'");
    target.mUnlock = finder.castView(view, R.id.unlock, "field 'mUnlock'");
    view = finder.findRequiredView(source, R.id.toolbar_menu_container, "field 'mToolbarMenuContainer'");
    target.mToolbarMenuContainer = finder.castView(view, R.id.toolbar_menu_container, "field 'mToolbarMenuContainer'");
    view = finder.findRequiredView(source, R.id.rl_child, "field 'mRlChild'");
    target.mRlChild = finder.castView(view, R.id.rl_child, "field 'mRlChild'");
  }

  @Override
  public void unbind(T target) {
    // Each field set in bind is cleared here (reached through ButterKnife.unbind in
    // onDestroyView), so later code that touches a view must check it for null first, as
    // exitEditMode does.
    target.mIvNoData = null;
    target.mRlNoData = null;
    target.mGridView = null;
    target.mAdd = null;
    target.mDelete = null;
    target.mSelectAll = null;
    target.mUnlock = null;
    target.mToolbarMenuContainer = null;
    target.mRlChild = null;
  }
}
