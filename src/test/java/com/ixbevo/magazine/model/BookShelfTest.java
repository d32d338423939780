/*
 * Follows a book from receipt to shelf, download, reading and deletion through MainActivity's
 * bookshelf tab, with PublisherServer verifying receipts and serving books. The shelf fills and
 * downloads asynchronously, so each step polls with waitFor instead of asserting at once. One test
 * holds up the cover's UI update until the install has finished. One relies on a Wi-Fi connection
 * to start the download without a click. One serves the zip in three held-back parts from a local
 * server, to see progress, cancel, and resumption once the connection returns.
 */
package com.ixbevo.magazine.model;

import static com.ixbevo.ereader.AppTestUtil.connection;
import static com.ixbevo.ereader.AppTestUtil.dropForward;
import static com.ixbevo.ereader.AppTestUtil.idle;
import static com.ixbevo.ereader.AppTestUtil.localServer;
import static com.ixbevo.ereader.AppTestUtil.tab;
import static com.ixbevo.ereader.AppTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.ixbevo.ereader.BookmarkMgr;
import com.ixbevo.ereader.MainActivity;
import com.ixbevo.ereader.R;
import com.ixbevo.util.MapUtil;
import com.radaee.pdf.BMDatabase;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.PublisherServer;
import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
public class BookShelfTest {

    @Test
    public void receiptBringsTheOwnedBookToTheShelfWhoseDownloadMakesItReadableAndDeleteRemovesIt() throws Exception {
        MainActivity main = (MainActivity) StartApp.launch();
        // J9: a paid receipt is verified with the publisher, whose answer becomes the shelf's issues
        Issue issue = paidB001();
        assertEquals("EB001", issue.getIdentifier());
        // A new BookShelf reads from disk, which shows the issue was saved and not only held in
        // memory.
        Issue kept = new BookShelf().getIssueByIssueId("B001");  // kept in ebooks.json
        assertEquals(3, kept.getDownloadParts());
        assertEquals("finance", kept.getCatalogType());

        // J10: the shelf's download button fetches the parts, joins and unzips them
        tab(main, R.id.action_bookshelf);
        // Before the download, the cover offers the download button.
        View download = main.findViewById(R.id.downloadButton);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        View read = main.findViewById(R.id.readButton);
        // The read button appears only after the parts are fetched, joined and unzipped, so
        // polling it waits for the whole install.
        waitFor(20000, () -> read.getVisibility() == View.VISIBLE);
        assertTrue(issue.getLocalPdfFile().isFile() && issue.getLocalTocFile().isFile());
        assertEquals(View.VISIBLE, read.getVisibility());

        // J11: in edit mode the cover's delete button removes the book's files and bookmarks; it can be downloaded again
        BMDatabase marks = new BMDatabase();
        // The assertion below expects BookmarkMgr to read this same file in the app's files
        // folder.
        marks.OpenOrCreate(main.getFilesDir() + "/test.db");
        // The record is keyed by the PDF's absolute path, the same key that queryBM uses below.
        marks.RecItemInsert(marks.RecOpen(issue.getLocalPdfFile().getAbsolutePath()), "P.1", 2);
        marks.Close();
        // The cover's delete button is pressed after edit mode is turned on.
        main.findViewById(R.id.btn_toptrash).performClick();
        main.findViewById(R.id.deleteButton).performClick();
        assertTrue(!issue.hasContent() && !issue.getLocalPdfFile().exists());
        assertEquals(0, new BookmarkMgr(main).queryBM(issue.getLocalPdfFile().getAbsolutePath()).length);
        // Leaving edit mode brings the download button back, so the book can be fetched again.
        main.findViewById(R.id.btn_finish).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.downloadButton).getVisibility());
    }

    @Test
    public void aDownloadThatEndsWhileTheCoverIsBeingUpdatedEndsOnTheCoverToo() throws Exception {
        MainActivity main = (MainActivity) StartApp.launch();
        Issue issue = paidB001();
        tab(main, R.id.action_bookshelf);
        // the cover's first update after the click lasts until the book is downloaded and installed
        CountDownLatch installed = new CountDownLatch(1);
        issue.listeners.addStrong((sender, event) -> {
            if (event.is(Issue.EventDownloadFinished)) {
                installed.countDown();
            } else if (event.is(Issue.EventShouldUpdateUI)) {
                // The wait is capped at 20 s. If the install never comes, the update goes on and
                // the waitFor below fails, instead of the test hanging.
                try {
                    installed.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        main.findViewById(R.id.downloadButton).performClick();
        idle(100);
        View read = main.findViewById(R.id.readButton);
        // Passes only if the download's end still reaches the cover, even though the cover update
        // running at that moment was held up.
        waitFor(20000, () -> read.getVisibility() == View.VISIBLE);
    }

    @Test
    public void onWifiANewlyOwnedBookDownloadsByItself() throws Exception {
        PublisherServer.start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network, the condition under which a newly owned book should
        // download with no click.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // pay marks token-b001 as paid, so the receipt added next verifies.
        PublisherServer.start().pay("token-b001");
        BookShelf.getDefault().addReceipt(new Receipt("com.ixbevo.ereader.b001", "token-b001", "{}"));
        // Nothing here clicks, so only the shelf itself can give B001 content. The null check
        // comes first because the issue reaches the shelf later than the receipt.
        waitFor(20000, () -> BookShelf.getDefault().getIssueByIssueId("B001") != null && BookShelf.getDefault().getIssueByIssueId("B001").hasContent());
        assertTrue(BookShelf.getDefault().getIssueByIssueId("B001").getLocalPdfFile().isFile());
    }

    @Test
    public void theCoverShowsTheDownloadsProgressCancelStopsItAndOneCutOffOfflineResumesWhenOnline() throws Exception {
        // the book's zip in three parts, each held back until the test lets it go
        byte[] zip = PublisherServer.zip(new File("stubs/server/data/books/B001"));
        // Rounds up so that three parts cover every byte. For example, 100 bytes give a size of 34
        // and parts of 34, 34 and 32.
        int size = (zip.length + 2) / 3;
        // firstParts holds back the requests for parts 0 and 1; lastPart holds back part 2.
        CountDownLatch firstParts = new CountDownLatch(1), lastPart = new CountDownLatch(1);
        HttpServer books = localServer(path -> {
            // The last character of the requested path picks the part: 'a' is 0, 'b' is 1, 'c' is
            // 2.
            int i = path.charAt(path.length() - 1) - 'a';
            try {
                (i == 2 ? lastPart : firstParts).await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Part i is bytes i*size up to (i+1)*size, cut at the zip's end.
            return Arrays.copyOfRange(zip, i * size, Math.min(zip.length, (i + 1) * size));
        });
        try {
            MainActivity main = (MainActivity) StartApp.launch();
            // Puts B001 straight on the shelf with the local server as its download URL, skipping
            // receipts. parts and size match the served zip, so progress is counted against it.
            BookShelf.getDefault().setIssues(Issue.create(Collections.<Object>singletonList(MapUtil.toMap(
                    "bookRefId", "B001", "identifier", "EB001", "isbn", "B001", "name", "香港經濟年鑑", "parts", 3, "size", zip.length,
                    "sellingDate", "20170301 000000", "issueDate", "20170301 000000",
                    "downloadURL", "http://localhost:" + books.getAddress().getPort() + "/B001.zip"))), false);
            Issue issue = BookShelf.getDefault().getIssueByIssueId("B001");
            tab(main, R.id.action_bookshelf);
            View download = main.findViewById(R.id.downloadButton), cancel = main.findViewById(R.id.cancelButton);
            TextView status = (TextView) main.findViewById(R.id.statusLabel);

            // J10: the cover shows the download's progress, with its cancel button; two of three parts make two thirds
            download.performClick();
            idle(100);
            // Every part is still held back, so nothing has arrived yet.
            assertEquals("已下載 0.0%", status.getText().toString());
            assertEquals(View.VISIBLE, cancel.getVisibility());
            assertEquals(View.GONE, download.getVisibility());
            firstParts.countDown();
            // Releases parts 0 and 1 while part 2 stays held, so progress stops at about two
            // thirds.
            waitFor(10000, () -> status.getText().toString().startsWith("已下載 66."));

            // J11: the cover's cancel button stops it
            cancel.performClick();
            idle(100);
            // After cancel, the downloader is stopped, the cover shows its download button again,
            // and the book has no content.
            assertFalse(issue.getDownloader(false).isStarted());
            assertEquals(View.VISIBLE, download.getVisibility());
            assertEquals(View.GONE, cancel.getVisibility());
            assertFalse(issue.hasContent());

            // J10: started again, it is cut off by losing the connection and resumes by itself when it is back
            download.performClick();
            idle(100);
            assertEquals(View.VISIBLE, cancel.getVisibility());
            // The returned network info is handed back later to restore the connection.
            NetworkInfo online = connection(main, null);
            // Losing the connection stops the download while part 2 is still held.
            assertFalse(issue.getDownloader(false).isStarted());
            assertEquals(View.VISIBLE, download.getVisibility());
            // Part 2 is released before reconnecting, so the resumed download can complete.
            lastPart.countDown();
            connection(main, online);
            waitFor(20000, issue::hasContent);
            assertTrue(issue.getLocalPdfFile().isFile() && issue.getLocalTocFile().isFile());
            tab(main, R.id.action_bookshelf);
            assertEquals(View.VISIBLE, main.findViewById(R.id.readButton).getVisibility());
        } finally {
            // Releases both latches in every case, so server threads blocked in await can end
            // before the server stops.
            firstParts.countDown();
            lastPart.countDown();
            books.stop(0);
        }
    }

    /** The shelf's issue that the publisher makes of a paid receipt for B001. */
    private static Issue paidB001() throws Exception {
        // PublisherServer must know the token as paid before the receipt arrives, or the receipt
        // would not verify.
        PublisherServer.start().pay("token-b001");
        BookShelf.getDefault().addReceipt(new Receipt("com.ixbevo.ereader.b001", "token-b001", "{}"));
        waitFor(10000, () -> BookShelf.getDefault().getIssueByIssueId("B001") != null);
        return BookShelf.getDefault().getIssueByIssueId("B001");
    }

    @After
    public void tearDown() {
        dropForward();
        BookShelf.defaultInstance = null;  // a new process would make it anew, on the next test's files
    }
}
