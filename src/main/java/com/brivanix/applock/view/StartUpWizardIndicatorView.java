/*
 * Draws a centered row of small dots, one per wizard step, with the dot at index currentStep white
 * and the others translucent. Steps count from 0, so a value outside 0 to stepCount - 1 leaves
 * every dot dim.
 */
package com.brivanix.applock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brivanix.applock.R;

/**
 * One dot per wizard step (R.integer.max_step_length of them), the current step's dot solid.
 */
public class StartUpWizardIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int stepCount;
    private final float dotSize;
    private int currentStep;

    public StartUpWizardIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        stepCount = getResources().getInteger(R.integer.max_step_length);
        // 8 dp in pixels; each dot gets a slot of 2 x dotSize and is dotSize wide. Example: 3
        // steps at density 2 give dotSize 16 and a wanted size of 96 by 32 pixels.
        dotSize = 8 * getResources().getDisplayMetrics().density;
    }

    public void setCurrentStep(int step) {
        currentStep = step;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot takes twice its size, so dots are one dot apart.
        setMeasuredDimension(resolveSize((int) (dotSize * 2 * stepCount), widthMeasureSpec),
                resolveSize((int) (dotSize * 2), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = (getWidth() - dotSize * 2 * stepCount) / 2f;
        for (int i = 0; i < stepCount; i++) {
            paint.setColor(i == currentStep ? Color.WHITE : 0x66FFFFFF);
            canvas.drawCircle(left + dotSize * (2 * i + 1), getHeight() / 2f, dotSize / 2f, paint);
        }
    }
}
