/*
 * Detects whether a database file is missing, plain SQLite or encrypted by reading its first
 * bytes, and migrates a plain file to an encrypted one through SQLCipher. Migration opens both
 * files and replays the schema from sqlite_master into the new file. It copies each table's rows
 * with their storage types, copies the user version and closes both files. Only then does it swap
 * the new file in.
 */
package com.norvinia.time_attendance.layout

import android.content.Context
import android.database.Cursor
import net.sqlcipher.database.SQLiteDatabase
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Tells apart a missing, a plain and an encrypted database file, and converts a plain file into
 * an encrypted one with the same tables, rows and version.
 */
object DatabaseEncryptor {

    enum class DatabaseFileState { DOES_NOT_EXIST, UNENCRYPTED, ENCRYPTED }

    /**
     * Every plain SQLite file starts with these 16 bytes; an encrypted file starts with random
     * bytes instead.
     */
    private val SQLITE_HEADER = "SQLite format 3\u0000".toByteArray(Charsets.US_ASCII)

    /**
     * A missing or empty file counts as DOES_NOT_EXIST: SQLite creates it anew on open.
     */
    fun getFileState(dbPath: File): DatabaseFileState {
        if (!dbPath.exists() || dbPath.length() == 0L) return DatabaseFileState.DOES_NOT_EXIST
        val header = ByteArray(SQLITE_HEADER.size)
        // A file shorter than the header yields fewer bytes, so the size check fails; a 10-byte
        // file is therefore reported as ENCRYPTED.
        val read = FileInputStream(dbPath).use { it.read(header) }
        return if (read == header.size && header.contentEquals(SQLITE_HEADER))
            DatabaseFileState.UNENCRYPTED
        else
            DatabaseFileState.ENCRYPTED
    }

    /**
     * Copies every table (with its rows), index, trigger and view and the user version of the
     * plain file into a new file opened with the passphrase, then puts the new file in place of
     * the original. The original is replaced only after the whole copy has succeeded, so a failure
     * leaves it as it was.
     */
    fun encryptDatabase(context: Context, originalFile: File, passphrase: ByteArray) {
        // The work file sits in the same directory as the original, so the final rename stays
        // within that directory.
        val newFile = File(originalFile.parentFile, originalFile.name + ".encrypting")
        // Clears whatever an interrupted earlier run left behind, so the target starts empty.
        deleteWithSidecars(newFile)

        val plain = SQLiteDatabase.openOrCreateDatabase(originalFile.absolutePath, "", null)
        val target = SQLiteDatabase.openOrCreateDatabase(newFile.absolutePath, passphrase, null)
        try {
            // Each entry holds type, name and sql, destructured in that order in the loop below.
            val entries = ArrayList<Array<String>>()
            // Tables first, so indices, triggers and views find theirs. SQLite's own tables and
            // the android_metadata table that opening a database creates are left out.
            plain.rawQuery(
                "SELECT type, name, sql FROM sqlite_master WHERE sql IS NOT NULL" +
                        " AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'" +
                        " ORDER BY CASE type WHEN 'table' THEN 0 ELSE 1 END",
                null
            ).use { c ->
                while (c.moveToNext()) entries.add(arrayOf(c.getString(0), c.getString(1), c.getString(2)))
            }
            for ((type, name, sql) in entries) {
                target.execSQL(sql)
                // Rows are copied right after each CREATE TABLE. Indices, triggers and views come
                // after all tables, so they are built over filled tables.
                if (type == "table") copyRows(plain, target, name)
            }
            target.version = plain.version
        } finally {
            // Both handles are closed even when a copy step throws, and that exception then skips
            // the swap below.
            target.close()
            plain.close()
        }

        // The original's journal files go too, so none of them is replayed against the encrypted
        // file put in its place.
        deleteWithSidecars(originalFile)
        if (!newFile.renameTo(originalFile))
            throw IOException("Could not move ${newFile.name} to ${originalFile.name}")
    }

    private fun copyRows(from: SQLiteDatabase, to: SQLiteDatabase, table: String) {
        // Identifier quoting doubles any embedded double quote, so a table named a"b becomes
        // "a""b".
        val quoted = "\"" + table.replace("\"", "\"\"") + "\""
        from.rawQuery("SELECT * FROM $quoted", null).use { c ->
            val columns = c.columnNames.joinToString(",") { "\"" + it.replace("\"", "\"\"") + "\"" }
            val marks = c.columnNames.joinToString(",") { "?" }
            val insert = "INSERT INTO $quoted ($columns) VALUES ($marks)"
            while (c.moveToNext()) {
                // Each value is bound with its own storage class, so integers stay integers, blobs
                // stay bytes and nulls stay null instead of turning into text.
                val values = Array<Any?>(c.columnCount) { i ->
                    when (c.getType(i)) {
                        Cursor.FIELD_TYPE_NULL -> null
                        Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                        Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                        Cursor.FIELD_TYPE_BLOB -> c.getBlob(i)
                        else -> c.getString(i)
                    }
                }
                to.execSQL(insert, values)
            }
        }
    }

    /** Deletes the file with its journal files, so none is left to be applied to another file. */
    private fun deleteWithSidecars(file: File) {
        // File.delete returns false for a missing file and that result is ignored, so absent
        // sidecars need no check.
        for (suffix in arrayOf("", "-journal", "-wal", "-shm")) File(file.path + suffix).delete()
    }
}
