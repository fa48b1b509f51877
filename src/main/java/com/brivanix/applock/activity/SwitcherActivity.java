/*
 * Serves as the main menu screen: each tile opens a feature screen (app list, settings, themes,
 * photo vault, video vault, intruder photos) with a fade-in/fade-out transition and logs an
 * analytics action event for the tap. Every time the screen becomes visible it also checks the
 * auto-start flag held by LockManager and either starts LockScreenService or clears the flag. It
 * handles the result for permission request code 10 by showing a toast.
 */
package com.brivanix.applock.activity;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.intruder.IntruderSelfieActivity;
import com.brivanix.applock.service.LockScreenService;
import com.brivanix.applock.view.RippleView;

import app.lock.core.EventTracker;
import app.lock.core.LockManager;

public class SwitcherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switcher);

        // The tiles use the RippleView completion callback rather than a click listener, so their
        // navigation runs from onRippleComplete; only the settings icon below uses a plain
        // OnClickListener.
        RippleView mRpApps = (RippleView) findViewById(R.id.rp_app);
        mRpApps.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                // Each handler builds its own options bundle from makeCustomAnimation, so the new
                // activity enters with fade_in while this one leaves with fade_out; the animation
                // takes effect only because the bundle is passed to startActivity.
                Bundle transitionBundle = ActivityOptions.makeCustomAnimation
                        (SwitcherActivity.this, R.anim.fade_in, R.anim.fade_out).toBundle();
                Intent intent = new Intent(SwitcherActivity.this, AppListActivity.class);
                startActivity(intent, transitionBundle);
                // Logged after startActivity, under the main-page category with a per-tile action
                // label; the same pattern repeats in every handler.
                EventTracker.getInstance(getApplicationContext()).logActionEvent("主页面","点击_应用");
            }
        });
        findViewById(R.id.iv_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle transitionBundle = ActivityOptions.makeCustomAnimation
                        (SwitcherActivity.this, R.anim.fade_in, R.anim.fade_out).toBundle();
                Intent intent = new Intent(SwitcherActivity.this, UserPreferenceActivity.class);
                startActivity(intent,transitionBundle);
                EventTracker.getInstance(getApplicationContext()).logActionEvent("主页面","点击_设置");
            }
        });

        RippleView mRpTheme = (RippleView) findViewById(R.id.rp_theme);
        mRpTheme.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                Bundle transitionBundle = ActivityOptions.makeCustomAnimation
                        (SwitcherActivity.this, R.anim.fade_in, R.anim.fade_out).toBundle();
                Intent intent = new Intent(SwitcherActivity.this, ThemeActivity.class);
                startActivity(intent, transitionBundle);
                EventTracker.getInstance(getApplicationContext()).logActionEvent("主页面","点击_主题");
            }
        });

        RippleView mRpPhotoVal = (RippleView) findViewById(R.id.rp_photo);
        mRpPhotoVal.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                Bundle transitionBundle = ActivityOptions.makeCustomAnimation
                        (SwitcherActivity.this, R.anim.fade_in, R.anim.fade_out).toBundle();
                Intent intent = new Intent(SwitcherActivity.this, PhotoVaultActivity.class);
                // PhotoVaultActivity serves both the photo and the video tiles; the isPhoto extra
                // selects the mode, true here and false in the video handler below.
                intent.putExtra("isPhoto", true);
                startActivity(intent, transitionBundle);
                EventTracker.getInstance(getApplicationContext()).logActionEvent("主页面","点击_照片库");
            }
        });

        RippleView mRpVideoVal = (RippleView) findViewById(R.id.rp_video);
        mRpVideoVal.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                Bundle transitionBundle = ActivityOptions.makeCustomAnimation
                        (SwitcherActivity.this, R.anim.fade_in, R.anim.fade_out).toBundle();
                Intent intent = new Intent(SwitcherActivity.this, PhotoVaultActivity.class);
                // Same destination as the photo tile, told apart only by isPhoto being false.
                intent.putExtra("isPhoto", false);
                startActivity(intent, transitionBundle);
                EventTracker.getInstance(getApplicationContext()).logActionEvent("主页面","点击_视频库");
            }
        });

        RippleView mRpIntruder = (RippleView) findViewById(R.id.rp_intruder);
        mRpIntruder.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                Bundle transitionBundle = ActivityOptions.makeCustomAnimation
                        (SwitcherActivity.this, R.anim.fade_in, R.anim.fade_out).toBundle();
                Intent intent = new Intent(SwitcherActivity.this, IntruderSelfieActivity.class);
                startActivity(intent, transitionBundle);
                EventTracker.getInstance(getApplicationContext()).logActionEvent("主页面","点击_偷拍");
            }
        });
    }

    /**
     * Runs each time the activity comes to the foreground, including on return from any screen
     * opened above, so the service check repeats every time.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LockManager lockManager = LockManager.getInstance(this);
        if (lockManager.isAutoStart()) {
            // When the flag is set but canStartService reports false, the flag is cleared so later
            // onStart calls skip the attempt until something sets it again.
            if (lockManager.canStartService())
               this.startService(new Intent(this, LockScreenService.class));
            else
                lockManager.setAutoStart(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 10 is handled; results for any other code are ignored without
        // feedback.
        switch (requestCode) {
            case 10: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only the first grant result is checked, so for a request covering several
                    // permissions the toast reflects just the first one; the toast texts report
                    // success or failure of the storage permission request.
                    Toast.makeText(SwitcherActivity.this,
                            "申请存储空间权限成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SwitcherActivity.this,
                            "申请存储空间权限失败，无法加载资源包主题，请重新获取权限", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
