/*
 * Builds its background from up to two drawables in a StateListDrawable, rebuilding it each time
 * either one changes. Until a setter runs, the background from XML stays as it is.
 */
package com.brivanix.applock.view.floatmenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A round button: the icon is the image, the normal drawable the background, and while pressed a
 * circle of the pressed color. From XML, android:src and android:background give icon and normal
 * drawable.
 */
public class FloatingActionButton extends ImageButton {
    private Drawable drawableNormal;
    private Drawable drawablePressed;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Kept so a later setColorPressedResId wraps the XML background as the normal state.
        drawableNormal = getBackground();
    }

    public void setIconDrawable(Drawable icon) {
        setImageDrawable(icon);
    }

    public void setDrawableNoraml(Drawable drawable) {
        drawableNormal = drawable;
        updateBackground();
    }

    public void setDrawableNormalResId(int resId) {
        setDrawableNoraml(getResources().getDrawable(resId));
    }

    public void setColorPressedResId(int resId) {
        // The pressed drawable is always a plain oval of that color.
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(getResources().getColor(resId));
        drawablePressed = circle;
        updateBackground();
    }

    private void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        if (drawablePressed != null) {
            // The pressed entry goes first because a StateListDrawable uses the first matching
            // state, and the empty set added next matches every state.
            background.addState(new int[]{android.R.attr.state_pressed}, drawablePressed);
        }
        if (drawableNormal != null) {
            background.addState(new int[0], drawableNormal);
        }
        setBackgroundDrawable(background);
    }
}
