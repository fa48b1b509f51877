/*
 * Builds a SildingFinishLayout from code with null attributes, and isPreview reports false for
 * every instance.
 */
package app.lock.core;

import android.content.Context;

import com.brivanix.applock.view.screenlock.SildingFinishLayout;

/**
 * The sliding container of the screen-off overlay. It is always the live overlay, never a theme
 * preview, so theme changes reach its wallpaper.
 */
public class ScreenLockContainer extends SildingFinishLayout {

    public ScreenLockContainer(Context context) {
        super(context, null);
    }

    public boolean isPreview() {
        return false;
    }
}
