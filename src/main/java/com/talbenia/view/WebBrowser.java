/*
 * Puts a WebView into the content frame of an ad layout, inside swipe-to-refresh, with a thin
 * progress strip and a centred error panel. init creates the view holder, the data holder and one
 * DownloadHandler, and onAttach then assembles and styles the views and starts extracting a zip if
 * one was given. The extraction callbacks feed back into TalbeniaData: success stores the archive
 * and loads the pending URL translated into it, and failure shows the error panel. Back presses
 * walk the WebView history before falling through to the parent.
 */
package com.talbenia.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbenia.R;
import com.talbenia.ads.AppKey;
import com.talbenia.browser.client.ChromeClient;
import com.talbenia.browser.client.WebClient;
import com.talbenia.library.Helper;
import com.talbenia.library.Theme;
import com.talbenia.library.ZipArchive;

import java.io.File;

public class WebBrowser extends LayoutAd {

    private TalbeniaData dataHolder;
    private TalbeniaView viewHolder;
    private DownloadHandler listener;

    public WebBrowser(Context context) {
        super(context);
    }

    public WebBrowser(Context context, int theme) {
        super(context, theme);
    }

    public WebBrowser(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttach() {
        // The parent call must come first because it creates the frame that getFrame returns
        // below.
        super.onAttach();
        RelativeLayout wrapper = new RelativeLayout(getContext());
        getFrame().addView(wrapper);
        wrapper.addView(viewHolder.refresh, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        viewHolder.refresh.addView(viewHolder.webView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The progress strip is 2 dp high. Because it is added after the refresh layout, it is
        // drawn over the top edge of the page.
        wrapper.addView(viewHolder.progress, RelativeLayout.LayoutParams.MATCH_PARENT, Helper.dpToPx(getContext(), 2));
        RelativeLayout.LayoutParams errorWrapper = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        errorWrapper.addRule(RelativeLayout.CENTER_IN_PARENT);
        wrapper.addView(viewHolder.errorWrapper, errorWrapper);
        viewHolder.errorWrapper.addView(viewHolder.errorMessage);
        viewHolder.errorWrapper.addView(viewHolder.reload);
        // The same WebClient is also the refresh listener below, and its refresh override in
        // TalbeniaData shows an interstitial.
        viewHolder.webView.setWebViewClient(dataHolder.viewClient);
        viewHolder.webView.setWebChromeClient(dataHolder.chromeClient);
        viewHolder.webView.setDownloadListener(listener);
        viewHolder.webView.getSettings().setJavaScriptEnabled(true);
        viewHolder.webView.getSettings().setDomStorageEnabled(true);
        viewHolder.refresh.setColorSchemeColors(Theme.getColorAccent(getContext()));
        viewHolder.refresh.setOnRefreshListener(dataHolder.viewClient);
        viewHolder.progress.setBackgroundColor(Theme.getColorAccent(getContext()));
        // The error panel starts hidden, and onError makes it visible while hiding the WebView.
        viewHolder.errorWrapper.setVisibility(View.GONE);
        viewHolder.errorWrapper.setGravity(Gravity.CENTER);
        viewHolder.errorWrapper.setOrientation(LinearLayout.VERTICAL);
        int margin = Helper.dpToPx(getContext(), 10);
        viewHolder.errorMessage.setPadding(margin, margin, margin, margin);
        viewHolder.errorMessage.setGravity(Gravity.CENTER);
        viewHolder.reload.setImageResource(R.drawable.webbrowser_reload);
        viewHolder.reload.setColorFilter(Theme.getColorText(getContext()));
        // A zip file takes precedence over a zip resource, and a resource id of 0 means none.
        // Extraction reports to listener, whose onSuccess loads the pending URL.
        if (dataHolder.zipFile != null) {
            ZipArchive.clone(getContext(), dataHolder.zipFile, listener);
        } else if (dataHolder.zipResId != 0) {
            ZipArchive.clone(getContext(), dataHolder.zipResId, listener);
        }
    }

    @Override
    protected void init(AttributeSet attrs, int theme) {
        // Passes 5 as switchEvery.
        setAd(new TalbeniaAd(this, attrs, theme, new AppKey(new char[]{}), 5));
        // viewHolder must exist before dataHolder, because TalbeniaData's constructor may call
        // loadUrl, which reaches the WebView through browser.viewHolder.
        viewHolder = new TalbeniaView(this);
        dataHolder = new TalbeniaData(this, attrs, theme);
        listener = new DownloadHandler(this);
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // The WebView is destroyed after the parent has removed the banner and the frame.
        viewHolder.webView.destroy();
    }

    @Override
    protected void onFocusGained() {
        super.onFocusGained();
    }

    @Override
    protected void onFocusLost() {
        super.onFocusLost();
    }

    public TalbeniaData data() {
        return dataHolder;
    }

    @Override
    public boolean onBackPressed() {
        // Back first steps through the page history, and the parent handles it only once canGoBack
        // refuses.
        if (dataHolder.canGoBack()) {
            dataHolder.goBack();
            return true;
        }
        return super.onBackPressed();
    }

    public TalbeniaView view() {
        return viewHolder;
    }

    /**
     * One handler serves both as the WebView's download listener and as the zip extraction
     * callback.
     */
    private static class DownloadHandler implements DownloadListener, ZipArchive.Callback {

        private WebBrowser browser;

        public DownloadHandler(WebBrowser browser) {
            this.browser = browser;
        }

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            // A download is handed to another app as a VIEW intent on its URL, and the other
            // download details are not used.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // A download that no app can handle is left undone.
            try {
                browser.getContext().startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onSuccess(ZipArchive zip) {
            // Storing the archive first lets later loadUrl calls with zip URLs load at once.
            browser.dataHolder.zip = zip;
            // currentUrl is the URL recorded by the last loadUrl call, rewritten to point into the
            // extracted archive.
            browser.viewHolder.webView.loadUrl(zip.translateZipUrl(browser.dataHolder.currentUrl));
        }

        @Override
        public void onError(Exception e) {
            // This flag keeps isError true from now on, and the reload button is hidden along with
            // the page.
            browser.dataHolder.error = true;
            browser.viewHolder.errorMessage.setText("ERROR\n" + e.getMessage());
            browser.viewHolder.webView.setVisibility(View.GONE);
            browser.viewHolder.errorWrapper.setVisibility(View.VISIBLE);
            browser.viewHolder.reload.setVisibility(View.GONE);
        }

        @Override
        public void onProgress(int progress) {
            // Extraction progress goes through the chrome client's page-progress handling, against
            // the WebView.
            browser.dataHolder.chromeClient.onProgressChanged(browser.viewHolder.webView, progress);
        }
    }

    /**
     * Holds page state and navigation. The constructor reads url and zip from theme attributes
     * when they are available.
     */
    public static class TalbeniaData {

        private WebClient viewClient;
        private WebChromeClient chromeClient;
        private WebBrowser browser;
        private boolean error;
        private String currentUrl;
        private ZipArchive zip;
        private int zipResId;
        private File zipFile;

        private TalbeniaData(WebBrowser browser, AttributeSet attrs, int theme) {
            this.browser = browser;
            viewClient = new WebClient(browser) {
                @Override
                public void refresh() {
                    TalbeniaData.this.browser.showInterstitial();
                }
            };
            chromeClient = new ChromeClient(browser);
            if (Theme.available(attrs, theme)) {
                Theme t = new Theme(browser.getContext(), attrs, theme, R.styleable.WebBrowser, R.styleable.WebBrowser_webBrowser);
                if (t.hasValue(R.styleable.WebBrowser_url)) {
                    loadUrl(t.getString(R.styleable.WebBrowser_url));
                }
                if (t.hasValue(R.styleable.WebBrowser_zip)) {
                    // Only records the resource id, because extraction starts in onAttach.
                    loadZip(t.getResourceId(R.styleable.WebBrowser_zip, 0));
                }
                t.recycle();
            }
        }

        public boolean canGoBack() {
            // Item 0 is the oldest entry of the back-forward list, and it is null when the list is
            // empty.
            WebHistoryItem current = browser.viewHolder.webView.copyBackForwardList().getItemAtIndex(0);
            // No history yet, nothing to go back to
            if (current == null) {
                return false;
            }
            // Back is refused while the WebView still shows that first entry, matched by URL or by
            // original URL, even if the WebView itself could go back.
            return !current.getUrl().equals(browser.viewHolder.webView.getUrl()) && !current.getOriginalUrl().equals(browser.viewHolder.webView.getOriginalUrl()) && browser.viewHolder.webView.canGoBack();
        }

        public boolean canGoForward() {
            return browser.viewHolder.webView.canGoForward();
        }

        public WebChromeClient getWebChromeClient() {
            return chromeClient;
        }

        public WebViewClient getWebViewClient() {
            return viewClient;
        }

        public ZipArchive getZipArchive() {
            return zip;
        }

        public void goBack() {
            browser.viewHolder.webView.goBack();
        }

        public void goForward() {
            browser.viewHolder.webView.goForward();
        }

        public boolean isError() {
            // Combines the zip extraction failure flag with the page client's own error state.
            return error || viewClient.hasError();
        }

        public boolean isHomePage() {
            WebHistoryItem home = browser.viewHolder.webView.copyBackForwardList().getItemAtIndex(0);
            // No history yet, so no home page
            if (home == null) {
                return false;
            }
            String homeUrl = home.getUrl();
            // A null URL on the first entry counts as not home.
            return homeUrl != null && homeUrl.equals(browser.viewHolder.webView.getUrl());
        }

        public void loadUrl(String url) {
            // The URL is recorded even when it is not loaded yet, so onSuccess can load it after
            // extraction.
            currentUrl = url;
            // Zip urls are loaded once the archive has been extracted
            if (!ZipArchive.isZipUrl(url) || zip != null) {
                browser.viewHolder.webView.loadUrl(url);
            }
        }

        public void loadZip(int resource) {
            zipResId = resource;
        }

        public void loadZip(File file) {
            // Takes effect only at the next onAttach. If both a file and a resource are set, the
            // file wins.
            zipFile = file;
        }
    }

    /**
     * Holds the views built once per WebBrowser in init. onAttach arranges them, and the getters
     * expose them for styling.
     */
    public static class TalbeniaView {

        private Context context;
        private WebView webView;
        private SwipeRefreshLayout refresh;
        private View progress;
        private LinearLayout errorWrapper;
        private TextView errorMessage;
        private ImageButton reload;

        private TalbeniaView(WebBrowser browser) {
            context = browser.getContext();
            webView = new WebView(context);
            refresh = new SwipeRefreshLayout(context);
            progress = new View(context);
            errorWrapper = new LinearLayout(context);
            errorMessage = new TextView(context);
            reload = new ImageButton(context);
        }

        public TextView getErrorMessage() {
            return errorMessage;
        }

        public LinearLayout getErrorWrapper() {
            return errorWrapper;
        }

        public View getProgress() {
            return progress;
        }

        public SwipeRefreshLayout getRefresh() {
            return refresh;
        }

        public ImageButton getReload() {
            return reload;
        }

        public WebView getWebView() {
            return webView;
        }
    }
}
