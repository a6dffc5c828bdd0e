package la.sideka.naastenka

import android.content.Context
import org.json.JSONObject

/**
 * Finds or creates this server's device pair (registering it once), and runs a signed
 * request that retries once after an unauthorized reply before giving up.
 */
object Wire {
    private val lock = Any()

    /** The server's device pair, registering it on first contact. */
    fun device(context: Context, base: String): Pair<String, DeviceSigner> {
        // Held across the check and the registration, so two callers at once cannot both register
        // and store different device ids for one host.
        synchronized(lock) {
            val identity = Store.identity(context, base)
            val signer = DeviceKey.forServer(identity)
            val registered = Store.deviceId(context, identity)
            if (registered != null) return registered to signer
            val fresh = register(context, base, signer)
            Store.saveDeviceId(context, identity, fresh)
            return fresh to signer
        }
    }

    private fun register(context: Context, base: String, signer: DeviceSigner): String {
        val body = JSONObject()
            .put("alg", "p256")
            .put("pk", Crypto.b64u(signer.publicKey))
            .toString()
        val reply = try {
            registerAttempt(base, body, signer, context)
        } catch (e: Api.Unauthorized) {
            // Without the server's time the clock cannot be corrected, so a second try would fail
            // the same way.
            val now = e.serverTime ?: throw Api.Refused(SIGNATURE_MISMATCH)
            // The offset is server time minus phone time, so it is positive when the phone is
            // behind. For example, 1_000_500 minus 1_000_000 gives 500.
            Store.saveClockOffset(context, base, now - System.currentTimeMillis())
            try {
                registerAttempt(base, body, signer, context)
            } catch (again: Api.Unauthorized) {
                throw Api.Refused(SIGNATURE_MISMATCH)
            }
        }
        // A reply with no device field, or one that does not parse, counts as a refusal.
        return reply.json?.optString("device")
            ?.let { BoardId.parse(it) }
            ?: throw Api.Refused("The server did not register this device.")
    }

    private fun registerAttempt(base: String, body: String, signer: DeviceSigner, context: Context): Api.Reply =
        Api.exchange(base, "POST", "/v2/devices", body, null, signer, null, Store.clockOffset(context, base))

    /**
     * Sign one request as the server's device. On a 401 the server's time, if given,
     * is saved as the clock offset, the device is registered afresh, and the request
     * gets one more try. Whatever still fails is surfaced rather than looped on.
     */
    fun call(
        context: Context,
        base: String,
        method: String,
        path: String,
        body: String? = null,
        board: BoardKeys? = null,
        headers: Map<String, String> = emptyMap(),
    ): Api.Reply {
        val (deviceId, signer) = device(context, base)
        return try {
            Api.exchange(base, method, path, body, deviceId, signer, board,
                Store.clockOffset(context, base), headers)
        } catch (e: Api.Unauthorized) {
            e.serverTime?.let { Store.saveClockOffset(context, base, it - System.currentTimeMillis()) }
            // Clearing the stored id makes the next device() call register again.
            Store.saveDeviceId(context, Store.identity(context, base), null)
            val (freshId, freshSigner) = device(context, base)
            try {
                Api.exchange(base, method, path, body, freshId, freshSigner, board,
                    Store.clockOffset(context, base), headers)
            } catch (again: Api.Unauthorized) {
                // Only one retry, so a signature that is still rejected surfaces instead of
                // looping.
                throw Api.Refused(SIGNATURE_MISMATCH)
            }
        }
    }

    private const val SIGNATURE_MISMATCH =
        "The server did not accept this device's signature. Check that the date and time on this phone are right."
}
