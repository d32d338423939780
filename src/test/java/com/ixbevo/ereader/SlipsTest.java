package com.ixbevo.ereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.ixbevo.ereader.Activity.ReaderActivity;
import com.ixbevo.ereader.Common.CoreData;
import com.ixbevo.ereader.Fragment.FeedbackPreviewFragment;
import com.ixbevo.ereader.Model.AppConfig;
import com.ixbevo.magazine.model.BookShelf;
import com.ixbevo.magazine.model.Issue;
import com.ixbevo.util.MapUtil;
import com.ixbevo.util.MyFirebaseMessagingService;
import com.ixbevo.util.NotificationCenter;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import standin.PublisherServer;

/**
 * The plain slips of issue 8, each met on the screen where the user meets it, with the app
 * started as the launcher starts it and the stand-in server of stubs/ answering.
 */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {

    @Before
    public void setUp() throws Exception {
        PublisherServer.start();
        // static state that an earlier test's app left behind: its config and its files dir's shelf
        CoreData.setConfigData(new AppConfig());
        BookShelf.defaultInstance = null;
    }

    @After
    public void tearDown() {
        // the next test's application registers its own forward, and this one's context goes
        NotificationCenter.getDefaultNotificationCenter().unregisterBroadcastForward(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Test
    public void ownedBooksRefreshTheLandingStrip() {
        MainActivity main = launch().get();
        assertTrue(priceOf(main, "香港經濟年鑑").getText().toString().endsWith("98"));
        settle(); // every strip's book list has arrived; nothing else rebinds the strip
        own("B001");
        idle();
        assertEquals(main.getString(R.string.read), priceOf(main, "香港經濟年鑑").getText().toString());
    }

    @Test
    public void searchTypedBeforeTheBookListArrivesRunsWhenItArrives() {
        MainActivity main = launch().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_search);
        main.getSupportFragmentManager().executePendingTransactions(); // the book list is now on its way
        EditText query = (EditText) main.findViewById(R.id.searchtext);
        query.setText("投資");
        main.findViewById(R.id.btnStartSearch).performClick();
        final TextView count = (TextView) main.findViewById(R.id.resultCount);
        waitFor(() -> count.getText().toString().endsWith("(1)"));
        assertEquals("投資", query.getText().toString());
    }

    @Test
    public void recycledBookCardsShowTheirOwnBook() {
        own("B002", "B004"); // owned, no print edition, no award
        MainActivity main = launch().get();
        main.showCategoryDetail("財經", "finance", null, null); // B001, B002
        idle();
        assertOwnState(main, (RecyclerView) main.findViewById(R.id.categoryDetailBottom), "投資入門", "香港經濟年鑑");

        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_search);
        idle();
        final RecyclerView results = (RecyclerView) main.findViewById(R.id.searchDetailBottom);
        waitFor(() -> { // B004 家常小菜, B005 名家文集
            ((EditText) main.findViewById(R.id.searchtext)).setText("家");
            return main.findViewById(R.id.btnStartSearch).performClick() && results.getAdapter().getItemCount() == 2;
        });
        assertOwnState(main, (RecyclerView) main.findViewById(R.id.searchDetailBottom), "家常小菜", "名家文集 第一輯");
    }

    @Test
    public void pushNoticeShowsItsAlertInMainActivity() {
        ActivityController<MainActivity> running = launch();
        NotificationManager notices = (NotificationManager) running.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = push("新書上架");
        running.pause().newIntent(tap).resume();
        assertAlert("新書上架");
        assertEquals(0, shadowOf(notices).size()); // handlePush cancelled it by its id

        running.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class, push("限時優惠")).setup();
        assertAlert("限時優惠");
    }

    @Test
    public void feedbackTheServerRefusedIsSavedAndSentWhenOnlineAgain() throws Exception {
        HttpServer refusing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] body = "{\"success\":\"false\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        MainActivity main = launch().get();
        String submitUrl = main.getSubmitURL();
        feedbackUrl("http://localhost:" + refusing.getAddress().getPort() + "/feedback");
        main.showFeedbackForm();
        idle();
        for (View v : views((ViewGroup) main.findViewById(R.id.feedback_root_view))) {
            if (v instanceof EditText && ((EditText) v).getMaxLines() != 1) {
                ((EditText) v).setText("書頁空白"); // the required content field
            } else if (v instanceof TextView && "下一步".contentEquals(((TextView) v).getText())) {
                v.performClick();
            }
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // no reply needed
        idle();
        main.findViewById(R.id.button_submit).performClick();
        final SharedPreferences prefs = main.getSharedPreferences("Feedback", 0);
        try {
            waitFor(() -> prefs.getString("SaveFeedback", null) != null);
        } finally {
            feedbackUrl(submitUrl);
            refusing.stop(0);
        }
        assertTrue(prefs.getString("SaveFeedback", null).contains("書頁空白"));

        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(manager);
        NetworkInfo online = manager.getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        connectivity.setActiveNetworkInfo(online);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> prefs.getString("SaveFeedback", null) == null); // sent, and the server took it
    }

    @Test
    @Config(qualifiers = "large")
    public void detailBarOpensTheDownloadedBookFromTheActivity() throws Exception {
        own("B001");
        File pdf = BookShelf.getDefault().getIssueByIssueId("B001").getLocalPdfFile();
        pdf.getParentFile().mkdirs();
        pdf.createNewFile();
        MainActivity main = launch().get();
        main.showBookDetailByISBN("EB001");
        final TextView read = (TextView) main.findViewById(R.id.detaileprice);
        waitFor(() -> main.getString(R.string.read).contentEquals(read.getText()));
        read.performClick(); // a plain context would need a new task to start the reader in
        assertEquals(ReaderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Starts the app as the launcher does: the splash loads the config, then opens MainActivity. */
    private static ActivityController<MainActivity> launch() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor(() -> CoreData.getAppJson() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
        idle();
        return main;
    }

    /** Points the feedback tile's passData at url, in the config lists that the screens captured. */
    @SuppressWarnings("unchecked")
    private static void feedbackUrl(String url) throws Exception {
        for (Class<?> screen : new Class<?>[] {MainActivity.class, FeedbackPreviewFragment.class}) {
            Field captured = screen.getDeclaredField("moreInfo");
            captured.setAccessible(true);
            for (AppConfig.MoreInfo info : (List<AppConfig.MoreInfo>) captured.get(null)) {
                if ("feedback".equals(info.type)) {
                    info.details.url.passData = url;
                }
            }
        }
    }

    /** Makes the given catalogue books owned, as the purchased-books service's answer does. */
    private static void own(String... bookRefIds) {
        List<Object> ebooks = new ArrayList<>();
        for (String id : bookRefIds) {
            ebooks.add(MapUtil.toMap("bookRefId", id, "identifier", "E" + id, "isbn", id,
                    "downloadURL", "https://publish.example/ereader/books/" + id, "issueDate", "20170301 000000", "sellingDate", "20170301 000000"));
        }
        BookShelf.getDefault().setIssues(Issue.create(ebooks), false);
    }

    /** The push job: the message becomes a notification, whose tap intent is returned. */
    private static Intent push(String alert) {
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("alert", alert).build());
        NotificationManager notices = (NotificationManager) HkejApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        List<android.app.Notification> all = shadowOf(notices).getAllNotifications();
        return shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
    }

    private static void assertAlert(String message) {
        idle();
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Binds one card to the owned book, then recycles it for the other, as scrolling does. */
    private static void assertOwnState(MainActivity main, final RecyclerView list, String owned, String other) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder card = adapter.createViewHolder(list, adapter.getItemViewType(positionOf(list, owned)));
        adapter.bindViewHolder(card, positionOf(list, owned));
        assertEquals(main.getString(R.string.read), text(card.itemView, R.id.btn_EBookPrice));
        adapter.bindViewHolder(card, positionOf(list, other));
        assertTrue(text(card.itemView, R.id.btn_EBookPrice).startsWith(main.getString(R.string.HKD)));
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.bookAward).getVisibility());
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.rbookname).getVisibility());
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.btn_RBookPrice).getVisibility());
    }

    private static int positionOf(RecyclerView list, String title) {
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder h = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(h, i);
            View t = h.itemView.findViewById(R.id.bookTitle);
            if (t != null && title.contentEquals(((TextView) t).getText())) {
                return i;
            }
        }
        throw new AssertionError(title + " not listed");
    }

    /** The e-book button of the landing strip's card that shows the given title. */
    private static TextView priceOf(MainActivity main, final String title) {
        final View[] card = new View[1];
        waitFor(() -> {
            for (View v : views((ViewGroup) main.findViewById(R.id.maincontainer))) {
                if (v instanceof TextView && title.contentEquals(((TextView) v).getText())) {
                    for (View p = v; p != null; p = (View) p.getParent()) {
                        if (p.findViewById(R.id.btn_EBookPrice) != null) {
                            card[0] = p.findViewById(R.id.btn_EBookPrice);
                            return true;
                        }
                    }
                }
            }
            return false;
        });
        return (TextView) card[0];
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<View> views(ViewGroup root) {
        List<View> all = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            all.add(v);
            if (v instanceof ViewGroup) {
                all.addAll(views((ViewGroup) v));
            }
        }
        return all;
    }

    /** Runs what is due on the main looper, including a layout pass. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets answers that are still on their way arrive. */
    private static void settle() {
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper until the condition holds, while the network answers in real time. */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
