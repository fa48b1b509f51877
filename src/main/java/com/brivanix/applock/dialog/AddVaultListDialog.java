/*
 * Shows a cancelable list of photo or video vaults and reports the one the user taps.
 * createAndShow sets the vault kind, the category and the fragment manager on the fields, then
 * commits the dialog. Once the view exists, onViewCreated starts LoadVaultTask, which reads the
 * vaults off the main thread and installs the adapter while filling vaultEntries. A tap on an item
 * sends that vault in a broadcast, logs an event under category and dismisses. A tap on the root
 * also dismisses, and dismiss cancels any load still running.
 */
package com.brivanix.applock.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.OnClick;

import com.brivanix.applock.R;
import com.brivanix.applock.adapter.FolderListSelectAdapter;
import com.brivanix.applock.entity.VaultEntity;
import com.facebook.FacebookSdk;
import com.litesuits.common.assist.Check;

import app.lock.core.BaseConfirmDialogFragment;
import app.lock.core.BroadcastHelper;
import app.lock.core.FirebaseTracker;
import app.lock.core.VaultRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that lists the vaults so one can be chosen.
 */
public class AddVaultListDialog extends BaseConfirmDialogFragment {

    @Bind(R.id.dialog_folder_list)
    ListView mFolderList;

    /**
     * Set only by createAndShow; dismiss uses it to remove the fragment and skips that step when
     * it is null.
     */
    private FragmentManager mFragmentManager;

    /**
     * True loads the photo vaults and false loads the video vaults.
     */
    private boolean listPhotoVaults;

    /**
     * Stays null until the load delivers its list, and the item listener reads the same list the
     * adapter shows.
     */
    private List<VaultEntity> vaultEntries;

    private String category = "AddVaultListDialog";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.dialog_add_to_folder, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setCancelable(true);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mFolderList.setOnItemClickListener(itemClickListener);
        loadFolders();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override

        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Taps that arrive before the load finishes find this null and are ignored.
            if (vaultEntries != null) {
                VaultEntity entity = vaultEntries.get(position);
                BroadcastHelper.sendChooseAlbumSuccessBroadcast(getContext(), entity);
                FirebaseTracker.getInstance(FacebookSdk.getApplicationContext()).logActionEvent(category, "选择文件夹_添加成功");
                dismiss();
            }
        }
    };

    public static AddVaultListDialog createAndShow(FragmentManager fragmentManager, boolean listPhotoVaults, String category) {
        AddVaultListDialog dialog = null;
        try {
            dialog = new AddVaultListDialog();
            dialog.listPhotoVaults = listPhotoVaults;
            dialog.mFragmentManager = fragmentManager;
            dialog.category = category;
            // commitAllowingStateLoss lets the add go through even after the host saved its state.
            // Any exception is printed, so the caller may get null or a dialog that was never
            // added.
            fragmentManager.beginTransaction().add(dialog, "AddPlayListDialog").commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

    private LoadVaultTask loadTask;

    private void loadFolders() {
        loadTask = new LoadVaultTask();
        // The thread pool executor runs this load alongside other AsyncTasks instead of queuing it
        // behind them on the serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class LoadVaultTask extends AsyncTask<Void, Void, List<VaultEntity>> {
        /**
         * Starts empty and is filled only when the repository returns vaults, so onPostExecute
         * never receives null.
         */
        private List<VaultEntity> results = new ArrayList<>();

        @Override
        protected List<VaultEntity> doInBackground(Void... params) {
            // A detached fragment has no context, and then the empty list is returned.
            if (getContext() != null) {
                List<VaultEntity> vaults = null;
                if (listPhotoVaults) {
                    vaults = VaultRepository.getPhotoVaults(getContext());
                } else {
                    vaults = VaultRepository.getVideoVaults(getContext());
                }
                if (!Check.isEmpty(vaults)) {
                    results.clear();
                    results.addAll(vaults);
                }

            }
            return results;
        }

        @Override
        protected void onPostExecute(List<VaultEntity> list) {
            super.onPostExecute(list);
            // A result that arrives after the fragment has detached is dropped.
            if (getContext() != null) {
                vaultEntries = list;
                mFolderList.setAdapter(new FolderListSelectAdapter(getContext(), vaultEntries));
            }
        }
    }

    @Override
    public void dismiss() {
        try {
            if (mFragmentManager != null) {
                // Removes the fragment through the manager it was added with. It then cancels the
                // load, so onPostExecute is skipped in favour of onCancelled, and lets the base
                // class dismiss. Any exception is printed, not thrown.
                mFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
            }
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.dialog_play_list_root)
    public void onViewClicked() {
        dismiss();
    }

}
