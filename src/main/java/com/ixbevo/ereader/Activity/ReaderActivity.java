package com.ixbevo.ereader.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbevo.ereader.BookMarkActivity;
import com.ixbevo.ereader.BookmarkMgr;
import com.ixbevo.ereader.R;
import com.ixbevo.ereader.TocActivity;
import com.ixbevo.magazine.model.BookShelf;
import com.ixbevo.magazine.model.Issue;

import java.io.File;

/**
 * Shows an issue's PDF one page at a time. The page here is the zero-based PDF page that
 * BookmarkMgr stores (0 is the cover); TocActivity and BookMarkActivity answer with a one-based
 * "pageno".
 */
public class ReaderActivity extends Activity {

    private Issue issue;
    private String pdfPath;
    private PdfRenderer renderer;
    private ImageView pageView;
    private TextView pageNo;
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An unknown or missing issue id closes the activity before any view or renderer is set
        // up, which is why onDestroy checks the renderer for null.
        issue = BookShelf.getDefault().getIssueByIssueId(getIntent().getStringExtra("issueId"));
        if (issue == null) {
            finish();
            return;
        }
        File pdf = issue.getLocalPdfFile();
        // Bookmarks are saved against this absolute path, together with the zero-based page.
        pdfPath = pdf.getAbsolutePath();

        setTitle(issue.getName());
        setContentView(R.layout.activity_reader);
        pageView = findViewById(R.id.reader_page);
        pageNo = findViewById(R.id.reader_pageno);
        findViewById(R.id.reader_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(page - 1);
            }
        });
        findViewById(R.id.reader_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(page + 1);
            }
        });

        try {
            // The renderer takes over the opened descriptor, and closing the renderer in onDestroy
            // closes the descriptor too.
            renderer = new PdfRenderer(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (Exception | LinkageError e) {
            // An unreadable file, or no PDF engine (as on a JVM test host): the pages stay blank,
            // while the page number, the contents and the bookmarks still work.
            e.printStackTrace();
        }
        // Always opens on the cover, whether or not a renderer could be made.
        showPage(0);
    }

    private void showPage(int index) {
        // Without a renderer the page count is unknown, so only the first page bounds the turning.
        if (index < 0 || (renderer != null && index >= renderer.getPageCount())) {
            return;
        }
        page = index;
        pageNo.setText(String.valueOf(page + 1));
        if (renderer != null) {
            // Only one page of a PdfRenderer may be open at a time, so it is closed before the
            // next showPage opens another.
            PdfRenderer.Page pdfPage = renderer.openPage(page);
            // Rendered to the screen width, with the page's own proportions.
            float scale = (float) getResources().getDisplayMetrics().widthPixels / pdfPage.getWidth();
            // For example, a page 612 wide on a 1080-px screen gives a scale of about 1.76, so a
            // height of 792 becomes 1397 px.
            Bitmap bitmap = Bitmap.createBitmap((int) (pdfPage.getWidth() * scale), (int) (pdfPage.getHeight() * scale), Bitmap.Config.ARGB_8888);
            // The PDF may leave the page background transparent, so the bitmap is filled white
            // before rendering.
            bitmap.eraseColor(Color.WHITE);
            pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pdfPage.close();
            pageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reader, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.reader_toc) {
            // Both lists answer through onActivityResult with request code 0, where the two are
            // not told apart.
            startActivityForResult(new Intent(this, TocActivity.class).putExtra("issueId", issue.getIssueId()), 0);
            return true;
        }
        if (id == R.id.reader_bookmarks) {
            startActivityForResult(new Intent(this, BookMarkActivity.class).putExtra("issueId", issue.getIssueId()), 0);
            return true;
        }
        if (id == R.id.reader_add_bookmark) {
            // Stores the zero-based page shown now.
            new BookmarkMgr(this).insertBM(pdfPath, page);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both lists answer with a one-based page.
        if (resultCode == RESULT_OK && data != null) {
            // A result without "pageno" keeps the current page, and showPage ignores a page
            // outside the document.
            showPage(data.getIntExtra("pageno", page + 1) - 1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (renderer != null) {
            renderer.close();
        }
    }
}
