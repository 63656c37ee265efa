/*
 * Turns a local exposure time string into epoch milliseconds, taking the offset from the file if
 * it is valid and from the configured default otherwise, then adding a fixed correction.
 */
package com.rallerel.fotovideo

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/**
 * Strict resolving with the uuuu year rejects impossible dates instead of adjusting them.
 */
private val localExposureTime = DateTimeFormatter.ofPattern("uuuu:MM:dd HH:mm:ss").withResolverStyle(ResolverStyle.STRICT)

data class Clock(val offset: String = "", val correctionSeconds: Long = 0) {
    init {
        require(offset.isEmpty() || validOffset(offset))
        require(correctionSeconds in -86_400..86_400)
    }

    fun capture(local: String, exifOffset: String?): Long? {
        // An invalid file offset such as "+5" falls back to the default, and with no default the
        // result is null.
        val zone = exifOffset?.takeIf(::validOffset) ?: offset.takeIf { it.isNotBlank() } ?: return null
        // "03:04:05" at "+02:00" becomes 01:04:05 UTC before correction; a parse failure returns
        // null.
        return runCatching { LocalDateTime.parse(local, localExposureTime).toInstant(ZoneOffset.of(zone)).plusSeconds(correctionSeconds).toEpochMilli() }.getOrNull()
    }

    companion object {
        /**
         * ZoneOffset.of also rejects well-formed offsets beyond ±18:00.
         */
        fun validOffset(s: String) = Regex("[+-]\\d{2}:\\d{2}").matches(s) && runCatching { ZoneOffset.of(s) }.isSuccess
    }
}
