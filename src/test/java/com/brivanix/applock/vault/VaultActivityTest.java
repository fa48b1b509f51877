/*
 * Drives VaultActivity end to end under Robolectric. Hidden files are seeded in the photo and
 * video vault directories, the activity is built from an explicit intent, and each tab's grid is
 * polled until it is filled. Each step turns on edit, selects cells, presses unlock or delete and
 * confirms the dialog, then checks device storage and which MediaStore table the recording
 * provider saw an insert for. The add flow follows each started-for-result intent through the
 * gallery screens by hand and feeds RESULT_OK back so the tab reloads. A second test recreates the
 * activity while a move-out is held inside the provider's insert.
 */
package com.brivanix.applock.vault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.ImageGalleryActivity;
import com.brivanix.applock.activity.ListVideoActivity;
import com.brivanix.applock.activity.VaultActivity;
import com.brivanix.applock.activity.VideoGalleryActivity;
import com.brivanix.applock.entity.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.lock.core.VaultMediaFiles;

import java.io.File;
import java.time.Duration;

import static com.brivanix.applock.vault.VaultTestSupport.click;
import static com.brivanix.applock.vault.VaultTestSupport.confirm;
import static com.brivanix.applock.vault.VaultTestSupport.hidden;
import static com.brivanix.applock.vault.VaultTestSupport.pick;
import static com.brivanix.applock.vault.VaultTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two-tab vault screen, which nothing in the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VaultActivityTest {

    /**
     * The steps depend on each other: which photos the first unhide and delete remove decides what
     * remains, and the clip moved out here is the same file the add flow hides again later.
     */
    @Test
    public void explicitIntentOpensTabsThatUnhideDeleteAndHideIntoThemselves() throws Exception {
        // Runs before any file is seeded, because the reset deletes both vault directories and
        // installs the provider whose inserts are checked below.
        VaultTestSupport.MediaStoreProvider mediaStore = VaultTestSupport.resetVault();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, VaultActivity.class);
        // Fails early if no manifest entry resolves this explicit intent.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        // The flag picks the directory: true gives the one the photo tab lists, false the one the
        // video tab lists.
        String photoDir = VaultMediaFiles.getMediaDir(app, true).getPath();
        // The modified times 1000000 and 2000000 set the grid order, newest first: b.jpg is cell
        // 0, so the first unhide moves b.jpg out and the delete that follows removes a.jpg.
        File a = hidden(photoDir, "DCIM/a.jpg", 1000000);
        hidden(photoDir, "DCIM/b.jpg", 2000000);
        File clip = hidden(VaultMediaFiles.getMediaDir(app, false).getPath(), "Movies/trip.mp4", 1000000);
        // Gives Robolectric's media player shadow a 5000 ms duration and no preparation delay for
        // this clip's source, so reading the video through MediaPlayer has info to return.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));

        final VaultActivity activity = Robolectric.buildActivity(VaultActivity.class, intent).setup().get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals("Photos", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.txt_title)).getText().toString());
        assertEquals("Videos", ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.txt_title)).getText().toString());
        // FragmentPagerAdapter tags each page fragment android:switcher:<pager id>:<position>, so
        // the two tab fragments are found without going through the pager.
        final Fragment photoTab = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        final Fragment videoTab = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
        // The tab fills its grid asynchronously; until() runs the main looper and polls, and a
        // count of 2 means both seeded photos are listed.
        until(() -> grid(photoTab).getAdapter() != null && grid(photoTab).getAdapter().getCount() == 2);

        // Edit turns on selection mode, so pick() selects the cell instead of opening the viewer.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        pick(grid(photoTab), 0);
        click(photoTab.getView().findViewById(R.id.unlock));
        confirm();
        until(() -> grid(photoTab).getAdapter().getCount() == 1);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/b.jpg").exists());
        // Index 0 is the first insert since the reset: the unhidden photo was registered in the
        // images table.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaStore.inserts.get(0));
        pick(grid(photoTab), 0);
        click(photoTab.getView().findViewById(R.id.delete));
        confirm();
        until(() -> grid(photoTab).getAdapter().getCount() == 0);
        assertFalse(a.exists());

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Waits for the video tab's adapter to exist at all and to list the one seeded clip.
        until(() -> grid(videoTab).getAdapter() != null && grid(videoTab).getAdapter().getCount() == 1);
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        // The one clip is selected with the tab's select-all button rather than by picking a cell.
        click(videoTab.getView().findViewById(R.id.select_all));
        click(videoTab.getView().findViewById(R.id.unlock));
        confirm();
        until(() -> new File(Environment.getExternalStorageDirectory(), "Movies/trip.mp4").exists());
        // Index 1 because the photo unhide recorded the first insert.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaStore.inserts.get(1));

        // Add hides what was just moved out again, from the device gallery straight into the
        // folder the tab lists.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Add starts the video gallery for a result; Robolectric only records started activities,
        // so the intent is taken from the shadow and the gallery is built from it.
        click(videoTab.getView().findViewById(R.id.add));
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        VideoGalleryActivity videoGallery = Robolectric.buildActivity(VideoGalleryActivity.class, add).setup().get();
        final GridView videoGroups = (GridView) videoGallery.findViewById(R.id.main_grid);
        // This MediaStore lists both files in either table.
        until(() -> videoGroups.getAdapter() != null && videoGroups.getAdapter().getCount() == 2);
        // The group order is not fixed, so the Movies group's index is read: 0 if the first item's
        // parent name is Movies, else 1.
        int movies = "Movies".equals(((MediaItem) videoGroups.getAdapter().getItem(0)).getRealParentName()) ? 0 : 1;
        videoGroups.performItemClick(videoGroups.getAdapter().getView(movies, null, videoGroups), movies, 0);
        // Tapping a group starts the video list for a result with that group's videos.
        Intent listIntent = shadowOf(videoGallery).getNextStartedActivityForResult().intent;
        ListVideoActivity list = Robolectric.buildActivity(ListVideoActivity.class, listIntent).setup().get();
        pick((GridView) list.findViewById(R.id.main_grid), 0);
        // With the clip selected, menu item 1 moves it off the device, as the next assertion
        // checks.
        shadowOf(list).clickMenuItem(1);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Movies/trip.mp4").exists());
        // Feeding RESULT_OK back for the add request is what makes the tab reload and list the
        // clip again.
        shadowOf(activity).receiveResult(add, Activity.RESULT_OK, null);
        until(() -> grid(videoTab).getAdapter().getCount() == 1);

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(0);
        click(photoTab.getView().findViewById(R.id.add));
        add = shadowOf(activity).getNextStartedActivityForResult().intent;
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, add).setup().get();
        GridView photos = (GridView) gallery.findViewById(R.id.main_grid);
        // The group opens inside ImageGalleryActivity itself: the same grid is then used to pick a
        // photo, with no new activity built.
        photos.performItemClick(null, 0, 0);
        pick(photos, 0);
        shadowOf(gallery).clickMenuItem(1);
        // The gallery finishes itself after hiding, and b.jpg is gone from DCIM.
        assertTrue(gallery.isFinishing());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "DCIM/b.jpg").exists());
        shadowOf(activity).receiveResult(add, Activity.RESULT_OK, null);
        // Visibility is awaited as well as the count, because the tab had been emptied before this
        // add.
        until(() -> grid(photoTab).getVisibility() == android.view.View.VISIBLE && grid(photoTab).getAdapter().getCount() == 1);
    }

    /**
     * Rotates the screen while the unhide's work is stopped inside the provider's insert, then
     * checks that the move-out still completes and no dialog is left showing.
     */
    @Test
    public void turningTheScreenDuringAMoveOutNeitherCrashesNorLeavesItsDialog() throws Exception {
        VaultTestSupport.MediaStoreProvider mediaStore = VaultTestSupport.resetVault();
        Context app = RuntimeEnvironment.getApplication();
        File clip = hidden(VaultMediaFiles.getMediaDir(app, false).getPath(), "Movies/trip.mp4", 1000000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ActivityController<VaultActivity> controller = Robolectric.buildActivity(VaultActivity.class, new Intent(app, VaultActivity.class)).setup();
        final Fragment videoTab = controller.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
        ((ViewPager) controller.get().findViewById(R.id.viewpager)).setCurrentItem(1);
        until(() -> grid(videoTab).getAdapter() != null && grid(videoTab).getAdapter().getCount() == 1);
        shadowOf(controller.get()).clickMenuItem(R.id.action_edit);
        click(videoTab.getView().findViewById(R.id.select_all));
        click(videoTab.getView().findViewById(R.id.unlock));
        // The move-out waits at its MediaStore insert until the screen has turned.
        synchronized (mediaStore) {
            // Holding the provider's monitor blocks its synchronized insert, so the worker cannot
            // finish the move-out until recreate() has destroyed and rebuilt the activity and this
            // block ends.
            confirm();
            controller.recreate();
        }
        // Once the monitor is released the waiting insert goes through; 500 ms more of main looper
        // time then runs whatever the finished move-out posts before the checks.
        until(() -> mediaStore.inserts.size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Movies/trip.mp4").exists());
        // getLatestDialog returns the last dialog shown, which may belong to the destroyed
        // instance; it must not still be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Looked up through the tab's own view because both tabs hold a child_grid, and a search from
     * the activity would return the first one it meets.
     */
    private static GridView grid(Fragment tab) {
        return (GridView) tab.getView().findViewById(R.id.child_grid);
    }
}
