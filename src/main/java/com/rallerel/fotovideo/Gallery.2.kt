/*
 * Turns an imported camera file into a JSON sidecar record. details reads metadata from the file
 * itself: container keys for videos and selected EXIF tags for everything else. sidecar embeds
 * that object as cameraMetadata and reads the original capture time and offset back out of it by
 * EXIF tag name. It converts them to UTC through the import clock and attaches a phone position
 * fix when one is found.
 */
package com.rallerel.fotovideo

import android.media.MediaMetadataRetriever
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

/**
 * Reads container metadata for videos and a fixed set of EXIF tags for other
 * files. EXIF values are truncated to 256 characters.
 */
fun details(file: File, item: CameraFile): JSONObject = JSONObject().apply {
    if (item.kind == Kind.VIDEO) {
        // release in the finally block frees the retriever on success and on failure alike.
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.path)
            put("containerDate", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE))
            // Values that do not parse become null, and put with a null value removes the key in
            // org.json, so such fields are simply absent.
            put("durationMs", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull())
            put("width", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull())
            put("height", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull())
            put("containerLocation", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION))
        } catch (_: Exception) {
            // Any failure marks the record instead of aborting the import, and keys already put
            // before the failure stay in place.
            put("metadataUnavailable", true)
        } finally {
            retriever.release()
        }
    } else {
        try {
            val exif = ExifInterface(file)
            // Only tags the file actually has are written, keyed by the tag name itself (for
            // example DateTimeOriginal), and each value is cut to 256 characters.
            listOf(
                ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
                ExifInterface.TAG_LENS_MAKE, ExifInterface.TAG_LENS_MODEL,
                ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_OFFSET_TIME_ORIGINAL,
                ExifInterface.TAG_SUBSEC_TIME_ORIGINAL, ExifInterface.TAG_ORIENTATION,
                ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_IMAGE_LENGTH,
                ExifInterface.TAG_PIXEL_X_DIMENSION, ExifInterface.TAG_PIXEL_Y_DIMENSION,
                ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_EXPOSURE_TIME,
                ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, ExifInterface.TAG_ISO_SPEED_RATINGS,
                ExifInterface.TAG_EXPOSURE_BIAS_VALUE, ExifInterface.TAG_FLASH,
                ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM,
                ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_METERING_MODE,
                ExifInterface.TAG_EXPOSURE_PROGRAM, ExifInterface.TAG_COLOR_SPACE,
            ).forEach { name -> exif.getAttribute(name)?.let { put(name, it.take(256)) } }
            // latLong is null without usable GPS tags; otherwise its two entries become latitude
            // and longitude.
            exif.latLong?.let { (lat, lon) -> put("gpsLatitude", lat).put("gpsLongitude", lon) }
        } catch (_: Exception) {
            put("metadataUnavailable", true)
        }
    }
}

/** Builds the JSON sidecar record for an imported camera file. */
fun sidecar(
    item: CameraFile,
    fp: Fingerprint,
    meta: JSONObject,
    options: ImportOptions,
): JSONObject {
    val clock = options.clock
    // optString returns its default for a missing key, so the offset is always a string; it is
    // also tested below to choose the captureClock label.
    val offset = meta.optString("OffsetTimeOriginal")
    val cameraUtc = clock.capture(
        meta.optString("DateTimeOriginal"),
        offset,
    )
    // The fix returned by nearest, if any, becomes phonePosition. deltaMs is fix time minus camera
    // time, so a fix at 10 000 ms against a capture at 9 400 ms gives 600.
    val fix = options.fixes.nearest(cameraUtc)
    val phonePosition = fix?.let {
        JSONObject()
            .put("provider", it.provider)
            .put("timeUtc", Instant.ofEpochMilli(it.utc).toString())
            .put("deltaMs", it.utc - requireNotNull(cameraUtc))
            .put("accuracyM", it.accuracy)
            .put("latitude", it.lat)
            .put("longitude", it.lon)
            .put("altitudeEllipsoidM", it.altitude)
            .put("elapsedRealtimeNs", it.elapsedNs)
    }
    // Each call gets a fresh random id and the current import time, so two records for identical
    // bytes still differ. The manual offset and correction are stored whichever clock label
    // applies.
    return JSONObject()
        .put("schema", "ismarties.fotovideo/1")
        .put("id", UUID.randomUUID().toString())
        .put("image", item.safeName)
        .put("source", item.source)
        .put("kind", item.kind?.name)
        .put("bytes", fp.bytes)
        .put("sha256", fp.sha256)
        .put("importUtc", Instant.now().toString())
        .put("captureUtc", cameraUtc?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL)
        .put(
            "captureClock",
            when {
                // No camera time gives unknown. A valid EXIF offset takes precedence; otherwise
                // the label credits the manual offset.
                cameraUtc == null -> "unknown"
                Clock.validOffset(offset) -> "EXIF with offset"
                else -> "EXIF with manual offset"
            },
        )
        .put("manualOffset", clock.offset)
        .put("manualCorrectionSeconds", clock.correctionSeconds)
        .put("cameraMetadata", meta)
        .put("phonePositionAtCapture", phonePosition ?: JSONObject.NULL)
        .put("note", options.note.take(240))
}
