/*
 * Checks that IabMgr's BillingManager turns only paid purchases into stored receipts. With no
 * billing service, IabMgr's setup does not finish (iabSetup stays false). The test therefore reads
 * the private billingManager field by reflection and feeds it purchases in the form the billing
 * library reports them. A pending purchase (state 4) leaves the subscription token unset. A
 * purchased one (state 0) stores token-1, which shows both on the default shelf and on a fresh
 * BookShelf loaded from disk.
 */
package com.ixbevo.ereader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.ixbevo.magazine.iap.BillingManager;
import com.ixbevo.magazine.model.BookShelf;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class IabMgrTest {

    private static final String SUBSCRIPTION = "com.ixbevo.magazine.test.subscription1year";

    @Test
    public void paidPurchasesHandedInBecomeStoredReceipts() throws Exception {
        PublisherServer.start();  // new receipts are sent to the stand-in publisher for verification
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IabMgr iab = new IabMgr(activity, "shop");
        // Runs the tasks queued on the main looper, so the setup attempt has settled before
        // iabSetup is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(iab.iabSetup);  // no billing service here, so nothing is bought

        // The test hands purchases in the way Play reports them to BillingManager.
        Field field = IabMgr.class.getDeclaredField("billingManager");
        // The field is private; setAccessible lets the test read it.
        field.setAccessible(true);
        BillingManager billing = (BillingManager) field.get(iab);
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

        billing.onPurchasesUpdated(ok, Collections.singletonList(purchase(4)));  // pending: not paid yet
        assertNull(BookShelf.getDefault().getSubscriptionToken());

        billing.onPurchasesUpdated(ok, Collections.singletonList(purchase(0)));
        assertEquals("token-1", BookShelf.getDefault().getSubscriptionToken());
        assertEquals("token-1", new BookShelf().getSubscriptionToken());  // saved in receipts.json
    }

    private static Purchase purchase(int state) throws Exception {
        // Both purchases share the same order, product and token, and differ only in
        // purchaseState. So the state alone decides whether token-1 is stored.
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.ixbevo.ereader\",\"productId\":\""
                + SUBSCRIPTION + "\",\"purchaseTime\":1,\"purchaseState\":" + state + ",\"purchaseToken\":\"token-1\"}", "sig");
    }
}
