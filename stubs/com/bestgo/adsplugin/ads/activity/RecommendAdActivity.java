// Stand-in for the bestgo ads plugin's recommendation activity: a plain Activity (no ad is ever shown).
package com.bestgo.adsplugin.ads.activity;

import android.app.Activity;

public class RecommendAdActivity extends Activity {
}
