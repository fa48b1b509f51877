/*
 * Lists the device's external videos in a grid, one cell per containing folder, and opens
 * ListVideoActivity with a folder's videos when its cell is tapped. loadVideos scans MediaStore on
 * a background thread, which fills mediaGroups and then posts message 1 to GalleryHandler. On the
 * main thread, the handler turns the groups into per-folder summary items in mediaItems and binds
 * them to the grid. mediaGroups is therefore written by the worker and then read by the handler.
 * An OK result from the folder screen starts a new scan. The vault entity from the launching
 * intent is passed on to that screen.
 */
package com.brivanix.applock.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.brivanix.applock.R;
import com.brivanix.applock.entity.MediaItem;
import com.brivanix.applock.entity.VaultEntity;
import com.litesuits.common.assist.Check;

import app.lock.core.MediaGroupAdapter;
import app.lock.core.EventTracker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VideoGalleryActivity extends AppCompatActivity {
    private GridView gridView;

    private HashMap<String, ArrayList<MediaItem>> mediaGroups = new HashMap<String, ArrayList<MediaItem>>();
    private List<MediaItem> mediaItems = new ArrayList<MediaItem>();

    /**
     * The handler is created on the main thread while the activity is built, so its messages are
     * handled there, and that is where the grid is updated.
     */
    private GalleryHandler handler = new GalleryHandler(this);

    private MediaGroupAdapter adapter;
    private ProgressDialog progressDialog;
    private Thread loadThread;
    private VaultEntity entity;

    private RelativeLayout mRlNoData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_gallery);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        loadEntity();
        gridView = (GridView) findViewById(R.id.main_grid);

        mRlNoData = (RelativeLayout) findViewById(R.id.rl_no_data);
        // The grid stays hidden behind the no-data view until the handler decides which of the two
        // to show after the scan.
        showEmptyView();


        loadVideos();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Grid positions index mediaItems, which holds the folder summaries; the summary's
                // folder name then picks the full video list out of mediaGroups.
                MediaItem item = mediaItems.get(position);
                String parentName = item.getRealParentName();
                ArrayList<MediaItem> data = mediaGroups.get(parentName);
                Intent intent = new Intent(view.getContext(),
                        ListVideoActivity.class);
                intent.putExtra("entity", entity);
                try{
                    intent.putParcelableArrayListExtra("data", data);
                    startActivityForResult(intent,0);
                }catch(Exception e){
                    e.printStackTrace();
                    // Caps the count at 100. A folder of 50 gives 49, which is below 100, so all
                    // 50 are sent; 100 gives 99, so all 100 are sent; 250 gives 249, so count
                    // becomes 100.
                    int count = data.size()-1;
                    if (count<100){
                        count = data.size();
                    }else{
                        count = 100;
                    }
                    if (count<=0){
                        count = 0;
                    }
                    List<MediaItem> newdata= data.subList(0, count);
                    intent.putParcelableArrayListExtra("data", new ArrayList<MediaItem>(newdata));
                    startActivityForResult(intent,0);
                }

                EventTracker.getInstance( getApplicationContext() ).logActionEvent( "Video界面" , "选择相册" );
            }
        });
    }

    public void showGrid() {
        gridView.setVisibility(View.VISIBLE);
        mRlNoData.setVisibility(View.GONE);
    }

    public void showEmptyView(){
        gridView.setVisibility(View.GONE);
        mRlNoData.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the optional "entity" extra so it can be passed on with each folder; without that
     * extra, entity stays null. The method returns false in every case.
     */
    private boolean loadEntity() {
        if (getIntent().hasExtra("entity")) {
            entity = (VaultEntity) getIntent().getSerializableExtra("entity");
        }
        return false;
    }

    private void loadVideos() {
        // When external storage is not mounted, nothing is scanned and no message is sent, so the
        // no-data view set in onCreate stays on screen.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // Interrupts any earlier scan, which stops at its next sleep, before a new scan
            // starts.
            if (loadThread != null) {
                loadThread.interrupt();
                loadThread = null;
            }

            progressDialog = ProgressDialog.show(VideoGalleryActivity.this,
                    getResources().getString(R.string.progress_dlg_title),
                    getResources().getString(R.string.progress_dlg_loading));

            loadThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    ContentResolver contentResolver = getContentResolver();
                    // Sorting by modification date uses SQL's default ascending order, so the
                    // first item in each folder's group is its least recently modified video.
                    Cursor cursor = contentResolver.query(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null,
                            MediaStore.Video.Media.DATE_MODIFIED);
                    while (cursor != null && cursor.moveToNext()) {
                        // lets an interrupt() stop the scan
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                            // Breaking out still closes the cursor and sends message 1, so an
                            // interrupted scan still reports the groups it has gathered so far.
                            break;
                        }
                        String realPath = cursor.getString(cursor
                                .getColumnIndex(MediaStore.Images.Media.DATA));
                        if (Check.isEmpty(realPath)){
                            continue;
                        }
                        File image = new File(realPath);
                        if (!image.exists()) {
                            // A row whose file no longer exists is deleted from MediaStore by its
                            // path and skipped, so that stale entry does not appear in later
                            // scans.
                            contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA+"=?", new String[]{realPath});
                            continue;
                        }
                        // Groups are keyed by the directory's name alone, so two different folders
                        // that are both called Movies end up in one group.
                        String parentName = image.getParentFile().getName();

                        MediaItem item = new MediaItem();
                        item.setRealPath(realPath);
                        item.setRealParentName(image.getParentFile()
                                .getName());
                        item.setPath(realPath);

                        if (!mediaGroups.containsKey(parentName)) {
                            ArrayList<MediaItem> group = new ArrayList<MediaItem>();
                            group.add(item);
                            mediaGroups.put(parentName, group);
                        } else {
                            mediaGroups.get(parentName).add(item);
                        }
                    }

                    // after we read out all videos, close cursor
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    handler.sendEmptyMessage(1);
                }
            });

            loadThread.start();
        }
    }

    /**
     * Builds one summary MediaItem per group, holding the folder name, the folder's video count
     * and its first video as the preview. It returns null, not an empty list, when there are no
     * groups. The order follows HashMap iteration, so the grid order is not tied to folder names
     * or dates.
     */
    private List<MediaItem> groupByFolder(
            HashMap<String, ArrayList<MediaItem>> data) {
        Iterator<Map.Entry<String, ArrayList<MediaItem>>> it;

        List<MediaItem> groupInfos = null;
        if (data.size() == 0) {
            return groupInfos;
        }

        groupInfos = new ArrayList<MediaItem>();

        it = data.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ArrayList<MediaItem>> entry = it.next();
            MediaItem item = new MediaItem();
            String key = entry.getKey();
            List<MediaItem> value = entry.getValue();

            item.setRealParentName(key);
            item.setImageCount(value.size());
            item.setTopMediaItem(value.get(0));

            groupInfos.add(item);
        }
        return groupInfos;
    }

    /**
     * Holds the activity through a weak reference so a pending message does not keep a finished
     * activity in memory; once the activity has been collected, messages are ignored.
     */
    static class GalleryHandler extends Handler {
        WeakReference<VideoGalleryActivity> activityRef;

        GalleryHandler(VideoGalleryActivity act) {
            activityRef = new WeakReference<VideoGalleryActivity>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoGalleryActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                // Message 1 marks the end of a scan: the progress dialog is closed, the summaries
                // and a new adapter are built, and either the grid or the no-data view is shown.
                case 1:
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        activity.progressDialog.dismiss();
                    }

                    activity.mediaItems = activity.groupByFolder(activity.mediaGroups);
                    activity.adapter = new MediaGroupAdapter(activity, activity.mediaItems,
                            activity.gridView);
                    activity.gridView.setAdapter(activity.adapter);

                    if (!Check.isEmpty(activity.mediaItems)) {
                        activity.showGrid();
                    } else {
                        activity.showEmptyView();
                    }

                    break;

                default:
                    break;
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result from the folder screen starts a fresh scan into a new map, and the OK is
        // passed on to this activity's own caller.
        if(resultCode == RESULT_OK ){
            mediaGroups = new HashMap<String, ArrayList<MediaItem>>();
            loadVideos();
            setResult(RESULT_OK);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, including items other than the up button.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        // The dialog is dismissed when the activity stops. The handler checks for a null or hidden
        // dialog, so a scan that finishes later does not dismiss it a second time.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the scan and removes any pending completion message, so the handler does not touch
        // the views of a destroyed activity.
        if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
        }
        handler.removeMessages(1);
    }
}
