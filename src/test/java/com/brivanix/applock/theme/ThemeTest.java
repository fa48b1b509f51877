/*
 * Drives the theme screens under Robolectric and reads the theme grid as a short string to check
 * which themes show, which is applied and which still need downloading. setUp clears statics,
 * empties the theme directory and the cached list, writes two small JPEGs into a temporary folder
 * and points the theme_list_url preference at a ThemeServer serving that folder. Each test then
 * opens ThemeActivity or DefaultThemeDetailActivity. Background loads and downloads are awaited
 * with waitUntil, which drains the main looper between polls. tearDown stops the server and clears
 * statics again, so no test sees another's singletons or receivers.
 */
package com.brivanix.applock.theme;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.ChangePasswordActivity;
import com.brivanix.applock.activity.DefaultThemeDetailActivity;
import com.brivanix.applock.activity.ThemeActivity;
import com.brivanix.applock.entity.theme.SimpleThemeEntity;
import com.brivanix.applock.fragment.ApplockThemeFragment;
import com.brivanix.applock.view.LockScreenView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import app.core.ScreenSwitcherView;
import app.lock.core.AppSettings;
import app.lock.core.DiskCache;
import app.lock.core.PrefsHelper;
import app.lock.core.ThemeListLoader;
import app.lock.core.ThemeStorage;
import app.lock.themeserver.ThemeServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The theme jobs against the stand-in theme server (stubs/app/lock/themeserver) on 127.0.0.1, which serves the
 * images of a folder: beach.jpg as N_beach and N_local.jpg as N_local. A theme "on disk" is a file in
 * ThemeStorage's directory. The grid is read as "id" plus "*" when framed as applied and "+" when badged.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    /**
     * Holds the served images and is deleted after each test, so each server starts with only
     * beach.jpg and N_local.jpg plus whatever a test adds.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    /**
     * Created in setUp and stopped in tearDown; tests always build URLs from getBaseUrl or
     * getListUrl rather than a fixed address.
     */
    private ThemeServer server;
    /**
     * Directory ThemeStorage reads downloaded themes from; a file named id plus .jpg makes that
     * theme count as downloaded, e.g. N_local.jpg for N_local.
     */
    private File themeDir;

    @Before
    public void setUp() throws Exception {
        // Runs before getApplication and before any PrefsHelper call, so singletons built by an
        // earlier test are dropped first.
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        themeDir = ThemeStorage.ensureThemeDirectory();
        // Every test starts with no downloaded theme, so only the default N_0 is on disk until a
        // test writes a file here.
        for (File f : themeDir.listFiles()) {
            f.delete();
        }
        // Drops a list cached by an earlier fetch; without this the first open could show server
        // themes before any request is made.
        DiskCache.getScreenLockerCache(app).remove("uninstall_app_lock_theme_entity");
        // beach.jpg is 48 x 32, the size isThemeImage checks for; N_local.jpg is 20 x 20 so it can
        // never match.
        writeJpeg(folder.newFile("beach.jpg"), 48, 32);
        writeJpeg(folder.newFile("N_local.jpg"), 20, 20);
        server = new ThemeServer(folder.getRoot(), 0);
        // Must follow resetStatics, which nulled the PrefsHelper instance this call goes through.
        PrefsHelper.getInstance(app).putString("theme_list_url", server.getListUrl());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Clears statics again so receivers and preferences left by this test cannot act during
        // the next one.
        resetStatics();
    }

    @Test
    public void browseShowsDefaultDownloadedAndServerThemesWithAppliedFramedAndUndownloadedBadged() throws Exception {
        // N_local is both on disk and applied before the screen opens, so it shows framed and
        // without a badge.
        writeJpeg(new File(themeDir, "N_local.jpg"), 20, 20);
        AppSettings.setApplyThemeId(app, "N_local");
        ThemeActivity activity = openThemes();
        assertEquals("N_0 N_local*", grid(activity));

        // onRefresh triggers the fetch; N_beach then appears badged because it has no file, while
        // N_local stays framed and unbadged.
        fragment(activity).onRefresh();
        waitUntil(() -> grid(activity).equals("N_0 N_beach+ N_local*"));
        // A successful refresh shows no toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void firstOpenFetchesAndCachesTheListThenAFailedRefreshToastsAndKeepsIt() throws Exception {
        ThemeActivity activity = openThemes();
        // With nothing applied, N_0 is framed and both server themes are badged.
        waitUntil(() -> grid(activity).equals("N_0* N_beach+ N_local+"));
        // The fetched list is stored under the key setUp removes; its order is N_local then
        // N_beach, and an image URL is the base URL plus the file name.
        List<SimpleThemeEntity> cached = (List<SimpleThemeEntity>) DiskCache.getScreenLockerCache(app).getObject("uninstall_app_lock_theme_entity");
        assertEquals("N_local N_beach " + server.getBaseUrl() + "beach.jpg",
                cached.get(0).getThemeId() + " " + cached.get(1).getThemeId() + " " + cached.get(1).getImgUrl());

        // Stopping the server makes the next refresh fail on connecting.
        server.stop();
        fragment(activity).onRefresh();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.net_work_theme_fail), ShadowToast.getTextOfLatestToast());
        // The open screen keeps its earlier list, and a newly opened screen rebuilds the same grid
        // from the cache.
        assertEquals("N_0* N_beach+ N_local+", grid(activity));
        assertEquals("N_0* N_beach+ N_local+", grid(openThemes()));
    }

    @Test
    public void serverErrorOrABodyThatIsNotAJsonArrayToastsAndKeepsTheList() throws Exception {
        // Two bodies the server can return: an HTML page and a JSON object instead of an array.
        Files.write(new File(folder.getRoot(), "page.html").toPath(), "<html>Sign in</html>".getBytes("UTF-8"));
        Files.write(new File(folder.getRoot(), "object.json").toPath(), "{\"themeId\":\"N_1\"}".getBytes("UTF-8"));
        ThemeActivity activity = openThemes();
        waitUntil(() -> grid(activity).equals("N_0* N_beach+ N_local+"));
        // Each URL in turn (a file that does not exist, a non-JSON page, a JSON object) must toast
        // the failure text and leave the grid unchanged.
        for (String name : new String[]{"missing.json", "page.html", "object.json"}) {
            // Cleared each round so waitUntil waits for this round's toast, not the previous one.
            ShadowToast.reset();
            PrefsHelper.getInstance(app).putString("theme_list_url", server.getBaseUrl() + name);
            fragment(activity).onRefresh();
            waitUntil(() -> ShadowToast.getLatestToast() != null);
            // The name is the assertion message, so a failure shows which body caused it.
            assertEquals(name, app.getString(R.string.net_work_theme_fail), ShadowToast.getTextOfLatestToast());
            assertEquals(name, "N_0* N_beach+ N_local+", grid(activity));
        }
    }

    @Test
    public void openingAnUndownloadedThemeDownloadsItWithProgressThenOffersApply() throws Exception {
        ThemeActivity activity = openThemes();
        waitUntil(() -> grid(activity).equals("N_0* N_beach+ N_local+"));
        // Position 1 is N_beach, not downloaded, so the tap starts the detail screen instead of
        // applying.
        tap(activity, 1);
        Intent detailIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DefaultThemeDetailActivity.class.getName(), detailIntent.getComponent().getClassName());

        // openDetail returns once the detail reports RESULT_OK; the saved file must match the
        // served bytes exactly.
        DefaultThemeDetailActivity detail = openDetail(detailIntent);
        assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "beach.jpg").toPath()),
                Files.readAllBytes(new File(themeDir, "N_beach.jpg").toPath()));
        // After a finished download the progress text reads 100% and the download button is
        // hidden.
        assertEquals(app.getString(R.string.downloading) + "100%", ((TextView) detail.findViewById(R.id.progress)).getText().toString());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.download).getVisibility());

        // Feeds the detail's OK result back; after reloading, N_beach loses its badge while N_0
        // stays applied because nothing was applied.
        shadowOf(activity).receiveResult(detailIntent, Activity.RESULT_OK, null);
        waitUntil(() -> grid(activity).equals("N_0* N_beach N_local+"));
    }

    @Test
    public void aFailedDownloadOffersTheDownloadButtonAgain() throws Exception {
        // The entity points at gone.jpg, which the served folder does not contain.
        Intent intent = new Intent(app, DefaultThemeDetailActivity.class)
                .putExtra("themeEntity", new SimpleThemeEntity("N_gone", server.getBaseUrl() + "gone.jpg"));
        DefaultThemeDetailActivity detail = Robolectric.buildActivity(DefaultThemeDetailActivity.class, intent).setup().get();
        // The server answers 404 at once; by then the download has started and shown its progress.
        Thread.sleep(500);
        waitUntil(() -> detail.findViewById(R.id.download).getVisibility() == View.VISIBLE);
        // After the failure the progress text is hidden while the download button is back, so a
        // retry is possible.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void applyingSavesTheThemeOpensPasswordSetupAndSetsLockScreenAndOverlayBackgrounds() throws Exception {
        // Both views are attached to the window before applying so the test can see their
        // backgrounds change afterwards.
        LockScreenView lockView = new LockScreenView(app);
        ScreenSwitcherView overlay = new ScreenSwitcherView(app);
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(lockView, new WindowManager.LayoutParams());
        windowManager.addView(overlay, new WindowManager.LayoutParams());
        idle();
        // Before applying, neither view shows the 48 x 32 theme image.
        assertFalse(isThemeImage(((ImageView) lockView.findViewById(R.id.background)).getDrawable()));
        assertFalse(isThemeImage(overlay.getScreenViewpager().getBackground()));

        // detailIntent always uses beach.jpg, so the download stores the 48 x 32 image under
        // N_beach.
        DefaultThemeDetailActivity detail = openDetail(detailIntent("N_beach"));
        detail.findViewById(R.id.apply).performClick();
        idle();

        // With no password stored, apply saves the id and opens ChangePasswordActivity with keypad
        // type 1; the next test shows a stored gesture password giving 0.
        assertEquals("N_beach", AppSettings.getApplyThemeId(app));
        Intent setup = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals(1, setup.getIntExtra("default_keypad_type", -1));
        // Views already attached pick up the theme image without being recreated.
        assertTrue(isThemeImage(overlay.getScreenViewpager().getBackground()));
        assertTrue(isThemeImage(((ImageView) lockView.findViewById(R.id.background)).getDrawable()));
    }

    @Test
    public void applyAsksOnlyForTheMissingPasswordKindAndFailsWithoutTheImage() throws Exception {
        // The image is written directly, so applyTheme needs no download.
        writeJpeg(new File(themeDir, "N_beach.jpg"), 48, 32);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SimpleThemeEntity beach = new SimpleThemeEntity("N_beach", null);
        // With only a gesture password stored, apply returns true and asks for keypad type 0.
        PrefsHelper.getInstance(app).putString("gesture_password", "1235");
        assertTrue(ThemeStorage.applyTheme(activity, beach));
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("default_keypad_type", -1));

        // With both password kinds stored, no setup screen starts.
        PrefsHelper.getInstance(app).putString("number_password", "1234");
        assertTrue(ThemeStorage.applyTheme(activity, beach));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // N_gone has no image file, so applyTheme returns false and leaves the stored id at N_0.
        AppSettings.setApplyThemeId(app, "N_0");
        assertFalse(ThemeStorage.applyTheme(activity, new SimpleThemeEntity("N_gone", null)));
        assertEquals("N_0", AppSettings.getApplyThemeId(app));
    }

    @Test
    public void tappingADownloadedThemeOrTheDefaultSelectsItDirectly() throws Exception {
        writeJpeg(new File(themeDir, "N_local.jpg"), 20, 20);
        ThemeActivity activity = openThemes();
        // N_local shows unbadged because its file exists, and the default is framed.
        assertEquals("N_0* N_local", grid(activity));

        // Tapping a downloaded theme or the default moves the frame and stored id at once, and no
        // screen is started.
        tap(activity, 1);
        assertEquals("N_0 N_local*", grid(activity));
        assertEquals("N_local", AppSettings.getApplyThemeId(app));
        tap(activity, 0);
        assertEquals("N_0* N_local", grid(activity));
        assertEquals("N_0", AppSettings.getApplyThemeId(app));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anAppliedThemeWhoseImageIsGoneFallsBackToTheDefault() throws Exception {
        // The stored id names a theme with no image; opening the screen frames N_0 and writes N_0
        // back to the settings.
        AppSettings.setApplyThemeId(app, "N_gone");
        writeJpeg(new File(themeDir, "N_local.jpg"), 20, 20);
        assertEquals("N_0* N_local", grid(openThemes()));
        assertEquals("N_0", AppSettings.getApplyThemeId(app));
    }

    private ThemeActivity openThemes() throws Exception {
        // The list loads off the main thread, so the wait polls until the fragment exists and the
        // grid has at least one item.
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        waitUntil(() -> fragment(activity) != null && !grid(activity).isEmpty());
        return activity;
    }

    private static ApplockThemeFragment fragment(ThemeActivity activity) {
        // The theme fragment is taken as the first one; null means it is not attached yet.
        List<?> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : (ApplockThemeFragment) fragments.get(0);
    }

    private Intent detailIntent(String themeId) {
        // The image URL is beach.jpg whatever the id, so the download is saved under the given id.
        return new Intent(app, DefaultThemeDetailActivity.class)
                .putExtra("themeEntity", new SimpleThemeEntity(themeId, server.getBaseUrl() + "beach.jpg"));
    }

    private DefaultThemeDetailActivity openDetail(Intent intent) throws Exception {
        DefaultThemeDetailActivity detail = Robolectric.buildActivity(DefaultThemeDetailActivity.class, intent).setup().get();
        // RESULT_OK marks the image as ready on disk, and the apply button must be visible by
        // then.
        waitUntil(() -> shadowOf(detail).getResultCode() == Activity.RESULT_OK);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.apply).getVisibility());
        return detail;
    }

    private static String grid(ThemeActivity activity) {
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rv);
        // Forces a 1080 x 1920 measure and layout so the RecyclerView binds its children in a test
        // window; only items laid out in that area appear in the string.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View item = rv.getChildAt(i);
            // The entity is found by adapter position, not child index; e.g. frame visible and
            // badge hidden gives N_local*, both hidden gives N_0.
            SimpleThemeEntity entity = ((app.lock.core.ThemeListAdapter) rv.getAdapter()).getThemes().get(rv.getChildAdapterPosition(item));
            s.append(i > 0 ? " " : "").append(entity.getThemeId())
                    .append(item.findViewById(R.id.selected).getVisibility() == View.VISIBLE ? "*" : "")
                    .append(item.findViewById(R.id.iv_download).getVisibility() == View.VISIBLE ? "+" : "");
        }
        return s.toString();
    }

    private static void tap(ThemeActivity activity, int position) {
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rv);
        View item = rv.getChildAt(position);
        // Centre of the child in RecyclerView coordinates; DOWN then UP 50 ms later at the same
        // point counts as a tap, and idle runs the click handler.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The theme image beach.jpg is 48 x 32; the built-in backgrounds are not. */
    private static boolean isThemeImage(Drawable drawable) {
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 48
                && ((BitmapDrawable) drawable).getBitmap().getHeight() == 32;
    }

    private static void writeJpeg(File file, int width, int height) throws Exception {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // Polls every 10 ms for up to 10 s, idling the main looper each round so results posted
        // from background threads are delivered; an already true condition returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * PrefsHelper keeps the first test's preferences, ThemeListLoader its in-flight marker, LocalBroadcastManager the
     * receivers of earlier tests' theme screens (never unregistered), which would reload and fetch on this test's results.
     */
    private static void resetStatics() throws Exception {
        // Nulls these four static fields through reflection so state held by an earlier test is
        // not seen by this one.
        for (Field field : new Field[]{PrefsHelper.class.getDeclaredField("instance"),
                PrefsHelper.class.getDeclaredField("sharedPreferences"), ThemeListLoader.class.getDeclaredField("instance"),
                LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
