// Stand-in for Google Mobile Ads, which no registry here serves: an interstitial is ready once
// loadAd ran, and show only counts the showing in shownCount.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public static int shownCount;

    private boolean loaded;

    public InterstitialAd(Context context) { }

    public void setAdUnitId(String adUnitId) { }

    public void loadAd(AdRequest request) {
        // Ready at once, unlike Google's, which loads asynchronously.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        shownCount++;
    }
}
