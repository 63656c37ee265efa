/*
 * Imports camera files into MediaStore and keeps one JSON record per file, named by its SHA-256,
 * in the no-backup directory; it also lists, exports, rotates and removes those items. import
 * copies a file to a cache temp file and hashes it with transfer. If a record already exists and
 * its MediaStore entry still holds the same content, that entry is reused; otherwise it inserts a
 * pending entry, writes and re-hashes it, saves the record, then clears IS_PENDING through
 * publish. import and remove synchronize on a lock in the companion object, so it is shared by
 * every Gallery instance.
 */
package com.rallerel.fotovideo

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.BaseColumns
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.util.AtomicFile
import android.webkit.MimeTypeMap
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

internal class Gallery(context: Context) {
    private val resolver = context.contentResolver
    private val dir = File(context.noBackupFilesDir, "external-exif").apply { mkdirs() }
    private val cache = context.cacheDir
    private fun path(hash: String): File {
        // Only 64 lowercase hex characters pass, so a record name cannot point outside dir.
        require(Regex("[a-f0-9]{64}").matches(hash))
        return File(dir, "$hash.json")
    }

    /**
     * AtomicFile keeps the previous record intact if the write fails, and failWrite discards the
     * partial output before the error is rethrown.
     */
    private fun save(json: JSONObject) {
        val file = AtomicFile(path(json.getString("sha256")))
        val out = file.startWrite()
        try {
            out.write(json.toString().toByteArray())
            file.finishWrite(out)
        } catch (error: Exception) {
            file.failWrite(out); throw error
        }
    }

    private fun read(file: File): Item {
        val json = JSONObject(String(AtomicFile(file).readFully()))
        val uri = Uri.parse(json.getString("localUri"))
        // Records whose localUri is not a MediaStore content URI are rejected here.
        require(uri.authority == MediaStore.AUTHORITY && uri.scheme == ContentResolver.SCHEME_CONTENT)
        return Item(uri, json)
    }

    /**
     * Lists records newest first by modification time; any record that fails to parse or is
     * rejected by read is dropped through runCatching.
     */
    fun history(): List<Item> {
        val records = dir.listFiles().orEmpty().filter { it.extension == "json" }
        return records.sortedByDescending { it.lastModified() }
            .mapNotNull { runCatching { read(it) }.getOrNull() }
    }

    /**
     * Re-hashes whatever is currently stored behind uri, so it can be compared with the result of
     * an earlier transfer.
     */
    private fun fingerprint(uri: Uri, bytes: Long) =
        requireNotNull(resolver.openInputStream(uri)).use { transfer(it, null, bytes) }

    /**
     * True while MediaStore still returns a row for the item.
     */
    private fun present(item: Item) =
        requireNotNull(resolver.query(item.uri, arrayOf(BaseColumns._ID), null, null, null)).use { it.moveToFirst() }

    fun import(source: Source, item: CameraFile, options: ImportOptions): Pair<Item, Boolean> = synchronized(lock) {
        require(item.kind != null)
        val bytes = item.bytes
        // Keep 16 MiB of the cache free and room for a second copy of the file
        require(bytes == null || bytes > 0 && bytes < (cache.usableSpace - 16777216) / 2) { "Storage / size" }
        val temp = File.createTempFile("fv-", ".${item.extension}", cache)
        try {
            source.copy(item, temp)
            val imported = temp.inputStream().use { transfer(it, null, item.bytes) }
            val indexed = path(imported.sha256)
            // A duplicate is reused only if its entry still exists and matches in both hash and
            // size; a failing re-read counts as a mismatch, and the file is imported again.
            if (indexed.exists()) {
                val existing = read(indexed)
                if (present(existing) && runCatching { fingerprint(existing.uri, imported.bytes) == imported }
                        .getOrDefault(false)
                ) {
                    publish(existing.uri); return existing to false
                }
            }
            val json = sidecar(item, imported, details(temp, item), options)
            // A RAW item whose extension maps to an image/ type is stored under that type;
            // otherwise item.mime is used, and archive items without such a type go to Downloads
            // as originals.
            val wanted = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(item.extension)
                ?.takeIf { it.startsWith("image/") && item.kind == Kind.RAW }
            val original = item.archive && wanted == null
            val mime = wanted ?: item.mime
            val collection = when {
                original -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
                item.kind == Kind.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }
            val folder = if (original) "Download/Lumenbox/Originals" else "DCIM/Lumenbox"
            val uri = requireNotNull(resolver.insert(
                collection,
                ContentValues().apply {
                    put(MediaColumns.DISPLAY_NAME, item.safeName)
                    put(MediaColumns.RELATIVE_PATH, folder)
                    put(MediaColumns.MIME_TYPE, mime)
                    // The row stays hidden from other apps until publish clears this flag after
                    // verification.
                    put(MediaColumns.IS_PENDING, 1)
                    // captureUtc is parsed as an ISO instant into epoch milliseconds; when it is
                    // null, DATE_TAKEN is not set.
                    if (!json.isNull("captureUtc")) put(
                        MediaColumns.DATE_TAKEN,
                        Instant.parse(json.getString("captureUtc")).toEpochMilli()
                    )
                }))
            try {
                temp.inputStream().use { input ->
                    val output = requireNotNull(resolver.openOutputStream(uri, "w"))
                    output.use { check(transfer(input, it, imported.bytes) == imported) }
                }
                // The entry is read back from MediaStore, so the bytes actually stored are
                // checked, not just the stream that was written.
                check(fingerprint(uri, imported.bytes) == imported)
                json.put("localUri", uri.toString()).put("folder", folder).put("mime", mime)
                save(json); publish(uri)
                return Item(uri, json) to true
            } catch (error: Exception) {
                // Deletes the new row, and the record only if it points to this uri. Errors during
                // cleanup are swallowed so that the original error propagates.
                runCatching {
                    resolver.delete(uri, null, null)
                    if (indexed.exists() && read(indexed).uri == uri) AtomicFile(indexed).delete()
                }; throw error
            }
        } finally {
            temp.delete()
        }
    }

    private fun publish(uri: Uri) {
        // A reused entry that is already published is left untouched; otherwise exactly one row
        // must be updated.
        requireNotNull(resolver.query(
            uri, arrayOf(MediaColumns.IS_PENDING), null, null, null
        )).use {
            check(it.moveToFirst())
            if (it.getInt(0) != 0) check(
                resolver.update(
                    uri,
                    ContentValues().apply { put(MediaColumns.IS_PENDING, 0) },
                    null,
                    null
                ) == 1
            )
        }
    }

    /**
     * With metadata, a copy of the record is written with indent 2 and without localUri; otherwise
     * the media is streamed through, and the hash is checked against item.hash.
     */
    fun export(item: Item, to: Uri, metadata: Boolean) {
        require(to != item.uri && to.scheme == ContentResolver.SCHEME_CONTENT)
        requireNotNull(resolver.openOutputStream(to, "wt")).use { output ->
            if (metadata) output.write(
                JSONObject(item.record.toString()).apply { remove("localUri") }.toString(2).toByteArray()
            ) else {
                val input = requireNotNull(resolver.openInputStream(item.uri))
                input.use {
                    check(transfer(it, output, item.record.getLong("bytes")).sha256 == item.hash)
                }
            }
        }
    }

    /**
     * Only JPEG records qualify. The in-memory Source checks the stored file's hash, then rotates
     * the EXIF orientation by 90 degrees, so the copy gets a new hash and a -R90 name.
     */
    fun rotate(item: Item): Item {
        require(item.record.getString("mime") == "image/jpeg")
        val source = object : Source {
            override fun list() = emptyList<CameraFile>()
            override fun copy(itemFile: CameraFile, destination: File) {
                check(
                    requireNotNull(resolver.openInputStream(item.uri)).use { input ->
                        destination.outputStream().use { transfer(input, it, item.record.getLong("bytes")) }
                    }.sha256 == item.hash
                )
                ExifInterface(destination).run { rotate(90); saveAttributes() }
            }

            override fun close() {}
        }
        val file =
            CameraFile(item.hash, "${item.name.substringBeforeLast('.')}-R90.jpg", null, "JPEG rotation")
        val options = ImportOptions(
            Clock(
                item.record.optString("manualOffset"),
                item.record.optLong("manualCorrectionSeconds")
            ), emptyList(), item.record.optString("note")
        )
        // new is false when identical rotated content was already imported; provenance is added
        // only to newly created records.
        val (rotated, new) = import(source, file, options)
        if (new) {
            rotated.record.put("derivedFromSha256", item.hash)
                .put("phonePositionAtCapture", item.record.opt("phonePositionAtCapture")); save(rotated.record)
        }
        return rotated
    }

    /**
     * The record must point to this uri. A still-present entry is deleted only if its content is
     * unchanged, while the record is deleted even when the entry is gone.
     */
    fun remove(item: Item) = synchronized(lock) {
        check(read(path(item.hash)).uri == item.uri)
        if (present(item)) {
            check(fingerprint(item.uri, item.record.getLong("bytes")).sha256 == item.hash) { "Changed file" }
            check(resolver.delete(item.uri, null, null) == 1)
        }
        AtomicFile(path(item.hash)).delete()
    }

    companion object {
        private val lock = Any()
    }
}

/*
 * Turns an imported camera file into a JSON sidecar record. details reads metadata from the file
 * itself: container keys for videos and selected EXIF tags for everything else. sidecar embeds
 * that object as cameraMetadata and reads the original capture time and offset back out of it by
 * EXIF tag name. It converts them to UTC through the import clock and attaches a phone position
 * fix when one is found.
 */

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
    val fix = nearest(options.fixes, cameraUtc)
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
