/*
 * Shows lock themes in a three-column grid with pull-to-refresh. Each ThemeLoadTask, run on a
 * five-thread pool, merges the default theme, cached themes lacking a stored image and
 * ThemeStorage's themes, then posts the sorted list to the handler as message 101, which either
 * asks for the network list once or hands it to updateThemes. Network outcomes arrive as local
 * broadcasts, and success reruns the task. Tapping a stored theme applies it at once; tapping
 * another opens a detail screen, whose RESULT_OK marks that entity stored and re-reads the applied
 * id.
 */
package com.brivanix.applock.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.DefaultThemeDetailActivity;
import com.brivanix.applock.entity.theme.SimpleThemeEntity;
import com.facebook.FacebookSdk;
import com.litesuits.common.assist.Check;
import com.litesuits.common.utils.DisplayUtil;

import app.lock.core.AppSettings;
import app.lock.core.BroadcastHelper;
import app.lock.core.DiskCache;
import app.lock.core.GridSpacingDecoration;
import app.lock.core.RecyclerItemTouchListener;
import app.lock.core.ThemeListAdapter;
import app.lock.core.ThemeListLoader;
import app.lock.core.ThemeStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApplockThemeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    @Bind(R.id.rv)
    RecyclerView mRv;
    @Bind(R.id.srl)
    SwipeRefreshLayout mSrl;
    /**
     * Backing list for the adapter; it is cleared and refilled in place, and item clicks are
     * bounds-checked against its size.
     */
    private List<SimpleThemeEntity> themes = new ArrayList<>();
    /**
     * Refilled by the background task from ThemeStorage.listThemes.
     */
    private List<SimpleThemeEntity> localThemes = new ArrayList<>();
    private Context mContext;
    /**
     * True once an empty list has triggered a network request or a success broadcast has arrived,
     * so a further empty list goes to updateThemes, which ignores it; onRefresh resets it.
     */
    private boolean refreshRetried = false;
    private ExecutorService executor = Executors.newFixedThreadPool(5);
    private ThemeLoadTask loadTask;
    private String selectedThemeId;
    /**
     * Time of the last pull, used by the receiver to keep the spinner up for a minimum time.
     */
    private long lastRefreshTime;
    /**
     * The entity whose detail screen is open; onActivityResult flags it as stored.
     */
    private SimpleThemeEntity pendingEntity;
    private ThemeListAdapter adapter;
    /**
     * Created without a Looper argument, so it handles messages on the thread that constructs the
     * fragment.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 101 is the task's result; an empty list asks ThemeListLoader for the network list
            // once per refresh cycle instead of updating the grid.
            if (msg.what == 101) {
                ArrayList<SimpleThemeEntity> list = (ArrayList<SimpleThemeEntity>) msg.obj;
                if (Check.isEmpty(list) && !refreshRetried) {
                    ThemeListLoader.getInstance().loadThemeList(FacebookSdk.getApplicationContext());
                    refreshRetried = true;
                } else {
                    updateThemes(list);
                }
            }
        }
    };
    /**
     * Lets the one-item check in updateThemes trigger a network refresh only once per fragment
     * instance.
     */
    private boolean firstLoad = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for onCreateView and the load task, which run after attach.
        mContext = context;
    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net_work_theme_fail_app_lock".equals(action)) {
                Toast.makeText(context, R.string.net_work_theme_fail, Toast.LENGTH_SHORT).show();
            } else if ("net_work_theme_success_app_lock".equals(action)) {
                // Marks the retry used, so an empty list from the rerun task does not request the
                // network list again.
                refreshRetried = true;
                loadThemes();
            } else if ("net_work_theme_no_net_work".equals(action)) {
                Toast.makeText(context, R.string.no_net_work, Toast.LENGTH_SHORT).show();
            }
            // If the pull began over 2000 ms ago the spinner stops now, otherwise 2000 ms from
            // now; a reply 500 ms after the pull keeps it until about 2500 ms. With no pull yet,
            // lastRefreshTime is 0 and it stops at once.
            if (System.currentTimeMillis() - lastRefreshTime > 2000) {
                if (null != mSrl) {
                    mSrl.setRefreshing(false);
                }
            } else {
                if (null != mSrl) {
                    mSrl.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mSrl) {
                                mSrl.setRefreshing(false);
                            }
                        }
                    }, 2000);
                }
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_applock_theme, container, false);
        ButterKnife.bind(this, root);
        IntentFilter filter = new IntentFilter();
        filter.addAction("net_work_theme_fail_app_lock");
        filter.addAction("net_work_theme_no_net_work");
        filter.addAction("net_work_theme_success_app_lock");
        // Registered for each created view and unregistered in onDestroyView.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(resultReceiver, filter);
        DisplayUtil.printDisplayInfo(mContext);
        // Three spans to match the three-column GridLayoutManager; getDimension gives pixels,
        // truncated by the int cast.
        mRv.addItemDecoration(new GridSpacingDecoration(3, (int) mContext.getResources().getDimension(R.dimen.dp_10), true));
        mRv.addOnItemTouchListener(new RecyclerItemTouchListener(mContext, new RecyclerItemTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Ignores touches whose position falls outside the current list.
                if (position < 0 || position > themes.size() - 1) {
                    return;
                }
                SimpleThemeEntity entity = adapter.getThemes().get(position);
                if (null != entity) {
                    if (entity.isLocal()) {
                        // The default theme is applied by storing its id in AppSettings and
                        // broadcasting; other stored themes go through ThemeStorage.selectTheme.
                        if (TextUtils.equals("N_0", entity.getThemeId())) {
                            AppSettings.setApplyThemeId(getContext(), entity.getThemeId());
                            BroadcastHelper.sendThemeSettingBroadcast(getContext());
                        } else {
                            ThemeStorage.selectTheme(mContext, entity);
                        }
                        // The highlight moves straight away, with no reload.
                        selectedThemeId = entity.getThemeId();
                        adapter.setSelectedThemeId(selectedThemeId);
                        adapter.notifyDataSetChanged();
                    } else {
                        // Remembered so that a RESULT_OK for request code 101 can flag this same
                        // object, which is the one held in the adapter's list.
                        pendingEntity = entity;
                        Intent intent = new Intent(mContext, DefaultThemeDetailActivity.class);
                        intent.putExtra("themeEntity", entity);
                        startActivityForResult(intent, 101);
                    }
                }
            }
        }));
        mSrl.setOnRefreshListener(this);
        mSrl.setColorSchemeColors(getResources().getColor(android.R.color.holo_green_dark),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
        // The first fill of the grid; no network request is made here.
        loadThemes();
        return root;
    }

    /**
     * Cancelling the previous task means its onPostExecute never runs, so only the newest task
     * posts a list.
     */
    private void loadThemes() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new ThemeLoadTask(mContext, mHandler);
        loadTask.executeOnExecutor(executor);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the task, drops any queued 101 message and stops the result receiver so no list
        // update arrives after the views are unbound.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (null != mHandler) {
            mHandler.removeMessages(101);
        }
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(resultReceiver);
        ButterKnife.unbind(this);
        // The next view's RecyclerView gets a new adapter and grid manager on its first list.
        adapter = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the pool's threads end; nothing loads once the views are gone.
        executor.shutdown();
    }

    /**
     * Records the pull time and re-arms the single retry, then requests the network list; the grid
     * itself changes only when a success broadcast reruns loadThemes.
     */
    @Override
    public void onRefresh() {
        lastRefreshTime = System.currentTimeMillis();
        refreshRetried = false;
        ThemeListLoader.getInstance().loadThemeList(FacebookSdk.getApplicationContext());
    }

    /**
     * May be null until the task or an activity result has run loadSelectedTheme.
     */
    public String getSelectedThemeId() {
        return selectedThemeId;
    }

    public void updateThemes(ArrayList<SimpleThemeEntity> list) {
        // An empty or null list leaves the grid and the backing list unchanged.
        if (!Check.isEmpty(list)) {
            // Only the default theme is present on the first load: fetch the online list once
            if (list.size() == 1 && firstLoad) {
                firstLoad = false;
                onRefresh();
            }
            // The list is refilled, not replaced, so both branches below hand the adapter the same
            // instance.
            themes.clear();
            themes.addAll(list);
            // The adapter and grid manager are set up on a view's first non-empty list. Later
            // lists only refresh the data.
            if (null == adapter) {
                adapter = new ThemeListAdapter(this, themes);
                // With the view already unbound, the adapter is created but never attached.
                if (null != mRv) {
                    mRv.setHasFixedSize(true);
                    GridLayoutManager layoutManager = new GridLayoutManager(mContext, 3);
                    mRv.setLayoutManager(layoutManager);
                    mRv.setAdapter(adapter);
                }
            } else {
                adapter.setThemes(themes);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result for the detail screen's request code counts.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            if (null != pendingEntity) {
                // A second tap on this tile now applies it in place instead of reopening the
                // detail screen.
                pendingEntity.setLocal(true);
            }
            // The highlight follows the id now held in AppSettings, not pendingEntity's id.
            loadSelectedTheme();
            if (null != adapter) {
                adapter.setSelectedThemeId(selectedThemeId);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Picks the highlighted id: a saved id whose image ThemeStorage still has is kept; a saved id
     * without one is replaced by "N_0", also in AppSettings; no saved id gives "N_0" without
     * writing it. It runs both on the task's thread and from onActivityResult.
     */
    private void loadSelectedTheme() {
        String id = AppSettings.getApplyThemeId(mContext);
        if (!Check.isEmpty(id)) {
            if (ThemeStorage.hasThemeImage(id)) {
                selectedThemeId = id;
            } else {
                selectedThemeId = "N_0";
                AppSettings.setApplyThemeId(mContext, selectedThemeId);
            }
        } else {
            selectedThemeId = "N_0";
        }
    }

    /**
     * An inner class, so its background work can call loadSelectedTheme and refill the fragment's
     * localThemes.
     */
    class ThemeLoadTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        private Handler mHandler;
        private ArrayList<SimpleThemeEntity> results = new ArrayList<>();

        public ThemeLoadTask(Context context, Handler handler) {
            mContext = context;
            mHandler = handler;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With no context or handler the task does nothing, and deliverResult later posts
            // nothing.
            if (null == mContext || null == mHandler) {
                return null;
            }
            loadSelectedTheme();
            // Whatever list the disk cache holds under this key, possibly null.
            ArrayList<SimpleThemeEntity> uninstallAppThemes = (ArrayList<SimpleThemeEntity>) DiskCache.getScreenLockerCache(mContext).getObject("uninstall_app_lock_theme_entity");
            SimpleThemeEntity defaultTheme = new SimpleThemeEntity();
            defaultTheme.setThemeId("N_0");
            defaultTheme.setLocal(true);
            if (!Check.isEmpty(uninstallAppThemes)) {
                Iterator<SimpleThemeEntity> it = uninstallAppThemes.iterator();
                while (it.hasNext()) {
                    SimpleThemeEntity entity = it.next();
                    // Cached themes whose image is stored are dropped, and the rest are flagged
                    // not local so a tap opens the detail screen; cached [A, B] with only B's
                    // image stored leaves [A].
                    if (ThemeStorage.hasThemeImage(entity.getThemeId())) {
                        it.remove();
                    }
                    entity.setLocal(false);
                }
            }
            List<SimpleThemeEntity> localEntities = ThemeStorage.listThemes(mContext);
            results.clear();
            results.add(defaultTheme);
            if (!Check.isEmpty(uninstallAppThemes)) {
                results.addAll(uninstallAppThemes);
            }
            if (!Check.isEmpty(localEntities)) {
                results.addAll(localEntities);
            }
            // Sorting by id means "N_0" falls wherever its id orders, not necessarily first; an
            // entity with a null id throws here.
            Collections.sort(results);
            localThemes.clear();
            localThemes.addAll(localEntities);
            ThemeStorage.reloadThemeList(mContext);
            return null;
        }

        /**
         * Posting through the handler, though this already runs on the main thread, defers the
         * update to a later loop pass, where onDestroyView's removeMessages(101) can still drop
         * it.
         */
        protected void deliverResult(Void data) {
            super.onPostExecute(data);
            if (null == mContext || null == mHandler) {
                return;
            }
            Message msg = mHandler.obtainMessage();
            msg.obj = results;
            msg.what = 101;
            mHandler.sendMessage(msg);
        }

        /**
         * AsyncTask skips this for a cancelled task, so a cancelled load delivers nothing.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            deliverResult(aVoid);
        }
    }

}
