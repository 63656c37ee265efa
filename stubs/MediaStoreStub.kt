/*
 * Stand-in for Android's MediaStore provider (authority "media"), which Robolectric does not have.
 * It keeps rows in memory and each row's bytes in a file of a folder: insert returns
 * content://media/<collection path>/<id>, query answers the asked columns of one row, update
 * changes its values, delete drops row and file, openFile opens the file for "r", "w" or "wt".
 * The start and the tests register it: Robolectric.setupContentProvider(MediaStoreStub::class.java, "media").
 */
package com.rallerel.fotovideo.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.BaseColumns
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStub : ContentProvider() {
    private val rows = mutableMapOf<Long, ContentValues>()
    private var next = 1L
    private val folder by lazy { File(requireNotNull(context).filesDir, "media-stub").apply { mkdirs() } }

    override fun onCreate() = true

    private fun row(uri: Uri) = runCatching { ContentUris.parseId(uri) }.getOrNull()?.takeIf { it in rows }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = next++
        rows[id] = ContentValues(values ?: ContentValues()).apply { put(BaseColumns._ID, id) }
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, arguments: Array<out String>?, order: String?): Cursor {
        val columns = projection ?: arrayOf(BaseColumns._ID)
        return MatrixCursor(columns).apply {
            row(uri)?.let { id -> addRow(columns.map { rows.getValue(id).get(it) }) }
        }
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, arguments: Array<out String>?): Int {
        val id = row(uri) ?: return 0
        values?.let { rows.getValue(id).putAll(it) }
        return 1
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, arguments: Array<out String>?): Int {
        val id = row(uri) ?: return 0
        rows.remove(id)
        File(folder, "$id").delete()
        return 1
    }

    override fun getType(uri: Uri): String? = row(uri)?.let { rows.getValue(it).getAsString("mime_type") }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = synchronized(this) { row(uri) } ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(folder, "$id"), ParcelFileDescriptor.parseMode(mode))
    }
}
