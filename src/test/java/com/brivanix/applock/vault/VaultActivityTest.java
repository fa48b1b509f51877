package com.brivanix.applock.vault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.ImageGalleryActivity;
import com.brivanix.applock.activity.VaultActivity;
import com.brivanix.applock.activity.VideoGalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.lock.core.VaultMediaFiles;

import java.io.File;

import static com.brivanix.applock.vault.VaultTestSupport.click;
import static com.brivanix.applock.vault.VaultTestSupport.confirm;
import static com.brivanix.applock.vault.VaultTestSupport.hidden;
import static com.brivanix.applock.vault.VaultTestSupport.pick;
import static com.brivanix.applock.vault.VaultTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two-tab vault screen, which nothing in the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VaultActivityTest {

    @Test
    public void explicitIntentOpensTabsThatUnhideDeleteAndAdd() throws Exception {
        VaultTestSupport.MediaStoreProvider mediaStore = VaultTestSupport.resetVault();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, VaultActivity.class);
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        String photoDir = VaultMediaFiles.getMediaDir(app, true).getPath();
        File a = hidden(photoDir, "DCIM/a.jpg", 1000000);
        hidden(photoDir, "DCIM/b.jpg", 2000000);
        File clip = hidden(VaultMediaFiles.getMediaDir(app, false).getPath(), "Movies/trip.mp4", 1000000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));

        final VaultActivity activity = Robolectric.buildActivity(VaultActivity.class, intent).setup().get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals("Photos", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.txt_title)).getText().toString());
        assertEquals("Videos", ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.txt_title)).getText().toString());
        final Fragment photoTab = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        final Fragment videoTab = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
        until(() -> grid(photoTab).getAdapter() != null && grid(photoTab).getAdapter().getCount() == 2);

        shadowOf(activity).clickMenuItem(R.id.action_edit);
        pick(grid(photoTab), 0);
        click(photoTab.getView().findViewById(R.id.unlock));
        confirm();
        until(() -> grid(photoTab).getAdapter().getCount() == 1);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/b.jpg").exists());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaStore.inserts.get(0));
        pick(grid(photoTab), 0);
        click(photoTab.getView().findViewById(R.id.delete));
        confirm();
        until(() -> grid(photoTab).getAdapter().getCount() == 0);
        assertFalse(a.exists());

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        until(() -> grid(videoTab).getAdapter() != null && grid(videoTab).getAdapter().getCount() == 1);
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        click(videoTab.getView().findViewById(R.id.select_all));
        click(videoTab.getView().findViewById(R.id.unlock));
        confirm();
        until(() -> new File(Environment.getExternalStorageDirectory(), "Movies/trip.mp4").exists());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaStore.inserts.get(1));

        // Add opens the device gallery with no vault given, so the gallery asks for a folder.
        click(videoTab.getView().findViewById(R.id.add));
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VideoGalleryActivity.class.getName(), add.getComponent().getClassName());
        assertNull(add.getSerializableExtra("entity"));
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(0);
        click(photoTab.getView().findViewById(R.id.add));
        add = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ImageGalleryActivity.class.getName(), add.getComponent().getClassName());
        assertNull(add.getSerializableExtra("entity"));
        // An OK result reloads the tab, which now finds it empty.
        shadowOf(activity).receiveResult(add, Activity.RESULT_OK, null);
        until(() -> photoTab.getView().findViewById(R.id.rl_no_data).getVisibility() == android.view.View.VISIBLE);
    }

    private static GridView grid(Fragment tab) {
        return (GridView) tab.getView().findViewById(R.id.child_grid);
    }
}
