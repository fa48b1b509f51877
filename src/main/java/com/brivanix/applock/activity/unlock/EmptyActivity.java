/*
 * An activity with no layout or behaviour beyond AppCompatActivity.
 */
package com.brivanix.applock.activity.unlock;

import android.support.v7.app.AppCompatActivity;

public class EmptyActivity extends AppCompatActivity {
}
