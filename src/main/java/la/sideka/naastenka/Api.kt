package la.sideka.naastenka

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The HTTP client: builds, signs and sends the app's requests, and turns
 * what comes back into a [Reply] or one of a small set of exceptions.
 *
 * Every request carries the device signature; a request made with
 * [BoardKeys] carries the board signature too.  Only `https://` servers,
 * or plain `http://` on the local network (see [Server.normalize]), are
 * accepted.
 */
object Api {

    private const val TIMEOUT = 8_000
    private const val USER_AGENT = "naastenka-android/2"

    const val DEFAULT_BASE = "https://api.server.example"

    // Messages shown to the user.

    /** Shown when the server answers 404. */
    const val NOT_FOUND =
        "This board isn't available — it may not be approved yet, or this device is not on it."

    /** A signature the server did not accept, most likely because of the phone's clock. */
    const val CLOCK =
        "The server did not accept this device's signature. Check that the date and " +
        "time on this phone are right."

    /** One HTTP exchange's worth of answer. */
    data class Reply(val status: Int, val body: String, val etag: String?) {
        /**
         * This is null when the body is not a JSON object, including an empty body.
         */
        val json: JSONObject? get() = runCatching { JSONObject(body) }.getOrNull()
    }

    /**
     * The server answered 401.  [serverTime] is the server's `Date` header
     * in epoch milliseconds, or null when it was missing or unreadable.
     */
    class Unauthorized(val serverTime: Long?) : Exception("unauthorized")

    /** Any other refusal, with a message for the user. */
    class Refused(message: String) : Exception(message)

    /**
     * The bytes that are signed: the canonical request string.
     */
    fun signedBytes(
        method: String, path: String, device: String, nonce: String, body: ByteArray,
    ): ByteArray = listOf(
        "naastenka/req/2", method, path, device, nonce, Crypto.hex(Crypto.sha256(body)),
    ).joinToString("\n").toByteArray(Charsets.UTF_8)

    /**
     * One request.
     *
     * @param base The server's base URL; [path] is appended to it.
     * @param path The wire path (`/api/...`), which is also what is signed.
     * @param device The device id, or `null` to send none (signed as `-`).
     * @param board `null` to send no board signature.
     * @param clockOffset Added to the local time when building the nonce.
     * @param headers Extra request headers.
     */
    fun exchange(
        base: String,
        method: String,
        path: String,
        body: String?,
        device: String?,
        signer: DeviceSigner,
        board: BoardKeys?,
        clockOffset: Long,
        headers: Map<String, String> = emptyMap(),
    ): Reply {
        if (Server.normalize(base) == null) {
            throw Refused("This app only talks to https servers, or plain http on your own network.")
        }

        /**
         * These exact bytes are hashed into the signature and written as the body. With no body,
         * the hash is of zero bytes.
         */
        val bytes = body?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)

        // The nonce: the clock-adjusted time in milliseconds plus 16 random bytes.
        val nonce = "${System.currentTimeMillis() + clockOffset}.${Crypto.b64u(Crypto.bytes(16))}"

        /**
         * A null device is signed as "-", so the canonical string always has six lines and the
         * server can rebuild it.
         */
        val signed = signedBytes(method, path, device ?: "-", nonce, bytes)

        val connection = URL(base.trimEnd('/') + path).openConnection() as HttpURLConnection

        connection.requestMethod = method
        connection.connectTimeout = TIMEOUT
        connection.readTimeout = TIMEOUT
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", USER_AGENT)

        device?.let { connection.setRequestProperty("Naastenka-Device", it) }
        connection.setRequestProperty("Naastenka-Nonce", nonce)
        connection.setRequestProperty("Naastenka-Signature", Crypto.b64u(signer.sign(signed)))

        board?.let { connection.setRequestProperty("Naastenka-Board-Signature", Crypto.b64u(it.sign(signed))) }

        for ((header, value) in headers) connection.setRequestProperty(header, value)

        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
        }

        try {
            if (body != null) {
                // This writes the same array that was hashed, so the body cannot differ from what
                // was signed.
                connection.outputStream.use { it.write(bytes) }
            }

            val status = connection.responseCode
            // 304 falls outside 200..299, so it reads the error stream. A null stream gives an
            // empty body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream

            // A failed or missing read gives an empty body rather than an exception.
            val text = runCatching { stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } }
                .getOrNull().orEmpty()

            val reply = Reply(status, text, connection.getHeaderField("ETag"))

            // 304 (not modified) is an answer, not a failure.
            if (status !in 200..299 && status != 304) {
                throw if (status == 401) {
                    // The server's clock is passed on so the caller can work out a clock offset.
                    // An unreadable or missing Date header gives null.
                    Unauthorized(connection.getHeaderField("Date")?.let(::httpDate))
                } else {
                    refused(reply)
                }
            }
            return reply
        } finally {
            // This runs on both return and throw, so the connection is always released.
            connection.disconnect()
        }
    }

    private fun refused(reply: Reply): Exception = when (reply.status) {
        404 -> Refused(NOT_FOUND)

        413 -> Refused("That is too big for the server.")
        429 -> Refused("The server is rate-limiting this device. Try again later.")

        else -> {
            // The JSON "error" field is preferred. Otherwise the first 200 characters of the body
            // are used, then a fixed text when blank.
            val detail = reply.json?.optString("error")?.takeIf { it.isNotBlank() }
                ?: reply.body.trim().take(200).ifBlank { "no reason given" }
            Refused("The server refused (${reply.status}): $detail")
        }
    }

    /** An HTTP `Date` header in epoch milliseconds, or null. */
    private fun httpDate(value: String): Long? = runCatching {
        // Locale.US keeps the English day and month names parseable on any device locale. A new
        // formatter is built per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(value)?.time
    }.getOrNull()
}
