package com.ralrevik.android.wink.api.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Serves the Elements table of the ElementDatabaseHelper to the ElementStore. Every uri of this
 * provider means that one table.
 */
public final class APIContentProvider extends ContentProvider {
    private static final String TABLE_NAME = "Elements";

    /**
     * Set by init. The authority is the app's package name plus ".api", as the manifest declares it.
     */
    public static Uri CONTENT_URI;

    private ElementDatabaseHelper mHelper;

    public static void init(Context context) {
        CONTENT_URI = Uri.parse("content://" + context.getPackageName() + ".api/elements");
    }

    @Override
    public boolean onCreate() {
        mHelper = new ElementDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * A row with the same Type and ID is replaced.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = mHelper.getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return rowId != -1 ? ContentUris.withAppendedId(uri, rowId) : null;
    }

    /**
     * All rows go in one transaction; a row with the same Type and ID is replaced.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (db.insertWithOnConflict(TABLE_NAME, null, value, SQLiteDatabase.CONFLICT_REPLACE) != -1) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * A null selection deletes every row.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(TABLE_NAME, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(TABLE_NAME, values, selection, selectionArgs);
    }
}
