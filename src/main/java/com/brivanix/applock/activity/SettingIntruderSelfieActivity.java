/*
 * Shows the stored intruder-selfie setting in a switch and writes every toggle straight back to
 * AppSettings; there is no save step.
 */
package com.brivanix.applock.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.brivanix.applock.R;

import app.lock.core.AppSettings;

/**
 * Turns the lock screen's intruder camera on or off.
 */
public class SettingIntruderSelfieActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_intruder_selfie);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        SwitchCompat intruderSwitch = (SwitchCompat) findViewById(R.id.sc_intruder_selfie);
        // Set before the listener is attached, so showing the stored value does not write it back.
        intruderSwitch.setChecked(AppSettings.isIntruderSelfie(this));
        intruderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each change is stored at once, so leaving through iv_back or the back key keeps
                // it.
                AppSettings.setIntruderSelfie(SettingIntruderSelfieActivity.this, isChecked);
            }
        });
    }
}
