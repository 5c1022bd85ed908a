/*
 * Robolectric tests for the banners and interstitials that layouts add according to their style.
 * Each test hosts a PDFReader, DictionaryDetail or AdView in the activity from Hosts. It then
 * inspects the AdLayout the layout keeps as its first child, and the ad view inside that.
 */
package com.talbenia;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.ads.banner.Banner;
import com.talbenia.ads.AdLayout;
import com.talbenia.view.AdView;
import com.talbenia.view.DictionaryDetail;
import com.talbenia.view.PDFReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Hosts.activity();
    }

    /**
     * Setting the reader as the content view attaches it. The rotation test counts each of these
     * calls as one attach.
     */
    private PDFReader reader(int style) {
        PDFReader reader = new PDFReader(activity, style);
        activity.setContentView(reader);
        return reader;
    }

    private static AdLayout banner(ViewGroup layout) {
        return (AdLayout) layout.getChildAt(0);
    }

    /**
     * Null when the banner holds no ad view, which is how the tests express "no ad".
     */
    private static Class<?> ad(AdLayout banner) {
        return banner.getChildCount() == 0 ? null : banner.getChildAt(0).getClass();
    }

    @Test
    public void bannerSitsAtItsGravityWithItsColourBehind() {
        PDFReader reader = reader(R.style.TopBanner);
        AdLayout banner = banner(reader);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
        assertNotEquals(0, params.getRule(RelativeLayout.ALIGN_PARENT_TOP));
        // The reader's second child is laid out below the banner, so a top banner does not cover
        // the content.
        RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) reader.getChildAt(1).getLayoutParams();
        assertEquals(banner.getId(), frame.getRule(RelativeLayout.BELOW));
        assertEquals(Banner.class, ad(banner));
        assertEquals(0xFF336699, ((ColorDrawable) banner.getBackground()).getColor());
        // Neither a configuration change nor a detach and reattach may add a second ad view or a
        // second banner.
        banner.dispatchConfigurationChanged(activity.getResources().getConfiguration());
        assertEquals(1, banner.getChildCount());
        activity.setContentView(new View(activity));
        activity.setContentView(reader);
        assertEquals(2, reader.getChildCount());

        // A style without a banner and the default constructor both leave the banner empty.
        assertEquals(null, ad(banner(reader(R.style.NoBanner))));
        PDFReader plain = new PDFReader(activity);
        activity.setContentView(plain);
        assertEquals(null, ad(banner(plain)));
    }

    @Test
    public void providersRotateAndEverySwitchEveryThTurnIsTheAppKeys() {
        List<Class<?>> ads = new ArrayList<>();
        // Six fresh readers share the two-provider style. The expected list alternates Banner and
        // AdMob, except the fourth attach, which gives no ad.
        for (int attach = 1; attach <= 6; attach++) {
            ads.add(ad(banner(reader(R.style.TwoProviders))));
        }
        Class<?> admob = com.google.android.gms.ads.AdView.class;
        assertEquals(Arrays.asList(Banner.class, admob, Banner.class, null, admob, Banner.class), ads);
    }

    @Test
    public void interstitialShowsOnEveryInterEveryThCall() {
        // The shown counter is static, so it is reset before counting.
        InterstitialAd.shownCount = 0;
        DictionaryDetail detail = new DictionaryDetail(activity, R.style.AdMobEverySecond);
        activity.setContentView(detail);
        // Five back presses under this style show the interstitial twice.
        for (int call = 1; call <= 5; call++) {
            detail.onBackPressed();
        }
        assertEquals(2, InterstitialAd.shownCount);

        // A style without interstitials leaves the count at two.
        DictionaryDetail off = new DictionaryDetail(activity, R.style.AdMobNoInter);
        activity.setContentView(off);
        off.onBackPressed();
        off.onBackPressed();
        assertEquals(2, InterstitialAd.shownCount);
    }

    @Test
    public void adViewSharesTheLayoutsSettingsUntilItIsReleased() {
        // An AdView placed beside a reader takes the reader's ad settings, and shows an AdMob view
        // here.
        LinearLayout screen = new LinearLayout(activity);
        PDFReader reader = new PDFReader(activity, R.style.AdMobEverySecond);
        AdView shared = new AdView(activity);
        screen.addView(reader);
        screen.addView(shared);
        activity.setContentView(screen);
        assertEquals(com.google.android.gms.ads.AdView.class, ad(shared));
        // Removing and re-adding the shared AdView keeps a single ad view.
        screen.removeView(shared);
        screen.addView(shared);
        assertEquals(1, shared.getChildCount());

        // Once the reader is gone, a new AdView shows a Banner instead.
        screen.removeView(reader);
        AdView own = new AdView(activity);
        screen.addView(own);
        assertEquals(Banner.class, ad(own));
    }

    @Test
    public void facebookBannerIsTheRealSdksAndLogsItsOfflineError() throws InterruptedException {
        // Makes binding to this service action fail under Robolectric.
        shadowOf(activity.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        PDFReader reader = reader(R.style.Facebook);
        View ad = banner(reader).getChildAt(0);
        assertEquals(com.facebook.ads.AdView.class, ad.getClass());
        // Polls up to 100 times at 50 ms, about five seconds, running the main looper each time,
        // until the provider logs an error.
        for (int wait = 0; wait < 100 && errors().isEmpty(); wait++) {
            Thread.sleep(50);
            Hosts.idle();
        }
        assertTrue(errors().get(0), errors().get(0).startsWith("ERROR 1000 "));
    }

    /**
     * Collects only ERROR-level messages logged under the provider's tag.
     */
    private static List<String> errors() {
        List<String> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookProvider")) {
            if (item.type == Log.ERROR) {
                errors.add(item.msg);
            }
        }
        return errors;
    }
}
