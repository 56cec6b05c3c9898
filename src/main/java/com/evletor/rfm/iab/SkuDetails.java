/*
 * Keeps the raw SKU JSON for toString and extracts the product id, which Inventory uses as its map
 * key. The constructor throws JSONException for text that is not a JSON object, and a missing
 * productId becomes an empty string.
 */
package com.evletor.rfm.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String json;
    private final String productId;

    public SkuDetails(String iabType, String jsonSkuDetails) throws JSONException {
        this.json = jsonSkuDetails;
        JSONObject o = new JSONObject(this.json);

        productId = o.optString("productId");
        o.optString("type");
        o.optString("price");
        o.optLong("price_amount_micros");
        o.optString("price_currency_code");
        o.optString("title");
        o.optString("description");
    }

    public String getProductId() { return productId; }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
