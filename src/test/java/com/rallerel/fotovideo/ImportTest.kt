/*
 * Tests ImportActivity's card import through the FolderDocuments provider over a temp card. The
 * card holds two JPEGs (one in sub), an MP4 and a text file. pickFolder answers the folder picker
 * with the tree URI, and importAll presses neutral, then positive, on the listed files and waits
 * for the "Saved" summary. The tests cover listing and duplicate detection on re-import, picking
 * single files, the format filter, watch mode, and how the offset, correction and note fields
 * reach the sidecar record.
 */
package com.rallerel.fotovideo

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import com.rallerel.fotovideo.stubs.FolderDocuments
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    private lateinit var card: File
    private lateinit var activity: ImportActivity

    @Before
    fun setUp() {
        card = providers()
        jpeg(File(card, "DSC001.JPG"), "2024:05:01 10:00:00")
        // Seed 1 makes DSC002's bytes differ from DSC001's, so the two are not duplicates.
        jpeg(File(card, "sub/DSC002.JPG"), "2024:05:01 10:05:00", 1)
        File(card, "sub/C0001.MP4").writeBytes(ByteArray(3000) { it.toByte() })
        // The text file is never listed. Only the two JPEGs and the MP4 count.
        File(card, "sub/notes.txt").writeText("not a camera file")
        activity = Robolectric.buildActivity(ImportActivity::class.java, Intent().putExtra("cs", false)).setup().get()
    }

    private fun pickFolder() {
        click(activity, "Card or folder · include subfolders")
        // Takes the picker request the click started and answers it with the tree URI.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(FolderDocuments.tree()))
    }

    private fun importAll(): String {
        val dialog = awaitDialog()
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return awaitStatus(activity, "Saved")
    }

    @Test
    fun folderImportListsSupportedFilesAndFindsDuplicates() {
        pickFolder()
        val dialog = awaitDialog()
        // Three entries: the subfolder is searched and notes.txt is left out.
        assertEquals(3, dialog.listView.adapter.count)
        assertEquals("Saved 3 · duplicates 0 · errors 0", importAll())
        pickFolder()
        // Importing the same folder again finds every file already saved.
        assertEquals("Saved 0 · duplicates 3 · errors 0", importAll())
    }

    @Test
    fun pickedFilesImportTheSame() {
        click(activity, "Select individual files")
        val request = shadowOf(activity).nextStartedActivityForResult
        val picked = Intent().setData(FolderDocuments.document("DSC001.JPG"))
        // DSC001 comes both as data and as the first clip item, yet only two files are saved.
        picked.clipData = android.content.ClipData.newRawUri("", FolderDocuments.document("DSC001.JPG")).apply {
            addItem(android.content.ClipData.Item(FolderDocuments.document("sub/C0001.MP4")))
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked)
        assertEquals("Saved 2 · duplicates 0 · errors 0", importAll())
    }

    @Test
    fun formatFilterNarrowsTheList() {
        val filter = views<android.widget.Spinner>(activity).first()
        // Each pair is a filter position and the number of listed files expected from the two
        // JPEGs and one MP4.
        for ((mode, count) in listOf(1 to 2, 2 to 0, 3 to 1, 4 to 2)) {
            filter.setSelection(mode)
            pickFolder()
            // With nothing matching there is no dialog, only a status.
            if (count == 0) assertEquals("No supported files.", awaitStatus(activity, "No supported"))
            else awaitDialog().run { assertEquals(count, listView.adapter.count); cancel() }
            // Waits for the cancelled list to close before the next pick. With count 0 no dialog
            // opened, so the condition holds at once.
            waitUntil { !latestDialog().isShowing || count == 0 }
        }
    }

    @Test
    fun watchModeImportsFilesAddedLater() {
        views<android.widget.CheckBox>(activity).first { it.text == "Watch new files only until stopped" }.isChecked = true
        pickFolder()
        // Watch mode starts at 0, so the three existing files are not imported.
        awaitStatus(activity, "Watching · saved 0")
        jpeg(File(card, "sub/DSC003.JPG"), "2024:05:01 10:10:00", 2)
        waitUntil(30) { status(activity) == "Watching · saved 1" }
        click(activity, "Stop transfer")
        // The "Stopping…" status is set at once on the click, with no wait.
        assertEquals("Stopping…", status(activity))
        assertEquals(1, Gallery(context).history().size)
    }

    @Test
    fun importOptionsLandInTheSidecar() {
        val fields = views<EditText>(activity)
        // The fields, in view order, are note, time offset and correction seconds.
        fields[0].setText("Wedding")
        fields[1].setText("+5")
        pickFolder()
        // "+5" is rejected as an offset and "abc" as seconds, each before any list appears.
        assertEquals("Check offset and seconds.", status(activity))
        fields[1].setText("+01:00")
        fields[2].setText("abc")
        pickFolder()
        assertEquals("Check offset and seconds.", status(activity))
        fields[2].setText("30")
        pickFolder()
        importAll()
        val record = Gallery(context).history().first { it.name == "DSC001.JPG" }.record
        // 10:00:00 at +01:00 is 09:00:00Z, and the 30 s correction gives 09:00:30Z.
        assertEquals("2024-05-01T09:00:30Z", record.getString("captureUtc"))
        assertEquals("EXIF with manual offset", record.getString("captureClock"))
        assertEquals("+01:00", record.getString("manualOffset"))
        assertEquals(30, record.getLong("manualCorrectionSeconds"))
        assertEquals("Wedding", record.getString("note"))
    }
}
