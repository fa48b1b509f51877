// Stand-in for the Facebook Audience Network SDK's ad activity: a plain Activity (no ad is ever shown).
package com.facebook.ads;

import android.app.Activity;

public class AudienceNetworkActivity extends Activity {
}
