/*
 * Parses a store purchase's JSON once, in the constructor, keeping the raw text, the signature and
 * the item type alongside the SKU and token read from it.
 */
package org.nordemex.NmgIAP.Common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the purchase data (JSON) and its signature.
 */
public class Purchase
{
    private final String m_itemType;
    private final String m_json;
    private final String m_signature;
    private final String m_sku;
    private final String m_token;

    public Purchase(String itemType, String json, String signature) throws JSONException
    {
        JSONObject purchase = new JSONObject(json);
        m_itemType = itemType;
        m_json = json;
        m_signature = signature;
        // getString makes a missing productId throw JSONException, so no Purchase exists without a
        // SKU.
        m_sku = purchase.getString("productId");
        // purchaseToken is optional here; an absent one does not throw.
        m_token = purchase.optString("purchaseToken");
    }

    public String getItemType()
    {
        return m_itemType;
    }

    public String getSku()
    {
        return m_sku;
    }

    public String getToken()
    {
        return m_token;
    }

    @Override
    public String toString()
    {
        return "Purchase(" + m_itemType + "): " + m_json + " signature: " + m_signature;
    }
}
