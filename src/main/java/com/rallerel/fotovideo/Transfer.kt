/*
 * Copies a stream while hashing it, picks the position fix closest to an exposure time, and
 * filters camera files by a numeric mode.
 */
package com.rallerel.fotovideo

import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.security.MessageDigest

/**
 * Returns the byte count and lowercase hex SHA-256 of everything read. Empty input, or a count
 * other than expected, throws.
 */
fun transfer(input: InputStream, output: OutputStream? = null, expected: Long? = null): Fingerprint {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(128 shl 10)
    var bytes = 0L
    while (!Thread.currentThread().isInterrupted) {
        val read = input.read(buffer)
        if (read < 0) {
            if (bytes == 0L || (expected != null && bytes != expected)) throw IOException("Incomplete object")
            return Fingerprint(bytes, digest.digest().joinToString("") { "%02x".format(it) })
        }
        check(read > 0)
        bytes += read
        // This check runs before hashing and writing, so with expected 100 and two 64-byte reads
        // it throws after the first 64 bytes are written.
        if (expected != null && bytes > expected) throw IOException("Size mismatch")
        digest.update(buffer, 0, read)
        output?.write(buffer, 0, read)
    }
    throw InterruptedIOException()
}

// Zeitabstand entscheidet, Genauigkeit nur bei Gleichstand; berücksichtigt werden
// Fixes mit höchstens 100 m Genauigkeit und bis zu 30 s Abstand zur Aufnahme.
fun nearest(fixes: List<Fix>, exposureUtc: Long?): Fix? {
    // Without an exposure time there is no match. With exposure 10000, fixes at 9000 (5 m) and
    // 11000 (3 m) tie on distance, and the 3 m fix wins.
    exposureUtc ?: return null
    return fixes
        .filter { it.lat in -90.0..90.0 && it.lon in -180.0..180.0 && it.accuracy in 0f..100f }
        .filter { it.utc in (exposureUtc - 30_000)..(exposureUtc + 30_000) }
        .minWithOrNull(
            compareBy<Fix> { kotlin.math.abs(it.utc - exposureUtc) }
                .thenBy { it.accuracy }
        )
}

/**
 * Unknown modes accept nothing, and mode 1 matches by MIME type only.
 */
fun CameraFile.accepted(mode: Int): Boolean =
    if (mode == 0) kind != null
    else if (mode == 1) mime == "image/jpeg"
    else when (mode) {
        2 -> kind == Kind.RAW
        3 -> kind == Kind.VIDEO
        4 -> kind == Kind.PHOTO || kind == Kind.RAW
        else -> false
    }
