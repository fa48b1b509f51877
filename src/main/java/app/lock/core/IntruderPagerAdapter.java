/*
 * Pager adapter that shows each intruder record's saved photo file full-screen in a zoomable
 * PhotoView, one page per list entry. The play icon from the shared page layout is hidden on every
 * page. Images skip the memory cache and keep the resized result on disk.
 */
package app.lock.core;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brivanix.applock.entity.IntruderEntity;
import com.bm.library.PhotoView;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brivanix.applock.R;

import java.io.File;
import java.util.List;

public class IntruderPagerAdapter extends PagerAdapter{

    private Activity mActivity;
    private List<IntruderEntity> intruders;
    private LayoutInflater inflater;
    private IntruderClickListener clickListener;

    public void setOnIntruderClickListener(IntruderClickListener photoClickListener) {
        this.clickListener = photoClickListener;
    }

    public IntruderPagerAdapter(Activity context, List<IntruderEntity> itemList) {
        this.mActivity = context;
        this.intruders = itemList;
        inflater = mActivity.getLayoutInflater();
    }


    @Override
    public int getCount() {
        // The list is used as given, so it must not be null, and the page count follows its
        // current size.
        return intruders.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FrameLayout page = (FrameLayout) inflater.inflate(R.layout.item_show_iamge, container, false);
        PhotoView photoView = (PhotoView) page.findViewById(R.id.pv_item_vp_activity_big_pic);
        // PhotoPagerAdapter uses the same layout and shows iv_play for videos; here it is always
        // hidden.
        page.findViewById(R.id.iv_play).setVisibility(View.GONE);
        photoView.enable();
        // The stored path is wrapped in a file Uri, so it must name a local file.
        ImageLoader.with(mActivity).load(Uri.fromFile(new File(intruders.get(position).getFilePath())))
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

    public interface IntruderClickListener {

    }
}
