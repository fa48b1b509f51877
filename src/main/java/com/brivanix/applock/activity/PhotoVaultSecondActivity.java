/*
 * Shows the media in one vault folder, taken from the "entity" intent extra, as a grid. LoadTask
 * lists the files on a three-thread executor and passes the list through a weak-reference Handler
 * to showMediaItems, which fills mediaItems, the same list the adapter displays. The edit menu
 * item switches selection mode, in which buttons select all, restore (unlock) or delete the chosen
 * items after confirmation. Restore and delete each run as a task that shows the shared
 * progressDialog and removes the affected items from mediaItems when done. Leaving by home or back
 * returns the entity with RESULT_OK.
 */
package com.brivanix.applock.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivanix.applock.R;
import com.brivanix.applock.entity.MediaItem;
import com.brivanix.applock.entity.VaultEntity;
import com.brivanix.applock.view.RippleView;
import com.brivanix.applock.view.floatmenu.FloatingActionButton;
import com.litesuits.common.assist.Check;

import app.lock.core.ConfirmDialog;
import app.lock.core.EventTracker;
import app.lock.core.MediaGridAdapter;
import app.lock.core.VaultMediaFiles;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoVaultSecondActivity extends AppCompatActivity {

	@Bind(R.id.toolbar)
	Toolbar mToolbar;
	@Bind(R.id.appbar)
	AppBarLayout mAppbar;
	@Bind(R.id.iv_no_data)
	ImageView mIvNoData;
	@Bind(R.id.rl_no_data)
	RelativeLayout mRlNoData;
	@Bind(R.id.child_grid)
	GridView mChildGrid;
	@Bind(R.id.rl_child)
	RelativeLayout mRlChild;
	@Bind(R.id.delete)
	ImageButton mDelete;
	@Bind(R.id.rp_delete)
	RippleView mRpDelete;
	@Bind(R.id.select_all)
	ImageButton mSelectAll;
	@Bind(R.id.rp_all)
	RippleView mRpAll;
	@Bind(R.id.unlock)
	ImageButton mUnlock;
	@Bind(R.id.rp_unlock)
	RippleView mRpUnlock;
	@Bind(R.id.toolbar_menu_container)
	LinearLayout mToolbarMenuContainer;
	@Bind(R.id.flb_add)
	FloatingActionButton mFlbAdd;
	@Bind(R.id.activity_photo_vault_second)
	RelativeLayout mActivityPhotoVaultSecond;
	/**
	 * Folder type decides behaviour: 0 opens the image gallery and restores with restoreImages,
	 * and 1 uses the video tint and label, video restore and the video gallery.
	 */
	private VaultEntity entity;

	/**
	 * The adapter keeps this exact list instance, so all updates change it in place and then call
	 * notifyDataSetChanged.
	 */
	private List<MediaItem> mediaItems = new ArrayList<>();
	private MediaGridAdapter adapter;
	/**
	 * Tasks run with executeOnExecutor on this pool, so a load and a delete or unlock can overlap.
	 * onDestroy shuts the pool down.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(3);
	/**
	 * Shared by DeleteTask and UnlockTask: the task constructor shows it, and onPostExecute
	 * dismisses it and sets it to null.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Used as Message.what to tag LoadTask results for ActivityHandler.
	 */
	private int loadMessage = 1;
	/**
	 * Request code for the gallery screen; a RESULT_OK reply triggers a full reload.
	 */
	private int addRequestCode = 2;
	private LoadTask loadTask;
	private MenuItem editMenuItem;
	private String category = "照片文件夹界面";
	private UnlockTask unlockTask;
	private DeleteTask deleteTask;
	/**
	 * Built during field initialisation on the main thread, so its messages are handled there and
	 * showMediaItems can touch views.
	 */
	private ActivityHandler handler = new ActivityHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_vault_second);
		ButterKnife.bind(this);
		// Without a usable entity the screen ends with RESULT_CANCELED before the toolbar or
		// loading steps, both of which read entity.
		if (!loadEntityFromIntent()) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			initToolbar();
			loadMedia();
		}

	}

	/**
	 * Cancelling the earlier LoadTask makes AsyncTask skip its onPostExecute, so only the newest
	 * load posts a list.
	 */
	private void loadMedia() {
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = new LoadTask(this, handler, entity);
		loadTask.executeOnExecutor(executor);
	}

	/**
	 * Static and weakly referenced, so a queued message cannot keep a destroyed activity alive;
	 * the message is dropped once the activity is collected.
	 */
	public static class ActivityHandler extends Handler {
		WeakReference<PhotoVaultSecondActivity> activityRef;

		ActivityHandler(PhotoVaultSecondActivity activity) {
			activityRef = new WeakReference<PhotoVaultSecondActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final PhotoVaultSecondActivity activity = activityRef.get();
			if(activity != null) {
				if(msg.what == activity.loadMessage) {
					activity.showMediaItems((ArrayList<MediaItem>) msg.obj);
				}
			}
		}
	}

	/**
	 * A null or empty result shows the empty view and leaves mediaItems as it was. Otherwise the
	 * list is replaced in place, the adapter is created once, and selection mode is switched off
	 * after every reload.
	 */
	public void showMediaItems(ArrayList<MediaItem> result) {
		if (!Check.isEmpty(result)) {
			mediaItems.clear();
			mediaItems.addAll(result);
			if (adapter == null) {
				adapter = new MediaGridAdapter(this, mediaItems, mChildGrid, entity.getType() != 0);
				mChildGrid.setAdapter(adapter);
			}
			adapter.setSelectionMode(false);
			adapter.notifyDataSetChanged();
			showMediaGrid();
		} else {
			showEmptyState();
		}
	}

	private void initToolbar() {
		mToolbar.setTitle(entity.getName());
		setSupportActionBar(mToolbar);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
		}
		if (entity.getType() == 1) {
			mFlbAdd.setDrawableNoraml(getResources().getDrawable(R.drawable.shape_float_menu_photo));
			mFlbAdd.setColorPressedResId(R.color.video_color);
			category = "视频文件夹界面";
		}else {
			category = "照片文件夹界面";
		}
	}

	/**
	 * Returns true only when the extra exists and deserialises to a non-null VaultEntity.
	 */
	public boolean loadEntityFromIntent() {
		if (this.getIntent().hasExtra("entity")) {
			entity = (VaultEntity) getIntent().getSerializableExtra("entity");
			if (entity != null) {
				return true;
			}
		}
		return false;
	}

	private void showEmptyState() {
		mRlNoData.setVisibility(View.VISIBLE);
		mRlChild.setVisibility(View.GONE);
	}

	private void showMediaGrid() {
		mRlChild.setVisibility(View.VISIBLE);
		mRlNoData.setVisibility(View.GONE);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.edit, menu);
		// Kept so onBackPressed can reset the edit icon when it leaves selection mode.
		editMenuItem = menu.findItem(R.id.action_edit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			Intent intent = new Intent();
			intent.putExtra("entity", entity);
			setResult(RESULT_OK, intent);
			finish();
			return true;
		} else if (id == R.id.action_edit) {
			// The toast appears only when there is no data and no adapter yet. If an adapter
			// exists, an empty list still toggles the mode.
			if (Check.isEmpty(mediaItems) && adapter == null) {
				Toast.makeText(this, R.string.no_data_string, Toast.LENGTH_SHORT).show();
				return true;
			}
			// The container copies the button's visibility before the button flips, so the two end
			// up opposite. Example: the button is VISIBLE, the container becomes VISIBLE, and then
			// the button turns INVISIBLE.
			mToolbarMenuContainer.setVisibility(mFlbAdd.getVisibility());
			String action = null;
			if (mFlbAdd.getVisibility() == View.VISIBLE) {
				mFlbAdd.setVisibility(View.INVISIBLE);
				item.setIcon(R.drawable.ic_check_24dp);
				adapter.setSelectionMode(true);
				action = "选择状态";
			} else {
				mFlbAdd.setVisibility(View.VISIBLE);
				item.setIcon(R.drawable.ic_mode_edit_24dp);
				adapter.setSelectionMode(false);
				adapter.clearSelection();
				action = "非选择状态";
			}
			adapter.notifyDataSetChanged();
			EventTracker.getInstance(getApplicationContext()).logActionEvent(category,action);
		}
		return false;
	}

	/**
	 * Each case sets an analytics action, and the event is logged at the end even when action
	 * stays empty, as with unlock or delete pressed with nothing selected.
	 */
	@OnClick({R.id.flb_add, R.id.rp_all, R.id.rp_unlock, R.id.rp_delete})
	public void onClick(View view) {
		String action = "";
		switch (view.getId()) {
			case R.id.flb_add:
				Intent intent;
				if (entity.getType() == 0) {
					intent = new Intent(this, ImageGalleryActivity.class);
				} else {
					intent = new Intent(this, VideoGalleryActivity.class);
				}
				intent.putExtra("entity", entity);
				startActivityForResult(intent, addRequestCode);
				action = "添加文件";
				break;
			case R.id.rp_all:
				HashMap<Integer, Boolean> selected = adapter.getSelectedMap();
				// The selected map can hold false entries and may not cover every position.
				// Example: 5 items with 5 entries all true clears the selection; 5 items with 3
				// entries, or any false value, selects all.
				if (adapter.getCount() == selected.size()) {
					boolean isChecked = true;
					for (Map.Entry<Integer, Boolean> entry : selected.entrySet()) {
						if (!entry.getValue()) {
							isChecked = false;
							break;
						}
					}
					if (isChecked) {
						adapter.clearSelection();
						action = "取消所有文件";
					}else {
						adapter.selectAll();
						action = "选择所有文件";
					}
				} else {
					adapter.selectAll();
					action = "选择所有文件";
				}
				adapter.notifyDataSetChanged();
				break;
			case R.id.rp_unlock: {
				List<Integer> positions = adapter.getSelectedPositions();
				if (!positions.isEmpty()) {
					ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(this, R.style.DialogStyle);
					builder.setTitle(R.string.move_out).setMessage(R.string.move_out_multi);
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {

						}
					});
					// Confirming cancels any earlier UnlockTask, then builds a new one. Its
					// constructor shows the progress dialog on the main thread.
					builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							if (unlockTask != null) {
								unlockTask.cancel(true);
							}
							unlockTask = new UnlockTask(PhotoVaultSecondActivity.this);
							unlockTask.executeOnExecutor(executor);
						}
					});
					builder.show();
					action = "解锁文件";
				}
				break;
			}
			case R.id.rp_delete: {
				List<Integer> list = adapter.getSelectedPositions();
				// Selection is checked here only to decide whether to ask. DeleteTask reads the
				// positions again when it runs.
				if (!list.isEmpty()) {
					ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(this, R.style.DialogStyle);
					builder.setTitle(R.string.delete).setMessage(R.string.delete_alert);
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {

						}
					});
					builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							if (deleteTask != null) {
								deleteTask.cancel(true);
							}
							deleteTask = new DeleteTask();
							deleteTask.executeOnExecutor(executor);
						}
					});
					builder.show();
					action = "删除文件";
				}
				break;
			}
		}
		EventTracker.getInstance(getApplication()).logActionEvent(category, action);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful add reloads the whole folder from storage instead of merging the new items.
		if (resultCode == RESULT_OK && requestCode == addRequestCode) {
			loadMedia();
		} else if (resultCode == RESULT_OK && requestCode == 0) {
			ArrayList<String> list = data.getStringArrayListExtra("data");
			if (!mediaItems.isEmpty()) {
				boolean isChanged = false;
				// Request code 0 sends back a "data" list of paths. Each path removes at most one
				// item whose path matches exactly, and the grid refreshes only if something was
				// removed.
				for (String path:list) {
					System.out.println("old  path------------>" + path);
					 for (Iterator<MediaItem> iterator = mediaItems.iterator(); iterator.hasNext(); ) {
						MediaItem item = iterator.next();
						if (item.getPath().equals(path)) {
							iterator.remove();//真正删除
							isChanged = true;
							break;
						}
					}
				}
				if (isChanged) {
					adapter.notifyDataSetChanged();
				}

			}
		}
	}

	@Override
	public void onBackPressed() {

		// The first back press only leaves selection mode, restoring the add button and hiding the
		// action bar; a later press returns the entity to the caller.
		if (adapter != null && adapter.isSelectionMode()) {
			editMenuItem.setIcon(R.drawable.ic_mode_edit_24dp);
			mFlbAdd.setVisibility(View.VISIBLE);
			mToolbarMenuContainer.setVisibility(View.INVISIBLE);
			adapter.setSelectionMode(false);
			adapter.clearSelection();
			adapter.notifyDataSetChanged();
		}else {
			Intent intent = new Intent();
			intent.putExtra("entity", entity);
			setResult(RESULT_OK, intent);
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		if (unlockTask != null) {
			unlockTask.cancel(true);
		}
		// A cancelled or finishing task no longer dismisses its progress dialog, so it goes here.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// shutdown stops new tasks from starting but lets running ones finish; their onPostExecute
		// checks isFinishing before touching the UI.
		executor.shutdown();
	}

	/**
	 * Inner class, so it reads the outer loadMessage. It sends results through the handler rather
	 * than calling the activity directly.
	 */
	class LoadTask extends AsyncTask<Void, Void, List<MediaItem>> {

		private VaultEntity entity;
		private Activity activity;
		private Handler mHandler;

		private List<MediaItem> items = new ArrayList<>();

		public LoadTask(Activity activity, Handler handler, VaultEntity entity) {
			this.activity = activity;
			this.mHandler = handler;
			this.entity = entity;
		}

		@Override
		protected List<MediaItem> doInBackground(Void... params) {
			// When the activity is finishing, an empty list comes back and no listing is done.
			if (activity != null && !activity.isFinishing() && mHandler != null) {
				List<MediaItem> listed = VaultMediaFiles.listVaultMedia(entity);
				// An empty or null listing leaves items empty, which showMediaItems shows as the
				// empty state.
				if (!Check.isEmpty(listed)) {
					items.clear();
					items.addAll(listed);
				}
				return items;
			}
			return items;
		}


		@Override
		protected void onPostExecute(List<MediaItem> result) {
			super.onPostExecute(result);
			if (activity != null && !activity.isFinishing() && mHandler != null) {
				Message msg = mHandler.obtainMessage();
				// Sends the items field, the same list doInBackground returned.
				msg.obj = items;
				msg.what = loadMessage;
				mHandler.sendMessage(msg);

			}
		}
	}

	/**
	 * Must be constructed on the main thread because the constructor shows the progress dialog.
	 * The dialog's positive button does this.
	 */
	class DeleteTask extends AsyncTask<Void, Void, List<MediaItem>> {

		public DeleteTask() {
			Resources resources = getResources();
			progressDialog = ProgressDialog.show(PhotoVaultSecondActivity.this, resources.getString(R.string.progress_dlg_title), resources.getString(R.string.progress_dlg_loading));
		}

		@Override
		protected List<MediaItem> doInBackground(Void... params) {
			List<Integer> positions = adapter.getSelectedPositions();
			List<MediaItem> files = Collections.emptyList();
			if (!Check.isEmpty(positions)) {
				List<MediaItem> items = new ArrayList<>();
				for (Integer position : positions) {
					// Positions beyond the current list are skipped. Example: selection [0, 4]
					// with 3 items deletes only item 0.
					if (position < mediaItems.size()) {
						items.add(mediaItems.get(position));
					}
				}
				// The returned items are the ones removed from mediaItems in onPostExecute.
				files = VaultMediaFiles.deleteMediaItems(items);

			}
			return files;
		}

		@Override
		protected void onPostExecute(List<MediaItem> result) {
			if (PhotoVaultSecondActivity.this != null && !PhotoVaultSecondActivity.this.isFinishing()) {
				if (!Check.isEmpty(result)) {
					for (MediaItem mediaItem : result) {
						mediaItems.remove(mediaItem);
					}
				}

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (null == adapter) {
					adapter = new MediaGridAdapter(PhotoVaultSecondActivity.this, mediaItems, mChildGrid, entity.getType() != 0);
					mChildGrid.setAdapter(adapter);
				}
				// Clears the selection but stays in selection mode, so the action bar remains
				// shown.
				adapter.clearSelection();
				adapter.notifyDataSetChanged();
				super.onPostExecute(mediaItems);
			}
		}
	}

	/**
	 * Keeps a direct activity reference and writes its progressDialog, adapter and mediaItems
	 * fields. Entity type picks the restore call: 1 uses restoreVideos and any other value uses
	 * restoreImages.
	 */
	class UnlockTask extends AsyncTask<Void, Void, List<MediaItem>> {

		private PhotoVaultSecondActivity activity;

		public UnlockTask(PhotoVaultSecondActivity activity) {
			this.activity = activity;
			Resources resources = activity.getResources();
			this.activity.progressDialog = ProgressDialog.show(activity, resources.getString(R.string.progress_dlg_title), resources.getString(R.string.progress_dlg_loading));
		}

		@Override
		protected List<MediaItem> doInBackground(Void... params) {
			List<Integer> positions = activity.adapter.getSelectedPositions();
			List<MediaItem> files = new ArrayList<>();
			if (!positions.isEmpty() && activity != null && !activity.isFinishing()) {
				List<MediaItem> selected = new ArrayList<>();
				for (Integer position : positions) {
					// Same bound check as delete: selected positions at or beyond the list size
					// are ignored.
					if (position < activity.mediaItems.size()) {
						selected.add(activity.mediaItems.get(position));
					}
				}
				if (entity.getType() == 1) {
					files = VaultMediaFiles.restoreVideos(activity, selected);
				} else {
					files = VaultMediaFiles.restoreImages(activity, selected);
				}

			}
			return files;
		}

		@Override
		protected void onPostExecute(List<MediaItem> result) {
			if (activity != null && !activity.isFinishing()) {
				// Only items the restore call returned are taken out of the grid, so any others
				// stay visible.
				if (!result.isEmpty()) {
					for (MediaItem mediaItem : result) {
						activity.mediaItems.remove(mediaItem);
					}
				}
				if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
					activity.progressDialog.dismiss();
					activity.progressDialog = null;
				}

				// result is not used
				activity.adapter.isSelectionMode();
				if (activity.adapter == null) {
					activity.adapter = new MediaGridAdapter(activity, activity.mediaItems, activity.mChildGrid, entity.getType() != 0);
					activity.mChildGrid.setAdapter(activity.adapter);

				}
				// adapter here is the same object as activity.adapter, because the task is always
				// given the enclosing activity.
				adapter.clearSelection();
				adapter.notifyDataSetChanged();

				super.onPostExecute(activity.mediaItems);
			}
		}
	}
}
