/*
 * Reports in-app purchases to a purchase service and keeps unconfirmed ones in SharedPreferences
 * for later retry. Each purchase becomes a map with token "t", product id "pid" and "type".
 * uploadPurchase posts that map through HttpTask; a "Success" result removes any stored entry with
 * that token, and any other result, or a response that can't be parsed, stores the entry. The
 * stored queue is a JSON array string under KEY_PURCHASE, kept unique by token. The JSONObject
 * overload lets a stored entry be uploaded again.
 */
package com.ixbevo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductManager {

    private static final String PRODUCT = "product.data";
    private static final String KEY_PURCHASE = "purchase";

    private SharedPreferences sp = null;

    public ProductManager(Context ctx) {
        this.sp = ctx.getSharedPreferences(PRODUCT, Context.MODE_PRIVATE);
    }

    public void uploadPurchase(Purchase purchase) {
        // Only the first SKU is used; that one subscription SKU maps to "subscription", and every
        // other SKU to "products".
        String type = "products";
        if (TextUtils.equals(
                purchase.getSkus().get(0),
                "com.ixbevo.magazine.test.subscription1year"
        )) {
            type = "subscription";
        }

        Map<String, String> params = new HashMap<>();
        params.put("t", purchase.getPurchaseToken());
        params.put("pid", purchase.getSkus().get(0));
        params.put("type", type);
        uploadPurchase(params);
    }

    public void uploadPurchase(JSONObject purchase) {
        Map<String, String> params = new HashMap<>();
        params.put("t", purchase.optString("t"));
        params.put("pid", purchase.optString("pid"));
        params.put("type", purchase.optString("type"));
        uploadPurchase(params);
    }

    public void uploadPurchase(final Map<String, String> params) {
        new HttpTask("https://api.example/ereader/service/purchase.php", params, new HttpTask.DataCallback() {
            @Override
            public void onResult(String reslut) {
                try {
                    JSONObject result = new JSONObject(reslut);
                    if (StringUtils.equals(result.optString("result"), "Success")) {
                        // Success drops every stored entry with this token, so a retried entry
                        // leaves the queue.
                        removePurchase(params.get("t"));
                    } else {
                        savePurchase(params);
                    }
                } catch (Exception e) {
                    // Any parse failure, such as a non-JSON body, keeps the purchase queued as if
                    // the service had refused it.
                    savePurchase(params);
                }
            }
        }).execute();
    }

    public void savePurchase(Map<String, String> params) {
        try {
            JSONArray purchases = getPurchase();
            // An already queued token is not added again, so repeated failed uploads don't grow
            // the queue.
            if (checkPurchaseExist(purchases, params.get("t"))) {
                return;
            }
            JSONObject purchase = new JSONObject();
            purchase.put("t", params.get("t"));
            purchase.put("pid", params.get("pid"));
            purchase.put("type", params.get("type"));
            purchases.put(purchase);
            // commit writes the preference synchronously before returning.
            sp.edit().putString(KEY_PURCHASE, purchases.toString()).commit();
        } catch (Exception ex) {
            // On error the purchase is only logged and not stored.
            ex.printStackTrace();
        }
    }

    public JSONArray getPurchase() {
        try {
            String jsonString = sp.getString(KEY_PURCHASE, null);
            // A missing or empty preference yields an empty array; unparsable JSON also falls
            // through to an empty array below.
            if (TextUtils.isEmpty(jsonString)) {
                return new JSONArray();
            } else {
                return new JSONArray(jsonString);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return new JSONArray();
        }
    }

    public void removePurchase(String t) {
        JSONArray purchases = getPurchase();
        if (purchases != null && purchases.length() > 0) {
            JSONArray outPurchase = new JSONArray();
            for (int i = 0; i < purchases.length(); i++) {
                JSONObject purchase = purchases.optJSONObject(i);
                // Keeps only entries whose token differs, so every entry with a matching token is
                // removed.
                if (!TextUtils.equals(purchase.optString("t"), t)) {
                    outPurchase.put(purchase);
                }
            }
            // Rewrites the whole array; nothing is written when the queue was already empty.
            sp.edit().putString(KEY_PURCHASE, outPurchase.toString()).commit();
        }
    }

    public boolean checkPurchaseExist(JSONArray purchases, String t) {
        if (purchases == null || purchases.length() == 0) return false;
        for (int i = 0; i < purchases.length(); i++) {
            if (TextUtils.equals(purchases.optJSONObject(i).optString("t"), t)) {
                return true;
            }
        }
        return false;
    }

}
