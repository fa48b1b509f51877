/*
 * Replaces MediaStore with FakeMediaProvider, which holds one photo, and hides that photo through
 * ImageGalleryActivity. The test opens the first folder, selects the photo and picks menu item 1.
 * It then expects the file to be moved into the vault folder under an encoded name and its media
 * row removed, with the activity finishing with RESULT_OK.
 */
package com.brivanix.applock.activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.brivanix.applock.R;
import com.brivanix.applock.entity.VaultEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.lock.core.VaultMediaFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageGalleryActivityTest {

    /**
     * The device's MediaStore, reduced to the DATA column.
     */
    public static class FakeMediaProvider extends ContentProvider {
        /**
         * The stored DATA values in insertion order. This is the only state the fake keeps.
         */
        private final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : paths) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.Images.Media.DATA));
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return paths.remove(selectionArgs[0]) ? 1 : 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Test
    public void hidesSelectedPhotoOfFolderInGivenVault() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registered before the activity is built, so that the activity's queries and deletes
        // reach the fake.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/cat.jpg");
        photo.getParentFile().mkdirs();
        // A real file is needed because the activity moves it, and the test checks it is gone
        // afterwards.
        photo.createNewFile();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, photo.getPath());
        // The insert goes through the resolver into the fake, which now holds one row. The check
        // at the end expects 0.
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        VaultEntity entity = new VaultEntity();
        entity.setType(0);
        // The vault folder is not created here. The assertion below shows it exists once the photo
        // is hidden.
        entity.setPath(new File(Environment.getExternalStorageDirectory(), "vault/cats").getPath());

        ImageGalleryActivity activity = Robolectric.buildActivity(ImageGalleryActivity.class,
                new Intent().putExtra("entity", entity)).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.main_grid);
        // Clicks grid position 0, the only folder, with a null view.
        grid.performItemClick(null, 0, 0);
        // Once the folder is open, position 0 is the photo. A fresh row view is built for it and
        // its image is clicked to select the photo.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.child_image).performClick();
        // The options item with id 1 hides the selected photos.
        shadowOf(activity).clickMenuItem(1);

        assertFalse(photo.exists());
        assertTrue(new File(entity.getPath(), VaultMediaFiles.encodeFileName(photo.getPath())).exists());
        // The fake's delete removed the photo's path, so the query returns no rows.
        assertEquals(0, context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
