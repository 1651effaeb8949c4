/*
 * Robolectric tests of the marketplace layer. Three shadows replace its native callbacks, and each
 * one appends a line of text to the shared calls list, so every test drives the Java side and then
 * compares that list with the lines it expects. Each test starts with an empty list, launches the
 * start-up activity when it needs one, and runs the main looper with idle() before it asserts,
 * because work posted there is only delivered then. The tests cover the provider set by launch and
 * new intents, the store page intent, licence checks, the stored install referrer, and the
 * advertising id, which needs the Play services package that installPlayServices adds.
 */
package org.nordemex.NmgSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAppStartUp.NmgAppStartUpNativeActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MarketplaceTest.ShadowMarketplace.class, MarketplaceTest.ShadowApkExpansion.class, MarketplaceTest.ShadowPlayServices.class})
public class MarketplaceTest
{
    // Static so the shadow classes, which Robolectric creates itself, can reach it. Synchronized
    // so that additions from any thread are serialised.
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implements(NmgMarketplace.class)
    public static class ShadowMarketplace
    {
        /**
         * Runs in place of the real static method and only records the provider value it was
         * given.
         */
        @Implementation
        protected static void SetCurrentProvider(int provider) { calls.add("SetCurrentProvider " + provider); }
    }

    @Implements(NmgMarketplaceGooglePlayApkExpansion.class)
    public static class ShadowApkExpansion
    {
        @Implementation
        protected void AuthenticateCallback(int status, String licenseData) { calls.add("AuthenticateCallback " + status + " " + licenseData); }
    }

    @Implements(NmgMarketplaceGooglePlayServices.class)
    public static class ShadowPlayServices
    {
        @Implementation
        protected void AdvertisingIdCallback(String id, boolean limitAdTracking) { calls.add("AdvertisingIdCallback " + id + " " + limitAdTracking); }
    }

    private ActivityController<NmgAppStartUpNativeActivity> controller;

    @Before
    public void setUp()
    {
        // The list is static and outlives each test, so it is emptied before each one.
        calls.clear();
    }

    @After
    public void tearDown()
    {
        // JUnit makes a new instance for each test, so this stays null in any test that never
        // calls launch, such as the install referrer test.
        if (controller != null)
        {
            // Drives the activity down through its lifecycle so its teardown code runs before the
            // next test.
            controller.pause().stop().destroy();
        }
    }

    private Activity launch(Intent intent)
    {
        // setup() takes the activity through create, start, resume and visible, so its startup
        // code has already seen the launch intent when this returns.
        controller = Robolectric.buildActivity(NmgAppStartUpNativeActivity.class, intent).setup();
        return controller.get();
    }

    private static void idle()
    {
        // The paused main looper runs queued messages only when told to, so callbacks posted by
        // the code under test arrive here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Package-private and static so PushTest can reuse it. Code that checks whether Play services
    // is present will find an enabled package under that name.
    static void installPlayServices()
    {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        playServices.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    @Test
    public void launchExtraSetsTheProviderAndGooglePlayOpensTheStorePage()
    {
        // The launch intent carries a provider extra, which gives the first expected
        // SetCurrentProvider entry.
        Activity activity = launch(new Intent(Intent.ACTION_MAIN).putExtra("NmgMarketplace", NmgMarketplace.MarketProvider.MARKET_GOOGLE_PLAY));
        NmgMarketplace marketplace = new NmgMarketplace();
        marketplace.Initialise(activity);
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("NmgMarketplace", NmgMarketplace.MarketProvider.MARKET_INTERNAL));
        // A new intent with no extra adds nothing, so three intents give only the two entries
        // expected below, in the order they were received.
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals(List.of("SetCurrentProvider 2", "SetCurrentProvider 1"), calls);

        assertTrue(marketplace.LaunchProviderUi(NmgMarketplace.MarketProvider.MARKET_GOOGLE_PLAY));
        // getNextStartedActivity returns the intent that LaunchProviderUi started, so its action
        // and data can be checked.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.nordemex.dawnoftitans"), store.getData());
        assertFalse(marketplace.LaunchProviderUi(NmgMarketplace.MarketProvider.MARKET_INTERNAL));
        marketplace.Deinitialise();
    }

    @Test
    public void authenticateEndsInARefusedLicence()
    {
        Activity activity = launch(new Intent(Intent.ACTION_MAIN));
        NmgMarketplaceGooglePlayApkExpansion expansion = new NmgMarketplaceGooglePlayApkExpansion();
        // With the permission denied, Authenticate returns false at once and records no callback.
        shadowOf((Application) activity.getApplicationContext()).denyPermissions("com.android.vending.CHECK_LICENSE");
        assertFalse("no CHECK_LICENSE permission", expansion.Authenticate(activity));

        shadowOf((Application) activity.getApplicationContext()).grantPermissions("com.android.vending.CHECK_LICENSE");
        assertTrue(expansion.Authenticate(activity));
        // A second call while the first check is still pending is refused, so the three calls
        // together give exactly one callback.
        assertFalse("one check at a time", expansion.Authenticate(activity));
        idle();
        // The status and licence data are compared as exact text, including the spacing of the
        // JSON.
        assertEquals(List.of("AuthenticateCallback 4 { \"authStatus\":4, \"licenseCode\":561 }"), calls);
    }

    @Test
    public void installReferrerIsStoredAndReturnedByGetCampaignData() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The data URI's query and the referrer extra both go to the receiver, which is named
        // explicitly so the broadcast reaches it.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setData(Uri.parse("market://details?id=com.nordemex.dawnoftitans&utm_campaign=spring&gclid=g1"))
                .putExtra("referrer", "utm_source=news")
                .setClass(app, NmgMarketplaceGooglePlayCampaignReceiver.class));
        idle();
        // GetCampaignData returns a JSON string with the stored fields under the gpcm key. The
        // asserts show both the referrer extra and the URI's query parameters are kept.
        JSONObject campaign = new JSONObject(NmgMarketplaceGooglePlayServices.GetCampaignData(app)).getJSONObject("gpcm");
        assertEquals("utm_source=news", campaign.getString("referrer"));
        assertEquals("spring", campaign.getString("utm_campaign"));
        assertEquals("g1", campaign.getString("gclid"));

        // The job service stores the string extras of its work.
        NmgMarketplaceGooglePlayCampaignReceiverService service = Robolectric.buildService(NmgMarketplaceGooglePlayCampaignReceiverService.class).create().get();
        // count is an int extra, and the test expects only string extras to be stored, so count is
        // absent below.
        service.onHandleWork(new Intent().putExtra("utm_medium", "email").putExtra("count", 3));
        campaign = new JSONObject(NmgMarketplaceGooglePlayServices.GetCampaignData(app)).getJSONObject("gpcm");
        assertEquals("email", campaign.getString("utm_medium"));
        assertFalse(campaign.has("count"));
    }

    @Test
    public void advertisingIdReachesNativeOnlyWithPlayServices()
    {
        // Makes AsyncTask background work run synchronously on the calling thread, so idle() then
        // only has to deliver the posted result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = launch(new Intent(Intent.ACTION_MAIN));
        new NmgMarketplaceGooglePlayServices().Initialise(activity);
        idle();
        assertEquals("no Play services, no id", List.of(), calls);

        installPlayServices();
        // Two separate instances are initialised one after the other, and each one should report
        // the id once, which gives two calls.
        new NmgMarketplaceGooglePlayServices().Initialise(activity);
        idle();
        new NmgMarketplaceGooglePlayServices().Initialise(activity);
        idle();
        assertEquals(2, calls.size());
        // The id must be 36 characters of hex digits and hyphens, followed by limitAdTracking as
        // false.
        assertTrue(calls.get(0).matches("AdvertisingIdCallback [0-9a-f-]{36} false"));
        assertEquals("the device keeps one id", calls.get(0), calls.get(1));
    }
}
