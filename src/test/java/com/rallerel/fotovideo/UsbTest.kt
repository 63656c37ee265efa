package com.rallerel.fotovideo

import android.app.AlertDialog
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.widget.EditText
import com.rallerel.fotovideo.stubs.ShadowMtpDevice
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMtpDevice::class])
class UsbTest {
    private val usb get() = context.getSystemService(UsbManager::class.java)
    private lateinit var activity: ImportActivity

    private fun device(vendor: Int, product: Int, interfaceClass: Int, name: String): UsbDevice {
        val configuration = UsbConfiguration(1, "c", 0, 0)
        configuration.setInterfaces(arrayOf(UsbInterface(0, 0, "i", interfaceClass, 0, 0)))
        return UsbDevice.Builder("/dev/bus/usb/001/00$product", vendor, product, 0, 0, 0, "Maker", name, "1.0",
            arrayOf(configuration), "1", false, false, false, false, false)
            .build(object : android.hardware.usb.IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = "1" })
    }

    @Before
    fun setUp() {
        providers()
        val card = Files.createTempDirectory("usb").toFile()
        jpeg(File(card, "DSC001.JPG"), "2024:05:01 10:00:00")
        File(card, "C0001.MP4").writeBytes(ByteArray(4000) { 5 })
        ShadowMtpDevice.card = card
        activity = Robolectric.buildActivity(ImportActivity::class.java, Intent().putExtra("cs", false)).setup().get()
    }

    private fun devices(): List<String> {
        click(activity, "USB · PTP / MTP")
        val dialog = awaitDialog()
        return (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
    }

    @Test
    fun cameraWithPermissionImports() {
        shadowOf(usb).addOrUpdateUsbDevice(device(0x054c, 0x0c03, 8, "ILCE-7M3"), true)
        shadowOf(usb).addOrUpdateUsbDevice(device(0x1234, 0x0001, 6, "PTP camera"), true)
        shadowOf(usb).addOrUpdateUsbDevice(device(0x1234, 0x0002, 8, "USB stick"), true)
        val rows = devices()
        assertEquals(setOf("ILCE-7M3 · 054c:0c03\nSony ILCE-7M3 (α7 III, MTP)", "PTP camera · 1234:0001\n"), rows.toSet())
        shadowOf(latestDialog()).clickOnItem(rows.indexOfFirst { it.startsWith("ILCE-7M3") })
        val files = awaitDialog()
        assertEquals(2, files.listView.adapter.count)
        files.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        files.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Saved 2 · duplicates 0 · errors 0", awaitStatus(activity, "Saved"))
        assertEquals("USB PTP/MTP 054c:0c03", Gallery(context).history().first().record.getString("source"))
    }

    @Test
    fun growingFileIsReadyOnceItStopsGrowing() {
        val camera = device(0x054c, 0x0c03, 8, "ILCE-7M3")
        shadowOf(usb).addOrUpdateUsbDevice(camera, true)
        val clip = File(ShadowMtpDevice.card, "C0002.MP4")
        UsbSource(usb, camera).use { source ->
            val watch = Watch(source.list())
            clip.writeBytes(ByteArray(100))
            watch.ready(source.list())
            clip.appendBytes(ByteArray(100))
            assertEquals(emptyList<CameraFile>(), watch.ready(source.list()))
            val ready = watch.ready(source.list()).single()
            val copy = File.createTempFile("clip", ".mp4")
            source.copy(ready, copy)
            assertEquals(200L, copy.length())
        }
    }

    @Test
    fun permissionAnswerDecides() {
        val camera = device(0x04a9, 0x32f4, 6, "EOS R5")
        shadowOf(usb).addOrUpdateUsbDevice(camera, false)
        devices()
        shadowOf(latestDialog()).clickOnItem(0)
        val answer = Intent("${context.packageName}.fotovideo.USB").setPackage(context.packageName)
        context.sendBroadcast(answer)
        assertEquals("USB not allowed", awaitStatus(activity, "USB not allowed"))
        devices()
        shadowOf(latestDialog()).clickOnItem(0)
        shadowOf(usb).addOrUpdateUsbDevice(camera, true)
        context.sendBroadcast(answer)
        assertEquals(2, awaitDialog().listView.adapter.count)
    }

    @Test
    fun noCameraSaysSo() {
        click(activity, "USB · PTP / MTP")
        assertEquals("No USB camera. Choose a folder for disks or card readers.", status(activity))
    }

    @Test
    fun a1UsbButtonOpensTheDeviceList() {
        shadowOf(usb).addOrUpdateUsbDevice(device(0x04b0, 0x0443, 6, "Z 6"), true)
        val a1 = Robolectric.buildActivity(A1Activity::class.java).setup().get()
        click(a1, "USB · vyhledat fotoaparát")
        val import = Robolectric.buildActivity(ImportActivity::class.java, shadowOf(a1).nextStartedActivity).setup().get()
        val dialog = awaitDialog()
        assertEquals("USB · PTP / MTP", shadowOf(dialog).title)
        assertEquals("Z 6 · 04b0:0443\nNikon Z 6", dialog.listView.adapter.getItem(0).toString())
        import.finish()
    }

    @Test
    fun searchCameraModels() {
        for ((query, count) in listOf("EOS R5" to 1, "04A9:32F4" to 1, "libraw" to 2, "" to 8)) {
            click(activity, "Search camera models")
            val ask = awaitDialog()
            assertEquals("Camera reference · 8", shadowOf(ask).title)
            walk(ask.window!!.decorView).filterIsInstance<EditText>().first().setText(query)
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertEquals("Records · $count", shadowOf(awaitDialog(ask)).title)
        }
    }
}
