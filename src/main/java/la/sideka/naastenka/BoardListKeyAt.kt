/*
 * Turns an index into a key by computing key(items[idx]); an idx outside items throws.
 */
package la.sideka.naastenka

class BoardListKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(idx: Int) = key(items[idx])
}
