/*
 * Pairs a byte count with a SHA-256 digest held as a string.
 */
package com.rallerel.fotovideo

data class Fingerprint(
    val bytes: Long,
    val sha256: String
)
