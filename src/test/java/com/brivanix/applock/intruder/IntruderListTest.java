/*
 * Drives the intruder photo list, its full-screen viewer and its clear-all action under
 * Robolectric, against PNG files and database records written the way the lock screen writes them.
 * setUp clears the static PrefsHelper and IntruderDatabase singletons by reflection so each test
 * starts from an empty store, makes background tasks run inline, and installs two apps with
 * distinct icons. Each test seeds records through record, then opens the list with open, which
 * idles the main looper so posted results reach the views before any assertion. The viewer tests
 * take the intent the list started for a result and build the viewer from it.
 */
package com.brivanix.applock.intruder;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.SettingIntruderSelfieActivity;
import com.brivanix.applock.adapter.ItemIntruderSelfieImvAdapter;
import com.brivanix.applock.activity.intruder.IntruderSelfieActivity;
import com.brivanix.applock.activity.intruder.ShowIntruderImageActivity;
import com.brivanix.applock.entity.IntruderEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.concurrent.Executor;

import app.lock.core.IntruderDatabase;
import app.lock.core.PrefsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The intruder list, its full-screen viewer and clear all, over records as the lock screen writes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IntruderListTest {
    private Application app;
    /**
     * ColorDrawable does not override equals, so assertEquals on a row's icon checks that this
     * very object reached the row, which tells the two apps apart.
     */
    private final Drawable mailIcon = new ColorDrawable(Color.BLUE);
    private final Drawable chatIcon = new ColorDrawable(Color.GREEN);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Nulling the cached instance and preferences makes PrefsHelper rebuild against this
        // test's application instead of reusing one bound to an earlier test.
        for (String name : new String[]{"instance", "sharedPreferences"}) {
            Field field = PrefsHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Same for the database handle, so a handle opened in an earlier test is not reused and
        // earlier records are not seen.
        Field database = IntruderDatabase.class.getDeclaredField("sDatabase");
        database.setAccessible(true);
        database.set(null, null);
        // the list's background tasks run at once; their results still come through the main looper
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                // Running the command on the calling thread means the background part is finished
                // when execute returns.
                command.run();
            }
        });
        // Two apps with their own labels and icons, so each row can be matched to the package of
        // its record.
        install("com.example.mail", "Mail", mailIcon);
        install("com.example.chat", "Chat", chatIcon);
    }

    private void install(String pkg, String label, Drawable icon) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // The shadow package manager answers the list's label and icon lookups from these entries.
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, icon);
    }

    /** A photo file and its record, as the lock screen saves them. */
    private IntruderEntity record(String pkg, String title, int day, int hour, int minute) throws Exception {
        // GregorianCalendar months are zero-based, and the timestamp is taken in the default time
        // zone.
        long taken = new GregorianCalendar(2024, 2, day, hour, minute).getTimeInMillis();
        // The name joins package and timestamp, so two photos of one app taken at different
        // minutes never share a path.
        File file = new File(app.getFilesDir(), "intruder/" + pkg + "_" + taken + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 PNG is enough for the viewer to decode a real image from the file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        IntruderEntity entity = new IntruderEntity();
        // The absolute path also serves as the record's id, so ids are unique as long as file
        // names are.
        entity.setIntruderId(file.getAbsolutePath());
        entity.setIntruderPackageName(pkg);
        entity.setTitle(title);
        entity.setFilePath(file.getAbsolutePath());
        entity.setDateTaken(taken);
        entity.setReadFlag("read");
        // Saved through the same helper the list reads from, so the record is there when the list
        // loads.
        IntruderDatabase.saveIntruder(app, entity);
        return entity;
    }

    /**
     * Two Mail photos on the later day and one Chat photo on the day before, saved out of order so
     * the list has to sort them.
     */
    private void threeRecords() throws Exception {
        record("com.example.mail", "Mail", 5, 9, 30);
        record("com.example.chat", "Chat", 4, 20, 10);
        record("com.example.mail", "Mail", 5, 18, 45);
    }

    private static IntruderSelfieActivity open() {
        // setup runs create, start, resume and visible; the idle then delivers work the list
        // posted while loading.
        IntruderSelfieActivity list = Robolectric.buildActivity(IntruderSelfieActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static String startedClass(Activity activity) {
        // Throws when nothing was started, so a click that opens no activity fails the test.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void listGroupsPhotosByDayNewestFirstEachWithItsAppAndTime() throws Exception {
        threeRecords();

        // opened as the home tile opens it (the tile itself: SwitcherActivityTest)
        IntruderSelfieActivity list = open();

        ListView listView = (ListView) list.findViewById(R.id.lv);
        ListAdapter adapter = listView.getAdapter();
        // A header row comes before each day's photos: the later day first, its photos newest
        // first, then the earlier day, giving five rows for three records.
        String[] times = {"2024-03-05", "2024-03-05 18:45:00", "2024-03-05 09:30:00", "2024-03-04", "2024-03-04 20:10:00"};
        assertEquals(times.length, adapter.getCount());
        View row = null;
        for (int i = 0; i < times.length; i++) {
            row = adapter.getView(i, null, listView);
            // Row contents can be filled by posted work, so the looper is idled before the row is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(times[i], ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
        }
        // After the loop, row is the last one, the Chat photo, so its label and icon must come
        // from the installed Chat package.
        assertTrue(((TextView) row.findViewById(R.id.tv_lock_app)).getText().toString().contains("Chat"));
        assertEquals(chatIcon, ((ImageView) row.findViewById(R.id.iv_lock_app)).getDrawable());
        // With records present the empty view stays hidden.
        assertEquals(View.GONE, list.findViewById(R.id.ll_no_intruder).getVisibility());
    }

    @Test
    public void aReusedRowKeepsItsNewAppsCachedIconWhenTheOldAppsIconArrives() throws Exception {
        threeRecords();
        IntruderSelfieActivity list = open();
        ListView listView = (ListView) list.findViewById(R.id.lv);
        ListAdapter rows = listView.getAdapter();
        // A separate adapter over two photos: index 0 is the Chat photo (list row 4) and index 1
        // the 18:45 Mail photo (list row 1).
        ItemIntruderSelfieImvAdapter adapter = new ItemIntruderSelfieImvAdapter(list,
                Arrays.asList((IntruderEntity) rows.getItem(4), (IntruderEntity) rows.getItem(1)));
        // Building the Chat row and idling puts Chat's icon in the adapter's cache.
        adapter.getView(0, null, listView);
        shadowOf(Looper.getMainLooper()).idle();
        // Mail's icon is still on its way when scrolling gives the row to Chat, whose icon is cached.
        View row = adapter.getView(1, null, listView);
        // The Mail row is reused for position 0 before any idle, so Mail's icon load is still
        // pending against this same view.
        adapter.getView(0, row, listView);
        shadowOf(Looper.getMainLooper()).idle();
        // The pending Mail result is delivered during the idle; the row must still show Chat's
        // icon, so a late result may not overwrite a view now bound to another app.
        assertEquals(chatIcon, ((ImageView) row.findViewById(R.id.iv_lock_app)).getDrawable());
    }

    @Test
    public void emptyListShowsEmptyViewAndItsIconOpensSettings() {
        // No records were saved, so the list loads empty.
        IntruderSelfieActivity list = open();

        assertEquals(View.VISIBLE, list.findViewById(R.id.ll_no_intruder).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.lv).getVisibility());
        // On the empty screen the settings icon goes straight to the selfie settings; with photos
        // present it asks to clear all instead.
        list.findViewById(R.id.iv_setting).performClick();
        assertEquals(SettingIntruderSelfieActivity.class.getName(), startedClass(list));
    }

    @Test
    public void photoFullScreenSwipesAndItsTrashDeletesFileAndRecordThenListReloads() throws Exception {
        threeRecords();
        IntruderSelfieActivity list = open();
        ListView listView = (ListView) list.findViewById(R.id.lv);
        // Row 2 is the 09:30 Mail photo: header at 0, the 18:45 photo at 1.
        listView.performItemClick(null, 2, 2);
        // Started for a result, so the list can reload when the viewer reports a deletion.
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();

        // Parcelled as between processes, so the viewer gets its own copy of the list.
        Parcel parcel = Parcel.obtain();
        request.intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Intent.CREATOR rebuilds the intent from the parcel, the way the system delivers it.
        ShowIntruderImageActivity show = Robolectric.buildActivity(ShowIntruderImageActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
        ViewPager pager = (ViewPager) show.findViewById(R.id.viewpager);
        // the date headers are left out: the tapped photo is the second of three
        assertEquals(3, pager.getAdapter().getCount());
        // List row 2 minus the one header before it gives page 1.
        assertEquals(1, pager.getCurrentItem());
        // Page 2 is the Chat photo from the earlier day, the last of the three.
        pager.setCurrentItem(2);
        assertEquals("Chat", ((TextView) show.findViewById(R.id.tv_title)).getText().toString());
        show.findViewById(R.id.iv_trash).performClick();

        // The path is rebuilt from the same calendar values record used, so this checks the exact
        // file written for Chat.
        assertFalse(new File(app.getFilesDir(), "intruder/com.example.chat_" + new GregorianCalendar(2024, 2, 4, 20, 10).getTimeInMillis() + ".png").exists());
        assertEquals(2, IntruderDatabase.getAllIntruders(app).size());
        // RESULT_OK together with finishing is the list's cue to reload.
        assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());
        assertTrue(show.isFinishing());
        // The result is handed to the list by hand; Robolectric does not route a finished
        // activity's result to its caller.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Two Mail photos remain on one day: one header plus two rows makes three.
        assertEquals(3, listView.getAdapter().getCount());
    }

    @Test
    public void trashOfPhotoWhoseFileIsGoneKeepsRecordAndSaysSo() throws Exception {
        IntruderEntity gone = record("com.example.mail", "Mail", 5, 9, 30);
        // The file is removed but its record stays, as if the photo had gone from storage.
        new File(gone.getFilePath()).delete();
        IntruderSelfieActivity list = open();
        ((ListView) list.findViewById(R.id.lv)).performItemClick(null, 1, 1);
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        // Here the intent is passed as is, with no parcel round trip.
        ShowIntruderImageActivity show = Robolectric.buildActivity(ShowIntruderImageActivity.class, intent).setup().get();

        show.findViewById(R.id.iv_trash).performClick();

        // Deleting a missing file fails, so a toast reports it and the record is kept.
        assertEquals("Delete fail...", ShadowToast.getTextOfLatestToast());
        assertEquals(1, IntruderDatabase.getAllIntruders(app).size());
        // The viewer stays open and sets no result, so the list has nothing to reload.
        assertFalse(show.isFinishing());
        // without its list the viewer has nothing to show
        assertTrue(Robolectric.buildActivity(ShowIntruderImageActivity.class).setup().get().isFinishing());
    }

    @Test
    public void clearAllEmptiesFolderAndDatabaseOnlyAfterConfirm() throws Exception {
        threeRecords();
        IntruderSelfieActivity list = open();

        // With photos present the settings icon opens a confirm dialog instead of the settings
        // screen.
        list.findViewById(R.id.iv_setting).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling deletes nothing.
        assertEquals(3, IntruderDatabase.getAllIntruders(app).size());
        list.findViewById(R.id.iv_setting).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets the work posted by the confirm finish, so the list can switch to its empty
        // view.
        shadowOf(Looper.getMainLooper()).idle();

        // The whole intruder folder is gone, not just the files in it.
        assertFalse(new File(app.getFilesDir(), "intruder").exists());
        assertTrue(IntruderDatabase.isIntruderListEmpty(app));
        assertEquals(View.VISIBLE, list.findViewById(R.id.ll_no_intruder).getVisibility());
        // with nothing left, the icon opens the settings again
        list.findViewById(R.id.iv_setting).performClick();
        assertEquals(SettingIntruderSelfieActivity.class.getName(), startedClass(list));
    }
}
