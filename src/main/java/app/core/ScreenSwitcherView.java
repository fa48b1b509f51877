/*
 * Builds the lock overlay as a FrameLayout whose only child is a full-size ScreenLockContainer,
 * which in turn wraps a full-size ScreenViewpager that callers reach through getScreenViewpager.
 * The view never removes itself: when the container reports a finished slide, it asks
 * LockScreenService to hide it. When the view later becomes non-visible, it resets its own scroll.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.brivanix.applock.service.LockScreenService;
import com.brivanix.applock.view.screenlock.ScreenViewpager;
import com.brivanix.applock.view.screenlock.SildingFinishLayout;

import app.lock.core.ScreenLockContainer;

/**
 * The screen-off overlay LockScreenService adds to the window: a ScreenLockContainer holding the
 * ScreenViewpager. Sliding the container away hides the overlay through the service.
 */
public class ScreenSwitcherView extends FrameLayout {
    private ScreenViewpager screenViewpager;

    public ScreenSwitcherView(final Context context) {
        super(context);
        ScreenLockContainer container = new ScreenLockContainer(context);
        screenViewpager = new ScreenViewpager(context);
        container.addView(screenViewpager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        container.setOnSildingFinishListener(new SildingFinishLayout.OnSildingFinishListener() {
            @Override
            public void onSildingFinish() {
                Intent intent = new Intent(context, LockScreenService.class);
                // The service gets only this boolean extra. A slide therefore reaches the service
                // as an ordinary startService call, using the context captured by the constructor.
                intent.putExtra("hide_screen_viewpager", true);
                context.startService(intent);
            }
        });
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ScreenViewpager getScreenViewpager() {
        return screenViewpager;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // A finished slide leaves the content scrolled out of sight; bring it back for the next show.
        if (changedView == this && visibility != VISIBLE) {
            scrollTo(0, 0);
        }
    }
}
