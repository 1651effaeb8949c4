/*
 * Reads a product's JSON once, in the constructor, into fields for its SKU, title and prices,
 * keeping the raw JSON and item type only for toString.
 */
package org.nordemex.NmgIAP.Common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's details as the store reports them (JSON): its title and its price, both as the
 * store shows it and in millionths of the currency.
 */
public class SkuDetails
{
    private final String m_itemType;
    private final String m_json;
    private final String m_sku;
    private final String m_title;
    private final String m_price;
    private final long m_priceMicros;
    private final String m_priceCurrencyCode;

    public SkuDetails(String itemType, String json) throws JSONException
    {
        JSONObject details = new JSONObject(json);
        m_itemType = itemType;
        m_json = json;
        // productId is the only required key: without it the constructor throws JSONException,
        // while every other field falls back to a default.
        m_sku = details.getString("productId");
        m_title = details.optString("title");
        m_price = details.optString("price");
        // Micros are millionths of the currency unit, so a price_amount_micros of 1990000 means
        // 1.99; an absent value gives 0.
        m_priceMicros = details.optLong("price_amount_micros");
        m_priceCurrencyCode = details.optString("price_currency_code");
    }

    public String getSku()
    {
        return m_sku;
    }

    public String getTitle()
    {
        return m_title;
    }

    public String getPrice()
    {
        return m_price;
    }

    public long getPriceMicros()
    {
        return m_priceMicros;
    }

    public String getPriceCurrencyCode()
    {
        return m_priceCurrencyCode;
    }

    @Override
    public String toString()
    {
        // Prints the item type and the whole raw JSON, not the parsed fields.
        return "SkuDetails(" + m_itemType + "): " + m_json;
    }
}
