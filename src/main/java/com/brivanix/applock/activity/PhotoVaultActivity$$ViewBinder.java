/*
 * Connects seven views from a PhotoVaultActivity layout to that activity's fields, and lets go of
 * them again. bind runs one lookup and one cast per field, and unbind clears the same seven
 * fields, so a newly bound view has to be added to both methods.
 */
package com.brivanix.applock.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.brivanix.applock.R;

public class PhotoVaultActivity$$ViewBinder<T extends com.brivanix.applock.activity.PhotoVaultActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws instead of returning null when the id is missing from source. The
    // quoted field name is used only in that error, and castView narrows the view to the type of
    // the field it is stored in.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.appbar, "field 'mAppbar'");
    target.mAppbar = finder.castView(view, R.id.appbar, "field 'mAppbar'");
    view = finder.findRequiredView(source, R.id.rv_photos, "field 'mRvPhotos'");
    target.mRvPhotos = finder.castView(view, R.id.rv_photos, "field 'mRvPhotos'");
    view = finder.findRequiredView(source, R.id.flb_photo, "field 'mFlbPhoto'");
    target.mFlbPhoto = finder.castView(view, R.id.flb_photo, "field 'mFlbPhoto'");
    view = finder.findRequiredView(source, R.id.flb_folder, "field 'mFlbFolder'");
    target.mFlbFolder = finder.castView(view, R.id.flb_folder, "field 'mFlbFolder'");
    view = finder.findRequiredView(source, R.id.flm, "field 'mFlm'");
    target.mFlm = finder.castView(view, R.id.flm, "field 'mFlm'");
    view = finder.findRequiredView(source, R.id.activity_photo_vault2, "field 'mActivityPhotoVault2'");
    target.mActivityPhotoVault2 = finder.castView(view, R.id.activity_photo_vault2, "field 'mActivityPhotoVault2'");
  }

  @Override
  public void unbind(T target) {
    // Nulling the fields drops the target's references to its views, so any use of them before the
    // next bind finds null.
    target.mToolbar = null;
    target.mAppbar = null;
    target.mRvPhotos = null;
    target.mFlbPhoto = null;
    target.mFlbFolder = null;
    target.mFlm = null;
    target.mActivityPhotoVault2 = null;
  }
}
