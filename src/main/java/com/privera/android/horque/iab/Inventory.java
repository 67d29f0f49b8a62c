/*
 * Holds the two maps an inventory query fills, both keyed by product id; mPurchaseMap is
 * package-private so only the iab package writes it, and getAllOwnedSkus returns a new list of its
 * keys.
 */
package com.privera.android.horque.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Owned purchases and product details found by an inventory query.
public class Inventory {
    public Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public List<String> getAllOwnedSkus() { return new ArrayList<String>(mPurchaseMap.keySet()); }
    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
