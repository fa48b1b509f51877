/*
 * Records the time it is shown and picks its message by the "type" extra. Its one button opens
 * SplashActivity and then closes the reminder.
 */
package com.brivanix.applock.activity.unlock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.brivanix.applock.R;

import app.lock.core.AppSettings;

/**
 * A reminder shown from the screen-on receiver. Type 0: no password is set yet; types 1 to 3 (one
 * picked at random once a password is set) point at the vault, the intruder selfie and the themes.
 */
public class AutoShowDialogActivity extends AppCompatActivity {

    /**
     * Indexed by type, so the order must match the type numbers. A type outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException in onCreate.
     */
    private static final int[] MESSAGES = {R.string.auto_show_no_password, R.string.auto_show_vault,
            R.string.auto_show_intruder, R.string.auto_show_theme};

    /**
     * The context is the application's, so the activity starts in a new task.
     */
    public static void startWithType(Context context, int type) {
        Intent intent = new Intent(context, AutoShowDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_show_dialog);
        // Written each time the activity is created, before the message is shown.
        AppSettings.setLastAutoShowActivityTime(this, System.currentTimeMillis());
        ((TextView) findViewById(R.id.tv_message)).setText(MESSAGES[getIntent().getIntExtra("type", 0)]);
        findViewById(R.id.btn_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AutoShowDialogActivity.this, SplashActivity.class));
                finish();
            }
        });
    }
}
