// Stand-in for the StartApp SDK, which no registry here serves: there is nothing to set up.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;

public class StartAppSDK {
    public static void init(Activity activity, String appId, boolean returnAds) { }
}
