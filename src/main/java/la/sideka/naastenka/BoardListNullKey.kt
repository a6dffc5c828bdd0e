/*
 * Key function that returns null for every item, so it can serve as the key argument to
 * BoardListKeyAt.
 */
package la.sideka.naastenka

object BoardListNullKey : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?) = null
}
