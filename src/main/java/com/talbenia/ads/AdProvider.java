/*
 * Common operations the ad layout calls on each ad network: start, check IDs, load, attach, show,
 * release.
 */
package com.talbenia.ads;

import android.content.Context;
import android.view.ViewGroup;

interface AdProvider {
  void initialize(Context context);
  void addBanner(ViewGroup layout);
  boolean hasBanner();
  void loadBanner(Context context);
  boolean hasInterstitial();
  void showInterstitial();
  void loadInterstitial(Context context);
  void destroy();
}
