/*
 * Exposes a USB camera as a Source through an android.mtp session that the constructor opens and
 * close ends. list walks every storage and turns object infos into CameraFile entries, and copy
 * imports one of those entries to a local file by its handle. The cache keeps converted entries by
 * handle across list calls once two listings agree on them, and is trimmed to the handles found in
 * the latest listing.
 */
package com.rallerel.fotovideo

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.mtp.MtpDevice
import android.mtp.MtpObjectInfo
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException

/**
 * Kamera per USB über PTP/MTP. [origin] kennzeichnet das Gerät über
 * Hersteller- und Produktkennung.
 */
class UsbSource(manager: UsbManager, device: UsbDevice) : Source {
    private val mtp = MtpDevice(device)

    private val origin = String.format(
        "USB PTP/MTP %04x:%04x", device.vendorId, device.productId
    )

    private val cache = mutableMapOf<Int, CameraFile>()
    private val last = mutableMapOf<Int, CameraFile>()

    init {
        // requireNotNull throws IllegalArgumentException when openDevice returns null.
        val connection = requireNotNull(manager.openDevice(device))
        try {
            check(mtp.open(connection)) { "PTP/MTP" }
        } catch (error: Exception) {
            // The connection is closed here because a failed constructor leaves no object whose
            // close could do it.
            connection.close()
            throw error
        }
    }

    // 0xFFFFFFFF steht für eine unbekannte Größe
    private fun convert(info: MtpObjectInfo) = CameraFile(
        key = info.objectHandle.toString(),
        name = info.name.orEmpty(),
        bytes = info.compressedSizeLong.takeUnless { it == 0xFFFFFFFFL },
        source = origin,
    )

    override fun list(): List<CameraFile> {
        val items = mutableListOf<CameraFile>()
        val seen = mutableSetOf<Int>()
        for (storage in requireNotNull(mtp.storageIds)) {
            // Zero for format and parent asks for objects of every format anywhere on that
            // storage.
            for (handle in requireNotNull(mtp.getObjectHandles(storage, 0, 0))) {
                // Abbruch des Threads prüfen
                if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
                seen.add(handle)
                // Objekte mit Größe 0 oder noch wachsender Größe werden nicht gecacht
                val item = cache[handle] ?: mtp.getObjectInfo(handle)?.let(::convert)
                    ?.also { if (it.bytes != 0L && last.put(handle, it) == it) cache[handle] = it }
                    ?: continue
                // Nur Dateien mit bekannter Art liefern
                if (item.kind != null) items.add(item)
            }
        }
        // Removing keys through the keys view also drops their map entries.
        cache.keys.retainAll(seen)
        last.keys.retainAll(seen)
        return items
    }

    override fun copy(item: CameraFile, destination: File) {
        val handle = item.key.toInt()
        val info = requireNotNull(mtp.getObjectInfo(handle))
        // Der Handle muss noch auf dieselbe Datei zeigen
        check(convert(info) == item)
        if (!mtp.importFile(handle, destination.absolutePath)) {
            throw IOException("USB transfer")
        }
    }

    override fun close() {
        mtp.close()
    }
}
