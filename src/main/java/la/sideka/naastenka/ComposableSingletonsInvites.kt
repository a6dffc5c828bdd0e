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
internal val lambda_586470558: ( @Composable RowScope.() -> Unit) =
    {
        Text(text = "Not now", color = Moss.ink2)
    }

internal val lambda_1560404212: ( @Composable RowScope.() -> Unit) =
    {
        Text(text = "Withdraw", color = Moss.accent)
    }

internal val lambda_337301335: ( @Composable RowScope.() -> Unit) =
    {
        Text(text = "Not them", color = Moss.ink)
    }

internal val lambda_943223580: ( @Composable RowScope.() -> Unit) = { Text(text = "Send") }

internal val lambda_1298338022: ( @Composable RowScope.() -> Unit) =
    {
        Text(text = "Not now", color = Moss.ink2)
    }

/**
 * Takes no receiver scope, unlike the labels around it, so it fits a plain composable slot.
 */
internal val lambda_210860368: ( @Composable () -> Unit) =
    { Text(text = "An invite to a board", color = Moss.ink) }

internal val lambda_1311026208: ( @Composable RowScope.() -> Unit) =
    {
        Text(text = "Save", color = Moss.accent)
    }

/**
 * Empty ColumnScope content, so a slot given this lambda shows nothing.
 */
internal val lambda_1162811747: ( @Composable ColumnScope.() -> Unit) = {}

internal val lambda_1987904901: ( @Composable RowScope.() -> Unit) = { Text(text = "Done") }
