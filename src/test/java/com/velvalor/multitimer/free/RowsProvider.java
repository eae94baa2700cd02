/*
 * A content provider stub for tests: query ignores its uri, projection, selection and order and
 * returns a MatrixCursor filled from the static columns and rows a test sets beforehand, while
 * every write answers null or 0.
 */
package com.velvalor.multitimer.free;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** A content provider whose every query answers the rows a test sets. */
public class RowsProvider extends ContentProvider {
    /**
     * Static, so a test and whatever provider instance is created share them; both must be set
     * before a query, since a null rows array throws in the loop.
     */
    public static String[] columns;
    public static Object[][] rows;

    public boolean onCreate() {
        return true;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(columns);
        // Each row must have one value for each column, or MatrixCursor.addRow throws.
        for (Object[] row : rows) {
            c.addRow(row);
        }
        return c;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
