/*
 * Test helpers in which resetVault must come first: it waits for the application's startup thread,
 * clears the vault database and directories and registers a provider that records insert tables.
 * folder, deviceFile and hidden then seed state, while until, pick, click and confirm drive the
 * screens and run the main looper so that posted work and worker results are seen.
 */
package com.brivanix.applock.vault;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.activity.ImageGalleryActivityTest;
import com.brivanix.applock.entity.VaultEntity;

import butterknife.internal.DebouncingOnClickListener;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.lock.core.VaultMediaFiles;
import app.lock.core.VaultRepository;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the vault tests share: a clean vault, the device's MediaStore, waiting on the screens'
 * worker threads, and taps.
 */
class VaultTestSupport {

    /**
     * ImageGalleryActivityTest's MediaStore, also noting the table each insert goes to.
     */
    public static class MediaStoreProvider extends ImageGalleryActivityTest.FakeMediaProvider {
        /**
         * Insert tables in call order, so index 0 is the first insert after a reset; add() goes
         * through super.insert so seeded rows are not counted.
         */
        final List<Uri> inserts = new ArrayList<>();

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            inserts.add(uri);
            return super.insert(uri, values);
        }

        /**
         * Seeds one row per file with only the DATA column, skipping the recording override.
         */
        void add(Uri table, File... files) {
            for (File file : files) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                super.insert(table, values);
            }
        }
    }

    /**
     * The vault paths, the database and Butterknife's click gate survive from test to test; the
     * lock screen is kept away. Each test's application starts a thread that registers the folders
     * earlier tests left under the vault paths: it must be done before the vault is cleared.
     */
    static MediaStoreProvider resetVault() throws Exception {
        // Joins every live thread whose class is nested in AppLockerApplication; a thread that has
        // already finished returns at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == AppLockerApplication.class) {
                thread.join();
            }
        }
        ((AppLockerApplication) RuntimeEnvironment.getApplication()).lockRequired = false;
        // Sets Butterknife's static click gate back to open, as an earlier test may have left it
        // closed.
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
        // Clearing the cached static database makes getVaultDb open it again for this test's
        // application before every VaultEntity row is deleted.
        Field db = VaultRepository.class.getDeclaredField("vaultDb");
        db.setAccessible(true);
        db.set(null, null);
        VaultRepository.getVaultDb(RuntimeEnvironment.getApplication()).deleteAll(VaultEntity.class);
        // Both vault directories are removed with all their contents; deleteQuietly ignores a
        // directory that is missing.
        FileUtils.deleteQuietly(new File(VaultMediaFiles.photoDirPath));
        FileUtils.deleteQuietly(new File(VaultMediaFiles.videoDirPath));
        // A new provider is registered under the MediaStore authority each time, so inserts starts
        // empty.
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    static VaultEntity folder(int type, String name) {
        VaultEntity entity = new VaultEntity();
        entity.setType(type);
        entity.setName(name);
        // type 0 puts the folder under the photo directory and any other type under the video one;
        // saving the entity lets the screens find it.
        entity.setPath((type == 0 ? VaultMediaFiles.photoDirPath : VaultMediaFiles.videoDirPath) + "/" + name);
        VaultRepository.addVaultEntity(RuntimeEnvironment.getApplication(), entity);
        return entity;
    }

    static File deviceFile(String relativePath) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        // The file's content is its own relative path; writeStringToFile creates missing parent
        // directories.
        FileUtils.writeStringToFile(file, relativePath, "UTF-8");
        return file;
    }

    /**
     * A file hidden as the app hides it: under its encoded name in the vault folder.
     */
    static File hidden(String vaultDir, String relativePath, long modified) throws Exception {
        File original = new File(Environment.getExternalStorageDirectory(), relativePath);
        // The encoded name comes from the full device path, so a given relative path always maps
        // to the same vault name.
        File file = new File(vaultDir, VaultMediaFiles.encodeFileName(original.getPath()));
        FileUtils.writeStringToFile(file, relativePath, "UTF-8");
        // The grids list newest first, so callers pass distinct times such as 1000000 and 2000000
        // to fix the order.
        file.setLastModified(modified);
        return file;
    }

    /**
     * Up to 500 rounds of 20 ms main looper time and a 10 ms real sleep for worker threads, about
     * 10 s of looper time and 5 s of sleep, before failing.
     */
    static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Taps a cell of a media grid: selects it in selection mode, else opens the viewer.
     */
    static void pick(GridView grid, int position) {
        // Clicks the child_image of a view the adapter makes fresh for that position, so the grid
        // need not be laid out.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.child_image).performClick();
    }

    /**
     * Butterknife takes one click per main looper turn.
     */
    static void click(View view) {
        view.performClick();
        // Idling the main looper runs Butterknife's posted re-enable, so the next click is taken.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the dialog on screen.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the button click posted before the test checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A finger down and up in the middle of the view, then the ripple runs out.
     */
    static void tap(View view) {
        // Down and up share the down time; the up is stamped 50 ms later, and for a view 200
        // pixels wide x is 100.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 500 ms of main looper time lets the ripple finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
