package com.dortedor.filerestore.sub.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases that Google Play reports as owned, by product id.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
