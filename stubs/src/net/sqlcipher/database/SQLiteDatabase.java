/*
 * Stand-in for SQLCipher's SQLiteDatabase, for builds where SQLCipher's native library cannot
 * load (the JVM, Robolectric). It does NOT encrypt: passphrases are ignored and each call is
 * handed on to android.database.sqlite.SQLiteDatabase on a plain SQLite file. Only the members
 * the app calls are here.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {
  private final android.database.sqlite.SQLiteDatabase db;

  private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
    this.db = db;
  }

  /** SQLCipher loads its native libraries here; the stand-in has none to load. */
  public static void loadLibs(Context context) {
  }

  /**
   * Unlike SQLCipher, whose openOrCreateDatabase takes its own nested CursorFactory type, this
   * takes the framework's CursorFactory, so only null passes to both.
   */
  public static SQLiteDatabase openOrCreateDatabase(String path, String password,
      android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
    return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory));
  }

  public static SQLiteDatabase openOrCreateDatabase(String path, byte[] password,
      android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
    return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory));
  }

  public void execSQL(String sql) {
    db.execSQL(sql);
  }

  public void execSQL(String sql, Object[] bindArgs) {
    db.execSQL(sql, bindArgs);
  }

  public Cursor rawQuery(String sql, String[] selectionArgs) {
    return db.rawQuery(sql, selectionArgs);
  }

  public int getVersion() {
    return db.getVersion();
  }

  public void setVersion(int version) {
    db.setVersion(version);
  }

  public void close() {
    db.close();
  }
}
