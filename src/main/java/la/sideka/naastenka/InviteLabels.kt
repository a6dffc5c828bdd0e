/*
 * Holds fixed composable lambdas that supply text labels; most take RowScope, as Material3 button
 * content does, and tint their label with a Moss color, while two keep the default text color.
 */
package la.sideka.naastenka

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The same "Not now" label and color appear again below, so changing one leaves the other
 * unchanged.
 */
internal val askNotNowLabel: ( @Composable RowScope.() -> Unit) =
    {
        Text(text = "Not now", color = Moss.ink2)
    }

internal val withdrawLabel: ( @Composable RowScope.() -> Unit) =
    {
        Text(text = "Withdraw", color = Moss.accent)
    }

internal val notThemLabel: ( @Composable RowScope.() -> Unit) =
    {
        Text(text = "Not them", color = Moss.ink)
    }

internal val sendLabel: ( @Composable RowScope.() -> Unit) = { Text(text = "Send") }

internal val sendNotNowLabel: ( @Composable RowScope.() -> Unit) =
    {
        Text(text = "Not now", color = Moss.ink2)
    }

/**
 * Takes no receiver scope, unlike the labels around it, so it fits a plain composable slot.
 */
internal val inviteTitle: ( @Composable () -> Unit) =
    { Text(text = "An invite to a board", color = Moss.ink) }

internal val saveLabel: ( @Composable RowScope.() -> Unit) =
    {
        Text(text = "Save", color = Moss.accent)
    }

/**
 * Empty ColumnScope content, so a slot given this lambda shows nothing.
 */
internal val noColumnContent: ( @Composable ColumnScope.() -> Unit) = {}

internal val doneLabel: ( @Composable RowScope.() -> Unit) = { Text(text = "Done") }
