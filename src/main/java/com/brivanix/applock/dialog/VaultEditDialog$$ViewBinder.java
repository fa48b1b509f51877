/*
 * Binds the create-vault dialog's views for ButterKnife: bind looks up the title, the input, the
 * two buttons, the layout and the length counter by id and stores each on the target. The cancel
 * and OK views each get a debounced listener that passes the tapped view to onViewClicked, which
 * uses its id to tell them apart. unbind nulls all six fields.
 */
package com.brivanix.applock.dialog;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivanix.applock.R;

public class VaultEditDialog$$ViewBinder<T extends VaultEditDialog> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.mPlaylistTitleTx = finder.castView(finder.findRequiredView(source, R.id.playlist_title_tx, "field 'mPlaylistTitleTx'"), R.id.playlist_title_tx, "field 'mPlaylistTitleTx'");
    target.mPlaylistEdit = finder.castView(finder.findRequiredView(source, R.id.playlist_edit, "field 'mPlaylistEdit'"), R.id.playlist_edit, "field 'mPlaylistEdit'");
    View view;
    // A single lookup serves both the field and the click handler, so the listener is attached to
    // the same view that is stored.
    view = finder.findRequiredView(source, R.id.cancel_tx, "field 'mCancelTx' and method 'onViewClicked'");
    target.mCancelTx = finder.castView(view, R.id.cancel_tx, "field 'mCancelTx'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ok_tx, "field 'mOkTx' and method 'onViewClicked'");
    target.mOkTx = finder.castView(view, R.id.ok_tx, "field 'mOkTx'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mAddPlayListLl = finder.castView(finder.findRequiredView(source, R.id.add_play_list_ll, "field 'mAddPlayListLl'"), R.id.add_play_list_ll, "field 'mAddPlayListLl'");
    target.mPlaylistEditCountTx = finder.castView(finder.findRequiredView(source, R.id.playlist_edit_count_tx, "field 'mPlaylistEditCountTx'"), R.id.playlist_edit_count_tx, "field 'mPlaylistEditCountTx'");
  }

  @Override
  public void unbind(T target) {
    // Clears every bound field, which the dialog relies on in onDestroyView before it drops its
    // pending keyboard runnable.
    target.mPlaylistTitleTx = null;
    target.mPlaylistEdit = null;
    target.mCancelTx = null;
    target.mOkTx = null;
    target.mAddPlayListLl = null;
    target.mPlaylistEditCountTx = null;
  }
}
