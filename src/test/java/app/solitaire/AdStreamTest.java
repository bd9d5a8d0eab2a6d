/*
 * Robolectric tests of AdStreamView and AdStreamInterstitial, whose units load or fail according
 * to their unit ids: an empty id fails, and any other id loads an ad labelled with that id. Banner
 * rotation is watched in real time through TestBackend.waitFor, while retry timing is checked by
 * advancing the paused main looper with idleFor. Interstitial listener callbacks go into the
 * events list, and the tests compare its printed order.
 */
package app.solitaire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.NativeAd;
import com.synelix.commonlib.TestBackend;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The rotating banner and the scored interstitials, on the ad network stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdStreamTest {
    private Activity activity;
    /**
     * JUnit builds a new test instance for each test, so this list starts empty every time; only
     * the listener made in interstitial() adds to it.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs the main-looper tasks that are already due, without moving the clock forward.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts exact message matches, so each further load attempt of a failing unit raises the
     * count by one.
     */
    private long logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.equals(message)).count();
    }

    /**
     * Labels the view's first child: "none" with no child, "banner" for a MoPubView, otherwise the
     * native layout's title, such as "Ad native-unit".
     */
    private String shown(AdStreamView view) {
        if (view.getChildCount() == 0) {
            return "none";
        }
        if (view.getChildAt(0) instanceof MoPubView) {
            return "banner";
        }
        return ((TextView) view.getChildAt(0).findViewById(R.id.adstream_native_banner_ad_title)).getText().toString();
    }

    @Test
    public void bannerRotatesByScoreAfterTheStartDelayUntilDestroyed() throws Exception {
        // Taken first because PREPARED may already hold ads from other tests; the later checks are
        // relative to it.
        int prepared = NativeAd.PREPARED.size();
        AdStreamView view = new AdStreamView(activity, null);
        view.setStartDelay(400);
        view.setRefreshPeriod(700);
        view.registerBannerAd("banner-unit", 1, "low");
        // Scores 1 and 5 make the native unit the best ready one, so it is the first to show.
        view.registerNativeToBannerAd("native-unit", 5, "high");
        long started = System.currentTimeMillis();
        view.loadAd();
        idle();
        // Nothing appears before the 400 ms start delay, even after the due tasks have run.
        assertEquals("none", shown(view));

        TestBackend.waitFor(() -> view.getChildCount() == 1);
        assertTrue(System.currentTimeMillis() - started >= 400);
        assertEquals("Ad native-unit", shown(view));
        assertTrue(view.getChildAt(0).findViewById(R.id.adstream_native_banner_ad_text).isSelected());

        // Each period the shown unit is taken down and reloaded, and the next best ready one shows.
        TestBackend.waitFor(() -> shown(view).equals("banner"));
        TestBackend.waitFor(() -> shown(view).equals("Ad native-unit"));
        // The native unit has loaded twice, and the first ad was released when the second came.
        assertEquals(prepared + 1, NativeAd.PREPARED.size());

        // destroy removes the child and releases the held native ad, which brings PREPARED back to
        // its starting size.
        view.destroy();
        assertEquals("none", shown(view));
        assertEquals(prepared, NativeAd.PREPARED.size());
        // 900 ms is longer than the 700 ms period, so a rotation still scheduled would have put an
        // ad back by now.
        Thread.sleep(900);
        idle();
        assertEquals("none", shown(view));
    }

    @Test
    public void failedBannerUnitsAreRetriedAfterTheRetryDelay() {
        AdStreamView view = new AdStreamView(activity, null);
        view.setDelayRetry(1000);
        view.registerBannerAd("", 1, "empty-banner");
        view.registerNativeToBannerAd("", 2, "empty-native");
        view.loadAd();
        idle();
        assertEquals(1, logged("AdStream Banner", "Banner: empty-banner load failed."));
        assertEquals(1, logged("AdStream Banner", "NativeToBanner: empty-native load failed."));

        // 999 ms is one short of the 1000 ms retry delay, so no unit has retried yet.
        shadowOf(Looper.getMainLooper()).idleFor(999, TimeUnit.MILLISECONDS);
        assertEquals(1, logged("AdStream Banner", "Banner: empty-banner load failed."));
        // The last millisecond reaches the delay, and both the banner unit and the native unit
        // fail a second time.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
        assertEquals(2, logged("AdStream Banner", "Banner: empty-banner load failed."));
        assertEquals(2, logged("AdStream Banner", "NativeToBanner: empty-native load failed."));
        assertEquals("none", shown(view));
    }

    /**
     * Takes id and tag pairs; the score passed is the array index, so three pairs get scores 0, 2
     * and 4.
     */
    private AdStreamInterstitial interstitial(String... unitIdsAndTags) {
        AdStreamInterstitial ads = new AdStreamInterstitial(activity);
        ads.setInterstitialListener(new AdStreamInterstitial.AdStreamInterstitialListener() {
            public void onInterstitialFirstLoaded(AdStreamInterstitial interstitial) { events.add("first"); }
            public void onInterstitialFullLoaded(AdStreamInterstitial interstitial) { events.add("full"); }
            public void onInterstitialClicked(AdStreamInterstitial interstitial) { events.add("clicked"); }
            public void onInterstitialDismissed(AdStreamInterstitial interstitial) { events.add("dismissed"); }
        });
        for (int i = 0; i < unitIdsAndTags.length; i += 2) {
            ads.registerInterstitialAd(unitIdsAndTags[i], i, unitIdsAndTags[i + 1]);
        }
        return ads;
    }

    @Test
    public void interstitialsShowTheBestReadyUnitAndReloadAfterDismissal() {
        // The failing unit gets score 4, the highest, yet it is never ready, so "inter-high" with
        // score 2 is the best ready unit.
        AdStreamInterstitial ads = interstitial("inter-low", "low", "inter-high", "high", "", "failing");
        ads.loadAd();
        idle();
        // "first" follows the first successful load, and "full" follows the answer of the last
        // unit, a failure included.
        assertEquals("[first, full]", events.toString());
        assertTrue(ads.isReady());

        assertTrue(ads.show());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's content view holds a TextView that names the unit being shown.
        TextView content = (TextView) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Interstitial inter-high", content.getText().toString());
        content.performClick();
        dialog.dismiss();
        idle();
        assertEquals("[first, full, clicked, dismissed]", events.toString());

        // The dismissed unit has reloaded and is the best ready one again.
        assertTrue(ads.show());
        // A different dialog shows that a new ad was loaded after the dismissal.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        content = (TextView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Interstitial inter-high", content.getText().toString());
        assertEquals(1, logged("AdStream Interstitial", "Interstitial: failing load failed."));
        // Within 30 seconds of looper time, the failing unit is tried again and fails once more.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        assertEquals(2, logged("AdStream Interstitial", "Interstitial: failing load failed."));

        ads.destroy();
        assertFalse(ads.isReady());
        assertFalse(ads.show());
    }

    @Test
    public void showAnswersFalseWhenNoUnitIsReady() {
        AdStreamInterstitial ads = interstitial("", "failing");
        ads.loadAd();
        idle();

        // No "first" event is sent because no unit ever loaded.
        assertEquals("[full]", events.toString());
        assertFalse(ads.isReady());
        assertFalse(ads.show());
    }
}
