/*
 * Turns either a fixed list of content URIs or a document tree into CameraFile entries, and copies
 * them to local files. Fixed URIs are queried one by one for name and size, while a tree is walked
 * breadth-first from its root and each non-directory child becomes an entry. Every accepted URI is
 * recorded in allowed, so copy needs an earlier list call, and close clears that set.
 */
package com.rallerel.fotovideo

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.io.InterruptedIOException
import java.util.ArrayDeque

internal class Documents(
    private val resolver: ContentResolver,
    private val files: List<Uri>,
    private val tree: Uri? = null
) : Source {
    // Only URIs returned by the latest listing may be copied.
    private val allowed = mutableSetOf<Uri>()

    override fun list(): List<CameraFile> {
        // Clearing the set here means URIs from an earlier listing can no longer be copied.
        allowed.clear()
        val result = mutableListOf<CameraFile>()
        if (tree == null) {
            files.forEach { uri ->
                require(uri.scheme == "content")
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val name = cursor.getString(0).orEmpty()
                        val size = if (cursor.isNull(1)) null else cursor.getLong(1)
                        addFile(result, uri, name, size)
                    }
                }
            }
            return result
        }
        // pending holds document IDs still to be listed, and visited stops the same directory from
        // being listed twice.
        val pending = ArrayDeque<String>()
        val visited = mutableSetOf<String>()
        pending.add(DocumentsContract.getTreeDocumentId(tree))
        while (pending.isNotEmpty()) {
            val parent = pending.removeFirst()
            if (!visited.add(parent)) continue
            // Cap the number of visited directories in the tree.
            check(visited.size <= 5000)
            val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent)
            requireNotNull(
                resolver.query(
                    children,
                    arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE, OpenableColumns.SIZE),
                    null,
                    null,
                    null
                )
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // The check runs on each row, so a long walk can be cancelled by interrupting
                    // the thread.
                    if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
                    val id = cursor.getString(0)
                    // Directory IDs are queued for later, and since removeFirst takes the oldest
                    // ID, the walk goes breadth-first.
                    if (cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) {
                        pending.add(id)
                    } else {
                        addFile(
                            result,
                            DocumentsContract.buildDocumentUriUsingTree(tree, id),
                            cursor.getString(1).orEmpty(),
                            if (cursor.isNull(3)) null else cursor.getLong(3)
                        )
                    }
                }
            }
        }
        return result
    }

    private fun addFile(result: MutableList<CameraFile>, uri: Uri, name: String, size: Long?) {
        require(uri.scheme == "content")
        // A negative size becomes null, and the last field records whether the entry came from the
        // URI list or from a tree.
        val item = CameraFile(uri.toString(), name, size?.takeIf { it >= 0 }, if (tree == null) "SAF" else "SAF folder")
        // allowed.add returns false for a URI already seen, so a duplicate URI is added to the
        // result only once.
        if (item.kind != null && allowed.add(uri)) result += item
    }

    override fun copy(item: CameraFile, destination: File) {
        val uri = Uri.parse(item.key)
        // Rejects any key that the latest list did not produce, even if it parses to a valid URI.
        require(uri in allowed)
        requireNotNull(resolver.openInputStream(uri)).use { input -> FileOutputStream(destination).use { output -> transfer(input, output, item.bytes) } }
    }

    override fun close() = allowed.clear()
}
