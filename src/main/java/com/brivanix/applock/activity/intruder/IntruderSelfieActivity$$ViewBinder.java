/*
 * Wires the intruder list screen's five views into IntruderSelfieActivity: bind looks each one up
 * by resource id in source and casts it into the matching field, and unbind sets the same fields
 * back to null.
 */
package com.brivanix.applock.activity.intruder;

import com.brivanix.applock.R;

public class IntruderSelfieActivity$$ViewBinder<T extends com.brivanix.applock.activity.intruder.IntruderSelfieActivity> implements butterknife.ButterKnife.ViewBinder<T>  {
    /**
     * findRequiredView fails instead of returning null when an id is absent, naming the field in
     * its message, so every field is set once bind returns.
     */
    @Override
    public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
        android.view.View view;
        view = finder.findRequiredView(source, R.id.iv_back, "field 'mIvBack'");
        target.mIvBack = finder.castView(view, R.id.iv_back, "field 'mIvBack'");
        view = finder.findRequiredView(source, R.id.tv_title, "field 'mTvTitle'");
        target.mTvTitle = finder.castView(view, R.id.tv_title, "field 'mTvTitle'");
        view = finder.findRequiredView(source, R.id.ll_no_intruder, "field 'mLlNoIntruder'");
        target.mLlNoIntruder = finder.castView(view, R.id.ll_no_intruder, "field 'mLlNoIntruder'");
        view = finder.findRequiredView(source, R.id.lv, "field 'mLv'");
        target.mLv = finder.castView(view, R.id.lv, "field 'mLv'");
        view = finder.findRequiredView(source, R.id.iv_setting, "field 'mIvSetting'");
        target.mIvSetting = finder.castView(view, R.id.iv_setting, "field 'mIvSetting'");
    }

    /**
     * Clearing the same five fields means the activity no longer holds references to its views
     * after unbinding.
     */
    @Override
    public void unbind(T target) {
        target.mIvBack = null;
        target.mTvTitle = null;
        target.mLlNoIntruder = null;
        target.mLv = null;
        target.mIvSetting = null;
    }
}
