/*
 * Tests PTP/IP import against a PtpIpCamera that serves a temp folder on 127.0.0.1. Most tests go
 * through the address dialog of ImportActivity, and ptpChecks drives the PtpIp client directly.
 * camera is nullable, so tearDown closes it only in tests that started one. The tests check that
 * import lists and saves all three files and then ends the camera session, that watch mode takes
 * only a file added later, that a host name or public address ends in an error status, and that
 * the client rejects a bad response code, an over-long data phase and an object that changed after
 * listing.
 */
package com.rallerel.fotovideo

import android.app.AlertDialog
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import com.rallerel.fotovideo.stubs.PtpIpCamera
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PtpIpTest {
    /**
     * A separate folder from the card that providers() creates, so only the camera serves these
     * files.
     */
    private val folder = Files.createTempDirectory("ptp").toFile()
    private var camera: PtpIpCamera? = null
    private lateinit var activity: ImportActivity

    @Before
    fun setUp() {
        providers()
        jpeg(File(folder, "DSC001.JPG"), "2024:05:01 10:00:00")
        // Seed 1 keeps DSC002 distinct from DSC001.
        jpeg(File(folder, "DSC002.JPG"), "2024:05:01 10:01:00", 1)
        File(folder, "C0001.MP4").writeBytes(ByteArray(5000) { 3 })
        activity = Robolectric.buildActivity(ImportActivity::class.java, Intent().putExtra("cs", false)).setup().get()
    }

    @After
    fun tearDown() { camera?.close() }

    private fun enter(address: String) {
        click(activity, "Wi-Fi / Ethernet · PTP/IP")
        val dialog = awaitDialog()
        // Types the address into the dialog's first EditText and confirms.
        walk(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(address)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun importsFromTheCameraAndClosesTheSession() {
        camera = PtpIpCamera(folder).start()
        enter("127.0.0.1")
        val dialog = awaitDialog()
        assertEquals(3, dialog.listView.adapter.count)
        // The camera session is open while the list is shown, and it must close once the import
        // ends.
        assertTrue(camera!!.session)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Saved 3 · duplicates 0 · errors 0", awaitStatus(activity, "Saved"))
        waitUntil { !camera!!.session }
        assertEquals(setOf("DSC001.JPG", "DSC002.JPG", "C0001.MP4"), Gallery(context).history().map { it.name }.toSet())
    }

    @Test
    fun watchModePicksUpANewFile() {
        camera = PtpIpCamera(folder).start()
        views<CheckBox>(activity).first { it.text == "Watch new files only until stopped" }.isChecked = true
        enter("127.0.0.1")
        // Watch mode starts at 0, and only DSC003, added afterwards, ends up in the gallery.
        awaitStatus(activity, "Watching · saved 0")
        jpeg(File(folder, "DSC003.JPG"), "2024:05:01 10:02:00", 2)
        waitUntil(30) { status(activity) == "Watching · saved 1" }
        click(activity, "Stop transfer")
        assertEquals(listOf("DSC003.JPG"), Gallery(context).history().map { it.name })
    }

    @Test
    fun addressesThatAreNotLocalEndInAnError() {
        // No camera runs here. A host name and a public address both end in an "Error · " status.
        for (address in listOf("camera.local", "8.8.8.8")) {
            enter(address)
            assertTrue(awaitStatus(activity, "Error").startsWith("Error · "))
        }
    }

    @Test
    fun ptpChecks() {
        // The camera announces one byte less than each file's length, so every data phase runs
        // longer than announced.
        camera = object : PtpIpCamera(folder) { override fun announced(file: File) = file.length() - 1 }.start()
        PtpIp.connect("127.0.0.1", UUID.randomUUID()).use { ptp ->
            val files = ptp.list().associateBy { it.name }
            val target = File.createTempFile("copy", ".jpg")
            // A response code other than 0x2001.
            assertEquals("PTP 0x2009", assertThrows(IllegalStateException::class.java) {
                // Key "999" does not come from the listing. The error message carries the returned
                // response code.
                ptp.copy(CameraFile("999", "X.JPG", 1, "PTP/IP"), target)
            }.message)
            // A data phase longer than announced.
            assertThrows(IllegalArgumentException::class.java) { ptp.copy(files.getValue("DSC001.JPG"), target) }
        }
        // A second connection for the last check.
        PtpIp.connect("127.0.0.1", UUID.randomUUID()).use { ptp ->
            val item = ptp.list().first { it.name == "C0001.MP4" }
            // The object changed between listing and copy.
            File(folder, "C0001.MP4").appendBytes(ByteArray(10))
            assertThrows(IllegalStateException::class.java) { ptp.copy(item, File.createTempFile("copy", ".mp4")) }
        }
        // Both sessions must end once their use blocks close.
        waitUntil { !camera!!.session }
    }
}
