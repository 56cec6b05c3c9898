/*
 * Wraps one billing purchase: the constructor parses the JSON once, keeps the raw text for
 * toString and pulls out the product id and developer payload.
 */
package com.evletor.rfm.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it, read from its JSON.
 */
public class Purchase {
    private final String itemType;
    private final String json;
    private final String sku;
    private final String developerPayload;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        this.json = jsonPurchaseInfo;
        // Malformed JSON throws JSONException out of the constructor; a missing productId or
        // developerPayload becomes an empty string through optString, not null.
        JSONObject o = new JSONObject(this.json);
        sku = o.optString("productId");
        developerPayload = o.optString("developerPayload");
    }

    public String getItemType() { return itemType; }
    public String getSku() { return sku; }
    public String getDeveloperPayload() { return developerPayload; }

    @Override
    public String toString() {
        return "Purchase(" + itemType + "):" + json;
    }
}
