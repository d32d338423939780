/*
 * Wraps a BillingClient for one activity. The constructor connects and reports a successful setup
 * to the listener. Each request, whether a product query or a purchase flow, runs at once when
 * connected, or else after a new connection succeeds. Results go back through
 * BillingUpdatesListener. The purchases field is the single list handed to it: each query clears
 * and refills it, and each finished purchase flow appends to it. destroy ends the connection.
 */
package com.ixbevo.magazine.iap;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.ixbevo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to Google Play Billing for one Activity. The listener always gets the whole list of owned
 * purchases, because BookShelf.updateInventory replaces its receipts with it. Only purchases that
 * Play reports as paid are passed on; a pending one is left out until it is paid.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, int result);
        void onPurchasesUpdated(List<Purchase> purchases);
        /**
         * Receives the BillingResponseCode that Play returned.
         */
        void onPurchasesFail(int responseCode);
    }

    private final Activity activity;
    private final BillingUpdatesListener listener;
    private final List<Purchase> purchases = new ArrayList<>();
    private final BillingClient billingClient;
    /**
     * Set only on a successful setup and cleared on disconnect. executeServiceRequest reads it to
     * decide whether to reconnect first.
     */
    private boolean connected;

    public BillingManager(Activity activity, final BillingUpdatesListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The library will not build a client unless pending purchases are enabled. addPaid leaves
        // those pending purchases out.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                listener.onBillingClientSetupFinished();
            }
        });
    }

    /**
     * Without a billing service (no Play Store) the setup reports BILLING_UNAVAILABLE and nothing
     * runs, so no purchase is ever reported.
     */
    private void startServiceConnection(final Runnable onConnected) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                Log.d(TAG, "setup finished: " + result.getResponseCode());
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true;
                    onConnected.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next request then opens a new connection through executeServiceRequest.
                connected = false;
            }
        });
    }

    private void executeServiceRequest(Runnable request) {
        if (connected) {
            request.run();
        } else {
            // The request runs from the setup callback, and only if the new connection reports OK.
            startServiceConnection(request);
        }
    }

    public void initiatePurchaseFlow(final String sku, final String skuType) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Queries one SKU. skuType is one of BillingClient.SkuType, INAPP or SUBS.
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList(sku)).setType(skuType).build();
                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details) {
                        // A missing or empty details list is also reported as a failure, with
                        // whatever code came back, which may be OK.
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK
                                || details == null || details.isEmpty()) {
                            listener.onPurchasesFail(result.getResponseCode());
                            return;
                        }
                        // The result of the flow arrives later, in onPurchasesUpdated.
                        billingClient.launchBillingFlow(activity,
                                BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build());
                    }
                });
            }
        });
    }

    /**
     * Asks Play for the owned in-app products, then the subscriptions, and reports them together.
     */
    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, final List<Purchase> inapp) {
                        // If the product query fails, subscriptions are not queried and the list
                        // is left as it was.
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            listener.onPurchasesFail(result.getResponseCode());
                            return;
                        }
                        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> subs) {
                                // A device without subscriptions still reports the products.
                                purchases.clear();
                                // Clearing first makes the list hold the current holdings only.
                                // inapp is final so that this inner callback can read it.
                                addPaid(inapp);
                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    addPaid(subs);
                                }
                                // The shared list itself is passed, not a copy, and it changes on
                                // the next query or purchase.
                                listener.onPurchasesUpdated(purchases);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Play reports a finished purchase flow here.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> updated) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // A purchase the user cancels also comes here, with USER_CANCELED.
            listener.onPurchasesFail(result.getResponseCode());
            return;
        }
        // Appends to the list from the last query, so the listener again gets all purchases owned
        // as far as is known.
        addPaid(updated);
        listener.onPurchasesUpdated(purchases);
    }

    private void addPaid(List<Purchase> list) {
        // Play may pass null with a failed or cancelled result; null is treated as nothing to add.
        if (list == null) {
            return;
        }
        for (Purchase purchase : list) {
            // PENDING and UNSPECIFIED_STATE purchases are skipped.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                purchases.add(purchase);
            }
        }
    }

    public void destroy() {
        // Ends the Play connection. The library's client cannot be connected again after this.
        billingClient.endConnection();
    }
}
