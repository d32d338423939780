/*
 * Keeps the app's list of issues and its purchase receipts, loading both from JSON store files
 * when constructed and saving them back when they change. Receipts built from purchases are saved,
 * announced to listeners and posted to a remote endpoint. That endpoint's reply is parsed as an
 * ebook list, merged into the current issues on the main thread, and saved. Issue changes fire
 * EventIssuesChanged and may start downloads over Wi-Fi. Connectivity notifications cancel
 * incomplete downloads when the connection drops, marking them to resume, and restart the marked
 * issues once connected again.
 */
package com.ixbevo.magazine.model;

import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.ixbevo.magazine.iap.Purchase;
import com.ixbevo.util.GsonUtil;
import com.ixbevo.util.ListUtil;
import com.ixbevo.util.Listener;
import com.ixbevo.util.ListenerRefs;
import com.ixbevo.util.Log;
import com.ixbevo.util.MapUtil;
import com.ixbevo.util.MathUtil;
import com.ixbevo.util.Network;
import com.ixbevo.util.NotificationCenter;
import com.ixbevo.util.PersistentKeyValueStore;
import com.ixbevo.util.Storage;
import com.ixbevo.util.ThreadUtil;
import com.ixbevo.util.TypeUtil;
import com.ixbevo.util.UrlAsset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BookShelf implements Listener<UrlAsset>, NotificationCenter.NotificationObserver {

    public final static String EventIssuesChanged = "EventIssuesChanged";
    public final static String EventReceiptsChanged = "EventReceiptsChanged";

    private final static String TAG = "MAGAZINE";
    /**
     * Public and mutable: getDefault creates an instance only while this is null, and setDefault
     * overwrites it with any instance.
     */
    public static BookShelf defaultInstance;

    public final ListenerRefs<BookShelf> listeners = new ListenerRefs<>();

    private final PersistentKeyValueStore issueStore;
    private final PersistentKeyValueStore receiptStore;
    private final UrlAsset verifyReceiptsRequest;

    private List<Issue> issues;
    private List<Receipt> receipts;
    /**
     * True only while updateInventory re-adds every purchase, so addReceipt skips the per-receipt
     * save, event and verification and receiptsDidChange runs once at the end.
     */
    private boolean updatingInventory;

    public static BookShelf getDefault() {
        if (defaultInstance == null) {
            defaultInstance = new BookShelf();
        }
        return defaultInstance;
    }

    public BookShelf() {
        // One request object is reused for every verification; the weak listener registration
        // routes its data events to on().
        verifyReceiptsRequest = UrlAsset.createWithUrlAndLocalFile(null, TypeUtil.toURL("https://ereader-publisher.example/ereader/service/API_PurchasedEbooks.php"), null, null);
        verifyReceiptsRequest.setMethod("POST");
        verifyReceiptsRequest.listeners.addWeak(this);

        // The store must exist before loadIssues reads it; if construction runs off the main
        // thread, issues stays null until the posted setIssues task runs.
        issueStore = new PersistentKeyValueStore(Storage.getFile("ebooks.json"), null);
        loadIssues();

        // Receipts, unlike issues, are assigned synchronously and without firing any event.
        receiptStore = new PersistentKeyValueStore(Storage.getFile("app/receipts.json"), null);
        loadReceipts();
        NotificationCenter.getDefaultNotificationCenter().addWeakObserver(ConnectivityManager.CONNECTIVITY_ACTION, this);
    }

    public void addPurchase(Purchase p) {
        Log.d("MAGAZINE-PURCHASE3", "add purchase");
        if (p == null) {
            return;
        }
        // The Receipt takes the SKU as its identifier, so addReceipt drops a second purchase with
        // the same SKU and keeps the first token.
        addReceipt(new Receipt(p.getSku(), p.getToken(), p.getOriginalJson()));
    }

    public void addPurchaseForDebug(String sku){
        Log.d("MAGAZINE-PURCHASE-For-Debug", "add purchase for debug");
        if (sku == null) {
            return;
        }
        // The token is the SKU plus a random five-digit number, e.g. "abc" becomes something like
        // "abc48213", and the SKU also stands in for the JSON.
        addReceipt(new Receipt(sku, sku + MathUtil.randomInt(10_000, 99_999), sku));
    }

    public void addReceipt(Receipt r) {
        if (r == null) {
            return;
        }
        if (getReceipt(r.getIdentifier()) != null) {
            return;
        }
        if (null == receipts) {
            receipts = new ArrayList<>();
        }
        receipts.add(r);
        // During updateInventory the side effects are deferred to one batch call.
        if (!updatingInventory) {
            receiptsDidChange();
        }
    }

    /**
     * Restarts every incomplete download, but only on Wi-Fi; setIssues calls this after each
     * change to the list.
     */
    private void checkIncompleteDownload() {
        if (null != issues) {
            for (Issue issue : issues) {
                if (issue.isDownloadIncomplete()) {
                    if (Network.isConnectedToWifi()) {
                        IssueDownloader dl = issue.getDownloader(true);
                        if (null != dl) {
                            dl.start();
                        }
                    }
                }
            }
        }
    }

    public Issue getIssueByIssueId(String issueId) {
        if (issues == null) return null;
        for (Issue i : issues) {
            // TextUtils.equals treats two nulls as equal, so a null id matches an issue whose id
            // is null.
            if (TextUtils.equals(i.getIssueId(), issueId)) {
                return i;
            }
        }
        return null;
    }

    public List<Issue> getIssues() {
        // Returns the field itself, so callers see later replacements only if they call this
        // again.
        return issues;
    }

    private Receipt getReceipt(String identifier) {
        if (receipts == null || identifier == null) {
            return null;
        }

        for (Receipt r : receipts) {
            if (TextUtils.equals(r.getIdentifier(), identifier)) {
                return r;
            }
        }
        return null;
    }

    public String getSubscriptionToken() {
        // The subscription is found by a fixed product identifier; null means no such receipt is
        // held.
        Receipt subscriptionReceipt = getReceipt("com.ixbevo.magazine.test.subscription1year");
        if (subscriptionReceipt == null) {
            return null;
        }
        return subscriptionReceipt.getToken();
    }

    private void loadIssues() {
        issueStore.load();
        loadIssuesFromJson(issueStore.getValues(), false);
    }

    /**
     * fromRemote is true only from on(), so data loaded from the local file is not written
     * straight back. A map without "ebooks" leaves the issues unchanged. Issue.create runs on the
     * calling thread, and only setIssues and the save move to the main thread.
     */
    private void loadIssuesFromJson(Map<String, Object> map, final boolean fromRemote) {
        List<Object> ebooks = MapUtil.getList(map, "ebooks", null);
        Log.d("JSON", String.valueOf(map));
        if (ebooks != null) {
            final List<Issue> issues = Issue.create(ebooks);
            ThreadUtil.runOrPostOnMainThread(new Runnable() {
                @Override
                public void run() {
                    setIssues(issues, fromRemote);
                    if (fromRemote) {
                        saveIssues();
                    }
                }
            });
        }
    }

    private void loadReceipts() {
        receiptStore.load();
        Log.d("receipts", String.valueOf(receiptStore.getValues()));
        List<Object> receiptsJson = receiptStore.getList("receipts");
        Log.d("receipts", String.valueOf(receiptsJson));
        receipts = Receipt.create(receiptsJson);
        Log.d("receipts", String.valueOf(receipts));
    }

    @Override
    public boolean observeNotification(String notification, Object subject, Object info) {
        // Returns true only for connectivity notifications, whichever branch runs.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(notification)) {
            if (Network.isConnected()) {
                if (null != issues) {
                    for (Issue i : issues) {
                        // Only issues that lack content and were flagged by the offline branch
                        // below are restarted.
                        if (!i.hasContent()) {
                            PersistentKeyValueStore store = i.getMetaDataStore();
                            if (null != store && store.getBoolean("resumeWhenOnline", false)) {
                                IssueDownloader dl = i.getDownloader(true);
                                if (null != dl) {
                                    dl.start();
                                }
                            }
                        }
                    }
                }
            } else {
                if (null != issues) {
                    for (Issue i : issues) {
                        if (i.isDownloadIncomplete()) {
                            // false asks for the existing downloader; issues without one are
                            // skipped.
                            IssueDownloader dl = i.getDownloader(false);
                            if (null == dl) {
                                continue;
                            }
                            dl.cancel();
                            // The resume flag is stored only when the cancel actually took effect.
                            if (dl.isCancelled()) {
                                PersistentKeyValueStore store = i.getMetaDataStore();
                                if (null != store) {
                                    store.put("resumeWhenOnline", true);
                                    store.saveLater();
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public void on(UrlAsset u, Listener.Event e) {
        // Only data-availability events with data present are handled; a parse error is logged and
        // the current issues are kept.
        if (e.is("EventDataAvailabilityChange")) {
            if (u.isDataAvailable()) {
                try {
                    Map<String, Object> map = GsonUtil.toMap(u.getData());
                    Log.d("MAGAZINE-PURCHASE", String.valueOf(map));
                    loadIssuesFromJson(map, true);
                } catch (IOException ex) {
                    Log.e(TAG, "!!! Error parsing purchased issues", ex);
                }
            }
        }
    }

    /**
     * Saves first, then notifies listeners, then posts all receipts to the server.
     */
    private void receiptsDidChange() {
        saveReceipts();
        listeners.fire(this, EventReceiptsChanged, receipts);
        verifyReceipts();
    }

    private void saveIssues() {
        List<Map<String, Object>> maps = Issue.toMaps(issues);
        issueStore.getValues().put("ebooks", maps);
        issueStore.save();
    }

    private void saveReceipts() {
        List<Map<String, Object>> maps = Receipt.toMaps(receipts);
        receiptStore.getValues().put("receipts", maps);
        receiptStore.save();
    }

    public void setDefault() {
        defaultInstance = this;
    }

    public void setIssues(List<Issue> issues, boolean fromRemote) {
        // The whole replacement runs under the shelf's lock, and the list passed in is modified in
        // place.
        synchronized (this) {
            List<Issue> oldIssues = this.issues;

            // merge issues instance, as current issue instance might be associated with observing class
            if (issues != null && oldIssues != null) {
                // Entries that equal an old issue are swapped for the old instance. For example,
                // old [A,B] and new [A2,C] with A2 equal to A become [A,C]. B is then destroyed,
                // and C counts as newly bought.
                for (int i = 0; i < issues.size(); i++) {
                    Issue issue = issues.get(i);
                    int foundIndex = oldIssues.indexOf(issue);
                    if (foundIndex >= 0) {
                        issues.set(i, oldIssues.get(foundIndex));
                    }
                }
            }

            List<Issue> issuesToDestroy = ListUtil.minus(oldIssues, issues);
            if (issuesToDestroy != null) {
                for (Issue toDestroy : issuesToDestroy) {
                    toDestroy.destroy();
                }
            }
            this.issues = issues;

            // Auto-download happens only for server updates received on Wi-Fi.
            if (fromRemote && Network.isConnectedToWifi()) {
                List<Issue> newIssues = ListUtil.minus(issues, oldIssues); // newly bought issues
                if (newIssues != null && newIssues.size() > 0) {
                    // Sorts by the issue field in descending order, with null issues or fields
                    // placed last, so the first entry without content is the one downloaded.
                    Collections.sort(newIssues, new Comparator<Issue>() {
                        @Override
                        public int compare(Issue lhs, Issue rhs) {
                            if (lhs == null || lhs.issue == null) return (rhs == null || rhs.issue == null) ? 0 : 1;
                            if (rhs == null || rhs.issue == null) return -1;
                            return rhs.issue.compareTo(lhs.issue);
                        }
                    });
                    // only auto download the latest new bought issue without content
                    for (Issue i : newIssues) {
                        if (!i.hasContent()) {
                            IssueDownloader idl = i.getDownloader(true);
                            idl.start(); // start download new bought issue
                            break;
                        }
                    }
                }
            }
            // Listeners get the merged list before any incomplete downloads are restarted.
            listeners.fire(this, EventIssuesChanged, issues);
            checkIncompleteDownload();
        }
    }

    public void updateInventory(List<Purchase> purchases) {
        if (purchases == null) {
            return;
        }
        // Receipts are rebuilt from the given purchases alone, so any receipt missing from that
        // list is dropped.
        updatingInventory = true;
        receipts.clear();
        for (Purchase purchase : purchases) {
            Log.d("MAGAZINE-PURCHASE", purchase.getSku() + ":" + purchase.getPurchaseState());
            addPurchase(purchase);
        }
        // Runs even for an empty purchase list so the cleared receipts are saved and announced,
        // although verifyReceipts then sends nothing.
        receiptsDidChange();
        updatingInventory = false;
    }

    public void verifyReceipts() {
        // While a request is in flight the call is skipped, and receipts added meanwhile are sent
        // only on the next change.
        if (verifyReceiptsRequest == null || verifyReceiptsRequest.isDownloading()) {
            return;
        }
        if (receipts == null || receipts.size() == 0) {
            return;
        }
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        // Each receipt adds a product_id[] entry and a data[] entry in the same order, so the
        // server can pair them. Two receipts give five parameters once type is appended.
        for (Receipt r : receipts) {
            parameters.add(new BasicNameValuePair("product_id[]", r.getIdentifier()));
            parameters.add(new BasicNameValuePair("data[]", r.getToken()));
        }

        parameters.add(new BasicNameValuePair("type", "google"));
        Log.d("MAGAZINE-PURCHASE", String.valueOf(parameters));
        verifyReceiptsRequest.setParameters(parameters);
        // The reply arrives through on(), which reloads the issues from it.
        verifyReceiptsRequest.refresh(ThreadUtil.getDownloadExecutor());
    }
}
