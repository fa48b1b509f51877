/*
 * RecyclerView adapter that lists themes with a preview image, a download badge for themes that
 * are not local, and a frame around the selected theme. The selected id starts as N_0 and can be
 * set directly. It is also refreshed from the owning fragment each time RecyclerView asks for the
 * item count, when that fragment is an ApplockThemeFragment, so onBindViewHolder sees the
 * fragment's current choice.
 */
package app.lock.core;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brivanix.applock.entity.theme.SimpleThemeEntity;
import com.brivanix.applock.fragment.ApplockThemeFragment;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.litesuits.common.assist.Check;
import com.brivanix.applock.R;

import java.util.List;

public class ThemeListAdapter extends RecyclerView.Adapter<ThemeListAdapter.ThemeViewHolder> {

    private LayoutInflater inflater;
    private Fragment fragment;
    private List<SimpleThemeEntity> themes;
    /**
     * onBindViewHolder treats N_0 as the built-in theme and shows the bundled default_number
     * drawable for it.
     */
    private String selectedThemeId = "N_0";

    public ThemeListAdapter(Fragment fragment, List<SimpleThemeEntity> themes) {
        inflater = LayoutInflater.from(fragment.getContext());
        this.fragment = fragment;
        this.themes = themes;
    }

    /**
     * Replaces only the list reference; the adapter must be notified before the change appears.
     */
    public void setThemes(List<SimpleThemeEntity> themes) {
        this.themes = themes;
    }

    public List<SimpleThemeEntity> getThemes() {
        return themes;
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_theme_layout, parent, false);
        return new ThemeViewHolder(view);
    }

    public class ThemeViewHolder extends RecyclerView.ViewHolder {
        ImageView downloadIcon;
        ImageView iconView;
        FrameLayout selectedFrame;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            downloadIcon = (ImageView) itemView.findViewById(R.id.iv_download);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            selectedFrame = (FrameLayout) itemView.findViewById(R.id.selected);
        }
    }
    @Override
    public void onBindViewHolder(ThemeViewHolder holder, int position) {
        SimpleThemeEntity entity = themes.get(position);

        if (entity != null) {
            String url = entity.getImgUrl();
            // The url tag skips reloading when a recycled holder already shows this image; a null
            // tag means the holder has not loaded anything yet.
            if (holder.iconView.getTag(R.id.url) == null || !TextUtils.equals(url, (String) holder.iconView.getTag(R.id.url))) {
                // The built-in theme uses a bundled drawable instead of its image url.
                if (TextUtils.equals(entity.getThemeId(), "N_0")) {
                    ImageLoader.with(fragment).load(R.drawable.default_number).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.iconView);
                } else {
                    ImageLoader.with(fragment).load(url).diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(R.drawable.ic_loading).into(holder.iconView);
                    ImageLoader.with(fragment).load(url).diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(R.drawable.ic_loading).into(holder.iconView);
                }
                holder.iconView.setTag(R.id.url, url);
            }

            // The selected theme hides the download badge and shows the frame. The isLocal check
            // below then sets the badge again.
            if (TextUtils.equals(entity.getThemeId(), selectedThemeId)) {
                holder.downloadIcon.setVisibility(View.GONE);
                holder.selectedFrame.setVisibility(View.VISIBLE);
            } else {
                holder.selectedFrame.setVisibility(View.GONE);
            }


            if (entity.isLocal()) {
                holder.downloadIcon.setVisibility(View.GONE);
            } else {
                holder.downloadIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Reading the fragment's selection here keeps selectedThemeId current each time the list
        // is laid out. For this fragment type, it overrides any value given to setSelectedThemeId.
        if (fragment instanceof ApplockThemeFragment) {
            selectedThemeId = ((ApplockThemeFragment) fragment).getSelectedThemeId();
        }
        return Check.isEmpty(themes) ? 0 : themes.size();
    }

    public void setSelectedThemeId(String selectedThemeId) {
        this.selectedThemeId = selectedThemeId;
    }
}
