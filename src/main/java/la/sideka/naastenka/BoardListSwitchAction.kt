/*
 * Toggle handler that ignores the new checked value and only calls onChanged.
 */
package la.sideka.naastenka

class BoardListSwitchAction(private val onChanged: () -> Unit) : (Boolean) -> Unit {
    override operator fun invoke(isChecked: Boolean) = onChanged()
}
