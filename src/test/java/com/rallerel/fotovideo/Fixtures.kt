package com.rallerel.fotovideo

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import com.rallerel.fotovideo.stubs.FolderDocuments
import com.rallerel.fotovideo.stubs.MediaStoreStub
import java.io.File
import java.nio.file.Files
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

val context: Context get() = RuntimeEnvironment.getApplication()

/** Registers the MediaStore stand-in and a document provider over a new folder, which it returns. */
fun providers(): File {
    Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
    val folder = Files.createTempDirectory("card").toFile()
    Robolectric.setupContentProvider(FolderDocuments::class.java, FolderDocuments.AUTHORITY).root = folder
    return folder
}

/** A minimal baseline JPEG (SOI, quantisation table, 1×1 frame, scan, EOI), with EXIF when a date is given. */
fun jpeg(file: File, taken: String? = null, seed: Int = 0): File {
    file.parentFile?.mkdirs()
    val bytes = mutableListOf(0xFF, 0xD8, 0xFF, 0xDB, 0x00, 0x43, 0x00) + List(64) { 1 + seed } +
        listOf(0xFF, 0xC0, 0x00, 0x0B, 0x08, 0x00, 0x01, 0x00, 0x01, 0x01, 0x01, 0x11, 0x00) +
        listOf(0xFF, 0xDA, 0x00, 0x08, 0x01, 0x01, 0x00, 0x00, 0x3F, 0x00, 0x12, 0x34, 0xFF, 0xD9)
    file.writeBytes(ByteArray(bytes.size) { bytes[it].toByte() })
    if (taken != null) ExifInterface(file).run { setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, taken); saveAttributes() }
    return file
}

/** Runs the main looper until the condition holds, while the activity's worker thread goes on. */
fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out")
}

fun status(activity: ImportActivity): String = ReflectionHelpers.getField<TextView>(activity, "status").text.toString()

/** Waits for a status line that starts with the given text and returns it. */
fun awaitStatus(activity: ImportActivity, start: String): String {
    waitUntil { status(activity).startsWith(start) }
    return status(activity)
}

fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

/** Waits for a new dialog to appear after the given one. */
fun awaitDialog(after: AlertDialog? = null): AlertDialog {
    waitUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== after && it.isShowing } }
    return latestDialog()
}
