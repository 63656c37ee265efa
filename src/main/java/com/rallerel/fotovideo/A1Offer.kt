/*
 * Turns an update manifest into an offer only when it names a newer build and every field passes
 * format checks; otherwise the result is null.
 */
package com.rallerel.fotovideo

import org.json.JSONObject

// Nabídka aktualizace aplikace z JSON manifestu (objekt "android": verze, soubor, velikost, sha256).
// Parser je paměťový a čistý, takže jde pustit v jednotkovém testu.
data class A1Offer(val build: Long, val file: String, val bytes: Long, val hash: String) {
    companion object {
        // nabídka POUZE novější než běžící build (≤ current = žádná nabídka; poškozeno = žádná nabídka)
        fun parse(json: String, current: Long): A1Offer? {
            return try {
                // A missing "android" object or field, or a non-numeric build string, throws and
                // ends in null.
                val o = JSONObject(json).getJSONObject("android")
                val offer = A1Offer(
                    o.getString("verze").toLong(),
                    o.getString("soubor"),
                    o.getLong("velikost"),
                    o.getString("sha256"),
                )
                // E.g. build 12 with current 12 gives null; so does an uppercase hash or a size of
                // 0.
                offer.takeIf {
                    it.build > current && it.file.matches(Regex("[a-zA-Z0-9._-]+[.]apk"))
                    && it.bytes in 1..25_000_000 && it.hash.matches(Regex("[0-9a-f]{64}"))
                }
            } catch (_: Throwable) { null } // poškozený či cizí JSON = žádná nabídka, ne pád
        }
    }
}
