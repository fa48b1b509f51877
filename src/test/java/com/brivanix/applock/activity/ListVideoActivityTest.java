/*
 * Hides a video in ListVideoActivity when no vault is given. The activity gets the video as a
 * MediaItem in its "data" extra. Choosing to hide opens a folder-choice dialog, and nothing moves
 * until a choose-album broadcast names the target folder.
 */
package com.brivanix.applock.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import com.brivanix.applock.R;
import com.brivanix.applock.dialog.AddVaultListDialog;
import com.brivanix.applock.entity.MediaItem;
import com.brivanix.applock.entity.VaultEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.lock.core.BroadcastHelper;
import app.lock.core.VaultMediaFiles;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListVideoActivityTest {

    @Test
    public void withoutVaultHidesSelectedVideoInChosenFolder() throws Exception {
        File video = new File(Environment.getExternalStorageDirectory(), "Movies/trip.mp4");
        video.getParentFile().mkdirs();
        video.createNewFile();
        MediaItem item = new MediaItem();
        // Both the real path and the display path point to the same file on external storage.
        item.setRealPath(video.getPath());
        item.setPath(video.getPath());
        ArrayList<MediaItem> data = new ArrayList<>();
        data.add(item);

        ListVideoActivity activity = Robolectric.buildActivity(ListVideoActivity.class,
                new Intent().putParcelableArrayListExtra("data", data)).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.main_grid);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.child_image).performClick();
        // Menu item 1 asks to hide the selected video. With no vault given, a dialog opens to
        // choose one.
        shadowOf(activity).clickMenuItem(1);
        // Idling lets the fragment transaction commit, so the dialog can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("AddPlayListDialog") instanceof AddVaultListDialog);
        // The file is still in place until a folder is chosen.
        assertTrue(video.exists());

        VaultEntity folder = new VaultEntity();
        folder.setType(1);
        folder.setPath(new File(Environment.getExternalStorageDirectory(), "vault/trips").getPath());
        // Sends the choose-album broadcast directly instead of choosing in the dialog. The idle
        // that follows lets the activity's receiver and the move run.
        BroadcastHelper.sendChooseAlbumSuccessBroadcast(activity, folder);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(video.exists());
        // The moved file is named by encoding the video's full original path.
        assertTrue(new File(folder.getPath(), VaultMediaFiles.encodeFileName(video.getPath())).exists());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
