/*
 * Makes the WebView of a WebBrowser behave like a browser tab: it shows the progress view while a
 * page loads, swaps the web view for an error panel when the page's own URL fails, and brings it
 * back on reload or pull-to-refresh. Every navigation goes through handleUrl. Standard schemes
 * load in place, zip URLs are rewritten against the open archive, and any other scheme is sent to
 * the system as a view intent. The hasError flag ties the callbacks together: showError sets it,
 * onPageStarted and onClick clear it, and onPageFinished reads it to decide whether the web view
 * may be shown again.
 */
package com.talbenia.browser.client;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talbenia.R;
import com.talbenia.ads.Reloadable;
import com.talbenia.library.Helper;
import com.talbenia.library.ZipArchive;
import com.talbenia.view.WebBrowser;

public abstract class WebClient extends WebViewClient implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, Reloadable {

    private WebBrowser browser;
    /**
     * Stays true from a shown error until the next page start or reload tap. It keeps
     * onPageFinished, which WebView still calls after a failed load, from putting the web view
     * back over the error panel.
     */
    private boolean hasError;

    public WebClient(WebBrowser browser) {
        this.browser = browser;
    }

    private void showError(WebView webview, int errorCode, String errorMessage, String url) {
        // Only failures of the page's current or original URL switch to the error panel. A failing
        // subresource such as an image has a different URL and leaves the page visible.
        if (webview.getUrl().equals(url) || webview.getOriginalUrl().equals(url)) {
            hasError = true;
            browser.view().getErrorMessage().setText("ERROR " + errorCode + "\n" + errorMessage);
            browser.view().getWebView().setVisibility(View.GONE);
            browser.view().getErrorWrapper().setVisibility(View.VISIBLE);
            // The reload button is routed to this client's onClick, which clears the error and
            // reloads.
            browser.view().getReload().setOnClickListener(this);
        }
    }

    private boolean handleUrl(WebView webview, String url) {
        boolean overrideUrlLoading;
        // WebView can load all of these schemes itself, so returning false lets the navigation go
        // ahead unchanged.
        if (URLUtil.isAboutUrl(url) || URLUtil.isAssetUrl(url) || URLUtil.isContentUrl(url) || URLUtil.isDataUrl(url)
                || URLUtil.isJavaScriptUrl(url) || URLUtil.isFileUrl(url) || URLUtil.isNetworkUrl(url)) {
            overrideUrlLoading = false;
        } else {
            ZipArchive zipArchive = browser.data().getZipArchive();
            if (zipArchive != null && ZipArchive.isZipUrl(url)) {
                webview.loadUrl(zipArchive.translateZipUrl(url));
            } else {
                // Any other scheme is handed to the system; when no app can handle it, the link
                // does nothing.
                final Intent action = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    browser.getContext().startActivity(action);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
            // True stops WebView from loading the original URL, because it was either rewritten
            // and loaded above or handed to another app.
            overrideUrlLoading = true;
        }
        return overrideUrlLoading;
    }

    public boolean hasError() {
        return hasError;
    }

    @Override
    public void onClick(View view) {
        // The flag is cleared before reloading, so that the reload's own page-finished callback
        // can show the web view again.
        hasError = false;
        browser.view().getErrorWrapper().setVisibility(View.GONE);
        browser.view().getWebView().reload();
    }

    @Override
    public void onPageFinished(WebView webview, String url) {
        super.onPageFinished(webview, url);
        browser.view().getProgress().setVisibility(View.GONE);
        // refresh() runs only when there is no forward history, that is, when the WebView is at
        // its newest entry.
        if (!webview.canGoForward()) {
            refresh();
        }
        // The web view is shown only when neither this client nor the browser's data holds an
        // error.
        if (!hasError && !browser.data().isError()) {
            webview.setVisibility(View.VISIBLE);
            browser.view().getErrorWrapper().setVisibility(View.GONE);
        }
        // The pull-to-refresh spinner is stopped whether the page loaded or failed.
        browser.view().getRefresh().setRefreshing(false);
    }

    @Override
    public void onPageStarted(WebView webview, String url, Bitmap favicon) {
        super.onPageStarted(webview, url, favicon);
        // Resetting here keeps an error from the previous page from hiding the page now starting.
        hasError = false;
        browser.view().getProgress().setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView webview, int errorCode, String errorMessage, String url) {
        showError(webview, errorCode, errorMessage, url);
        super.onReceivedError(webview, errorCode, errorMessage, url);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onReceivedError(WebView webview, WebResourceRequest request, WebResourceError error) {
        // On newer platforms the error comes as request and error objects; they are unpacked into
        // the same code, text and URL that the older callback passes.
        showError(webview, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        super.onReceivedError(webview, request, error);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
        // The dialog body is built in code: a vertical layout with 16dp side padding holding the
        // user name and password fields.
        LinearLayout auth = new LinearLayout(browser.getContext());
        final int p = Helper.dpToPx(browser.getContext(), 16);
        auth.setPadding(p, 0, p, 0);
        auth.setOrientation(LinearLayout.VERTICAL);
        final EditText username = new EditText(browser.getContext());
        auth.addView(username);
        username.setInputType(InputType.TYPE_CLASS_TEXT);
        username.setHint(R.string.username);
        final EditText password = new EditText(browser.getContext());
        auth.addView(password);
        // The password input type and the transformation together mask the typed characters.
        password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        password.setHint(R.string.password);
        new AlertDialog.Builder(browser.getContext()).setTitle(R.string.authentication_required)
                .setView(auth).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // OK answers the handler with the typed credentials. The Cancel button and
                // dismissing the dialog both cancel the request, so each way of leaving the dialog
                // answers the handler.
                handler.proceed(username.getText().toString(), password.getText().toString());
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                handler.cancel();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                handler.cancel();
            }
        }).show();
        // The keyboard is opened on the user name field so typing can start at once.
        Helper.showKeyboard(browser.getContext(), username);
        // the handler is answered by the dialog; the default implementation would cancel it at once
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reuses the reload-button path, so it also clears the error state before
        // reloading.
        onClick(browser.view().getReload());
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest request) {
        // Both overloads delegate to handleUrl, so old and new WebView versions route links the
        // same way.
        return handleUrl(webview, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        return handleUrl(webview, url);
    }
}
