/*
 * Binds the vault list dialog's views for ButterKnife: bind stores the folder list on the target
 * and puts a debounced click listener on the root view that calls onViewClicked. unbind clears
 * only the list field.
 */
package com.brivanix.applock.dialog;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivanix.applock.R;

public class AddVaultListDialog$$ViewBinder<T extends AddVaultListDialog> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.mFolderList = finder.castView(finder.findRequiredView(source, R.id.dialog_folder_list, "field 'mFolderList'"), R.id.dialog_folder_list, "field 'mFolderList'");
    View view;
    view = finder.findRequiredView(source, R.id.dialog_play_list_root, "method 'onViewClicked'");
    // DebouncingOnClickListener drops rapid repeat taps, so one burst of taps calls onViewClicked
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.mFolderList = null;
  }
}
