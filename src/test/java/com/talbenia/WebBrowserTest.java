/*
 * Robolectric tests drive a WebBrowser view inside an activity by calling its WebViewClient,
 * WebChromeClient and download listener directly, then check its progress bar, error panel,
 * refresh layout, loaded URLs and started activities. Each browser test builds a browser and
 * passes it to host, which must run before webView, client or web() are used. Zip tests write a
 * real archive into the cache folder with zip, extract it through ZipArchive.clone with a Recorder
 * collecting the callbacks, and check the folder it lands in under the files directory.
 */
package com.talbenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.talbenia.library.ZipArchive;
import com.talbenia.view.WebBrowser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {
    /**
     * A browser built with the HomeBrowser style loads this URL first, as the first test asserts.
     */
    private static final String HOME = "https://example.com/";

    private Activity activity;
    private WebBrowser browser;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        activity = Hosts.activity();
    }

    /**
     * Attaches the browser as the activity's content and runs Hosts.idle before reading the
     * WebView and its client, so the shadow lookups see the browser after it is attached.
     */
    private void host(WebBrowser browser) {
        this.browser = browser;
        activity.setContentView(browser);
        Hosts.idle();
        webView = browser.view().getWebView();
        client = shadowOf(webView).getWebViewClient();
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    /**
     * Each entry's body is its own name wrapped in a paragraph tag, and names are written as
     * given, so a name such as "../evil.html" goes into the archive unchanged; a repeated name
     * makes ZipOutputStream throw a ZipException.
     */
    private File zip(String name, String... entries) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(file));
        for (String entry : entries) {
            stream.putNextEntry(new ZipEntry(entry));
            stream.write(("<p>" + entry + "</p>").getBytes());
            stream.closeEntry();
        }
        stream.close();
        return file;
    }

    /**
     * Keeps every progress percent in arrival order plus the last archive or error, which tests
     * read after Hosts.idle.
     */
    private static class Recorder implements ZipArchive.Callback {
        final List<Integer> progress = new ArrayList<>();
        ZipArchive archive;
        Exception error;

        @Override
        public void onError(Exception exception) {
            error = exception;
        }

        @Override
        public void onProgress(int percent) {
            progress.add(percent);
        }

        @Override
        public void onSuccess(ZipArchive zipArchive) {
            archive = zipArchive;
        }
    }

    @Test
    public void pageShowsProgressThenCountsTowardTheInterstitial() {
        host(new WebBrowser(activity, R.style.HomeBrowser));
        assertEquals(HOME, web().getLastLoadedUrl());
        // A 400 px wide layout gives the progress bar its scale: progress 25 becomes 400 * 25 /
        // 100 = 100 px, as checked below.
        browser.layout(0, 0, 400, 800);
        client.onPageStarted(webView, HOME, null);
        assertEquals(View.VISIBLE, browser.view().getProgress().getVisibility());
        WebChromeClient chrome = web().getWebChromeClient();
        chrome.onProgressChanged(webView, 25);
        assertEquals(100, browser.view().getProgress().getLayoutParams().width);
        // Refreshing is switched on first so the test shows that onPageFinished turns it off.
        browser.view().getRefresh().setRefreshing(true);
        client.onPageFinished(webView, HOME);
        assertEquals(View.GONE, browser.view().getProgress().getVisibility());
        assertFalse(browser.view().getRefresh().isRefreshing());
        // Finishing one page stores a count of 1 under this key in the default shared preferences.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt(".5.inter", 0));
    }

    @Test
    public void pageErrorShowsThePanelUntilReloadOrPull() {
        host(new WebBrowser(activity, R.style.HomeBrowser));
        // The error is for a sub-resource, not the page URL, so the panel stays hidden; only an
        // error for the page itself shows it.
        client.onReceivedError(webView, -2, "host lookup failed", HOME + "logo.png");
        assertEquals(View.GONE, browser.view().getErrorWrapper().getVisibility());

        client.onReceivedError(webView, -2, "host lookup failed", HOME);
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, browser.view().getErrorWrapper().getVisibility());
        // The message is "ERROR ", the code, a newline, then the description.
        assertEquals("ERROR -2\nhost lookup failed", browser.view().getErrorMessage().getText().toString());
        browser.view().getReload().performClick();
        assertEquals(View.GONE, browser.view().getErrorWrapper().getVisibility());
        // The reload button hides the panel and reloads once, but the WebView stays hidden until
        // the page finishes.
        assertEquals(1, web().getReloadInvocations());
        client.onPageFinished(webView, HOME);
        assertEquals(View.VISIBLE, webView.getVisibility());

        client.onReceivedError(webView, -2, "host lookup failed", HOME);
        ((SwipeRefreshLayout.OnRefreshListener) client).onRefresh();
        assertEquals(View.GONE, browser.view().getErrorWrapper().getVisibility());
        assertEquals(2, web().getReloadInvocations());
    }

    @Test
    public void otherSchemesAndDownloadsGoToOtherApps() {
        host(new WebBrowser(activity, R.style.HomeBrowser));
        // These URLs stay in the WebView: each returns false and no activity is started.
        for (String url : Arrays.asList("http://example.com/a", "file:///sdcard/a.html", "about:blank",
                "data:text/html,hi", "javascript:void(0)", "file:///android_asset/a.html")) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, url));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A mailto URL is claimed and handed to an ACTION_VIEW intent carrying the same URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:me@example.com"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:me@example.com", mail.getDataString());

        // A download is not fetched in the WebView; its URL goes out as the data of a started
        // intent.
        web().getDownloadListener().onDownloadStart(HOME + "a.pdf", "agent", "attachment", "application/pdf", 10);
        assertEquals(HOME + "a.pdf", shadowOf(activity).getNextStartedActivity().getDataString());

        // With activity checking on, an intent no app resolves cannot start; the browser still
        // claims the market URL, nothing is recorded as started, and no exception reaches the
        // test.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=none"));
        web().getDownloadListener().onDownloadStart(HOME + "b.pdf", "agent", "attachment", "application/pdf", 10);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backGoesThroughHistoryToTheFirstPage() {
        host(new WebBrowser(activity, R.style.HomeBrowser));
        // History holds HOME then HOME + "next", so the first back press returns true and moves to
        // HOME, and the second returns false because no earlier page is left.
        web().pushEntryToHistory(HOME);
        browser.data().loadUrl(HOME + "next");
        web().pushEntryToHistory(HOME + "next");
        assertTrue(browser.onBackPressed());
        assertEquals(HOME, webView.getUrl());
        assertFalse(browser.onBackPressed());
    }

    /**
     * Records "user:password" on proceed or "cancelled" on cancel, so the test can tell which way
     * the dialog went.
     */
    private static class AuthHandler extends HttpAuthHandler {
        String answer;

        @Override
        public void proceed(String username, String password) {
            answer = username + ":" + password;
        }

        @Override
        public void cancel() {
            answer = "cancelled";
        }
    }

    @Test
    public void authDialogProceedsWithWhatWasTypedOrCancels() {
        host(new WebBrowser(activity, R.style.HomeBrowser));
        AuthHandler handler = new AuthHandler();
        client.onReceivedHttpAuthRequest(webView, handler, "example.com", "realm");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is a group whose first two children are the username and password
        // fields.
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText("ann");
        ((EditText) fields.getChildAt(1)).setText("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hosts.idle();
        assertEquals("ann:secret", handler.answer);

        AuthHandler other = new AuthHandler();
        client.onReceivedHttpAuthRequest(webView, other, "example.com", "realm");
        // Cancelling the dialog itself, not pressing a button, must still cancel the handler.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Hosts.idle();
        assertEquals("cancelled", other.answer);
    }

    @Test
    public void zipIsExtractedOnceAndItsUrlsLoadFromTheFolder() throws IOException {
        File file = zip("site.zip", "index.html", "sub/page.html");
        Recorder first = new Recorder();
        ZipArchive.clone(activity, file, first);
        Hosts.idle();
        // The last progress report is always 100 once extraction ends.
        assertEquals(100, (int) first.progress.get(first.progress.size() - 1));
        // The folder is named after the archive, a dot and its size in bytes, inside the files
        // directory.
        String folder = new File(activity.getFilesDir(), "site.zip." + file.length()).getAbsolutePath();
        assertEquals(folder, first.archive.getOutputPath());

        WebBrowser browser = new WebBrowser(activity);
        // The zip URL is set before the archive, and the browser resolves it against the extracted
        // folder once it is hosted.
        browser.data().loadUrl("zip:///index.html");
        browser.data().loadZip(file);
        host(browser);
        assertEquals("file://" + folder + "/index.html", web().getLastLoadedUrl());
        // The two-slash form is claimed too and loads the same folder path.
        assertTrue(client.shouldOverrideUrlLoading(webView, "zip://sub/page.html"));
        assertEquals("file://" + folder + "/sub/page.html", web().getLastLoadedUrl());
    }

    @Test
    public void zipWithAnEntryOutsideItsFolderIsRefusedAndRemoved() throws IOException {
        // The second entry would resolve outside the extraction folder, so the whole archive is
        // refused.
        File file = zip("bad.zip", "sub/page.html", "../evil.html");
        WebBrowser browser = new WebBrowser(activity);
        browser.data().loadZip(file);
        host(browser);
        assertEquals(View.VISIBLE, browser.view().getErrorWrapper().getVisibility());
        // The panel shows without its reload button, the partial folder is removed, and the
        // escaping file is never written.
        assertEquals(View.GONE, browser.view().getReload().getVisibility());
        assertFalse(new File(activity.getFilesDir(), "bad.zip." + file.length()).exists());
        assertFalse(new File(activity.getFilesDir(), "evil.html").exists());

        // An archive file that does not exist shows the same error panel.
        WebBrowser missing = new WebBrowser(activity);
        missing.data().loadZip(new File(activity.getCacheDir(), "missing.zip"));
        host(missing);
        assertEquals(View.VISIBLE, missing.view().getErrorWrapper().getVisibility());
    }

    @Test
    public void zipUrlsTranslateInAnyCase() throws IOException {
        Recorder recorder = new Recorder();
        ZipArchive.clone(activity, zip("rules.zip", "a.html"), recorder);
        Hosts.idle();
        ZipArchive archive = recorder.archive;
        String base = "file://" + archive.getOutputPath() + "/";
        // The "zip" prefix matches in any letter case while the path keeps its own case; a non-zip
        // URL or null translates to null.
        assertEquals(base + "a.html", archive.translateZipUrl("zip:///a.html"));
        assertEquals(base + "a.html", archive.translateZipUrl("zip://a.html"));
        assertEquals(base + "A.html", archive.translateZipUrl("ZIP:///A.html"));
        assertNull(archive.translateZipUrl(HOME));
        assertNull(archive.translateZipUrl(null));
        assertTrue(ZipArchive.isZipUrl("Zip://a.html"));
        assertFalse(ZipArchive.isZipUrl(HOME));
        assertFalse(ZipArchive.isZipUrl(null));
    }
}
