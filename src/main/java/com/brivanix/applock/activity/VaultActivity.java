/*
 * Shows a tabbed screen with a photos page and a videos page in a ViewPager, under a toolbar whose
 * up button closes the activity. onCreate inflates the layout and lets ButterKnife fill the bound
 * view fields. It then sets up the toolbar and builds the pager through initViewPager, which also
 * gives each tab a custom view with an icon and a title. The fragment list, the title list and the
 * icon array share the same indexes, so position 0 is photos and position 1 is videos everywhere.
 * Selecting a page takes that page's fragment out of edit mode and reports a tab-switch event.
 */
package com.brivanix.applock.activity;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivanix.applock.R;
import com.brivanix.applock.fragment.PhotosFragment;
import com.brivanix.applock.fragment.VideoFragment;

import app.lock.core.FragmentTabAdapter;
import app.lock.core.EventTracker;

import java.util.ArrayList;
import java.util.List;

public class VaultActivity extends AppCompatActivity {

    /**
     * These fields stay null until ButterKnife.bind runs in onCreate, so no code may use them
     * before that call.
     */
    @Bind(R.id.toolbar)        Toolbar mToolbar;
    @Bind(R.id.tabs)           TabLayout mTabs;
    @Bind(R.id.app_bar)        AppBarLayout mAppBar;
    @Bind(R.id.top_shadow)     View mTopShadow;
    @Bind(R.id.viewpager)      ViewPager mViewpager;
    private ArrayList<Fragment> mFragments;
    private FragmentTabAdapter pagerAdapter;
    private List<String> tabTitles;
    private final String title = "保险箱界面";

    /**
     * Indexed by tab position, so its order must match the order of the fragments and titles added
     * in initViewPager.
     */
    private int[] tabIcons = {
            R.drawable.ic_photos_selector,
            R.drawable.ic_videos_selector};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vault);
        ButterKnife.bind(this);
        mToolbar.setTitle(R.string.main_title_photo);
        this.setSupportActionBar(mToolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        initViewPager();
        EventTracker.getInstance(getApplicationContext()).logActionEvent("媒体库界面", "启动");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up button is handled here; returning false for any other item leaves
        // it to default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    private void initViewPager() {

        // setup fragments
        mFragments = new ArrayList<>();
        mFragments.add(new PhotosFragment());
        mFragments.add(new VideoFragment());

        tabTitles = new ArrayList<>();
        tabTitles.add(getString(R.string.photos));
        tabTitles.add(getString(R.string.videos));

        // setup tabs and set adapter
        pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager(),
                mFragments, tabTitles);
        mViewpager.setAdapter(pagerAdapter);
        // setupWithViewPager creates the tabs from the adapter's pages, so setupTabs must run
        // after it, or getTabAt would find no tabs.
        mTabs.setupWithViewPager(mViewpager);
        setupTabs();

        // With only two pages, a limit of 2 keeps both fragments alive while either one is shown.
        mViewpager.setOffscreenPageLimit(2);

        // select the second page once before settling on the first
        mViewpager.setCurrentItem(1);
        mViewpager.setCurrentItem(0);
        // The listener is added after the two setCurrentItem calls, so that first selection
        // neither resets edit mode nor logs an event.
        mViewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The check runs on the fragment at the newly selected position; for example,
                // swiping to position 1 calls exitEditMode on the VideoFragment.
                if (mFragments.get(position) instanceof PhotosFragment) {
                    ((PhotosFragment) mFragments.get(position)).resetEditMode();
                    EventTracker.getInstance(getApplicationContext()).logActionEvent("主页面", "切换_Photo");
                } else if (mFragments.get(position) instanceof VideoFragment) {
                    ((VideoFragment) mFragments.get(position)).exitEditMode();
                    EventTracker.getInstance(getApplicationContext()).logActionEvent("主页面", "切换_Video");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void setupTabs() {
        mTabs.getTabAt(0).setCustomView(createTabView(0));
        mTabs.getTabAt(1).setCustomView(createTabView(1));
    }

    public View createTabView(final int pos) {
        View view = LayoutInflater.from(this).inflate(R.layout.item_tab, null);
        TextView txt_title = (TextView) view.findViewById(R.id.txt_title);
        txt_title.setText(tabTitles.get(pos));
        ImageView img_title = (ImageView) view.findViewById(R.id.img_title);
        img_title.setImageResource(tabIcons[pos]);
        return view;
    }

}
