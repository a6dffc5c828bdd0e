/*
 * Maps an index to contentType applied to the item at that index in items.
 */
package la.sideka.naastenka

import kotlin.jvm.internal.Lambda

class InviteAskItemContentType<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
