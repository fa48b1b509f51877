/*
 * Turns a finger stroke over a 3x3 grid into a string and hands it to a QuestionListener for
 * checking. Touch events feed detectCell, which maps each point to a cell through cellAt, adds any
 * jumped-over cell, and records it in the shared selected array and pattern builder; onDraw paints
 * dots and lines from the same state. After finger up the pattern stays on screen until the caller
 * clears it, calls resetInput, or a new touch starts. Stealth mode and the display mode change
 * only the drawing, never the string sent.
 */
package com.brivanix.applock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brivanix.applock.R;

import app.lock.core.QuestionListener;
import app.lock.core.StealthLockView;

/**
 * 3x3 pattern lock. Cells are numbered '1' to '9' row by row, and the pattern reaches the
 * validate listener on finger up as those characters in the order they were crossed, e.g. "1235".
 */
public class MaterialLockView extends View implements StealthLockView {

    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    public static abstract class PatternListener {
        // Called when the first cell of a new pattern is crossed.
        public void onPatternStart() {
        }
    }

    /**
     * Index i is cell '1' + i; a true entry stops that cell from being taken twice in one stroke.
     */
    private final boolean[] selected = new boolean[9];
    /**
     * Characters '1' to '9' in crossing order; its last character tells detectCell and onDraw
     * where the stroke currently ends.
     */
    private final StringBuilder pattern = new StringBuilder();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Latest touch point, used to draw the line from the last cell to the finger while inProgress
     * is true.
     */
    private float touchX;
    private float touchY;
    private boolean inProgress;
    private boolean inStealthMode;
    private boolean tactileFeedbackEnabled;
    private int regularColor = Color.WHITE;
    private int wrongColor = 0xFFF44336;
    private DisplayMode displayMode = DisplayMode.Correct;
    private QuestionListener validatePasswordListener;
    private PatternListener patternListener;

    public MaterialLockView(Context context) {
        super(context);
    }

    public MaterialLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnValidatePasswordListener(QuestionListener listener) {
        validatePasswordListener = listener;
    }

    public void setOnPatternListener(PatternListener listener) {
        patternListener = listener;
    }

    public void setRegularColor(int color) {
        regularColor = color;
        invalidate();
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    @Override
    public void setInStealthMode(boolean stealthEnabled) {
        inStealthMode = stealthEnabled;
        invalidate();
    }

    @Override
    public void setTactileFeedbackEnabled(boolean tactile) {
        tactileFeedbackEnabled = tactile;
    }

    /**
     * Also resets the display mode, so a wrong pattern loses its wrong color once cleared.
     */
    public void clearPattern() {
        for (int i = 0; i < selected.length; i++) {
            selected[i] = false;
        }
        pattern.setLength(0);
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    @Override
    public void clear() {
        clearPattern();
    }

    // Shows the pattern as wrong and shakes; input is blocked until the shake ends and clears it.
    @Override
    public void resetInput() {
        setDisplayMode(DisplayMode.Wrong);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // While disabled, onTouchEvent returns false, so no new stroke can start during
                // the shake.
                setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setEnabled(true);
                clearPattern();
            }
        });
        startAnimation(animation);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square, as large as the smaller side allows.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // When one side is unconstrained, such as the height in a vertical scroll, it takes the
        // other side's size, since an unconstrained size can be 0 and the min below would then
        // give 0.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = height;
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = width;
        }
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    /**
     * Example: cell 5 is column 2, row 1, so its center is 2.5 cell widths right of the left
     * padding and 1.5 cell heights below the top padding.
     */
    private float centerX(int cell) {
        return getPaddingLeft() + cellWidth() * (cell % 3 + 0.5f);
    }

    private float centerY(int cell) {
        return getPaddingTop() + cellHeight() * (cell / 3 + 0.5f);
    }

    /**
     * The cell whose inner circle holds the point, else -1, so a diagonal drag can pass between
     * two cells without taking them.
     */
    private int cellAt(float x, float y) {
        // The int cast truncates toward zero, so a point just left of or above the content gives
        // column or row 0; the circle test below then rejects it as too far from that center.
        int col = (int) ((x - getPaddingLeft()) / cellWidth());
        int row = (int) ((y - getPaddingTop()) / cellHeight());
        if (col < 0 || col > 2 || row < 0 || row > 2) {
            return -1;
        }
        int cell = row * 3 + col;
        float dx = x - centerX(cell);
        float dy = y - centerY(cell);
        // The hit circle's diameter is 70% of the smaller cell side, so the corners of each cell
        // take nothing.
        float hitRadius = Math.min(cellWidth(), cellHeight()) * 0.35f;
        return dx * dx + dy * dy <= hitRadius * hitRadius ? cell : -1;
    }

    private void detectCell(float x, float y) {
        int cell = cellAt(x, y);
        // Points outside every hit circle and cells already taken are ignored, so dragging back
        // over a cell adds nothing.
        if (cell == -1 || selected[cell]) {
            return;
        }
        if (pattern.length() > 0) {
            // A cell jumped over on a straight line (e.g. from 1 to 3) is taken as well.
            int last = pattern.charAt(pattern.length() - 1) - '1';
            // The midpoint of two cells is a cell only when both the row sum and the column sum
            // are even. Example: from cell 0 (row 0, col 0) to cell 8 (row 2, col 2), rows = 2 and
            // cols = 2, giving cell 4, so '5' goes in before '9'; from 0 to 5 the row sum 1 is odd
            // and nothing is added.
            int rows = last / 3 + cell / 3;
            int cols = last % 3 + cell % 3;
            if (rows % 2 == 0 && cols % 2 == 0 && !selected[rows / 2 * 3 + cols / 2]) {
                selectCell(rows / 2 * 3 + cols / 2);
            }
        }
        selectCell(cell);
    }

    private void selectCell(int cell) {
        selected[cell] = true;
        pattern.append((char) ('1' + cell));
        // Fires once per stroke, on its first cell, since clearPattern on finger down empties the
        // builder.
        if (pattern.length() == 1 && patternListener != null) {
            patternListener.onPatternStart();
        }
        if (tactileFeedbackEnabled) {
            // The flags make the view's own tactile setting alone decide, ignoring the system and
            // view haptic settings.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new stroke always starts from an empty pattern, even if the last one was left
                // on screen.
                clearPattern();
                inProgress = true;
                // Keeps a pager or scroll parent from taking a sideways stroke.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                detectCell(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Batched points between frames are checked too, so a fast drag does not skip a
                // cell it passed through.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    detectCell(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                detectCell(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // The pattern is not cleared here; it stays visible until the caller clears it or
                // calls resetInput.
                inProgress = false;
                if (pattern.length() > 0 && validatePasswordListener != null) {
                    validatePasswordListener.onValidatePassword(pattern.toString());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                inProgress = false;
                clearPattern();
                break;
        }
        touchX = event.getX();
        touchY = event.getY();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // radius is half the smaller cell side; dots are 0.12 of it, or 0.25 when shown as taken,
        // and lines are 0.1 of it wide.
        float radius = Math.min(cellWidth(), cellHeight()) / 2f;
        // In stealth mode the trail stays hidden; a wrong pattern is still shown.
        boolean showPath = !inStealthMode || displayMode == DisplayMode.Wrong;
        int pathColor = displayMode == DisplayMode.Wrong ? wrongColor : regularColor;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 9; i++) {
            boolean shown = showPath && selected[i];
            paint.setColor(shown ? pathColor : regularColor);
            canvas.drawCircle(centerX(i), centerY(i), radius * (shown ? 0.25f : 0.12f), paint);
        }
        if (!showPath || pattern.length() == 0) {
            return;
        }
        paint.setColor(pathColor);
        paint.setStrokeWidth(radius * 0.1f);
        for (int i = 1; i < pattern.length(); i++) {
            int from = pattern.charAt(i - 1) - '1';
            int to = pattern.charAt(i) - '1';
            canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), paint);
        }
        if (inProgress) {
            int last = pattern.charAt(pattern.length() - 1) - '1';
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
        }
    }
}
