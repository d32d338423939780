package com.ixbevo.magazine.iap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Google Play purchase, read from the purchase JSON that the billing client reports. The item
 * type and signature are not kept: receipts are verified by the server, not on the device.
 */
public class Purchase {

    private final String sku;
    private final String token;
    private final int purchaseState;
    private final String originalJson;

    /**
     * Throws JSONException when originalJson is not a JSON object. Missing fields give an empty
     * sku or token and a purchase state of 0.
     */
    public Purchase(String itemType, String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        JSONObject o = new JSONObject(originalJson);
        // Play names the product in "productId"; newer purchases list it in "productIds".
        JSONArray skus = o.optJSONArray("productIds");
        // An empty "productIds" array falls back to "productId".
        sku = skus != null && skus.length() > 0 ? skus.getString(0) : o.optString("productId");
        // Uses "purchaseToken" when "token" is absent.
        token = o.optString("token", o.optString("purchaseToken"));
        purchaseState = o.optInt("purchaseState");
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
