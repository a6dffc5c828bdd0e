package la.sideka.naastenka

import android.content.Context
import androidx.compose.runtime.MutableState

/** Reads the board again into the screen's state. */
suspend fun boardScreenLoad(
    context: Context,
    board: BoardConfig,
    onChanged: () -> Unit,
    snapshot: MutableState<Snapshot?>,
    content: MutableState<BoardContent?>,
) = boardScreenRead(context, board, onChanged, snapshot, content)
