/*
 * Robolectric tests of the setup and password flows: first-run splash and wizard, the three-step
 * wizard in each mode, StartUpActivity, ChangePasswordActivity, the security-question screens, and
 * forgot-password on the lock screen. Each activity is built here and driven through small
 * helpers. start() builds an activity and idles, page() finds the wizard page on screen, and
 * type() and draw() enter a PIN or pattern under a view. setUp nulls the static instances of
 * PrefsHelper and LockManager and drains service starts already queued. Results are read back
 * through AppSettings, default shared preferences and the next started activity or service.
 */
package com.brivanix.applock.setup;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.ChangePasswordActivity;
import com.brivanix.applock.activity.ChangeSecurityQuestionActivity;
import com.brivanix.applock.activity.QuestionActivity;
import com.brivanix.applock.activity.StartUpActivity;
import com.brivanix.applock.activity.SwitcherActivity;
import com.brivanix.applock.activity.ThreeStepWizardActivity;
import com.brivanix.applock.activity.UserPreferenceActivity;
import com.brivanix.applock.activity.unlock.SplashActivity;
import com.brivanix.applock.activity.unlock.StartUpWizardActivity;
import com.brivanix.applock.service.LockScreenService;
import com.brivanix.applock.view.LockNumberView;
import com.brivanix.applock.view.LockScreenView;
import com.brivanix.applock.view.MaterialLockView;
import com.brivanix.applock.view.MaterialLockViewTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import app.lock.core.AppSettings;
import app.lock.core.LockManager;
import app.lock.core.LockScreenLauncher;
import app.lock.core.PrefsHelper;
import app.lock.core.SetupWizardFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest {

    /**
     * The Robolectric application of the current test, fetched again in setUp.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // PrefsHelper and LockManager keep the preferences of the first application they saw.
        setStatic(PrefsHelper.class, "instance", null);
        setStatic(PrefsHelper.class, "sharedPreferences", null);
        setStatic(LockManager.class, "instance", null);
        // The application is fetched only after the statics are cleared, so every later
        // getInstance(app) starts from null.
        app = RuntimeEnvironment.getApplication();
        // The result is ignored. The call only empties the started-service queue, so later checks
        // see only starts made by the test.
        lockRequested();
    }

    /**
     * Writes a static field by reflection; setAccessible lets it reach private fields. Throws
     * NoSuchFieldException if that exact class declares no field of that name.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void idle(int millis) {
        // Advances the main looper clock by the given time and runs everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Drains the services started so far; true if one of them asked for the lock screen.
    private boolean lockRequested() {
        boolean requested = false;
        // Each getNextStartedService call removes the start it returns, so the loop ends with the
        // queue empty. The |= keeps the result true once any start carried show_lock_screen true;
        // a missing extra counts as false.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            requested |= i.getBooleanExtra("show_lock_screen", false);
        }
        return requested;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible, and
        // 100 ms of idle then lets posted work run.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(100);
        return activity;
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search in child order. It returns root itself when root matches, otherwise
        // the first match below it, or null when there is none.
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Lays the first pattern view under root out at 300x300 and drags through the given cells (1..9).
    private static void draw(View root, int... cells) {
        MaterialLockViewTest.draw(find(root, MaterialLockView.class), cells);
        // 100 ms of idle let the drawn pattern be handled before the next step.
        idle(100);
    }

    // Presses the keys labelled with the given digits on the first PIN keypad under root.
    private static void type(View root, String digits) {
        // Keys are matched by the text of their first child. Children that are not LinearLayouts
        // are skipped, and a digit with no key is simply not pressed.
        ViewGroup keys = (ViewGroup) find(root, LockNumberView.class).findViewById(R.id.touch_keypad);
        for (char digit : digits.toCharArray()) {
            // The inner loop does not stop at a match, so every key with that label is clicked;
            // for "1234" the keys are pressed in that order.
            for (int i = 0; i < keys.getChildCount(); i++) {
                View key = keys.getChildAt(i);
                if (key instanceof LinearLayout && ((TextView) ((LinearLayout) key).getChildAt(0)).getText().toString().equals(String.valueOf(digit))) {
                    key.performClick();
                }
            }
        }
        // Idle runs once after all digits, so anything the last digit triggers is handled before
        // the caller reads the screen.
        idle(100);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void setText(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    // The page a wizard's pager shows.
    private static View page(Activity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.wizard_pager);
        // Gets the fragment for the pager's current index through the adapter and returns its root
        // view.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    private static Intent wizard(int type) {
        // wizard_type picks the mode. The tests use 0 for first set-up, 1 for changing both
        // passwords and 2 for reset by answer.
        return new Intent(RuntimeEnvironment.getApplication(), ThreeStepWizardActivity.class).putExtra("wizard_type", type);
    }

    // Shows the lock screen as the app does: LockScreenLauncher asks the service for it.
    private LockScreenView showLock(ServiceController<LockScreenService> service) throws Exception {
        // The launcher only queues a service start. Handing that intent to the controller with
        // startId 1 runs onStartCommand, which builds the lock view.
        LockScreenLauncher.showLockScreen(app, app.getPackageName(), SwitcherActivity.class.getName());
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // lockView is private, so it is read from the service instance by reflection.
        Field field = LockScreenService.class.getDeclaredField("lockView");
        field.setAccessible(true);
        return (LockScreenView) field.get(service.get());
    }

    private void clickPreference(String key) {
        // A fresh settings activity is built for each click.
        UserPreferenceActivity activity = start(UserPreferenceActivity.class, null);
        Preference preference = ((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.setting_container)).findPreference(key);
        // The preference's click listener is called directly instead of tapping its row.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle(100);
    }

    /**
     * Splash sends a new user to StartUpWizardActivity. A PIN is set after one mismatch and the
     * question is saved; a second splash then goes straight to SwitcherActivity.
     */
    @Test
    public void firstRunSetsPinThenAsksQuestionUnlockedAndSecondStartSkipsSetup() {
        Activity splash = start(SplashActivity.class, null);
        // A full second of looper time passes before the splash's next activity is read.
        idle(1000);
        Intent intent = next(splash);
        assertEquals(StartUpWizardActivity.class.getName(), intent.getComponent().getClassName());

        Activity wizard = start(StartUpWizardActivity.class, intent);
        // This click switches the wizard to the PIN pad that type() needs.
        wizard.findViewById(R.id.tv_chang_model).performClick();
        idle(100);
        View root = wizard.findViewById(R.id.container);
        type(root, "1234");
        // Four digits fill the first entry; tv_next moves on, and the prompt asks for
        // confirmation.
        root.findViewById(R.id.tv_next).performClick();
        assertEquals(wizard.getString(R.string.confirm_pin), text(root, R.id.tv_set_pattern));
        type(root, "1235");
        // A mismatched confirmation shows error_wrong_pin, and a second later it has still started
        // nothing.
        assertEquals(wizard.getString(R.string.error_wrong_pin), text(root, R.id.tv_set_pattern));
        idle(1000);
        assertNull(next(wizard));
        // The matching confirmation saves the PIN as keypad type 0 and queues QuestionActivity.
        type(root, "1234");

        assertEquals("1234", AppSettings.getNumberPassword(app));
        assertEquals(0, AppSettings.getDefaultKeypadType(app));
        Activity question = start(QuestionActivity.class, next(wizard));
        // The question screen must not ask the service for a lock while setup is still running.
        assertFalse(lockRequested());
        setText(question.getWindow().getDecorView(), R.id.et_answer, "Rex");
        question.findViewById(R.id.btn_save).performClick();
        assertEquals(SwitcherActivity.class.getName(), next(question).getComponent().getClassName());

        // The same splash now finds a saved PIN and skips setup.
        Activity again = start(SplashActivity.class, null);
        idle(1000);
        assertEquals(SwitcherActivity.class.getName(), next(again).getComponent().getClassName());
    }

    @Test
    public void questionSetInSettingsIsAskedByForgotPassword() throws Exception {
        LockManager.getInstance(app).savePattern("1236");
        ServiceController<LockScreenService> service = Robolectric.buildService(LockScreenService.class).create();
        // The lock is shown through the service so its menu can be used once the question is
        // saved.
        LockScreenView lock = showLock(service);

        clickPreference("security_setting");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(QuestionActivity.class.getName(), intent.getComponent().getClassName());
        QuestionActivity question = start(QuestionActivity.class, intent);
        ((Spinner) question.findViewById(R.id.sp_question)).setSelection(2);
        // Selection 2 picks the third question, and the lock must later show the same array entry.
        setText(question.getWindow().getDecorView(), R.id.et_answer, "Rex");
        question.findViewById(R.id.btn_save).performClick();
        idle(100);
        assertTrue(question.isFinishing());

        lock.findViewById(R.id.more).performClick();
        // 500 ms let the menu open before its forgot-password entry is read.
        idle(500);
        assertEquals(View.VISIBLE, lock.findViewById(R.id.forget_password).getVisibility());
        lock.findViewById(R.id.forget_password).performClick();
        // Tapping the entry opens the question panel with the question saved above.
        assertEquals(View.VISIBLE, lock.findViewById(R.id.rl_security_setting).getVisibility());
        assertEquals(app.getResources().getStringArray(R.array.question)[2], text(lock, R.id.tv_question));
        service.destroy();
    }

    @Test
    public void changePasswordFromSettingsReplacesPin() {
        // The stored PIN is 1111. The first item of the settings dialog opens
        // ChangePasswordActivity for keypad type 0.
        LockManager.getInstance(app).savePin("1111");
        clickPreference("password");
        ListView items = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        items.performItemClick(null, 0, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(0, intent.getIntExtra("default_keypad_type", -1));

        ChangePasswordActivity activity = start(ChangePasswordActivity.class, intent);
        View root = activity.getWindow().getDecorView();
        type(root, "5678");
        // After four digits the prompt still reads first_pin, because the first entry waits for
        // tv_next.
        assertEquals(activity.getString(R.string.first_pin), text(root, R.id.password_prompt));
        root.findViewById(R.id.tv_next).performClick();
        type(root, "5");
        // One digit into the confirmation, the prompt already reads confirm_pin. The other three
        // complete it, save 5678 and finish the activity.
        assertEquals(activity.getString(R.string.confirm_pin), text(root, R.id.password_prompt));
        type(root, "678");

        assertEquals("5678", AppSettings.getNumberPassword(app));
        assertEquals(0, AppSettings.getDefaultKeypadType(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forgotPasswordChecksAnswerThenOpensChangePasswordOverTheLock() throws Exception {
        // A saved pattern plus question 0 with answer Rex are the state that forgot-password
        // checks against.
        LockManager.getInstance(app).savePattern("1236");
        AppSettings.setQuestion(app, 0);
        AppSettings.setAnswer(app, "Rex");
        ServiceController<LockScreenService> service = Robolectric.buildService(LockScreenService.class).create();
        LockScreenView lock = showLock(service);
        assertEquals(View.VISIBLE, lock.getVisibility());
        lock.findViewById(R.id.forget_password).performClick();

        // An empty answer gives no_answer and a wrong one gives answer_error; neither starts an
        // activity.
        lock.findViewById(R.id.tv_submit).performClick();
        assertEquals(app.getString(R.string.no_answer), text(lock, R.id.tv_answer_tip));
        setText(lock, R.id.et_answer, "Max");
        lock.findViewById(R.id.tv_submit).performClick();
        assertEquals(app.getString(R.string.answer_error), text(lock, R.id.tv_answer_tip));
        assertNull(shadowOf(app).getNextStartedActivity());

        setText(lock, R.id.et_answer, "Rex");
        lock.findViewById(R.id.tv_submit).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), intent.getComponent().getClassName());
        // The right answer opens ChangePasswordActivity for keypad type 1, the pattern pad,
        // matching the saved pattern.
        assertEquals(1, intent.getIntExtra("default_keypad_type", -1));
        // Drains the queue so the next service start read is the one sent while
        // ChangePasswordActivity comes up.
        lockRequested();
        start(ChangePasswordActivity.class, intent);
        // That start is delivered as startId 2, and the lock view is then hidden.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(View.GONE, lock.getVisibility());
        service.destroy();
    }

    @Test
    public void startUpActivitySetsPinThroughItsPages() {
        StartUpActivity activity = start(StartUpActivity.class, null);
        // The menu item switches the first page to the PIN pad.
        shadowOf(activity).clickMenuItem(R.id.action_change_keypad);
        idle(100);
        // Three digits leave the prompt at first_pin. The fourth completes the first entry, and
        // the page then waits for confirmation.
        type(page(activity), "123");
        assertEquals(activity.getString(R.string.first_pin), text(page(activity), R.id.password_prompt));
        type(page(activity), "4");
        type(page(activity), "1243");
        // The reordered 1243 is refused. After a second, 1234 confirms and the email page follows.
        assertEquals(activity.getString(R.string.error_wrong_pin), text(page(activity), R.id.password_prompt));
        idle(1000);
        type(page(activity), "1234");
        setText(page(activity), R.id.security_email, "me@example.com");
        page(activity).findViewById(R.id.security_next).performClick();

        assertEquals("1234", AppSettings.getNumberPassword(app));
        assertEquals(0, AppSettings.getDefaultKeypadType(app));
        assertEquals("me@example.com", PreferenceManager.getDefaultSharedPreferences(app).getString("security_email", ""));
        // Finishing the email page saves the PIN, keypad type 0 and the email, then opens
        // SwitcherActivity.
        assertEquals(SwitcherActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void startUpActivityKeepsTheFirstPinAndItsPagesAcrossRecreation() {
        ActivityController<StartUpActivity> controller = Robolectric.buildActivity(StartUpActivity.class).setup();
        idle(100);
        shadowOf(controller.get()).clickMenuItem(R.id.action_change_keypad);
        idle(100);
        type(page(controller.get()), "1234");
        // recreate() destroys and rebuilds the activity. The first PIN must survive, so the
        // rebuilt page asks for confirmation.
        StartUpActivity activity = controller.recreate().get();
        idle(100);
        assertEquals(activity.getString(R.string.confirm_pin), text(page(activity), R.id.password_prompt));
        type(page(activity), "1234");
        // Confirming moves the pager to index 2.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.wizard_pager)).getCurrentItem());
    }

    @Test
    public void threeStepSetupKeepsThePatternAndItsPagesAcrossRecreation() {
        ActivityController<ThreeStepWizardActivity> controller = Robolectric.buildActivity(ThreeStepWizardActivity.class, wizard(0)).setup();
        idle(100);
        draw(page(controller.get()), 1, 2, 3, 6);
        draw(page(controller.get()), 1, 2, 3, 6);
        // The pattern is entered and confirmed before recreation. The rebuilt wizard must go on at
        // the PIN page with 1236 kept.
        ThreeStepWizardActivity activity = controller.recreate().get();
        idle(100);
        finishWithPinAndQuestion(activity);
        assertEquals("1236", AppSettings.getGesturePassword(app));
        assertEquals("2468", AppSettings.getNumberPassword(app));
    }

    @Test
    public void recreatedStartUpPagesEachHoldOneLock() {
        ActivityController<StartUpActivity> controller = Robolectric.buildActivity(StartUpActivity.class).setup();
        idle(100);
        controller.recreate();
        idle(100);
        // After recreation, every fragment of the activity must be a SetupWizardFragment holding
        // exactly one child fragment, its lock.
        for (Fragment page : controller.get().getSupportFragmentManager().getFragments()) {
            assertTrue(page instanceof SetupWizardFragment);
            assertEquals(1, page.getChildFragmentManager().getFragments().size());
        }
    }

    /** Types the PIN 2468 twice on the wizard's second page, then fills and finishes its question form. */
    private void finishWithPinAndQuestion(ThreeStepWizardActivity activity) {
        // The first 2468 is the entry, after which the prompt reads confirm_pin. The second
        // confirms it, and the page becomes the question form.
        type(page(activity), "2468");
        assertEquals(activity.getString(R.string.confirm_pin), text(page(activity), R.id.password_prompt));
        type(page(activity), "2468");
        View form = page(activity);
        setText(form, R.id.security_question, "Pet?");
        setText(form, R.id.security_answer, "Rex");
        setText(form, R.id.security_email, "me@example.com");
        form.findViewById(R.id.wizard_finish).performClick();
    }

    @Test
    public void threeStepSetupSavesPatternPinAndQuestion() {
        ThreeStepWizardActivity activity = start(ThreeStepWizardActivity.class, wizard(0));
        draw(page(activity), 1, 2, 3, 6);
        draw(page(activity), 1, 2, 3, 6);
        finishWithPinAndQuestion(activity);

        assertEquals("1236", AppSettings.getGesturePassword(app));
        assertEquals("2468", AppSettings.getNumberPassword(app));
        assertEquals("Rex", PreferenceManager.getDefaultSharedPreferences(app).getString("security_answer", ""));
        // A finished set-up returns RESULT_OK and closes.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void threeStepResetTakesAnswerThenNewPasswords() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("security_question", "Pet?").putString("security_answer", "Rex").apply();
        // Mode 2 shows the stored question on the first page and asks for its answer before
        // anything else.
        ThreeStepWizardActivity activity = start(ThreeStepWizardActivity.class, wizard(2));
        assertEquals("Pet?", text(page(activity), R.id.security_question));
        setText(page(activity), R.id.security_answer, "Rex");
        page(activity).findViewById(R.id.security_next).performClick();
        // After the right answer, a second of looper time lets the pager move on to the pattern
        // page.
        idle(1000);
        draw(page(activity), 7, 8, 9, 6);
        draw(page(activity), 7, 8, 9, 6);
        type(page(activity), "1357");
        type(page(activity), "1357");

        // The new pattern 7-8-9-6 and PIN 1357 are stored, and the wizard closes.
        assertEquals("7896", AppSettings.getGesturePassword(app));
        assertEquals("1357", AppSettings.getNumberPassword(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changeSecurityQuestionSavesTheForm() {
        ChangeSecurityQuestionActivity activity = start(ChangeSecurityQuestionActivity.class, null);
        View form = activity.findViewById(R.id.container);
        // Spaces around the question are trimmed on save, giving "Pet?".
        setText(form, R.id.security_question, " Pet? ");
        setText(form, R.id.security_answer, "Rex");
        setText(form, R.id.security_email, "me@");
        form.findViewById(R.id.wizard_finish).performClick();
        // An email with nothing after the @ keeps the activity open and saves nothing.
        assertFalse(activity.isFinishing());
        setText(form, R.id.security_email, "me@example.com");
        form.findViewById(R.id.wizard_finish).performClick();

        assertEquals("Pet?", PreferenceManager.getDefaultSharedPreferences(app).getString("security_question", ""));
        assertEquals("Rex", PreferenceManager.getDefaultSharedPreferences(app).getString("security_answer", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changePasswordRefusesShortOrDifferentEntries() {
        ChangePasswordActivity pattern = start(ChangePasswordActivity.class,
                new Intent(app, ChangePasswordActivity.class).putExtra("default_keypad_type", 1));
        View root = pattern.getWindow().getDecorView();
        // Three cells are too few, so the prompt shows error_at_least_4.
        draw(root, 1, 2, 3);
        assertEquals(pattern.getString(R.string.error_at_least_4), text(root, R.id.password_prompt));
        idle(1000);
        draw(root, 1, 2, 3, 6);
        // A four-cell pattern is taken as the first entry, and the prompt asks to confirm it.
        assertEquals(pattern.getString(R.string.confirm_pattern), text(root, R.id.password_prompt));
        draw(root, 1, 2, 3, 9);
        // A confirmation that differs in its last cell is refused. The first pattern stays, so one
        // matching draw a second later completes it.
        assertEquals(pattern.getString(R.string.pattern_try_again), text(root, R.id.password_prompt));
        idle(1000);
        draw(root, 1, 2, 3, 6);
        assertEquals("1236", AppSettings.getGesturePassword(app));
        // The pattern is saved with keypad type 1.
        assertEquals(1, AppSettings.getDefaultKeypadType(app));

        ChangePasswordActivity pin = start(ChangePasswordActivity.class,
                new Intent(app, ChangePasswordActivity.class).putExtra("default_keypad_type", 0));
        root = pin.getWindow().getDecorView();
        type(root, "1111");
        root.findViewById(R.id.tv_next).performClick();
        type(root, "2222");
        // Mismatched PIN entries show error_wrong_pin, leave the stored PIN empty and keep the
        // activity open.
        assertEquals(pin.getString(R.string.error_wrong_pin), text(root, R.id.password_prompt));
        assertEquals("", AppSettings.getNumberPassword(app));
        assertFalse(pin.isFinishing());
    }

    @Test
    public void changePasswordTakesAConfirmationPastTheKeypadsTenDigitsAsWrong() {
        ChangePasswordActivity pin = start(ChangePasswordActivity.class,
                new Intent(app, ChangePasswordActivity.class).putExtra("default_keypad_type", 0));
        View root = pin.getWindow().getDecorView();
        type(root, "1111");
        root.findViewById(R.id.tv_next).performClick();
        // Eleven presses go past the keypad's ten digits; the confirmation is judged wrong and the
        // activity stays open.
        type(root, "22222222222");
        assertEquals(pin.getString(R.string.error_wrong_pin), text(root, R.id.password_prompt));
        assertFalse(pin.isFinishing());
    }

    @Test
    public void threeStepChangeModeRefusesShortOrDifferentEntries() {
        // Mode 1 changes the pattern, then the PIN, with no question step. Each check is first
        // tried with bad input.
        ThreeStepWizardActivity activity = start(ThreeStepWizardActivity.class, wizard(1));
        // Two cells give error_at_least_4.
        draw(page(activity), 1, 2);
        assertEquals(activity.getString(R.string.error_at_least_4), text(page(activity), R.id.password_prompt));
        idle(1000);
        draw(page(activity), 1, 2, 3, 6);
        // A different second draw gives try_again. The first 1-2-3-6 stays, so the single draw
        // after the pause confirms it.
        draw(page(activity), 1, 5, 9, 6);
        assertEquals(activity.getString(R.string.try_again), text(page(activity), R.id.password_prompt));
        idle(1000);
        draw(page(activity), 1, 2, 3, 6);
        type(page(activity), "1111");
        type(page(activity), "2222");
        // In the same way, a wrong PIN confirmation keeps the first 1111, and one more 1111
        // confirms it and finishes.
        assertEquals(activity.getString(R.string.error_wrong_pin), text(page(activity), R.id.password_prompt));
        idle(1000);
        type(page(activity), "1111");

        assertEquals("1236", AppSettings.getGesturePassword(app));
        assertEquals("1111", AppSettings.getNumberPassword(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void threeStepResetAfterWrongAnswerChecksTheEmail() {
        // Only an answer and an email are stored; no question is set.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("security_answer", "Rex").putString("security_email", "me@example.com").apply();
        ThreeStepWizardActivity activity = start(ThreeStepWizardActivity.class, wizard(2));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.wizard_pager);
        setText(page(activity), R.id.security_answer, "Max");
        page(activity).findViewById(R.id.security_next).performClick();
        idle(100);
        // A wrong answer keeps the pager on page 0 and opens a dialog. Its positive button moves
        // to page 1, the email check.
        assertEquals(0, pager.getCurrentItem());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertEquals(1, pager.getCurrentItem());

        setText(page(activity), R.id.security_email, "you@example.com");
        page(activity).findViewById(R.id.security_next).performClick();
        idle(1000);
        // An email unlike the stored one keeps page 1, and the stored one moves on to page 2.
        assertEquals(1, pager.getCurrentItem());
        setText(page(activity), R.id.security_email, "me@example.com");
        page(activity).findViewById(R.id.security_next).performClick();
        idle(1000);
        assertEquals(2, pager.getCurrentItem());
    }
}
