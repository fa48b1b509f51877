/*
 * Shows the photos kept in the vault in a grid and lets the user add, delete or move them out. On
 * activity creation, and again when the add screen returns OK, a LoadTask on a three-thread pool
 * lists the photos and posts them through mHandler to onMediaLoaded, which refills mediaItems,
 * builds a fresh adapter and switches between the empty and content panels. The edit menu item
 * toggles the adapter's selection mode; select-all, delete and unlock act on the selected
 * positions, the last two through confirm dialogs that start DeleteTask or UnlockTask. Those tasks
 * show progressDialog while running, then drop the processed items from mediaItems and rebuild the
 * adapter.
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
import com.brivanix.applock.activity.ImageGalleryActivity;
import com.brivanix.applock.entity.MediaItem;
import com.brivanix.applock.entity.VaultEntity;
import com.facebook.FacebookSdk;
import com.litesuits.common.assist.Check;

import app.lock.core.ConfirmDialog;
import app.lock.core.MediaGridAdapter;
import app.lock.core.FirebaseTracker;
import app.lock.core.VaultMediaFiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotosFragment extends Fragment implements View.OnClickListener {

    @Bind(R.id.iv_no_data)
    ImageView mIvNoData;
    @Bind(R.id.rl_no_data)
    RelativeLayout mRlNoData;
    @Bind(R.id.child_grid)
    GridView mGridView;
    @Bind(R.id.rl_child)
    RelativeLayout mRlChild;
    @Bind(R.id.add)
    ImageView mAdd;
    @Bind(R.id.toolbar_menu_container)
    LinearLayout mToolbarMenuContainer;
    @Bind(R.id.delete)
    ImageButton mDelete;
    @Bind(R.id.select_all)
    ImageButton mSelectAll;
    @Bind(R.id.unlock)
    ImageButton mUnlock;

    private Context mContext;
    private View mView;

    private static final int LOAD_FINISHED = 100;
    private List<MediaItem> mediaItems;
    private MediaGridAdapter mediaAdapter;

    private ProgressDialog progressDialog;

    /**
     * Bound to the looper of the thread that creates the fragment; a LOAD_FINISHED message carries
     * the list a LoadTask produced and hands it to onMediaLoaded, and any other message code is
     * ignored.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOAD_FINISHED:
                    List<MediaItem> items = (ArrayList<MediaItem>) msg.obj;
                    onMediaLoaded(items);
                    break;
            }
        }
    };
    private LoadTask loadTask;
    private DeleteTask deleteTask;
    private UnlockTask unlockTask;

    /**
     * Shared by all three task kinds, so a load, a delete and an unlock can run at the same time
     * instead of queuing on AsyncTask's serial executor; onDestroy shuts it down.
     */
    private ExecutorService threadPool = Executors.newFixedThreadPool(3);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called and the edit item never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_photos, container, false);

        // Has to come before the listener calls below, which dereference the bound views.
        ButterKnife.bind(this, mView);

        // This one list object is what adapters are given and what the tasks remove from; later
        // loads clear and refill it rather than replacing it.
        mediaItems = new ArrayList<>();

        // The empty panel stays up until a load reports at least one item.
        showEmptyState();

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
        if (item.getItemId() == R.id.action_edit) {
            String eventLable = "";
            // Edit mode is only toggled once items and an adapter exist. mAdd's visibility is the
            // mode flag: visible means browsing. The toolbar copies that visibility before it
            // flips, e.g. mAdd VISIBLE makes the toolbar VISIBLE, then mAdd goes INVISIBLE and
            // selection turns on.
            if (mediaItems != null && mediaItems.size() != 0 && mediaAdapter != null) {
                mToolbarMenuContainer.setVisibility(mAdd.getVisibility());
                if (mAdd.getVisibility() == View.VISIBLE) {
                    mAdd.setVisibility(View.INVISIBLE);
                    item.setIcon(R.drawable.ic_check_24dp);
                    mediaAdapter.setSelectionMode(true);
                    eventLable = "选择状态";
                } else {
                    mAdd.setVisibility(View.VISIBLE);
                    item.setIcon(R.drawable.ic_mode_edit_24dp);
                    mediaAdapter.setSelectionMode(false);

                    // Leaving selection mode also drops the picks, so they are not shown again on
                    // the next entry.
                    mediaAdapter.clearSelection();
                    eventLable = "非选择状态";
                }
                FirebaseTracker.getInstance(FacebookSdk.getApplicationContext()).logActionEvent("Photo界面", eventLable);
                mediaAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(getContext(), R.string.no_data_string, Toast.LENGTH_SHORT).show();
            }

        }
        // Returns true for every item, so this fragment consumes all options selections, not only
        // edit.
        return true;
    }

    /**
     * Puts the screen back into browsing mode; the null checks let it run while no view is bound
     * or before any load has built an adapter.
     */
    public void resetEditMode() {
        if (mToolbarMenuContainer != null) {
            mToolbarMenuContainer.setVisibility(View.INVISIBLE);
        }
        if (mAdd != null) {
            mAdd.setVisibility(View.VISIBLE);
        }
        if (mediaAdapter != null) {
            mediaAdapter.setSelectionMode(false);

            mediaAdapter.clearSelection();
            mediaAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result triggers a reload, whatever the request code; an earlier load is
        // cancelled first so its result is not delivered alongside the new one.
        if (resultCode == Activity.RESULT_OK) {
            System.out.println("PhotosFragment.onActivityResult------>");
            if (loadTask != null){
                loadTask.cancel(true);
            }
            loadTask = new LoadTask(getActivity(), mHandler);
            loadTask.executeOnExecutor(threadPool);
        }
    }

    public void onMediaLoaded(List<MediaItem> result) {
        // An empty result shows the empty panel and leaves mediaItems and the current adapter
        // untouched.
        if (!Check.isEmpty(result)) {
            mediaItems.clear();
            mediaItems.addAll(result);
            setupAdapter();
            showContentState();
        } else {
            showEmptyState();
        }
    }

    public void setupAdapter() {
        // A new adapter per load, over the same mediaItems list and always starting outside
        // selection mode; this is the constructor form that also receives the fragment, while the
        // tasks use a four-argument one.
        mediaAdapter = new MediaGridAdapter(this, mContext, mediaItems, mGridView);
        mediaAdapter.setSelectionMode(false);
        mGridView.setAdapter(mediaAdapter);
    }

    public void showEmptyState() {
        mRlNoData.setVisibility(View.VISIBLE);
        mRlChild.setVisibility(View.GONE);

    }

    public void showContentState() {
        mRlChild.setVisibility(View.VISIBLE);
        mRlNoData.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs for each new view, since onDestroyView cancels any load still pending; the reload
        // in onActivityResult passes the activity as context instead.
        loadTask = new LoadTask(getContext().getApplicationContext(), mHandler);
        loadTask.executeOnExecutor(threadPool);

        mAdd.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A task cancelled here never reaches onPostExecute, so none of them touches the fragment
        // after destruction.
        if (loadTask != null){
            loadTask.cancel(true);
        }

        if (deleteTask != null){
            deleteTask.cancel(true);
        }

        if (unlockTask != null){
            unlockTask.cancel(true);
        }
        // So the dialog they would have dismissed is dismissed here, and the pool's threads end.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        threadPool.shutdown();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
        // So a load cannot deliver to them: the next view's onActivityCreated loads again.
        if (loadTask != null){
            loadTask.cancel(true);
        }
        mHandler.removeMessages(LOAD_FINISHED);
    }

    /**
     * Lists the vault's photos off the main thread and hands them to the handler rather than
     * calling onMediaLoaded directly.
     */
    class LoadTask extends AsyncTask<Void, Void, List<MediaItem>> {

        private List<MediaItem> results;
        private Context mContext;
        private Handler mHandler;


        public LoadTask(Context context, Handler handler) {
            results = new ArrayList<>();
            this.mContext = context;
            this.mHandler = handler;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<MediaItem> doInBackground(Void... params) {

            // Without a context or handler the empty list goes back, which onMediaLoaded shows as
            // the empty state.
            if (mContext == null || mHandler == null) {
                return results;
            }
            List<MediaItem> photos = VaultMediaFiles.listPhotos(mContext);
            // results stays the empty list when listPhotos finds nothing, so a non-null list
            // always reaches onPostExecute.
            if (!Check.isEmpty(photos)) {
                results.clear();
                results.addAll(photos);
            }
            return results;
        }

        @Override
        protected void onPostExecute(List<MediaItem> mediaItems) {
            // Skipped while the fragment has no activity or it is finishing, so no message is
            // posted.
            if (PhotosFragment.this.getActivity() == null || PhotosFragment.this.getActivity().isFinishing()){
                return;
            }
            super.onPostExecute(mediaItems);
            if (mHandler != null) {
                // obtainMessage takes a message from the shared pool with this handler already set
                // as its target.
                android.os.Message message = mHandler.obtainMessage();
                message.obj = mediaItems;
                message.what = LOAD_FINISHED;
                mHandler.sendMessage(message);
            }
        }
    }

    @Override
    public void onClick(View v) {
        String eventLable="";
        if (v.getId() == R.id.add) {

            // The gallery hides straight into the folder this tab lists.
            VaultEntity entity = new VaultEntity();
            entity.setPath(VaultMediaFiles.getMediaDir(mContext, true).getPath());
            // Request code 0 is arbitrary here, as onActivityResult does not check it.
            startActivityForResult(new Intent(mContext, ImageGalleryActivity.class).putExtra("entity", entity), 0);
            eventLable="添加photo";

        } else if (v.getId() == R.id.select_all) {

            // The selection counts as full only when the map holds one entry per adapter item and
            // every entry is true; e.g. 5 items with 5 entries, one of them false, leaves isAll
            // false and selects all. A full selection is cleared instead.
            HashMap<Integer, Boolean> selectedMap = mediaAdapter.getSelectedMap();
            boolean isAll = false;
            if (mediaAdapter.getCount() == selectedMap.size()) {
                isAll = true;
                for (Map.Entry<Integer, Boolean> entry : selectedMap.entrySet()) {
                    if (!entry.getValue()) {
                        isAll = false;
                        break;
                    }
                }
            }

            if (isAll) {
                mediaAdapter.clearSelection();
                eventLable="取消选择photo";
            } else {
                mediaAdapter.selectAll();
                eventLable="选择所有photo";
            }

            mediaAdapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.delete) {
            // With nothing selected no dialog opens and the label stays empty; the delete itself
            // runs only from the positive button.
            if (!mediaAdapter.getSelectedPositions().isEmpty()) {
                ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(v.getContext(), R.style.DialogStyle);
                builder.setTitle(R.string.delete).setMessage(R.string.delete_alert);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A delete still running is cancelled before the field takes the new task.
                        if (deleteTask != null){
                            deleteTask.cancel(true);
                        }
                        deleteTask = new DeleteTask(PhotosFragment.this, mediaAdapter);
                        deleteTask.executeOnExecutor(threadPool);
                    }
                });
                builder.show();
                eventLable="删除photo";
            }
        } else if (v.getId() == R.id.unlock) {
            if (!mediaAdapter.getSelectedPositions().isEmpty()) {
                ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(v.getContext(), R.style.DialogStyle);
                builder.setTitle(R.string.move_out).setMessage(R.string.move_out_multi);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (unlockTask != null){
                            unlockTask.cancel(true);
                        }
                        unlockTask = new UnlockTask(PhotosFragment.this, mediaAdapter);
                        unlockTask.executeOnExecutor(threadPool);
                    }
                });
                builder.show();
                eventLable="解锁photo";
            }
        }
        // Every click reaches this log, with an empty label when its branch did nothing.
        FirebaseTracker.getInstance(FacebookSdk.getApplicationContext()).logActionEvent("Photo界面", eventLable);
    }

    /**
     * Moves the selected photos out of the vault: positions read from the adapter are mapped onto
     * the copied items, restoreImages does the work, and the items it returns are removed from the
     * fragment's list.
     */
    class UnlockTask extends AsyncTask<Void, Void, List<MediaItem>> {
        private PhotosFragment photosFragment;
        private MediaGridAdapter mediaAdapter;
        private List<MediaItem> items;

        public UnlockTask(PhotosFragment mediaFragment, MediaGridAdapter mediaAdapter) {
            this.photosFragment = mediaFragment;
            this.mediaAdapter = mediaAdapter;
            // A copy taken on the main thread, so a load that refills the list cannot change it
            // under doInBackground.
            this.items = new ArrayList<MediaItem>(mediaFragment.mediaItems);

            // The dialog is shown from the constructor, so the task has to be built on the main
            // thread; onPostExecute or onDestroy dismisses it.
            Resources resources = mediaFragment.getResources();
            photosFragment.progressDialog = ProgressDialog.show(
                    photosFragment.mContext,
                    resources.getString(R.string.progress_dlg_title),
                    resources.getString(R.string.progress_dlg_loading));
        }

        @Override
        protected List<MediaItem> doInBackground(Void... voids) {
            // Positions come from the fragment's current adapter, not the one passed in.
            List<Integer> selectedPositions = photosFragment.mediaAdapter.getSelectedPositions();
            List<MediaItem> unlocked;
            if (selectedPositions.isEmpty() || photosFragment == null || photosFragment.mContext == null) {
                unlocked = new ArrayList<MediaItem>();
            } else {
                List<MediaItem> selectedItems = new ArrayList<MediaItem>();
                for (Integer pos : selectedPositions) {
                    // Positions past the copy's end are skipped, e.g. position 7 with 5 items is
                    // dropped.
                    if (pos < items.size()) {
                        selectedItems.add(items.get(pos));
                    }
                }
                // Whatever list restoreImages returns is exactly what onPostExecute removes.
                unlocked = VaultMediaFiles.restoreImages(photosFragment.mContext, selectedItems);
            }
            return unlocked;
        }

        @Override
        protected void onPostExecute(List<MediaItem> mediaItems) {
            if (PhotosFragment.this.getActivity() == null || PhotosFragment.this.getActivity().isFinishing()){
                return;
            }
            // remove goes by MediaItem equality, so only returned items equal to entries in
            // mediaItems leave the list.
            if (!mediaItems.isEmpty()) {
                for (MediaItem item : mediaItems) {
                    photosFragment.mediaItems.remove(item);
                }
            }

            if (photosFragment.progressDialog != null && photosFragment.progressDialog.isShowing()) {
                photosFragment.progressDialog.dismiss();
                photosFragment.progressDialog = null;
            }

            // The old adapter's mode is carried over to the adapter rebuilt over the shrunken
            // list.
            boolean isSelectionMode = photosFragment.mediaAdapter.isSelectionMode();

            photosFragment.mediaAdapter = new MediaGridAdapter(photosFragment.mContext, photosFragment.mediaItems, photosFragment.mGridView, false);
            photosFragment.mediaAdapter.setSelectionMode(isSelectionMode);
            photosFragment.mGridView.setAdapter(photosFragment.mediaAdapter);

            super.onPostExecute(photosFragment.mediaItems);
        }
    }

    class DeleteTask extends AsyncTask<Void, Void, List<MediaItem>> {
        private PhotosFragment photosFragment;
        private MediaGridAdapter mediaAdapter;
        private List<MediaItem> items;

        /**
         * Shows progressDialog at construction, like UnlockTask, so it has to be built on the main
         * thread.
         */
        public DeleteTask(PhotosFragment mediaFragment, MediaGridAdapter mediaAdapter) {
            this.photosFragment = mediaFragment;
            this.mediaAdapter = mediaAdapter;
            // The same main-thread copy as in UnlockTask.
            this.items = new ArrayList<MediaItem>(mediaFragment.mediaItems);

            Resources resources = mediaFragment.getResources();
            photosFragment.progressDialog = ProgressDialog.show(
                    photosFragment.mContext,
                    resources.getString(R.string.progress_dlg_title),
                    resources.getString(R.string.progress_dlg_loading));
        }

        @Override
        protected List<MediaItem> doInBackground(Void... voids) {
            // Reads the adapter this task was given, where UnlockTask reads the fragment's current
            // one.
            List<Integer> selectedPositions = mediaAdapter.getSelectedPositions();
            List<MediaItem> deleted;
            if (!Check.isEmpty(selectedPositions)) {
                List<MediaItem> selectedItems = new ArrayList<MediaItem>();
                for (Integer pos : selectedPositions) {
                    if (pos < items.size()) {
                        selectedItems.add(items.get(pos));
                    }
                }
                // The returned list decides what onPostExecute removes from the fragment's list.
                deleted = VaultMediaFiles.deleteMediaItems(selectedItems);
            } else {
                // An immutable empty list, only read afterwards, so onPostExecute removes nothing.
                deleted = Collections.emptyList();
            }
            return deleted;
        }

        @Override
        protected void onPostExecute(List<MediaItem> mediaItems) {
            if (PhotosFragment.this.getActivity() == null || PhotosFragment.this.getActivity().isFinishing()){
                return;
            }
            if (!Check.isEmpty(mediaItems)) {
                for (MediaItem item : mediaItems) {
                    photosFragment.mediaItems.remove(item);
                }
            }


            if (photosFragment.progressDialog != null && photosFragment.progressDialog.isShowing()) {
                photosFragment.progressDialog.dismiss();
                photosFragment.progressDialog = null;
            }

            boolean isSelectionMode = photosFragment.mediaAdapter.isSelectionMode();

            // Rebuilt with the four-argument constructor, so the grid shows the list without the
            // deleted items.
            photosFragment.mediaAdapter = new MediaGridAdapter(photosFragment.mContext, photosFragment.mediaItems, photosFragment.mGridView, false);
            photosFragment.mediaAdapter.setSelectionMode(isSelectionMode);
            photosFragment.mGridView.setAdapter(photosFragment.mediaAdapter);

            super.onPostExecute(photosFragment.mediaItems);
        }
    }
}
