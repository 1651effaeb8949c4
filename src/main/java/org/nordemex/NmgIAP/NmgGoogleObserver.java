/*
 * Connects the app's purchase layer to the Google Play in-app billing service over its AIDL
 * interface, and keeps a local inventory of product details and verified purchases. The
 * constructor binds the service. onServiceConnected then records whether one-time products and
 * subscriptions are supported, reports this to NmgIAP and starts background detail queries.
 * SetProductListDictionary, RestorePurchases and purchase results all feed SKUs into m_productList
 * and purchases into m_purchaseInventory; consumable purchases are then consumed on a worker
 * thread, which removes them from the inventory. A static count of outstanding asynchronous
 * requests tells NmgIAP when work starts and when all of it has finished. The price and title
 * getters read only what the background queries have cached.
 */
package org.nordemex.NmgIAP;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.nordemex.NmgIAP.Common.Inventory;
import org.nordemex.NmgIAP.Common.Purchase;
import org.nordemex.NmgIAP.Common.SkuDetails;
import org.nordemex.NmgIAP.Google.IabHelper;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgMarketplaceGooglePlay;

/**
 * Implements NmgIAP.NmgPurchaseObserver: NmgIAP calls in through the interface methods, and this
 * class answers through NmgIAP's static callbacks rather than return values wherever the work is
 * asynchronous.
 */
public class NmgGoogleObserver implements NmgIAP.NmgPurchaseObserver
{
    /**
     * Billing API version passed to every service call, including the support checks, detail
     * queries, buy intents, purchase listing and consumption.
     */
    private static final int BILLING_SERVICE_VERSION = 3;
    private static final String TAG = "NmgGoogleObserver";
    /**
     * Request code passed to startIntentSenderForResult; onActivityResult handles only results
     * carrying this value and returns false for all others.
     */
    private static final int REQUEST_CODE_PURCHASE = 97179;

    private Activity m_hostActivity;
    /**
     * Null until onServiceConnected, and null again after disconnection or Dispose.
     * RequestPurchase, RestorePurchases and ConsumeItem test it and give up when it is null.
     */
    private IInAppBillingService m_billingService;
    private ServiceConnection m_billingServiceConnection;

    /**
     * Every SKU known to this observer, whether from the product JSON, restored purchases or
     * completed purchases. Writes to it are made inside its own monitor.
     */
    private final HashSet<String> m_productList;
    /**
     * Cached SkuDetails and Purchase objects, shared with the query and consume threads, so reads
     * and writes are wrapped in synchronized(m_purchaseInventory).
     */
    private final Inventory m_purchaseInventory;
    /**
     * Both support flags are set only in onServiceConnected. They decide which item types
     * SetProductListDictionary registers and which types RestorePurchases lists.
     */
    private boolean m_billingServiceSupportsConsumables;
    private boolean m_billingServiceSupportsSubscriptions;
    /**
     * Static, so the count is shared by every instance; it is changed only through
     * UpdateNumConcurrentAsyncRequests.
     */
    private static int s_numConcurrentAsyncRequests;
    /**
     * SKU of the purchase flow now on screen, used in the cancel and failure callbacks. It is
     * reset to empty once onActivityResult has finished with it.
     */
    private String m_currentPendingPurchaseSku;

    public NmgGoogleObserver(Activity hostActivity)
    {
        m_productList = new HashSet<>();
        m_purchaseInventory = new Inventory();
        m_hostActivity = hostActivity;
        m_billingService = null;
        m_billingServiceSupportsConsumables = false;
        m_billingServiceSupportsSubscriptions = false;
        m_currentPendingPurchaseSku = "";

        // These callbacks run when the bind started at the end of this constructor completes, or
        // when the service process goes away.
        m_billingServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                NmgDebug.d(TAG, "Billing service disconnected.");
                // Dropping the reference makes later purchase, restore and consume calls return
                // early until the service connects again.
                m_billingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                NmgDebug.d(TAG, "Billing service connected.");

                m_billingService = IInAppBillingService.Stub.asInterface(service);
                // The flags are reset on every connection, so a reconnect reflects the current
                // device state rather than an earlier one.
                m_billingServiceSupportsConsumables = false;
                m_billingServiceSupportsSubscriptions = false;

                String packageName = m_hostActivity.getPackageName();
                // Starts as a nonzero value, so if the first isBillingSupported call throws,
                // NmgIAP.OnServiceConnected still receives something other than 0.
                int response = 6;

                try
                {
                    // check for in-app billing.
                    NmgDebug.d(TAG, "Checking for in-app billing " + BILLING_SERVICE_VERSION + " support.");
                    response = m_billingService.isBillingSupported(BILLING_SERVICE_VERSION, packageName, "inapp");
                    // A response of 0 means the item type is supported. Subscriptions are checked
                    // only when one-time products are supported, so a failed first check leaves
                    // both flags false.
                    if (response == 0)
                    {
                        m_billingServiceSupportsConsumables = true;
                        NmgDebug.d(TAG, "In-app billing version " + BILLING_SERVICE_VERSION + " supported.");

                        // check for subscription support.
                        response = m_billingService.isBillingSupported(BILLING_SERVICE_VERSION, packageName, "subs");
                        if (response == 0)
                            m_billingServiceSupportsSubscriptions = true;

                        // at this point we know that the in-app billing service is available.
                        NmgDebug.i(TAG, "Setup successful.");
                        NmgDebug.d(TAG, "Supports consumables: " + m_billingServiceSupportsConsumables);
                        NmgDebug.d(TAG, "Supports subscriptions: " + m_billingServiceSupportsSubscriptions);
                    }

                    //query the products.
                    if (m_billingServiceSupportsConsumables)
                        QuerySkuDetails(m_productList, "inapp");

                    if (m_billingServiceSupportsSubscriptions)
                        QuerySkuDetails(m_productList, "subs");
                }
                catch (RemoteException e)
                {
                    NmgDebug.e(TAG, "Failed querying IAB capabilities.", e);
                }
                finally
                {
                    // Balances the increment made just before bindService, and does so in finally
                    // so the count comes down even if a remote call throws. OnServiceConnected
                    // receives the last isBillingSupported response, which is the subscriptions
                    // check whenever one-time products are supported.
                    UpdateNumConcurrentAsyncRequests(-1, "onServiceConnected finished.");
                    NmgIAP.OnServiceConnected(response, m_billingServiceSupportsConsumables, m_billingServiceSupportsSubscriptions);
                }
            }
        };

        try
        {
            // Counted before binding because the connection callback arrives later and lowers the
            // count itself; the catch below undoes the increment on every failure path here.
            UpdateNumConcurrentAsyncRequests(1, "bindService started.");
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");

            PackageManager packageManager = m_hostActivity.getPackageManager();
            List<ResolveInfo> services = packageManager.queryIntentServices(serviceIntent, 0);
            // An empty query result means there is no Play Store billing service to bind to. It is
            // turned into an exception so it is handled exactly like a failed bind.
            if (services.isEmpty())
                throw new IllegalStateException("Billing service unavailable on device.");

            m_hostActivity.bindService(serviceIntent, m_billingServiceConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception e)
        {
            NmgDebug.e(TAG, "Failed to bind Billing service.", e);
            UpdateNumConcurrentAsyncRequests(-1, "bindService failed.");
        }
    }

    /**
     * Fetches SkuDetails for one item type on a new thread and stores them in the inventory. The
     * given collection is iterated on that thread. SKUs that already have details are skipped, and
     * the rest are sent in batches of up to 20: for example, 45 uncached SKUs go as 20, 20 and 5.
     * A batch with a nonzero response code is logged and skipped. Errors are only logged; nothing
     * is reported to NmgIAP and the async count is not touched.
     */
    private void QuerySkuDetails(final Collection<String> productList, final String itemType)
    {
        try
        {
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        String packageName = m_hostActivity.getPackageName();
                        Iterator<String> iterator = productList.iterator();

                        //get details in batches of 20
                        do
                        {
                            ArrayList<String> moreSkus = new ArrayList<>(20);
                            while (iterator.hasNext() && moreSkus.size() < 20)
                            {
                                String nextSku = iterator.next();
                                boolean hasDetails;
                                synchronized (m_purchaseInventory)
                                {
                                    hasDetails = m_purchaseInventory.hasDetails(nextSku);
                                }
                                if (!hasDetails)
                                    moreSkus.add(nextSku);
                            }

                            // An empty batch means the iterator ran out while every remaining SKU
                            // already had details, so there is nothing left to request.
                            if (moreSkus.size() == 0)
                                return;

                            Bundle querySkus = new Bundle();
                            querySkus.putStringArrayList("ITEM_ID_LIST", moreSkus);
                            Bundle skuDetails = m_billingService.getSkuDetails(BILLING_SERVICE_VERSION,
                                                                               packageName,
                                                                               itemType,
                                                                               querySkus);
                            int response = skuDetails.getInt("RESPONSE_CODE");
                            if (response != 0)
                            {
                                NmgDebug.e(TAG, "getSkuDetails returned invalid response code: "
                                                + IabHelper.getResponseDesc(response));
                                // In a do-while, continue jumps to the while condition, so the
                                // remaining SKUs are still queried in later batches.
                                continue;
                            }

                            if (skuDetails.containsKey("DETAILS_LIST"))
                            {
                                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                                if (responseList != null)
                                {
                                    for (String thisResponse : responseList)
                                    {
                                        // Each entry is one JSON string from the service, parsed
                                        // into SkuDetails tagged with the item type that was
                                        // queried.
                                        SkuDetails details = new SkuDetails(itemType, thisResponse);
                                        NmgDebug.d(TAG, "Got SKU details (" + itemType + "): " + details);
                                        synchronized (m_purchaseInventory)
                                        {
                                            m_purchaseInventory.addSkuDetails(details);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                NmgDebug.e(TAG, "getSkuDetails returned invalid/empty details: "
                                                + IabHelper.getResponseDesc(response));
                            }
                        }
                        while (iterator.hasNext());
                    }
                    catch (Exception e)
                    {
                        NmgDebug.e(TAG, "Failed querying SKU details.", e);
                    }
                }
            });

            thread.start();
        }
        catch (Exception e)
        {
            NmgDebug.e(TAG, "Failed spawning SKU query thread.", e);
        }
    }

    /**
     * Activity lifecycle methods.
     */
    @Override
    public void Dispose()
    {
        // Unbinding stops callbacks to this connection. Clearing m_billingService makes
        // RequestPurchase, RestorePurchases and ConsumeItem return early afterwards.
        if (m_billingServiceConnection != null)
            m_hostActivity.unbindService(m_billingServiceConnection);
        m_billingService = null;
    }

    /**
     * Purchase results arrive through onActivityResult, so resuming the activity needs no work
     * here.
     */
    @Override
    public void onActivityResume()
    {
        //do nothing.
    }

    /**
     * Common methods.
     */

    @Override
    public void SetProductListDictionary(String json)
    {
        // Reads the Products object, whose Consumable, Non-Consumable and Subscription arrays hold
        // SKU strings. Each SKU is registered in m_productList, and detail queries start for those
        // without cached details. Only types the connected service supports are read, so this must
        // run after onServiceConnected has set the flags, or the SKUs are not registered at all. A
        // missing key or malformed JSON throws JSONException, which is logged and stops
        // processing; SKUs added before it stay registered.
        try
        {
            // Both one-time product groups are queried as inapp; the subscription group is queried
            // as subs.
            String[] kValid_ConsumableTypes = {"Consumable", "Non-Consumable"};
            String[] kValid_SubscriptionTypes = {"Subscription"};
            JSONObject products = new JSONObject(json)
                    .getJSONObject("Products");

            if (m_billingServiceSupportsConsumables)
            {
                ArrayList<String> skuList = new ArrayList<>();
                for (String type : kValid_ConsumableTypes)
                {
                    JSONArray innerArray = products.getJSONArray(type);
                    for (int i = 0; i < innerArray.length(); ++i)
                    {
                        String sku = innerArray.getString(i);
                        NmgDebug.v(TAG, "Product: " + sku);
                        synchronized (m_productList)
                        {
                            m_productList.add(sku);
                        }
                        boolean hasDetails;
                        synchronized (m_purchaseInventory)
                        {
                            hasDetails = m_purchaseInventory.hasDetails(sku);
                        }
                        // Only SKUs lacking details are passed to the query, and QuerySkuDetails
                        // checks the cache again on its own thread.
                        if (!hasDetails)
                            skuList.add(sku);
                    }
                }
                if (skuList.size() > 0)
                    QuerySkuDetails(skuList, "inapp");
            }

            if (m_billingServiceSupportsSubscriptions)
            {
                ArrayList<String> skuList = new ArrayList<>();
                for (String type : kValid_SubscriptionTypes)
                {
                    JSONArray innerArray = products.getJSONArray(type);
                    for (int i = 0; i < innerArray.length(); ++i)
                    {
                        String sku = innerArray.getString(i);
                        NmgDebug.v(TAG, "Subscription: " + sku);
                        synchronized (m_productList)
                        {
                            m_productList.add(sku);
                        }
                        boolean hasDetails;
                        synchronized (m_purchaseInventory)
                        {
                            hasDetails = m_purchaseInventory.hasDetails(sku);
                        }
                        if (!hasDetails)
                            skuList.add(sku);
                    }
                    // Runs once per subscription group; with the single group above, this is one
                    // query for all subscription SKUs.
                    if (skuList.size() > 0)
                        QuerySkuDetails(skuList, "subs");
                }
            }
        }
        catch (JSONException e)
        {
            NmgDebug.e(TAG, "Failed to retrieve product ids", e);
        }
    }

    /**
     * Adds delta to the shared count and notifies NmgIAP on two transitions: going from 0 to above
     * 0 calls OnStartAsyncOperation, and landing on 0 calls OnFinishAsyncOperation. For example, a
     * purchase taking the count from 0 to 1 sends the start callback. A consume thread taking it
     * to 2 and back to 1 sends nothing, and the final step to 0 sends the finish callback. Each
     * increment needs exactly one matching decrement, or the finish callback never fires.
     */
    private static void UpdateNumConcurrentAsyncRequests(int delta, String reason)
    {
        int prevNumAsyncRequests = s_numConcurrentAsyncRequests;
        s_numConcurrentAsyncRequests += delta;
        int newNumAsyncRequests = s_numConcurrentAsyncRequests;

        if (prevNumAsyncRequests == 0 && newNumAsyncRequests > 0)
            NmgIAP.OnStartAsyncOperation();

        NmgDebug.v(TAG, "Async Requests: " + prevNumAsyncRequests + " to " + s_numConcurrentAsyncRequests + ". Reason: " + reason);

        if (s_numConcurrentAsyncRequests == 0)
            NmgIAP.OnFinishAsyncOperation();
    }

    /**
     * Asks the service for a buy intent for an inapp SKU and launches it; the result arrives later
     * in onActivityResult. Returns PURCHASE_ITEM_FAILED when not connected or on any exception,
     * PURCHASE_ITEM_ALREADY_OWNED when the service answers 7, and PURCHASE_ITEM_REQUESTED once the
     * flow is launched. On success the async count stays raised until onActivityResult lowers it;
     * every early return after the increment lowers it here.
     */
    @Override
    public int RequestPurchase(String product_id, String payload)
    {
        if (m_billingService == null)
            return NmgIAP.PURCHASE_ITEM_FAILED;

        NmgDebug.d(TAG, "Request purchase: " + product_id);
        NmgDebug.v(TAG, "[sku=" + product_id + ", developerPayload=" + payload + "]");

        String packageName = m_hostActivity.getPackageName();

        try
        {
            UpdateNumConcurrentAsyncRequests(1, "RequestPurchase started.");

            Bundle buyIntentBundle = m_billingService.getBuyIntent(BILLING_SERVICE_VERSION,
                                                                   packageName,
                                                                   product_id,
                                                                   "inapp",
                                                                   payload);

            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != 0)
            {
                // With code 7 no purchase screen opens and no activity result will follow, so the
                // count is lowered here and the caller is told the item is already owned.
                if (response == 7)
                {
                    NmgDebug.d(TAG, "Purchase canceled, already owned. Restore required.");
                    UpdateNumConcurrentAsyncRequests(-1, "Purchase canceled, already owned. Restore required.");
                    return NmgIAP.PURCHASE_ITEM_ALREADY_OWNED;
                }
                else
                    throw new IllegalStateException("IAB failed creating buy intent: "
                                                    + IabHelper.getResponseDesc(response));
            }

            PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before launching, so the cancel and failure callbacks in onActivityResult can
            // name the SKU.
            m_currentPendingPurchaseSku = product_id;

            m_hostActivity.startIntentSenderForResult(buyIntent.getIntentSender(),
                                                      REQUEST_CODE_PURCHASE,
                                                      new Intent(),
                                                      0,
                                                      0,
                                                      0);
        }
        catch (Exception e)
        {
            NmgDebug.e(TAG, "Request purchase failed with exception.", e);
            UpdateNumConcurrentAsyncRequests(-1, "RequestPurchase failed.");
            return NmgIAP.PURCHASE_ITEM_FAILED;
        }

        return NmgIAP.PURCHASE_ITEM_REQUESTED;
    }

    /**
     * Lists owned purchases for each supported item type, page by page through the continuation
     * token, making the remote calls on the calling thread. An item passes if its signature
     * verifies or its SKU starts with android.test.; it is then added to m_productList and the
     * inventory if absent. It is reported through OnBuyFeatureReceiptValidated even when it was
     * already cached. After all pages, every owned consumable in the inventory is passed to
     * ConsumeItem. Any exception is logged and ends the restore with no further callbacks.
     */
    @Override
    public void RestorePurchases()
    {
        NmgDebug.d(TAG, "RestorePurchases");
        if (m_billingService == null)
            return;

        String packageName = m_hostActivity.getPackageName();
        ArrayList<String> itemTypes = new ArrayList<>();
        if (m_billingServiceSupportsConsumables)
            itemTypes.add("inapp");
        if (m_billingServiceSupportsSubscriptions)
            itemTypes.add("subs");

        try
        {
            for (String itemType : itemTypes)
            {
                String continuationToken = null;
                do
                {
                    Bundle ownedItems = m_billingService.getPurchases(BILLING_SERVICE_VERSION,
                                                                      packageName,
                                                                      itemType,
                                                                      continuationToken);

                    int response = ownedItems.getInt("RESPONSE_CODE");
                    if (response == 0)
                    {
                        ArrayList<String> productList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                        // The three lists are parallel: index i in each describes the same
                        // purchase.
                        for (int i = 0; i < purchaseDataList.size(); ++i)
                        {
                            boolean isVerified = true;
                            String product = productList.get(i);
                            String purchaseData = purchaseDataList.get(i);
                            String signature = signatureList.get(i);

                            //validate all items.
                            if (NmgIAP.VerifyPurchase(NmgMarketplaceGooglePlay.UnobfuscatedPublicKey(), purchaseData, signature))
                            {
                                NmgDebug.d(TAG, "SKU is verified: " + product);
                            }
                            else if (product.startsWith("android.test."))
                            {
                                NmgDebug.d(TAG, "Test SKU is verified: " + product);
                            }
                            else
                            {
                                NmgDebug.w(TAG, "Purchase signature verification failed for item (" + product + "). Skipping item.");
                                isVerified = false;
                            }

                            NmgDebug.v(TAG, "[sku=" + product + ", purchaseData=" + purchaseData + ", dataSignature=" + signature + "]");
                            if (isVerified)
                            {
                                synchronized (m_productList)
                                {
                                    if (!m_productList.contains(product))
                                    {
                                        NmgDebug.v(TAG, "SKU added to product list: " + product);
                                        m_productList.add(product);
                                    }
                                }

                                synchronized (m_purchaseInventory)
                                {
                                    if (!m_purchaseInventory.hasPurchase(product))
                                    {
                                        Purchase p = new Purchase(itemType, purchaseData, signature);
                                        NmgDebug.v(TAG, "Purchase added to inventory: " + p);
                                        m_purchaseInventory.addPurchase(p);
                                    }
                                }

                                //notify observer of restored purchase
                                String receipt = purchaseDataList.get(i);
                                // Arguments go to the callback in the order SKU, signature,
                                // purchase data, the same order onActivityResult uses.
                                String signature2 = signatureList.get(i);
                                NmgIAP.OnBuyFeatureReceiptValidated(product, signature2, receipt);
                            }
                        }

                        // Requests details for every SKU on this page, verified or not;
                        // QuerySkuDetails skips the ones already cached.
                        QuerySkuDetails(productList, itemType);
                    }

                    // A null or empty token ends the loop for this item type; otherwise the next
                    // page is requested with it.
                    continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                }
                while (!TextUtils.isEmpty(continuationToken));
            }

            NmgDebug.d(TAG, "Inventory query successful.");

            List<Purchase> purchaseList = new ArrayList<>();
            List<String> ownedSkus;
            synchronized (m_purchaseInventory)
            {
                ownedSkus = m_purchaseInventory.getAllOwnedSkus();
            }
            // Consuming owned consumables removes them from the inventory and lets the store sell
            // them again. Non-consumables stay in the inventory and keep GetIsItemPurchased true.
            for (String thisSku : ownedSkus)
            {
                if (NmgIAP.IsProductConsumable(thisSku))
                    purchaseList.add(m_purchaseInventory.getPurchase(thisSku));
            }

            if (purchaseList.size() > 0)
                ConsumeItem(purchaseList);
        }
        catch (Exception e)
        {
            NmgDebug.e(TAG, "Failed validating user's inventory.", e);
        }
    }

    /**
     * Handles only the purchase request code, returning true for it whatever the outcome and false
     * for anything else. On RESULT_OK, the returned data and signature are verified, stored and
     * reported, and consumables are consumed. RESULT_CANCELED reports a cancel, and any other
     * result reports a failure with the response code. Any exception, including missing data or
     * signature, is reported as a failure with code -1. The finally block resets
     * NmgIAP.s_numTransactions and lowers the async count raised by RequestPurchase.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean handled = false;
        if (requestCode == REQUEST_CODE_PURCHASE)
        {
            handled = true;

            try
            {
                try
                {
                    if (data == null)
                        throw new IllegalStateException("Unexpected null data in return Intent.");

                    // A missing RESPONSE_CODE extra reads as 0.
                    int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                    Bundle extras = data.getExtras();

                    NmgDebug.v(TAG, "Purchase data: " + purchaseData);
                    NmgDebug.v(TAG, "Data signature: " + dataSignature);
                    if (extras != null)
                        NmgDebug.v(TAG, "Extras: " + extras);

                    if (resultCode == Activity.RESULT_OK)
                    {
                        NmgDebug.d(TAG, "Successful resultcode from purchase activity.");

                        // Code 7 with RESULT_OK is only logged; the returned data is then
                        // processed like a new purchase.
                        if (responseCode == 7)
                            NmgDebug.d(TAG, "Purchase already owned. Restoring.");

                        if (purchaseData == null)
                            throw new IllegalStateException("purchaseData is null");

                        if (dataSignature == null)
                            throw new IllegalStateException("dataSignature is null");

                        // Built as inapp because RequestPurchase only requests inapp items; the
                        // SKU itself is read from the purchase data.
                        Purchase purchase = new Purchase("inapp", purchaseData, dataSignature);

                        try
                        {
                            boolean isVerified = true;
                            String sku = purchase.getSku();

                            //validate
                            if (NmgIAP.VerifyPurchase(NmgMarketplaceGooglePlay.UnobfuscatedPublicKey(), purchaseData, dataSignature))
                            {
                                NmgDebug.d(TAG, "Purchase signature successfully verified.");
                            }
                            else if (sku.startsWith("android.test."))
                            {
                                NmgDebug.w(TAG, "Signature validation skipped for test purchase.");
                            }
                            else
                            {
                                NmgDebug.w(TAG, "Purchase signature verification failed for item (" + sku + "). Skipping item.");
                                isVerified = false;
                            }

                            NmgDebug.v(TAG, "[sku=" + sku + ", purchaseData=" + purchaseData + ", signature=" + dataSignature + "]");
                            if (isVerified)
                            {
                                synchronized (m_productList)
                                {
                                    if (!m_productList.contains(sku))
                                    {
                                        NmgDebug.v(TAG, "SKU added to product list: " + sku);
                                        m_productList.add(sku);
                                    }
                                }

                                synchronized (m_purchaseInventory)
                                {
                                    if (!m_purchaseInventory.hasPurchase(sku))
                                    {
                                        NmgDebug.v(TAG, "Purchase added to inventory: " + purchase);
                                        m_purchaseInventory.addPurchase(purchase);
                                    }
                                }

                                // Same argument order as the restore path: SKU, signature, then
                                // purchase data.
                                NmgIAP.OnBuyFeatureReceiptValidated(sku, dataSignature, purchaseData);
                            }

                            List<Purchase> purchaseList = new ArrayList<>();
                            if (NmgIAP.IsProductConsumable(sku))
                                purchaseList.add(purchase);

                            if (purchaseList.size() > 0)
                                ConsumeItem(purchaseList);
                        }
                        catch (Exception e)
                        {
                            NmgDebug.e(TAG, "Failed to process transaction.", e);
                            // Rethrown so the outer catch reports OnBuyFeatureFailed with -1 for
                            // the pending SKU.
                            throw new IllegalStateException("Failed to process transaction.");
                        }
                    }
                    else if (resultCode == Activity.RESULT_CANCELED)
                    {
                        NmgDebug.d(TAG, "Purchase request canceled. Response: " + IabHelper.getResponseDesc(responseCode));
                        NmgIAP.OnBuyFeatureCanceled(m_currentPendingPurchaseSku);
                    }
                    else
                    {
                        NmgIAP.OnBuyFeatureFailed(m_currentPendingPurchaseSku, responseCode);
                    }
                }
                catch (Exception e)
                {
                    NmgDebug.e(TAG, "Purchase failed.", e);
                    NmgIAP.OnBuyFeatureFailed(m_currentPendingPurchaseSku, -1);
                }
            }
            finally
            {
                NmgIAP.s_numTransactions = 0;
                UpdateNumConcurrentAsyncRequests(-1, "RequestPurchase finished.");
            }

            // Cleared only after the callbacks above have used it, so the next RequestPurchase
            // starts from an empty value.
            m_currentPendingPurchaseSku = "";
        }
        return handled;
    }

    /**
     * Consumes the given purchases on one worker thread, one service call each, and erases each
     * consumed SKU from the inventory. Items that are not inapp, lack a token or get a nonzero
     * response are logged and skipped without stopping the rest. The async count is raised before
     * the thread starts and lowered in its finally block, or in the catch if the thread cannot be
     * started. Does nothing when not connected.
     */
    private void ConsumeItem(final List<Purchase> purchasesToConsume)
    {
        NmgDebug.d(TAG, "ConsumeItem");
        if (m_billingService == null)
            return;

        final String packageName = m_hostActivity.getPackageName();
        UpdateNumConcurrentAsyncRequests(1, "ConsumeItem started.");

        try
        {
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        for (Purchase purchase : purchasesToConsume)
                        {
                            String sku = purchase.getSku();
                            String token = purchase.getToken();

                            try
                            {
                                NmgDebug.d(TAG, "Attempting consumption of SKU (" + sku + ").");
                                String type = purchase.getItemType();
                                if (!type.equals("inapp"))
                                    throw new IllegalStateException("Can't consume SKU (" + sku + "). Not 'inapp' type: " + purchase.getItemType());

                                if (token == null || token.equals(""))
                                    throw new IllegalStateException("Can't consume SKU (" + sku + "). No token.");

                                int response = m_billingService.consumePurchase(BILLING_SERVICE_VERSION, packageName, token);
                                if (response == 0)
                                {
                                    NmgDebug.d(TAG, "Successfully consumed SKU (" + sku + ").");

                                    synchronized (m_purchaseInventory)
                                    {
                                        // After erasing, GetIsItemPurchased returns false for this
                                        // SKU until it is bought or restored again.
                                        m_purchaseInventory.erasePurchase(sku);
                                    }
                                }
                                else
                                    throw new IllegalStateException("Can't consume SKU (" + sku + "). " + IabHelper.getResponseDesc(response));
                            }
                            catch (Exception e)
                            {
                                NmgDebug.e(TAG, "Failed to consume SKU (" + sku + ").", e);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        NmgDebug.e(TAG, "Failed consumption processing.", e);
                    }
                    finally
                    {
                        UpdateNumConcurrentAsyncRequests(-1, "ConsumeItem finished.");
                    }
                }
            });

            //Kick off thread.
            thread.start();
        }
        catch (Exception e)
        {
            NmgDebug.e(TAG, "Failed to spawn consume thread.", e);
            UpdateNumConcurrentAsyncRequests(-1, "ConsumeItem failed.");
        }
    }

    /**
     * Linear scan of the owned SKUs in the inventory; returns true only for an exact,
     * case-sensitive match.
     */
    @Override
    public synchronized boolean GetIsItemPurchased(String product_id)
    {
        List<String> ownedSkus = m_purchaseInventory.getAllOwnedSkus();
        for (String sku : ownedSkus)
        {
            if (product_id.equals(sku))
                return true;
        }
        return false;
    }

    /**
     * Formats the cached price using the default locale's currency format and the item's ISO
     * currency code. For example, 1990000 micros in USD becomes 1.99 and prints as $1.99 in a US
     * locale. Returns null when no details have been fetched for the item yet.
     */
    @Override
    public String GetLocalisedPriceString(String itemID)
    {
        synchronized (this)
        {
            SkuDetails skuDetails = m_purchaseInventory.getSkuDetails(itemID);
            if (skuDetails != null)
            {
                double localisedPrice = skuDetails.getPriceMicros() / 1000000D;

                NumberFormat format = NumberFormat.getCurrencyInstance();
                Currency currency = Currency.getInstance(skuDetails.getPriceCurrencyCode());
                if (currency != null)
                    format.setCurrency(currency);

                String result = format.format(localisedPrice);
                if (currency == null)
                    result = skuDetails.getPriceCurrencyCode() + "\u00A0" + result;  //non-breaking space

                return result;
            }
            else
                return null;
        }
    }

    /**
     * Price in major units as a float; for example, 4990000 micros gives 4.99. Returns 0.0 when
     * details are not cached, which looks the same as a zero price.
     */
    @Override
    public synchronized float GetLocalisedPriceNoSymbols(String itemID)
    {
        SkuDetails skuDetails = m_purchaseInventory.getSkuDetails(itemID);
        if (skuDetails != null)
        {
            return skuDetails.getPriceMicros() / 1000000f;
        }
        else
            return 0.0f;
    }

    /**
     * Title from the cached details; null until QuerySkuDetails has stored them.
     */
    @Override
    public synchronized String GetLocalisedTitleString(String itemID)
    {
        SkuDetails skuDetails = m_purchaseInventory.getSkuDetails(itemID);
        if (skuDetails != null)
            return skuDetails.getTitle();
        else
            return null;
    }

    /**
     * Returns the store's own preformatted price string, rather than formatting the micros locally
     * as GetLocalisedPriceString does.
     */
    @Override
    public synchronized String GetLocalisedPriceStringWithSymbol(String itemID)
    {
        SkuDetails skuDetails = m_purchaseInventory.getSkuDetails(itemID);
        if (skuDetails != null)
            return skuDetails.getPrice();
        else
            return null;
    }

    /**
     * ISO 4217 currency code from the cached details, such as USD; null when the details are not
     * cached.
     */
    @Override
    public synchronized String GetLocalisedPriceStringISOCurrencyCode(String itemID)
    {
        SkuDetails skuDetails = m_purchaseInventory.getSkuDetails(itemID);
        if (skuDetails != null)
            return skuDetails.getPriceCurrencyCode();
        else
            return null;
    }
}
