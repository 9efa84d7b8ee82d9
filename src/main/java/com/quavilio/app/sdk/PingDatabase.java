/*
 * Keeps pings in one SQLite table, PENDING, whose tbl column says which logical table a row
 * belongs to. addPing inserts rows, getPings reads them back filtered and ordered by id,
 * deletePings removes rows by id once their upload succeeded, and getPingCount counts the rows
 * still waiting. Each call opens the helper's database on demand.
 */
package com.quavilio.app.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored pings. Table 1 (UPLOAD) is where a processor hands a ping over for upload; it is kept
 * in table 2 (PENDING), from which the upload task sends it, until the upload succeeded.
 */
class PingDatabase extends SQLiteOpenHelper {
  /**
   * These are values of the tbl column, not table names; the only SQL table is PENDING.
   */
  static final int UPLOAD = 1;
  static final int PENDING = 2;

  PingDatabase(Context context) {
    // Version 1 of the file; SQLiteOpenHelper calls onCreate only when the database does not exist
    // yet.
    super(context, "AppSdkPings.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // AUTOINCREMENT ids rise with insertion and are not reused after deletes, so ordering by id is
    // ordering by insertion.
    db.execSQL("CREATE TABLE PENDING (id INTEGER PRIMARY KEY AUTOINCREMENT, tbl INTEGER, typeId INTEGER,"
        + " refType INTEGER, sendTime INTEGER, data TEXT, attributes TEXT, options TEXT)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

  long getPingCount() {
    try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM PENDING WHERE tbl = ?",
        new String[] {String.valueOf(PENDING)})) {
      // COUNT(*) gives 0 for an empty table; the moveToFirst fallback also gives 0.
      return c.moveToFirst() ? c.getLong(0) : 0;
    }
  }

  boolean isWritable() {
    return !getWritableDatabase().isReadOnly();
  }

  /** Deletes the given pings and empties the list; false leaves both for the next try. */
  boolean deletePings(List<Long> ids, int table) {
    try {
      SQLiteDatabase db = getWritableDatabase();
      // Each delete also matches tbl, so an id filed under another table value stays. A failure
      // partway leaves the earlier rows deleted but the whole list kept; deleting them again later
      // matches no row.
      for (Long id : ids) {
        db.delete("PENDING", "id = ? AND tbl = ?", new String[] {String.valueOf(id), String.valueOf(table)});
      }
      ids.clear();
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Pings of a table, -1 for typeId or refType meaning any, a limit of 0 or less meaning all.
   */
  List<PendingPingRecord> getPings(int table, int typeId, int refType, int limit, boolean oldestFirst) {
    List<PendingPingRecord> records = new ArrayList<>();
    // Bound arguments arrive as text, and text '-1' never equals the integer -1, so the CAST is
    // what lets -1 mean any. A limit of -1 means no limit in SQLite. For example,
    // getPings(PENDING, -1, 3, 0, true) returns every tbl 2 row with refType 3, oldest first.
    try (Cursor c = getReadableDatabase().rawQuery("SELECT id, typeId, refType, sendTime, data, attributes, options"
        + " FROM PENDING WHERE tbl = ? AND (CAST(? AS INTEGER) = -1 OR typeId = ?) AND (CAST(? AS INTEGER) = -1 OR refType = ?) ORDER BY id "
        + (oldestFirst ? "ASC" : "DESC") + " LIMIT ?", new String[] {String.valueOf(table), String.valueOf(typeId),
        String.valueOf(typeId), String.valueOf(refType), String.valueOf(refType), String.valueOf(limit > 0 ? limit : -1)})) {
      while (c.moveToNext()) {
        // Column indexes follow the SELECT order; sendTime becomes the record's timestamp.
        records.add(new PendingPingRecord(c.getLong(0), c.getInt(1), c.getInt(2), c.getLong(3), c.getString(4),
            c.getString(5), c.getString(6)));
      }
    }
    return records;
  }

  long addPing(int table, int typeId, int refType, long sendTime, String data, String attributes, String options) {
    ContentValues values = new ContentValues();
    // A ping handed to UPLOAD is filed with tbl PENDING, where getPingCount and the upload task
    // look; any other table value is stored as given.
    values.put("tbl", table == UPLOAD ? PENDING : table);
    values.put("typeId", typeId);
    values.put("refType", refType);
    values.put("sendTime", sendTime);
    values.put("data", data);
    values.put("attributes", attributes);
    values.put("options", options);
    // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
    return getWritableDatabase().insert("PENDING", null, values);
  }

  /** A stored ping, or an SDK call handed to the processors (data and the time of the call). */
  static class PendingPingRecord {
    private final long id;
    private final int typeId;
    private final int refType;
    private final long timestamp;
    private final String data;
    private final String attributes;
    private final String options;

    PendingPingRecord(long id, int typeId, int refType, long timestamp, String data, String attributes,
        String options) {
      this.id = id;
      this.typeId = typeId;
      this.refType = refType;
      this.timestamp = timestamp;
      this.data = data;
      this.attributes = attributes;
      this.options = options;
    }

    long getId() {
      return id;
    }

    int getTypeId() {
      return typeId;
    }

    int getRefType() {
      return refType;
    }

    long getTimestamp() {
      return timestamp;
    }

    String getData() {
      return data;
    }

    String getAttributes() {
      return attributes;
    }

    String getOptions() {
      return options;
    }
  }
}
