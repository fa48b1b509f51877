/*
 * Grid adapter that shows one cell per media folder entry. Each cell has a cover image from the
 * entry's top item and a title made of the folder name and item count. Cells are recycled through
 * a ViewHolder stored in the view tag.
 */
package app.lock.core;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.brivanix.applock.entity.MediaItem;
import com.brivanix.applock.view.MyImageView;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brivanix.applock.R;

import java.io.File;
import java.util.List;

public class MediaGroupAdapter extends BaseAdapter {

    private Point imageSize = new Point(0, 0);
    private List<MediaItem> mediaItems;
    protected LayoutInflater mInflater;
    private GridView mGridView;
    private Context mContext;

    public MediaGroupAdapter(Context context, List<MediaItem> mediaItems, GridView gridView) {
        this.mediaItems = mediaItems;
        this.mGridView = gridView;
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mediaItems != null ? mediaItems.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return mediaItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final MediaItem item = mediaItems.get(position);
        // The cover path comes from getTopMediaItem, so every group entry needs a top item with a
        // path before it is shown.
        final String data = item.getTopMediaItem().getPath();
        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.grid_group_item, null);
            holder.image = (MyImageView) view.findViewById(R.id.group_image);
            holder.title = (TextView)view.findViewById(R.id.group_title);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Shows the name followed by the count in parentheses; a folder named Camera with 12 items
        // shows Camera (12).
        holder.title.setText(String.format("%s (%s)", item.getRealParentName(), item.getImageCount()));
        // Unlike the child grid, the cover is reloaded on every bind without a tag check. The
        // memory cache is skipped and the resized result is kept on disk.
        ImageLoader.with(mContext)
                .load(Uri.fromFile(new File(data)))
                .asBitmap().centerCrop()
                .error(R.mipmap.ic_launcher)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.image);

        return view;
    }

    public static class ViewHolder {
        public MyImageView image;
        public TextView title;
    }
}
