/*
 * Holds one location reading with time, coordinates, accuracy, altitude, provider and elapsed
 * nanoseconds.
 */
package com.rallerel.fotovideo

data class Fix(
    val utc: Long,
    val lat: Double,
    val lon: Double,
    val accuracy: Float,
    val altitude: Double?,
    val provider: String,
    val elapsedNs: Long
)
