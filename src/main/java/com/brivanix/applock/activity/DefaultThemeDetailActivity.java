/*
 * Shows a theme preview and lets the user download and apply it. A theme with an empty or "N_0" id
 * is the built-in one: it shows Apply at once, and applying calls
 * ThemeStorage.launchPasswordSetup. Any other theme's image is downloaded to <themeId>.jpg in the
 * theme directory. The three show* methods switch between the Download button, the percentage text
 * and Apply as the download starts, progresses, fails or finishes. Only one download is tracked at
 * a time in downloadTask; it is cancelled before a new one starts and when the screen is
 * destroyed.
 */
package com.brivanix.applock.activity;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivanix.applock.R;
import com.brivanix.applock.entity.theme.SimpleThemeEntity;
import com.brivanix.applock.view.iamgeviewpager.MyViewPager;
import com.litesuits.common.assist.Check;
import com.litesuits.common.utils.FileUtil;

import app.lock.core.HttpRequest;
import app.lock.core.DatabaseFactory;
import app.lock.core.ImagePathPagerAdapter;
import app.lock.core.DownloadTaskManager;
import app.lock.core.BroadcastHelper;
import app.lock.core.FirebaseTracker;
import app.lock.core.ThemeStorage;
import app.lock.core.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;

public class DefaultThemeDetailActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = DefaultThemeDetailActivity.class.getSimpleName();
    @Bind(R.id.vp)
    MyViewPager mVp;
    @Bind(R.id.progress)
    TextView mProgress;
    @Bind(R.id.apply)
    Button mApply;
    @Bind(R.id.download)
    Button mDownload;
    private ImagePathPagerAdapter imagePagerAdapter;
    /**
     * Paths handed to the pager adapter; this screen only ever adds one.
     */
    private List<String> imageUrls = new ArrayList<>();
    private SimpleThemeEntity themeEntity;
    /**
     * True for the built-in theme, whose Apply needs no downloaded file.
     */
    private boolean isDefaultTheme;
    private DownloadTaskManager themeManager;
    /**
     * Handle to the running download, used only to cancel it.
     */
    private Callback.Cancelable downloadTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_theme_detail);
        ButterKnife.bind(this);
        themeManager = DownloadTaskManager.getInstance();
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        if (getIntent() != null && getIntent().hasExtra("themeEntity")) {
            themeEntity = (SimpleThemeEntity) getIntent().getSerializableExtra("themeEntity");
            // An entity without an id is treated as the built-in theme.
            if (themeEntity != null && Check.isEmpty(themeEntity.getThemeId())) {
                themeEntity.setThemeId("N_0");
            }
            if (themeEntity != null) {
                if (TextUtils.equals(themeEntity.getThemeId(), "N_0")) {
                    // The built-in theme gives the adapter the literal path "default_num" instead
                    // of an image URL.
                    imageUrls.add("default_num");
                    isDefaultTheme = true;
                    showApplyButton();
                } else {
                    imageUrls.add(themeEntity.getImgUrl());
                    isDefaultTheme = false;
                    showDownloadButton();
                    // A theme that is not built in starts downloading as soon as the screen opens,
                    // and any earlier file for this id is deleted first.
                    onClick(mDownload);
                }
            }
            imagePagerAdapter = new ImagePathPagerAdapter(imageUrls, this);
            mVp.setAdapter(imagePagerAdapter);
            mVp.setOffscreenPageLimit(2);
            if (!isDefaultTheme) {
                // The button then depends on whether <themeId>.jpg is present in the theme
                // directory: present shows Apply, absent shows Download.
                File themeFile = new File(ThemeStorage.ensureThemeDirectory(), themeEntity.getThemeId() + ".jpg");
                if (themeFile == null || !themeFile.exists()) {
                    showDownloadButton();
                } else {
                    showApplyButton();
                }
            }
            mApply.setOnClickListener(this);
            mDownload.setOnClickListener(this);
        } else {
            // Without a themeEntity extra there is nothing to show, so the screen closes.
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Unlike the home check, every item still goes on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each of the three show* methods makes exactly one of Apply, Download and the progress text
     * visible.
     */
    public void showApplyButton() {
        mApply.setVisibility(View.VISIBLE);
        mDownload.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.INVISIBLE);
    }

    public void showDownloadButton(){
        mDownload.setVisibility(View.VISIBLE);
        mApply.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.INVISIBLE);

    }

    public void showDownloadProgress(){
        mDownload.setVisibility(View.INVISIBLE);
        mApply.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.apply:
                boolean success = false;
                if (isDefaultTheme) {
                    if (themeEntity != null) {
                        success = ThemeStorage.launchPasswordSetup(this);
                    }
                } else {
                    if (themeEntity != null) {
                        success = ThemeStorage.applyTheme(this, themeEntity);
                    }
                }
                // On failure the screen falls back to the Download button so the image can be
                // fetched again. On success it reports RESULT_OK and sends BroadcastHelper's
                // theme-setting broadcast.
                if (success) {
                    Snackbar.make(mApply, getResources().getString(R.string.apply_successfully), Snackbar.LENGTH_SHORT).show();
                    setResult(RESULT_OK);

                    if (themeEntity != null) {
                        BroadcastHelper.sendThemeSettingBroadcast(DefaultThemeDetailActivity.this);
                    }

                } else {
                    Snackbar.make(mApply, getResources().getString(R.string.error_apply_failed), Snackbar.LENGTH_SHORT).show();
                    showDownloadButton();
                }
                // The analytics event is logged on every Apply tap, whether it succeeded or not.
                FirebaseTracker.getInstance(this).logActionLabelEvent("主题详情界面","点击","应用");
                break;
            case R.id.download:
                if (themeEntity != null) {
                    File themeDir = ThemeStorage.ensureThemeDirectory();
                    File saveFile = new File(themeDir,themeEntity.getThemeId() + ".jpg");
                    // Creates the directory if the one returned by ensureThemeDirectory does not
                    // exist yet.
                    if (!themeDir.exists()) {
                        themeDir.mkdirs();
                    }
                    // An old file is removed first so the download writes a fresh copy. A failed
                    // delete is only printed, and the download still starts.
                    if (saveFile.exists()) {
                        try {
                            FileUtil.deleteFile(saveFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    downloadTheme(themeEntity.getImgUrl(), saveFile.getAbsolutePath());
                }
                break;

            default:
                break;
        }
    }

    public void downloadTheme(String url, String path) {
        HttpRequest request = new HttpRequest(url);
        // Sets a 30 s connect timeout, and hands auto-resume and auto-rename to the HTTP layer.
        request.setConnectTimeout(30000);
        request.setMethod(HttpMethod.GET);
        request.setSaveFilePath(path);
        request.setAutoResume(true);
        request.setAutoRename(true);
        // Any earlier task is cancelled before this one replaces it in downloadTask.
        cancelDownload();
        downloadTask = DatabaseFactory.http().execute(request, new Callback.ProgressCallback() {
            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {
                showDownloadProgress();
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                showDownloadProgress();
                // The percentage uses long integer math with the multiply done first. For example,
                // 512 of 2048 bytes gives 51200 / 2048 = 25, shown as 25%.
                mProgress.setText(getString(R.string.downloading) + 100 * current / total + "%");
                Logger.d(TAG,"------>onLoading: "+current);
            }

            @Override
            public void onSuccess(Object result) {
                handleDownloaded((File) result);
            }

            public void handleDownloaded(File result) {
                Logger.d(TAG,"------>onSuccess: ");
                showApplyButton();
                // RESULT_OK here tells the caller a theme was downloaded, even if it is never
                // applied.
                setResult(RESULT_OK);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Errors and cancellations both bring back the Download button.
                showDownloadButton();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                showDownloadButton();
            }

            @Override
            public void onFinished() {

            }
        });
    }
    @Override
    protected void onDestroy() {
        // A download still running is cancelled, so its callbacks no longer reach this screen.
        cancelDownload();
        super.onDestroy();
    }

    public void cancelDownload(){
        // Does nothing when no download has been started.
        if (downloadTask!=null){
            downloadTask.cancel();
        }

    }
}
