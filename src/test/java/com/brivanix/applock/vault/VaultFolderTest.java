/*
 * Tests one vault folder screen and its full-screen viewer, each built by Robolectric from the
 * intent the previous screen started for a result. A folder is saved in the vault database and
 * files are seeded in it under encoded names, and open() waits until the folder's grid holds the
 * expected count or its empty view shows. Selection, unhide, delete, share and the add flow are
 * driven by taps and confirmed dialogs. Their effect is checked on disk, in the provider's
 * recorded inserts, and in the grid after the viewer's result is passed back using the request
 * intent kept in viewerIntent.
 */
package com.brivanix.applock.vault;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.ListVideoActivity;
import com.brivanix.applock.activity.PhotoVaultSecondActivity;
import com.brivanix.applock.activity.ShowImageActivity;
import com.brivanix.applock.activity.VideoGalleryActivity;
import com.brivanix.applock.entity.MediaItem;
import com.brivanix.applock.entity.VaultEntity;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import app.lock.core.MediaGridAdapter;
import app.lock.core.VaultMediaFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static com.brivanix.applock.vault.VaultTestSupport.click;
import static com.brivanix.applock.vault.VaultTestSupport.confirm;
import static com.brivanix.applock.vault.VaultTestSupport.deviceFile;
import static com.brivanix.applock.vault.VaultTestSupport.folder;
import static com.brivanix.applock.vault.VaultTestSupport.hidden;
import static com.brivanix.applock.vault.VaultTestSupport.pick;
import static com.brivanix.applock.vault.VaultTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One vault folder (PhotoVaultSecondActivity) and its viewer (ShowImageActivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VaultFolderTest {
    /**
     * Replaced for every test by setUp; its inserts list holds the table of each MediaStore insert
     * in call order.
     */
    private VaultTestSupport.MediaStoreProvider mediaStore;
    /**
     * Set by view() so a test can pass the viewer's result back to the folder against the same
     * request intent.
     */
    private Intent viewerIntent;

    @Before
    public void setUp() throws Exception {
        mediaStore = VaultTestSupport.resetVault();
    }

    /**
     * The entity travels as the entity extra. For items of 0 it waits on the empty view instead,
     * since a count of 0 could also mean the list has not loaded yet.
     */
    private static PhotoVaultSecondActivity open(VaultEntity entity, final int items) throws Exception {
        final PhotoVaultSecondActivity folder = Robolectric.buildActivity(PhotoVaultSecondActivity.class,
                new Intent().putExtra("entity", entity)).setup().get();
        until(() -> items == 0 ? folder.findViewById(R.id.rl_no_data).getVisibility() == View.VISIBLE
                : grid(folder).getAdapter() != null && grid(folder).getAdapter().getCount() == items);
        return folder;
    }

    private static GridView grid(Activity activity) {
        return (GridView) activity.findViewById(R.id.child_grid);
    }

    /**
     * Outside selection mode tapping a cell starts ShowImageActivity for a result; that intent is
     * kept in viewerIntent and used to build the viewer.
     */
    private ShowImageActivity view(PhotoVaultSecondActivity folder, int position) {
        pick(grid(folder), position);
        viewerIntent = shadowOf(folder).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ShowImageActivity.class, viewerIntent).setup().get();
    }

    private static String title(ShowImageActivity viewer) {
        return ((TextView) viewer.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void hidesVideoFromFolderAddButtonThroughDeviceVideoFolders() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        VaultEntity clips = folder(1, "Clips");
        File trip = deviceFile("Movies/trip.mp4");
        // Three files that exist in two parent folders, plus gone.mp4, which is never written, so
        // the gallery should show two groups, Movies and DCIM.
        mediaStore.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, trip, deviceFile("Movies/sea.mp4"),
                deviceFile("DCIM/cam.mp4"), new File(Environment.getExternalStorageDirectory(), "Movies/gone.mp4"));
        PhotoVaultSecondActivity folder = open(clips, 0);

        // On a type 1 folder the add button starts the device video gallery for a result.
        click(folder.findViewById(R.id.flb_add));
        Intent galleryIntent = shadowOf(folder).getNextStartedActivityForResult().intent;
        final VideoGalleryActivity gallery = Robolectric.buildActivity(VideoGalleryActivity.class, galleryIntent).setup().get();
        final GridView groups = (GridView) gallery.findViewById(R.id.main_grid);
        until(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 2);
        // The row of a file no longer on the device is dropped.
        assertEquals(3, gallery.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
        // As in the tab test, the Movies group's index is read rather than assumed.
        int movies = "Movies".equals(((MediaItem) groups.getAdapter().getItem(0)).getRealParentName()) ? 0 : 1;
        groups.performItemClick(groups.getAdapter().getView(movies, null, groups), movies, 0);

        Intent listIntent = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(ListVideoActivity.class.getName(), listIntent.getComponent().getClassName());
        // The list gets the group's videos as the data extra: trip.mp4 and sea.mp4, both under
        // Movies.
        ArrayList<MediaItem> videos = listIntent.getParcelableArrayListExtra("data");
        assertEquals(2, videos.size());
        ListVideoActivity list = Robolectric.buildActivity(ListVideoActivity.class, listIntent).setup().get();
        pick((GridView) list.findViewById(R.id.main_grid), 0);
        // With trip.mp4 selected, menu item 1 hides it and finishes the list.
        shadowOf(list).clickMenuItem(1);

        assertTrue(list.isFinishing());
        assertFalse(trip.exists());
        // The file now sits in the folder's directory under encodeFileName of its device path, the
        // same name hidden() gives seeded files.
        assertTrue(new File(clips.getPath(), VaultMediaFiles.encodeFileName(trip.getPath())).exists());
        // RESULT_OK is passed down the chain by hand: the list's result to the gallery, which sets
        // its own RESULT_OK, then the gallery's to the folder, which reloads to one item.
        shadowOf(gallery).receiveResult(listIntent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        shadowOf(folder).receiveResult(galleryIntent, Activity.RESULT_OK, null);
        until(() -> grid(folder).getAdapter() != null && grid(folder).getAdapter().getCount() == 1);
    }

    @Test
    public void viewsHiddenPhotosFullScreenSwipesAndPlaysHiddenVideo() throws Exception {
        VaultEntity trips = folder(0, "Trips");
        hidden(trips.getPath(), "DCIM/a.jpg", 1000000);
        File b = hidden(trips.getPath(), "DCIM/b.jpg", 2000000);
        // b.jpg gets a real 8 by 8 PNG so Glide can decode it, while a.jpg keeps text content;
        // b.jpg, modified later, is cell 0 and the first page.
        try (FileOutputStream out = new FileOutputStream(b)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The title is position plus one over the folder's count, so cell 0 of two shows 1/2.
        ShowImageActivity viewer = view(open(trips, 2), 0);
        assertEquals("1/2", title(viewer));
        // The newest photo, decoded from its file by Glide.
        final ImageView photo = (ImageView) ((ViewPager) viewer.findViewById(R.id.viewpager)).getChildAt(0)
                .findViewById(R.id.pv_item_vp_activity_big_pic);
        // Glide decodes off the main thread; polling until the ImageView holds its drawable shows
        // the file was read.
        until(() -> photo.getDrawable() instanceof GlideBitmapDrawable);
        ((ViewPager) viewer.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Swiping to page 1 updates the title to 2/2.
        assertEquals("2/2", title(viewer));

        VaultEntity clips = folder(1, "Clips");
        File video = hidden(clips.getPath(), "Movies/trip.mp4", 1000000);
        ShowImageActivity player = view(open(clips, 1), 0);
        ViewPager pages = (ViewPager) player.findViewById(R.id.viewpager);
        pages.getChildAt(0).findViewById(R.id.iv_play).performClick();
        Intent play = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(Uri.fromFile(video), play.getData());
    }

    @Test
    public void unhidesSelectedPhotoAndViewedVideoToTheirPathsAndTables() throws Exception {
        VaultEntity trips = folder(0, "Trips");
        File a = hidden(trips.getPath(), "DCIM/a.jpg", 1000000);
        hidden(trips.getPath(), "DCIM/b.jpg", 2000000);
        final PhotoVaultSecondActivity photos = open(trips, 2);
        shadowOf(photos).clickMenuItem(R.id.action_edit);
        // Cell 1 is a.jpg, the older of the two, so a.jpg is what moves back to DCIM.
        pick(grid(photos), 1);
        click(photos.findViewById(R.id.rp_unlock));
        confirm();
        until(() -> grid(photos).getAdapter().getCount() == 1);
        assertFalse(a.exists());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg").exists());
        // The first insert since the reset went to the images table.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaStore.inserts.get(0));

        VaultEntity clips = folder(1, "Clips");
        File video = hidden(clips.getPath(), "Movies/trip.mp4", 1000000);
        final PhotoVaultSecondActivity videos = open(clips, 1);
        ShowImageActivity viewer = view(videos, 0);
        // Unhiding from the viewer moves the video out and finishes the viewer; the folder only
        // drops it once it gets the viewer's result intent.
        viewer.findViewById(R.id.rp_unlock).performClick();
        confirm();
        assertFalse(video.exists());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Movies/trip.mp4").exists());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaStore.inserts.get(1));
        assertTrue(viewer.isFinishing());
        shadowOf(videos).receiveResult(viewerIntent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        // Read with no wait: the grid must be empty as soon as receiveResult returns.
        assertEquals(0, grid(videos).getAdapter().getCount());
    }

    @Test
    public void selectsAllOrNoneAndDeletesFromSelectionAndFromViewer() throws Exception {
        VaultEntity trips = folder(0, "Trips");
        File a = hidden(trips.getPath(), "DCIM/a.jpg", 1000000);
        hidden(trips.getPath(), "DCIM/b.jpg", 2000000);
        File c = hidden(trips.getPath(), "DCIM/c.jpg", 3000000);
        final PhotoVaultSecondActivity folder = open(trips, 3);
        shadowOf(folder).clickMenuItem(R.id.action_edit);
        assertEquals(View.VISIBLE, folder.findViewById(R.id.toolbar_menu_container).getVisibility());
        pick(grid(folder), 0);
        // With one cell already picked, rp_all selects all three, and pressing it again clears the
        // selection.
        click(folder.findViewById(R.id.rp_all));
        assertEquals(3, ((MediaGridAdapter) grid(folder).getAdapter()).getSelectedPositions().size());
        click(folder.findViewById(R.id.rp_all));
        assertEquals(0, ((MediaGridAdapter) grid(folder).getAdapter()).getSelectedPositions().size());

        // Cell 0 is c.jpg, the newest, so this delete removes c.jpg.
        pick(grid(folder), 0);
        click(folder.findViewById(R.id.rp_delete));
        confirm();
        until(() -> grid(folder).getAdapter().getCount() == 2);
        assertFalse(c.exists());

        // Edit again leaves selection mode, so the pick inside view() opens the viewer instead of
        // selecting.
        shadowOf(folder).clickMenuItem(R.id.action_edit);
        ShowImageActivity viewer = view(folder, 1);
        // Of the remaining b.jpg and a.jpg, cell 1 is a.jpg, shown as 2/2.
        assertEquals("2/2", title(viewer));
        viewer.findViewById(R.id.rp_delete).performClick();
        confirm();
        assertFalse(a.exists());
        // The deleted page is dropped from the pager, leaving 1/1.
        assertEquals("1/1", title(viewer));
        shadowOf(folder).receiveResult(viewerIntent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        assertEquals(1, grid(folder).getAdapter().getCount());
    }

    @Test
    public void backLeavesSelectionModeWithTheAddButtonBackSoEditSelectsAgain() throws Exception {
        VaultEntity trips = folder(0, "Trips");
        hidden(trips.getPath(), "DCIM/a.jpg", 1000000);
        PhotoVaultSecondActivity folder = open(trips, 1);
        shadowOf(folder).clickMenuItem(R.id.action_edit);
        // Back leaves selection mode instead of closing the screen: the add button shows again and
        // the toolbar menu is hidden.
        folder.onBackPressed();
        assertEquals(View.VISIBLE, folder.findViewById(R.id.flb_add).getVisibility());
        assertEquals(View.INVISIBLE, folder.findViewById(R.id.toolbar_menu_container).getVisibility());

        shadowOf(folder).clickMenuItem(R.id.action_edit);
        // A second edit turns selection mode on again, so back reset the state that edit toggles.
        assertTrue(((MediaGridAdapter) grid(folder).getAdapter()).isSelectionMode());
    }

    @Test
    public void sharesViewedPhotoUnderItsOwnNameAndRenamesItBack() throws Exception {
        VaultEntity trips = folder(0, "Trips");
        File photo = hidden(trips.getPath(), "DCIM/cat.jpg", 1000000);
        ShowImageActivity viewer = view(open(trips, 1), 0);

        // Sharing renames the hidden file to its plain name, cat.jpg, in the same folder and
        // starts a chooser for a result that wraps the send intent.
        viewer.findViewById(R.id.rp_share).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(viewer).getNextStartedActivityForResult();
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        File shared = new File(trips.getPath(), "cat.jpg");
        assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/*", send.getType());
        assertTrue(shared.exists());
        assertFalse(photo.exists());

        // A cancelled chooser result renames the file back to its encoded name.
        shadowOf(viewer).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertTrue(photo.exists());
        assertFalse(shared.exists());
    }
}
