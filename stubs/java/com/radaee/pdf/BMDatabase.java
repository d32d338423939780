package com.radaee.pdf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for RadaeePDF's bookmark database (the PDF SDK is not served by any registry here),
 * with the members BookmarkMgr calls. Bookmarks (name, page) are kept per PDF path in an SQLite
 * file. A record is the list of one PDF's bookmarks, in the order they were inserted; items are
 * addressed by their index in that order.
 */
public class BMDatabase {

    private SQLiteDatabase db;
    private final Map<Long, String> records = new HashMap<>();
    private long lastRecord;

    public boolean OpenOrCreate(String dbPath) {
        db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmark (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " path TEXT NOT NULL, name TEXT, page INTEGER)");
        return true;
    }

    public void Close() {
        db.close();
    }

    public long RecOpen(String pdfPath) {
        records.put(++lastRecord, pdfPath);
        return lastRecord;
    }

    public void RecClose(long rec) {
        records.remove(rec);
    }

    public int RecGetCount(long rec) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM bookmark WHERE path = ?", new String[]{records.get(rec)});
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    public void RecItemInsert(long rec, String name, int page) {
        db.execSQL("INSERT INTO bookmark (path, name, page) VALUES (?, ?, ?)", new Object[]{records.get(rec), name, page});
    }

    public String RecItemGetName(long rec, int index) {
        Cursor c = item(rec, index);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public int RecItemGetPage(long rec, int index) {
        Cursor c = item(rec, index);
        try {
            return c.moveToFirst() ? c.getInt(1) : -1;
        } finally {
            c.close();
        }
    }

    public void RecItemRemove(long rec, int index) {
        db.execSQL("DELETE FROM bookmark WHERE id = (SELECT id FROM bookmark WHERE path = ? ORDER BY id LIMIT 1 OFFSET ?)",
                new Object[]{records.get(rec), index});
    }

    private Cursor item(long rec, int index) {
        return db.rawQuery("SELECT name, page FROM bookmark WHERE path = ? ORDER BY id LIMIT 1 OFFSET ?",
                new String[]{records.get(rec), String.valueOf(index)});
    }
}
