/*
 * Binds the five views of a vault row holder. bind finds the image, name, count, edit icon and
 * ripple views by id through findRequiredView and casts each into its holder field. unbind nulls
 * the same five fields so the holder drops its view references.
 */
package com.brivanix.applock.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivanix.applock.R;
import com.brivanix.applock.view.RippleView;

public class VaultAdapter$ViewHolder$$ViewBinder<T extends VaultAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.iv, "field 'mIv'");
    target.mIv = finder.castView(view, R.id.iv, "field 'mIv'");
    view = finder.findRequiredView(source, R.id.tv_name, "field 'mTvName'");
    target.mTvName = finder.castView(view, R.id.tv_name, "field 'mTvName'");
    view = finder.findRequiredView(source, R.id.tv_count, "field 'mTvCount'");
    target.mTvCount = finder.castView(view, R.id.tv_count, "field 'mTvCount'");
    view = finder.findRequiredView(source, R.id.iv_edit, "field 'mIvEdit'");
    target.mIvEdit = finder.castView(view, R.id.iv_edit, "field 'mIvEdit'");
    // castView's generic return takes the field's type here, a RippleView, so the ripple view
    // needs no explicit cast.
    view = finder.findRequiredView(source, R.id.rp_img, "field 'mRpImg'");
    target.mRpImg = finder.castView(view, R.id.rp_img, "field 'mRpImg'");
  }

  @Override public void unbind(T target) {
    target.mIv = null;
    target.mTvName = null;
    target.mTvCount = null;
    target.mIvEdit = null;
    target.mRpImg = null;
  }
}
