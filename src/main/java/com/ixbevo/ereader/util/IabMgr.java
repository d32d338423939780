/*
 * Wraps a BillingManager for one Activity: billing setup starts at construction, existing
 * purchases are queried once setup finishes, and non-empty purchase lists are converted and handed
 * to the shared BookShelf inventory. Purchases start through purchaseItem, which picks the
 * subscription or one-time product type from the SKU, and destroy releases the billing manager.
 */
package com.ixbevo.ereader.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.ixbevo.magazine.iap.BillingManager;
import com.ixbevo.magazine.model.BookShelf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class IabMgr {

    public String callingFrom;
    public boolean iabSetup = false;
    private final Context ctx;
    private final Activity activity;
    private BillingManager billingManager;

    public IabMgr(final Context ctx, final String callingFrom)
    {
        this.ctx = ctx;
        // The context must be an Activity; any other Context throws ClassCastException here.
        activity = (Activity) ctx;

        this.callingFrom = callingFrom;

        // Field initializers, including the listener below, run before the constructor body, so
        // the listener is already set when the manager is created.
        initIab();
    }

    private BillingManager.BillingUpdatesListener billingUpdatesListener = new BillingManager.BillingUpdatesListener() {
        @Override
        public void onBillingClientSetupFinished() {
            // Marks billing as ready before the first purchase query is issued.
            iabSetup = true;
                queryInventory();
        }

        @Override
        public void onConsumeFinished(String token, int result) {

        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            if (purchases == null || purchases.size() == 0) {
                return;
            }
            List<com.ixbevo.magazine.iap.Purchase> purchaseList = new ArrayList<>();

            for (Purchase purchase: purchases) {
                try {

                    // Only the one subscription SKU is tagged as a subscription; every other
                    // purchase is recorded as a one-time product. A purchase whose JSON fails to
                    // parse is printed and left out, while the rest still reach the inventory.
                    String productType = "inapp";
                    if (purchase.getSkus().contains("com.ixbevo.magazine.test.subscription1year")) {
                        productType = "subs";
                    }
                    com.ixbevo.magazine.iap.Purchase purchase1 = new com.ixbevo.magazine.iap.Purchase(productType,purchase.getOriginalJson(),purchase.getSignature());
                    purchaseList.add(purchase1);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            BookShelf.getDefault().updateInventory(purchaseList);
        }

        @Override
        public void onPurchasesFail(int responseCode) {

        }
    };

    public void initIab()
    {
        billingManager = new BillingManager((Activity) ctx, billingUpdatesListener);

    }

    public void purchaseItem(String item) {

        // TextUtils.equals accepts a null item, which then falls through to the one-time product
        // type.
        if(TextUtils.equals(item, "com.ixbevo.magazine.test.subscription1year")) {
            billingManager.initiatePurchaseFlow(item, BillingClient.SkuType.SUBS);
        } else {
            billingManager.initiatePurchaseFlow(item, BillingClient.SkuType.INAPP);
        }

    }

    public void queryInventory() {
        billingManager.queryPurchases();
    }

    public void destroy() {
        billingManager.destroy();
    }


}
