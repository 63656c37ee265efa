package com.rallerel.fotovideo

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    private fun file(name: String, bytes: Long? = 10, key: String = name) = CameraFile(key, name, bytes, "test")

    @Test
    fun cameraFileNamesAndKinds() {
        assertEquals("IMG_01.JPG", file("IMG:01.JPG").safeName)
        assertEquals("DSC1.ARW", file("../DCIM\\DSC1.ARW").safeName)
        assertEquals(Kind.RAW, file("a.ARW").kind)
        assertTrue(file("a.ARW").archive)
        assertFalse(file("a.dng").archive)
        assertTrue(file("a.mxf").archive && file("a.mxf").kind == Kind.VIDEO)
        assertNull(file("README").kind)
        assertNull(file("notes.txt").kind)
        assertEquals("image/png", file("a.PNG").mime)
        assertEquals("video/quicktime", file("a.mov").mime)
    }

    @Test
    fun acceptedModes() {
        val names = listOf("a.jpg", "b.png", "c.arw", "d.mp4")
        fun pass(mode: Int) = names.filter { file(it).accepted(mode) }
        assertEquals(names, pass(0))
        assertEquals(listOf("a.jpg"), pass(1))
        assertEquals(listOf("c.arw"), pass(2))
        assertEquals(listOf("d.mp4"), pass(3))
        assertEquals(listOf("a.jpg", "b.png", "c.arw"), pass(4))
        assertEquals(emptyList<String>(), pass(5))
    }

    @Test
    fun clockPrefersExifOffsetThenDefault() {
        val clock = Clock("+01:00", 30)
        assertEquals(java.time.Instant.parse("2024-01-01T01:04:35Z").toEpochMilli(), clock.capture("2024:01:01 03:04:05", "+02:00"))
        assertEquals(java.time.Instant.parse("2024-01-01T02:04:35Z").toEpochMilli(), clock.capture("2024:01:01 03:04:05", "+5"))
        assertNull(Clock().capture("2024:01:01 03:04:05", null))
        assertNull(clock.capture("2024:02:30 03:04:05", null))
        assertThrows(IllegalArgumentException::class.java) { Clock("+5") }
        assertThrows(IllegalArgumentException::class.java) { Clock("+19:00") }
        assertThrows(IllegalArgumentException::class.java) { Clock("", 86_401) }
    }

    @Test
    fun transferChecksSizes() {
        val data = ByteArray(1000) { it.toByte() }
        val out = ByteArrayOutputStream()
        val fp = transfer(ByteArrayInputStream(data), out, 1000)
        assertEquals(1000, fp.bytes)
        assertEquals(java.security.MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }, fp.sha256)
        assertTrue(out.toByteArray().contentEquals(data))
        assertEquals("Size mismatch", assertThrows(IOException::class.java) { transfer(ByteArrayInputStream(data), null, 999) }.message)
        assertEquals("Incomplete object", assertThrows(IOException::class.java) { transfer(ByteArrayInputStream(data), null, 1001) }.message)
        assertThrows(IOException::class.java) { transfer(ByteArrayInputStream(ByteArray(0))) }
    }

    @Test
    fun nearestFixByTimeThenAccuracy() {
        fun fix(utc: Long, accuracy: Float) = Fix(utc, 50.0, 14.0, accuracy, null, "gps", 0)
        val tie = listOf(fix(9_000, 5f), fix(11_000, 3f))
        assertEquals(3f, nearest(tie, 10_000)!!.accuracy)
        assertNull(nearest(tie, null))
        assertNull(nearest(listOf(fix(41_000, 1f)), 10_000))
        assertNull(nearest(listOf(fix(10_000, 150f)), 10_000))
    }

    @Test
    fun watchReportsAFileOnceItStopsGrowing() {
        val watch = Watch(listOf(file("old.jpg")))
        assertEquals(emptyList<CameraFile>(), watch.ready(listOf(file("old.jpg"), file("new.jpg", 5))))
        assertEquals(emptyList<CameraFile>(), watch.ready(listOf(file("old.jpg"), file("new.jpg", 8))))
        assertEquals(listOf(file("new.jpg", 8)), watch.ready(listOf(file("old.jpg"), file("new.jpg", 8))))
        watch.done(file("new.jpg", 8))
        assertEquals(emptyList<CameraFile>(), watch.ready(listOf(file("old.jpg"), file("new.jpg", 8))))
    }
}
