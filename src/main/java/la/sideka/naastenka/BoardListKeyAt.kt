package la.sideka.naastenka

private class BoardListKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * An idx outside items throws IndexOutOfBoundsException; no bounds check happens here.
     */
    override operator fun invoke(idx: Int) = key(items[idx])
}
