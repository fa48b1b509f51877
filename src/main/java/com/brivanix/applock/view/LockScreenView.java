/*
 * Shows a full-screen unlock overlay for a locked package and checks a numeric code or a pattern
 * against the passwords stored in AppSettings. A correct entry plays a zoom-and-fade animation,
 * hides the view and broadcasts the package name in-process. A menu switches the keypad type or
 * opens a security-question panel that leads to the change-password screen. When intruder selfies
 * are enabled and the package has no unread intruder record, the front camera previews into a
 * SurfaceView while the view is shown; the third wrong entry takes a picture and saves a snapshot
 * plus a database record. Receivers track setting changes and home/recents presses, and visibility
 * GONE releases the camera, listeners and counters.
 */
package com.brivanix.applock.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.activity.ChangePasswordActivity;
import com.brivanix.applock.activity.unlock.FindIntrudersActivity;
import com.brivanix.applock.entity.IntruderEntity;
import com.brivanix.applock.service.LockScreenService;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.gson.JsonSyntaxException;
import com.litesuits.common.assist.Check;

import app.lock.core.TactileLockView;
import app.lock.core.LockInputView;
import app.lock.core.StealthLockView;
import app.lock.core.QuestionListener;
import app.lock.core.AppUtils;
import app.lock.core.BitmapUtils;
import app.lock.core.FirebaseTracker;
import app.lock.core.IntruderDatabase;
import app.lock.core.LockScreenLauncher;
import app.lock.core.AppSettings;
import app.lock.core.ThemeStorage;
import app.lock.core.MiuiDetector;
import app.lock.core.AnalyticsHub;
import app.lock.core.AppTaskInfo;
import app.lock.core.AppStateListener;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as the SurfaceHolder callback for the selfie preview, and as the listener that keypads call
 * with entered input through onValidatePassword.
 */
public class LockScreenView extends RelativeLayout implements SurfaceHolder.Callback, QuestionListener {
    /**
     * Extra key set to true on the change-password intent so that screen can tell it was opened
     * from the lock screen.
     */
    public static String EXTRA_FROM_LOCK_SCREEN = "from_lock_screen";

    private View keypadView;
    private ImageView backgroundView;
    private ImageView appIconView;

    private TextView mTvLockApp;
    private TextView mTvTime;
    private ImageView mIvIntruder;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private Thread captureThread;
    private LinearLayout intruderLayout;
    private int screenWidth;
    private int screenHeight;
    private LinearLayout menuLayout;
    private LinearLayout container;
    private Context context;

    private boolean keypadReady = false;
    /**
     * Unread intruder record for the current package, either looked up in loadIntruderAndCamera or
     * set after a capture is saved. While non-null the camera is not opened, and after a
     * successful unlock the intruder screen is opened.
     */
    private IntruderEntity intruderEntity;
    private SettingChangeReceiver settingReceiver;
    /**
     * Decoded and rotated selfie shown in mIvIntruder; the previous one is recycled before it is
     * replaced, and both bitmaps are recycled on detach.
     */
    private Bitmap intruderPhoto = null;
    private Bitmap backgroundBitmap;
    private Bitmap screenshot = null;
    private String mPackageName;
    private String packageTitle;
    private String appTitle = null;
    /**
     * Wrong entries since the last reset. It is reset on attach, on detach and on GONE, and a
     * capture fires only when it reaches exactly 3, so a fourth or later wrong entry takes no new
     * photo.
     */
    private int failedAttempts = 0;
    /**
     * Single thread, so camera loading and snapshot saving run off the main thread one after
     * another, never at the same time.
     */
    private ExecutorService worker = Executors.newFixedThreadPool(1);

    AnimationSet animationSet = null;
    LayoutAnimationController layoutAnimation = null;
    /**
     * Set to true once a correct entry starts the unlock animation; this class never sets it back.
     */
    public boolean isUnlocking = false;
    /**
     * Non-null exactly while the receiver is registered, which lets register and unregister be
     * called repeatedly.
     */
    private HomeWatcherReceiver homeWatcher = null;

    /**
     * init inflates the layout and builds the keypad, then bindViews looks up the intruder views
     * and hooks the surface callback; both must be done before the view becomes visible, because
     * onVisibilityChanged uses intruderLayout.
     */
    public LockScreenView(Context context) {
        super(context);
        init();
        bindViews();
    }

    private void init() {
        context = getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lock_screen_layout, this);

        container = (LinearLayout) findViewById(R.id.container);
        backgroundView = (ImageView) findViewById(R.id.background);
        DisplayMetrics metrics = new DisplayMetrics();
        // Screen size is read here, before applyKeypad, because setKeypad sizes the background
        // image from it, and container and backgroundView are also looked up first for the same
        // reason.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        applyKeypad(context);
        menuLayout = (LinearLayout) findViewById(R.id.menu);
        menuLayout.setVisibility(View.GONE);
        String answer = AppSettings.getAnswer(context);
        int question = AppSettings.getQuestion(context);
        String gesturePass = AppSettings.getGesturePassword(context);
        String numberPass = AppSettings.getNumberPassword(context);
        // Because && binds tighter than ||, the More button shows when a question and its answer
        // are both set, or when both a numeric and a gesture password exist, so at least one menu
        // entry can be used.
        if (!Check.isEmpty(answer) && question != -1
                || !Check.isEmpty(numberPass) && !Check.isEmpty(gesturePass)) {
            findViewById(R.id.more).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.more).setVisibility(View.GONE);
        }
        // Settings are read again on every click because they may have changed since construction;
        // each menu entry is shown only when the data it needs exists.
        findViewById(R.id.more).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String answer = AppSettings.getAnswer(context);
                int question = AppSettings.getQuestion(context);
                String gesturePass = AppSettings.getGesturePassword(context);
                String numberPass = AppSettings.getNumberPassword(context);
                if (menuLayout.isShown()) {
                    hideMenu(menuLayout);
                } else {
                    showMenu(menuLayout);
                }
                if (Check.isEmpty(answer) || question == -1) {
                    findViewById(R.id.forget_password).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.forget_password).setVisibility(View.VISIBLE);
                }
                if (Check.isEmpty(numberPass) || Check.isEmpty(gesturePass)) {
                    findViewById(R.id.change_keypad).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.change_keypad).setVisibility(View.VISIBLE);
                }
                // The label names the keypad the user would switch to: with the pattern view
                // active it offers the numeric one, and otherwise the pattern.
                if (container.getChildAt(0) instanceof StealthLockView) {
                    ((TextView) findViewById(R.id.change_keypad)).setText(R.string.numeric_keypad);
                } else {
                    ((TextView) findViewById(R.id.change_keypad)).setText(R.string.gesture_keypad);
                }
                FirebaseTracker.getInstance(FacebookSdk.getApplicationContext()).logActionEvent("解锁", "更多");
            }
        });

        // Opens the answer panel and hides the menu at once, without the scale animation.
        findViewById(R.id.forget_password).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSecurityPanel();
                findViewById(R.id.menu).setVisibility(View.GONE);
                FirebaseTracker.getInstance(FacebookSdk.getApplicationContext()).logActionEvent("解锁", "忘记密码");
            }
        });

        // Flips the stored type between 0 and 1; setKeypad also saves the new type, so the next
        // showing starts with it. The menu is set INVISIBLE, which isShown treats like GONE, so
        // the next More click opens it again.
        findViewById(R.id.change_keypad).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String theme = AppSettings.getApplyThemeId(context);
                int oldKeypadStyle = AppSettings.getDefaultKeypadType(context);
                int keypadType = oldKeypadStyle == 0 ? 1 : 0;
                setKeypad(context ,container, theme, keypadType);

                FirebaseTracker.getInstance(getContext()).logActionLabelEvent("解锁页面切换模式按钮", "点击", "切换锁定模式");
                findViewById(R.id.menu).setVisibility(View.INVISIBLE);
                FirebaseTracker.getInstance(FacebookSdk.getApplicationContext()).logActionEvent("解锁", "换键盘");
            }
        });

        findViewById(R.id.tv_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSecurityPanel();
            }
        });

        // The typed answer is trimmed before it is compared; the stored answer is compared as it
        // is.
        findViewById(R.id.tv_submit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String answer = ((EditText) findViewById(R.id.et_answer)).getText().toString().trim();
                checkAnswer(answer);
            }
        });

        // Tapping anywhere on the overlay that does not consume the touch closes an open menu.
        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (menuLayout.isShown()) {
                    hideMenu(menuLayout);
                }
            }
        });

        // The panel starts hidden and the question text is filled in, so the first "forgot
        // password" tap shows the current question.
        hideSecurityPanel();
        loadSecurityQuestion();
    }

    /**
     * 应用键盘
     */
    public void applyKeypad(Context context) {
        // Rebuilds the keypad from the stored type and theme id. It runs at construction, each
        // time the view becomes VISIBLE and on theme broadcasts, so every showing starts with an
        // empty keypad that has the current settings.
        int keypadStyle = AppSettings.getDefaultKeypadType(context);
        String theme = AppSettings.getApplyThemeId(context);
        setKeypad(context, container, theme, keypadStyle);
    }

    /**
     * Clears the old keypad, then uses the theme drawable as background when a theme is set and it
     * loads, and otherwise falls back to updateBackground. Any type other than 1 gives the numeric
     * keypad, and the chosen type is written back to AppSettings.
     */
    private void setKeypad(Context context, LinearLayout container, String theme, int keypadType) {
        container.removeAllViews();
        if (!Check.isEmpty(theme)) {
            boolean success = loadBackgroundImage(theme);
            if (!success) {
                updateBackground();
            }
        } else {
            updateBackground();
        }
        // 1 is the pattern keypad, 0 the numeric one
        if (keypadType == 1) {
            keypadView = createPatternView(context);
            AppSettings.setDefaultKeypadType(context, 1);
            // Configuring wires this view as the validation listener, so onValidatePassword
            // receives the new keypad's input.
            configurePatternView(context, (StealthLockView) keypadView);
        } else {
            keypadView = createNumberView(container, context);
            AppSettings.setDefaultKeypadType(context, 0);
            configureNumericKeypad(context, (TactileLockView) keypadView);
        }
        container.addView(keypadView);
        updateKeypadLabel();
    }

    /**
     * Sets the switch button's text to the keypad type that is not shown now, and returns the
     * button.
     */
    private TextView updateKeypadLabel() {
        TextView keypadSwitchButton = (TextView) findViewById(R.id.change_keypad);
        if (keypadView instanceof StealthLockView) {
            keypadSwitchButton.setText(R.string.numeric_keypad);
        } else {
            keypadSwitchButton.setText(R.string.gesture_keypad);
        }
        return keypadSwitchButton;
    }

    /**
     * Styles the numeric keypad with white digits and delete icon, and clears the container
     * padding used by the other layout.
     */
    private View createNumberView(LinearLayout container, Context context) {
        LockNumberView numberView = new LockNumberView(context);
        numberView.setPasswordIndicatorBackgroundResource(R.drawable.number_password_indicator);
        numberView.setPasswordNumberBackgroundResource(R.drawable.number_password_number);
        numberView.setPasswordNumberTextColor(getContext().getResources().getColor(R.color.white));
        numberView.setDeleteTintColor(getContext().getResources().getColor(R.color.white));
        container.setPadding(0, 0, 0, 0);
        keypadReady = false;
        return numberView;
    }

    private View createPatternView(Context context) {
        MaterialLockView patternView = new MaterialLockView(context);
        keypadReady = false;
        return patternView;
    }

    /**
     * Vibration defaults to off. auto-validate is switched on only when random_keyboard is true;
     * when it is false nothing is called, so the view's own default is kept.
     */
    private LockInputView configureNumericKeypad(Context context, TactileLockView numberView) {
        numberView.setOnValidatePasswordListener(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        numberView.setTactileFeedbackEnabled(prefs.getBoolean("vibration_feedback", false));
        boolean useRandomKeypad = prefs.getBoolean("random_keyboard", false);
        if (useRandomKeypad) {
            numberView.setAutoValidate(useRandomKeypad);
        }
        return numberView;
    }

    /**
     * pattern_visible defaults to true, so stealth mode (no drawn trail) is off unless the user
     * hid the pattern.
     */
    private StealthLockView configurePatternView(Context context, StealthLockView patternView) {
        patternView.setOnValidatePasswordListener(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean patternVisible = prefs.getBoolean("pattern_visible", true);
        patternView.setInStealthMode(!patternVisible);
        patternView.setTactileFeedbackEnabled(prefs.getBoolean("vibration_feedback", false));
        return patternView;
    }


    /**
     * 加载背景图片
     */
    private boolean loadBackgroundImage(String theme) {
        // Returns false for an empty theme id, a null drawable, or a JSON or argument error while
        // loading, and the caller then uses the default background. On success the image fills the
        // screen, cropped from the centre.
        if (Check.isEmpty(theme)) {
            return false;
        }

        try {
            Drawable drawable = ThemeStorage.loadThemeDrawable(theme);
            if (drawable == null) {
                return false;
            }
            // Assumes the background view's parent in the layout is a FrameLayout; this cast is
            // not inside the caught exception types.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) backgroundView.getLayoutParams();
            layoutParams.width = screenWidth;
            layoutParams.height = screenHeight;
            backgroundView.setLayoutParams(layoutParams);
            backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            backgroundView.setImageDrawable(drawable);
            return true;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 更新背景
     */
    private void updateBackground() {
        // Without a bitmap the bundled background fills the screen. With one the view is made 1.8
        // times the screen and cropped from the centre, e.g. a 1080x1920 screen gives a 1944x3456
        // image view.
        if (backgroundBitmap == null) {
            backgroundView.setImageResource(R.drawable.background);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) backgroundView.getLayoutParams();
            layoutParams.width = screenWidth;
            layoutParams.height = screenHeight;
            backgroundView.setLayoutParams(layoutParams);
            backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) backgroundView.getLayoutParams();
            layoutParams.width = (int) (screenWidth * 1.8);
            layoutParams.height = (int) (screenHeight * 1.8);
            backgroundView.setLayoutParams(layoutParams);
            backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            backgroundView.setImageBitmap(backgroundBitmap);
        }
    }

    /**
     * Empty input shows the no-answer tip and a mismatch shows the error tip, both in the same
     * TextView. A match opens the change-password screen with the current keypad type (0 numeric,
     * 1 pattern); NEW_TASK is needed because the view's context is not assumed to be an Activity.
     */
    private void checkAnswer(final String answer) {

        if (Check.isEmpty(answer)) {
            try {
                TextView noAnswer = (TextView) findViewById(R.id.tv_answer_tip);
                if (noAnswer != null) {
                    noAnswer.setText(R.string.no_answer);
                    noAnswer.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!answer.equals(AppSettings.getAnswer(getContext()))) {
            try {
                TextView answerError = (TextView) findViewById(R.id.tv_answer_tip);
                if (answerError != null) {
                    answerError.setText(R.string.answer_error);
                    answerError.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent(getContext(), ChangePasswordActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("default_keypad_type", keypadView instanceof TactileLockView ? 0 : 1);
            intent.putExtra(EXTRA_FROM_LOCK_SCREEN, true);
            getContext().startActivity(intent);
        }
    }

    /**
     * The touch listener returns true, so touches on the panel are consumed and do not reach the
     * overlay's click handler that closes the menu. The answer field is cleared so an earlier
     * entry does not show again.
     */
    private void showSecurityPanel() {
        View security = findViewById(R.id.rl_security_setting);
        security.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        security.setVisibility(View.VISIBLE);
        ((EditText) findViewById(R.id.et_answer)).setText("");
    }

    /**
     * Returning false lets touches pass through again while the panel is hidden; the tip text is
     * cleared for the next attempt.
     */
    private void hideSecurityPanel() {
        View security = findViewById(R.id.rl_security_setting);

        security.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        security.setVisibility(View.GONE);

        TextView answer = (TextView) findViewById(R.id.tv_answer_tip);
        if (null != answer) {
            answer.setText("");
        }
    }

    /**
     * Shrinks the menu to zero scale over 200 ms and sets it GONE only when the animation ends, so
     * it stays visible while shrinking.
     */
    public void hideMenu(final LinearLayout layout) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(layout,
                PropertyValuesHolder.ofFloat("scaleY", 1f, 0f),
                PropertyValuesHolder.ofFloat("scaleX", 1f, 0f));

        animator.setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                layout.setVisibility(GONE);
            }
        });
        animator.start();
    }

    /**
     * Sets the menu VISIBLE as the animation starts and grows it from zero scale, which also
     * undoes the zero scale left by hideMenu.
     */
    public void showMenu(final LinearLayout layout) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(layout,
                PropertyValuesHolder.ofFloat("scaleY", 0f, 1f),
                PropertyValuesHolder.ofFloat("scaleX", 0f, 1f));

        animator.setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                layout.setVisibility(VISIBLE);
            }
        });
        animator.start();
    }

    /**
     * The stored question index picks an entry of R.array.question; -1 means no question, and then
     * the earlier text stays.
     */
    private void loadSecurityQuestion() {
        TextView questionView = (TextView) findViewById(R.id.tv_question);
        if (AppSettings.getQuestion(getContext()) != -1) {
            questionView.setText(getResources().getStringArray(R.array.question)[AppSettings.getQuestion(getContext())]);
        }
        ((TextView) findViewById(R.id.tv_answer_tip)).setText("");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acts only on the release of Back, so one press hides the overlay and goes home once; the
        // event is still passed on to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            setVisibility(View.GONE);
            dismissOnBackPress(getContext());
            if (((LinearLayout)findViewById(R.id.container)).getChildAt(0) instanceof StealthLockView) {
            }
            FirebaseTracker.getInstance(FacebookSdk.getApplicationContext()).logActionEvent("解锁", "后退");
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Hides after a 100 ms delay. When layoutAnimation is null the alpha is reset to 1 before
     * hiding, so a half-faded view does not come back faded.
     */
    public void hideWithAnimation(View view) {
        if (layoutAnimation != null) {
            this.setLayoutAnimation(layoutAnimation);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    LockScreenView.this.startLayoutAnimation();
                }
            }, 100);
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    LockScreenView.this.setAlpha(1f);
                    setVisibility(View.GONE);
                }
            }, 100);
        }
        this.invalidate();
    }

    /**
     * Starts the home screen as a new task, so the locked app is sent to the background instead of
     * being shown, and then asks LockScreenLauncher to dismiss the lock screen.
     */
    private void dismissOnBackPress(Context context) {
        Intent startMain = new Intent();
        startMain.setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(startMain);
        LockScreenLauncher.dismissLockScreen(getContext());
    }

    private void registerHomeWatcher(Context context) {
        // Attach and every VISIBLE change call this; the null check keeps the receiver from being
        // registered twice.
        if (homeWatcher == null) {
            homeWatcher = new HomeWatcherReceiver(this);
            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.registerReceiver(homeWatcher, filter);
        }
    }

    private void unregisterHomeWatcher(Context context) {
        if (homeWatcher != null) {
            try {
                // Unregistering a receiver that is not registered throws, so the error is caught
                // and the field is cleared either way, and a later register works.
                context.unregisterReceiver(homeWatcher);
            } catch (Exception e) {
                e.printStackTrace();
            }
            homeWatcher = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers both receivers, clears the counter and prepares the camera on the main thread;
        // onVisibilityChanged does the same camera step on the worker.
        registerHomeWatcher(getContext());
        registerSettingsReceiver();
        failedAttempts = 0;
        loadIntruderAndCamera();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Undoes the work done on attach; the camera is released and both bitmaps are recycled so
        // the next attach starts clean.
        unregisterHomeWatcher(getContext());
        unregisterSettingsReceiver();
        super.onDetachedFromWindow();
        failedAttempts = 0;
        try {
            releaseCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
        recycleBitmaps();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Android also calls this when an ancestor changes visibility. VISIBLE turns on
        // LockScreenService.skipForeground until GONE, resets the panel, enables the drawing cache
        // that takeScreenshot reads, and loads the camera on the worker.
        if (visibility == View.VISIBLE) {
            LockScreenService.skipForeground = true;
            hideSecurityPanel();
            intruderLayout.setDrawingCacheEnabled(true);
            intruderLayout.buildDrawingCache();
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    loadIntruderAndCamera();
                }
            });

            ImageView appIcon = (ImageView) findViewById(R.id.icon);
            // With no package, or this app's own package, the launcher icon is used. Lookup errors
            // are logged and OutOfMemoryError is swallowed, which leaves the earlier icon in
            // place.
            if (mPackageName != null && !mPackageName.equals(getContext().getPackageName())) {
                PackageManager pm = getContext().getPackageManager();
                ApplicationInfo app = null;
                Drawable drawable = null;
                try {
                    app = pm.getApplicationInfo(mPackageName, 0);
                    drawable = app.loadIcon(pm);
                    appIcon.setImageDrawable(drawable);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                } catch (OutOfMemoryError e) {

                }
            } else {
                appIcon.setImageResource(R.mipmap.ic_launcher);
            }

            // Repeats the receiver registration in case the view is shown again without a new
            // attach; the null check makes it a no-op otherwise.
            registerHomeWatcher(getContext());
            applyKeypad(getContext());
            AnalyticsHub analysisHub = AnalyticsHub.getInstance(FacebookSdk.getApplicationContext());
            analysisHub.setAppStateListener(new AppStateListener(){
                @Override
                public void onAppStateChanged(AppTaskInfo appInfo, int state) {
                    super.onAppStateChanged(appInfo, state);
                    // close the lock screen for these task types when Google Play is installed
                    if ((state == 0 && (appInfo.getType() == 2
                            || appInfo.getType() == 3 || appInfo.getType() == 6)
                            || appInfo.getType() == 12)

                            && (appInfo.getType() == 12 || state == 0)) {

                        // The condition comes down to type 12 in any state, or type 2, 3 or 6 in
                        // state 0. E.g. type 3 with state 1 fails both parts and the lock stays;
                        // type 12 with state 5 passes.
                        if (AppUtils.isPackageInstalled(LockScreenView.this.getContext(), "com.android.vending")) {
                            LockScreenLauncher.dismissLockScreen(LockScreenView.this.getContext());
                        }
                    }
                }
                @Override
                public void onAppStateRepeated(AppTaskInfo appInfo, int state) {
                    super.onAppStateRepeated(appInfo, state);
                    // For repeated state events only type 12 dismisses the lock, again only when
                    // the package com.android.vending is installed.
                    if (appInfo.getType() == 12) {

                        if (AppUtils.isPackageInstalled(LockScreenView.this.getContext(), "com.android.vending")) {
                            LockScreenLauncher.dismissLockScreen(LockScreenView.this.getContext());
                        }
                    }
                }
            });
        } else if (visibility == View.GONE){
            // Only GONE cleans up: the state listener is removed so a hidden screen no longer
            // dismisses itself. The flag and counter are reset, images are cleared, the menu is
            // hidden and the camera is released. INVISIBLE changes none of this.
            AnalyticsHub.getInstance(FacebookSdk.getApplicationContext()).setAppStateListener(null);
            LockScreenService.skipForeground = false;
            failedAttempts = 0;
            clearIntruderViews();
            unregisterHomeWatcher(getContext());
            findViewById(R.id.menu).setVisibility(View.GONE);

            releaseCamera();
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    public void onValidatePassword(String input) {
        // The container's first child is the active keypad. The pattern check comes first, and any
        // other LockInputView is checked against the numeric password.
        View view = ((LinearLayout)findViewById(R.id.container)).getChildAt(0);
        LockInputView inputView = null;
        if (view instanceof LockInputView) {
            inputView = (LockInputView) view;
        }

        if (view instanceof StealthLockView) {
            if(input.equals(AppSettings.getGesturePassword(getContext()))) {
                playUnlockAnimation();
                // Saves the type that just unlocked, so the next showing uses the same keypad.
                AppSettings.setDefaultKeypadType(getContext(), 1);
                inputView.clear();
            } else {
                failedAttempts ++;
                // take an intruder photo on the third wrong attempt
                if (failedAttempts == 3) {
                    // Runs on its own thread; capturePhoto does nothing when no camera is open,
                    // e.g. when selfies are off or the package already has an unread record.
                    captureThread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            capturePhoto();
                        }
                    };
                    captureThread.start();
                }
                inputView.resetInput();
            }
        } else if (view instanceof LockInputView) {
            String number = AppSettings.getNumberPassword(getContext());
            if (number.equals(input)) {
                playUnlockAnimation();
                AppSettings.setDefaultKeypadType(getContext(), 0);
                inputView.clear();
            } else if (input != null && number.length() == input.length()) {
                // The counter is shared with the pattern branch and is not reset when the keypad
                // is switched, so two wrong patterns and one wrong code also reach 3.
                failedAttempts++;
                if (failedAttempts == 3) {
                    captureThread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            capturePhoto();
                        }
                    };
                    captureThread.start();
                }
                inputView.resetInput();
            }
        }
    }

    private void playUnlockAnimation() {
        isUnlocking = true;
        // Scales the children from 1x to 2x about their centre while fading them to 0.2 over 500
        // ms, applied as a layout animation to each child.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        ScaleAnimation sa = new ScaleAnimation(1, 2, 1, 2,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation aa = new AlphaAnimation(1, 0.2f);
        animationSet.addAnimation(sa);
        animationSet.addAnimation(aa);
        animationSet.setDuration(500);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the animation the view is hidden if still shown and its alpha restored. An
                // unread intruder record, whether found earlier or just saved by a capture, then
                // opens the intruder screen.
                if (isShown()) {
                    setVisibility(View.GONE);
                }
                LockScreenView.this.setAlpha(1f);
                if (intruderEntity != null && "unread".equals(intruderEntity.getReadFlag())) {
                    openFindIntruders();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        setLayoutAnimation(new LayoutAnimationController(animationSet));
        this.startLayoutAnimation();

        // Sent when the animation starts, not when it ends, with the package name;
        // LocalBroadcastManager delivers it only to receivers in this process.
        Intent intent = new Intent().setAction("com.mthink.applock.applicationpassedtest").putExtra("com.mthink.applock.extra.package.name", mPackageName);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * The package name set here is read by the icon lookup, the intruder lookup, the snapshot file
     * name and the unlock broadcast, so it should be set before the view is shown.
     */
    public void setPackageInfo(String packageName, String title) {
        mPackageName = packageName;
        packageTitle = title;
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        // Sets the orientation in the incoming configuration object to portrait before super sees
        // it, so anything reading that object sees portrait.
        configuration.orientation = Configuration.ORIENTATION_PORTRAIT;
        super.onConfigurationChanged(configuration);
    }

    /**
     * Uses the same visibility rule as at construction; the receiver calls it after theme, answer
     * or password changes.
     */
    private void updateMoreButton() {
        String answer = AppSettings.getAnswer(getContext());
        int question = AppSettings.getQuestion(getContext());
        String gesturePass = AppSettings.getGesturePassword(getContext());
        String numberPass = AppSettings.getNumberPassword(getContext());
        if (!Check.isEmpty(answer) && question != -1
                || !Check.isEmpty(numberPass) && !Check.isEmpty(gesturePass)) {
            findViewById(R.id.more).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.more).setVisibility(View.GONE);
        }
    }

    private void registerSettingsReceiver() {
        // The action names are the same as the preference keys. Registered on attach and removed
        // on detach, and the null check prevents a second registration.
        if (settingReceiver == null) {
            settingReceiver = new SettingChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("pattern_visible");
            filter.addAction("vibration_feedback");
            filter.addAction("random_keyboard");
            filter.addAction("theme");
            filter.addAction("setting_theme");
            filter.addAction("change_password");
            filter.addAction("answer");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(settingReceiver, filter);
        }
    }

    private void unregisterSettingsReceiver() {
        if (settingReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(settingReceiver);
            settingReceiver = null;
        }
    }

    private void bindViews() {
        intruderLayout = (LinearLayout) findViewById(R.id.ll_intruder);
        appIconView = (ImageView) findViewById(R.id.iv_lock_app);
        mTvLockApp = (TextView) findViewById(R.id.tv_lock_app);
        mTvTime = (TextView) findViewById(R.id.tv_time);
        surfaceView = (SurfaceView) findViewById(R.id.sv);
        mIvIntruder = (ImageView) findViewById(R.id.iv_intruder);
        surfaceHolder = surfaceView.getHolder();
        // The push-buffer type is what the camera preview needed on old API levels; newer Android
        // sets it on its own. The callback starts the preview once the surface exists.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(this);
    }

    /**
     * Drops references to the shown images and turns off the layout's drawing cache that VISIBLE
     * turned on.
     */
    private void clearIntruderViews() {
        mIvIntruder.setImageDrawable(null);
        appIconView.setImageDrawable(null);
        intruderLayout.setDrawingCacheEnabled(false);
    }

    private void openFindIntruders() {
        // The record travels as an extra, so IntruderEntity must be Serializable or Parcelable for
        // putExtra to accept it.
        Intent intent = new Intent(getContext(), FindIntrudersActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("entity", intruderEntity);
        getContext().startActivity(intent);
    }

    // Runs on attach (main thread) and on becoming visible (worker): synchronized, with the
    // release, so only one of them sees no camera and opens it.
    private synchronized void loadIntruderAndCamera() {
        // Reloads the unread record on every call. The camera opens only when selfies are enabled,
        // the package has no unread record and no camera is open yet. If the surface is not ready,
        // startPreview is called again from surfaceCreated.
        intruderEntity = IntruderDatabase.findUnreadIntruder(getContext(), mPackageName, "unread");
        if (AppSettings.isIntruderSelfie(getContext()) && intruderEntity == null && camera == null) {
            camera = getCamera();
            if (surfaceHolder != null) {
                startPreview(camera, surfaceHolder);
            }
        }
    }

    private void releaseCamera() {
        stopAndReleaseCamera();
    }

    /**
     * Does nothing unless a camera is open. Parameters that cannot be read also end the capture.
     */
    private void capturePhoto() {
        if (camera != null) {
            Camera.Parameters params = null;
            try {
                params = camera.getParameters();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (params == null) {
                return;
            }
            // Each supported size is stored with its height as key and width as value. The heights
            // are sorted and the one a quarter of the way up is chosen: with 8 sizes the index is
            // 2, the third smallest. With fewer than 4 sizes the index is 0 and the default size
            // is kept. Sizes with the same height keep the width seen last.
            if (!Check.isEmpty(params.getSupportedPictureSizes())) {
                int[] sizes = new int[params.getSupportedPictureSizes().size()];
                int[] widths = new int[sizes.length];
                int[] heights = new int[sizes.length];
                Map<Integer, Integer> map= new HashMap<Integer, Integer>();
                for (int i = 0; i < params.getSupportedPictureSizes().size(); i++) {
                    Camera.Size size = params.getSupportedPictureSizes().get(i);
                    widths[i] = size.height;
                    heights[i] = size.width;
                    sizes[i] = widths[i];
                    map.put(widths[i], heights[i]);
                }
                Arrays.sort(sizes);
                int index = sizes.length / 4;
                if (index > 0) {
                    params.setPictureSize(map.get(sizes[index]), sizes[index]);
                }
            }
            try {
                params.setPictureFormat(ImageFormat.JPEG);
                camera.setParameters(params);
                // Only the third callback (the JPEG data) is given; failures in setting parameters
                // or taking the picture are printed and leave no photo.
                camera.takePicture(null, null, pictureCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (intruderPhoto != null) {
                intruderPhoto.recycle();
            }
            // Rotates the decoded JPEG by -90 degrees to match the portrait display. The camera is
            // released at once, so each showing takes at most one photo; a new camera is opened
            // only on the next load.
            intruderPhoto = BitmapUtils.rotateBitmap(BitmapUtils.byteToBitmap(data), -90);
            releaseCamera();
            mIvIntruder.setImageBitmap(intruderPhoto);
            if (screenshot != null) {
                screenshot.recycle();
                screenshot = null;
            }
            // Fills in app icon, name and time so the layout captured next shows them beside the
            // photo.
            updateIntruderInfo();
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    // Snapshot of intruderLayout from its drawing cache, saved as PNG under the
                    // app's private files directory, in an intruder folder that is created when
                    // missing.
                    screenshot = takeScreenshot();

                    String path = getContext().getFilesDir() + "/intruder";
                    File dir = new File(path);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // File name is the package name, an underscore, the current time in
                    // milliseconds and .png, so repeated captures do not overwrite each other.
                    File intruderFile = new File(dir, "" + mPackageName + "_" + System.currentTimeMillis() + ".png");
                    // A record is stored only when saving succeeds; the absolute path serves as
                    // both id and path, the size is read after writing, and the unread flag makes
                    // the next unlock open the intruder screen.
                    if (BitmapUtils.saveBitmap(screenshot, intruderFile)) {
                        IntruderEntity entity = new IntruderEntity();
                        entity.setIntruderId(intruderFile.getAbsolutePath());
                        entity.setIntruderPackageName(mPackageName);
                        entity.setTitle(appTitle);
                        entity.setFilePath(intruderFile.getAbsolutePath());
                        entity.setFileSize(intruderFile.length());
                        entity.setAlbumName("intruder");
                        entity.setDateModify(System.currentTimeMillis());
                        entity.setDateTaken(System.currentTimeMillis());
                        entity.setReadFlag("unread");
                        IntruderDatabase.saveIntruder(getContext(), entity);
                        intruderEntity = entity;
                    }

                }
            });
        }
    };

    /**
     * No-op when either argument is null. The 90-degree display rotation matches the portrait
     * layout, and errors such as a surface that is not ready are printed and ignored.
     */
    public void startPreview(Camera camera, SurfaceHolder holder) {
        if (camera != null && holder != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.setDisplayOrientation(90);
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first front-facing camera that opens. Cameras whose info cannot be read, or that
     * throw on open (for example while in use), are skipped; without one it returns null and the
     * camera steps do nothing.
     */
    private Camera getCamera() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera cam = null;
        int cameraCount = Camera.getNumberOfCameras();
        for(int i = 0; i < cameraCount; i++) {
            try {
                Camera.getCameraInfo(i, cameraInfo);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    cam = Camera.open(i);
                    return cam;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return cam;
    }

    /**
     * Shares the instance lock with loadIntruderAndCamera, so opening and releasing cannot
     * interleave. Setting the field to null lets the next load open the camera again.
     */
    private synchronized void stopAndReleaseCamera() {
        try {
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void recycleBitmaps() {
        // Fields are set to null after recycling, so a later call or a new capture never recycles
        // the same bitmap twice.
        if (screenshot != null) {
            screenshot.recycle();
            screenshot = null;
        }
        if (intruderPhoto != null) {
            intruderPhoto.recycle();
            intruderPhoto = null;
        }
    }

    private Bitmap takeScreenshot() {
        // Rebuilds the drawing cache first so the snapshot includes the photo and text just set,
        // and returns the view's cache bitmap.
        intruderLayout.buildDrawingCache();
        Bitmap screenshot = intruderLayout.getDrawingCache();
        intruderLayout.postInvalidate();
        return screenshot;
    }

    private void updateIntruderInfo() {
        // Falls back to a generic icon when the package icon cannot be loaded; the label is placed
        // into an HTML-formatted message, and the time is the capture time.
        Drawable appIcon = AppUtils.getAppIcon(getContext(), mPackageName);
        if (appIcon != null) {
            appIconView.setImageDrawable(appIcon);
        } else {
            appIconView.setImageResource(R.drawable.ic_android);
        }

        appTitle = AppUtils.getAppLabel(getContext(), mPackageName);
        mTvLockApp.setText(Html.fromHtml(String.format(getResources().getString(R.string.intruder_app_message), appTitle)));
        mTvTime.setText(AppUtils.formatDateTime(System.currentTimeMillis()));
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Starts the preview if the camera was opened before the surface existed; with no camera
        // startPreview does nothing.
        startPreview(camera, surfaceHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview is stopped and restarted so it uses the new surface size; without an open
        // camera nothing happens.
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            startPreview(camera, surfaceHolder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The preview surface is gone, so the camera is released; the next VISIBLE change opens it
        // again.
        releaseCamera();
    }

    /**
     * Applies setting changes to the live keypad without rebuilding it, except for theme changes.
     * Each action name is also the key of its boolean extra, which defaults to false when missing.
     */
    class SettingChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("pattern_visible")) {
                boolean visible = intent.getBooleanExtra("pattern_visible", false);
                if (keypadView instanceof StealthLockView) {
                    ((StealthLockView) keypadView).setInStealthMode(!visible);
                }
            } else if(action.equals("vibration_feedback")) {
                boolean feedback = intent.getBooleanExtra("vibration_feedback", false);
                if (keypadView instanceof StealthLockView) {
                    ((StealthLockView) keypadView).setTactileFeedbackEnabled(feedback);
                } else if (keypadView instanceof LockNumberView) {
                    ((LockNumberView)keypadView).setTactileFeedbackEnabled(feedback);
                }
            } else if (action.equals("random_keyboard")) {
                boolean randomKeyboard = intent.getBooleanExtra("random_keyboard", false);
                if (keypadView instanceof LockNumberView) {
                    ((LockNumberView)keypadView).setAutoValidate(randomKeyboard);
                } else if (keypadView instanceof ThemePasswordKeypadView) {
                    ((ThemePasswordKeypadView)keypadView).setAutoValidate(randomKeyboard);
                }
            } else if (action.equals("theme") || action.equals("setting_theme")) {
                // Rebuilding applies the new theme background and gives a fresh keypad; the More
                // button is then checked again.
                applyKeypad(context);
                updateKeypadLabel();
                updateMoreButton();
            } else if (action.equals("answer")) {
                // A new question or answer changes both the panel text and whether the More button
                // is needed.
                loadSecurityQuestion();
                updateMoreButton();
            } else if (action.equals("change_password")) {
                updateMoreButton();
            }
        }
    }

    /**
     * Reacts to the system's close-system-dialogs broadcast by its reason extra. Home, voice
     * interaction and recents hide the lock with a delay; on MIUI, recents leaves it shown. Lock,
     * assist and global actions are ignored, and any other reason, including none, hides it at
     * once.
     */
    public static class HomeWatcherReceiver extends BroadcastReceiver {
        private View hostView;
        private boolean keepOnRecentApps;

        HomeWatcherReceiver(View view) {
            hostView = view;
            // Checked once when the receiver is created, not on each broadcast.
            keepOnRecentApps = MiuiDetector.isMiui();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null || !action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                return;
            }
            // A missing reason matches none of the known values and takes the last branch.
            String reason = intent.getStringExtra("reason");
            if ("homekey".equals(reason)) {
                ((LockScreenView)hostView).hideWithAnimation(hostView);
            } else if ("recentapps".equals(reason)) {
                // don't hide on miui
                if (!keepOnRecentApps) {
                    ((LockScreenView)hostView).hideWithAnimation(hostView);
                }
            } else if ("lock".equals(reason)) {
            } else if ("assist".equals(reason)) {
            } else if ("voiceinteraction".equals(reason)) {
                ((LockScreenView)hostView).hideWithAnimation(hostView);
            } else if ("globalactions".equals(reason)) {

            } else {
                // Hides immediately, without the 100 ms delay used by hideWithAnimation.
                hostView.setVisibility(View.GONE);
            }
            // Logged for every reason, including those that leave the lock shown.
            FirebaseTracker.getInstance(FacebookSdk.getApplicationContext()).logActionEvent("解锁", "Home");
            ((AppLockerApplication)context.getApplicationContext()).logEvent("LockScreenView", "reason: " + reason);
        }
    }
}
