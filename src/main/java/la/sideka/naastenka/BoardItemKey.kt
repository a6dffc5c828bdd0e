/*
 * Maps an index to the key computed for the item at that index.
 */
package la.sideka.naastenka

import kotlin.jvm.internal.Lambda

class BoardItemKey<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>,
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any =
        key(items[index])
}
