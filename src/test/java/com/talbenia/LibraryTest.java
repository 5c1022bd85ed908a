/*
 * Robolectric tests for FlatSplash, MenuLayout, Downloader, FileUtils and RawStream. Each test
 * builds its subject in the activity from Hosts, or on files in the cache directory, then checks
 * what is shown, returned or passed to callbacks.
 */
package com.talbenia;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.sun.net.httpserver.HttpServer;
import com.talbenia.library.Downloader;
import com.talbenia.library.FileUtils;
import com.talbenia.library.MenuLayout;
import com.talbenia.library.RawStream;
import com.talbenia.library.Theme;
import com.talbenia.view.Dictionary;
import com.talbenia.view.FlatSplash;
import com.talbenia.view.Layout;
import com.talbenia.view.PDFReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.SignatureException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Hosts.activity();
    }

    @Test
    public void splashShowsTheAppOnItsColourThenCallsBackAfterTheDelay() {
        // Edits the package info Robolectric reports, so the splash's name and version come from
        // these values.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.versionName = "2.5";
        info.applicationInfo.nonLocalizedLabel = "Words";
        FlatSplash splash = new FlatSplash(activity, R.style.GreenSplash);
        activity.setContentView(splash);
        assertEquals("Words", splash.view().getAppName().getText().toString());
        assertEquals("2.5", splash.view().getAppVersion().getText().toString());
        assertEquals(0xFF2E7D32, ((ColorDrawable) splash.getBackground()).getColor());
        // Reattaching the splash must not add children beyond its two.
        activity.setContentView(new View(activity));
        activity.setContentView(splash);
        assertEquals(2, splash.getChildCount());

        // An array so the anonymous callback can count its calls.
        final int[] calls = {0};
        splash.data().setCallback(new FlatSplash.Callback() {
            @Override
            public void afterLoading() {
                calls[0]++;
            }
        });
        // The callback has not run after 400 ms of looper time, and has run exactly once by 600
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0, calls[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, calls[0]);

        // Without a style, the background is the theme's dark primary colour.
        FlatSplash plain = new FlatSplash(activity);
        assertEquals(Theme.getColorPrimaryDark(activity), ((ColorDrawable) plain.getBackground()).getColor());
        // The image style shows the splash image and hides the wrapper with the name and version.
        FlatSplash image = new FlatSplash(activity, R.style.ImageSplash);
        assertEquals(View.VISIBLE, image.view().getSplashImage().getVisibility());
        assertEquals(View.GONE, image.view().getSplashWrapper().getVisibility());
    }

    @Test
    public void menuSelectsAStyleAndBuildsItsLayout() {
        Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        // An item from another group, which select() does not accept.
        MenuItem other = menu.add(7, 77, 0, "Other");
        // create adds two style items, so the menu holds three, and Words starts checked.
        MenuLayout layouts = MenuLayout.create(activity, menu, 1);
        assertEquals(3, menu.size());
        assertTrue(menu.findItem(R.style.MenuWords).isChecked());
        assertEquals("Words", layouts.getTitle());
        Layout words = layouts.getLayout();
        assertTrue(words instanceof Dictionary);
        // equalize keeps the same layout instance, and the dictionary does not consume the back
        // press here.
        layouts.equalize();
        assertSame(words, layouts.getLayout());
        assertFalse(layouts.onBackPressed());

        // Selecting a style item checks only that item and swaps in its title, icon and layout.
        assertFalse(layouts.select(other));
        assertTrue(layouts.select(menu.findItem(R.style.MenuReader)));
        assertTrue(menu.findItem(R.style.MenuReader).isChecked());
        assertFalse(menu.findItem(R.style.MenuWords).isChecked());
        assertEquals("Reader", layouts.getTitle());
        assertEquals(R.drawable.dictionary_detail, shadowOf(layouts.getIcon()).getCreatedFromResId());
        assertTrue(layouts.getLayout() instanceof PDFReader);
    }

    @Test
    public void downloaderSavesTheBodyOrReportsTheError() throws IOException {
        // A local server on a free port answers with a one-line CSV body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/words.csv", exchange -> {
            byte[] body = "word,meaning\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // A one-element array collects either the saved file or the exception.
        final Object[] outcome = new Object[1];
        Downloader.Callback callback = new Downloader.Callback() {
            @Override
            public void onError(Exception ex) {
                outcome[0] = ex;
            }

            @Override
            public void onSuccess(File result) {
                outcome[0] = result;
            }
        };
        File file = new File(activity.getCacheDir(), "new/words.csv");
        try {
            Downloader.get("http://127.0.0.1:" + server.getAddress().getPort() + "/words.csv", file, callback);
            Hosts.idle();
        } finally {
            server.stop(0);
        }
        assertEquals(file, outcome[0]);
        assertEquals("word,meaning\n", FileUtils.read(file));

        // Binding and then closing a socket yields a port with nothing listening, so the download
        // reports an IOException.
        ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
        closed.close();
        Downloader.get("http://127.0.0.1:" + closed.getLocalPort() + "/", file, callback);
        Hosts.idle();
        assertTrue(outcome[0] instanceof IOException);
    }

    @Test
    public void fileUtilsCopyReadWriteAndDeleteATree() throws IOException {
        File folder = new File(activity.getCacheDir(), "tree");
        File text = new File(folder, "sub/a.txt");
        text.getParentFile().mkdirs();
        FileUtils.write("one", text);
        FileUtils.copy(new ByteArrayInputStream("two".getBytes()), new FileOutputStream(new File(folder, "b.txt")));
        assertEquals("one", FileUtils.read(text));
        assertEquals("two", FileUtils.read(new File(folder, "b.txt")));
        // Writing null deletes the file, and reading a missing file gives null.
        FileUtils.write(null, text);
        assertFalse(text.exists());
        assertNull(FileUtils.read(text));
        // 1023 one-byte letters put the two UTF-8 bytes of é at byte positions 1024 and 1025, so
        // the multi-byte character must come through intact.
        String straddling = new String(new char[1023]).replace('\0', 'a') + "\u00e9";
        assertEquals(straddling, FileUtils.read(new ByteArrayInputStream(straddling.getBytes("UTF-8"))));

        // Deletes the folder together with its subfolder and files.
        assertTrue(FileUtils.delete(folder));
        assertFalse(folder.exists());
        // Even when listFiles returns null, delete must remove the empty folder and return true.
        File unlisted = new File(activity.getCacheDir(), "unlisted") {
            @Override
            public File[] listFiles() {
                return null;
            }
        };
        unlisted.mkdir();
        assertTrue(FileUtils.delete(unlisted));
    }

    @Test
    public void rawStreamReadsPlainResourcesAndRefusesSealedOnes() throws IOException {
        // initialize() returns false for a plain resource, which then reads as the words CSV.
        RawStream plain = new RawStream(activity, R.raw.words);
        try {
            assertFalse(plain.initialize());
        } catch (SignatureException e) {
            fail(e.toString());
        }
        assertTrue(FileUtils.read(plain).startsWith("word,meaning,note\ncherry,"));

        // A sealed resource must make initialize() throw SignatureException.
        RawStream sealed = new RawStream(activity, R.raw.sealed);
        try {
            sealed.initialize();
            fail("a sealed resource was opened without the genuine key");
        } catch (SignatureException expected) {
        }
    }
}
