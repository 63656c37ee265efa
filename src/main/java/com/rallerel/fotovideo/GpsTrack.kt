/*
 * Records GPS fixes and serves the last 24 hours of them. Updates arrive on the main looper and
 * are added to an in-memory list guarded by its own lock. A single background thread appends them
 * to a TSV file, and each one is passed to the update callback. On construction the file is
 * reloaded and rewritten with recent fixes only, so history survives restarts. Call start to
 * begin, stop to pause, and close last, since close shuts down the writer thread.
 */
package com.rallerel.fotovideo

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import java.io.File
import java.util.concurrent.Executors

/**
 * Continuous local GPS recorder. It keeps only a rolling 24 hours on the
 * phone.
 */
class GpsTrack(
    context: Context,
    private val update: (Fix) -> Unit,
) : LocationListener {
    private val manager = context.getSystemService(LocationManager::class.java)
    /**
     * Stored in noBackupFilesDir, one tab-separated line per fix.
     */
    private val file = File(context.noBackupFilesDir, "fv-position.tsv")
    /**
     * A single thread runs file writes in submission order, off the caller's thread.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val fixes = ArrayList<Fix>()

    init {
        if (file.exists()) {
            val cutoff = System.currentTimeMillis() - WINDOW_MS
            file.forEachLine { line -> runCatching {
                val f = line.split('\t')
                if (f[0].toLong() >= cutoff) fixes += Fix(
                    f[0].toLong(), f[1].toDouble(), f[2].toDouble(),
                    f[3].toFloat(), f[4].toDoubleOrNull(), "gps", f[5].toLong(),
                )
            } }
            // Rewriting the file with the in-window fixes drops old and unparsable lines from it.
            io.execute { file.writeText(snapshot().joinToString("") { it.line() }) }
        }
    }

    private fun Fix.line(): String =
        listOf(utc, lat, lon, accuracy, altitude, elapsedNs).joinToString("\t") + "\n"

    /**
     * The filter uses the current time on each call, so fixes age out of results even though the
     * list keeps them until clear or a restart.
     */
    fun snapshot(): List<Fix> = synchronized(fixes) {
        fixes.filter { it.utc >= System.currentTimeMillis() - WINDOW_MS }
    }

    fun start() {
        // Throws IllegalStateException when GPS is off. Otherwise updates arrive on the main
        // thread about every 5 seconds, with no distance threshold.
        check(manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            5_000L,
            0f,
            this,
            Looper.getMainLooper(),
        )
    }

    fun stop() {
        manager.removeUpdates(this)
    }

    fun clear() {
        synchronized(fixes) { fixes.clear() }
        io.execute { file.delete() }
    }

    fun close() {
        stop()
        // After shutdown, io.execute rejects new tasks, so clear must not be called after close.
        io.shutdown()
    }

    override fun onLocationChanged(location: Location) {
        // Fixes without an accuracy value are dropped.
        if (!location.hasAccuracy()) return
        val fix = Fix(
            location.time,
            location.latitude,
            location.longitude,
            location.accuracy,
            location.altitude.takeIf { location.hasAltitude() },
            provider = "gps",
            elapsedNs = location.elapsedRealtimeNanos,
        )
        // The list is locked because snapshot may run on another thread. The append runs later on
        // io, and any failure there is ignored.
        synchronized(fixes) { fixes += fix }
        io.execute { runCatching { file.appendText(fix.line()) } }
        update(fix)
    }

    override fun onProviderEnabled(provider: String) = Unit

    override fun onProviderDisabled(provider: String) = Unit

    @Deprecated("API 29")
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) = Unit

    private companion object {
        /**
         * 24 × 60 × 60 × 1 000 = 86 400 000 ms.
         */
        const val WINDOW_MS = 24L * 60 * 60 * 1_000
    }
}
