/*
 * Shows a pager over the media items passed in the starting intent, opened at a given index, and
 * lets the user delete, restore or share the item on screen. onPageSelected keeps mPosition and
 * mCurrentMedia pointing at the page shown, and the three toolbar buttons act on mCurrentMedia.
 * Delete and restore both end in removeCurrentItem, which drops the item, rebuilds the pager and
 * sets a result listing every path removed so far. Sharing renames the stored file for the
 * chooser, and onActivityResult or onDestroy renames it back.
 */
package com.brivanix.applock.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.entity.MediaItem;
import com.brivanix.applock.view.RippleView;
import com.brivanix.applock.view.iamgeviewpager.MyViewPager;
import com.litesuits.common.assist.Check;
import com.litesuits.common.io.FileUtils;

import app.lock.core.ConfirmDialog;
import app.lock.core.FirebaseTracker;
import app.lock.core.PhotoPagerAdapter;
import app.lock.core.VaultMediaFiles;

import java.io.File;
import java.util.ArrayList;

public class ShowImageActivity extends AppCompatActivity {

    /**
     * Items shown by the pager. loadIntentData replaces this list with the intent's list, and
     * removeCurrentItem shrinks it in place.
     */
    private ArrayList<MediaItem> mMediaItems = new ArrayList<>();
    private PhotoPagerAdapter mPagerAdapter;
    /**
     * Index of the page shown. onPageSelected and removeCurrentItem keep it in step, so that
     * mCurrentMedia equals mMediaItems.get(mPosition).
     */
    private int mPosition = 0;
    /**
     * Item the delete, restore and share buttons act on.
     */
    private MediaItem mCurrentMedia;
    /**
     * Paths of every item deleted or restored during this session. The list grows across removals
     * and is sent back whole in each result.
     */
    private ArrayList<String> mDeletedPaths = new ArrayList<>();
    /**
     * True when the intent's "type" extra marks the items as videos. It picks the restore call,
     * the share MIME type, whether play works and the event category.
     */
    private boolean mIsVideo;

    @Bind(R.id.ll_bar)
    LinearLayout mLlBar;
    @Bind(R.id.iv_back)
    ImageView mIvBack;
    @Bind(R.id.tv_title)
    TextView mTvTitle;
    @Bind(R.id.viewpager)
    MyViewPager mViewpager;
    @Bind(R.id.rp_unlock)
    RippleView mRpUnlock;
    @Bind(R.id.rp_delete)
    RippleView mRpDelete;
    @Bind(R.id.rp_share)
    RippleView mRpShare;
    @Bind(R.id.toolbar_menu_container)
    LinearLayout mToolbarMenuContainer;
    /**
     * Set as a pair while a shared file carries its renamed name: mShareSourceFile is the stored
     * path and mShareTempFile the renamed one. Both go back to null once the name is restored.
     */
    private File mShareTempFile;
    private File mShareSourceFile;
    /**
     * Event category passed with every FirebaseTracker call. loadIntentData sets it again from
     * mIsVideo.
     */
    private String category = "Photo详细预览界面";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        // Views must be bound before loadIntentData, which uses mIvBack, mTvTitle and mViewpager.
        ButterKnife.bind(this);
        loadIntentData();
        findViewById(R.id.rp_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(v.getContext(),R.style.DialogStyle);
                builder.setTitle(R.string.delete).setMessage(R.string.delete_alert);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The file is removed from disk first, with any failure ignored by
                        // deleteQuietly. Only then is the item dropped from the list and the
                        // pager.
                        if (mCurrentMedia != null&&!Check.isEmpty(mCurrentMedia.getPath())) {
                            FileUtils.deleteQuietly(new File(mCurrentMedia.getPath()));
                            FirebaseTracker.getInstance(getApplicationContext()).logActionEvent(category,"删除_确认");
                            removeCurrentItem();
                        }
                    }
                });
                builder.show();
                FirebaseTracker.getInstance(getApplicationContext()).logActionEvent(category,"删除_弹窗");
            }
        });

        findViewById(R.id.rp_unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog appears only when there is a current item with a path, and the same
                // check is repeated when the user confirms.
                if (mCurrentMedia != null&&!Check.isEmpty(mCurrentMedia.getPath())) {
                    ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(v.getContext(),R.style.DialogStyle);
                    builder.setTitle(R.string.move_out).setMessage(R.string.move_out_one);
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mCurrentMedia != null&&!Check.isEmpty(mCurrentMedia.getPath())) {
                                // The path goes to the video or the image restore call of
                                // VaultMediaFiles, chosen by mIsVideo, before the item leaves the
                                // list.
                                if(mIsVideo){
                                    VaultMediaFiles.restoreVideoFile(getApplicationContext(),mCurrentMedia.getPath());
                                }else {
                                    VaultMediaFiles.restoreImageFile(getApplicationContext(),mCurrentMedia.getPath());
                                }
                                FirebaseTracker.getInstance(getApplicationContext()).logActionEvent(category,"解锁_确认");
                                removeCurrentItem();
                            }
                        }
                    });

                    builder.show();
                    FirebaseTracker.getInstance(getApplicationContext()).logActionEvent(category,"解锁_弹窗");
                }

            }
        });

        findViewById(R.id.rp_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Check.isEmpty(mCurrentMedia.getPath())) {
                    mShareSourceFile = new File(mCurrentMedia.getPath());
                    if (!Check.isEmpty(mShareSourceFile.getName())) {
                        final Intent intent=new Intent(Intent.ACTION_SEND);
                        try {
                            // The stored name is decoded and the file is renamed to that name in
                            // the same folder, so the chooser gets the file under the decoded
                            // name. If this throws NullPointerException, the file is shared under
                            // its stored name instead.
                            File file = new File(VaultMediaFiles.decodeFileName(mShareSourceFile.getName()));
                            mShareTempFile = new File(mShareSourceFile.getParent(), file.getName());
                            mShareSourceFile.renameTo(mShareTempFile);
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mShareTempFile));
                        } catch (NullPointerException e) {
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mShareSourceFile));
                        }
                        if (mIsVideo) {
                            intent.setType("video/*");
                        } else {
                            intent.setType("image/*");
                        }

                        // Request code 0. onActivityResult undoes the rename based on the result.
                        startActivityForResult(Intent.createChooser(intent, "Share To"), 0);
                        FirebaseTracker.getInstance(getApplicationContext()).logActionEvent(category,"分享");
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a cancelled chooser renames the file back here. Any other result leaves the decoded
        // name in place until onDestroy.
        if (resultCode == RESULT_CANCELED) {
            if (mShareTempFile != null && mShareSourceFile != null) {
                try {
                    mShareTempFile.renameTo(mShareSourceFile);
                    mShareSourceFile = null;
                    mShareTempFile = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A rename still pending from a share is undone here, so the file ends up back at its
        // stored path.
        if (mShareTempFile != null && mShareSourceFile != null) {
                try {
                    mShareTempFile.renameTo(mShareSourceFile);
                    mShareSourceFile = null;
                    mShareTempFile = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Reads "entity" (the item list), "position" (start index, default 0) and "type" (true for
     * video), and finishes when the list is absent. For example, position 2 in a list of 5 opens
     * the third page with the title "3/5".
     */
    private void loadIntentData() {
        final Intent intent = getIntent();
        if (intent.hasExtra("entity")) {
            if (intent.getParcelableArrayListExtra("entity") != null) {
                mMediaItems = intent.getParcelableArrayListExtra("entity");
                if (intent.hasExtra("position")) {
                    mPosition = intent.getIntExtra("position", 0);
                }
                if (intent.hasExtra("type")) {
                    mIsVideo = intent.getBooleanExtra("type", false);
                }
                if(mIsVideo){
                    category = "Video详细预览界面";
                }else {
                    category = "Photo详细预览界面";
                }
                // The start position must index into the list, otherwise this get throws.
                mCurrentMedia = mMediaItems.get(mPosition);
                mIvBack.setImageResource(R.drawable.ic_arrow_selector);
                mIvBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                mTvTitle.setText((mPosition + 1) + "/" + mMediaItems.size());
                mPagerAdapter = new PhotoPagerAdapter(this, mMediaItems, mIsVideo);
                mViewpager.setAdapter(mPagerAdapter);
                mViewpager.setCurrentItem(mPosition);
                // Keeps up to two pages on each side of the current one alive.
                mViewpager.setOffscreenPageLimit(2);
                mPagerAdapter.setOnPhotoClickListener(new PhotoPagerAdapter.OnPhotoClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        // Page clicks are told apart by view id. The play button opens a video in
                        // an external viewer, and a tap on the picture toggles the bars.
                        switch (v.getId()) {
                            case R.id.iv_play:
                                if (mIsVideo) {
                                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("oneshot", 0);
                                    intent.putExtra("configchange", 0);
                                    // The item's path is passed as a file Uri with a video MIME
                                    // type, so any app that handles video can play it.
                                    intent.setDataAndType(Uri.fromFile(new File(mMediaItems.get(position).getPath())), "video/*");
                                    startActivity(intent);
                                    FirebaseTracker.getInstance(getApplicationContext()).logActionEvent(category,"视频播放");
                                }
                                break;
                            case R.id.pv_item_vp_activity_big_pic:
                                // Hides both bars when the top bar is visible and shows them
                                // otherwise.
                                setBarsVisible(mLlBar.getVisibility() == View.VISIBLE ? false : true);
                                break;
                        }
                    }
                });

                mViewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Keeps the position, the title and the current item in step with the page
                        // the user swiped to, which the buttons rely on.
                        mPosition = position;
                        mTvTitle.setText((position + 1) + "/" + mMediaItems.size());
                        mCurrentMedia = mMediaItems.get(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
                mPagerAdapter.notifyDataSetChanged();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Drops mMediaItems[mPosition] and moves to a neighbouring item. After a removal from the end
     * or the middle, the previous item is shown; after a removal at index 0, the new first item is
     * shown. For example, 5 items at index 2 gives index 1 and "2/4"; at index 4 it gives index 3
     * and "4/4"; 3 items at index 0 gives index 0 and "1/2".
     */
    private void removeCurrentItem() {
        // Branch for the last item in the list. The size check keeps an empty list out.
        if (mPosition >= mMediaItems.size() - 1 && mMediaItems.size() > 0) {
            if (mPosition == 0) {//只剩一个
                // With a single item left, the result is set and the activity finishes, and the
                // return skips the title and mCurrentMedia updates below.
                mDeletedPaths.add(mCurrentMedia.getPath());
                mMediaItems.remove(mPosition);
                mPagerAdapter.notifyDataSetChanged();
                Intent intentBack = new Intent();
                intentBack.putExtra("data", mDeletedPaths);
                // Each removal sets RESULT_OK with the full path list under "data", so the caller
                // gets every removed path however the screen is closed afterwards.
                setResult(Activity.RESULT_OK, intentBack);
                finish();
                return;
            } else {
                mDeletedPaths.add(mCurrentMedia.getPath());
                mMediaItems.remove(mPosition);
                mPosition--;
                // A new adapter is set so the pager rebuilds its pages from the shortened list,
                // then it jumps to the new index.
                mPagerAdapter = new PhotoPagerAdapter(this, mMediaItems, mIsVideo);
                mViewpager.setAdapter(mPagerAdapter);
                mViewpager.setCurrentItem(mPosition);
                Intent intentBack = new Intent();
                intentBack.putExtra("data", mDeletedPaths);
                setResult(Activity.RESULT_OK, intentBack);
            }

        } else if (mPosition == 0) {
            mDeletedPaths.add(mCurrentMedia.getPath());
            mMediaItems.remove(mPosition);
            mPosition = 0;
            mPagerAdapter = new PhotoPagerAdapter(this, mMediaItems, mIsVideo);
            mViewpager.setAdapter(mPagerAdapter);
            mViewpager.setCurrentItem(mPosition);
            Intent intentBack = new Intent();
            intentBack.putExtra("data", mDeletedPaths);
            setResult(Activity.RESULT_OK, intentBack);
        } else {
            mDeletedPaths.add(mCurrentMedia.getPath());
            mMediaItems.remove(mPosition);
            mPosition--;
            mPagerAdapter = new PhotoPagerAdapter(this, mMediaItems, mIsVideo);
            mViewpager.setAdapter(mPagerAdapter);
            mViewpager.setCurrentItem(mPosition);
            Intent intentBack = new Intent();
            intentBack.putExtra("data", mDeletedPaths);
            setResult(Activity.RESULT_OK, intentBack);
        }
        // the page may not be reselected, so point at the item now shown
        mCurrentMedia = mMediaItems.get(mPosition);
        mTvTitle.setText((mPosition + 1) + "/" + mMediaItems.size());

    }

    /**
     * The top bar and the toolbar menu are always shown or hidden together. GONE removes them from
     * the layout rather than only hiding them.
     */
    private void setBarsVisible(boolean visible) {
        if (visible) {
            mLlBar.setVisibility(View.VISIBLE);
            mToolbarMenuContainer.setVisibility(View.VISIBLE);
        } else {
            mLlBar.setVisibility(View.GONE);
            mToolbarMenuContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sets the application-wide trackActivities flag each time this screen starts.
        AppLockerApplication.trackActivities = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, so each menu selection counts as handled here.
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
}
