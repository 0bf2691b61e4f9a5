/*
 * The saved computer addresses: their hosts, which one to try when the one in use fails, and how
 * an address the user typed is read (home when it is on the local network, away otherwise).
 */
package com.beltalor.app

import android.net.Uri

object Addresses {
    /** The host of a saved address, or null when there is no address or it has no host. */
    fun host(url: String?): String? = url?.let { Uri.parse(it).host }

    /** The other saved address to try when serverUrl fails: away when at home, home otherwise. */
    fun other(prefs: Prefs): String? {
        val other = if (prefs.serverUrl == prefs.homeUrl) prefs.awayUrl else prefs.homeUrl
        return other?.takeIf { it != prefs.serverUrl }
    }

    /** An address as typed, made whole ("http://" added, trailing "/" dropped), or null when unusable. */
    fun read(typed: String): String? {
        val t = typed.trim().trimEnd('/')
        val url = if (t.contains("://")) t else "http://$t"
        val u = Uri.parse(url)
        if (u.scheme != "http" && u.scheme != "https") return null
        if (u.host.isNullOrEmpty() || url.any { it.isWhitespace() }) return null
        return url
    }

    /** True for an address on the local network: a private IPv4 address, localhost or a .local name. */
    fun isHome(url: String): Boolean {
        val h = host(url)?.lowercase() ?: return false
        val n = h.split(".").mapNotNull { it.toIntOrNull() }
        return h == "localhost" || h.endsWith(".local") || (n.size == 4 && (n[0] == 10 || n[0] == 127
            || (n[0] == 192 && n[1] == 168) || (n[0] == 172 && n[1] in 16..31) || (n[0] == 169 && n[1] == 254)))
    }
}
