/*
 * Wraps screen content with an ad banner. init picks the ad config through setAd, and onAttach
 * builds a banner from that config plus a content frame that fills the rest of the layout, above
 * or below the banner by its gravity. setAd also publishes the config through the static
 * AdView.sharedAd, which holds whichever config was set last. onRelease clears that field and
 * takes down the banner and frame.
 */
package com.talbenia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.talbenia.ads.AdLayout;
import com.talbenia.ads.AppKey;
import com.talbenia.library.Helper;

public abstract class LayoutAd extends Layout {

    private FrameLayout frame;
    private TalbeniaAd talbeniaAd;
    private AdLayout banner;

    public LayoutAd(Context context) {
        super(context);
    }

    public LayoutAd(Context context, int theme) {
        super(context, theme);
    }

    public LayoutAd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttach() {
        super.onAttach();
        // A layout without an id gets one, while an id already set is kept.
        if (getId() == 0) {
            Helper.assignId(this);
        }
        frame = new FrameLayout(getContext());
        // The banner is built from talbeniaAd, so the config set in init (or a subclass's init)
        // decides it.
        banner = new AdLayout(getContext(), talbeniaAd) {
        };
        // The banner needs an id so the frame's BELOW or ABOVE rule can point at it.
        Helper.assignId(banner);
        RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Any gravity other than TOP puts the banner at the bottom.
        if (banner.getBannerGravity() == Gravity.TOP) {
            bannerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else bannerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(banner, bannerParams);
        // The content frame fills the space left beside the banner
        RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (banner.getBannerGravity() == Gravity.TOP) {
            frameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            frameParams.addRule(RelativeLayout.BELOW, banner.getId());
        } else {
            frameParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            frameParams.addRule(RelativeLayout.ABOVE, banner.getId());
        }
        addView(frame, frameParams);
    }

    @Override
    protected void init(AttributeSet attrs, int theme) {
        // The default config passes 10 as switchEvery, and subclasses override init to pass their
        // own value.
        setAd(new TalbeniaAd(this, attrs, theme, new AppKey(new char[]{}), 10));
    }

    protected final void setAd(TalbeniaAd ad) {
        talbeniaAd = ad;
        // The static field holds one config, so with several LayoutAd instances the last one to
        // call setAd wins.
        AdView.sharedAd = talbeniaAd;
    }

    public final TalbeniaAd ad() {
        return talbeniaAd;
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        AdView.sharedAd = null;
        // The next attach builds a new banner and frame, so these ones and the frame's content go.
        removeView(banner);
        frame.removeAllViews();
        removeView(frame);
    }

    protected final void showInterstitial() {
        // banner is only assigned in onAttach, so this needs an attached layout.
        banner.showInterEvery();
    }

    /**
     * Null before the first onAttach. Subclasses put their content into this frame.
     */
    protected final FrameLayout getFrame() {
        return frame;
    }

    /**
     * The constructor is package-private, so only classes in this package create configs, using
     * the layout's context.
     */
    public static class TalbeniaAd extends AdLayout.Config {
        TalbeniaAd(LayoutAd layout, AttributeSet attrs, int theme, AppKey key, int switchEvery) {
            super(layout.getContext(), attrs, theme, key, switchEvery);
        }
    }
}
