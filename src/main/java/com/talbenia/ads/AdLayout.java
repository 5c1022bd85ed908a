/*
 * Shows ads inside a layout: each attach picks one provider from its Config, counting attaches in
 * the default SharedPreferences, then initializes it and loads a banner, an interstitial or both.
 * The chosen provider is kept for onConfigurationChanged, showInter and onRelease, which all pass
 * the same readiness checks, so before the first attach they do nothing. preferences is set in
 * init and read by onAttach and showInterEvery, so both need init to have run.
 */
package com.talbenia.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;

import com.talbenia.R;
import com.talbenia.library.Theme;
import com.talbenia.view.Layout;

import java.util.LinkedHashMap;

public abstract class AdLayout extends Layout {
  private Config config;
  private AdProvider provider;
  private SharedPreferences preferences;

  /**
   * Counter keys join the app key's text, the switch interval and a suffix, e.g. "<id>.10.ad", so
   * configurations differing in either part keep separate counts.
   */
  private String keyFor(String value) {
    return config.appKey + "." + config.switchEvery + "." + value;
  }

  /**
   * Each check needs the Config flag and a provider whose IDs are present; provider stays null
   * until onAttach, so both checks are false before then.
   */
  private boolean isInterReady() {
    return config != null
      && config.interEnabled
      && provider != null
      && provider.hasInterstitial();
  }

  private boolean isBannerReady() {
    return config != null
      && config.bannerEnabled
      && provider != null
      && provider.hasBanner();
  }

  private boolean hasReadyAd() {
    return isBannerReady() || isInterReady();
  }

  @Override
  protected void onAttach() {
    super.onAttach();

    setGravity(Gravity.CENTER_HORIZONTAL);

    int adIndex;
    int sysIndex;
    String adKey = keyFor("ad");
    String sysKey = keyFor("host");

    // adIndex counts attaches including this one; sysIndex counts how many went to the built-in
    // provider.
    adIndex = preferences.getInt(adKey, 0) + 1;
    sysIndex = preferences.getInt(sysKey, 0);

    // Rotate through the configured providers; every switchEvery-th ad uses the built-in one
    if (config.providers.size() > 0) {
      // Providers come in insertion order, and subtracting sysIndex stops built-in turns from
      // using up a configured provider's turn. With two providers and switchEvery 10, attach 10
      // computes 10%2=0 but is switched to the built-in one, and attach 11 computes (11-1)%2=0, so
      // provider 0 comes next.
      provider = (AdProvider) config.providers.values().toArray()[(adIndex - sysIndex) % config.providers.size()];
    } else {
      provider = config.appKey;
    }

    // With switchEvery 10, attaches 10, 20, 30 and so on use the built-in provider; 0 turns
    // switching off.
    if (config.switchEvery > 0 && adIndex % config.switchEvery == 0) {
      ++sysIndex;

      if (sysIndex > 0) {
        provider = config.appKey;
      }
    }

    preferences.edit().putInt(adKey, adIndex).apply();
    preferences.edit().putInt(sysKey, sysIndex).apply();

    // Initialization comes first because StartAppProvider stores here the context its banner and
    // interstitial calls later use.
    if (hasReadyAd()) {
      provider.initialize(getContext());
    }

    // loadBanner must precede addBanner: the AdMob and Facebook providers add the view that
    // loadBanner created.
    if (isBannerReady()) {
      provider.loadBanner(getContext());
      setBackgroundColor(config.bannerColor);
      provider.addBanner(this);
    }

    if (isInterReady()) {
      provider.loadInterstitial(getContext());
    }
  }

  @Override
  protected void init(AttributeSet attributeSet, int defStyleAttr) {
    preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
  }

  protected AdLayout(Context context) {
    super(context);
    setConfig(new Config(getContext(), null, 0));
  }

  protected AdLayout(Context context, int defStyleAttr) {
    super(context, defStyleAttr);
    setConfig(new Config(getContext(), null, defStyleAttr));
  }

  protected AdLayout(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    setConfig(new Config(getContext(), attributeSet, 0));
  }

  protected AdLayout(Context context, Config config) {
    super(context);
    setConfig(config);
  }

  /**
   * A new Config changes the readiness flags at once, but the provider is chosen again only at the
   * next attach.
   */
  protected void setConfig(Config config) {
    this.config = config;
  }

  public Config ad() {
    return this.config;
  }

  @Override
  protected void onRelease() {
    super.onRelease();

    // The provider is released only when it had ads to show, and its banner goes with it, as the
    // next attach adds a new one.
    if (hasReadyAd()) {
      provider.destroy();
      removeAllViews();
    }
  }

  public static class Config {
    AppKey appKey;
    int switchEvery;
    int interEvery = 10;
    boolean bannerEnabled = true;
    boolean interEnabled = true;
    int bannerGravity = Gravity.BOTTOM;
    int bannerColor = Color.BLACK;
    /**
     * Keyed by provider class, so each type appears at most once; setting one again replaces it in
     * its first position.
     */
    LinkedHashMap<Class, AdProvider> providers;

    protected Config(Context context, AttributeSet attributeSet, int defStyleAttr) {
      this(context, attributeSet, defStyleAttr, new AppKey("STARTAPP_APP_ID".toCharArray()), 10);
    }

    protected Config(Context context, AttributeSet attributeSet, int defStyleAttr, AppKey appKey, int switchEvery) {
      providers = new LinkedHashMap<>();

      // Without theme attributes all defaults stay and no provider is configured.
      if (Theme.available(attributeSet, defStyleAttr)) {
        Theme theme = new Theme(context, attributeSet, defStyleAttr, R.styleable.TalbeniaAd, R.styleable.TalbeniaAd_talbeniaAd);

        setBanner(theme.getBoolean(R.styleable.TalbeniaAd_banner, bannerEnabled));
        setInter(theme.getBoolean(R.styleable.TalbeniaAd_inter, interEnabled));

        // Provider attributes are skipped when both ad kinds were switched off.
        if (bannerEnabled || interEnabled) {
          if (theme.getBoolean(R.styleable.TalbeniaAd_admob, false)) {
            setAdmob(
              theme.getString(R.styleable.TalbeniaAd_admobId),
              theme.getString(R.styleable.TalbeniaAd_admobBanner),
              theme.getString(R.styleable.TalbeniaAd_admobInter));
          }

          if (theme.getBoolean(R.styleable.TalbeniaAd_facebook, false)) {
            setFacebook(
              theme.getString(R.styleable.TalbeniaAd_facebookBanner),
              theme.getString(R.styleable.TalbeniaAd_facebookInter));
          }

          if (theme.getBoolean(R.styleable.TalbeniaAd_startApp, false)) {
            setStartApp(theme.getString(R.styleable.TalbeniaAd_startAppId));
          }
        }

        setInterEvery(theme.getInteger(R.styleable.TalbeniaAd_interEvery, interEvery));
        setBannerGravity(theme.getInteger(R.styleable.TalbeniaAd_bannerGravity, bannerGravity));
        setBannerColor(theme.getColor(R.styleable.TalbeniaAd_bannerColor, bannerColor));

        theme.recycle();
      }

      this.appKey = appKey;
      this.switchEvery = switchEvery;
    }

    public void setAdmob(String appId, String bannerId, String interstitialId) {
      providers.put(AdMobProvider.class, new AdMobProvider(appId, bannerId, interstitialId));
    }

    public void setBanner(boolean enabled) {
      bannerEnabled = enabled;
    }

    public void setBannerColor(int color) {
      bannerColor = color;
    }

    public void setBannerGravity(int gravity) {
      bannerGravity = gravity;
    }

    public void setFacebook(String bannerId, String interstitialId) {
      providers.put(FacebookProvider.class, new FacebookProvider(bannerId, interstitialId));
    }

    public void setInter(boolean enabled) {
      interEnabled = enabled;
    }

    public void setInterEvery(int count) {
      interEvery = count;
    }

    public void setStartApp(String appId) {
      providers.put(StartAppProvider.class, new StartAppProvider(appId));
    }
  }

  @Override
  protected void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    // After a configuration change, a new banner is built for the new context and size, in place
    // of the old one.
    if (isBannerReady()) {
      // The old banner is removed and a new one built for the new context; the interstitial is
      // reloaded too.
      removeAllViews();
      provider.loadBanner(getContext());
      provider.addBanner(this);
    }
    if (isInterReady()) {
      provider.loadInterstitial(getContext());
    }
  }

  public int getBannerGravity() {
    return config.bannerGravity;
  }

  /**
   * Does nothing before attach or when interstitials are off; providers show only an already
   * loaded ad.
   */
  public void showInter() {
    if (isInterReady()) {
      provider.showInterstitial();
    }
  }

  public void showInterEvery() {
    String key = keyFor("inter");
    // With interEvery 10, calls 1 to 9 just store 1 to 9 and the tenth shows the ad and stores 0;
    // a value of 1 or less shows on every call.
    int interIndex = preferences.getInt(key, 0) + 1;

    if (interIndex < config.interEvery) {
      preferences.edit().putInt(key, interIndex).apply();
    } else {
      showInter();
      // The count resets even when nothing could be shown.
      preferences.edit().putInt(key, 0).apply();
    }
  }
}
