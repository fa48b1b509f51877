/*
 * Marks the intruder record from "entity" read and saves it before drawing anything. It then shows
 * the intruder's app icon and name, the capture time and the photo. Its button opens the full
 * intruder list and closes this screen.
 */
package com.brivanix.applock.activity.unlock;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.intruder.IntruderSelfieActivity;
import com.brivanix.applock.entity.IntruderEntity;

import app.lock.core.AppUtils;
import app.lock.core.ImageLoader;
import app.lock.core.IntruderDatabase;

import java.io.File;

/**
 * Shown after unlocking when the lock screen caught an intruder ("entity"). Seeing it marks the
 * record read, so the lock screen arms the camera again for that app.
 */
public class FindIntrudersActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_intruders);
        // The extra is required; without it the next line throws NullPointerException.
        IntruderEntity entity = getIntent().getParcelableExtra("entity");
        // Saved before any view work, so the record counts as read even if the screen is left at
        // once.
        entity.setReadFlag("read");
        IntruderDatabase.saveIntruder(this, entity);

        String packageName = entity.getIntruderPackageName();
        ((ImageView) findViewById(R.id.iv_lock_app)).setImageDrawable(AppUtils.getAppIcon(this, packageName));
        ((TextView) findViewById(R.id.tv_lock_app)).setText(Html.fromHtml(String.format(getString(R.string.intruder_app_message), AppUtils.getAppLabel(this, packageName))));
        ((TextView) findViewById(R.id.tv_time)).setText(AppUtils.formatDateTime(entity.getDateTaken()));
        // Glide decodes the saved file as a bitmap and center-crops it into the view.
        ImageLoader.with(this).load(Uri.fromFile(new File(entity.getFilePath()))).asBitmap().centerCrop().into((ImageView) findViewById(R.id.iv_intruder));

        findViewById(R.id.btn_intruders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FindIntrudersActivity.this, IntruderSelfieActivity.class));
                finish();
            }
        });
    }
}
