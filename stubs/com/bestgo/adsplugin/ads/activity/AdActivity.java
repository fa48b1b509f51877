// Stand-in for the bestgo ads plugin's ad activity: a plain Activity (no ad is ever shown).
package com.bestgo.adsplugin.ads.activity;

import android.app.Activity;

public class AdActivity extends Activity {
}
