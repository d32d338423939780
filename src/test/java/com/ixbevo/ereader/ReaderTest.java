package com.ixbevo.ereader;

import static com.ixbevo.ereader.AppTestUtil.own;
import static com.ixbevo.ereader.AppTestUtil.tab;
import static com.ixbevo.ereader.AppTestUtil.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbevo.ereader.Activity.ReaderActivity;
import com.ixbevo.ereader.util.UI;
import com.ixbevo.magazine.model.BookShelf;
import com.ixbevo.magazine.model.Issue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.PublisherServer;
import standin.StartApp;

/**
 * Reading a downloaded book. Robolectric has no PDF engine, so pages stay blank here and the page
 * number tells where the reader is. The helpers serve the other reader tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Test
    public void readButtonOnTheShelfOpensTheReaderAndTocEntriesMoveIt() throws Exception {
        PublisherServer.start();
        downloaded("B001");
        MainActivity main = (MainActivity) StartApp.launch();
        tab(main, R.id.action_bookshelf);
        main.findViewById(R.id.readButton).performClick();
        // The click only records the intent it starts; Robolectric runs no activity from it, so
        // the test builds the reader from that recorded intent itself.
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("香港經濟年鑑", reader.getTitle().toString());
        assertEquals("1", pageNo(reader));

        shadowOf(reader).clickMenuItem(R.id.reader_toc);
        ShadowActivity.IntentForResult toToc = shadowOf(reader).getNextStartedActivityForResult();
        TocActivity toc = Robolectric.buildActivity(TocActivity.class, toToc.intent).setup().get();
        ListView entries = (ListView) toc.findViewById(R.id.toc_list);
        click(entries, "正文"); // a section's header row leads nowhere
        assertFalse(toc.isFinishing());
        click(entries, "第一章"); // listed on page 2
        // The TOC's result is handed back by hand, with the code and intent the TOC activity set;
        // without this the reader never hears which entry was chosen and stays on page 1.
        shadowOf(reader).receiveResult(toToc.intent, shadowOf(toc).getResultCode(), shadowOf(toc).getResultIntent());
        assertEquals("4", pageNo(reader)); // cover, inside cover, P.1, P.2
    }

    /** Owns the book and puts its PDF and contents where its download leaves them. */
    static void downloaded(String bookRefId) throws Exception {
        own(bookRefId);
        Issue issue = BookShelf.getDefault().getIssueByIssueId(bookRefId);
        File book = new File("stubs/server/data/books/" + bookRefId);
        // Files.copy creates no directories, so the PDF's folder must exist first. It also throws
        // when the target exists, so calling this twice for one book in the same run fails.
        issue.getLocalPdfFile().getParentFile().mkdirs();
        Files.copy(new File(book, bookRefId + ".pdf").toPath(), issue.getLocalPdfFile().toPath());
        Files.copy(new File(book, bookRefId + "-toc.xml").toPath(), issue.getLocalTocFile().toPath());
    }

    /** The reader as UI.openBook starts it for the downloaded B001. */
    static ReaderActivity openReader() throws Exception {
        downloaded("B001");
        // A bare Activity is enough as the host; only the intent that UI.openBook starts from it
        // is read back.
        Activity host = Robolectric.setupActivity(Activity.class);
        UI.openBook(host, "B001");
        return Robolectric.buildActivity(ReaderActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    static String pageNo(ReaderActivity reader) {
        return ((TextView) reader.findViewById(R.id.reader_pageno)).getText().toString();
    }

    /** Clicks the row of the list that shows the given text, as a tap on it does. */
    static void click(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so the match sees this row's
            // own texts and none left over from another row.
            View row = adapter.getView(i, null, list);
            if (views(row, TextView.class).stream().anyMatch(v -> text.contentEquals(v.getText()))) {
                // This fires the list's item click listener with the row, position and id, as a
                // tap does. The first matching row wins.
                list.performItemClick(row, i, adapter.getItemId(i));
                return;
            }
        }
        // No row showed the text, so the test fails here rather than clicking nothing.
        throw new AssertionError(text + " not listed");
    }
}
