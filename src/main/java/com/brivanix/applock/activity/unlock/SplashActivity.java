/*
 * Shows the splash layout, then uses one Handler to run two delayed steps. After one second it
 * opens either the setup wizard, when setup is not completed, or the switcher screen with a fade
 * animation. After two seconds it closes itself. Analytics resume and pause calls follow the
 * matching lifecycle callbacks.
 */
package com.brivanix.applock.activity.unlock;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.SwitcherActivity;

import app.lock.core.AnalyticsHub;
import app.lock.core.LockManager;

public class SplashActivity extends AppCompatActivity {

    private Handler mHandler = new Handler();
    private Runnable mOpenNextRunnable = new Runnable() {
        @Override
        public void run() {
            Context context = SplashActivity.this;
            // Setup state is read when the runnable fires, not in onCreate, so it reflects any
            // change made during the delay.
            if(!LockManager.getInstance(context).isSetupCompleted()) {
                startActivity(new Intent(context, StartUpWizardActivity.class));
            } else {
                final Bundle bundle = ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out).toBundle();
                startActivity(new Intent(context, SwitcherActivity.class),bundle);
            }
        }
    };

    private Runnable mFinishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mHandler.postDelayed(mOpenNextRunnable, 1000);
        // With 1000 and 2000 the next screen is always started before the splash finishes, a
        // second earlier.
        mHandler.postDelayed(mFinishRunnable, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping both pending callbacks stops a startActivity or finish from running after the
        // activity is gone, for example when the user leaves within the first second.
        mHandler.removeCallbacks(mOpenNextRunnable);
        mHandler.removeCallbacks(mFinishRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHub.getInstance(this).onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHub.getInstance(this).onPause();
    }
}
