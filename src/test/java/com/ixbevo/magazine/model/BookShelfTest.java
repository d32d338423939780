package com.ixbevo.magazine.model;

import static com.ixbevo.ereader.AppTestUtil.dropForward;
import static com.ixbevo.ereader.AppTestUtil.tab;
import static com.ixbevo.ereader.AppTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.ixbevo.ereader.BookmarkMgr;
import com.ixbevo.ereader.MainActivity;
import com.ixbevo.ereader.R;
import com.radaee.pdf.BMDatabase;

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
        PublisherServer.start().pay("token-b001");
        BookShelf.getDefault().addReceipt(new Receipt("com.ixbevo.ereader.b001", "token-b001", "{}"));
        waitFor(10000, () -> BookShelf.getDefault().getIssueByIssueId("B001") != null);
        Issue issue = BookShelf.getDefault().getIssueByIssueId("B001");
        assertEquals("EB001", issue.getIdentifier());
        assertEquals(3, new BookShelf().getIssueByIssueId("B001").getDownloadParts());  // kept in ebooks.json

        // J10: the shelf's download button fetches the parts, joins and unzips them
        tab(main, R.id.action_bookshelf);
        View download = main.findViewById(R.id.downloadButton);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        View read = main.findViewById(R.id.readButton);
        waitFor(20000, () -> read.getVisibility() == View.VISIBLE);
        assertTrue(issue.getLocalPdfFile().isFile() && issue.getLocalTocFile().isFile());
        assertEquals(View.VISIBLE, read.getVisibility());

        // J11: in edit mode the cover's delete button removes the book's files and bookmarks; it can be downloaded again
        BMDatabase marks = new BMDatabase();
        marks.OpenOrCreate(main.getFilesDir() + "/test.db");
        marks.RecItemInsert(marks.RecOpen(issue.getLocalPdfFile().getAbsolutePath()), "P.1", 2);
        marks.Close();
        main.findViewById(R.id.btn_toptrash).performClick();
        main.findViewById(R.id.deleteButton).performClick();
        assertTrue(!issue.hasContent() && !issue.getLocalPdfFile().exists());
        assertEquals(0, new BookmarkMgr(main).queryBM2(issue.getLocalPdfFile().getAbsolutePath()).length);
        main.findViewById(R.id.btn_finish).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.downloadButton).getVisibility());
    }

    @Test
    public void onWifiANewlyOwnedBookDownloadsByItself() throws Exception {
        PublisherServer.start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PublisherServer.start().pay("token-b001");
        BookShelf.getDefault().addReceipt(new Receipt("com.ixbevo.ereader.b001", "token-b001", "{}"));
        waitFor(20000, () -> BookShelf.getDefault().getIssueByIssueId("B001") != null && BookShelf.getDefault().getIssueByIssueId("B001").hasContent());
        assertTrue(BookShelf.getDefault().getIssueByIssueId("B001").getLocalPdfFile().isFile());
    }

    @After
    public void tearDown() {
        dropForward();
        BookShelf.defaultInstance = null;  // a new process would make it anew, on the next test's files
    }
}
