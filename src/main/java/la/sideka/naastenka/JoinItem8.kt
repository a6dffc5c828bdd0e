package la.sideka.naastenka

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda

class JoinItem8(
    private val items: List<PendingJoin>,
    private val context: Context,
    private val onChanged: () -> Unit,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        // Skip this item when neither the scope nor the index changed
        var dirty = changed
        // Scope and index are compared only when the caller left their bits (0xE, 0x70) unset.
        if (changed and 0xE == 0) dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        if (changed and 0x70 == 0) dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        if (dirty and 0x2DB == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
        }
        val join = items[index]
        composer.startReplaceableGroup(-1019386343)
        sourceInformation(composer, "C*393@16802L44,393@16787L59:MainActivity.kt#m32hiy")
        composer.startReplaceableGroup(-1746271574)
        sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
        // Uses or, not ||, so every check runs on every pass and the reads stay in the same order.
        val contextChanged = composer.changedInstance(context)
        val joinChanged = contextChanged or composer.changedInstance(join)
        val invalid = joinChanged or composer.changed(onChanged)
        var value = composer.rememberedValue()
        // The share callback is recreated when context, join or onChanged changes, so it never
        // holds an old join.
        if (invalid || value === Composer.Empty) {
            value = { ShareJoin(context, join, onChanged) }
            composer.updateRememberedValue(value)
        }
        composer.endReplaceableGroup()
        JoinCard(
            join,
            value as () -> Unit,
            composer,
            PendingJoin.`$stable`
        )
        // Closes the item group opened above; each start must stay paired with one end.
        composer.endReplaceableGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
    }
