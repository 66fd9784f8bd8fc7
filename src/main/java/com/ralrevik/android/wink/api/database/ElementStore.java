/*
 * Reads and writes cached API elements through a ContentResolver, one row per element holding its
 * type, ID, name and Gson JSON. Lookups by type, or by type and name, return only
 * WinkObjectReference pairs, and get turns one reference back into an element through
 * CacheableApiElement.fromJSON. Each method logs SQLiteException and IllegalArgumentException and
 * carries on with what it has gathered, while get also throws BackingStoreException when a valid
 * reference has no stored element.
 */
package com.ralrevik.android.wink.api.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import app.logging.Logger;

import com.google.common.base.Joiner;
import com.ralrevik.android.wink.api.CacheableApiElement;
import com.ralrevik.android.wink.api.GsonProvider;
import com.ralrevik.android.wink.api.WinkObjectReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.BackingStoreException;

public final class ElementStore {
    public ContentResolver contentResolver;
    /**
     * Public and not final, so a caller may point the store at another URI; every query, delete
     * and insert here goes to it.
     */
    public Uri contentUri = APIContentProvider.CONTENT_URI;

    public ElementStore(Context context) {
        contentResolver = context.getContentResolver();
    }

    /**
     * Type and ID together are the table's primary key. Name is what findByTypesAndNames matches
     * on. Json holds what the default Gson's toJson returns for the element.
     */
    public static ContentValues toContentValues(CacheableApiElement apiElement) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("Type", apiElement.getType());
        contentValues.put("ID", apiElement.getId());
        contentValues.put("Name", apiElement.getName());
        contentValues.put("Json", GsonProvider.getDefaultGson().toJson(apiElement));
        return contentValues;
    }

    /**
     * Returns a reference for each row whose Type is among strings, in cursor order. Every entry
     * must be non-null, because replace is called on it and a NullPointerException is not among
     * the caught exceptions. The values go into the SQL text rather than bound arguments, so the
     * quoting below is what keeps each one literal.
     */
    public final List<WinkObjectReference> findByTypes(Iterable<String> strings) {
        List<WinkObjectReference> winkObjectReferences;
        Cursor cursor;
        winkObjectReferences = new ArrayList<WinkObjectReference>();
        cursor = null;
        try {
            // Escape single quotes so each value stays one SQL string literal
            List<String> escapedStrings = new ArrayList<String>();
            for (String string : strings) {
                escapedStrings.add(string.replace("'", "''"));
            }
            // For types light_bulb and it's this builds 'light_bulb','it''s', giving Type IN
            // ('light_bulb','it''s').
            String stringsInQuotes = "'" + Joiner.on("','").join(escapedStrings) + "'";
            String selection = String.format("Type IN (%s) ", new Object[]{stringsInQuotes});
            cursor = contentResolver.query(
                    contentUri,
                    ElementDatabaseHelper.TYPE_ID_COLUMNS,
                    selection,
                    null,
                    null
            );
            // A null cursor means no rows could be read, so the empty list is returned and finally
            // has nothing to close.
            if (cursor == null) {
                return winkObjectReferences;
            }

            while (cursor.moveToNext()) {
                // Column indexes follow TYPE_ID_COLUMNS: 0 is Type and 1 is ID.
                String object_type = cursor.getString(0);
                String object_id = cursor.getString(1);
                winkObjectReferences.add(new WinkObjectReference(object_type, object_id));
            }
        } catch (SQLiteException sqliteException) {
            Logger.d("database cannot be opened");
        } catch (IllegalArgumentException illegalArgumentException) {
            Logger.d(illegalArgumentException.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return winkObjectReferences;
    }

    /**
     * Works like findByTypes, but both clauses must hold: a row matches when its Type is one of
     * types and its Name is one of names, and the two lists are not paired. For types lock and
     * names Front, a lock named Front matches but a light named Front does not.
     */
    public final List<WinkObjectReference> findByTypesAndNames(Iterable<String> types, Iterable<String> names) {
        List<WinkObjectReference> objArray = new ArrayList<WinkObjectReference>();
        Cursor cursor = null;
        try {
            // Escape single quotes so each value stays one SQL string literal
            List<String> escapedTypes = new ArrayList<String>();
            for (String type : types) {
                escapedTypes.add(type.replace("'", "''"));
            }
            String typeIn = "'" + Joiner.on("','").join(escapedTypes) + "'";
            String typeClause = String.format("Type IN (%s) ", new Object[]{typeIn});

            List<String> escapedNames = new ArrayList<String>();
            for (String name : names) {
                escapedNames.add(name.replace("'", "''"));
            }
            // Names are escaped the same way, so O'Brien becomes 'O''Brien' inside Name IN (...).
            String objectIn = "'" + Joiner.on("','").join(escapedNames) + "'";
            String objectClause = String.format("Name IN (%s) ", new Object[]{objectIn});
            cursor = contentResolver.query(contentUri, ElementDatabaseHelper.TYPE_ID_COLUMNS,
                    typeClause + " AND " + objectClause, null, null);
            if (cursor == null) {
                return objArray;
            } else {
                while (cursor.moveToNext()) {
                    String objectType = cursor.getString(0);
                    String objectId = cursor.getString(1);
                    WinkObjectReference token = new WinkObjectReference(objectType, objectId);
                    objArray.add(token);
                }
            }
        } catch (SQLiteException e) {
            Logger.d("database cannot be opened");
        } catch (IllegalArgumentException e) {
            Logger.d(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return objArray;
    }

    /**
     * Ignores a null or invalid reference. The type and ID are bound as arguments, so no escaping
     * is needed here.
     */
    public final void delete(WinkObjectReference objectToken) {
        if (objectToken == null || !objectToken.isValid()) {
            return;
        }
        try {
            String[] objArgs = new String[]{objectToken.object_type, objectToken.object_id};
            contentResolver.delete(contentUri, "Type=? AND ID=?", objArgs);
        } catch (SQLiteException e) {
            Logger.d("database cannot be opened");
        } catch (IllegalArgumentException e) {
            Logger.d(e.getMessage());
        }
    }

    /**
     * Returns null without throwing for a null or invalid reference, or when a SQLite or argument
     * error is caught. For a valid reference with no matching row, or a row for which fromJSON
     * returns null, it throws BackingStoreException; that exception is not caught here, so it
     * reaches the caller after finally closes the cursor.
     */
    public final CacheableApiElement get(WinkObjectReference objectToken) throws BackingStoreException {
        CacheableApiElement element = null;
        if (objectToken != null && objectToken.isValid()) {
            Cursor cursor = null;
            try {
                String[] objArgs = new String[]{objectToken.object_type, objectToken.object_id};
                cursor = contentResolver.query(contentUri, ElementDatabaseHelper.TYPE_JSON_COLUMNS,
                        "Type=? AND ID=?", objArgs, null);
                if (cursor != null && cursor.moveToFirst()) { // when we get some results
                    // TYPE_JSON_COLUMNS lists Type first and Json second, so index 1 is the JSON,
                    // and index 0, the stored type, is passed to fromJSON as the class name.
                    String json = cursor.getString(1);
                    String className = cursor.getString(0);
                    element = CacheableApiElement.fromJSON(json, className);
                }

                if (element == null) {
                    throw new BackingStoreException("No stored element matching "
                            + objectToken.object_type + "/" + objectToken.object_id);
                }
            } catch (SQLiteException e) {
                Logger.d("database cannot be opened");
            } catch (IllegalArgumentException e) {
                Logger.d(e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return element;
    }

    /**
     * Converts each element with toContentValues into an array sized to the list and sends them
     * all in one bulkInsert call. The list must be non-null; an empty list sends a zero-length
     * array. Failures are only logged, and the caller gets no result that would show them.
     */
    public final void saveAll(List<? extends CacheableApiElement> list) {
        try {
            ContentValues[] contentValues = new ContentValues[list.size()];
            int index = 0;
            Iterator it = list.iterator();
            while (it.hasNext()) {
                contentValues[index] = toContentValues((CacheableApiElement) it.next());
                index++;
            }
            contentResolver.bulkInsert(contentUri, contentValues);
        } catch (SQLiteException e) {
            Logger.d("database cannot be opened");
        } catch (IllegalArgumentException e) {
            Logger.d(e.getMessage());
        }
    }
}
