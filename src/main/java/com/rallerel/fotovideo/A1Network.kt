/*
 * Picks which interfaces a receiver offers and in what order, using only the interface name and
 * IPv4 address. Each instance derives rank from its lowercased name, and label from rank.
 * receiverNetworks keeps eligible entries, sorts them stably by rank, then keeps the first entry
 * per address, so the best-ranked duplicate survives.
 */
package com.rallerel.fotovideo

import java.net.Inet4Address

// Jaká rozhraní A1 na straně PŘIJÍMAČE vůbec nabídneme v rádiu. Všechno podstatné je čisté (jen řetězec
// + adresa), aby se dalo testovat jako jednotkový test bez telefonu.

// Jedno nabídnuté rozhraní: jméno rozhraní a jeho IPv4 adresa.
data class A1Network(val name: String, val address: Inet4Address) {
    /**
     * Lowercased once so both regexes and the prefix checks ignore case, e.g. "WLAN0" ranks as
     * Wi-Fi.
     */
    private val id = name.lowercase()
    // telefon v roli přístupového bodu (hotspot)
    private val hotspot = Regex("(ap|softap|swlan|wlan_ap|wifi_ap|hotspot)[0-9_]*").matches(id)
    // běžné Wi-Fi klienta (wlan0, wlan1, …)
    private val wifi = Regex("(wlan|wifi)[0-9]+").matches(id)

    // pořadí ve výpisu (nejdřív hotspot, pak Wi-Fi, pak ostatní)
    val rank = if (hotspot) 0 else if (wifi) 1 else 2

    // jen LAN adresa a rozhraní, které není tunel, mobilní data, VPN, loopback, dummy ani p2p
    fun eligible(): Boolean {
        if (!address.isSiteLocalAddress) return false // jen LAN (10 / 172.16–31 / 192.168)
        val bad = listOf("rmnet", "ccmni", "pdp", "tun", "ppp", "v4-", "vpn", "ipsec", "clat",
                         "dummy", "lo", "wg", "p2p", "rev_rmnet", "r_rmnet")
        // Prefix match, so e.g. "rmnet_data0" or "tun0" is rejected even with a LAN address.
        return bad.none { id.startsWith(it) }
    }

    // zobrazované jméno ve výpisu rádia ("Hotspot", "Wi-Fi / hotspot", jinak jméno rozhraní) + adresa
    val label: String get() = (when (rank) {
        0 -> "Hotspot"
        1 -> "Wi-Fi / hotspot"
        else -> name
    }) + " · ${address.hostAddress}"
}

// Rozhraní, která přijímač nabídne: jen vhodná, seřazená podle pořadí (nejdřív hotspot, pak Wi-Fi).
// Stejná adresa jen jednou.
fun receiverNetworks(all: List<A1Network>): List<A1Network> =
    all.filter { it.eligible() }.sortedBy { it.rank }.distinctBy { it.address }
