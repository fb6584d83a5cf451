/*
 * Stand-in for SQLCipher's SupportFactory, for builds where SQLCipher's native library cannot
 * load (the JVM, Robolectric). It does NOT encrypt: the passphrase is ignored and every database
 * is opened as a plain SQLite file through androidx.sqlite's framework helper.
 */
package net.sqlcipher.database;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class SupportFactory implements SupportSQLiteOpenHelper.Factory {
  private final FrameworkSQLiteOpenHelperFactory delegate = new FrameworkSQLiteOpenHelperFactory();

  /**
   * SQLCipher's SupportFactory by default zeroes this passphrase array after opening; here it
   * stays untouched.
   */
  public SupportFactory(byte[] passphrase) {
    // Not used: this stand-in does not encrypt.
  }

  @Override
  public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
    return delegate.create(configuration);
  }
}
