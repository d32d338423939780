/*
 * Exercises MainActivity with the app started through the splash against PublisherServer, and
 * against AppTestUtil.localServer where a failing or counting server is needed. Tests cover owned
 * books changing the shop's cards, searches and page changes made while a book list is still on
 * its way, push notices and the owned-books sync they start, feedback kept and sent again when the
 * server refuses or fails, and an error status from the book list service. HTTP answers arrive on
 * real threads, so tests wait with waitFor, which lets real time and the looper clock run. setUp
 * and tearDown reset the static state that one test's app leaves behind.
 */
package com.ixbevo.ereader;

import static com.ixbevo.ereader.AppTestUtil.click;
import static com.ixbevo.ereader.AppTestUtil.connection;
import static com.ixbevo.ereader.AppTestUtil.dropForward;
import static com.ixbevo.ereader.AppTestUtil.idle;
import static com.ixbevo.ereader.AppTestUtil.localServer;
import static com.ixbevo.ereader.AppTestUtil.own;
import static com.ixbevo.ereader.AppTestUtil.page;
import static com.ixbevo.ereader.AppTestUtil.splash;
import static com.ixbevo.ereader.AppTestUtil.tab;
import static com.ixbevo.ereader.AppTestUtil.texts;
import static com.ixbevo.ereader.AppTestUtil.views;
import static com.ixbevo.ereader.AppTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.ixbevo.ereader.Activity.ReaderActivity;
import com.ixbevo.ereader.Common.CoreData;
import com.ixbevo.ereader.Fragment.FeedbackPreviewFragment;
import com.ixbevo.ereader.Model.AppConfig;
import com.ixbevo.magazine.model.BookShelf;
import com.ixbevo.magazine.model.Receipt;
import com.ixbevo.util.MyFirebaseMessagingService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PublisherServer;

/**
 * The plain slips of issue 8, the push notice's sync of the owned books, and the screens' ways with a server that fails or answers late,
 * each met on the screen where the user meets it, with the app started as the launcher starts it and the stand-in server of stubs/
 * answering.
 */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {

    @Before
    public void setUp() throws Exception {
        // The server must be up before launch's splash asks it for the config.
        PublisherServer.start();
        // static state that an earlier test's app left behind: its config and its files dir's shelf
        CoreData.setConfigData(new AppConfig());
        BookShelf.defaultInstance = null;
    }

    @After
    public void tearDown() {
        // Removes this test's connectivity forward, so that the next Application can register its
        // own.
        dropForward();
    }

    @Test
    public void ownedBooksRefreshTheLandingStrip() {
        MainActivity main = launch().get();
        // While the book is not owned, its landing card shows a price.
        assertTrue(priceOf(main, "香港經濟年鑑").getText().toString().endsWith("98"));
        long end = System.currentTimeMillis() + 1500; // every strip's book list has arrived; nothing else rebinds the strip
        // A condition on real time alone makes waitFor a pause that still moves the looper on.
        waitFor(15000, () -> System.currentTimeMillis() > end);
        // own replaces the shelf's issues; the strip must rebind from that change alone and show
        // the read label.
        own("B001");
        idle(100);
        assertEquals(main.getString(R.string.read), priceOf(main, "香港經濟年鑑").getText().toString());
    }

    @Test
    public void searchTypedBeforeTheBookListArrivesRunsWhenItArrives() {
        MainActivity main = launch().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_search);
        main.getSupportFragmentManager().executePendingTransactions(); // the book list is now on its way
        EditText query = (EditText) main.findViewById(R.id.searchtext);
        query.setText("投資");
        // The search is clicked before the list has arrived, so it must be held until the list
        // comes.
        main.findViewById(R.id.btnStartSearch).performClick();
        final TextView count = (TextView) main.findViewById(R.id.resultCount);
        // The count ends in (1) only once the held search has run on the list that arrived.
        waitFor(15000, () -> count.getText().toString().endsWith("(1)"));
        // The query text must survive the list's arrival.
        assertEquals("投資", query.getText().toString());
    }

    @Test
    public void recycledBookCardsShowTheirOwnBook() {
        own("B002", "B004"); // owned, no print edition, no award
        MainActivity main = launch().get();
        main.showCategoryDetail("財經", "finance", null, null); // B001, B002
        idle(100);
        // The owned title is bound first, then the same card is rebound for the other, to catch
        // state left over from the owned book.
        assertOwnState(main, (RecyclerView) main.findViewById(R.id.categoryDetailBottom), "投資入門", "香港經濟年鑑");

        tab(main, R.id.action_search);
        final RecyclerView results = (RecyclerView) main.findViewById(R.id.searchDetailBottom);
        waitFor(15000, () -> { // B004 家常小菜, B005 名家文集
            ((EditText) main.findViewById(R.id.searchtext)).setText("家");
            return main.findViewById(R.id.btnStartSearch).performClick() && results.getAdapter().getItemCount() == 2;
        });
        assertOwnState(main, (RecyclerView) main.findViewById(R.id.searchDetailBottom), "家常小菜", "名家文集 第一輯");
    }

    @Test
    @Config(qualifiers = "large")
    public void ownedBookTheShelfFilesUnderAnotherIdLeadsToTheShelf() {
        own("B001");
        BookShelf.getDefault().getIssueByIssueId("B001").setIssueId("B001-2"); // owned by its identifier only
        MainActivity main = launch().get();
        assertLeadsToTheShelf(main); // the landing strip
        main.showCategoryDetail("財經", "finance", null, null);
        idle(100);
        // The category page's card for the same book must lead to the shelf as well.
        assertLeadsToTheShelf(main);
        tab(main, R.id.action_search);
        final RecyclerView results = (RecyclerView) main.findViewById(R.id.searchDetailBottom);
        waitFor(15000, () -> {
            ((EditText) main.findViewById(R.id.searchtext)).setText("年鑑");
            return main.findViewById(R.id.btnStartSearch).performClick() && results.getAdapter().getItemCount() == 1;
        });
        // The search result's card must lead to the shelf too.
        assertLeadsToTheShelf(main);
        for (int button : new int[] {R.id.detaileprice, R.id.btn_EBookPrice}) { // the book page's floating bar, the page's own
            // EB001 is the identifier that own gives B001, so the detail page finds the owned book
            // by it.
            main.showBookDetailByISBN("EB001");
            // The ISBN line appears only once the book's data has loaded.
            waitFor(15000, () -> texts(main).contains("ISBN : 9789620000011"));
            main.findViewById(button).performClick();
            idle(100);
            // Both buttons must open the shelf rather than a purchase.
            assertTrue(page(main) instanceof BookShelfFragment);
        }
    }

    @Test
    public void pushNoticeShowsItsAlertInMainActivity() {
        ActivityController<MainActivity> running = launch();
        NotificationManager notices = (NotificationManager) running.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = push("新書上架");
        // pause, newIntent and resume are how a running activity receives a new intent, here the
        // notice's tap.
        running.pause().newIntent(tap).resume();
        assertAlert("新書上架");
        assertEquals(0, shadowOf(notices).size()); // handlePush cancelled it by its id

        // Once MainActivity is destroyed, a tap starts it afresh with the push intent, and that
        // start must show the alert too.
        running.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class, push("限時優惠")).setup();
        assertAlert("限時優惠");
    }

    @Test
    public void pushNoticeWithAnIssueIdSyncsTheOwnedBooks() throws Exception {
        ActivityController<MainActivity> running = launch();
        // The server has not yet marked this receipt's token as paid, so the first sync grants no
        // book.
        BookShelf.getDefault().addReceipt(new Receipt("com.ixbevo.ereader.b001", "token-pending", "{}"));
        long end = System.currentTimeMillis() + 2000; // its first check finds the purchase not yet paid
        waitFor(15000, () -> System.currentTimeMillis() > end);
        assertNull(BookShelf.getDefault().getIssueByIssueId("B001"));
        // Marks the token paid; only a new sync, started here by a push that carries an issueID,
        // can find it.
        PublisherServer.start().pay("token-pending");
        running.pause().newIntent(push("新書已入書架", "issueID", "B001")).resume();
        // The book appears on the shelf once the sync after the push has run.
        waitFor(15000, () -> BookShelf.getDefault().getIssueByIssueId("B001") != null);
    }

    @Test
    public void feedbackTheServerRefusedIsSavedAndSentWhenOnlineAgain() throws Exception {
        // Every request gets a JSON body whose success is false, so the server is reached but
        // refuses.
        HttpServer refusing = localServer(path -> "{\"success\":\"false\"}".getBytes());
        MainActivity main = launch().get();
        // Kept to restore the real address afterwards, since the config lists are static and
        // outlive the test.
        String submitUrl = main.getSubmitURL();
        feedbackUrl("http://localhost:" + refusing.getAddress().getPort() + "/feedback");
        submitFeedback(main, "書頁空白");
        final SharedPreferences prefs = main.getSharedPreferences("Feedback", 0);
        try {
            // The refused feedback is saved in the Feedback preferences under SaveFeedback.
            waitFor(15000, () -> prefs.getString("SaveFeedback", null) != null);
        } finally {
            // Restored before the resend, so that the saved feedback goes to the configured
            // server.
            feedbackUrl(submitUrl);
            refusing.stop(0);
        }
        assertTrue(prefs.getString("SaveFeedback", null).contains("書頁空白"));

        // The inner call goes offline and returns the connection the app had; the outer call
        // brings it back, and each change is broadcast, so coming back online starts the resend.
        connection(main, connection(main, null));
        // The saved entry is gone once the send has succeeded.
        waitFor(15000, () -> prefs.getString("SaveFeedback", null) == null); // sent, and the server took it
    }

    @Test
    public void feedbackThatCannotBeSentIsSavedAndTheUserIsTold() throws Exception {
        // Every path gets null, so localServer answers with status 500 and no body.
        HttpServer failing = localServer(path -> null);
        MainActivity main = launch().get();
        String submitUrl = main.getSubmitURL();
        SharedPreferences prefs = main.getSharedPreferences("Feedback", 0);
        try {
            // no feedback address in the config; one that answers with an error status
            for (String url : new String[] {null, "http://localhost:" + failing.getAddress().getPort() + "/feedback"}) {
                // Cleared, so that each case must save the feedback afresh.
                prefs.edit().clear().commit();
                feedbackUrl(url);
                submitFeedback(main, "缺頁");
                // Waits for the failure message, which says the feedback will be sent later.
                waitFor(15000, () -> "提交失敗,稍後自動發送".equals(latestAlert()));
                assertTrue(prefs.getString("SaveFeedback", "").contains("缺頁"));
            }
        } finally {
            feedbackUrl(submitUrl);
            failing.stop(0);
        }
    }

    @Test
    public void bookListRefusedWithAnErrorStatus() throws Exception {
        HttpServer failing = localServer(path -> null);
        ActivityController<MainActivity> running = launch();
        MainActivity main = running.get();
        // Set after launch, so the landing's lists came from PublisherServer and only later
        // requests reach the failing server.
        bookListAt(failing);
        try {
            main.showCategoryDetail("財經", "finance", null, null);
            main.getSupportFragmentManager().executePendingTransactions(); // its book list is on its way
            Configuration turned = new Configuration(main.getResources().getConfiguration());
            turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
            // The configuration change happens while the request is still pending.
            running.configurationChange(turned); // before it comes
            waitFor(15000, () -> main.getString(R.string.conn_check).equals(latestAlert())); // the category page tells
            assertEquals(1, ((RecyclerView) main.findViewById(R.id.categoryDetailBottom)).getAdapter().getItemCount()); // its banner

            tab(main, R.id.action_search);
            ((EditText) main.findViewById(R.id.searchtext)).setText("投資");
            main.findViewById(R.id.btnStartSearch).performClick();
            final TextView count = (TextView) main.findViewById(R.id.resultCount);
            // With no book list, the search must report zero results rather than keep waiting.
            waitFor(15000, () -> count.getText().toString().equals(main.getString(R.string.resultCount) + "(0)")); // the search finds nothing
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void pagesLeftBeforeTheirBookListComesIgnoreIt() throws Exception {
        // The count is atomic because the server's handler threads increment it.
        final AtomicInteger asked = new AtomicInteger();
        HttpServer books = localServer(path -> {
            asked.incrementAndGet();
            return catalogue().getBytes(StandardCharsets.UTF_8);
        });
        MainActivity main = launch().get();
        bookListAt(books);
        BottomNavigationView tabs = (BottomNavigationView) main.findViewById(R.id.bottom_navigation);
        try {
            tabs.setSelectedItemId(R.id.action_search);
            main.getSupportFragmentManager().executePendingTransactions(); // the book list is on its way
            main.findViewById(R.id.btnStartSearch).performClick(); // held back until it comes
            // The search page is left before its list arrives.
            tabs.setSelectedItemId(R.id.action_bookshelf);
            main.getSupportFragmentManager().executePendingTransactions();
            // The detail page asks for the list too and is left by back before the answer comes.
            main.showBookDetailByISBN("EB001");
            main.getSupportFragmentManager().executePendingTransactions(); // the book is looked up
            main.onBackPressed();
            main.getSupportFragmentManager().executePendingTransactions();
            waitFor(15000, () -> asked.get() >= 2); // both answered
            long end = System.currentTimeMillis() + 1000; // and their answers delivered
            waitFor(15000, () -> System.currentTimeMillis() > end);
            // Late answers must neither bring back the pages that were left nor replace the shelf
            // that is shown.
            assertTrue(page(main) instanceof BookShelfFragment);
        } finally {
            books.stop(0);
        }
    }

    @Test
    @Config(qualifiers = "large")
    public void detailBarOpensTheDownloadedBookFromTheActivity() throws Exception {
        own("B001");
        File pdf = BookShelf.getDefault().getIssueByIssueId("B001").getLocalPdfFile();
        pdf.getParentFile().mkdirs();
        // An empty file where the PDF goes lets the detail bar treat the book as downloaded and
        // show the read label.
        pdf.createNewFile();
        MainActivity main = launch().get();
        main.showBookDetailByISBN("EB001");
        final TextView read = (TextView) main.findViewById(R.id.detaileprice);
        waitFor(15000, () -> main.getString(R.string.read).contentEquals(read.getText()));
        read.performClick(); // a plain context would need a new task to start the reader in
        // The reader was started from the activity itself.
        assertEquals(ReaderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Starts the app as the launcher does: the splash loads the config, then opens MainActivity. */
    private static ActivityController<MainActivity> launch() {
        // splash returns the intent that WelcomeActivity started, and MainActivity is built from
        // it as the launcher's start would build it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, splash()).setup();
        idle(100);
        return main;
    }

    /** Opens the feedback form, fills its required content field with text, and submits it needing no reply. */
    private static void submitFeedback(MainActivity main, String text) {
        main.showFeedbackForm();
        idle(100);
        View form = main.findViewById(R.id.feedback_root_view);
        for (EditText field : views(form, EditText.class)) {
            // Single-line fields are skipped, and every other field gets the text.
            if (field.getMaxLines() != 1) {
                field.setText(text); // the required content field
            }
        }
        click(form, "下一步");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // no reply needed
        idle(100);
        // The submission goes to whatever address the feedback tile's passData holds at this
        // moment.
        main.findViewById(R.id.button_submit).performClick();
    }

    /** Points the config's book list service at the server. */
    private static void bookListAt(HttpServer server) {
        // Changes the static config in place; only pages that ask for the list after this reach
        // the server.
        CoreData.getAppJson().get(0).bookListURL = "http://localhost:" + server.getAddress().getPort() + "/books";
    }

    /** The stand-in's catalogue of all books, as the book list service answers it. */
    private static String catalogue() {
        try {
            // Read on every request, so the local server answers with the file's current content.
            return new String(Files.readAllBytes(new File("stubs/server/data/catalogue.json").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Points the feedback tile's passData at url, in the config lists that the screens captured. */
    @SuppressWarnings("unchecked")
    private static void feedbackUrl(String url) throws Exception {
        // Both screens' static moreInfo lists are changed, so the new address reaches the
        // submission whichever list it is read from.
        for (Class<?> screen : new Class<?>[] {MainActivity.class, FeedbackPreviewFragment.class}) {
            Field captured = screen.getDeclaredField("moreInfo");
            captured.setAccessible(true);
            for (AppConfig.MoreInfo info : (List<AppConfig.MoreInfo>) captured.get(null)) {
                if ("feedback".equals(info.type)) {
                    // A null url leaves the config without a feedback address.
                    info.details.url.passData = url;
                }
            }
        }
    }

    /** The push job: the message becomes a notification, whose tap intent is returned. */
    private static Intent push(String alert, String... more) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("alert", alert);
        // more holds key and value pairs, added as further data entries; an odd count throws at
        // more[i + 1].
        for (int i = 0; i < more.length; i += 2) {
            message.addData(more[i], more[i + 1]);
        }
        // Calls the service's handler directly, as a delivered message would.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message.build());
        NotificationManager notices = (NotificationManager) HkejApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        List<android.app.Notification> all = shadowOf(notices).getAllNotifications();
        // The last notification posted is taken as this message's; the saved intent of its
        // PendingIntent is what a tap would send.
        return shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
    }

    private static void assertAlert(String message) {
        // Gives the alert dialog time to show before its message is read.
        idle(100);
        assertEquals(message, latestAlert());
    }

    /** The message of the dialog shown last, or null. */
    private static String latestAlert() {
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf keeps a dialog without a message from throwing and gives the text null
        // for it.
        return shown == null ? null : String.valueOf(shadowOf(shown).getMessage());
    }

    /** Binds one card to the owned book, then recycles it for the other, as scrolling does. */
    private static void assertOwnState(MainActivity main, final RecyclerView list, String owned, String other) {
        // More than one item means the list's books have arrived, not only its banner.
        waitFor(15000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        RecyclerView.Adapter adapter = list.getAdapter();
        // The card is made for the owned book's view type and reused for the other book, as
        // RecyclerView reuses cards while scrolling.
        RecyclerView.ViewHolder card = adapter.createViewHolder(list, adapter.getItemViewType(positionOf(list, owned)));
        adapter.bindViewHolder(card, positionOf(list, owned));
        assertEquals(main.getString(R.string.read), text(card.itemView, R.id.btn_EBookPrice));
        adapter.bindViewHolder(card, positionOf(list, other));
        // The other book is not owned, so the card must show a price again.
        assertTrue(text(card.itemView, R.id.btn_EBookPrice).startsWith(main.getString(R.string.HKD)));
        // The award and print-edition views, hidden for the owned book, must show again for the
        // other.
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.bookAward).getVisibility());
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.rbookname).getVisibility());
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.btn_RBookPrice).getVisibility());
    }

    /** The e-book button of the shown card of 香港經濟年鑑 (B001) opens the shelf. */
    private static void assertLeadsToTheShelf(MainActivity main) {
        priceOf(main, "香港經濟年鑑").performClick();
        idle(100);
        assertTrue(page(main) instanceof BookShelfFragment);
    }

    private static int positionOf(RecyclerView list, String title) {
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position is bound to a fresh card to read its title; rows without a title view,
            // such as a banner, are skipped.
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
        // Polls, since the strip may not be bound yet.
        waitFor(15000, () -> {
            for (TextView v : views(main.findViewById(R.id.maincontainer), TextView.class)) {
                if (title.contentEquals(v.getText())) {
                    // Walks up from the title to the nearest ancestor that contains an e-book
                    // button; that ancestor is the title's card.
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
        // Assumes the view with that id is a TextView; a missing view throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
