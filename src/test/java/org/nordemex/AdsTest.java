/*
 * Drives each ad wrapper through its public calls inside a live NmgAppStartUpNativeActivity and
 * checks the exact sequence of native callbacks. The shadows replace each wrapper's static native
 * methods with recorders that append text to one shared list. idle runs whatever the wrappers
 * posted to the main looper, then returns and clears what was recorded since the previous idle.
 * Tests that need the engine's own thread borrow AnalyticsTest.onEngineThread.
 */
package org.nordemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.meldelix.sdk.zap.mraid.MRAIDActivity;
import com.playhaven.android.view.FullScreen;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAppStartUp.NmgAppStartUpNativeActivity;
import org.nordemex.NmgMarketingAdColony.NmgAdColony;
import org.nordemex.NmgMarketingChartboost.NmgChartboost;
import org.nordemex.NmgMarketingFlurryAds.NmgFlurryAds;
import org.nordemex.NmgMarketingOfferWall.NmgOfferWallTapJoy;
import org.nordemex.NmgMarketingPlayhaven.NmgPlayhaven;
import org.nordemex.NmgMarketingTapjoy.NmgTapjoy;
import org.nordemex.NmgMarketingZade.NmgZade;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each ad network as the engine drives it: initialise, cache or fetch, show, and what reaches the
 * native callbacks (recorded by the shadows below).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdsTest.ShadowAdColony.class, AdsTest.ShadowChartboost.class, AdsTest.ShadowFlurryAds.class,
        AdsTest.ShadowTapjoy.class, AdsTest.ShadowOfferWall.class, AdsTest.ShadowPlayhaven.class, AdsTest.ShadowZade.class})
public class AdsTest
{
    // Shared by every shadow and static because the shadowed methods are static; it therefore has
    // to be cleared between tests, which setUp and idle both do.
    static final List<String> calls = new ArrayList<>();

    // Each recorder writes the callback name followed by its arguments in order, so the expected
    // strings in the tests read as callback traces.
    @Implements(NmgAdColony.class)
    public static class ShadowAdColony
    {
        @Implementation protected static void SetInitialised() { calls.add("initialised"); }
        @Implementation protected static void InterstitialDidCache(String zone) { calls.add("cache " + zone); }
        @Implementation protected static void InterstitialDidShow(String zone) { calls.add("show " + zone); }
        @Implementation protected static void InterstitialWasWatched(String zone) { calls.add("watched " + zone); }
        @Implementation protected static void InterstitialDidHide(String zone) { calls.add("hide " + zone); }
    }

    @Implements(NmgChartboost.class)
    public static class ShadowChartboost
    {
        @Implementation protected static void InterstitialNew(String location) { calls.add("new " + location); }
        @Implementation protected static void InterstitialFinished(String location, int reason) { calls.add("finished " + location + " " + reason); }
    }

    @Implements(NmgFlurryAds.class)
    public static class ShadowFlurryAds
    {
        @Implementation protected static void SetInitialised() { calls.add("initialised"); }
        @Implementation protected static void InterstitialNew(String adSpace) { calls.add("new " + adSpace); }
        @Implementation protected static void InterstitialFinished(String adSpace, int result) { calls.add("finished " + adSpace + " " + result); }
    }

    @Implements(NmgTapjoy.class)
    public static class ShadowTapjoy
    {
        @Implementation protected static void SetInitialised() { calls.add("initialised"); }
        @Implementation protected static void InterstitialNew(String location) { calls.add("new " + location); }
        @Implementation protected static void InterstitialFinished(String location, int code) { calls.add("finished " + location + " " + code); }
        /**
         * Amount is written before name here, the reverse of the parameter order, so 25 gems
         * records "earned 25 gems".
         */
        @Implementation protected static void EarnedCurrency(String name, int amount) { calls.add("earned " + amount + " " + name); }
    }

    @Implements(NmgOfferWallTapJoy.class)
    public static class ShadowOfferWall
    {
        @Implementation protected static void SetInitialised() { calls.add("initialised"); }
        @Implementation protected static void ViewClosedCallback(int offerId) { calls.add("closed " + offerId); }
    }

    @Implements(NmgPlayhaven.class)
    public static class ShadowPlayhaven
    {
        @Implementation protected static void SetInitialised() { calls.add("initialised"); }
        @Implementation protected static void InterstitialNew(String location) { calls.add("new " + location); }
        @Implementation protected static void InterstitialFinished(String location, int result) { calls.add("finished " + location + " " + result); }
    }

    @Implements(NmgZade.class)
    public static class ShadowZade
    {
        @Implementation protected static void SetInitialised() { calls.add("initialised"); }
        @Implementation protected static void InterstitialNew(String ad) { calls.add("new " + ad); }
        @Implementation protected static void InterstitialFinished(String ad, int state) { calls.add("finished " + ad + " " + state); }
    }

    private ActivityController<NmgAppStartUpNativeActivity> controller;
    private Activity host;

    @Before
    public void setUp()
    {
        // setup() takes the activity through create, start and resume, so every wrapper gets a
        // resumed host.
        controller = Robolectric.buildActivity(NmgAppStartUpNativeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        host = controller.get();
        // Cleared after the launch so that callbacks fired while the activity started never reach
        // a test's first assertion.
        calls.clear();
    }

    @After
    public void tearDown()
    {
        // Some tests destroy the activity themselves; this check keeps teardown from driving it
        // through pause, stop and destroy a second time.
        if (!host.isDestroyed())
        {
            controller.pause().stop().destroy();
        }
    }

    private static List<String> idle()
    {
        // Runs every task queued on the main looper, including those the wrappers posted from
        // other threads, before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The copy is taken before the clear, so the returned list stays intact while later calls
        // fill the shared one.
        List<String> seen = new ArrayList<>(calls);
        calls.clear();
        return seen;
    }

    @Test
    public void adColonyCachesItsZonesAndReportsAShownAdAsWatched()
    {
        // One zone is passed in, and both the initialised and the cache callbacks for it are in
        // the list by the first idle.
        NmgAdColony adColony = new NmgAdColony();
        adColony.Initialise(host, "app", new String[] {"zone"});
        assertEquals(List.of("initialised", "cache zone"), idle());

        adColony.ShowAd("zone");
        assertEquals(List.of("show zone", "watched zone"), idle());
        // A zone that Initialise never cached skips show and watched and goes straight to hide.
        adColony.ShowAd("unknown");
        assertEquals(List.of("hide unknown"), idle());
        // The second Deinitialise must run without throwing, or the test fails.
        adColony.Deinitialise();
        adColony.Deinitialise();
    }

    @Test
    public void chartboostCachesShowsAndStopsWithTheActivity()
    {
        NmgChartboost chartboost = new NmgChartboost();
        chartboost.Initialise(host, "app", "signature");
        // Caching reports new for the location, and the show that follows reports finished with
        // code 6.
        chartboost.CacheInterstitial("home");
        assertEquals(List.of("new home"), idle());
        chartboost.ShowInterstitial("home");
        assertEquals(List.of("finished home 6"), idle());
        chartboost.ShowInterstitial("home");
        assertEquals("a shown interstitial must be cached again", List.of("finished home 2"), idle());

        // The activity's destroy ends the Chartboost session: later calls reach nothing.
        controller.pause().stop().destroy();
        // After destroy even a cache request yields no callback at all, not a failure code.
        chartboost.CacheInterstitial("home");
        assertEquals(List.of(), idle());
        chartboost.Deinitialise();
    }

    @Test
    public void flurryFetchesDisplaysAndReportsErrors()
    {
        NmgFlurryAds flurry = new NmgFlurryAds();
        flurry.Initialise(host);
        flurry.FetchAd("space");
        assertEquals(List.of("initialised", "new space"), idle());
        // IsAdReady turns true once a fetch has reported new, and false again once that ad has
        // been displayed.
        assertTrue(flurry.IsAdReady("space"));

        flurry.DisplayAd("space");
        assertEquals(List.of("finished space 6"), idle());
        assertFalse(flurry.IsAdReady("space"));

        // An empty ad space fails the fetch; the recorded text holds two spaces because the name
        // is empty.
        flurry.FetchAd("");
        assertEquals(List.of("finished  2"), idle());
        flurry.DisplayAd("");
        assertEquals("the failed fetch left nothing to display", List.of(), idle());
        flurry.Deinitialise();
    }

    @Test
    public void tapjoyRequestsShowsAndPassesOnEarnedCurrency() throws Throwable
    {
        NmgTapjoy tapjoy = new NmgTapjoy();
        tapjoy.Initialise(host, "sdk-key");
        assertEquals(List.of("initialised"), idle());

        tapjoy.RequestContent("level_up");
        assertEquals(List.of("new level_up"), idle());
        tapjoy.ShowContent("level_up");
        assertEquals(List.of("finished level_up 6"), idle());
        // Currency earned through the Tapjoy class reaches native through the wrapper without any
        // call on the wrapper itself.
        Tapjoy.earnCurrency("gems", 25);
        assertEquals(List.of("earned 25 gems"), idle());

        // An empty placement name fails the request with code 2, and ShowContent then reports
        // nothing.
        tapjoy.RequestContent("");
        assertEquals(List.of("finished  2"), idle());
        tapjoy.ShowContent("");
        assertEquals(List.of(), idle());
        tapjoy.Deinitialise();

        // From the engine's thread, calls right after Initialise run behind its re-posted setup.
        AnalyticsTest.onEngineThread(() -> { tapjoy.Initialise(host, "sdk-key"); tapjoy.SetUserID("p1"); tapjoy.RequestContent("level_up"); tapjoy.ShowContent("level_up"); });
        // Of the four engine-thread calls, only Initialise and RequestContent leave a callback by
        // this idle; ShowContent's finished does not appear.
        assertEquals(List.of("initialised", "new level_up"), idle());
        AnalyticsTest.onEngineThread(() -> tapjoy.RequestContent("level_up"));
        tapjoy.Deinitialise();
        assertEquals("a request still queued at Deinitialise is dropped", List.of(), idle());
    }

    @Test
    public void offerWallReportsTheClosedOfferOrShowsTheFailure()
    {
        NmgOfferWallTapJoy offerWall = new NmgOfferWallTapJoy();
        // With a secret, Initialise reports initialised, and ShowOffers(7) later reports that same
        // id as closed.
        offerWall.Initialise(host, "app", "secret");
        assertEquals(List.of("initialised"), idle());
        offerWall.ShowOffers(7);
        assertEquals(List.of("closed 7"), idle());
        offerWall.Deinitialise(host);

        // With an empty secret, neither Initialise nor ShowOffers reaches native; the wrapper
        // shows an error popup instead.
        offerWall.Initialise(host, "app", "");
        offerWall.ShowOffers(8);
        assertEquals("no connect, no offers", List.of(), idle());
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        assertEquals("Tapjoy is not connected", shadowOf(popup).getMessage().toString());
        offerWall.Deinitialise(host);
    }

    @Test
    public void playhavenShowsAFullScreenPlacementAndReadsItsResult() throws Throwable
    {
        NmgPlayhaven playhaven = new NmgPlayhaven();
        playhaven.Initialise(host, "token", "secret");
        playhaven.ContentRequest("launch");
        assertEquals(List.of("initialised", "new launch"), idle());

        playhaven.ShowInterstitial("launch");
        // Without the sw600dp qualifier the placement starts a FullScreen activity for a result,
        // which is read off the host's shadow here.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The started intent is replayed into a real FullScreen so that its layout and buttons
        // exist.
        FullScreen fullScreen = Robolectric.buildActivity(FullScreen.class, started.intent).setup().get();
        // Walks to the placement's layout under content; its second child is the button whose
        // click finishes the activity.
        ViewGroup view = (ViewGroup) ((ViewGroup) fullScreen.findViewById(android.R.id.content)).getChildAt(0);
        ((Button) view.getChildAt(1)).performClick();
        assertTrue(fullScreen.isFinishing());
        // Its data holds no rewards.
        shadowOf(host).receiveResult(started.intent, shadowOf(fullScreen).getResultCode(), shadowOf(fullScreen).getResultIntent());
        // The callback arrives only after receiveResult passes FullScreen's result code and intent
        // to the host's onActivityResult.
        assertEquals(List.of("finished launch 6"), idle());

        playhaven.ContentRequest("");
        assertEquals(List.of("finished  2"), idle());
        playhaven.Deinitialise();

        // From the engine's thread: a request right after Initialise is served once it has run,
        // and a show after Deinitialise is only logged.
        AnalyticsTest.onEngineThread(() -> { playhaven.Initialise(host, "token", "secret"); playhaven.ContentRequest("shop"); });
        assertEquals(List.of("initialised", "new shop"), idle());
        playhaven.Deinitialise();
        // onEngineThread rethrows anything the late show throws, so the test also fails if it
        // throws.
        AnalyticsTest.onEngineThread(() -> playhaven.ShowInterstitial("shop"));
        assertEquals(List.of(), idle());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void playhavenDismissesItsWindowedPlacementWhenTheActivityPauses()
    {
        // The sw600dp qualifier gives a tablet-width screen, where the placement shows in a Dialog
        // over the host rather than as a FullScreen activity.
        NmgPlayhaven playhaven = new NmgPlayhaven();
        playhaven.Initialise(host, "token", "secret");
        playhaven.ContentRequest("launch");
        idle();
        playhaven.ShowInterstitial("launch");
        Dialog window = ShadowDialog.getLatestDialog();
        assertTrue(window.isShowing());

        // Pausing the host dismisses the dialog at once, with no idle needed.
        controller.pause();
        assertFalse(window.isShowing());
        playhaven.Deinitialise();
    }

    @Test
    public void zadeFetchesAndDisplaysARichAdAndFailsWithoutOne()
    {
        NmgZade zade = new NmgZade();
        zade.Initialise(host);
        zade.SetServerParameters("app-key", "zid", "secret", null, null, 3);
        zade.FetchAd("reward", "slot");
        assertEquals(List.of("initialised", "new reward"), idle());

        zade.DisplayAd("reward", "slot");
        // This idle discards whatever DisplayAd recorded; finished comes only once the ad activity
        // closes.
        idle();
        // DisplayAd starts an MRAIDActivity; building it from the consumed intent shows the rich
        // ad in a WebView.
        ActivityController<MRAIDActivity> ad = Robolectric.buildActivity(MRAIDActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        assertTrue(((ViewGroup) ad.get().findViewById(android.R.id.content)).getChildAt(0) instanceof WebView);
        // Closing the ad activity is what reports finished with code 6.
        ad.pause().stop().destroy();
        assertEquals(List.of("finished reward 6"), idle());

        zade.FetchAd("reward", "");
        assertEquals(List.of("finished reward 2"), idle());

        // The ad server refuses a token without keys: nothing is left to display.
        zade.SetServerParameters("", "zid", "", null, null, 3);
        zade.FetchAd("reward", "slot");
        assertEquals(List.of("finished reward 2"), idle());
        zade.DisplayAd("reward", "slot");
        assertEquals(List.of(), idle());
        // The earlier MRAIDActivity start was already consumed, so null here proves this DisplayAd
        // started nothing.
        assertNull(shadowOf(host).getNextStartedActivity());
        zade.Deinitialise();
    }
}
