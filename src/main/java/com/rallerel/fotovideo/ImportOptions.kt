/*
 * Bundles the capture clock, the phone fixes and the note that sidecar reads for one import.
 */
package com.rallerel.fotovideo

data class ImportOptions(
    val clock: Clock,
    val fixes: List<Fix>,
    val note: String,
)
