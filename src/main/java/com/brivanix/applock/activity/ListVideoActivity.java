/*
 * Reuses ImageGalleryActivity without the MediaStore scan: the "data" list is shown as videos at
 * once, and back always closes, since there is no folder view.
 */
package com.brivanix.applock.activity;

import com.brivanix.applock.entity.MediaItem;

/**
 * The videos of one device folder ("data", from VideoGalleryActivity). The selected ones are
 * hidden in the given vault, or in one chosen from AddVaultListDialog when none was given.
 */
public class ListVideoActivity extends ImageGalleryActivity {

    @Override
    protected void loadMedia() {
        showImages(getIntent().<MediaItem>getParcelableArrayListExtra("data"), true);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
