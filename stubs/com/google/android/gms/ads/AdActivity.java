// Stand-in for the Google Mobile Ads SDK's ad activity: a plain Activity (no ad is ever shown).
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
