/*
 * Collects the SKU details and purchases returned by a query, each keyed by SKU, so a second entry
 * for the same SKU replaces the first. Only classes in this package can create or fill it.
 */
package com.evletor.rfm.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    Inventory() { }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /**
     * Returns a new list of the SKUs whose purchases match the item type, in map order; it is
     * empty when none match.
     */
    List<String> getPurchasedSkus(String itemType) {
        List<String> result = new ArrayList<String>();

        for (Purchase p : purchases.values()) {
            if (p.getItemType().equals(itemType)) {
                result.add(p.getSku());
            }
        }

        return result;
    }

    void addSkuDetails(SkuDetails d) {
        skuDetails.put(d.getProductId(), d);
    }

    void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }

}
