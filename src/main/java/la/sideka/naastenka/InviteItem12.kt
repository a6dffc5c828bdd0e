package la.sideka.naastenka

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Lambda

class InviteItem12(
    private val items: List<OpenInvite>,
    private val boards: List<BoardConfig>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onChanged: () -> Unit,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        // Skip this item when neither the scope nor the index changed
        var dirty = changed
        if (changed and 0xE == 0) dirty = dirty or if (composer.changed(itemScope)) 0x4 else 0x2
        if (changed and 0x70 == 0) dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        if (dirty and 0x2DB == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
        }
        val invite = items[index]
        composer.startReplaceableGroup(879070070)
        sourceInformation(composer, "C*396@17035L114,396@16970L179:MainActivity.kt#m32hiy")
        // board stays null when no config id matches, and OpenInviteCard receives that null.
        val board = boards.firstOrNull { config -> config.id == invite.board }
        composer.startReplaceableGroup(-1224400529)
        sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
        // Non-short-circuit or keeps all four comparisons running on every pass, in a fixed order.
        val scopeChanged = composer.changedInstance(scope)
        val contextChanged = scopeChanged or composer.changedInstance(context)
        val inviteChanged = contextChanged or composer.changedInstance(invite)
        val invalid = inviteChanged or composer.changed(onChanged)
        var value = composer.rememberedValue()
        // A new action is built only when scope, context, invite or onChanged differ; otherwise
        // the remembered one is reused.
        if (invalid || value === Composer.Empty) {
            value = { OpenInviteAction(scope, context, invite, onChanged) }
            composer.updateRememberedValue(value)
        }
        composer.endReplaceableGroup()
        // OpenInvite's flags go in the low bits and BoardConfig's are shifted 3 bits for the
        // second argument.
        OpenInviteCard(invite, board, value as () -> Unit, composer, OpenInvite.`$stable` or (BoardConfig.`$stable` shl 3))
        composer.endReplaceableGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
    }
