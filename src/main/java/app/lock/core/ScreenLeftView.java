/*
 * A plain View with no drawing of its own; the ScreenViewpager argument is accepted but not kept.
 */
package app.lock.core;

import android.content.Context;
import android.view.View;

import com.brivanix.applock.view.screenlock.ScreenViewpager;

/**
 * Page 0 of ScreenViewpager: an empty, transparent page. Paging to it hides the overlay.
 */
public class ScreenLeftView extends View {

    public ScreenLeftView(Context context, ScreenViewpager viewPager) {
        super(context);
    }
}
