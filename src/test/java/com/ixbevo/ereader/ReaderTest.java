package com.ixbevo.ereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbevo.ereader.Activity.BrowserActivity;
import com.ixbevo.ereader.Activity.ReaderActivity;
import com.ixbevo.ereader.Common.CoreData;
import com.ixbevo.ereader.util.UI;
import com.ixbevo.magazine.model.BookShelf;
import com.ixbevo.magazine.model.Issue;
import com.ixbevo.util.MapUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PublisherServer;

/**
 * Reading a downloaded book: the reader that the read buttons open, its table of contents and
 * bookmarks, and the in-app browser. Robolectric has no PDF engine, so pages stay blank here and
 * the page number tells where the reader is.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @BeforeClass
    public static void standIn() throws Exception {
        PublisherServer.start();
    }

    @Before
    public void setUp() {
        BookShelf.defaultInstance = null; // the shelf of an earlier test's files dir
    }

    @Test
    public void readButtonOnTheShelfOpensTheReaderOnItsFirstPage() throws Exception {
        downloaded("B001");
        MainActivity main = launch();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_bookshelf);
        idle();
        main.findViewById(R.id.readButton).performClick();
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("香港經濟年鑑", reader.getTitle().toString());
        assertEquals("1", pageNo(reader));
    }

    @Test
    public void tocEntryMovesTheReaderToItsPage() throws Exception {
        ReaderActivity reader = openReader();
        shadowOf(reader).clickMenuItem(R.id.reader_toc);
        ShadowActivity.IntentForResult toToc = shadowOf(reader).getNextStartedActivityForResult();
        TocActivity toc = Robolectric.buildActivity(TocActivity.class, toToc.intent).setup().get();
        click((ListView) toc.findViewById(R.id.toc_list), "第一章"); // listed on page 2
        shadowOf(reader).receiveResult(toToc.intent, shadowOf(toc).getResultCode(), shadowOf(toc).getResultIntent());
        assertEquals("4", pageNo(reader)); // cover, inside cover, P.1, P.2
    }

    @Test
    public void bookmarksAddedInTheReaderAreListedOpenedAndRemovedOneByOne() throws Exception {
        ReaderActivity reader = openReader();
        for (int i = 0; i < 4; i++) {
            reader.findViewById(R.id.reader_next).performClick();
        }
        addBookmark(reader); // P.3
        reader.findViewById(R.id.reader_prev).performClick();
        reader.findViewById(R.id.reader_prev).performClick();
        addBookmark(reader); // P.1, stored after P.3 but listed before it

        ShadowActivity.IntentForResult toList = openBookmarks(reader);
        BookMarkActivity list = Robolectric.buildActivity(BookMarkActivity.class, toList.intent).setup().get();
        assertEquals("[P.1, P.3]", names(list).toString());
        click((ListView) list.findViewById(R.id.bm_list), "P.3");
        shadowOf(reader).receiveResult(toList.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("5", pageNo(reader));

        list = Robolectric.buildActivity(BookMarkActivity.class, openBookmarks(reader).intent).setup().get();
        ListView bms = (ListView) list.findViewById(R.id.bm_list);
        bms.getAdapter().getView(0, null, bms).findViewById(R.id.bm_remove).performClick(); // P.1
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        list = Robolectric.buildActivity(BookMarkActivity.class, openBookmarks(reader).intent).setup().get();
        assertEquals("[P.3]", names(list).toString());
    }

    @Test
    public void openBookRefusesABookThatIsNotReadyToRead() {
        own("B002");
        Activity host = Robolectric.setupActivity(Activity.class);
        assertFalse(UI.openBook(host, "B002")); // owned, not downloaded
        assertFalse(UI.openBook(host, "B009")); // not on the shelf
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void inAppBrowserTileOpensItsUrl() {
        MainActivity main = launch();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_info);
        idle();
        GridView tiles = (GridView) main.findViewById(R.id.gridview);
        tiles.getAdapter().getView(0, null, tiles).findViewById(R.id.moreinfolayout).performClick(); // "adv", inappbrowser
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView page = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://publish.example/ereader/web/about/index.html", shadowOf(page).getLastLoadedUrl());
    }

    /** Makes the given catalogue books owned, as the purchased-books service's answer does. */
    private static void own(String... bookRefIds) {
        List<Object> ebooks = new ArrayList<>();
        for (String id : bookRefIds) {
            ebooks.add(MapUtil.toMap("bookRefId", id, "identifier", "E" + id, "isbn", id, "name", "香港經濟年鑑",
                    "downloadURL", "https://publish.example/ereader/books/" + id));
        }
        BookShelf.getDefault().setIssues(Issue.create(ebooks), false);
    }

    /** Owns the book and puts its PDF and contents where its download leaves them. */
    private static void downloaded(String bookRefId) throws Exception {
        own(bookRefId);
        Issue issue = BookShelf.getDefault().getIssueByIssueId(bookRefId);
        File book = new File("stubs/server/data/books/" + bookRefId);
        issue.getLocalPdfFile().getParentFile().mkdirs();
        Files.copy(new File(book, bookRefId + ".pdf").toPath(), issue.getLocalPdfFile().toPath());
        Files.copy(new File(book, bookRefId + "-toc.xml").toPath(), issue.getLocalTocFile().toPath());
    }

    /** The reader as UI.openBook starts it for the downloaded B001. */
    private static ReaderActivity openReader() throws Exception {
        downloaded("B001");
        Activity host = Robolectric.setupActivity(Activity.class);
        UI.openBook(host, "B001");
        return Robolectric.buildActivity(ReaderActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private static void addBookmark(ReaderActivity reader) {
        shadowOf(reader).clickMenuItem(R.id.reader_add_bookmark);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // default name
    }

    private static ShadowActivity.IntentForResult openBookmarks(ReaderActivity reader) {
        shadowOf(reader).clickMenuItem(R.id.reader_bookmarks);
        return shadowOf(reader).getNextStartedActivityForResult();
    }

    private static String pageNo(ReaderActivity reader) {
        return ((TextView) reader.findViewById(R.id.reader_pageno)).getText().toString();
    }

    private static List<String> names(BookMarkActivity list) {
        ListView bms = (ListView) list.findViewById(R.id.bm_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < bms.getAdapter().getCount(); i++) {
            names.add(((TextView) bms.getAdapter().getView(i, null, bms).findViewById(R.id.textViewItem)).getText().toString());
        }
        return names;
    }

    /** Clicks the row of the list that shows the given text, as a tap on it does. */
    private static void click(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (shows(row, text)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView) {
            return text.contentEquals(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Starts the app as the launcher does: the splash loads the config, then opens MainActivity. */
    private static MainActivity launch() {
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        waitFor(() -> CoreData.getAppJson() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        idle();
        return main;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds, while the network answers in real time. */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
