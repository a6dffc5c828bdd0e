package la.sideka.naastenka

sealed interface Screen {
    data object List : Screen
    data object Settings : Screen
    data object Servers : Screen

    data class Board(val id: String, val compose: Boolean = false) : Screen
    data class Share(val id: String) : Screen

    /** [from] is the screen this one was opened from. */
    data class Edit(val id: String, val from: Screen) : Screen
}
