/*
 * Exercises the photo and video vault screens under Robolectric: the folder list, creating and
 * deleting folders, opening one, hiding a device photo into the vault and re-registering folders
 * found on disk at start. Each test begins with resetVault, which returns the media store provider
 * the hiding test fills. Folders and hidden files are then built with VaultTestSupport helpers
 * before PhotoVaultActivity starts. Folder lists load off the main thread, so checks wait with
 * until on a row count or another visible result rather than asserting right after setup.
 */
package com.brivanix.applock.vault;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.activity.ImageGalleryActivity;
import com.brivanix.applock.activity.PhotoVaultActivity;
import com.brivanix.applock.activity.PhotoVaultSecondActivity;
import com.brivanix.applock.entity.VaultEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.lock.core.VaultMediaFiles;
import app.lock.core.VaultRepository;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static com.brivanix.applock.vault.VaultTestSupport.click;
import static com.brivanix.applock.vault.VaultTestSupport.deviceFile;
import static com.brivanix.applock.vault.VaultTestSupport.folder;
import static com.brivanix.applock.vault.VaultTestSupport.hidden;
import static com.brivanix.applock.vault.VaultTestSupport.pick;
import static com.brivanix.applock.vault.VaultTestSupport.tap;
import static com.brivanix.applock.vault.VaultTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A fixed screen size and density keep layout and the number of rows laid out the same on every
 * run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoVaultActivityTest {
    /**
     * Returned by resetVault; the hiding test adds a device photo to it and later checks that its
     * rows are gone.
     */
    private VaultTestSupport.MediaStoreProvider mediaStore;

    @Before
    public void setUp() throws Exception {
        // Clears vault folders, files and registrations left by an earlier test.
        mediaStore = VaultTestSupport.resetVault();
    }

    /**
     * rows counts list children including the default folder, so one custom folder means rows = 2.
     */
    private PhotoVaultActivity start(boolean isPhoto, final int rows) throws Exception {
        final PhotoVaultActivity activity = Robolectric.buildActivity(PhotoVaultActivity.class,
                new Intent().putExtra("isPhoto", isPhoto)).setup().get();
        until(() -> list(activity).getChildCount() == rows);
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.rv_photos);
    }

    /**
     * Reads a view's text from the folder list by child index, not by adapter position.
     */
    private static String text(Activity activity, int row, int id) {
        return ((TextView) list(activity).getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void listsFoldersDefaultFirstWithCountsAndNewestCover() throws Exception {
        // Trips gets two hidden files and the default folder one; b.jpg, made with the larger
        // third argument, is the file expected as the cover.
        VaultEntity trips = folder(0, "Trips");
        folder(1, "Clips");
        hidden(trips.getPath(), "DCIM/a.jpg", 1000000);
        File newest = hidden(trips.getPath(), "DCIM/b.jpg", 2000000);
        hidden(VaultMediaFiles.photoDirPath + "/default", "DCIM/c.jpg", 1000000);

        // The default My photos row comes first with its one file, then Trips with two.
        PhotoVaultActivity photos = start(true, 2);
        assertEquals("Photo vault", ((Toolbar) photos.findViewById(R.id.toolbar)).getTitle());
        assertEquals("My photos", text(photos, 0, R.id.tv_name));
        assertEquals("1", text(photos, 0, R.id.tv_count));
        assertEquals("Trips", text(photos, 1, R.id.tv_name));
        assertEquals("2", text(photos, 1, R.id.tv_count));
        // The cover path is read back from a tag on the row's image view.
        assertEquals(newest.getPath(), list(photos).getChildAt(1).findViewById(R.id.iv).getTag(R.id.url));

        // The empty default video folder shows 0 and has the placeholder drawable id as its tag
        // instead of a path.
        PhotoVaultActivity videos = start(false, 2);
        assertEquals("My videos", text(videos, 0, R.id.tv_name));
        assertEquals("0", text(videos, 0, R.id.tv_count));
        assertEquals(R.drawable.ic_default_vault_photo, list(videos).getChildAt(0).findViewById(R.id.iv).getTag(R.id.url));
        assertEquals("Clips", text(videos, 1, R.id.tv_name));
    }

    @Test
    public void createsFolderFromFabMenuAfterEmptyBlankTooLongAndExistingNames() throws Exception {
        folder(0, "Trips");
        PhotoVaultActivity activity = start(true, 2);
        activity.findViewById(R.id.flb_folder).performClick();
        // The dialog opens the keyboard 300 ms after it shows, before anyone types.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CreateAlbumDialog");
        TextView name = (TextView) dialog.getView().findViewById(R.id.playlist_edit);
        View ok = dialog.getView().findViewById(R.id.ok_tx);

        // An empty name is ignored: no toast, and the dialog stays open.
        click(ok);
        assertNull(ShadowToast.getLatestToast());
        // A name of spaces only is ignored like an empty one.
        name.setText("   ");
        click(ok);
        assertNull(ShadowToast.getLatestToast());
        assertTrue(dialog.isAdded());
        // Thirty-one characters, one over the limit.
        name.setText("1234567890123456789012345678901");
        click(ok);
        assertEquals("The name must be 30 characters or fewer", ShadowToast.getTextOfLatestToast());
        // Trips already exists among the photo folders, so it is refused and the dialog stays
        // open.
        name.setText("Trips");
        click(ok);
        assertEquals("An album with this name already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAdded());

        // A valid name closes the dialog, appends a third row and registers its path under
        // photoDirPath.
        name.setText("Cats");
        click(ok);
        until(() -> list(activity).getChildCount() == 3);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isAdded());
        assertEquals("Cats", text(activity, 2, R.id.tv_name));
        assertTrue(VaultRepository.hasVaultPath(activity, VaultMediaFiles.photoDirPath + "/Cats"));
    }

    @Test
    public void cancelRightAfterTheNewAlbumDialogOpensClosesIt() throws Exception {
        folder(0, "Trips");
        PhotoVaultActivity activity = start(true, 2);
        activity.findViewById(R.id.flb_folder).performClick();
        // Not idle(), which would play the menu's closing animation past 300 ms first.
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CreateAlbumDialog");
        // Cancel comes before the 300 ms keyboard delay; the dialog must still be gone once that
        // delay has run.
        click(dialog.getView().findViewById(R.id.cancel_tx));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void newVideoAlbumDialogKeepsItsTypeWhenTheScreenTurns() throws Exception {
        ActivityController<PhotoVaultActivity> controller = Robolectric.buildActivity(PhotoVaultActivity.class,
                new Intent().putExtra("isPhoto", false)).setup();
        controller.get().findViewById(R.id.flb_folder).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // recreate rebuilds the activity as a rotation would; the restored dialog must still
        // create the folder under videoDirPath, not photoDirPath.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("CreateAlbumDialog");
        ((TextView) dialog.getView().findViewById(R.id.playlist_edit)).setText("Clips");
        click(dialog.getView().findViewById(R.id.ok_tx));
        assertTrue(VaultRepository.hasVaultPath(controller.get(), VaultMediaFiles.videoDirPath + "/Clips"));
    }

    @Test
    public void deletesFolderWithItsFilesInEditModeButNotTheDefault() throws Exception {
        VaultEntity trips = folder(0, "Trips");
        hidden(trips.getPath(), "DCIM/a.jpg", 1000000);
        PhotoVaultActivity activity = start(true, 2);

        // Edit mode shows the delete icon on custom folders only; the default row keeps it GONE.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        until(() -> list(activity).getChildAt(1).findViewById(R.id.iv_edit).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list(activity).getChildAt(0).findViewById(R.id.iv_edit).getVisibility());
        list(activity).getChildAt(1).findViewById(R.id.iv_edit).performClick();
        // Confirming removes both the folder's directory with its files and its registration.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> list(activity).getChildCount() == 1);

        assertFalse(new File(trips.getPath()).exists());
        assertFalse(VaultRepository.hasVaultPath(activity, trips.getPath()));
        // With only the default folder left, entering edit mode again gives a toast instead.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        assertEquals("Nothing here yet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensFolderWithItsItemsAndItsAddButtonPicksPhotosForIt() throws Exception {
        VaultEntity trips = folder(0, "Trips");
        hidden(trips.getPath(), "DCIM/a.jpg", 1000000);
        hidden(trips.getPath(), "DCIM/b.jpg", 2000000);
        PhotoVaultActivity activity = start(true, 2);

        // Tapping a row starts PhotoVaultSecondActivity for a result; the test builds that
        // activity from the captured intent.
        tap(list(activity).getChildAt(1).findViewById(R.id.rp_img));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PhotoVaultSecondActivity.class.getName(), intent.getComponent().getClassName());
        final PhotoVaultSecondActivity folder = Robolectric.buildActivity(PhotoVaultSecondActivity.class, intent).setup().get();
        final GridView grid = (GridView) folder.findViewById(R.id.child_grid);
        // The grid fills off the main thread, so the wait is for both hidden files.
        until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        assertEquals("Trips", ((Toolbar) folder.findViewById(R.id.toolbar)).getTitle());
        assertEquals(View.VISIBLE, folder.findViewById(R.id.rl_child).getVisibility());

        // The add button passes this folder's VaultEntity to ImageGalleryActivity, so picked
        // photos go into Trips.
        folder.findViewById(R.id.flb_add).performClick();
        Intent add = shadowOf(folder).getNextStartedActivityForResult().intent;
        assertEquals(ImageGalleryActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(trips.getPath(), ((VaultEntity) add.getSerializableExtra("entity")).getPath());
    }

    @Test
    public void hidesPhotoFromFabMenuIntoChosenFolderAndRecountsIt() throws Exception {
        folder(0, "Trips");
        File photo = deviceFile("DCIM/Camera/cat.jpg");
        mediaStore.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        PhotoVaultActivity activity = start(true, 2);
        // A folder opened and left first.
        tap(list(activity).getChildAt(1).findViewById(R.id.rp_img));
        // The folder screen returns RESULT_OK before any photo is hidden.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        activity.findViewById(R.id.flb_photo).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.main_grid);
        // The item click and pick(grid, 0) choose the first photo; menu item 1 then opens
        // AddPlayListDialog.
        grid.performItemClick(null, 0, 0);
        pick(grid, 0);
        shadowOf(gallery).clickMenuItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        final ListView folders = (ListView) gallery.getSupportFragmentManager().findFragmentByTag("AddPlayListDialog")
                .getView().findViewById(R.id.dialog_folder_list);
        // The dialog lists the default folder and Trips; position 0 is the default, so the photo
        // goes to photoDirPath/default.
        until(() -> folders.getAdapter() != null && folders.getAdapter().getCount() == 2);
        folders.performItemClick(null, 0, 0);
        until(gallery::isFinishing);

        // The hidden file's name is encodeFileName of the original path; the original must be gone
        // from disk and from the media store.
        File hiddenPhoto = new File(VaultMediaFiles.photoDirPath + "/default", VaultMediaFiles.encodeFileName(photo.getPath()));
        assertTrue(hiddenPhoto.exists());
        assertFalse(photo.exists());
        assertEquals(0, activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // Passing the gallery's result on makes the folder list reload, raising the default count
        // from 0 to 1.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        until(() -> text(activity, 0, R.id.tv_count).equals("1"));
    }

    @Test
    public void startRegistersFoldersFoundOnDiskAgain() throws Exception {
        // onCreate is called by hand after the directories exist, so its start-up scan finds them.
        AppLockerApplication app = (AppLockerApplication) RuntimeEnvironment.getApplication();
        // Found holds one hidden file, Clips is an empty video folder and default is the default
        // photo folder.
        hidden(VaultMediaFiles.photoDirPath + "/Found", "DCIM/a.jpg", 1000000);
        new File(VaultMediaFiles.videoDirPath + "/Clips").mkdirs();
        new File(VaultMediaFiles.photoDirPath + "/default").mkdirs();

        app.onCreate();
        // The scan runs in the background, so the wait is on Clips being registered;
        // refreshVaultEntries is then called before counts are read.
        until(() -> VaultRepository.hasVaultPath(app, VaultMediaFiles.videoDirPath + "/Clips"));
        VaultMediaFiles.refreshVaultEntries(app);

        List<VaultEntity> photos = VaultRepository.getPhotoVaults(app);
        // Default plus Found gives two photo folders, with Found counting its one file; Clips is
        // registered as a video folder with type 1.
        assertEquals(2, photos.size());
        assertEquals("Found", photos.get(1).getName());
        assertEquals(1, photos.get(1).getCount());
        assertEquals(1, VaultRepository.getVideoVaults(app).get(1).getType());
    }
}
