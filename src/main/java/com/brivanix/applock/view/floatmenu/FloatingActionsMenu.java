/*
 * Stacks its XML children in a centered vertical column and appends a 56 dp round add button that
 * toggles them. The expanded flag is shared by the click handler, which flips it and shows or
 * hides the other children, and by the add button's onDraw, which turns the plus into an x.
 * Buttons start hidden, and this class changes child visibility only on inflation, expand and
 * collapse, so a button added later keeps its own visibility until the next toggle.
 */
package com.brivanix.applock.view.floatmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.brivanix.applock.R;

/**
 * A column of the FloatingActionButtons declared inside it, with an add button ("+") below them.
 * The add button opens and closes the column; the others start hidden.
 */
public class FloatingActionsMenu extends LinearLayout {
    private FloatingActionButton addButton;
    private boolean expanded;

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        addButton = new FloatingActionButton(context, null) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // A white plus, turned into an x while the menu is open.
                float cx = getWidth() / 2f;
                float cy = getHeight() / 2f;
                // Arms reach a sixth of the smaller side from the center and are a third of that
                // thick. Example: 168 pixels gives arms of 28 and a stroke of about 9.3.
                float arm = Math.min(getWidth(), getHeight()) / 6f;
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(arm / 3f);
                canvas.save();
                canvas.rotate(expanded ? 45 : 0, cx, cy);
                canvas.drawLine(cx - arm, cy, cx + arm, cy, paint);
                canvas.drawLine(cx, cy - arm, cx, cy + arm, paint);
                canvas.restore();
            }
        };
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(getResources().getColor(R.color.colorPrimary));
        addButton.setDrawableNoraml(circle);
        addButton.setColorPressedResId(R.color.colorPrimaryDark);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    collapse();
                } else {
                    expand();
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        addView(addButton, new LayoutParams(size, size));
        setButtonsVisibility(GONE);
    }

    public void setAddButtonDrawableNormal(Drawable drawable) {
        addButton.setDrawableNoraml(drawable);
    }

    public void setAddButtonColorPressed(int colorResId) {
        addButton.setColorPressedResId(colorResId);
    }

    private void expand() {
        expanded = true;
        setButtonsVisibility(VISIBLE);
    }

    /**
     * Public so a caller can close the menu, for example after an action is picked; expanding
     * happens only through the add button.
     */
    public void collapse() {
        expanded = false;
        setButtonsVisibility(GONE);
    }

    private void setButtonsVisibility(int visibility) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != addButton) {
                getChildAt(i).setVisibility(visibility);
            }
        }
        // Redraws the add button so its icon follows the new expanded state.
        addButton.invalidate();
    }
}
