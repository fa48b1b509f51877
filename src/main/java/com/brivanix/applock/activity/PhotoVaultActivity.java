/*
 * Lists the photo vaults or the video vaults, depending on the launching intent, and lets the user
 * open, add or delete them. onCreate picks the mode, styles the views and starts LoadEntitiesTask
 * on the executor. When the task finishes, it posts MSG_LOAD_DONE to ActivityHandler, which calls
 * onEntitiesLoaded on the UI thread. That method fills the entities list, builds the adapter and
 * registers albumReceiver. After that, broadcasts, deletions and results from the folder and
 * gallery screens all change the same entities list that the adapter holds, then notify the
 * adapter.
 */
package com.brivanix.applock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivanix.applock.R;
import com.brivanix.applock.adapter.VaultAdapter;
import com.brivanix.applock.dialog.VaultEditDialog;
import com.brivanix.applock.entity.VaultEntity;
import com.brivanix.applock.view.floatmenu.FloatingActionButton;
import com.brivanix.applock.view.floatmenu.FloatingActionsMenu;
import com.litesuits.common.assist.Check;
import com.litesuits.common.utils.DialogUtil;

import app.lock.core.EventTracker;
import app.lock.core.VaultMediaFiles;
import app.lock.core.VaultRepository;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoVaultActivity extends AppCompatActivity implements View.OnClickListener,VaultAdapter.OnVaultActionListener {

    /**
     * Category passed with every EventTracker event. onCreate sets it again to match the mode.
     */
    private String category = "照片集界面";
    /**
     * Message.what of a finished load, which ActivityHandler switches on.
     */
    private static final int MSG_LOAD_DONE = 1;
    /**
     * The folder screen and the gallery screens share this code. onActivityResult tells them apart
     * only by whether currentEntity is set.
     */
    private final int REQUEST_CODE = 2;
    private VaultAdapter adapter;
    /**
     * Defaults to false, so an intent without the "isPhoto" extra opens the video mode.
     */
    private boolean isPhotoMode;
    private LoadEntitiesTask loadTask;
    /**
     * VaultAdapter is given this exact instance. The list is only cleared, filled and edited in
     * place, never reassigned, so notify calls show its current contents.
     */
    private List<VaultEntity> entities = new ArrayList<>();
    /**
     * Runs load tasks on up to three threads. onDestroy shuts it down.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);
    private VaultEntity currentEntity;
    private MenuItem editMenuItem;
    @Bind(R.id.toolbar)
    Toolbar mToolbar;
    @Bind(R.id.appbar)
    AppBarLayout mAppbar;
    @Bind(R.id.rv_photos)
    RecyclerView mRvPhotos;
    @Bind(R.id.flb_photo)
    FloatingActionButton mFlbPhoto;
    @Bind(R.id.flb_folder)
    FloatingActionButton mFlbFolder;
    @Bind(R.id.flm)
    FloatingActionsMenu mFlm;
    @Bind(R.id.activity_photo_vault2)
    RelativeLayout mActivityPhotoVault2;

    /**
     * Holds the activity only weakly, so a queued message does not keep a destroyed activity
     * alive. A message that arrives after the activity has been collected is dropped.
     */
    static class ActivityHandler extends Handler{

        WeakReference<PhotoVaultActivity> activityRef;

        ActivityHandler(PhotoVaultActivity activity){
            activityRef = new WeakReference<PhotoVaultActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            PhotoVaultActivity activity = activityRef.get();
            if(activity != null){
                switch(msg.what){
                    case MSG_LOAD_DONE:
                        // msg.obj is the task's own list, which onPostExecute always sets for this
                        // message code.
                        activity.onEntitiesLoaded((ArrayList<VaultEntity>) msg.obj);
                        break;
                }
            }
        }
    }

    private ActivityHandler handler = new ActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_vault2);
        ButterKnife.bind(this);

        // The default of true applies only when the extra exists. With no extra, isPhotoMode keeps
        // its false value.
        if (getIntent().hasExtra("isPhoto")) {
            isPhotoMode = getIntent().getBooleanExtra("isPhoto", true);
        }
        if(isPhotoMode) {
            category = "照片集界面";
            mToolbar.setTitle(R.string.title_activity_photo_vault);
        } else {
            mToolbar.setTitle(R.string.title_activity_video_vault);
            category = "视频集界面";
        }
        setupViews();

        startLoadTask();
    }

    /**
     * Cancels any earlier task and removes its queued result, so an older load cannot replace the
     * list after a newer one starts.
     */
    private void startLoadTask(){
        if(loadTask != null){
            loadTask.cancel(true);
            handler.removeMessages(MSG_LOAD_DONE);
        }
        loadTask = new LoadEntitiesTask(this, handler);
        loadTask.executeOnExecutor(executor);
    }

    private void setupViews() {
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        mFlbFolder.setOnClickListener(this);
        mFlbPhoto.setOnClickListener(this);
        // Video mode restyles the menu and both buttons with the video colour and icon. Photo mode
        // keeps the layout's defaults.
        if(!isPhotoMode){
            mFlm.setAddButtonDrawableNormal(getResources().getDrawable(R.drawable.shape_float_menu_photo));
            mFlm.setAddButtonColorPressed(R.color.video_color);
            mFlbPhoto.setDrawableNormalResId(R.drawable.shape_float_menu_photo);
            mFlbPhoto.setColorPressedResId(R.color.video_color);
            mFlbPhoto.setIconDrawable(getResources().getDrawable(R.drawable.ic_menu_video));
            mFlbFolder.setDrawableNormalResId(R.drawable.shape_float_menu_photo);
            mFlbFolder.setColorPressedResId(R.color.video_color);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.edit, menu);
        // Kept so onBackPressed can reset the icon. Edit mode can only be entered from this item,
        // so the field is set whenever edit mode is on.
        editMenuItem = menu.findItem(R.id.action_edit);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_edit:
                // Edit mode needs at least two vaults. A list holding only the default vault, size
                // 1, shows the no-data toast.
                if(Check.isEmpty(entities) || entities.size() == 1 || adapter == null) {
                    Toast.makeText(this, R.string.no_data_string, Toast.LENGTH_SHORT).show();
                } else if(adapter != null && !mRvPhotos.isComputingLayout()){
                    if(adapter.isEditMode()){
                        item.setIcon(R.drawable.ic_mode_edit_24dp);
                        adapter.setEditMode(false);
                        adapter.notifyDataSetChanged();
                        EventTracker.getInstance(this).logActionEvent(category, "menu_取消编辑");
                    } else {
                        item.setIcon(R.drawable.ic_check_24dp);
                        adapter.setEditMode(true);
                        adapter.notifyDataSetChanged();
                        EventTracker.getInstance(this).logActionEvent(category, "menu_编辑");
                    }
                }
                return false;
            case android.R.id.home:
                finish();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Called once per finished load. An empty result gets one default vault with id -1, type 0 for
     * photos or 1 for videos, and a "default" folder under the matching media directory. Its count
     * is read from disk and its folder is created before it is added. loadEntities is never null
     * here, because the task always sends its own list.
     */
    public void onEntitiesLoaded(ArrayList<VaultEntity> loadEntities) {
        if(Check.isEmpty(loadEntities)){
            VaultEntity defaultEntity = new VaultEntity();
            defaultEntity.setId(-1);
            if(isPhotoMode){
                defaultEntity.setType(0);
                defaultEntity.setName(getString(R.string.my_photo));
                defaultEntity.setPath(VaultMediaFiles.photoDirPath+"/default");
            } else {
                defaultEntity.setType(1);
                defaultEntity.setName(getString(R.string.my_video));
                defaultEntity.setPath(VaultMediaFiles.videoDirPath+"/default");
            }
            defaultEntity.setCount(VaultMediaFiles.countVaultFiles(defaultEntity));
            VaultMediaFiles.ensureVaultDir(defaultEntity);
            loadEntities.add(defaultEntity);
        }
        // The list is refilled in place rather than replaced, because the adapter keeps a
        // reference to this instance.
        entities.clear();
        entities.addAll(loadEntities);
        setupAdapter();
        // The receiver is registered only after a load, so album broadcasts sent before that are
        // not seen.
        LocalBroadcastManager.getInstance(this).registerReceiver(albumReceiver, new IntentFilter("ACTION_CREATE_ALBUM_SUCCESS"));
    }

    private BroadcastReceiver albumReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("ACTION_CREATE_ALBUM_SUCCESS".equals(intent.getAction())){
                    VaultEntity vaultEntity = (VaultEntity) intent.getSerializableExtra("entity");
                    // Whether the vault is already listed depends on VaultEntity's equals. A known
                    // vault is only redrawn; an unknown one is appended and then drawn.
                    if(entities.indexOf(vaultEntity) != -1){
                        if(adapter != null && !mRvPhotos.isComputingLayout()){
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                            entities.add(vaultEntity);
                            if(adapter != null && !mRvPhotos.isComputingLayout()){
                                adapter.notifyDataSetChanged();
                            }
                    }
            }
        }
    };

    private void setupAdapter() {
        // The first call builds the adapter. GridLayoutManager with a span count of 1 gives a
        // single column. Later calls only refresh the existing adapter.
        if(adapter == null){
            adapter = new VaultAdapter(this, entities);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
            mRvPhotos.setLayoutManager(gridLayoutManager);
            mRvPhotos.setAdapter(adapter);
            adapter.setOnActionListener(this);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onEditClick(final VaultEntity entity, final int position) {
    // Deletion happens only after confirmation. It removes the vault from VaultRepository and from
    // the list, then animates out the row at the position captured when the user clicked.
    AlertDialog.Builder builder = DialogUtil.dialogBuilder(this, R.string.tip, R.string.sure_delete);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VaultRepository.removeVaultEntity(PhotoVaultActivity.this, entity);
                        entities.remove(entity);
                        adapter.notifyItemRemoved(position);
                        EventTracker.getInstance(getApplicationContext()).logActionEvent(category, "删除_确认");
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        EventTracker.getInstance(getApplicationContext()).logActionEvent(category, "删除_取消");
                    }
                });
                builder.show();
                EventTracker.getInstance(this).logActionEvent(category, "删除_弹窗");
    }

    @Override
    public void onItemClick(VaultEntity entity, int position) {
        Intent intent = new Intent(this,PhotoVaultSecondActivity.class);
        intent.putExtra("entity",entity);
        // Remembered so the result of the folder screen recounts only this vault.
        currentEntity = entity;
        startActivityForResult(intent,REQUEST_CODE);
        EventTracker.getInstance(getApplicationContext()).logActionEvent(category, "进入文件夹");
    }

    /**
     * resultCode is ignored, and counts are refreshed on every return. currentEntity is cleared
     * once its folder is recounted, so a later gallery result recounts every vault.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE && currentEntity !=null){
            // A vault still in the list is recounted and redrawn on its own row. Otherwise it is
            // appended, recounted, and the whole list is redrawn.
            if(entities.indexOf(currentEntity) != -1){
                int index = entities.indexOf(currentEntity);
                currentEntity.setCount(VaultMediaFiles.countVaultFiles(currentEntity));
                adapter.notifyItemChanged(index);
            } else {
                entities.add(currentEntity);
                currentEntity.setCount(VaultMediaFiles.countVaultFiles(currentEntity));
                adapter.notifyDataSetChanged();
            }
            currentEntity = null;
        } else if(requestCode == REQUEST_CODE){
            for(VaultEntity entity : entities){
                entity.setCount(VaultMediaFiles.countVaultFiles(entity));
            }
            if(adapter != null){
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.flb_photo:
                Intent intent = null;
                // The gallery is chosen by mode. Its result comes back under the same REQUEST_CODE
                // with currentEntity null.
                if(isPhotoMode){
                    intent = new Intent(this, ImageGalleryActivity.class);
                } else {
                    intent = new Intent(this,VideoGalleryActivity.class);
                }
                startActivityForResult(intent, REQUEST_CODE);
                mFlm.collapse();
                EventTracker.getInstance(getApplicationContext()).logActionEvent(category, "menu_进入添加文件夹界面");
                break;
            case R.id.flb_folder:
                if(isPhotoMode){
                    // The second argument is the vault type, 0 for photo and 1 for video, the same
                    // values onEntitiesLoaded gives the default vault.
                    VaultEditDialog.createAndShow(getSupportFragmentManager(), 0, category);
                } else {
                    VaultEditDialog.createAndShow(getSupportFragmentManager(), 1, category);
                }
                EventTracker.getInstance(getApplicationContext()).logActionEvent(category, "menu_添加文件夹");
                mFlm.collapse();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode and restores the edit icon. Only a second press closes the
        // screen.
        if(adapter != null && adapter.isEditMode()){
            editMenuItem.setIcon(R.drawable.ic_mode_edit_24dp);
            adapter.setEditMode(false);
            adapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the task and removing its queued message keeps onEntitiesLoaded from running
        // after destroy. shutdown stops the executor from taking new tasks.
        if(loadTask != null){
            loadTask.cancel(true);
            handler.removeMessages(MSG_LOAD_DONE);
        }
        executor.shutdown();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(albumReceiver);
    }

    /**
     * Inner class, so it reads isPhotoMode from the activity. Its entities field hides the
     * activity's list of the same name.
     */
    class LoadEntitiesTask extends AsyncTask<Void, Void, List<VaultEntity>> {

        private Handler mHandler;
        private Activity mActivity;
        /**
         * This list, not the activity's, is what gets sent in MSG_LOAD_DONE. It stays empty when
         * the repository returns nothing, which makes onEntitiesLoaded add the default vault.
         */
        private List<VaultEntity> entities = new ArrayList<>();

        public LoadEntitiesTask(Activity activity, Handler handler) {
            mActivity = activity;
            mHandler = handler;
        }

        @Override
        protected List<VaultEntity> doInBackground(Void... params) {
            if(mActivity != null && mHandler != null) {
                List<VaultEntity> loadEntities = null;
                if (isPhotoMode) {
                    loadEntities = VaultRepository.getPhotoVaults(mActivity);
                } else {
                    loadEntities = VaultRepository.getVideoVaults(mActivity);
                }
                // A null or empty repository result leaves the list empty rather than null.
                if (!Check.isEmpty(loadEntities)) {
                    entities.clear();
                    entities.addAll(loadEntities);
                }
            }
            return entities;
        }

        @Override
        protected void onPostExecute(List<VaultEntity> result) {
            super.onPostExecute(result);
            // Runs on the UI thread. The result is passed through the handler, so startLoadTask
            // and onDestroy can remove it while it is still queued. Nothing is sent once the
            // activity is finishing. The entities field is the same object as result.
            if(mActivity != null && !mActivity.isFinishing() && mHandler != null){
                Message msg = mHandler.obtainMessage();
                msg.obj = entities;
                msg.what = MSG_LOAD_DONE;
                mHandler.sendMessage(msg);
            }
        }
    }

}
