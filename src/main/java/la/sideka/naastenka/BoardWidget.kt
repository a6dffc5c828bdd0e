package la.sideka.naastenka

import android.content.Context

/**
 * A board on a home screen, drawn in the [BoardStyle.SINGLE] style.
 */
class BoardWidget : StyledWidget(BoardStyle.SINGLE) {
    /**
     * Only delegates to StyledWidget.reload; failures come back in the Result.
     */
    companion object {
        /** Redraw the placed board widgets. */
        fun reload(context: Context): Result<Unit> = StyledWidget.reload(context)
    }
}
