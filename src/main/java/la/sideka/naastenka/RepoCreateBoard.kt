package la.sideka.naastenka

import android.content.Context
import java.util.UUID
import org.json.JSONObject

/** Creates a board on the server with fresh keys and sealed settings, and saves it on this phone. */
suspend fun createBoardIo(
    server: String?, name: String, emoji: List<String>, context: Context, author: String,
): Result<BoardConfig> = try {
    val base = server.orEmpty().ifBlank { Api.DEFAULT_BASE }
    val (keys, publicKey) = BoardKeys.create()
    val settings = SettingsRecord(name, emoji, Repo.stamp(context, base))
    val sealedSettings = Records.seal(settings.json(), Records.SETTINGS_AAD, keys)
    val body = JSONObject()
        .put("alg", "p521")
        .put("board_pk", Crypto.b64u(publicKey))
        .put("settings", Crypto.b64u(sealedSettings))
        .toString()
    val made = Wire.call(context, base, "POST", "/v2/boards", body, keys).json
    // The server names the address it made, and a board without one is not a board.
    val address = made?.optString("board")?.let { BoardId.parse(it) }
        ?: throw Api.Refused("The server did not say which board it made.")
    // The local id is random and apart from the server address. The board stays unapproved until
    // check-in clears it.
    val config = BoardConfig(
        id = UUID.randomUUID().toString(),
        name = name,
        author = author,
        symk = Crypto.b64u(keys.symk),
        boardKey = Crypto.b64u(keys.scalar),
        boardId = address,
        server = if (base == Api.DEFAULT_BASE) "" else base,
        approved = false,
        emoji = emoji,
        added = System.currentTimeMillis(),
    )
    // Nothing is saved on this phone until the server has made the board and named its address.
    Store.upsert(context, config)
    Store.save(context, config.id, BoardContent(settings))
    Result.success(config)
} catch (e: Exception) {
    Result.failure(e)
}
