/*
 * Pages through intruder photos full screen, starting at the one tapped in the list.
 * loadFromIntent closes the screen unless the flag and a non-empty list arrive, strips header
 * entities, locates the tapped photo by intruder id and shows that entity's title; swiping keeps
 * mPosition and the title on the visible page. The trash button deletes the current photo's file
 * and record, returns RESULT_OK and closes. When opened from the unlock flow, onStart clears the
 * application's lockRequired around super.onStart once.
 */
package com.brivanix.applock.activity.intruder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.entity.IntruderEntity;
import com.brivanix.applock.view.iamgeviewpager.MyViewPager;
import com.litesuits.common.assist.Check;
import com.litesuits.common.assist.Toastor;
import com.litesuits.common.io.FileUtils;

import app.lock.core.IntruderDatabase;
import app.lock.core.IntruderPagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShowIntruderImageActivity extends AppCompatActivity implements View.OnClickListener{

    @Bind(R.id.viewpager)
    MyViewPager mViewpager;
    @Bind(R.id.iv_back)
    ImageView mIvBack;
    @Bind(R.id.tv_title)
    TextView mTvTitle;
    @Bind(R.id.ll_title)
    LinearLayout mLlTitle;
    @Bind(R.id.iv_trash)
    ImageView mIvTrash;

    /**
     * Index into entities once headers are removed; it follows the visible page and picks the
     * photo the trash button deletes.
     */
    private int mPosition = 0;
    /**
     * Reset after the first onStart, so the lockRequired change happens only once.
     */
    private boolean fromUnlockActivity = false;
    private IntruderPagerAdapter pagerAdapter;
    private ArrayList<IntruderEntity> entities = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_intruder_image);
        ButterKnife.bind(this);
        loadFromIntent();
    }

    private void loadFromIntent(){
        Intent intent = getIntent();
        // Without the flag or the list there is nothing to set up, so the screen closes before any
        // view is touched.
        if(intent == null || !intent.hasExtra("from_unlock_activity") || !intent.hasExtra("entity")){
            finish();
            return;
        }

        // init.
        entities = intent.getParcelableArrayListExtra("entity");
        if(Check.isEmpty(entities)) {
            finish();
            return;
        }

        if(intent.hasExtra("position")){
            mPosition = intent.getIntExtra("position", 0);
        }
        if(intent.hasExtra("from_unlock_activity")){
            fromUnlockActivity = intent.getBooleanExtra("from_unlock_activity", false);
        }
        // Must run before findPosition and the pager adapter so indexes count photos only:
        // [header, p1, p2, header, p3] becomes [p1, p2, p3] with p3 at 2.
        removeHeaders(entities);//移除头部的标题

        if(intent.hasExtra("object")){
            // Overrides any position extra; a null object or an unmatched id gives 0, the first
            // photo.
            mPosition = findPosition(entities, (IntruderEntity) intent.getParcelableExtra("object"));
        }
        mIvBack.setImageResource(R.drawable.ic_arrow_selector);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTvTitle.setText(entities.get(mPosition).getTitle());
        mIvTrash.setVisibility(View.VISIBLE);
        mIvTrash.setOnClickListener(this);
        pagerAdapter = new IntruderPagerAdapter(this, entities);
        mViewpager.setAdapter(pagerAdapter);
        mViewpager.setCurrentItem(mPosition);
        mViewpager.setOffscreenPageLimit(2);
        pagerAdapter.setOnIntruderClickListener(new IntruderPagerAdapter.IntruderClickListener() {
        });
        mViewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mPosition = position;
                mTvTitle.setText(entities.get(position).getTitle());//更新标题
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /**
     * lockRequired is false only while super.onStart runs and true again right after; clearing
     * fromUnlockActivity leaves later starts alone.
     */
    @Override
    protected void onStart() {
        if(fromUnlockActivity){
            AppLockerApplication app = (AppLockerApplication) getApplication();
            app.lockRequired = false;
        }
        super.onStart();
        if(fromUnlockActivity){
            AppLockerApplication app = (AppLockerApplication) getApplication();
            app.lockRequired = true;
            fromUnlockActivity = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_trash:
                // The record is removed only when deleteQuietly reports the file deleted;
                // otherwise nothing changes and a toast reports failure.
                if(entities.size() > 0 &&
                        mPosition < entities.size() && FileUtils.deleteQuietly(new File(entities.get
                        (mPosition).getFilePath()))){
                    IntruderDatabase.deleteIntruder(this, entities.get(mPosition));
                    entities.remove(mPosition);//删除集合里的数据
                    // The list screen reloads on RESULT_OK; this screen closes after one delete
                    // instead of moving to another photo.
                    setResult(RESULT_OK);
                    pagerAdapter.notifyDataSetChanged();//更新adapter
                    finish();
                }else{
                    new Toastor(this).showSingletonToast("Delete fail...");
                }
                break;
        }
    }

    /**
     * Removes through the iterator, since removing inside a for-each loop would throw
     * ConcurrentModificationException.
     */
    private void removeHeaders(List<IntruderEntity> sources){
        Iterator<IntruderEntity> iterator = sources.iterator();
        while(iterator.hasNext()){
            IntruderEntity entity = iterator.next();
            if(entity.getType() == 0){
                iterator.remove();
            }
        }
    }

    /**
     * Compares intruder ids because the entity read from the Intent is a separate instance from
     * the list items; returns 0 for null or no match.
     */
    private int findPosition(List<IntruderEntity> sources, IntruderEntity entity){//按intruderId查找位置
        if(entity != null){
            for(IntruderEntity e : sources){
                if(TextUtils.equals(e.getIntruderId(), entity.getIntruderId())){
                    return sources.indexOf(e);
                }
            }
        }
        return 0;
    }
}
