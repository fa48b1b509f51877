/*
 * A numeric PIN keypad. It inflates password_keypad_layout, collects the key layouts under
 * touch_keypad and the indicator images under password_list, and reports the code to a
 * QuestionListener after every key press and after a delete that leaves the input empty. Each
 * pressed key is stored as the tag of the next indicator image. getPassword rebuilds the code by
 * reading, in indicator order, the digit label each tagged key shows at that moment, so a shuffled
 * keypad yields the digits the user saw. lastFilledIndex marks the last filled indicator, and -1
 * means empty.
 */
package com.brivanix.applock.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivanix.applock.R;

import app.lock.core.QuestionListener;
import app.lock.core.TactileLockView;

import java.util.ArrayList;
import java.util.Random;

public class LockNumberView extends LinearLayout implements View.OnClickListener, TactileLockView {
    private ImageView deleteButton;
    /**
     * The index of the last filled indicator. It is -1 when nothing is entered and at most 9,
     * because onClick stops filling there.
     */
    private int lastFilledIndex;
    private boolean keysEnabled;
    private boolean hapticEnabled;
    /**
     * The indicator images in layout order. Entry i gets the tag of the i-th key pressed.
     */
    private ArrayList<ImageView> indicators;
    /**
     * The key layouts in layout order. Position i shows digit (i + 1) % 10, so the keys read 1 to
     * 9 and then 0. Child 0 of each layout is the digit TextView and child 1 is the letters
     * TextView.
     */
    private ArrayList<LinearLayout> numberLayouts;
    /**
     * Must be set before the first key or delete press, because both click handlers call it
     * without checking for null.
     */
    private QuestionListener validatePasswordListener;

    private NumberListener numberListener;

    private int[] numberLabelResIds = new int[] {
            R.string.number_non ,
            R.string.number_abc,
            R.string.number_def,
            R.string.number_ghi,
            R.string.number_jkl,
            R.string.number_mno,
            R.string.number_pqrs,
            R.string.number_tuv,
            R.string.number_wxyz,
            R.string.number_non };

    /**
     * Called when a digit is pressed on an empty input, which includes the first digit after each
     * clear or delete back to empty.
     */
    public interface NumberListener {
        void onFirstDigit();
    }

    /**
     * All three constructors go through init. The ones without a style pass defStyle 0.
     */
    public LockNumberView(Context context) {
        super(context);

        init(null, 0);
    }

    public LockNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs, 0);
    }

    public LockNumberView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        ColorStateList colorStateList = null;

        Context context = getContext();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PasswordKeypadView, defStyle, 0);
        // pkvTextColor is read as the label colors; if it is absent the result is
        // null and the layout's own colors stay.
        colorStateList = typedArray.getColorStateList(R.styleable.PasswordKeypadView_pkvTextColor);
        // Recycled right after the read. The ColorStateList already taken from it stays usable.
        typedArray.recycle();

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.password_keypad_layout, this, true);

        ViewGroup passwordIndicatorGroup = (ViewGroup) findViewById(R.id.password_list);
        int indicatorCount = passwordIndicatorGroup.getChildCount();
        indicators = new ArrayList<>();

        // Only ImageView children become indicators. Other children of password_list are skipped,
        // and the rest keep their relative order.
        for (int i = 0; i < indicatorCount; i++) {
            View indicatorView = passwordIndicatorGroup.getChildAt(i);

            if (indicatorView instanceof ImageView) {
                indicators.add((ImageView) indicatorView);
            }
        }

        ViewGroup keypadGroup = (ViewGroup) findViewById(R.id.touch_keypad);
        int numberChildCount = keypadGroup.getChildCount();
        numberLayouts = new ArrayList<>(10);

        // Only LinearLayout children count as keys. The delete key is found separately by ID, so
        // an ImageView delete key is not in this list.
        for (int i = 0; i < numberChildCount; i++) {
            View childAt = keypadGroup.getChildAt(i);

            if (childAt instanceof LinearLayout) {
                numberLayouts.add((LinearLayout) childAt);
            }
        }

        keysEnabled = true;

        for (int i = 0; i < numberLayouts.size(); i++) {
            // For example, i = 0 gives "1", i = 8 gives "9", and i = 9 gives 10 % 10, which is
            // "0".
            String number = String.valueOf((i + 1) % 10);
            String LettersString = getLetters(number);

            LinearLayout numberView = numberLayouts.get(i);
            numberView.setOnClickListener(this);
            TextView numberTextView = (TextView) numberView.getChildAt(0);
            numberTextView.setText(number);
            TextView LettersStringTextView = (TextView) numberView.getChildAt(1);
            LettersStringTextView.setText(LettersString);
            if (colorStateList != null) {
                numberTextView.setTextColor(colorStateList);
                LettersStringTextView.setTextColor(colorStateList);
            }
        }

        // Looked up by ID anywhere under the keypad group, not by its position.
        deleteButton = (ImageView) keypadGroup.findViewById(R.id.touch_key_delete);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The indicator at lastFilledIndex is cleared before the index drops. With one
                // digit entered, index 0 is emptied and the index becomes -1.
                if (lastFilledIndex > -1) {
                    ImageView imageView = indicators.get(lastFilledIndex--);
                    imageView.setSelected(false);
                    imageView.setVisibility(GONE);
                    imageView.setTag(null);
                }

                // This also fires when delete is pressed on an input that is already empty. In
                // both cases the listener receives an empty string.
                if (lastFilledIndex == -1) {
                    validatePasswordListener.onValidatePassword(getPassword());
                }

                if (hapticEnabled) {
                    // The two ignore flags make the feedback play whenever hapticEnabled is set,
                    // whatever the system or view haptic settings are.
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                }
            }
        });

        lastFilledIndex = -1;
    }

    /**
     * Maps a one-digit string to its letters resource, as on a phone dial. "1", "0" and any other
     * input get number_non.
     */
    public String getLetters(String number){
        String LettersString = getResources().getString(R.string.number_non);
        switch (number) {
            case "1":
                LettersString = getResources().getString(R.string.number_non);
                break;
            case "2":
                LettersString = getResources().getString(R.string.number_abc);
                break;
            case "3":
                LettersString = getResources().getString(R.string.number_def);
                break;
            case "4":
                LettersString = getResources().getString(R.string.number_ghi);
                break;
            case "5":
                LettersString = getResources().getString(R.string.number_jkl);
                break;
            case "6":
                LettersString = getResources().getString(R.string.number_mno);
                break;
            case "7":
                LettersString = getResources().getString(R.string.number_pqrs);
                break;
            case "8":
                LettersString = getResources().getString(R.string.number_tuv);
                break;
            case "9":
                LettersString = getResources().getString(R.string.number_wxyz);
                break;
            case "0":
                LettersString = getResources().getString(R.string.number_non);
                break;
        }
        return LettersString;
    }

    @Override
    public void setOnValidatePasswordListener(QuestionListener listener) {
        this.validatePasswordListener = listener;
    }

    public QuestionListener getValidatePasswordListener() {
        return validatePasswordListener;
    }

    /**
     * Enables or disables each key layout. The delete button is not touched, so it stays
     * clickable.
     */
    public void setKeysEnabled(boolean enabled) {
        this.keysEnabled = enabled;
        for (LinearLayout layout : numberLayouts) {
            layout.setEnabled(enabled);
        }
    }

    @Override
    public void onClick(View v) {
        // Keys are ignored while the view is disabled, i.e. while the wrong-entry shake plays.
        if (v instanceof LinearLayout && isEnabled()) {
            // Up to ten digits fit, at indices 0 to 9, so the layout must provide at least ten
            // indicator images. Once the tenth is filled, each further press sends null to the
            // listener instead of a code.
            if (lastFilledIndex < 9) {
                ImageView imageView = indicators.get(++lastFilledIndex);
                imageView.setSelected(true);
                imageView.setVisibility(VISIBLE);
                // The tag is the key layout itself, so getPassword reads the digit that key shows
                // when the code is read, not the one it showed when pressed.
                imageView.setTag(v);

                // An index of 0 right after the increment means this digit went into an empty
                // input.
                if (lastFilledIndex == 0) {
                    if (numberListener != null) {
                        numberListener.onFirstDigit();
                    }
                }

                // Called with the partial code after every digit, for example "1" and then "12".
                // The listener decides when the code is complete.
                validatePasswordListener.onValidatePassword(getPassword());
            } else if (lastFilledIndex == 9) {
                validatePasswordListener.onValidatePassword(null);
            }

            if (hapticEnabled) {
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
            }
        }
    }

    public String getPassword() {
        StringBuilder builder = new StringBuilder();

        // Untagged indicators are skipped, so an empty input gives an empty string.
        for (ImageView imageView : indicators) {
            LinearLayout numberButton = (LinearLayout) imageView.getTag();

            if (numberButton != null) {
                TextView numberTextView = (TextView) numberButton.getChildAt(0);
                builder.append(numberTextView.getText());
            }
        }

        return builder.toString();
    }

    @Override
    public void clear() {
        // Resets every indicator, not only the filled ones, and then marks the input as empty.
        for (ImageView imageView : indicators) {
            imageView.setSelected(false);
            imageView.setVisibility(GONE);
            imageView.setTag(null);
        }

        lastFilledIndex = -1;
    }

    @Override
    public void resetInput() {
        // The view is disabled while the shake plays, so onClick takes no key. The entered digits
        // stay until the animation ends and clear() runs.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
               LockNumberView.this.setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is enabled again before clear runs, so the next key press starts a new,
                // empty code.
                LockNumberView.this.setEnabled(true);
                clear();
            }
        });
        startAnimation(animation);
    }

    @Override
    public void setTactileFeedbackEnabled(boolean enabled) {
        hapticEnabled = enabled;
    }

    // Shuffles the key labels when enabled, restores the default order otherwise.
    @Override
    public void setAutoValidate(boolean enabled) {
        if (enabled) {
            Random random = new Random();
            // Six swaps in all. Each of keys 0 to 5 trades both its labels with a key picked from
            // all ten positions, possibly itself, so some keys can keep their label. nextInt(10)
            // needs at least ten key layouts.
            for (int i = 0; i < 6; i++) {
                LinearLayout numberButton = numberLayouts.get(i);
                TextView numberTextView = (TextView) numberButton.getChildAt(0);
                CharSequence numberSequence = numberTextView.getText();
                TextView LettersStringTextView = (TextView) numberButton.getChildAt(1);
                CharSequence LettersStringSequence = LettersStringTextView.getText();

                int position = random.nextInt(10);

                LinearLayout numberButton2 = numberLayouts.get(position);
                TextView numberTextView2 = (TextView) numberButton2.getChildAt(0);
                CharSequence numberSequence2 = numberTextView2.getText();
                TextView LettersStringTextView2 = (TextView) numberButton2.getChildAt(1);
                CharSequence LettersStringSequence2 = LettersStringTextView2.getText();

                numberTextView.setText(numberSequence2) ;
                numberTextView2.setText(numberSequence) ;

                LettersStringTextView.setText(LettersStringSequence2) ;
                LettersStringTextView2.setText(LettersStringSequence) ;
            }
        } else {

            // Rewrites every label from the position formula, which undoes any earlier shuffle.
            for (int i = 0; i < numberLayouts.size(); i++) {
                String number = String.valueOf((i + 1) % 10);
                String LettersString = getLetters(number);
                LinearLayout numberView = numberLayouts.get(i);
                TextView numberTextView = (TextView) numberView.getChildAt(0);
                numberTextView.setText(number);
                TextView LettersStringTextView = (TextView) numberView.getChildAt(1);
                LettersStringTextView.setText(LettersString);
            }
        }

        // postInvalidate schedules a redraw and may be called from a thread other than the UI
        // thread.
        postInvalidate();
    }

    public void setOnNumberListener(NumberListener listener) {
        this.numberListener = listener;
    }

    public void setPasswordIndicatorBackgroundResource(int id) {
        // If no indicator images were found, the list is empty and this call does nothing.
        if (indicators != null && !indicators.isEmpty()) {
            for (ImageView imageView : indicators) {
                imageView.setBackgroundResource(id);
            }
        }
    }

    public void setPasswordNumberBackgroundResource(int id) {
        if (numberLayouts != null && !numberLayouts.isEmpty()) {
            for (LinearLayout layout : numberLayouts) {
                layout.setBackgroundResource(id);
            }
        }
    }

    /**
     * Replaces any pkvTextColor from XML on both the digit and letters text of every key.
     */
    public void setPasswordNumberTextColor(int color) {
        if (numberLayouts != null && !numberLayouts.isEmpty()) {
            for (LinearLayout layout : numberLayouts) {
                TextView numberTextView = (TextView) layout.getChildAt(0);
                numberTextView.setTextColor(color);
                TextView LettersStringTextView = (TextView) layout.getChildAt(1);
                LettersStringTextView.setTextColor(color);
            }
        }
    }

    public void setPasswordNumberTextColor(ColorStateList colorStateList) {
        if (numberLayouts != null && !numberLayouts.isEmpty()) {
            for (LinearLayout layout : numberLayouts) {
                TextView numberTextView = (TextView) layout.getChildAt(0);
                numberTextView.setTextColor(colorStateList);
                TextView LettersStringTextView = (TextView) layout.getChildAt(1);
                LettersStringTextView.setTextColor(colorStateList);
            }
        }
    }

    public void setDeleteDrable(int id) {
        if (deleteButton != null) {
            deleteButton.setImageResource(id);
        }
    }

    public void setDeleteTintColor(int color) {
        if (deleteButton != null) {
            // SRC_IN paints the color only over the icon's opaque pixels, so the icon keeps its
            // shape.
            deleteButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
