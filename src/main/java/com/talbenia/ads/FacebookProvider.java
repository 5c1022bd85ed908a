/*
 * Wraps Audience Network ads, with the provider as listener for both its banner and interstitial:
 * errors are logged, and each dismissed interstitial is replaced by loading a new one with the
 * context saved in loadInterstitial. There is no SDK start step, so readiness rests on the IDs
 * alone.
 */
package com.talbenia.ads;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.talbenia.library.Helper;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

class FacebookProvider implements AdProvider, InterstitialAdListener {
  private Context context;
  private AdView banner;
  private InterstitialAd interstitial;
  private String bannerId;
  private String interstitialId;

  FacebookProvider(String bannerId, String interstitialId) {
    this.bannerId = bannerId;
    this.interstitialId = interstitialId;
  }

  @Override
  public void addBanner(ViewGroup layout) {
    layout.addView(banner);
  }

  @Override
  public boolean hasBanner() {
    return !Helper.empty(bannerId);
  }

  @Override
  public void initialize(Context context) {

  }

  @Override
  public void loadBanner(Context context) {
    if (banner != null) {
      // The earlier banner is destroyed before a new one replaces it, as happens on every
      // configuration change.
      banner.destroy();
    }

    banner = new AdView(context, bannerId, AdSize.BANNER_HEIGHT_50);
    banner.setAdListener(this);
    banner.loadAd();
  }

  @Override
  public boolean hasInterstitial() {
    return !Helper.empty(interstitialId);
  }

  @Override
  public void showInterstitial() {
    // Needs loadInterstitial to have run; shows only a fully loaded ad.
    if (interstitial.isAdLoaded()) {
      interstitial.show();
    }
  }

  @Override
  public void loadInterstitial(Context context) {
    this.context = context;
    
    // The previous interstitial is released before being replaced, including when this runs again
    // after a dismissal.
    if (interstitial != null) {
      interstitial.destroy();
    }
    
    interstitial = new InterstitialAd(context, interstitialId);
    interstitial.setAdListener(this);
    interstitial.loadAd();
  }

  @Override
  public void destroy() {
    if (banner != null) {
      banner.destroy();
    }

    if (interstitial != null) {
      interstitial.destroy();
    }
  }

  @Override
  public void onAdClicked(Ad ad) { }

  @Override
  public void onAdLoaded(Ad ad) { }

  @Override
  public void onError(Ad ad, AdError adError) {
    // Logs e.g. "ERROR <code> <message> (<placement>)" under the class's simple name.
    Log.e(FacebookProvider.class.getSimpleName(),
      "ERROR " + adError.getErrorCode() +
        " " + adError.getErrorMessage() + " (" + ad.getPlacementId() + ")");
  }

  @Override
  public void onInterstitialDismissed(Ad ad) {
    // Reloading here means the next showInterstitial finds a fresh ad.
    loadInterstitial(context);
  }

  @Override
  public void onInterstitialDisplayed(Ad ad) { }

  @Override
  public void onLoggingImpression(Ad ad) { }
}
