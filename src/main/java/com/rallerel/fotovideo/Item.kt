/*
 * Pairs a URI with its sidecar record. name and hash read record keys, and getString throws if a
 * key is absent.
 */
package com.rallerel.fotovideo

import android.net.Uri
import org.json.JSONObject

data class Item(
    val uri: Uri,
    val record: JSONObject,
) {
    val name: String get() = record.getString("image")
    val hash: String get() = record.getString("sha256")
}
