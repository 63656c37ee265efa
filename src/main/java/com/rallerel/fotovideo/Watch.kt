/*
 * Filters successive listings down to files ready to copy. ready must run once per polling round
 * and compares each stamp with the previous round's, and done marks copied files so later rounds
 * skip them.
 */
package com.rallerel.fotovideo

/**
 * Meldet eine Datei erst, wenn sie in zwei aufeinanderfolgenden Rundgängen
 * unverändert erscheint, eine Größe über 0 hat und noch nicht erledigt ist.
 */
class Watch(initial: List<CameraFile>) {
    private fun CameraFile.stamp() = Triple(key, name, bytes)
    // Dateien, die beim Start schon vorhanden sind, gelten als erledigt.
    private val seen = initial.mapTo(mutableSetOf()) { it.stamp() }
    private var last = emptySet<Triple<String, String, Long?>>()

    fun ready(items: List<CameraFile>): List<CameraFile> {
        // Example: a file listed with 5 bytes, then 8, then 8 is returned only in the third round.
        // The first call returns nothing because last is empty.
        val ripe = items.filter {
            (it.bytes ?: 0L) > 0 && it.stamp() in last && it.stamp() !in seen
        }
        last = items.mapTo(mutableSetOf()) { it.stamp() }
        return ripe
    }

    // Datei als erledigt merken
    fun done(item: CameraFile) {
        seen.add(item.stamp())
    }
}
