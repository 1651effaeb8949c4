/*
 * Tests NmgIAP against an InAppBillingService that is bound in-process as the Play Store billing
 * service. ShadowIAP replaces the engine's side: it records callbacks in calls and answers the
 * purchase check and consumability from static values that setUp resets. Initialise binds the
 * service and reports the connection. SetProductListDictionary loads product details
 * asynchronously. PurchaseItem opens the store's purchase screen through an IntentSender, and the
 * test feeds that screen's result back through onActivityResult. Each asynchronous operation is
 * framed by "busy" and "idle" callbacks.
 */
package org.nordemex.NmgIAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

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
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NmgIAPTest.ShadowIAP.class)
public class NmgIAPTest
{
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    /** The engine's side: records the callbacks and answers the purchase check and consumability. */
    @Implements(NmgIAP.class)
    public static class ShadowIAP
    {
        /**
         * The answer VerifyPurchase gives for every purchase. It is false after setUp, so
         * purchases are refused until a test sets it.
         */
        static boolean verifies;
        /**
         * The SKUs the engine treats as consumable.
         */
        static final Set<String> consumable = new HashSet<>();

        @Implementation
        protected static void OnServiceConnected(int index, boolean success, boolean supported) { calls.add("connected " + index + " " + success + " " + supported); }

        @Implementation
        protected static void OnBuyFeatureCanceled(String sku) { calls.add("canceled " + sku); }

        @Implementation
        protected static void OnBuyFeatureFailed(String sku, int code) { calls.add("failed " + sku + " " + code); }

        @Implementation
        protected static void OnBuyFeatureReceiptValidated(String sku, String transactionId, String receipt) { calls.add("granted " + sku); }

        @Implementation
        protected static boolean VerifyPurchase(String key, String data, String signature) { return verifies; }

        @Implementation
        protected static boolean IsProductConsumable(String sku) { return consumable.contains(sku); }

        @Implementation
        protected static void OnStartAsyncOperation() { calls.add("busy"); }

        @Implementation
        protected static void OnFinishAsyncOperation() { calls.add("idle"); }
    }

    /**
     * Must equal the request code NmgIAP uses for the purchase screen; the purchase test asserts
     * it against the last IntentSender request.
     */
    private static final int REQUEST_CODE_PURCHASE = 97179;
    private ActivityController<NmgAppStartUpNativeActivity> controller;
    private Activity activity;
    private InAppBillingService store;
    private final NmgIAP iap = new NmgIAP();

    @Before
    public void setUp() throws Exception
    {
        calls.clear();
        ShadowIAP.verifies = false;
        ShadowIAP.consumable.clear();
        // Both counters are static, and the second is set by reflection; counts left by an earlier
        // test would otherwise carry over.
        NmgIAP.s_numTransactions = 0;
        ReflectionHelpers.setStaticField(NmgGoogleObserver.class, "s_numConcurrentAsyncRequests", 0);
        controller = Robolectric.buildActivity(NmgAppStartUpNativeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        store = new InAppBillingService(activity.getApplicationContext());
        // Prices are given in millionths of the currency unit, so 1990000 EUR reads back as €1.99.
        store.addProduct("inapp", "gems", "Gems", 1990000, "EUR");
        store.addProduct("inapp", "castle", "Castle", 9990000, "EUR");
        store.addProduct("subs", "vip", "VIP", 4990000, "USD");
    }

    @After
    public void tearDown()
    {
        iap.Deinitialise();
        controller.pause().stop().destroy();
    }

    /** The Play Store is installed with its billing service, then the engine initialises IAP. */
    private void connectToTheStore() throws Exception
    {
        ComponentName billing = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        Application application = RuntimeEnvironment.getApplication();
        // Registers the billing component for the bind action and hands bindService the store
        // object. This must happen before Initialise, or the bind finds no service.
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(billing);
        shadowOf(application.getPackageManager()).addIntentFilterForService(billing, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(application).setComponentNameAndServiceForBindService(billing, store);
        iap.Initialise(activity);
        // The service connection is delivered on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException
    {
        // Tries up to 500 times at 10 ms; the final assert fails the test if the condition never
        // held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    /** The product that the purchase screen opened last names. */
    private String purchaseScreenProduct()
    {
        // The purchase screen is started through an IntentSender, whose PendingIntent keeps the
        // intent naming the SKU.
        PendingIntent screen = ((RoboIntentSender) shadowOf(activity).getLastIntentSenderRequest().intentSender).getPendingIntent();
        return shadowOf(screen).getSavedIntent().getStringExtra("sku");
    }

    @Test
    public void withoutThePlayStoreNothingConnectsAndPurchasesFail()
    {
        iap.Initialise(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Without the store, Initialise still frames an operation with busy and idle, but never
        // reports a connection.
        assertEquals(List.of("busy", "idle"), calls);
        assertEquals(NmgIAP.PURCHASE_ITEM_FAILED, iap.PurchaseItem("gems", ""));
        // A purchase that fails at once leaves no transaction counted.
        assertEquals(0, iap.GetNumTransactionsInProgess());
    }

    @Test
    public void connectsThenLoadsTheProductListsPricesAndTitles() throws Exception
    {
        connectToTheStore();
        // The connection reports index 0, success and support.
        assertEquals(List.of("busy", "idle", "connected 0 true true"), calls);

        iap.SetProductListDictionary("{\"Products\":{\"Consumable\":[\"gems\"],\"Non-Consumable\":[\"castle\",\"unknown\"],\"Subscription\":[\"vip\"]}}");
        // Details arrive asynchronously, so the test waits for the non-consumable and the
        // subscription before it reads any of them.
        await(() -> iap.GetLocalisedTitleString("vip") != null && iap.GetLocalisedTitleString("castle") != null);
        assertEquals("Gems", iap.GetLocalisedTitleString("gems"));
        assertEquals("€1.99", iap.GetLocalisedPriceString("gems"));
        assertEquals("€1.99", iap.GetLocalisedPriceStringWithSymbol("gems"));
        // The no-symbols form gives the plain number 1.99.
        assertEquals(1.99f, iap.GetLocalisedPriceNoSymbols("gems"), 0);
        assertEquals("EUR", iap.GetLocalisedPriceStringISOCurrencyCode("gems"));
        assertEquals("$4.99", iap.GetLocalisedPriceString("vip"));
        assertNull("the store does not know it", iap.GetLocalisedTitleString("unknown"));
        // A listed SKU that the store lacks has a null title and a price of 0.
        assertEquals(0, iap.GetLocalisedPriceNoSymbols("unknown"), 0);
    }

    @Test
    public void aPurchaseEndsUnpaidAndAResultThatFailsTheCheckIsNotGranted() throws Exception
    {
        connectToTheStore();
        calls.clear();
        assertEquals(NmgIAP.PURCHASE_ITEM_REQUESTED, iap.PurchaseItem("gems", "payload"));
        // The purchase counts as in progress until its result arrives.
        assertEquals(1, iap.GetNumTransactionsInProgess());
        assertEquals(REQUEST_CODE_PURCHASE, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertEquals("gems", purchaseScreenProduct());

        // The store's purchase screen takes no payment: it answers "user canceled".
        shadowOf(activity).callOnActivityResult(REQUEST_CODE_PURCHASE, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        // RESPONSE_CODE 1 on a cancelled result is reported as a cancel, and the counter returns
        // to 0.
        assertEquals(List.of("busy", "canceled gems", "idle"), calls);
        assertEquals(0, iap.GetNumTransactionsInProgess());
        assertFalse(iap.GetIsItemPurchased("gems"));

        calls.clear();
        iap.PurchaseItem("castle", "");
        assertEquals("each buy has its own screen", "castle", purchaseScreenProduct());
        Intent unsigned = new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"castle\",\"purchaseToken\":\"t\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "");
        shadowOf(activity).callOnActivityResult(REQUEST_CODE_PURCHASE, Activity.RESULT_OK, unsigned);
        // Purchase data with an empty signature fails the check, so it is neither granted nor
        // reported as failed.
        assertEquals(List.of("busy", "idle"), calls);
        assertFalse(iap.GetIsItemPurchased("castle"));

        calls.clear();
        iap.PurchaseItem("castle", "");
        shadowOf(activity).callOnActivityResult(REQUEST_CODE_PURCHASE, Activity.RESULT_OK, null);
        // An OK result with no data is reported as a failure with code -1.
        assertEquals(List.of("busy", "failed castle -1", "idle"), calls);
        // A SKU the store doesn't list fails at once.
        assertEquals(NmgIAP.PURCHASE_ITEM_FAILED, iap.PurchaseItem("unknown", ""));
    }

    @Test
    public void restoreGrantsOnlyVerifiedPurchasesAndConsumesTheConsumables() throws Exception
    {
        store.addOwnedPurchase("gems");
        store.addOwnedPurchase("castle");
        connectToTheStore();
        assertEquals(NmgIAP.PURCHASE_ITEM_ALREADY_OWNED, iap.PurchaseItem("castle", ""));

        calls.clear();
        iap.RestorePurchases();
        // With the check failing, a restore makes no callback at all, not even busy and idle.
        assertEquals("the purchase check refuses unsigned purchases", List.of(), calls);
        assertFalse(iap.GetIsItemPurchased("castle"));

        ShadowIAP.verifies = true;
        ShadowIAP.consumable.add("gems");
        iap.RestorePurchases();
        // Only the first two calls are compared, because consuming gems adds more calls later.
        assertEquals(List.of("granted gems", "granted castle"), new ArrayList<>(calls).subList(0, 2));
        assertTrue(iap.GetIsItemPurchased("castle"));
        // Consuming gems at the store happens asynchronously, so the test waits until gems is no
        // longer owned.
        await(() -> !iap.GetIsItemPurchased("gems"));
        // Once consumed, gems can be bought again, while the non-consumable castle stays owned.
        assertEquals("consumed at the store", NmgIAP.PURCHASE_ITEM_REQUESTED, iap.PurchaseItem("gems", ""));
        assertEquals(NmgIAP.PURCHASE_ITEM_ALREADY_OWNED, iap.PurchaseItem("castle", ""));
    }
}
