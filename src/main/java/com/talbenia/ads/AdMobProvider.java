/*
 * Wraps Google Mobile Ads: initialize starts the SDK with the app ID, loadBanner builds a
 * smart-size AdView that addBanner then attaches, and loadInterstitial requests an interstitial
 * that showInterstitial shows once loaded. Both kinds need the app ID plus their own unit ID.
 */
package com.talbenia.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.talbenia.library.Helper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

class AdMobProvider implements AdProvider {
  private Context context;
  private AdView banner;
  private InterstitialAd interstitial;
  private String appId;
  private String bannerId;
  private String interstitialId;

  AdMobProvider(String appId, String bannerId, String interstitialId) {
    this.appId = appId;
    this.bannerId = bannerId;
    this.interstitialId = interstitialId;
  }

  @Override
  public void addBanner(ViewGroup layout) {
    // Adds whatever loadBanner last built, so loadBanner must come first.
    layout.addView(banner);
  }

  @Override
  public boolean hasBanner() {
    return !Helper.empty(appId) && !Helper.empty(bannerId);
  }

  @Override
  public void initialize(Context context) {
    MobileAds.initialize(context, appId);
  }

  @Override
  public void loadBanner(Context context) {
    // The previous banner is destroyed first, since AdLayout loads again on every configuration
    // change.
    if (banner != null) {
      banner.destroy();
    }
    
    banner = new AdView(context);
    banner.setAdSize(AdSize.SMART_BANNER);
    banner.setAdUnitId(bannerId);
    banner.loadAd(new AdRequest.Builder().build());
  }

  @Override
  public boolean hasInterstitial() {
    return !Helper.empty(appId) && !Helper.empty(interstitialId);
  }

  @Override
  public void showInterstitial() {
    // loadInterstitial must have run first; an ad not yet loaded is simply not shown.
    if (interstitial.isLoaded()) {
      interstitial.show();
    }
  }

  @Override
  public void loadInterstitial(Context context) {
    this.context = context;

    interstitial = new InterstitialAd(context);
    interstitial.setAdUnitId(interstitialId);
    interstitial.loadAd(new AdRequest.Builder().build());
  }

  @Override
  public void destroy() {
    // Only the banner is released here.
    if (banner != null) {
      banner.destroy();
    }
  }
}
