package la.sideka.naastenka

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda

class InviteAskItem4(
    private val items: List<InviteAsk>,
    private val boards: List<BoardConfig>,
    private val onChanged: () -> Unit,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        // Skip this item when neither the scope nor the index changed
        var dirty = changed
        // Bits 0xE describe scope and 0x70 describe index; the composer is asked only when the
        // caller left those bits unset.
        if (changed and 0xE == 0) dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        if (changed and 0x70 == 0) dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        // 0x92 means both arguments were reported unchanged and no other masked bit is set.
        if (dirty and 0x2DB == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
        }
        val ask = items[index]
        composer.startReplaceableGroup(-2093546879)
        sourceInformation(composer, "C*390@16651L15,390@16575L91:MainActivity.kt#m32hiy")
        // Falls back to the fixed label when no board id matches ask.board.
        val board = boards.firstOrNull { config -> config.id == ask.board }
            ?.title
            ?: "a board"
        composer.startReplaceableGroup(5004770)
        sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
        val invalid = composer.changed(onChanged)
        var value = composer.rememberedValue()
        // The callback is rebuilt only when onChanged differs or nothing is remembered yet; its
        // argument is ignored.
        if (invalid || value === Composer.Empty) {
                value = { _: Any? ->
                    onChanged()
                }
                composer.updateRememberedValue(value)
            }
        composer.endReplaceableGroup()
        AskCard(
            ask,
            board,
            value as (Any?) -> Unit,
            composer,
            InviteAsk.`$stable`
            )
        composer.endReplaceableGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
    }
