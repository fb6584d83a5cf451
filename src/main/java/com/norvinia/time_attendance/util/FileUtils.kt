package com.norvinia.time_attendance.util

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

/**
 * Get the value of the data column for this Uri. This is useful for
 * MediaStore Uris, and other file-based ContentProviders.
 *
 * @param context       The context.
 * @param uri           The Uri to query.
 * @param selection     (Optional) Filter used in the query.
 * @param selectionArgs (Optional) Selection arguments used in the query.
 * @return The value of the _data column, which is typically a file path.
 */
fun getDataColumn(context: Context, uri: Uri?, selection: String?, selectionArgs: Array<String>?): String? {
    var cursor: Cursor? = null
    val column = MediaStore.Files.FileColumns.DATA
    val projection = arrayOf(column)
    // A null uri returns null without querying.
    if (uri == null) return null
    try {
        cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
        // A null cursor (no provider) and an empty cursor both fall through to return null.
        if (cursor != null && cursor.moveToFirst()) {
            // Throws IllegalArgumentException if the provider does not expose this column.
            val columnIndex = cursor.getColumnIndexOrThrow(column)
            return cursor.getString(columnIndex)
        }
    } finally {
        // Runs on every path, including the early return above, so the cursor is always closed.
        cursor?.close()
    }
    return null
}

/**
 * Returns the display name from the first row only, or null for a null uri, no cursor or no rows.
 */
fun getDisplayName(context: Context, uri: Uri?): String? {
    var cursor: Cursor? = null
    val column = MediaStore.Files.FileColumns.DISPLAY_NAME
    val projection = arrayOf(column)
    if (uri == null) return null
    try {
        cursor = context.contentResolver.query(uri, projection, null, null, null)
        if (cursor != null && cursor.moveToFirst()) {
            val columnIndex = cursor.getColumnIndexOrThrow(column)
            return cursor.getString(columnIndex)
        }
    } finally {
        cursor?.close()
    }
    return null
}
