/*
 * Reads, adds and deletes per-PDF bookmarks in a database file under the app's files directory,
 * which is opened or created when the manager is built. Each operation opens the record for a PDF
 * path, works on it, closes it, and then closes the database. So one manager serves a single
 * operation, and callers create a new one each time. Insertion is interactive: a dialog proposes a
 * default name, and the database is closed whichever way the dialog ends.
 */
package com.ixbevo.ereader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.radaee.pdf.BMDatabase;

import java.util.Arrays;
import java.util.Comparator;

public class BookmarkMgr {

    private final BMDatabase db;
    private final String dbPath;
    private final Context ctx;


    public BookmarkMgr(Context ctx) {
        this.ctx = ctx;
        db = new BMDatabase();
        dbPath = this.ctx.getFilesDir().getAbsolutePath() + "/test.db";
        db.OpenOrCreate(dbPath);
    }

    private String getDefaultBmn(final int pageno) {
        // Page 0 gets the cover name and page 1 the inside-cover name. Any other page is labeled
        // with one less than its number, so page 5 becomes P.4.
        return pageno == 0
                ? this.ctx.getResources().getString(R.string.thumb_cover_name)
                : pageno == 1
                    ? this.ctx.getResources().getString(R.string.thumb_cover_inside_page)
                    : ("P." + String.valueOf(pageno-1));
    }

    public void insertBM(final String pdfPath, final int pageno) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this.ctx);

        alert.setTitle(R.string.action_bookmark_title);
        alert.setMessage(R.string.dialog_insert_bm);

        // Set an EditText view to get user input
        final EditText input = new EditText(this.ctx);
        input.setText(getDefaultBmn(pageno));
        // Places the cursor at the end of the suggested name so typing appends to it.
        input.setSelection(getDefaultBmn(pageno).length());
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // A blank name stores nothing and shows the prompt again as a toast.
                String bmnName = input.getText().toString().trim();
                if (bmnName != null && bmnName.length() != 0) {
                    long rec = db.RecOpen(pdfPath);
                    db.RecItemInsert(rec, bmnName, pageno);
                    db.RecClose(rec);
                    db.Close();
                } else {
                    db.Close();
                    Toast.makeText(ctx,
                            ctx.getString(R.string.dialog_insert_bm), Toast.LENGTH_LONG).show();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                db.Close();
            }
        });

        // Dismissed with the back key or a touch outside.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                db.Close();
            }
        });

        // Returns before the user answers, leaving the database open until one of the dialog
        // callbacks closes it.
        alert.show();
    }

    public BMItem[] queryBM(final String pdfPath) {
        final long rec = db.RecOpen(pdfPath);
        final int count = db.RecGetCount(rec);
        // A record with no bookmarks yields an empty array rather than null.
        final BMItem bms[] = new BMItem[count];
        for (int i = 0; i < count; ++i) {
            final String name = db.RecItemGetName(rec, i);
            final int pageno = db.RecItemGetPage(rec, i);
            bms[i] = new BMItem(pageno,name);
        }

        db.RecClose(rec);
        db.Close();

        // Sorted by page number, so indexes of the returned array may differ from record indexes.
        Arrays.sort(bms, new Comparator<BMItem>() {
            @Override
            public int compare(BMItem lhs, BMItem rhs) {
                // Orders bookmarks by ascending page. Arrays.sort on objects is stable, so
                // bookmarks on the same page keep their record order.
                return lhs.pageNo > rhs.pageNo ? 1 : (lhs.pageNo == rhs.pageNo ? 0 : -1);
            }
        });

        return bms;
    }

    public void removeBM(final String pdfPath, final BMItem rm) {
        final long rec = db.RecOpen(pdfPath);
        final int count = db.RecGetCount(rec);
        // Removes the first record with rm's page and name, as list positions follow page order.
        for (int i = 0; i < count; ++i) {
            if (db.RecItemGetPage(rec, i) == rm.pageNo && rm.itemName.equals(db.RecItemGetName(rec, i))) {
                db.RecItemRemove(rec, i);
                break;
            }
        }
        db.RecClose(rec);
        db.Close();
    }

    public void removeAllBM(final String pdfPath) {
        final long rec = db.RecOpen(pdfPath);
        final int count = db.RecGetCount(rec);
        for (int i = 0; i < count; ++i) {
            db.RecItemRemove(rec, 0);
        }

        db.RecClose(rec);
        db.Close();
    }
}
