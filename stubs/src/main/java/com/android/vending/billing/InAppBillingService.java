// Stand-in for Google Play's in-app billing service (the Play Store app's side of
// IInAppBillingService). It knows the products it is told about, answers unpaid (its purchase
// screen takes no payment, so a buy ends without one), and owns nothing unless told so.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub
{
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context m_context;
    private final Map<String, JSONObject> m_products = new LinkedHashMap<>();
    private final Map<String, JSONObject> m_owned = new LinkedHashMap<>();
    private int m_nextOrder = 1;

    public InAppBillingService(Context context)
    {
        m_context = context;
    }

    /** Tells the store of a product of the type "inapp" or "subs". */
    public synchronized void addProduct(String type, String sku, String title, long priceMicros, String currencyCode) throws JSONException
    {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currencyCode));
        m_products.put(sku, new JSONObject()
                .put("productId", sku)
                .put("type", type)
                .put("title", title)
                .put("price", format.format(priceMicros / 1000000D))
                .put("price_amount_micros", priceMicros)
                .put("price_currency_code", currencyCode));
    }

    /** Makes the user own a known product, as if bought earlier; its signature is empty (unsigned). */
    public synchronized void addOwnedPurchase(String sku) throws JSONException
    {
        if (!m_products.containsKey(sku))
            throw new IllegalArgumentException("Unknown product: " + sku);
        int order = m_nextOrder++;
        m_owned.put(sku, new JSONObject()
                .put("orderId", "order." + order)
                .put("packageName", m_context.getPackageName())
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", "token." + order));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return apiVersion == 3 && (type.equals("inapp") || type.equals("subs")) ? RESULT_OK : RESULT_DEVELOPER_ERROR;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
        {
            JSONObject product = m_products.get(sku);
            if (product != null && product.optString("type").equals(type))
                details.add(product.toString());
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Bundle result = new Bundle();
        JSONObject product = m_products.get(sku);
        if (product == null || !product.optString("type").equals(type))
        {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        }
        else if (m_owned.containsKey(sku))
        {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        }
        else
        {
            // The store's purchase screen; without payment its result is a cancel.
            Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
                    .setPackage("com.android.vending")
                    .putExtra("sku", sku)
                    .putExtra("developerPayload", developerPayload);
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_context, 0, purchase,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, JSONObject> owned : m_owned.entrySet())
        {
            if (m_products.get(owned.getKey()).optString("type").equals(type))
            {
                skus.add(owned.getKey());
                data.add(owned.getValue().toString());
                signatures.add("");
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        for (Map.Entry<String, JSONObject> owned : m_owned.entrySet())
        {
            if (owned.getValue().optString("purchaseToken").equals(purchaseToken))
            {
                m_owned.remove(owned.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
