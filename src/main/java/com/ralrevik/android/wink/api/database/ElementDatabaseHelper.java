/*
 * Creates and versions the SQLite database persistenceDB, which has one Elements table holding
 * each cached element as JSON keyed by type and ID. An upgrade does not migrate data: it drops the
 * table and creates it again empty.
 */
package com.ralrevik.android.wink.api.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.logging.Logger;

public final class ElementDatabaseHelper extends SQLiteOpenHelper {
    public static final String[] JSON_COLUMNS = new String[]{"Json"};
    public static final String[] TYPE_JSON_COLUMNS = new String[]{"Type", "Json"};
    public static final String[] TYPE_ID_COLUMNS = new String[]{"Type", "ID"};
    private static final String[] ID_COLUMNS = new String[]{"ID"};
    private static final String DATABASE_NAME = "persistenceDB";
    private static final int DATABASE_VERSION = 2;

    public ElementDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        Logger.log("onCreate");
        // Type and ID together must be unique; Name is kept beside the JSON so rows can be looked
        // up by name.
        db.execSQL("CREATE TABLE Elements " +
                "(ID TEXT, Type TEXT, Json TEXT, Name TEXT, " +
                "PRIMARY KEY (Type, ID))");
    }

    /**
     * Raising DATABASE_VERSION above 2 therefore wipes every cached element the first time the
     * database is opened afterwards.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.log("onUpgrade");
        db.execSQL("DROP TABLE IF EXISTS Elements");
        onCreate(db);
    }
}
