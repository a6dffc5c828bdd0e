package la.sideka.naastenka

import java.net.URI

/**
 * An API server to read from.
 *
 * @property name the name the user gave the server; [title] falls back to the host
 * whenever it is blank
 * @property url the base address, e.g. "https://board.example"
 */
data class Server(val name: String, val url: String) {

    /** The trimmed name, or the host where the name is blank. */
    val title: String get() = name.trim().ifBlank { host }

    /** The url without its scheme. */
    val host: String get() = url.substringAfter("://")

    /** Whether its url is that of one of the [DEFAULTS]. */
    val isBuiltIn: Boolean get() = DEFAULTS.any { it.url == url }

    companion object {
        /** The built-in servers. */
        val DEFAULTS = listOf(
            Server("", Api.DEFAULT_BASE),
            Server("", "https://board.mirror.example"),
        )

        /**
         * The given address as scheme, host and port, lowercased, if it is an https
         * address or an http address on a local host; null if it does not parse, or
         * has a path, query, fragment or user info.
         */
        fun normalize(text: String): String? {
            val uri = runCatching { URI(text.trim().trimEnd(*charArrayOf())) }.getOrNull() ?: return null
            val scheme = uri.scheme?.lowercase() ?: return null
            val host = uri.host?.lowercase()?.takeIf { part -> part.isNotEmpty() } ?: return null
            val nothingMore = uri.rawPath.isNullOrEmpty()
                && uri.rawQuery == null && uri.rawFragment == null && uri.rawUserInfo == null
            if (!nothingMore || (scheme != "https" && (scheme != "http" || !isLocal(host)))) return null
            return scheme + "://" + host + (uri.port.takeIf { port -> port != -1 }?.let { ":$it" } ?: "")
        }

        /**
         * Whether the given host is the loopback, a ".local" name, a loopback, private
         * or link-local IPv4 address, or a unique-local or link-local IPv6 address.
         */
        fun isLocal(host: String): Boolean {
            val address = host.lowercase().trim(*charArrayOf('[', ']'))
            if (address == "localhost" || address == "::1" || address.endsWith(".local")) return true
            val parts = address.split(".")
            val ipv4 = parts.mapNotNull { part -> part.toIntOrNull()?.takeIf { octet -> octet in 0..255 } }
            if (parts.size == 4 && ipv4.size == 4) {
                return ipv4[0] == 127 || ipv4[0] == 10
                    || (ipv4[0] == 192 && ipv4[1] == 168)
                    || (ipv4[0] == 169 && ipv4[1] == 254)
                    || (ipv4[0] == 172 && ipv4[1] in 16..31)
            }
            if (!address.contains(':')) return false
            // the first non-empty group of an IPv6 address decides its range
            val head = address.split(":").firstOrNull { part -> part.isNotEmpty() }
                ?.toIntOrNull(16) ?: return false
            return head and 0xfe00 == 0xfc00 || head and 0xffc0 == 0xfe80
        }
    }
}
