/*
 * Contract for listing camera files, copying one to a local file, and closing.
 */
package com.rallerel.fotovideo

import java.io.Closeable
import java.io.File

interface Source : Closeable {
    fun list(): List<CameraFile>
    fun copy(item: CameraFile, destination: File)
}
