/*
 * Encrypts the name and emoji list as a settings record and uploads it with PUT. Only after the
 * call returns is the record stored locally and adopted, and any exception becomes a failure
 * result.
 */
package la.sideka.naastenka

import android.content.Context

import org.json.JSONObject

fun saveSettingsIo(
    board: BoardConfig,
    name: String,
    emoji: List<String>,
    context: Context,
): Result<Unit> = try {
    val (keys, address) = Repo.need(board)
    val record = SettingsRecord(name, emoji, Repo.stamp(context, board.base))
    val sealed = Records.seal(record.json(), Records.SETTINGS_AAD, keys)
    Wire.call(
        context,
        board.base,
        "PUT",
        "/v2/boards/$address/settings",
        JSONObject().put("settings", Crypto.b64u(sealed)).toString(),
        keys,
    )
    // If Wire.call throws, the code never reaches this line, so a failed upload leaves the stored
    // settings untouched.
    Store.save(context, board.id, Store.content(context, board.id).copy(settings = record))
    Repo.adoptSettings(context, board.id, record)
    Result.success(Unit)
} catch (e: Exception) {
    Result.failure(e)
}
