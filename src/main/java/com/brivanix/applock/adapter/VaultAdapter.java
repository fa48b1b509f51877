/*
 * RecyclerView adapter for the photo vault's folders. Each VaultEntity row shows a cover from its
 * newest media file, or a photo or video placeholder by type, plus its name and count. It also has
 * an edit icon shown in edit mode and a ripple view for taps. Both views carry the row's position
 * and entity in tags, and the adapter itself listens to them and forwards to a single
 * OnVaultActionListener. Toggling edit mode only sets a flag, which rows show the next time they
 * are bound.
 */
package com.brivanix.applock.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.PhotoVaultActivity;
import com.brivanix.applock.entity.VaultEntity;
import com.brivanix.applock.view.RippleView;
import com.litesuits.common.assist.Check;

import app.lock.core.ImageLoader;
import app.lock.core.VaultMediaFiles;

import java.io.File;
import java.util.List;

public class VaultAdapter extends RecyclerView.Adapter implements android.view.View.OnClickListener,RippleView.OnRippleCompleteListener{
    private static final String TAG = VaultAdapter.class.getSimpleName();
    private List<VaultEntity> mEntities;
    private PhotoVaultActivity mActivity;
    private LayoutInflater mInflater;
    private boolean mEditMode = false;
    private OnVaultActionListener mListener;


    public VaultAdapter(PhotoVaultActivity activity,List<VaultEntity> mEntities) {
        this.mActivity = activity;
        this.mEntities = mEntities;
        this.mInflater = mActivity.getLayoutInflater();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newVaultViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindVaultViewHolder((ViewHolder) holder,position);
    }

    public ViewHolder newVaultViewHolder(ViewGroup parent, int viewType) {
        View itemView = mInflater.inflate(R.layout.item_vault, parent, false);
        return new ViewHolder(itemView);
    }


    public void bindVaultViewHolder(VaultAdapter.ViewHolder holder, int position) {
        VaultEntity entity = mEntities.get(position);
        String mediaPath = VaultMediaFiles.getNewestMediaPath(entity);
        int placeholder= entity.getType() == 0 ? R.drawable.ic_default_vault_photo : R.drawable.ic_default_vault_video;
        // Reloads when no url tag exists, when there is no media and the tag is not the
        // placeholder marker, or when the tag differs from mediaPath. With mediaPath null the last
        // test is always true. With tag "/a.jpg" and path "/a.jpg" all three tests are false, and
        // the load is skipped.
        if(holder.mIv.getTag(R.id.url) == null || (mediaPath == null &&  !holder.mIv.getTag(R.id.url).equals(R.drawable.ic_default_vault_photo)) || !holder.mIv.getTag(R.id.url).equals(mediaPath)) {
            if(mediaPath == null) {
                ImageLoader.withActivity(mActivity).loadResource(placeholder).skipCaching(true).into(holder.mIv);
                // The tag stores the photo placeholder id whichever placeholder was actually
                // loaded.
                holder.mIv.setTag(R.id.url,R.drawable.ic_default_vault_photo);
            } else {
                ImageLoader.withActivity(mActivity).load(Uri.fromFile(new File(mediaPath))).placeholder(placeholder).skipCaching(true).into(holder.mIv);
                holder.mIv.setTag(R.id.url, mediaPath);
            }
        }

        // Entities with id -1 never show the edit icon and never get a click listener on it.
        if(entity.getId() != -1) {
            holder.mIvEdit.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
            // Position and entity are stored on the view because onClick and onRippleComplete read them
            // back from its tags.
            holder.mIvEdit.setTag(R.id.pos, position);
            holder.mIvEdit.setTag(R.id.entity, entity);
            holder.mIvEdit.setOnClickListener(this);
        } else {
            holder.mIvEdit.setVisibility(View.GONE);
        }

        // Tags are rewritten on every bind, so a recycled ripple view reports its current row and
        // not the earlier one.
        holder.mRpImg.setTag(R.id.pos,position);
        holder.mRpImg.setTag(R.id.entity, entity);
        holder.mRpImg.setOnRippleCompleteListener(this);

        holder.mTvName.setText(entity.getName());
        holder.mTvCount.setText(entity.getCount()+"");

    }

    @Override
    public int getItemCount() {
        // A null or empty list gives zero rows.
        return Check.isEmpty(mEntities) ? 0 : mEntities.size();
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    /**
     * Nothing is redrawn here, so edit icons change only when rows are next bound.
     */
    public void setEditMode(boolean editMode) {
        this.mEditMode = editMode;
    }

    public void setOnActionListener(OnVaultActionListener listener) {
        this.mListener = listener;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_edit:
                if(mListener != null) {
                    // The position tag holds a boxed Integer written at bind time, and the cast
                    // unboxes it. With no listener set, the click is dropped.
                    mListener.onEditClick((VaultEntity) v.getTag(R.id.entity), (int)v.getTag(R.id.pos));
                }

                break;

        }
    }

    @Override
    public void onRippleComplete(RippleView view) {
        // Reads the same entity and position tags written on the ripple view in
        // bindVaultViewHolder. With no listener set, the tap is dropped.
        if(mListener != null) {
            mListener.onItemClick((VaultEntity) view.getTag(R.id.entity), (int)view.getTag(R.id.pos));
        }
    }

    /**
     * A non-static inner class, so each holder keeps a reference to its adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.iv)
        ImageView mIv;
        @Bind(R.id.tv_name)
        TextView mTvName;
        @Bind(R.id.tv_count)
        TextView mTvCount;
        @Bind(R.id.iv_edit)
        ImageView mIvEdit;
        @Bind(R.id.rp_img)
        RippleView mRpImg;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

        }
    }

    /**
     * Both callbacks receive the entity and the position recorded when the row was last bound.
     */
    public interface OnVaultActionListener {
        void onEditClick(VaultEntity vaultEntity, int position);
        void onItemClick(VaultEntity vaultEntity, int position);
    }
}
