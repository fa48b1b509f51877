/*
 * Backs a selectable list of vault folders, one row per VaultEntity showing its name, item count
 * and a cover image. getView reuses rows through a ViewHolder kept in each view's tag. For the
 * cover, an entity with a path is asked for its newest media file, which is loaded with
 * centre-crop and rounded corners. Otherwise the default vault photo is loaded the same way. Item
 * ids are simply list positions.
 */
package com.brivanix.applock.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivanix.applock.R;
import com.brivanix.applock.entity.VaultEntity;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import app.lock.core.ImageLoader;
import app.lock.core.RoundedCornersTransformation;
import app.lock.core.VaultMediaFiles;

import java.io.File;
import java.util.List;

public class FolderListSelectAdapter extends BaseAdapter {
    private List<VaultEntity> mEntities;
    private LayoutInflater mInflater;
    /**
     * Needed by the image loader and by both transformations for every row.
     */
    private Context context;


    /**
     * The list is kept by reference, so changes the caller makes to it show on the next redraw.
     */
    public FolderListSelectAdapter(Context context, List<VaultEntity> mEntities) {
        this.context = context;
        this.mEntities = mEntities;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mEntities.size();
    }

    @Override
    public Object getItem(int position) {
        // The entity shown at the position, as getView binds it.
        return mEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflation and view lookup happen only for new rows, and recycled rows take the holder
        // back from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.view_holder_select_folderlist, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        VaultEntity entity = mEntities.get(position);
        holder.mName.setText(entity.getName());
        // Appending "" turns the count into a String, since setText with an int would treat it as
        // a resource id.
        holder.mCount.setText(entity.getCount() + "");

        // A null path skips the media lookup, and a non-null path can still yield no media, so
        // both cases reach the default branch.
        String mediaPath = entity.getPath() != null ? VaultMediaFiles.getNewestMediaPath(entity) : null;

        if (null != mediaPath) {
            // The error drawable matches the placeholder, so an unreadable cover file still shows
            // the default image. Corners are rounded with a radius of 5.
            ImageLoader.with(context)
                    .load(Uri.fromFile(new File(mediaPath)))
                    .transform(new CenterCrop(context), new RoundedCornersTransformation(context, 5))
                    .crossFade()
                    .placeholder(R.drawable.ic_default_vault_photo)
                    .error(R.drawable.ic_default_vault_photo)
                    .into(holder.mCoverImg);
        } else {
            // Loading the default through the same loader gives it the same crop and rounded
            // corners as real covers.
            ImageLoader.with(context)
                    .loadResource(R.drawable.ic_default_vault_photo)
                    .transform(new CenterCrop(context), new RoundedCornersTransformation(context, 5))
                    .crossFade()
                    .placeholder(R.drawable.ic_default_vault_photo)
                    .into(holder.mCoverImg);
        }
        return convertView;
    }



    /**
     * Fields are filled by ButterKnife through the generated ViewBinder for this holder.
     */
    static class ViewHolder {
        @Bind(R.id.cover_img)
        ImageView mCoverImg;
        @Bind(R.id.tv_name)
        TextView mName;
        @Bind(R.id.tv_count)
        TextView mCount;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
