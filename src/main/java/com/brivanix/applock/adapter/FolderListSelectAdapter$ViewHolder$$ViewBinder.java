/*
 * Binds the three views of a folder-selection row holder. bind finds the cover image, name and
 * count views by id through findRequiredView and casts each into its holder field. unbind nulls
 * the same fields so the holder drops its view references.
 */
package com.brivanix.applock.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivanix.applock.R;

public class FolderListSelectAdapter$ViewHolder$$ViewBinder<T extends FolderListSelectAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field in the error raised when the view is missing from the
    // layout.
    view = finder.findRequiredView(source, R.id.cover_img, "field 'mCoverImg'");
    target.mCoverImg = finder.castView(view, R.id.cover_img, "field 'mCoverImg'");
    view = finder.findRequiredView(source, R.id.tv_name, "field 'mName'");
    target.mName = finder.castView(view, R.id.tv_name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.tv_count, "field 'mCount'");
    target.mCount = finder.castView(view, R.id.tv_count, "field 'mCount'");
  }

  @Override public void unbind(T target) {
    target.mCoverImg = null;
    target.mName = null;
    target.mCount = null;
  }
}
