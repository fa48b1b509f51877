/*
 * Tests the lock screen's intruder camera as the running service shows it. A third wrong entry
 * opens the front camera on a capture thread. The frame is composed into a card with the app's
 * icon, name and time, and saved as an unread IntruderDatabase record. setUp registers a back
 * camera as id 0 and a front camera as id 1, installs a labelled mail app with an icon, and saves
 * PIN 1234 with keypad type 0. show goes through LockScreenLauncher, deliver passes the intent to
 * one shared service, and settle waits for the view's worker.
 */
package com.brivanix.applock.intruder;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.SettingIntruderSelfieActivity;
import com.brivanix.applock.activity.unlock.FindIntrudersActivity;
import com.brivanix.applock.entity.IntruderEntity;
import com.brivanix.applock.service.LockScreenService;
import com.brivanix.applock.view.LockScreenView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import app.lock.core.AppSettings;
import app.lock.core.AppUtils;
import app.lock.core.IntruderDatabase;
import app.lock.core.LockScreenLauncher;
import app.lock.core.PrefsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lock screen's intruder camera, run through LockScreenService as LockScreenLauncher starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = IntruderCaptureTest.FrontCamera.class)
public class IntruderCaptureTest {
    /**
     * The locked app in every test, installed with label Mail in setUp.
     */
    private static final String MAIL = "com.example.mail";

    /** Robolectric's camera, whose picture is a red frame, handed over on the main looper as a device does. */
    @Implements(Camera.class)
    public static class FrontCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
            // A 64x48 all-red JPEG at quality 90 gives a frame whose centre colour the first test
            // can check. JPEG loss keeps the colour near pure red but not exact, so that test uses
            // a tolerance.
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.RED);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            final byte[] data = out.toByteArray();
            // Because the callback is posted instead of called directly, the jpeg callback runs on
            // the main looper after takePicture returns. The test must therefore idle the looper
            // to receive the picture.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    jpeg.onPictureTaken(data, camera);
                }
            });
        }
    }

    private Application app;
    private ServiceController<LockScreenService> service;
    /**
     * Kept as a field so the icon shown on the card can be compared by identity.
     */
    private final Drawable mailIcon = new ColorDrawable(Color.BLUE);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the cached preferences and database statics so that each test's fresh application
        // gets its own storage.
        setField(PrefsHelper.class, null, "instance", null);
        setField(PrefsHelper.class, null, "sharedPreferences", null);
        setField(IntruderDatabase.class, null, "sDatabase", null);
        // The camera ids matter: the front camera is id 1, which the first test expects the lock
        // screen to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        PackageInfo mail = new PackageInfo();
        mail.packageName = MAIL;
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = MAIL;
        mail.applicationInfo.nonLocalizedLabel = "Mail";
        shadowOf(app.getPackageManager()).installPackage(mail);
        shadowOf(app.getPackageManager()).setApplicationIcon(MAIL, mailIcon);
        AppSettings.setNumberPassword(app, "1234");
        AppSettings.setDefaultKeypadType(app, 0);
    }

    @After
    public void tearDown() {
        // deliver creates the service lazily, so a test that never shows the lock screen leaves it
        // null.
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Only finds fields declared on the object's own class. Inherited fields need the overload
     * with the declaring class, as drawFrames uses for View.
     */
    private static Object field(Object target, String name) throws Exception {
        return field(target, target.getClass(), name);
    }

    private static Object field(Object target, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Hands the service the intent LockScreenLauncher sent it and waits for the lock screen's worker. */
    private LockScreenView deliver() throws Exception {
        // Takes the intent that LockScreenLauncher started. The service is built only once, and
        // every later intent, including dismissal, goes to the same instance through startCommand.
        // Lock view state therefore carries over between show calls.
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(LockScreenService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
        // The tests keep using the view returned by the first show, so later checks rely on this
        // lockView staying the same object.
        LockScreenView lock = (LockScreenView) field(service.get(), "lockView");
        settle(lock);
        return lock;
    }

    private LockScreenView show(String pkg) throws Exception {
        shadowOf(app).clearStartedServices();
        LockScreenLauncher.showLockScreen(app, pkg, pkg + ".MainActivity");
        return deliver();
    }

    private static void settle(LockScreenView lock) throws Exception {
        // Idles first so that main-looper tasks which hand work to the worker run. It then waits
        // up to 5 seconds for an empty task submitted to the worker, and idles again so that
        // results posted back reach the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        ((ExecutorService) field(lock, "worker")).submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the digit keys of the lock screen's keypad (1..9, then 0). */
    private static void type(LockScreenView lock, String digits) {
        ViewGroup keypad = (ViewGroup) lock.findViewById(R.id.touch_keypad);
        for (char digit : digits.toCharArray()) {
            // Maps a digit to a key position: '1' to '9' become 0 to 8 and '0' becomes 9, so '4'
            // gives 3.
            int index = digit == '0' ? 9 : digit - '1';
            for (int i = 0, key = 0; i < keypad.getChildCount(); i++) {
                // key only counts LinearLayout children, because of the short-circuit. Other
                // children of the keypad never shift the position.
                if (keypad.getChildAt(i) instanceof LinearLayout && key++ == index) {
                    keypad.getChildAt(i).performClick();
                }
            }
        }
    }

    private static void typeWrong(LockScreenView lock) {
        // 9999 never matches the saved 1234, so each call is one wrong attempt.
        type(lock, "9999");
        // the shake ends and clears the dots
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Draws frames as the window does (Robolectric draws none), so the unlock animation runs to its end. */
    private static void drawFrames(View view) throws Exception {
        // One offscreen bitmap is reused for every frame. The view must already have a nonzero
        // size, or createBitmap throws.
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Object attachInfo = field(view, View.class, "mAttachInfo");
        for (int i = 0; i < 30 && view.getVisibility() == View.VISIBLE; i++) {
            // Setting mDrawingTime to the current clock lets each draw advance the animation.
            // There are at most 30 frames 100 ms apart, about 3 s, and the loop stops once the
            // view is no longer VISIBLE.
            setField(attachInfo.getClass(), attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            view.draw(new Canvas(frame));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void thirdWrongPasswordSavesFrontCameraFrameAsUnreadRecord() throws Exception {
        LockScreenView lock = show(MAIL);
        typeWrong(lock);
        typeWrong(lock);
        // No capture starts after two wrong attempts. The third starts captureThread, which is
        // joined for up to 5 s and then settled so that the saved record and the card are visible.
        assertNull(field(lock, "captureThread"));

        type(lock, "9999");
        ((Thread) field(lock, "captureThread")).join(5000);
        settle(lock);

        // Id 1 is the front camera registered in setUp.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        IntruderEntity entity = IntruderDatabase.findUnreadIntruder(app, MAIL, "unread");
        // The picture file is saved directly inside the intruder folder under the app's files
        // directory.
        assertEquals(new File(app.getFilesDir(), "intruder").getPath(), new File(entity.getFilePath()).getParent());
        assertEquals("Mail", entity.getTitle());
        // the saved card: the app's icon, name and the time over the camera's frame
        assertTrue(((TextView) lock.findViewById(R.id.tv_lock_app)).getText().toString().contains("Mail"));
        Date shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(((TextView) lock.findViewById(R.id.tv_time)).getText().toString());
        // The time on the card, parsed in the same pattern, must be within 2 s of the record's
        // dateTaken.
        assertTrue(Math.abs(shown.getTime() - entity.getDateTaken()) < 2000);
        assertEquals(mailIcon, ((ImageView) lock.findViewById(R.id.iv_lock_app)).getDrawable());
        byte[] png = Files.readAllBytes(new File(entity.getFilePath()).toPath());
        Bitmap card = BitmapFactory.decodeByteArray(png, 0, png.length);
        View photo = lock.findViewById(R.id.iv_intruder);
        // Samples the saved image at the centre of the intruder photo view's bounds in the lock
        // view. Red above 200 with green and blue below 60 allows for the JPEG loss.
        int pixel = card.getPixel(photo.getLeft() + photo.getWidth() / 2, photo.getTop() + photo.getHeight() / 2);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
    }

    @Test
    public void thirdWrongPatternTakesThePhotoToo() throws Exception {
        // Pattern 12369 with keypad type 1 makes the lock view show the pattern view, the first
        // child of container.
        AppSettings.setGesturePassword(app, "12369");
        AppSettings.setDefaultKeypadType(app, 1);
        LockScreenView lock = show(MAIL);
        View pattern = ((ViewGroup) lock.findViewById(R.id.container)).getChildAt(0);
        // laid out at 300x300 as in MaterialLockViewTest: the top row's centers are 50, 150, 250
        pattern.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        pattern.layout(0, 0, 300, 300);
        for (int attempt = 1; attempt <= 3; attempt++) {
            // Before each attempt, including the third, no capture has started. The capture only
            // begins once the third wrong pattern is released.
            assertNull(field(lock, "captureThread"));
            long time = SystemClock.uptimeMillis();
            for (int i = 0; i <= 3; i++) {
                // For i from 0 to 3 the x values are 50, 150, 250 and 250 (min(3,2) is 2), all at
                // y 50. This is a down, two moves and an up across the top row, pattern 123, which
                // does not match 12369.
                MotionEvent event = MotionEvent.obtain(time, time + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 50 + Math.min(i, 2) * 100, 50, 0);
                pattern.dispatchTouchEvent(event);
                event.recycle();
            }
        }

        ((Thread) field(lock, "captureThread")).join(5000);
        settle(lock);
        assertNotNull(IntruderDatabase.findUnreadIntruder(app, MAIL, "unread"));
    }

    @Test
    public void rightPasswordOpensFindIntrudersWhichArmsCameraAgain() throws Exception {
        // A record is saved first so that the right password has an unread intruder to report.
        IntruderEntity caught = new IntruderEntity();
        caught.setIntruderPackageName(MAIL);
        caught.setFilePath(new File(app.getFilesDir(), "intruder/" + MAIL + "_1.png").getPath());
        caught.setDateTaken(System.currentTimeMillis());
        caught.setReadFlag("unread");
        IntruderDatabase.saveIntruder(app, caught);
        LockScreenView lock = show(MAIL);

        // The right PIN. The view only becomes GONE and releases the camera after frames are
        // drawn.
        type(lock, "1234");
        drawFrames(lock);

        assertEquals(View.GONE, lock.getVisibility());
        assertNull(field(lock, "camera"));
        Intent found = shadowOf(app).getNextStartedActivity();
        assertEquals(FindIntrudersActivity.class.getName(), found.getComponent().getClassName());
        // The unread record travels in the entity extra, and FindIntrudersActivity shows its time
        // through AppUtils.formatDateTime.
        assertEquals(caught.getFilePath(), ((IntruderEntity) found.getParcelableExtra("entity")).getFilePath());
        FindIntrudersActivity activity = Robolectric.buildActivity(FindIntrudersActivity.class, found).setup().get();
        assertEquals(AppUtils.formatDateTime(caught.getDateTaken()), ((TextView) activity.findViewById(R.id.tv_time)).getText().toString());
        // Showing the lock again must open the camera again on the same lock view.
        show(MAIL);
        assertNotNull(field(lock, "camera"));
    }

    @Test
    public void intruderSelfieSwitchedOffOpensNoCameraUntilSwitchedOn() throws Exception {
        // The test relies on the switch starting on, so this click turns capture off and the later
        // click turns it back on.
        SwitchCompat selfie = (SwitchCompat) Robolectric.buildActivity(SettingIntruderSelfieActivity.class).setup().get().findViewById(R.id.sc_intruder_selfie);
        selfie.performClick();
        LockScreenView lock = show(MAIL);
        assertNull(field(lock, "camera"));
        typeWrong(lock);
        typeWrong(lock);
        typeWrong(lock);
        settle(lock);
        // Three wrong entries with the feature off must save no record.
        assertTrue(IntruderDatabase.isIntruderListEmpty(app));

        selfie = (SwitchCompat) Robolectric.buildActivity(SettingIntruderSelfieActivity.class).setup().get().findViewById(R.id.sc_intruder_selfie);
        selfie.performClick();
        shadowOf(app).clearStartedServices();
        // Dismissal goes to the same service, so the next show starts from a dismissed lock. With
        // the switch back on, the camera opens.
        LockScreenLauncher.dismissLockScreen(app);
        deliver();
        show(MAIL);
        assertNotNull(field(lock, "camera"));
    }
}
