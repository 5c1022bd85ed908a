// Stand-in for the StartApp SDK, which no registry here serves: an interstitial is ready once
// loadAd ran, and showAd only counts the showing in shownCount.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {
    public static int shownCount;

    private boolean loaded;

    public StartAppAd(Context context) { }

    public static void disableSplash() { }

    public static void disableAutoInterstitial() { }

    public void loadAd() {
        loaded = true;
    }

    public boolean isReady() {
        return loaded;
    }

    public boolean showAd(String adTag) {
        shownCount++;
        return true;
    }
}
