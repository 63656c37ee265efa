package com.rallerel.fotovideo

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SidecarTest {
    private val item = CameraFile("k", "A.JPG", 10, "test")
    private val fp = Fingerprint(10, "0".repeat(64))

    @Test
    fun sidecarFields() {
        val fix = Fix(java.time.Instant.parse("2024-05-01T08:00:10Z").toEpochMilli(), 50.0, 14.0, 4f, 300.0, "gps", 7)
        val meta = JSONObject().put("DateTimeOriginal", "2024:05:01 10:00:00").put("OffsetTimeOriginal", "+02:00")
        val record = sidecar(item, fp, meta, ImportOptions(Clock("+01:00"), listOf(fix), "x".repeat(300)))
        assertEquals("2024-05-01T08:00:00Z", record.getString("captureUtc"))
        assertEquals("EXIF with offset", record.getString("captureClock"))
        assertEquals(10_000, record.getJSONObject("phonePositionAtCapture").getLong("deltaMs"))
        assertEquals(240, record.getString("note").length)
        val unknown = sidecar(item, fp, JSONObject(), ImportOptions(Clock(), listOf(fix), ""))
        assertEquals("unknown", unknown.getString("captureClock"))
        assertTrue(unknown.isNull("phonePositionAtCapture"))
    }

    @Test
    fun galleryReimportsWhenTheEntryIsGoneAndKeepsAChangedOne() {
        val card = providers()
        val gallery = Gallery(context)
        val photo = jpeg(File(card, "A.JPG"), "2024:05:01 10:00:00")
        val source = object : Source {
            override fun list() = emptyList<CameraFile>()
            override fun copy(item: CameraFile, destination: File) = photo.copyTo(destination, true).let {}
            override fun close() = Unit
        }
        val file = CameraFile("A.JPG", "A.JPG", null, "test")
        val options = ImportOptions(Clock(), emptyList(), "")
        val (first, new) = gallery.import(source, file, options)
        assertTrue(new)
        assertEquals(false, gallery.import(source, file, options).second)
        context.contentResolver.delete(first.uri, null, null)
        val (again, reimported) = gallery.import(source, file, options)
        assertTrue(reimported)
        val changed = photo.readBytes().also { it[20] = 9 }
        context.contentResolver.openOutputStream(again.uri, "wt")!!.use { it.write(changed) }
        assertEquals("Changed file", assertThrows(IllegalStateException::class.java) { gallery.remove(again) }.message)
    }
}
