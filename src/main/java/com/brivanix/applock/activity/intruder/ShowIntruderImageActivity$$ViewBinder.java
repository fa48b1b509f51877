/*
 * Wires the photo viewer's five views into ShowIntruderImageActivity: bind looks each one up by
 * resource id in source and casts it into the matching field, and unbind sets the same fields back
 * to null.
 */
package com.brivanix.applock.activity.intruder;

import com.brivanix.applock.R;

public class ShowIntruderImageActivity$$ViewBinder<T extends com.brivanix.applock.activity.intruder.ShowIntruderImageActivity> implements butterknife.ButterKnife.ViewBinder<T>  {
    /**
     * findRequiredView fails instead of returning null when an id is absent, naming the field in
     * its message, so every field is set once bind returns.
     */
    @Override
    public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
        android.view.View view;
        view = finder.findRequiredView(source, R.id.viewpager, "field 'mViewpager'");
        target.mViewpager = finder.castView(view, R.id.viewpager, "field 'mViewpager'");
        view = finder.findRequiredView(source, R.id.iv_back, "field 'mIvBack'");
        target.mIvBack = finder.castView(view, R.id.iv_back, "field 'mIvBack'");
        view = finder.findRequiredView(source, R.id.tv_title, "field 'mTvTitle'");
        target.mTvTitle = finder.castView(view, R.id.tv_title, "field 'mTvTitle'");
        view = finder.findRequiredView(source, R.id.ll_title, "field 'mLlTitle'");
        target.mLlTitle = finder.castView(view, R.id.ll_title, "field 'mLlTitle'");
        view = finder.findRequiredView(source, R.id.iv_trash, "field 'mIvTrash'");
        target.mIvTrash = finder.castView(view, R.id.iv_trash, "field 'mIvTrash'");
    }

    /**
     * Clearing the same five fields means the activity no longer holds references to its views
     * after unbinding.
     */
    @Override
    public void unbind(T target) {
        target.mViewpager = null;
        target.mIvBack = null;
        target.mTvTitle = null;
        target.mLlTitle = null;
        target.mIvTrash = null;
    }
}
