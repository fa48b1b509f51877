/*
 * Shows the videos kept in the vault's media folder as a grid, and lets the user add, delete or
 * move out selected ones. LoadVideosTask lists the videos on a two-thread executor and posts the
 * result to mHandler as a message with what 100. updateVideos then refills the shared videos list
 * and builds a fresh MediaGridAdapter. The edit menu item toggles selection mode together with the
 * delete, select-all and unlock toolbar. DeleteTask and MoveOutTask read a copy of the list, then
 * on the main thread remove what they handled from videos and set a new adapter on the grid.
 */
package com.brivanix.applock.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.VideoGalleryActivity;
import com.brivanix.applock.entity.MediaItem;
import com.brivanix.applock.entity.VaultEntity;
import com.facebook.FacebookSdk;
import com.litesuits.common.assist.Check;

import app.lock.core.ConfirmDialog;
import app.lock.core.FirebaseTracker;
import app.lock.core.MediaGridAdapter;
import app.lock.core.VaultMediaFiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fragment class to show a video grid.
 */
public class VideoFragment extends Fragment implements View.OnClickListener {

    /**
     * Null until the first non-empty load; the toolbar handlers in onClick read it without a
     * check, and onOptionsItemSelected only shows that toolbar when it exists.
     */
    private MediaGridAdapter adapter;
    /**
     * The list the grid shows, created anew in onCreateView, refilled by updateVideos and shrunk
     * in the tasks' onPostExecute; selected adapter positions index into it.
     */
    private List<MediaItem> videos;

    @Bind(R.id.iv_no_data)
    ImageView mIvNoData;
    @Bind(R.id.rl_no_data)
    RelativeLayout mRlNoData;
    @Bind(R.id.child_grid)
    GridView mGridView;
    @Bind(R.id.add)
    ImageView mAdd;
    @Bind(R.id.delete)
    ImageButton mDelete;
    @Bind(R.id.select_all)
    ImageButton mSelectAll;
    @Bind(R.id.unlock)
    ImageButton mUnlock;
    @Bind(R.id.toolbar_menu_container)
    LinearLayout mToolbarMenuContainer;
    @Bind(R.id.rl_child)
    RelativeLayout mRlChild;
    private Context mContext;
    private LoadVideosTask loadTask;
    private DeleteTask deleteTask;
    private MoveOutTask unlockTask;
    private View mView;
    /**
     * 更新画廊ui handler
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 100){
                // LoadVideosTask is the only sender of what 100, and it posts its own ArrayList
                // field, so this cast holds.
                ArrayList<MediaItem> list = (ArrayList<MediaItem>)msg.obj;
                updateVideos(list);
            }
        }
    };

    /**
     * Two threads let a load run beside a delete or move-out; it is shut down in onDestroy, so no
     * task may be started after that.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for building adapters, dialogs, intents and the move-out progress dialog.
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the edit item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ButterKnife.bind fills the @Bind fields from this layout through
        // VideoFragment$$ViewBinder.
        mView = inflater.inflate(R.layout.fragment_photos, container, false);
        ButterKnife.bind(this, mView);
        // A new empty list for each view, so the no-data panel shows until a load posts its
        // result.
        videos = new ArrayList<MediaItem>();
        showNoData();
        mAdd.setOnClickListener(this);
        mSelectAll.setOnClickListener(this);
        mDelete.setOnClickListener(this);
        mUnlock.setOnClickListener(this);
        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String btnName = "";
        if (item.getItemId() == R.id.action_edit) {
            // With no videos or no adapter a toast is shown and the mode stays as it is.
            if (videos == null || videos.size() == 0 || adapter == null) {
                Toast.makeText(getContext(), R.string.no_data_string, Toast.LENGTH_SHORT).show();
            } else {
                // The toolbar takes the add button's visibility before it flips: a VISIBLE add
                // button means edit mode is being entered, so the toolbar becomes VISIBLE; an
                // INVISIBLE one means it is being left, so the toolbar becomes INVISIBLE.
                mToolbarMenuContainer.setVisibility(mAdd.getVisibility());
                if (mAdd.getVisibility() == View.VISIBLE) {
                    mAdd.setVisibility(View.INVISIBLE);
                    item.setIcon(R.drawable.ic_check_24dp);
                    adapter.setSelectionMode(true);
                    btnName = "\u9009\u62e9\u72b6\u6001";
                } else {
                    mAdd.setVisibility(View.VISIBLE);
                    item.setIcon(R.drawable.ic_mode_edit_24dp);
                    adapter.setSelectionMode(false);
                    adapter.clearSelection();
                    btnName = "\u975e\u9009\u62e9\u72b6\u6001";
                }
                FirebaseTracker.getInstance(FacebookSdk.getApplicationContext()).logActionEvent("Video\u754c\u9762", btnName);
                // Redraws the grid so item views pick up the new selection mode and cleared
                // checks.
                adapter.notifyDataSetChanged();
            }
        }
        // Returns true for every item, so the selection counts as handled here.
        return true;
    }

    /**
     * Forces the non-edit state whatever the current one; the null check skips everything once the
     * views are unbound.
     */
    public void exitEditMode() {
        if (mToolbarMenuContainer != null) {
            mToolbarMenuContainer.setVisibility(View.INVISIBLE);
            mAdd.setVisibility(View.VISIBLE);
            if (adapter != null) {
                adapter.setSelectionMode(false);
                adapter.clearSelection();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK triggers a full reload, whatever the request code; an earlier load still
        // running is cancelled so its result is never posted.
        if(resultCode == Activity.RESULT_OK) {
            if(loadTask != null){
                loadTask.cancel(true);
            }
            loadTask = new LoadVideosTask(getActivity(), mHandler);
            loadTask.executeOnExecutor(executor);
        }
    }

    /**
     * 更新gridview内容（add、delete操作）
     * @param videos
     */
    public void updateVideos(List<MediaItem> videos) {
        // An empty result only switches to the no-data panel; the list and adapter keep their
        // previous contents.
        if (!Check.isEmpty(videos)) {
            this.videos.clear();
            this.videos.addAll(videos);
            // A new adapter each time, in non-selection mode, so a reload drops any selection the
            // old adapter held.
            setupAdapter();
            showContent();
        } else {
            showNoData();
        }
    }

    public void setupAdapter() {
        adapter = new MediaGridAdapter(this, mContext, videos, mGridView);
        adapter.setVideoMode(true);
        adapter.setSelectionMode(false);
        mGridView.setAdapter(adapter);
    }

    public void showNoData() {
        mRlNoData.setVisibility(View.VISIBLE);
        mRlChild.setVisibility(View.GONE);
    }

    public void showContent() {
        mRlChild.setVisibility(View.VISIBLE);
        mRlNoData.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the application context, so the task holds no activity; the result reaches
        // updateVideos through mHandler.
        loadTask = new LoadVideosTask(getContext().getApplicationContext(), mHandler);
        loadTask.executeOnExecutor(executor);
        mAdd.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        // Cancels the load and delete tasks, so their onPostExecute does not run after
        // destruction, and lets the worker threads end.
        super.onDestroy();
        if(loadTask != null){
            loadTask.cancel(true);
        }
        if(deleteTask != null){
            deleteTask.cancel(true);
        }
        executor.shutdown();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
        // Drops a load result that is already queued, since the views are now unbound, and
        // cancels the tasks whose results would touch them; the next view loads the list again.
        mHandler.removeMessages(100);
        if(loadTask != null){
            loadTask.cancel(true);
        }
        if(deleteTask != null){
            deleteTask.cancel(true);
        }
        if(unlockTask != null){
            unlockTask.cancel(true);
        }
        // A cancelled move-out never reaches its onPostExecute, so its dialog is dismissed here.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        String label = "";
        if(v.getId() == R.id.add){
            Intent intent = new Intent(mContext, VideoGalleryActivity.class);
            // The gallery hides straight into the folder this tab lists.
            VaultEntity entity = new VaultEntity();
            entity.setType(1);
            entity.setPath(VaultMediaFiles.getMediaDir(mContext, false).getPath());
            intent.putExtra("entity", entity);
            // onActivityResult ignores this request code and reacts only to RESULT_OK.
            startActivityForResult(intent, 0);
            label = "\u6dfb\u52a0video";
        }else if(v.getId() == R.id.select_all) {
            HashMap<Integer, Boolean> map = adapter.getSelectedMap();
            // Everything counts as selected only when the map has an entry for each item and every
            // entry is true; then the tap clears the selection, otherwise it selects all. Example:
            // 5 videos and 5 entries with one false leads to selectAll; 5 videos and 3 entries
            // leads to selectAll without reading the entries.
            if (adapter.getCount() == map.size()) {
                boolean isAllSelected = true;
                for (Map.Entry<Integer, Boolean> entry : map.entrySet()) {
                    if (!entry.getValue()) {
                        isAllSelected = false;
                        break;
                    }
                }
                if (isAllSelected) {
                    adapter.clearSelection();
                    label = "\u53d6\u6d88\u9009\u62e9video";
                } else {
                    adapter.selectAll();
                    label = "\u9009\u62e9\u6240\u6709video";
                }
            } else {
                adapter.selectAll();
                label = "\u9009\u62e9\u6240\u6709video";
            }
            adapter.notifyDataSetChanged();
        }else if(v.getId() == R.id.delete){
            // With nothing selected no dialog opens and only an empty label is logged below.
            if(!adapter.getSelectedPositions().isEmpty()){
                ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(v.getContext(), R.style.DialogStyle);
                builder.setTitle(R.string.delete).setMessage(R.string.delete_alert);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
                builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A delete still running is cancelled before the new one starts, so only
                        // the newest delete updates the grid.
                        if(deleteTask != null){
                            deleteTask.cancel(true);
                        }
                        deleteTask = new DeleteTask(VideoFragment.this, adapter);
                        deleteTask.executeOnExecutor(executor);
                    }
                });
                builder.show();
                label = "\u5220\u9664video";
            }
        }else if(v.getId() == R.id.unlock && !adapter.getSelectedPositions().isEmpty()){
            ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(v.getContext(), R.style.DialogStyle);
            builder.setTitle(R.string.move_out).setMessage(R.string.move_out_multi);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            });
            builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(unlockTask != null){
                        unlockTask.cancel(true);
                    }
                    // Built here, on the main thread, as MoveOutTask's constructor requires.
                    unlockTask = new MoveOutTask(VideoFragment.this, adapter);
                    unlockTask.executeOnExecutor(executor);
                }
            });
            builder.show();
            label = "\u89e3\u9501video";
        }
        // Runs for every click, including taps that did nothing, which log an empty label.
        FirebaseTracker.getInstance(FacebookSdk.getApplicationContext()).logActionEvent("Video\u754c\u9762", label);
    }

    /**
     * Lists the vault's videos off the main thread and hands the result to the handler instead of
     * to the fragment directly.
     */
    class LoadVideosTask extends AsyncTask<Void, Void, List<MediaItem>>{

        private List<MediaItem> videos = new ArrayList<MediaItem>();
        private Context mContext;
        private Handler mHandler;

        public LoadVideosTask(Context context, Handler handler){
            mContext = context;
            mHandler = handler;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<MediaItem> doInBackground(Void... params) {
            if(mContext == null || mHandler == null){
                // Without a context or handler it returns the empty list, which updateVideos turns
                // into the no-data panel.
                return videos;
            }

            List<MediaItem> allVideos = VaultMediaFiles.listVideos(mContext);
            // An empty listing leaves the list empty, giving the same no-data result.
            if (!Check.isEmpty(allVideos)) {
                videos.clear();
                videos.addAll(allVideos);
            }

            return videos;
        }

        @Override
        protected void onPostExecute(List<MediaItem> videos) {
            super.onPostExecute(videos);
            if(mHandler != null){
                // Posting a message, rather than calling updateVideos, lets onDestroyView drop a
                // queued result with removeMessages(100).
                Message msg = mHandler.obtainMessage();
                msg.obj = videos;
                msg.what = 100;
                mHandler.sendMessage(msg);
            }

        }
    }

    /**
     * Deletes the selected videos in the background, then removes from the fragment's list the
     * items VaultMediaFiles returns and shows a fresh adapter outside selection mode.
     */
    class DeleteTask extends AsyncTask<Void, Void, List<MediaItem>> {

        private VideoFragment fragment;
        private MediaGridAdapter adapter;
        private List<MediaItem> videos;

        public DeleteTask(VideoFragment fragment, MediaGridAdapter adapter) {
            this.fragment = fragment;
            this.adapter = adapter;
            // A copy taken on the main thread, so a reload that refills the list cannot change
            // it under doInBackground.
            this.videos = new ArrayList<MediaItem>(fragment.videos);
        }

        @Override
        protected List<MediaItem> doInBackground(Void... params) {
            // Positions index into the copy and any beyond its end are skipped; for example,
            // positions 0 and 7 with 5 copied items delete only item 0.
            List<Integer> selectedItems = adapter.getSelectedPositions();
            if (!Check.isEmpty(selectedItems)) {
                List<MediaItem> items = new ArrayList<MediaItem>();
                for (Integer index : selectedItems) {
                    if (index < videos.size()) {
                        items.add(videos.get(index));
                    }
                }
                // onPostExecute removes exactly the items in the returned list; any selected item
                // not returned stays in the grid.
                return VaultMediaFiles.deleteMediaItems(items);
            }

            return Collections.emptyList();
        }

        @Override
        protected void onPostExecute(List<MediaItem> deletedItems) {
            if (!Check.isEmpty(deletedItems)) {
                for (MediaItem item : deletedItems) {
                    // List.remove matches by equals, so the returned items must equal entries in
                    // the list to disappear.
                    fragment.videos.remove(item);
                }
            }
            // Selection mode is off on the new adapter, so checks from the old positions do not
            // move onto items that shifted after the removal.
            fragment.adapter = new MediaGridAdapter(fragment.mContext, fragment.videos, fragment.mGridView, true);
            fragment.adapter.setSelectionMode(false);
            fragment.adapter.setVideoMode(true);
            fragment.mGridView.setAdapter(fragment.adapter);
            super.onPostExecute(fragment.videos);
        }
    }

    /**
     * Shown by MoveOutTask's constructor and dismissed and cleared in its onPostExecute, or in
     * onDestroyView when the task is cancelled.
     */
    private ProgressDialog progressDialog;
    /**
     * Moves the selected videos out of the vault with VaultMediaFiles.restoreVideos while a
     * progress dialog shows, then drops the restored ones from the list and rebuilds the adapter
     * in the current selection mode.
     */
    class MoveOutTask extends AsyncTask<Void, Void, List<MediaItem>> {

        private VideoFragment fragment;
        private MediaGridAdapter adapter;
        private List<MediaItem> videos;

        /**
         * Must be built on the main thread, because it shows the progress dialog before the task
         * starts and copies the list that doInBackground reads, as DeleteTask does.
         */
        public MoveOutTask(VideoFragment fragment, MediaGridAdapter adapter) {
            this.fragment = fragment;
            this.adapter = adapter;
            this.videos = new ArrayList<MediaItem>(fragment.videos);
            Resources res = fragment.getResources();
            fragment.progressDialog = ProgressDialog.show(fragment.mContext,
                    res.getString(R.string.progress_dlg_title),
                    res.getString(R.string.progress_dlg_loading));
        }

        @Override
        protected List<MediaItem> doInBackground(Void... params) {
            // Reads positions from the fragment's current adapter and maps them through the copy
            // taken in the constructor.
            List<Integer> selectedItems = fragment.adapter.getSelectedPositions();
            List<MediaItem> unlockedVideos;
            if(selectedItems.isEmpty() || fragment == null || fragment.mContext == null){
                unlockedVideos = new ArrayList<MediaItem>();
            }else{
                List<MediaItem> items = new ArrayList<MediaItem>();
                for(Integer position : selectedItems){
                    // Positions past the end of the copy are skipped, as in DeleteTask.
                    if(position < videos.size()) {
                        items.add(videos.get(position));
                    }
                }
                unlockedVideos = VaultMediaFiles.restoreVideos(fragment.mContext, items);
            }
            return unlockedVideos;
        }

        @Override
        protected void onPostExecute(List<MediaItem> unlockedVideos) {
            if(!unlockedVideos.isEmpty()){
                // remove unlocked videos from the list
                for(MediaItem video : unlockedVideos){
                    // Removed by equals, so only items equal to list entries leave the grid.
                    fragment.videos.remove(video);
                }
            }

            // Only reached when the task was not cancelled; a cancelled task's dialog is closed in
            // onDestroyView instead.
            ProgressDialog dialog = fragment.progressDialog;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                fragment.progressDialog = null;
            }

            // Unlike DeleteTask, the mode is carried over from the old adapter, so the grid stays
            // in edit mode when it was in it.
            boolean selectionMode = fragment.adapter.isSelectionMode();
            fragment.adapter = new MediaGridAdapter(fragment.mContext, fragment.videos, fragment.mGridView, true);
            fragment.adapter.setSelectionMode(selectionMode);
            fragment.adapter.setVideoMode(true);
            fragment.mGridView.setAdapter(fragment.adapter);
            super.onPostExecute(fragment.videos);
        }
    }
}
