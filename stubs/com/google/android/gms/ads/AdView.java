// Stand-in for Google Mobile Ads, which no registry here serves: a banner is a plain, empty view.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) { }

    public void setAdUnitId(String adUnitId) { }

    /**
     * Loads nothing here.
     */
    public void loadAd(AdRequest request) { }

    public void destroy() { }
}
