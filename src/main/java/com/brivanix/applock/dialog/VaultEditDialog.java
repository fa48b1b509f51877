/*
 * Asks for a name and creates a new photo or video vault from it. createAndShow fills the fields
 * and the arguments and then adds the dialog. onCreateView binds the views, and setupNameInput
 * prefills the name when one is set, focuses the input, updates a length counter on each edit and
 * toggles the keyboard after 300 ms through mHandler. OK runs saveVault, which builds the path,
 * prepares the directory, rejects a duplicate path, stores the vault and broadcasts it. Cancel
 * only dismisses, and because the dialog is not cancelable, these two buttons are the only way to
 * close it.
 */
package com.brivanix.applock.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivanix.applock.R;
import com.brivanix.applock.entity.VaultEntity;
import com.facebook.FacebookSdk;

import app.lock.core.BroadcastHelper;
import app.lock.core.FirebaseTracker;
import app.lock.core.VaultMediaFiles;
import app.lock.core.VaultRepository;

/**
 * Dialog for creating a new vault.
 */
public class VaultEditDialog extends DialogFragment {

    private static final String TAG = VaultEditDialog.class.getSimpleName();
    @Bind(R.id.playlist_title_tx)
    TextView mPlaylistTitleTx;
    @Bind(R.id.playlist_edit)
    AppCompatEditText mPlaylistEdit;
    @Bind(R.id.cancel_tx)
    TextView mCancelTx;
    @Bind(R.id.ok_tx)
    TextView mOkTx;
    @Bind(R.id.add_play_list_ll)
    LinearLayout mAddPlayListLl;

    /**
     * Set only by createAndShow; dismiss removes the fragment through it and skips that step when
     * it is null.
     */
    private FragmentManager mFragmentManager;

    /**
     * Prefill text for the input; setupNameInput copies it in when it is not empty.
     */
    private String initialName;

    /**
     * A value of 0 keeps the layout's own title. createAndShow sets the create-album string here.
     */
    private int titleResId;

    /**
     * When this is null, saveVault builds a fresh entity with its own path and directory. When it
     * is non-null, only its name is updated before the duplicate check.
     */
    @Nullable
    private VaultEntity vaultEntity;

    /**
     * Vault type; 1 places the vault under the video directory. createAndShow also keeps it in
     * the arguments.
     */
    private int vaultType = 0;

    /**
     * This is a default. createAndShow replaces it with the caller's category for event logging,
     * also kept in the arguments.
     */
    private String category = "VaultEditDialog";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments outlive a recreation, for example on rotation, which the fields do not.
        if (getArguments() != null) {
            vaultType = getArguments().getInt("type");
            category = getArguments().getString("category");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.dialog_playlist_edit, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Back presses and taps outside the dialog do not close it.
        setCancelable(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setupNameInput();
    }

    /**
     * Created with the looper of the thread that constructs the fragment, so the delayed keyboard
     * runnable runs on that thread.
     */
    private Handler mHandler = new Handler();

    @Override
    public void dismiss() {
        try {
            if (mFragmentManager != null) {
                mFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when the explicit remove throws; an exception thrown here propagates to the
        // caller.
        super.dismiss();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
        // The keyboard runnable would reach the unbound input.
        mHandler.removeCallbacksAndMessages(null);
    }

    @OnClick({R.id.cancel_tx, R.id.ok_tx})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.cancel_tx:
                dismiss();
                break;
            case R.id.ok_tx:
                saveVault();
                break;
        }
    }

    private void setupNameInput() {
        if (!TextUtils.isEmpty(initialName)) {
            mPlaylistEdit.setText(initialName);
            // Puts the cursor after the prefilled text, for example at 5 for "Trips".
            mPlaylistEdit.setSelection(initialName.length());
        }
        mPlaylistEdit.setFocusable(true);
        mPlaylistEdit.setFocusableInTouchMode(true);
        mPlaylistEdit.requestFocus();
        // The watcher is added after the prefill, so the prefilled text does not update the
        // counter.
        mPlaylistEdit.addTextChangedListener(mTextWatcher);
        if (titleResId != 0) {
            mPlaylistTitleTx.setText(titleResId);
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) mPlaylistEdit
                        .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput with HIDE_NOT_ALWAYS switches the keyboard's current state, so a
                // hidden keyboard opens.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 300);
    }

    /**
     * An empty or whitespace-only name does nothing. The 30-character limit is checked on the
     * trimmed name.
     */
    private void saveVault() {
        if (!TextUtils.isEmpty(mPlaylistEdit.getText().toString().trim())) {
            // Here 31 trimmed characters fail and 30 pass. The counter measures the untrimmed
            // text, so "  abc " shows 6/30 while only 3 characters are checked.
            if (mPlaylistEdit.getText().toString().trim().length() > 30) {
                Toast.makeText(getActivity(), R.string.name_to_long, Toast.LENGTH_SHORT).show();
                FirebaseTracker.getInstance(FacebookSdk.getApplicationContext()).logActionEvent(category, "创建文件夹_失败_名字太长");
                return;
            }

            if (vaultEntity == null) {
                vaultEntity = new VaultEntity();
                // For example, "Trips" gives photoDirPath + "/Trips", or videoDirPath + "/Trips"
                // when vaultType is 1. Any other type uses the photo directory.
                String path = VaultMediaFiles.photoDirPath + "/" + mPlaylistEdit.getText().toString().trim();
                if (vaultType == 1) {
                    path = VaultMediaFiles.videoDirPath + "/" + mPlaylistEdit.getText().toString().trim();
                }
                vaultEntity.setPath(path);
                // ensureVaultDir is called before the repository check below, so it runs even when
                // the path turns out to be taken.
                VaultMediaFiles.ensureVaultDir(vaultEntity);
                vaultEntity.setCount(0);
                vaultEntity.setType(vaultType);
            }
            // The name is set on both fresh and pre-set entities, while the path of a pre-set
            // entity is kept.
            vaultEntity.setName(mPlaylistEdit.getText().toString().trim());
            // Duplicates are detected by path, not name. The dialog stays open so the name can be
            // edited, and the entity is dropped so the next name gets its own path.
            if (VaultRepository.hasVaultPath(mPlaylistEdit.getContext(), vaultEntity.getPath())) {
                Toast.makeText(getActivity(), R.string.fail_name_same, Toast.LENGTH_SHORT).show();
                vaultEntity = null;
                FirebaseTracker.getInstance(FacebookSdk.getApplicationContext()).logActionEvent(category, "创建文件夹_失败_名字重复");
            } else {
                // The dialog closes whether or not the vault was stored; only a successful store
                // sends the create broadcast.
                if (VaultRepository.addVaultEntity(mPlaylistEdit.getContext(), vaultEntity)) {
                    Toast.makeText(getActivity(), R.string.success, Toast.LENGTH_SHORT).show();
                    BroadcastHelper.sendCreateAlbumSuccessBroadcast(mPlaylistEdit.getContext(), vaultEntity);
                    FirebaseTracker.getInstance(FacebookSdk.getApplicationContext()).logActionEvent(category, "创建文件夹_成功");
                } else {
                    Toast.makeText(getActivity(), R.string.fail, Toast.LENGTH_SHORT).show();
                    FirebaseTracker.getInstance(FacebookSdk.getApplicationContext()).logActionEvent(category, "创建文件夹_失败_no");
                }
                dismiss();
            }

        }
    }

    public static VaultEditDialog createAndShow(FragmentManager fragmentManager, int type, String
            category) {
        VaultEditDialog dialog = null;
        try {
            dialog = new VaultEditDialog();
            dialog.titleResId = R.string.create_new_album;
            // Starting with no entity makes the first save build its path from the typed name.
            dialog.vaultEntity = null;
            dialog.mFragmentManager = fragmentManager;
            dialog.vaultType = type;
            dialog.category = category;
            // Type and category also go into the arguments so onCreate can restore them after
            // recreation. The title, the entity and the manager live only in fields.
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putString("category", category);
            dialog.setArguments(args);
            // commitAllowingStateLoss allows the add after the host saved its state. A failure is
            // printed, and the dialog returned may then be null or not added.
            fragmentManager.beginTransaction().add(dialog, "CreateAlbumDialog").commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;

    }

    @Bind(R.id.playlist_edit_count_tx)
    TextView mPlaylistEditCountTx;

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Counts raw characters, spaces included. At 31 the counter shows "31/30" in red, and
            // at 30 or less it is black.
            int length = editable.length();
            if (length > 30) {// 名字不能超过30个字母
                mPlaylistEditCountTx.setTextColor(getResources().getColor(R.color.red));
            } else {
                mPlaylistEditCountTx.setTextColor(getResources().getColor(R.color.textBlack));
            }
            mPlaylistEditCountTx.setText(length + "/30");
        }
    };
}
