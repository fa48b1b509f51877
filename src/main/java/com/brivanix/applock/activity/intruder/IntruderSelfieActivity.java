/*
 * Shows stored intruder photos as one list grouped under date headers, with an empty-state panel
 * and a header button that opens intruder settings when nothing is stored and otherwise offers to
 * clear everything. LoadIntruderTask reads all records from IntruderDatabase on a five-thread
 * executor. It inserts a header entity of type 0 the first time each formatted date appears, then
 * posts the flat list to IntruderHandler as what 100, which copies it into intruderEntities and
 * builds a new adapter. ClearIntruderTask deletes the photo folder and the records, then posts
 * what 200 so updateEmptyView re-reads the database.
 */
package com.brivanix.applock.activity.intruder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.SettingIntruderSelfieActivity;
import com.brivanix.applock.adapter.ItemIntruderSelfieImvAdapter;
import com.brivanix.applock.entity.IntruderEntity;
import com.litesuits.common.assist.Check;
import com.litesuits.common.io.FileUtils;

import app.lock.core.AppUtils;
import app.lock.core.ConfirmDialog;
import app.lock.core.IntruderDatabase;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The unchecked cast it silences is of Message.obj to List<IntruderEntity> in IntruderHandler.
 */
@SuppressWarnings("unchecked")
public class IntruderSelfieActivity extends AppCompatActivity implements View.OnClickListener{

    @Bind(R.id.iv_back)
    ImageView mIvBack;
    @Bind(R.id.tv_title)
    TextView mTvTitle;
    @Bind(R.id.ll_no_intruder)
    LinearLayout mLlNoIntruder;
    @Bind(R.id.lv)
    ListView mLv;
    @Bind(R.id.iv_setting)
    ImageView mIvSetting;

    private Activity mActivity;
    /**
     * Chooses the setting button's action in onClick: true opens settings and false offers to
     * clear; it is set from the database by updateEmptyView, or to true on an empty load result.
     */
    private boolean noIntruders = true;
    private ItemIntruderSelfieImvAdapter intruderAdapter;
    /**
     * Headers and photos in display order; the adapter shows this same instance, ClearIntruderTask
     * empties it after deleting, and the whole list is sent to the viewer.
     */
    private ArrayList<IntruderEntity> intruderEntities = new ArrayList<>();

    /**
     * Both task kinds run here rather than on AsyncTask's shared serial executor, so a clear need
     * not wait behind a load; it is shut down in onDestroy.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(5);
    private LoadIntruderTask loadTask;
    /**
     * True from the moment a load starts reading until its onPostExecute; while it is true
     * loadIntruders returns without doing anything, so a reload requested mid-load is dropped, not
     * queued.
     */
    private boolean loading = false;
    private IntruderHandler handler = new IntruderHandler(this);
    private ClearIntruderTask clearTask;

    /**
     * Static and holding the activity only weakly, so pending messages do not keep a destroyed
     * activity in memory; a message arriving after the activity is collected is ignored.
     */
    public static class IntruderHandler extends Handler {

        WeakReference<IntruderSelfieActivity> activityRef;

        IntruderHandler(IntruderSelfieActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            IntruderSelfieActivity activity = activityRef.get();
            if(activity != null){
                // What 100 carries the grouped list from LoadIntruderTask. What 200 is sent by
                // ClearIntruderTask when it finishes; the views then follow what the database
                // still holds, so a failed clear shows the list again.
                if(msg.what == 100){
                    List<IntruderEntity> result = (List<IntruderEntity>) msg.obj;
                    activity.showEntities(result);
                } else if(msg.what == 200){
                    activity.updateEmptyView();
                }
            }
        }
    }

    /**
     * A null or empty result only refreshes the empty view and leaves the old list and adapter as
     * they were; any other result replaces the list contents and rebuilds the adapter.
     */
    private void showEntities(List<IntruderEntity> result) {
        if(Check.isEmpty(result)){
            noIntruders = true;
            updateEmptyView();
        }else{
            intruderEntities.clear();
            intruderEntities.addAll(result);
            setupAdapter();//更新adapter
        }
    }

    /**
     * A fresh adapter is built on each load and the click listener is set again. Only rows of view
     * type 1 open the viewer; LoadIntruderTask gives photos type 1 and headers type 0.
     */
    private void setupAdapter() {
        intruderAdapter = new ItemIntruderSelfieImvAdapter(this, intruderEntities);
        mLv.setAdapter(intruderAdapter);
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (intruderAdapter.getItemViewType(position) == 1) {
                    Intent intent = new Intent(mActivity, ShowIntruderImageActivity.class);
                    intent.putExtra("from_unlock_activity", false);
                    // The tapped entity travels with the whole list, headers included; the viewer
                    // strips the headers and finds this entity by intruder id, so list positions
                    // need not line up.
                    intent.putExtra("object", intruderEntities.get(position));
                    intent.putParcelableArrayListExtra("entity", intruderEntities);
                    // Matched by request code 300 in onActivityResult; the viewer sets RESULT_OK
                    // only after deleting a photo, and only then is the list reloaded.
                    startActivityForResult(intent, 300);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intruder_selfie);
        ButterKnife.bind(this);
        mActivity = this;
        mIvBack.setOnClickListener(this);
        mIvSetting.setOnClickListener(this);
        mTvTitle.setText(R.string.intruder_selfie);
        updateEmptyView();//更新EmptyView  判断是否有数据
        loadIntruders();//准备数据

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 300 && resultCode == RESULT_OK){
            loadIntruders();
        }
    }

    /**
     * Reads emptiness from the database, not from intruderEntities, so after a clear the views and
     * the button follow what is actually stored; the icon shows the button's action, settings when
     * empty and clear otherwise.
     */
    private void updateEmptyView() {
        noIntruders = IntruderDatabase.isIntruderListEmpty(this);
        if(noIntruders){
            mLlNoIntruder.setVisibility(View.VISIBLE);
            mLv.setVisibility(View.GONE);
            mIvSetting.setImageResource(R.drawable.ic_setting_selector);
        }else{
            mLlNoIntruder.setVisibility(View.GONE);
            mLv.setVisibility(View.VISIBLE);
            mIvSetting.setImageResource(R.drawable.ic_broom_selector);
        }
    }

    /**
     * While a load is reading, the call does nothing; otherwise any earlier task, queued or
     * finished, is cancelled and a new one is submitted.
     */
    private void loadIntruders() {
        if(!loading){
            if(loadTask != null){
                loadTask.cancel(true);
            }
            loadTask = new LoadIntruderTask(this, handler);
            loadTask.executeOnExecutor(executor);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(loadTask != null){
            loadTask.cancel(true);
        }
        if(clearTask != null){
            clearTask.cancel(true);
        }
        // cancel(true) keeps onPostExecute from running, so neither task posts after this;
        // shutdown accepts no new tasks but lets submitted ones finish.
        executor.shutdown();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_setting:
                if(noIntruders){
                    Intent intent = new Intent(this, SettingIntruderSelfieActivity.class);
                    startActivity(intent);
                }else{
                    showClearDialog();
                }
                break;
        }
    }

    /**
     * Not cancelable, so the dialog closes only through OK, which starts the clear, or Cancel,
     * which just dismisses it.
     */
    private void showClearDialog() {
        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(this);
        builder.setCancelable(false)
                .setTitle(R.string.delete_out)
                .setMessage(R.string.delete_intruder_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The empty state is shown before the delete runs; the what 200 message
                        // later re-checks the database and shows the list again if records remain.
                        mLlNoIntruder.setVisibility(View.VISIBLE);
                        mLv.setVisibility(View.GONE);
                        mIvSetting.setImageResource(R.drawable.ic_setting_selector);
                        if (clearTask != null) {
                            clearTask.cancel(true);
                        }
                        clearTask = new ClearIntruderTask(getApplicationContext(),
                                intruderEntities, handler);
                        clearTask.executeOnExecutor(executor);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        ConfirmDialog confirmDialog = builder.create();
        confirmDialog.show();
        confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.gray_deep));
        TextView message = (TextView) confirmDialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setTextColor(getResources().getColor(R.color.gray_deep));
        }
    }

    /**
     * Deletes every stored photo: the files under the app-private intruder folder first, then the
     * database records, then the in-memory list.
     */
    class ClearIntruderTask extends AsyncTask<Void, Void, Void>{

        private Context mContext;
        private List<IntruderEntity> entities;
        private Handler mHandler;

        public ClearIntruderTask(Context context, List<IntruderEntity> intruderEntities, Handler handler){
            mContext = context;
            this.entities = intruderEntities;
            this.mHandler = handler;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With a null context or handler nothing is deleted, but what 200 is still sent. An
            // empty list still clears what is stored, as the load may not have filled it yet.
            if(mContext != null && mHandler != null){
                File dir = new File(mContext.getFilesDir(), "intruder");
                try {
                    // An IOException here skips both following clears, so the records survive and
                    // what 200 brings the list back.
                    FileUtils.deleteDirectory(dir);
                    IntruderDatabase.clearIntruders(mContext);
                    entities.clear();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(mHandler != null) {
                Message message = mHandler.obtainMessage();
                message.obj = entities;
                message.what = 200;
                mHandler.sendMessage(message);
            }
        }
    }

    /**
     * Reads every intruder record and flattens them into headers and photos for the adapter.
     */
    class LoadIntruderTask extends AsyncTask<Void, Void, List<IntruderEntity>> {
        private Context mContext;
        private Handler mHandler;
        private List<IntruderEntity> result = new ArrayList<>();//结果的数据

        public LoadIntruderTask(Context context, Handler handler){
            mContext = context;
            mHandler = handler;
        }

        @Override
        protected List<IntruderEntity> doInBackground(Void... params) {
            if(mContext != null && mHandler != null) {
                // Used as a set of date titles that already have a header; the values are unused.
                Map<String, Void> headerMap = new HashMap<>();
                loading = true;//正在查询数据
                List<IntruderEntity> intruderList = IntruderDatabase.getAllIntruders(mContext);//读取数据
                if(!Check.isEmpty(intruderList)) {
                    for (IntruderEntity entity : intruderList) {
                        entity.setType(1);//设置类型
                        String title = AppUtils.formatDate(entity.getDateTaken());//对日期返回一个日期格式
                        // Records whose dates format to A, A, B give [header A, a1, a2, header B,
                        // b1]; in the order A, B, A the last photo lands after b1 with no new
                        // header, so grouping relies on the database order.
                        if (headerMap.containsKey(title)) {//判断HeadMap中是否包含了这个键名
                            result.add(entity);//如果集合中有这个标题的话 只需添加数据就行了
                        } else {
                            headerMap.put(title, null);
                            IntruderEntity headerEntity = new IntruderEntity();//新建一个headerEntity对象
                            headerEntity.setTitle(title);
                            headerEntity.setType(0);//设置类型
                            result.add(headerEntity);//先添加标题
                            result.add(entity);//再添加内容
                        }
                    }
                }
            }
            // With a null context or handler, or no records, an empty list is returned and the
            // handler shows the empty view.
            return result;

        }

        @Override
        protected void onPostExecute(List<IntruderEntity> intruderEntities) {
            super.onPostExecute(intruderEntities);
            loading = false;//查询数据结束
            if(mHandler != null){
                Message message = mHandler.obtainMessage();
                message.obj = result;
                message.what = 100;
                mHandler.sendMessage(message);
            }
        }
    }
}
