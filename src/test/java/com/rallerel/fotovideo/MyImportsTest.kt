/*
 * Tests the "My imports" list and its per-item action dialog in ImportActivity. setUp fills the
 * Gallery directly through Gallery.import, with an anonymous Source that copies the named file
 * from the card, then opens the screen. actions() opens the list, checks that it has two rows in
 * newest-first order, and taps the named row. choose() then picks an action by index. The tests
 * cover index 1 (show the record), 2 (export JSON), 3 (save a copy), 0, 4 and 5 (chooser intents),
 * 6 (delete), 7 (rotated copy) and 8 (hand back in analysis mode).
 */
package com.rallerel.fotovideo

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import com.rallerel.fotovideo.stubs.FolderDocuments
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyImportsTest {
    private lateinit var card: File
    private lateinit var activity: ImportActivity

    /**
     * Builds a fresh activity. Tests call it again before each further choose, so each action
     * starts from a new screen.
     */
    private fun open(analysis: Boolean = false) {
        activity = Robolectric.buildActivity(
            ImportActivity::class.java, Intent().putExtra("cs", false).putExtra("analysis", analysis)
        ).setup().get()
    }

    @Before
    fun setUp() {
        card = providers()
        val gallery = Gallery(context)
        // list() is empty because items are passed to import directly. copy() overwrites the
        // destination with the card file named by the item's key.
        val source = object : Source {
            override fun list() = emptyList<CameraFile>()
            override fun copy(item: CameraFile, destination: File) = File(card, item.key).copyTo(destination, true).let {}
            override fun close() = Unit
        }
        jpeg(File(card, "A.JPG"), "2024:05:01 10:00:00")
        // A.JPG gets offset +02:00 and the note "first", which the rotated copy is later expected
        // to keep.
        gallery.import(source, CameraFile("A.JPG", "A.JPG", null, "test"), ImportOptions(Clock("+02:00"), emptyList(), "first"))
        File(card, "B.MP4").writeBytes(ByteArray(2000) { 7 })
        gallery.import(source, CameraFile("B.MP4", "B.MP4", null, "test"), ImportOptions(Clock(), emptyList(), ""))
        // Moves the modification time of B.MP4's external-exif file 10 s ahead. The list in
        // actions() expects B.MP4 above A.JPG.
        File(context.noBackupFilesDir, "external-exif/${item("B.MP4").hash}.json").setLastModified(System.currentTimeMillis() + 10_000)
        open()
    }

    /** Opens "My imports", checks the newest-first list and opens the actions of the named item. */
    private fun actions(name: String): AlertDialog {
        click(activity, "My imports · gallery and metadata")
        assertEquals("Imports · 2", awaitStatus(activity, "Imports"))
        val list = awaitDialog()
        val rows = (0 until list.listView.adapter.count).map { list.listView.adapter.getItem(it).toString() }
        assertTrue(rows[0].startsWith("B.MP4") && rows[1].startsWith("A.JPG"))
        // Taps the row whose text starts with the name. awaitDialog(list) then waits for a dialog
        // other than the list.
        shadowOf(list).clickOnItem(rows.indexOfFirst { it.startsWith(name) })
        return awaitDialog(list)
    }

    private fun choose(name: String, index: Int): AlertDialog {
        val dialog = actions(name)
        shadowOf(dialog).clickOnItem(index)
        return dialog
    }

    /**
     * Reads the item from history on every call, so it reflects deletions and new rotated copies.
     */
    private fun item(name: String) = Gallery(context).history().first { it.name == name }

    @Test
    fun sidecarShowsTheRecord() {
        val dialog = choose("A.JPG", 1)
        val shown = awaitDialog(dialog)
        // The sidecar dialog shows the record as JSON indented by 2.
        assertEquals(item("A.JPG").record.toString(2), shadowOf(shown).message.toString())
    }

    @Test
    fun exportJsonAndSaveCopyWriteThroughThePicker() {
        choose("A.JPG", 2)
        var request = shadowOf(activity).nextStartedActivityForResult
        // The save picker is offered the item's name with ".json" appended.
        assertEquals("A.JPG.json", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(FolderDocuments.document("out.json")))
        awaitStatus(activity, "Saved")
        val json = JSONObject(File(card, "out.json").readText())
        // The exported JSON leaves out localUri, and its sha256 equals the item's hash.
        assertFalse(json.has("localUri"))
        assertEquals(item("A.JPG").hash, json.getString("sha256"))

        open()
        choose("A.JPG", 3)
        request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(FolderDocuments.document("copy.jpg")))
        awaitStatus(activity, "Saved")
        // The saved copy must match the card file byte for byte.
        assertTrue(File(card, "copy.jpg").readBytes().contentEquals(File(card, "A.JPG").readBytes()))
    }

    @Test
    fun openShareAndEditStartAChooser() {
        // Each action index is paired with the intent action expected inside the chooser.
        for ((index, action) in listOf(0 to Intent.ACTION_VIEW, 4 to Intent.ACTION_SEND, 5 to Intent.ACTION_EDIT)) {
            open()
            choose("B.MP4", index)
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            assertEquals(action, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        }
    }

    @Test
    fun deleteRemovesRowAndRecord() {
        val uri = item("B.MP4").uri
        val dialog = choose("B.MP4", 6)
        // Deleting asks for confirmation. After it, the history loses the row and the MediaStore
        // URI returns no row.
        awaitDialog(dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Removed", awaitStatus(activity, "Removed"))
        assertEquals(listOf("A.JPG"), Gallery(context).history().map { it.name })
        context.contentResolver.query(uri, null, null, null, null)!!.use { assertFalse(it.moveToFirst()) }
    }

    @Test
    fun rotateImportsARotatedCopy() {
        choose("A.JPG", 7)
        assertEquals("Rotated copy · A-R90.jpg", awaitStatus(activity, "Rotated copy"))
        val rotated = item("A-R90.jpg").record
        // The rotated copy records its source's hash and keeps the source's note.
        assertEquals(item("A.JPG").hash, rotated.getString("derivedFromSha256"))
        assertEquals("first", rotated.getString("note"))
    }

    @Test
    fun analysisHandsTheItemBack() {
        open(analysis = true)
        choose("A.JPG", 8)
        // In analysis mode, action 8 returns the item's URI and MIME type as the result and
        // finishes the activity.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(item("A.JPG").uri, shadowOf(activity).resultIntent.data)
        assertEquals("image/jpeg", shadowOf(activity).resultIntent.type)
        assertTrue(activity.isFinishing)
    }
}
