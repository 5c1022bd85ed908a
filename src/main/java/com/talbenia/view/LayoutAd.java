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
        if (getId() == 0) {
            Helper.assignId(this);
        }
        frame = new FrameLayout(getContext());
        banner = new AdLayout(getContext(), talbeniaAd) {
        };
        Helper.assignId(banner);
        RelativeLayout.LayoutParams ad = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (banner.getBannerGravity() == Gravity.TOP) {
            ad.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else ad.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ad.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(banner, ad);
        // The content frame fills the space left beside the banner
        RelativeLayout.LayoutParams frameLayout = new RelativeLayout.LayoutParams(-1, -1);
        if (banner.getBannerGravity() == Gravity.TOP) {
            frameLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            frameLayout.addRule(RelativeLayout.BELOW, banner.getId());
        } else {
            frameLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            frameLayout.addRule(RelativeLayout.ABOVE, banner.getId());
        }
        addView(frame, frameLayout);
    }

    @Override
    protected void init(AttributeSet attrs, int theme) {
        setAd(new TalbeniaAd(this, attrs, theme, new AppKey(new char[]{}), 10));
    }

    protected final void setAd(TalbeniaAd ad) {
        talbeniaAd = ad;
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
        banner.showInterEvery();
    }

    protected final FrameLayout getFrame() {
        return frame;
    }

    public static class TalbeniaAd extends AdLayout.Config {
        TalbeniaAd(LayoutAd app, AttributeSet attrs, int theme, AppKey key, int defaultFrequent) {
            super(app.getContext(), attrs, theme, key, defaultFrequent);
        }
    }
}
