/*
 * Widens the browser's progress bar to follow page-load progress, as a share of the browser's own
 * width.
 */
package com.talbenia.browser.client;

import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.talbenia.view.WebBrowser;

/**
 * Sizes the browser's progress bar to the loaded share of its width.
 */
public class ChromeClient extends WebChromeClient {

    private WebBrowser browser;

    public ChromeClient(WebBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void onProgressChanged(WebView webview, int progress) {
        super.onProgressChanged(webview, progress);
        // Skipped while the browser has no width yet. Multiplying before dividing keeps integer
        // precision: width 720 at progress 50 gives 720 * 50 / 100 = 360 pixels.
        if (browser.getWidth() != 0) {
            ViewGroup.LayoutParams params = browser.view().getProgress().getLayoutParams();
            params.width = browser.getWidth() * progress / 100;
            browser.view().getProgress().setLayoutParams(params);
        }
    }
}
