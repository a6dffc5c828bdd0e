package la.sideka.naastenka

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda

class BoardItem16(
    private val items: List<BoardConfig>,
    private val onShare: (BoardConfig) -> Unit,
    private val removingDelegate: MutableState<BoardConfig?>,
    private val onOpen: (BoardConfig) -> Unit,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        // Skip this item when neither the scope nor the index changed
        var dirty = changed
        if (changed and 0xE == 0) dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        if (changed and 0x70 == 0) dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        // Mask 0x2DB covers the scope and index bits; 0x92 means both reported unchanged.
        if (dirty and 0x2DB == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
        }
        val config = items[index]
        composer.startReplaceableGroup(1140428867)
        sourceInformation(composer, "C*403@17372L18,404@17430L20,401@17258L328:MainActivity.kt#m32hiy")
        // Evaluated on every pass, outside any remember, so SwipeableCard always gets the current
        // result.
        val isConfigured = config.isConfigured()
        composer.startReplaceableGroup(-1633490746)
        sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
        // The share callback is rebuilt when onShare or config changes.
        val invalid = composer.changed(onShare)
        val a = invalid or composer.changedInstance(config)
        var value = composer.rememberedValue()
        if (a || value === Composer.Empty) {
                value = {
                    onShare(config)
                }
                composer.updateRememberedValue(value)
            }
        composer.endReplaceableGroup()
        val onShare2 = value as () -> Unit
        // This group key repeats the previous one, so the two groups are told apart by position
        // and must keep their order.
        composer.startReplaceableGroup(-1633490746)
        sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
        val a2 = composer.changedInstance(config)
        var value2 = composer.rememberedValue()
        // Rebuilt only when config changes; removingDelegate is not part of the check.
        if (a2 || value2 === Composer.Empty) {
                value2 = {
                    removingDelegate.value = config
                }
                composer.updateRememberedValue(value2)
            }
        composer.endReplaceableGroup()
        val onRemove2 = value2 as () -> Unit
        // The summary content calls onOpen with this item's config and ignores its own arguments.
        val summary = composableLambda(
            composer,
            -441850418,
            true
        ) { _: Composer, _: Int ->
            onOpen(config)
        }
        SwipeableCard(
            isConfigured,
            onShare2,
            onRemove2,
            summary,
            composer,
            3072
        )
        // Closes the item group; it must stay paired with the start above.
        composer.endReplaceableGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
