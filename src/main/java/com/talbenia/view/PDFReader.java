/*
 * A LayoutAd whose one change is its ad config: init passes 4 as switchEvery instead of the
 * default 10. LayoutAd still handles the banner and the content frame.
 */
package com.talbenia.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.talbenia.ads.AppKey;

public class PDFReader extends LayoutAd {

    public PDFReader(Context context) {
        super(context);
    }

    public PDFReader(Context context, int theme) {
        super(context, theme);
    }

    public PDFReader(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(AttributeSet attrs, int theme) {
        setAd(new TalbeniaAd(this, attrs, theme, new AppKey(new char[]{}), 4));
    }
}
