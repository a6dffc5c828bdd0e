package la.sideka.naastenka

import org.json.JSONObject

/**
 * Шифрозаписи внутри ячейки. Формат v2: padme(JSON) при `message` с AAD-связкой,
 * листок с AAD `naastenka/settings/2`.
 */
object Records {
    val SETTINGS_AAD = "naastenka/settings/2".toByteArray()

    /// AAD-связка: доска + адрес. Сорванный слот не сходится.
    fun aad(board: String, slot: ByteArray): ByteArray =
        "naastenka/slot/2:$board:${Crypto.b64u(slot)}".toByteArray()

    /// Запечатать запись padme(JSON) при `message` с данным AAD.
    fun seal(record: JSONObject, aad: ByteArray, keys: BoardKeys): ByteArray =
        Crypto.seal(Crypto.pad(record.toString().toByteArray()), keys.message, aad)

    /// Вскрыть padme(JSON) под `message`, проверив слот и соответствие записи типу.
    fun open(slot: ByteArray, ct: ByteArray, board: String, keys: BoardKeys): Any? {
        // The AAD ties the ciphertext to this board and slot, so a record copied to another slot
        // or board fails authentication.
        val ad = aad(board, slot)
        // Any failure in decryption, unpadding or JSON parsing yields null rather than throwing.
        val j = try {
            JSONObject(String(Crypto.unpad(Crypto.open(ct, keys.message, ad))))
        } catch (e: Exception) {
            return null
        }
        return try {
            // The slot is recomputed from the decrypted name and must match the address it was
            // read from, so a valid record stored under the wrong slot is dropped.
            when (j.optString("k")) {
                "n" -> NoteRecord.of(j).takeIf { keys.slot("note", it.name).contentEquals(slot) }
                "r" -> ReactionRecord.of(j).takeIf { keys.slot("react", it.name).contentEquals(slot) }
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    /// Вскрыть листок под `message` с AAD `naastenka/settings/2`.
    fun openSettings(ct: ByteArray, keys: BoardKeys): SettingsRecord? {
        val j = try {
            JSONObject(String(Crypto.unpad(Crypto.open(ct, keys.message, SETTINGS_AAD))))
        } catch (e: Exception) {
            return null
        }
        // Only kind "s" is accepted; a note or reaction sealed under this AAD still returns null.
        return if (j.optString("k") == "s") runCatching { SettingsRecord.of(j) }.getOrNull() else null
    }
}
