/*
 * Wraps the StartApp SDK: initialize stores the context and starts the SDK with splash and
 * automatic interstitials off, and addBanner and showInterstitial use that stored context, so
 * initialize must come first. The banner is created when added, so loadBanner has nothing to do;
 * one app ID serves both kinds.
 */
package com.talbenia.ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.talbenia.library.Helper;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

class StartAppProvider implements AdProvider {
  private String appId;
  private StartAppAd interstitial;
  private Context context;

  StartAppProvider(String appId) {
    this.appId = appId;
  }

  @Override
  public void addBanner(ViewGroup layout) {
    Banner banner;

    try {
      // An Activity context is used when possible; any other context falls back to the plain
      // Context constructor.
      banner = new Banner((Activity) context);
    } catch (ClassCastException e) {
      banner = new Banner(context);
    }

    banner.setAdTag(context.getPackageName());

    layout.addView(banner);
  }

  @Override
  public boolean hasBanner() {
    return !Helper.empty(appId);
  }

  @Override
  public void initialize(Context context) {
    this.context = context;
    // The cast means a non-Activity context throws ClassCastException here.
    StartAppSDK.init((Activity) context, appId, false);
    StartAppAd.disableSplash();
    StartAppAd.disableAutoInterstitial();
  }

  @Override
  public void loadBanner(Context context) { }

  @Override
  public boolean hasInterstitial() {
    return !Helper.empty(appId);
  }

  @Override
  public void showInterstitial() {
    if (interstitial.isReady()) {
      interstitial.showAd(context.getPackageName());
    }
  }

  @Override
  public void loadInterstitial(Context context) {
    interstitial = new StartAppAd(context);
    interstitial.loadAd();
  }

  @Override
  public void destroy() { }
}
