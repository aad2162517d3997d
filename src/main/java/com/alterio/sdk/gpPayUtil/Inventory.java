package com.alterio.sdk.gpPayUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the billing service lists as owned, by SKU.
 */
public class Inventory {
    private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
