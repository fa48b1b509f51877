package com.brivanix.applock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;

import com.brivanix.applock.R;
import com.brivanix.applock.dialog.AddVaultListDialog;
import com.brivanix.applock.entity.MediaItem;
import com.brivanix.applock.entity.VaultEntity;

import app.lock.core.MediaGridAdapter;
import app.lock.core.VaultMediaFiles;

import java.util.ArrayList;
import java.util.List;

/**
 * The videos of one device folder ("data", from VideoGalleryActivity). The selected ones are
 * hidden in the given vault, or in one chosen from AddVaultListDialog when none was given.
 */
public class ListVideoActivity extends AppCompatActivity {
    private static final int MENU_HIDE = 1;

    private ArrayList<MediaItem> videos;
    private MediaGridAdapter adapter;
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
        videos = getIntent().getParcelableArrayListExtra("data");
        GridView gridView = (GridView) findViewById(R.id.main_grid);
        adapter = new MediaGridAdapter(this, videos, gridView, true);
        gridView.setAdapter(adapter);
        LocalBroadcastManager.getInstance(this).registerReceiver(albumReceiver, new IntentFilter("ACTION_CHOOSE_ALBUM_SUCCESS"));
    }

    /**
     * Nothing happens with an empty selection. Without a vault the user picks one first, and the
     * choice comes back through albumReceiver.
     */
    private void hideSelected() {
        List<Integer> positions = adapter.getSelectedPositions();
        if (positions.isEmpty()) {
            return;
        }
        if (entity == null) {
            AddVaultListDialog.createAndShow(getSupportFragmentManager(), false, "ListVideoActivity");
            return;
        }
        for (Integer position : positions) {
            VaultMediaFiles.moveVideoToVault(this, videos.get(position), entity);
        }
        setResult(RESULT_OK);
        finish();
    }

    private BroadcastReceiver albumReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            entity = (VaultEntity) intent.getSerializableExtra("entity");
            hideSelected();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_HIDE, Menu.NONE, R.string.hide).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == MENU_HIDE) {
            hideSelected();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(albumReceiver);
    }
}
