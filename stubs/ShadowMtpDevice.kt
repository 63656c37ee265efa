/*
 * Stand-in for a USB camera behind android.mtp.MtpDevice: a Robolectric shadow that serves the
 * files of a folder of this machine (the camera's card) as one storage. open succeeds while a card
 * is set, the object handles and infos describe the folder's files (stable handles by name, sizes
 * and names as they are now), importFile copies a file, close ends the session.
 * The start and the tests use it with @Config(shadows = [ShadowMtpDevice::class]) and set card;
 * Robolectric's UsbManager shadow holds the device and its permission.
 */
package com.rallerel.fotovideo.stubs

import android.hardware.usb.UsbDeviceConnection
import android.mtp.MtpDevice
import android.mtp.MtpObjectInfo
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MtpDevice::class)
class ShadowMtpDevice {
    private var opened = false

    @Implementation
    fun open(connection: UsbDeviceConnection): Boolean {
        opened = card?.isDirectory == true
        return opened
    }

    @Implementation
    fun getStorageIds(): IntArray? = if (opened) intArrayOf(STORAGE) else null

    private fun files(): List<Pair<Int, File>> = synchronized(handles) {
        card?.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }
            .map { handles.getOrPut(it.name) { handles.size + 1 } to it }
    }

    @Implementation
    fun getObjectHandles(storageId: Int, format: Int, parent: Int): IntArray? =
        if (opened && storageId == STORAGE) files().map { it.first }.toIntArray() else null

    private fun file(handle: Int) = if (opened) files().firstOrNull { it.first == handle }?.second else null

    @Implementation
    fun getObjectInfo(handle: Int): MtpObjectInfo? = file(handle)?.let {
        MtpObjectInfo.Builder().setObjectHandle(handle).setStorageId(STORAGE).setName(it.name)
            .setCompressedSize(it.length()).setDateModified(it.lastModified()).build()
    }

    @Implementation
    fun importFile(handle: Int, destination: String): Boolean =
        file(handle)?.let { runCatching { it.copyTo(File(destination), true) }.isSuccess } ?: false

    @Implementation
    fun close() { opened = false }

    companion object {
        private const val STORAGE = 0x10001
        private val handles = mutableMapOf<String, Int>()

        /** The camera's card; null means no camera answers. */
        @JvmStatic var card: File? = null
    }
}
