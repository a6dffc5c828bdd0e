package la.sideka.naastenka

import android.net.Uri
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * An invite to a board, shared as a link in one of two forms: an app link under the `naastenka://`
 * scheme, or a web link to the website's `/b` page. Both carry the invite's fields in the fragment.
 */
data class Invite(val board: String, val invite: String, val link: ByteArray, val server: String = "") {
    /**
     * True when the board and invite ids are well-formed and the link is 64 bytes long.
     */
    val isUsable: Boolean get() = BoardId.parse(board) != null && BoardId.parse(invite) != null && link.size == InviteSecret.SIZE

    /**
     * The link is compared by content, since array equality would be by identity. Equal invites
     * always share `invite`, so hashing on it alone stays consistent.
     */
    override fun equals(other: Any?): Boolean =
        other is Invite &&
            board == other.board &&
            invite == other.invite &&
            link.contentEquals(other.link) &&
            server == other.server

    // Hashes on `invite` alone.
    override fun hashCode(): Int = invite.hashCode()

    companion object {
        const val SCHEME = "naastenka"
        const val WEB_HOST = "boards.example"

        // URLEncoder writes a space as `+`; `%20` decodes to a space everywhere.
        private fun escape(text: String) = URLEncoder.encode(text, "UTF-8").replace("+", "%20")

        // Everything after the `#`.
        private fun fragment(invite: Invite): String {
            val parts = mutableListOf("b=${invite.board}", "i=${invite.invite}", "l=${Crypto.b64u(invite.link)}")
            if (invite.server.isNotBlank()) parts += "s=${escape(invite.server)}"
            return parts.joinToString("&")
        }

        // The app opens it directly.
        fun appLink(invite: Invite) = "$SCHEME://join#${fragment(invite)}"

        // The website form of the same link.
        fun webLink(invite: Invite) = "https://$WEB_HOST/b#${fragment(invite)}"

        // A text that fails to parse as a URI yields null rather than throwing.
        fun parse(text: String): Invite? = fromUri(runCatching { Uri.parse(text.trim()) }.getOrNull())

        // An app link in the older form: it carries a `k=` field but no `l=`.
        fun isRetired(text: String) = text.trim().startsWith("$SCHEME://") && text.contains("k=") && !text.contains("l=")

        fun fromUri(uri: Uri?): Invite? {
            if (uri == null) return null
            val link =
                when {
                    // App links are accepted whatever their host or path.
                    uri.scheme == SCHEME -> uri
                    uri.scheme == "https" && uri.host == WEB_HOST && uri.path?.startsWith("/b") == true -> uri
                    else -> return null
                }
            val fragment = link.encodedFragment ?: return null
            return fromFragment(fragment)
        }

        fun fromFragment(fragment: String): Invite? {
            val fields =
                fragment
                    .split("&")
                    .mapNotNull {
                        // Fields without `=` are dropped, and limit 2 keeps any later `=` inside
                        // the value. Keys are matched case-insensitively, and a repeated key keeps
                        // its last value.
                        val (key, value) = it.split("=", limit = 2).takeIf { pair -> pair.size == 2 } ?: return@mapNotNull null
                        key.lowercase() to URLDecoder.decode(value, "UTF-8")
                    }.toMap()
            val board = BoardId.parse(fields["b"].orEmpty()) ?: return null
            val invite = BoardId.parse(fields["i"].orEmpty()) ?: return null
            val link = Crypto.unb64u(fields["l"] ?: return null) ?: return null
            val server = fields["s"].orEmpty()
            // A server that will not parse refuses the whole link.
            val serverUrl =
                if (server.isBlank()) {
                    ""
                } else {
                    Server.normalize(if ("://" in server) server else "https://$server") ?: return null
                }
            // Ids that parsed but a link that is not exactly 64 bytes still yields null.
            return Invite(board, invite, link, serverUrl).takeIf { it.isUsable }
        }
    }
}
