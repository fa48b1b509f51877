package com.brivanix.applock.view;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivanix.applock.R;

import app.lock.core.QuestionListener;
import app.lock.core.TactileLockView;

import java.util.ArrayList;
import java.util.Random;

public class ThemePasswordKeypadView extends LinearLayout implements View.OnClickListener, TactileLockView {
	
	private ArrayList<ImageButton> keyButtons;

	private ArrayList<ImageView> passwordDots;
	private ArrayList<StateListDrawable> keyDrawables;


	private int passwordIndex;
	private boolean keypadReady;
	private boolean hapticEnabled;
	private QuestionListener validatePasswordListener;

	public ThemePasswordKeypadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(attrs, 0);
	}

	public ThemePasswordKeypadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(attrs, defStyle);
	}

	private void initViews(AttributeSet attrs, int defStyle) {
		inflate(getContext(), R.layout.theme_number_keypad_layout, this);

		ViewGroup touchkey = (ViewGroup) findViewById(R.id.touch_keypad);
		int touchCount = touchkey.getChildCount();
		keyButtons = new ArrayList<ImageButton>();
		for (int i = 0; i < touchCount; i++) {
			View v = touchkey.getChildAt(i);
			if (v instanceof ImageView) {
				if(v.getId() != R.id.touch_key_delete){
					keyButtons.add((ImageButton) v);
				}
			}
		}
		keypadReady = true;

		// Each tag is the string form of the button's position among the non-delete keys, and
		// keyDrawables keeps each button's own background at that position.
		keyDrawables = new ArrayList<StateListDrawable>();
		for (int i = 0; i < keyButtons.size(); i++) {
			String key = String.valueOf(i);
			ImageButton keypad = keyButtons.get(i);
			keypad.setTag(key);
			keypad.setOnClickListener(this);
			keyDrawables.add((StateListDrawable) keypad.getBackground());
		}

		ViewGroup passwordList = (ViewGroup) findViewById(R.id.password_list);
		int count = passwordList.getChildCount();
		passwordDots = new ArrayList<ImageView>();
		for (int i = 0; i < count; i++) {
			View v = passwordList.getChildAt(i);
			if (v instanceof ImageView) {
				v.setSelected(true);
				passwordDots.add((ImageView) v);
			}
		}
		//delete button
		final View deleteButton = touchkey.findViewById(R.id.touch_key_delete);
		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Hides the dot at the current index, then moves the index back. The listener is
				// not told of the deletion.
				if(passwordIndex > -1){
					ImageView child = passwordDots.get(passwordIndex --);
					child.setVisibility(View.GONE);
					child.setTag(null);
					v.setSelected(true);
					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							v.setSelected(false);
						}
					}, 100);
				}
				if (hapticEnabled) {
					// These flags skip the view and system settings, so only hapticEnabled decides
					// whether feedback plays.
					performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				}
			}
		});

		passwordIndex = -1;
	}

	@Override
	public void setOnValidatePasswordListener(QuestionListener listener) {
		validatePasswordListener = listener;
	}

	public QuestionListener getValidatePasswordListener() {
		return validatePasswordListener;
	}


	@Override
	public void onClick(final View v) {
		// passwordIndex is the last filled dot, or -1 when empty. Keys are accepted up to index 9,
		// so at most ten digits are entered and at least ten dots are needed. No key is taken while
		// the view is disabled for the wrong-entry shake.
		if (!isEnabled()) {
			return;
		}
		if(passwordIndex < 9){
			v.setSelected(true);
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					v.setSelected(false);
				}
			}, 100);

			// The dot keeps the pressed button, not the digit, so getPassword reads the button's
			// current tag and the digit stays correct after a shuffle.
			ImageView child = passwordDots.get(++passwordIndex);
			child.setTag(v);
			child.setSelected(true);
			child.setVisibility(View.VISIBLE);
			// Every key press reports the whole entry so far, so the listener must be set before
			// the first press.
			validatePasswordListener.onValidatePassword(getPassword());
			if (hapticEnabled) {
				performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			}
		}else if(passwordIndex == 9){
			validatePasswordListener.onValidatePassword(null);
		}
	}


	// Key tags hold the button index; index i stands for digit (i + 1) % 10
	private String getPassword() {
		final StringBuilder password = new StringBuilder();
		for(int i = 0; i< passwordDots.size(); i++){
			ImageView view = passwordDots.get(i);
			ImageButton keyView = (ImageButton) view.getTag();
			if (keyView != null && keyView.getTag() != null) {
				int value = Integer.parseInt((String) keyView.getTag());
				value = (value + 1)%10;
				password.append(String.valueOf(value));
			}
		}
		return password.toString();
	}

	@Override
	public void clear() {
		for (ImageView v : passwordDots) {
			v.setVisibility(View.GONE);
			v.setSelected(true);
			v.setTag(null);
		}
		passwordIndex = -1;
	}

	@Override
	public void resetInput() {
		final Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
		shake.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// The view is disabled for the shake, so onClick takes no key. The dots are
				// cleared only when it ends, so the wrong entry stays visible meanwhile.
				setEnabled(false);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setEnabled(true);
				clear();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		startAnimation(shake);
	}

	@Override
	public void setTactileFeedbackEnabled(boolean enabled) {
		this.hapticEnabled = enabled;
	}

	@Override
	public void setAutoValidate(boolean autoValidate) {
		
		if(autoValidate){
			// Shuffle the keys by swapping six random pairs
			final Random random = new Random();
			for(int i = 0; i < 6; i++){
				ImageButton ib0 = keyButtons.get(i);
				String index0 = (String)ib0.getTag();
				// randomIndex ranges over 0..9, so at least ten key buttons are needed. When it equals
				// i, that swap changes nothing.
				int randomIndex = random.nextInt(10);
				
				ImageButton ib1 = keyButtons.get(randomIndex);
				String index1 = (String)ib1.getTag();
				
				// The tag and background move together, so each button shows the digit its tag
				// yields.
				ib0.setTag(index1);
				ib0.setBackgroundDrawable(keyDrawables.get(Integer.parseInt(index1)));
				
				ib1.setTag(index0);
				ib1.setBackgroundDrawable(keyDrawables.get(Integer.parseInt(index0)));
			}
		}else{
			// Restores button i to tag i and its own background.
			for (int i = 0; i < keyButtons.size(); i++) {
				String key = String.valueOf(i);
				ImageButton keypad = keyButtons.get(i);
				keypad.setTag(key);
				keypad.setBackgroundDrawable(keyDrawables.get(i));
			}
			
		}
		postInvalidate();
	}
}
