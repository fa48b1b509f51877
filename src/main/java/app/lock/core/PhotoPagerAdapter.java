/*
 * Pager adapter that shows media items full-screen in zoomable PhotoViews and, for videos, a play
 * icon over each page. Both the photo and the play icon carry their page position as a tag. Both
 * report clicks to one OnPhotoClickListener, which can tell them apart by the view it receives.
 */
package app.lock.core;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brivanix.applock.entity.MediaItem;
import com.bm.library.PhotoView;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brivanix.applock.R;

import java.io.File;
import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter implements View.OnClickListener{

    private Activity mActivity;
    private List<MediaItem> mediaItems;
    private LayoutInflater inflater;
    private boolean isVideo;
    private OnPhotoClickListener clickListener;

    public void setOnPhotoClickListener(OnPhotoClickListener photoClickListener) {
        this.clickListener = photoClickListener;
    }

    /**
     * isVideo is fixed for the adapter's lifetime and decides whether each page shows the play
     * icon.
     */
    public PhotoPagerAdapter(Activity context, List<MediaItem> itemList, boolean isVideo) {
        this.mActivity = context;
        this.mediaItems = itemList;
        inflater = mActivity.getLayoutInflater();
        this.isVideo = isVideo;
    }


    @Override
    public int getCount() {
        return mediaItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FrameLayout page = (FrameLayout) inflater.inflate(R.layout.item_show_iamge, container, false);
        PhotoView photoView = (PhotoView) page.findViewById(R.id.pv_item_vp_activity_big_pic);
        ImageView ivPlay = (ImageView) page.findViewById(R.id.iv_play);
        if (!isVideo) {
            ivPlay.setVisibility(View.GONE);
        } else {
            ivPlay.setVisibility(View.VISIBLE);
        }
        photoView.enable();
        photoView.setOnClickListener(this);
        ivPlay.setOnClickListener(this);
        // The same position tag on both views lets onClick report the page index whichever of the
        // two was tapped.
        photoView.setTag(R.id.pos, position);
        ivPlay.setTag(R.id.pos, position);
        // Item paths are loaded as file Uris, skipping the memory cache and caching the resized
        // result on disk.
        ImageLoader.with(mActivity).load(Uri.fromFile(new File(mediaItems.get(position).getPath())))
                .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(photoView);
        container.removeView(page);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped until a listener is set.
        if (clickListener != null)
           clickListener.onItemClick(v,(int)v.getTag(R.id.pos));
    }

    public interface OnPhotoClickListener {
        void onItemClick(View v,int position);
    }
}
