/*
 * Lists intruder records in two row layouts chosen by each entity's type. Type 0 is a text row
 * showing the title. Type 1 shows the locked app's icon, a message naming that app, the capture
 * time and the intruder photo. App icons load off the main thread in an AsyncTask kept in the icon
 * view's tag and go into an LRU cache keyed by package name, so later rows for the same app get
 * the icon straight from memory. The photo reloads only when the file path differs from the one
 * recorded on its image view.
 */
package com.brivanix.applock.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivanix.applock.R;
import com.brivanix.applock.entity.IntruderEntity;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.litesuits.common.assist.Check;

import app.lock.core.AppUtils;
import app.lock.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ItemIntruderSelfieImvAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater mInflater;
    /**
     * The empty list is replaced by the caller's list in the constructor.
     */
    private List<IntruderEntity> mEntities =  new ArrayList<>();
    private LruCache<String, Drawable> mIconCache;

    public ItemIntruderSelfieImvAdapter(Context context, List<IntruderEntity> entities) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        mEntities = entities;

        // maxMemory is in bytes, so dividing by 1024 gives kilobytes; a 256 MB heap gives 262144
        // KB and a capacity of 65536.
        final int maxMemoryKb =  (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Capacity is a quarter of the max heap size in kilobytes.
        final int cacheSize = maxMemoryKb / 4;
        // No sizeOf override is given, so each cached drawable counts as one unit toward this
        // capacity.
        mIconCache = new LruCache<String, Drawable>(cacheSize);
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two layouts below, so every entity type must be 0 or 1, as ListView requires
        // each type to be below this count.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 when the list is empty or null, before any index is read.
        return Check.isEmpty(mEntities) ? 0 : mEntities.get(position).getType();
    }

    @Override
    public int getCount() {
        return mEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return getIntruderEntity(position);
    }

    public IntruderEntity getIntruderEntity(int position) {
        return mEntities.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        // ListView only passes back a recycled view of the same type, so the tag casts below match
        // the inflated layout.
        if(convertView == null) {
            switch (type) {
                case 0:
                    convertView = mInflater.inflate(R.layout.item_intruder_selfie_text, parent, false);
                    ViewHolder viewHolder = new ViewHolder(convertView);
                    convertView.setTag(viewHolder);
                    break;
                case 1:
                    convertView = mInflater.inflate(R.layout.item_intruder_selfie_ivg, parent, false);
                    ViewHolderIvg viewHolderIvg = new ViewHolderIvg(convertView);
                    convertView.setTag(viewHolderIvg);
                    break;
            }

        }

        switch (type) {
            case 0:
                bindTextItem(getIntruderEntity(position),(ViewHolder)convertView.getTag());
                break;
            case 1:
                bindLockedAppItem(getIntruderEntity(position), (ViewHolderIvg) convertView.getTag(),position);
                break;
        }
        return convertView;
    }

    private void bindLockedAppItem(final IntruderEntity entity, final ViewHolderIvg holder, final int position) {
        if(entity.getIntruderPackageName() != null) {
            Drawable cachedIcon = mIconCache.get(entity.getIntruderPackageName());
            holder.ivLockApp.getResources();
            if (cachedIcon != null) {
                // An icon task still pending on this reused view belongs to its earlier row, and
                // would overwrite the cached icon when it lands.
                AsyncTask<?, ?, ?> pending = (AsyncTask<?, ?, ?>) holder.ivLockApp.getTag();
                if (pending != null) {
                    pending.cancel(true);
                }
                holder.ivLockApp.setImageDrawable(cachedIcon);
            } else {
                // An OutOfMemoryError while setting the placeholder is only logged, and the icon
                // load below still starts.
                try{
                    holder.ivLockApp.setImageResource(R.drawable.ic_android);
                } catch(OutOfMemoryError error) {
                    error.printStackTrace();
                }

                // Cancelling the previous row's task means onPostExecute will not run for it, so
                // its icon cannot land on this row.
                AsyncTask<String, Void, Drawable> task =  (AsyncTask<String, Void, Drawable>) holder.ivLockApp.getTag();
                if(task != null) {
                    task.cancel(true);
                }
                // doInBackground runs on a pool thread and returns null when no package name is
                // passed or no icon is found. onPostExecute runs on the main thread and sets and
                // caches only a non-null icon.
                task = new AsyncTask<String, Void, Drawable>() {
                    @Override
                    protected Drawable doInBackground(String... strings) {
                        Drawable icon = null;
                        if (strings.length > 0) {
                            String packageName = strings[0];
                            icon = AppUtils.getAppIcon(context, packageName);
                        }
                        return icon;
                    }

                    @Override
                    protected void onPostExecute(Drawable drawable) {
                        if (drawable != null) {
                            holder.ivLockApp.setImageDrawable(drawable);
                            // Once cached, later binds for the same package take the synchronous
                            // branch above.
                            mIconCache.put(entity.getIntruderPackageName(), drawable);
                        }
                    }
                };
                holder.ivLockApp.setTag(task);
                // THREAD_POOL_EXECUTOR lets several icon loads run in parallel instead of one
                // after another on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entity.getIntruderPackageName());
            }

            // The label is looked up on the main thread on every bind and is not cached.
            String appName = AppUtils.getAppLabel(context, entity.getIntruderPackageName());
            // The string resource is formatted with the app name and parsed as HTML, so markup in
            // the resource is rendered.
            holder.tvLockApp.setText(Html.fromHtml(String.format(context.getResources().getString(R.string.intruder_app_message), appName)));
            holder.tvTime.setText(AppUtils.formatDateTime(entity.getDateTaken()));

            // The url tag records the last path loaded into this view. With memory caching
            // skipped, the decoded result is kept only in the disk cache.
            if (!entity.getFilePath().equals(holder.ivIntruder.getTag(R.id.url))) {
                ImageLoader.with(context).load(Uri.fromFile(new File(entity.getFilePath()))).asBitmap().centerCrop().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.ivIntruder);
                holder.ivIntruder.setTag(R.id.url, entity.getFilePath());
            }
        }
    }

    private void bindTextItem(IntruderEntity entity,ViewHolder holder) {
        holder.mTvTime.setText(entity.getTitle());
    }

    /**
     * tv_time appears in both holders, so both row layouts use that same id for their time text.
     */
    static class ViewHolderIvg {
        @Bind(R.id.ll_intruder)
        LinearLayout llIntruder;
        @Bind(R.id.iv_lock_app)
        ImageView ivLockApp;
        @Bind(R.id.tv_lock_app)
        TextView tvLockApp;
        @Bind(R.id.iv_intruder)
        ImageView ivIntruder;
        @Bind(R.id.tv_time)
        TextView tvTime;

        ViewHolderIvg(View view) {
            ButterKnife.bind(this, view);
        }
    }

    static class ViewHolder {
        @Bind(R.id.tv_time)
        TextView mTvTime;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
