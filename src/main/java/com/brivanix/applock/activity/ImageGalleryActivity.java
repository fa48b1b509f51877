/*
 * onCreate reads the target vault, registers for the vault-choice broadcast and calls loadMedia.
 * By default loadMedia scans MediaStore for photos, groups them by folder name and shows the
 * folder grid. Tapping a folder swaps in its photos, and the Hide menu item sends the selected
 * ones to hideSelected. Whether images is null decides folder or photo mode for the click
 * listener, the menu and the back key, and each switch rebuilds the menu.
 */
package com.brivanix.applock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brivanix.applock.R;
import com.brivanix.applock.dialog.AddVaultListDialog;
import com.brivanix.applock.entity.MediaItem;
import com.brivanix.applock.entity.VaultEntity;
import com.litesuits.common.assist.Check;

import app.lock.core.MediaGridAdapter;
import app.lock.core.MediaGroupAdapter;
import app.lock.core.VaultMediaFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Device photos grouped by folder. A folder opens its photos for selection, and the selected ones
 * are hidden in the given vault, or in one chosen from AddVaultListDialog when none was given.
 * ListVideoActivity shows one folder of videos the same way.
 */
public class ImageGalleryActivity extends AppCompatActivity {
    /**
     * Menu item id checked in onOptionsItemSelected.
     */
    private static final int MENU_HIDE = 1;

    private GridView gridView;
    /**
     * Keyed by folder name only, so /sdcard/DCIM/Camera and /sdcard/Other/Camera merge into one
     * "Camera" group. Insertion order keeps folders in the order their newest photo was met.
     */
    private LinkedHashMap<String, ArrayList<MediaItem>> mediaGroups = new LinkedHashMap<String, ArrayList<MediaItem>>();
    private List<MediaItem> folders = new ArrayList<MediaItem>();
    /**
     * The photos of the open folder; null while the folders are shown.
     */
    private List<MediaItem> images;
    /**
     * Chooses between the video and image move methods and tells the vault dialog which kind to
     * list.
     */
    private boolean isVideo;
    private MediaGridAdapter gridAdapter;
    /**
     * Null when the intent carries no "entity"; hideSelected then asks the user for a vault.
     */
    private VaultEntity entity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        entity = (VaultEntity) getIntent().getSerializableExtra("entity");
        gridView = (GridView) findViewById(R.id.main_grid);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (images == null) {
                    // Taps act only in folder mode; position indexes folders, whose entries share
                    // their keys with mediaGroups.
                    showImages(mediaGroups.get(folders.get(position).getRealParentName()), false);
                }
            }
        });
        // Registered before any media is shown and paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(albumReceiver, new IntentFilter("ACTION_CHOOSE_ALBUM_SUCCESS"));
        loadMedia();
    }

    protected void loadMedia() {
        loadImages();
        showFolders();
    }

    private void loadImages() {
        // The null projection returns every column. Sorting newest first makes index 0 of each
        // group its newest photo.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        // A null cursor skips the loop, leaving an empty map and the no-data view.
        while (cursor != null && cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            // Skips rows with no path and stale rows whose file is gone from disk.
            if (Check.isEmpty(path) || !new File(path).exists()) {
                continue;
            }
            String parentName = new File(path).getParentFile().getName();
            MediaItem item = new MediaItem();
            item.setRealPath(path);
            item.setRealParentName(parentName);
            item.setPath(path);
            if (!mediaGroups.containsKey(parentName)) {
                mediaGroups.put(parentName, new ArrayList<MediaItem>());
            }
            // The first photo seen in a folder creates its list, so every list holds at least one
            // item.
            mediaGroups.get(parentName).add(item);
        }
        if (cursor != null) {
            cursor.close();
        }
        // One summary per folder, its newest photo as the cover.
        for (Map.Entry<String, ArrayList<MediaItem>> entry : mediaGroups.entrySet()) {
            MediaItem folder = new MediaItem();
            folder.setRealParentName(entry.getKey());
            folder.setImageCount(entry.getValue().size());
            // Safe because no group is empty; with photos modified at times 30, 20 and 10 in one
            // folder, the one at 30 is the cover.
            folder.setTopMediaItem(entry.getValue().get(0));
            folders.add(folder);
        }
    }

    private void showFolders() {
        // Null here returns the click listener, menu and back key to folder mode.
        images = null;
        gridView.setAdapter(new MediaGroupAdapter(this, folders, gridView));
        // With no folders, the grid is hidden and rl_no_data is shown in its place.
        gridView.setVisibility(folders.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.rl_no_data).setVisibility(folders.isEmpty() ? View.VISIBLE : View.GONE);
        // Rebuilds the menu so the Hide item disappears.
        supportInvalidateOptionsMenu();
    }

    /**
     * Protected so ListVideoActivity can open a video list directly.
     */
    protected void showImages(List<MediaItem> items, boolean isVideo) {
        images = items;
        this.isVideo = isVideo;
        // A new adapter each time, so a selection from an earlier folder is dropped.
        gridAdapter = new MediaGridAdapter(this, images, gridView, isVideo);
        gridView.setAdapter(gridAdapter);
        supportInvalidateOptionsMenu();
    }

    /**
     * Nothing happens with an empty selection. Without a vault the user picks one first, and the
     * choice comes back through albumReceiver.
     */
    private void hideSelected() {
        // The positions index images, the list given to the current adapter.
        List<Integer> positions = gridAdapter.getSelectedPositions();
        if (positions.isEmpty()) {
            return;
        }
        if (entity == null) {
            // Returns with the selection intact, so albumReceiver can run this method again once a
            // vault is chosen.
            AddVaultListDialog.createAndShow(getSupportFragmentManager(), !isVideo, getClass().getSimpleName());
            return;
        }
        // Moves each selected item one at a time, calling the video or image method according to
        // isVideo.
        for (Integer position : positions) {
            if (isVideo) {
                VaultMediaFiles.moveVideoToVault(this, images.get(position), entity);
            } else {
                VaultMediaFiles.moveImageToVault(this, images.get(position), entity);
            }
        }
        // The caller learns of the change through RESULT_OK, and the activity closes.
        setResult(RESULT_OK);
        finish();
    }

    private BroadcastReceiver albumReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the broadcast lacks "entity", entity becomes null again and the next call shows
            // the dialog once more.
            entity = (VaultEntity) intent.getSerializableExtra("entity");
            hideSelected();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt on every mode switch, so Hide shows only while photos are listed.
        if (images != null) {
            menu.add(Menu.NONE, MENU_HIDE, Menu.NONE, R.string.hide).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like back: from photos to folders, and from folders out of the activity.
            onBackPressed();
        } else if (item.getItemId() == MENU_HIDE) {
            hideSelected();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // In photo mode, back returns to the folders instead of closing the activity.
        if (images != null) {
            showFolders();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(albumReceiver);
    }
}
