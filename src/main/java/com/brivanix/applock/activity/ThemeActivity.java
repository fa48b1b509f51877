/*
 * Shows the theme picker screen: a ViewPager hosting an ApplockThemeFragment under a title bar
 * with a back button, and logs a display event when created. Views are bound through ButterKnife
 * after the layout is set, then setupViewPager builds the pager adapter and selects the starting
 * page, which can depend on the from extra of the launching intent.
 */
package com.brivanix.applock.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivanix.applock.R;
import com.brivanix.applock.fragment.ApplockThemeFragment;

import app.lock.core.EventTracker;
import app.lock.core.FragmentTabAdapter;

import java.util.ArrayList;
import java.util.List;

public class ThemeActivity extends AppCompatActivity {

    /**
     * These fields are package-private because the binder in the same package writes them
     * directly; they stay null until ButterKnife.bind runs.
     */
    @Bind(R.id.iv_back)
    ImageView mIvBack;
    @Bind(R.id.tv_title)
    TextView mTvTitle;
    @Bind(R.id.top_shadow)
    View mTopShadow;
    @Bind(R.id.viewpager)
    ViewPager mViewpager;
    @Bind(R.id.main_content)
    LinearLayout mMainContent;
    @Bind(R.id.iv_trash)
    ImageView mIvTrash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
        // Must follow setContentView, since the binder looks each bound id up in the inflated
        // layout and fails if one is missing.
        ButterKnife.bind(this);

        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTvTitle.setText(R.string.theme);
        setupViewPager();

        EventTracker.getInstance(this).logActionEvent("应用锁主题界面", "显示");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    private void setupViewPager() {
        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(new ApplockThemeFragment());
        ArrayList<String> titles = new ArrayList<>();
        FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager(), fragmentList, titles);
        mViewpager.setAdapter(adapter);
        // Keeps up to two pages on each side of the current one attached instead of destroying
        // them while swiping.
        mViewpager.setOffscreenPageLimit(2);
        mViewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    mIvTrash.setVisibility(View.GONE);
                } else {
                    mIvTrash.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Selecting page 1 and then page 0 leaves page 0 as the current item after setup;
        // ViewPager clamps the index to the adapter's page count.
        mViewpager.setCurrentItem(1);
        mViewpager.setCurrentItem(0);

        mIvTrash.setVisibility(View.GONE);
        mIvTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        String from = getIntent().getStringExtra("from");
        // TextUtils.equals accepts a null extra, so launches without a from value keep the default
        // page.
        if(TextUtils.equals("lockscreen", from)) {
            mViewpager.setCurrentItem(2);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returning true marks the toolbar home item as consumed; any other item returns
                // false and falls through to default handling.
                ret = true;
                finish();
                break;
        }
        return ret;
    }
}
