/*
 * Pager adapter that shows one image per string in a path list, where a few reserved strings
 * select bundled drawables instead. Each page's image carries its position as a tag, and a click
 * on it is handed to an OnPathClickListener along with that position. Every load skips the memory
 * cache and keeps the source in the disk cache.
 */
package app.lock.core;

import android.app.Activity;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.litesuits.common.assist.Check;
import com.brivanix.applock.R;

import java.util.List;

public class ImagePathPagerAdapter extends PagerAdapter implements View.OnClickListener {

    private Activity mActivity;
    private List<String> paths;
    private LayoutInflater inflater;
    private OnPathClickListener clickListener;

    public ImagePathPagerAdapter(List<String> paths, Activity context) {
        this.paths = paths;
        this.mActivity = context;
        inflater = mActivity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return Check.isEmpty(paths) ? 0 : paths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FrameLayout page = (FrameLayout) inflater.inflate(R.layout.item_show_noraml_iamge, container, false);
        ImageView ivImage = (ImageView) page.findViewById(R.id.pv_item_vp_activity_big_pic);
        ivImage.setOnClickListener(this);
        // onClick reads this tag back, so each page reports the index it was created for.
        ivImage.setTag(R.id.pos,position);
        String path = paths.get(position);
        // Reserved names skip the path entirely: the two default lock styles show default_number
        // and default_lock_screen shows ic_default_screen. Any other string is passed to the
        // loader as given.
        if (TextUtils.equals(path, "default_num") || TextUtils.equals(path, "default_pattern")) {
            if (position == 0) {
                ImageLoader.with(mActivity).load(R.drawable.default_number).skipMemoryCache(true).fitCenter().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ivImage);
            }else {
                ImageLoader.with(mActivity).load(R.drawable.default_number).skipMemoryCache(true).fitCenter().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ivImage);
            }

        } else if (TextUtils.equals(path, "default_lock_screen")) {
            ImageLoader.with(mActivity).load(R.drawable.ic_default_screen).skipMemoryCache(true).fitCenter().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ivImage);
        } else {
            ImageLoader.with(mActivity).load(path).skipMemoryCache(true).fitCenter().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ivImage);
        }
        container.removeView(page);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pages are keyed by their own root view, as isViewFromObject checks, so removing the
        // object removes the page.
        container.removeView((View) object);
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onItemClick(v, (int)v.getTag(R.id.pos));
        }
    }


    /**
     * A null observer is ignored here instead of being passed to the base class.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    public interface OnPathClickListener{
        void onItemClick(View v,int position);
    }

}
