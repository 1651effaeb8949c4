/*
 * Two SKU-keyed maps hold the product details and the owned purchases the store reported. Adding
 * an entry for a SKU already present replaces the old one, and lookups for an unknown SKU give
 * null or false.
 */
package org.nordemex.NmgIAP.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the store has told the observer: the details of each product and the purchases owned,
 * each keyed by SKU.
 */
public class Inventory
{
    private final Map<String, SkuDetails> m_skuDetails = new HashMap<>();
    private final Map<String, Purchase> m_purchases = new HashMap<>();

    public boolean hasDetails(String sku)
    {
        return m_skuDetails.containsKey(sku);
    }

    public void addSkuDetails(SkuDetails details)
    {
        m_skuDetails.put(details.getSku(), details);
    }

    /** Null when the store gave no details for this SKU. */
    public SkuDetails getSkuDetails(String sku)
    {
        return m_skuDetails.get(sku);
    }

    public boolean hasPurchase(String sku)
    {
        return m_purchases.containsKey(sku);
    }

    public void addPurchase(Purchase purchase)
    {
        m_purchases.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku)
    {
        return m_purchases.get(sku);
    }

    public void erasePurchase(String sku)
    {
        // Removing a SKU that has no purchase does nothing.
        m_purchases.remove(sku);
    }

    public List<String> getAllOwnedSkus()
    {
        // Returns a copy of the keys, so neither changing the list nor later purchases affect the
        // other; its order follows the HashMap and is unspecified.
        return new ArrayList<>(m_purchases.keySet());
    }
}
