/*
 * Derives everything else from the name alone: a cleaned file name, its lowercase extension, a
 * photo/raw/video kind, an archive flag and a MIME type, all fixed when the object is built.
 */
package com.rallerel.fotovideo

data class CameraFile(
    val key: String,
    val name: String,
    val bytes: Long?,
    val source: String
) {
    /**
     * Keeps only the part after the last slash or backslash and replaces other characters with
     * underscores, so "IMG:01.JPG" becomes "IMG_01.JPG"; the last 96 characters are kept, which
     * preserves the extension.
     */
    val safeName = name.substringAfterLast('/').substringAfterLast('\\')
        .replace(Regex("[^\\p{L}\\p{N}._ -]"), "_").trimStart(' ', '.').takeLast(96)
    /**
     * A name without a dot gives an empty extension, so kind is null.
     */
    val extension = safeName.substringAfterLast('.', "").lowercase()
    val kind = when (extension) {
        in setOf("hif", "jpg", "jpe", "jpeg", "heic", "heif", "avif", "png", "tif", "tiff", "webp") -> Kind.PHOTO
        in setOf("dng", "arw", "cr2", "cr3", "crw", "dcr", "erf", "fff", "gpr", "iiq", "kdc", "mef", "mos", "mrw", "nef", "nrw", "orf", "pef", "raf", "raw", "rw2", "rwl", "sr2", "srf", "srw", "x3f", "3fr") -> Kind.RAW
        in setOf("mp4", "m4v", "mov", "avi", "mkv", "webm", "mts", "m2ts", "mxf", "3gp", "mpg", "mpeg") -> Kind.VIDEO
        else -> null
    }
    /**
     * Because && binds tighter than ||, this is true for every raw format except dng, plus mxf.
     */
    val archive = kind == Kind.RAW && extension != "dng" || extension == "mxf"
    val mime = when (extension) {
        "jpg", "jpe", "jpeg" -> "image/jpeg"; "hif", "heif" -> "image/heif"
        "tif", "tiff" -> "image/tiff"
        "dng" -> "image/x-adobe-dng"; "mp4", "m4v" -> "video/mp4"; "mov" -> "video/quicktime"
        "mts", "m2ts" -> "video/mp2t"; "mxf" -> "application/mxf"; "3gp" -> "video/3gpp"
        "avi" -> "video/x-msvideo"; "mkv" -> "video/x-matroska"; "mpg", "mpeg" -> "video/mpeg"
        else -> when (kind) { Kind.PHOTO -> "image/$extension"; Kind.VIDEO -> "video/$extension"; else -> "application/octet-stream" }
    }
}
