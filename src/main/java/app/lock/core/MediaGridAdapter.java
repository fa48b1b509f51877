/*
 * Grid adapter that shows media thumbnails with a selection flag per position and, outside
 * selection mode, opens ShowImageActivity on a tap. selectedMap keys selections by adapter
 * position. getView reads it to restore check marks on recycled cells, the click handler writes
 * it, and selectAll, clearSelection and getSelectedPositions work on the same map. The viewer is
 * started from the given PhotosFragment or VideoFragment when there is one, and otherwise from the
 * Activity context, so results return to that owner.
 */
package app.lock.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.brivanix.applock.activity.ShowImageActivity;
import com.brivanix.applock.entity.MediaItem;
import com.brivanix.applock.fragment.PhotosFragment;
import com.brivanix.applock.fragment.VideoFragment;
import com.brivanix.applock.view.MyImageView;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brivanix.applock.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaGridAdapter extends BaseAdapter {


    /**
     * Holds the size most recently reported by a cell's measure callback; every cell writes to
     * this same Point.
     */
    private Point imageSize = new Point(0, 0);
    private List<MediaItem> mediaItems;
    protected LayoutInflater mInflater;
    private GridView mGridView;
    private Context mContext;
    /**
     * Maps adapter position to a selected flag. Entries set to false stay in the map, so readers
     * must check the value, as getSelectedPositions does.
     */
    private HashMap<Integer, Boolean> selectedMap = new HashMap<>();
    private boolean selectionMode;
    private boolean isVideo = false;
    private PhotosFragment photosFragment;
    private VideoFragment videoFragment;

    public MediaGridAdapter(Context context, List<MediaItem> mediaItems, GridView gridView, boolean isVideo) {
        this.mediaItems = mediaItems;
        this.mGridView = gridView;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // Every constructor starts in selection mode, so taps toggle check marks until
        // setSelectionMode(false) is called.
        selectionMode = true;
        this.isVideo = isVideo;
    }

    /**
     * Only the plain constructor sets isVideo; the fragment constructors leave it false until
     * setVideoMode is called.
     */
    public MediaGridAdapter(PhotosFragment photosFragment, Context context, List<MediaItem> mediaItems, GridView gridView) {
        this.mediaItems = mediaItems;
        this.mGridView = gridView;
        mContext = context;
        this.photosFragment = photosFragment;
        mInflater = LayoutInflater.from(context);
        selectionMode = true;
    }

    public MediaGridAdapter(VideoFragment videoFragment, Context context, List<MediaItem> mediaItems, GridView gridView) {
        this.mediaItems = mediaItems;
        this.mGridView = gridView;
        this.videoFragment = videoFragment;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        selectionMode = true;
    }

    public void setVideoMode(boolean isVideo){
        this.isVideo = isVideo;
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
        final String data = mediaItems.get(position).getPath();
        final ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.grid_child_item, null);
            holder = new ViewHolder();
            holder.image = (MyImageView) view.findViewById(R.id.child_image);
            holder.checkBox = (ImageView) view.findViewById(R.id.child_checkbox);
            holder.image.setOnMeasureListener(new MyImageView.OnMeasureListener() {

                @Override
                public void onMeasureSize(int width, int height) {
                    imageSize.set(width, height);
                }
            });
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The image_url tag records what a recycled cell already shows, so the loader runs only
        // when the path changes. A null path skips loading.
        if (data != null && !data.equals(holder.image.getTag(R.id.image_url))) {
            holder.image.setTag(R.id.image_url, data);
            ImageLoader.with(mContext)
                    .load(Uri.fromFile(new File(data)))
                    .asBitmap().centerCrop()
                    .error(R.mipmap.ic_launcher)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.image);
        }
        // A new listener is attached on every bind so that it captures this call's position and
        // holder.
        holder.image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // In selection mode, a tap flips the view's selected state, shows or hides the
                // check mark to match and records the flag under this position.
                if (selectionMode) {
                    boolean isSelected;
                    if (!view.isSelected()) {
                        isSelected = true;
                    } else {
                        isSelected = false;
                    }
                    view.setSelected(isSelected);
                    if (isSelected) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                    } else {
                        holder.checkBox.setVisibility(View.INVISIBLE);
                    }
                    selectedMap.put(position, isSelected);
                } else {
                    Context context = view.getContext();
                    Intent it = new Intent(context, ShowImageActivity.class);
                    it.putParcelableArrayListExtra("entity", (ArrayList) mediaItems);
                    it.putExtra("position", position);
                    String data = (String) view.getTag(R.id.image_url);
                    it.putExtra("data", data);
                    it.putExtra("type", isVideo);
                    String pageMsg = !isVideo ? "照片文件夹界面" : "视频文件夹界面";
                    if (context instanceof Activity) {

                        try {
                            throw new NullPointerException();
                        } catch (Exception e) {
                            // Pass only a window of up to 10 items on each side of the clicked one
                            MediaItem item = mediaItems.get(position);
                            // With 50 items and a tap at position 45, end is 50 and start is 35,
                            // so items 35 to 49 are passed. With a tap at position 3, start is 0
                            // and end is 13, so items 0 to 12 are passed.
                            int end = position + 10 > mediaItems.size() - 1 ? mediaItems.size() : position + 10;
                            int start = position - 10 < 0 ? 0 : position - 10;
                            List<MediaItem> subList = new ArrayList<MediaItem>();
                            subList.addAll(mediaItems.subList(start, end));
                            // The tapped item's index inside the window becomes the viewer's
                            // starting position; indexOf returns the first equal item.
                            int index = subList.indexOf(item);
                            Intent it1=new Intent(context,ShowImageActivity.class);
                            it1.putParcelableArrayListExtra("entity", (ArrayList)subList);
                            it1.putExtra("position", index);
                            it1.putExtra("data",(String) view.getTag(R.id.image_url));
                            it1.putExtra("type", isVideo);
                            // Starting from the fragment sends the result to that fragment's
                            // onActivityResult with request code 0.
                            if(photosFragment!=null){
                                photosFragment.startActivityForResult(it1,0);
                            }else if(videoFragment!=null){
                                videoFragment.startActivityForResult(it1,0);
                            }else {
                                ((Activity) context).startActivityForResult(it1,0);
                            }
                            // Logs a preview action under the photo or video page label chosen
                            // above.
                            FirebaseTracker.getInstance(context).logActionEvent(pageMsg, "文件预览");
                        }
                    }

                }
            }
        });
        // Recycled cells keep the previous position's state, so selection is restored from the map
        // on every bind; a position missing from the map counts as unselected.
        holder.image.setSelected(selectedMap.containsKey(position) ? selectedMap.get(position) : false);
        if (selectedMap.containsKey(position) && selectedMap.get(position)) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * Collects positions whose flag is true. HashMap iteration has no set order, so callers that
     * need sorted positions must sort them.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> list = new ArrayList<Integer>();

        for (Map.Entry<Integer, Boolean> entry : selectedMap.entrySet()) {
            if (entry.getValue()) {
                list.add(entry.getKey());
            }
        }
        return list;
    }

    /**
     * Returns the live map, so the caller's changes show up in the grid on its next bind.
     */
    public HashMap<Integer, Boolean> getSelectedMap() {
        return selectedMap;
    }

    /**
     * Marks every current position selected, but views change only when cells are rebound, for
     * example after notifyDataSetChanged.
     */
    public void selectAll() {
        for (int i = 0; i < mediaItems.size(); i++) {
            selectedMap.put(i, true);
        }
    }

    /**
     * Drops every flag; as with selectAll, no view changes until the cells are rebound.
     */
    public void clearSelection() {
        selectedMap.clear();
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public static class ViewHolder {
        public MyImageView image;
        public ImageView checkBox;
    }
}
