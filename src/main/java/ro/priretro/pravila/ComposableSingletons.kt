/*
 * Defines fixed composable lambdas that render an update-available title and "update" and "later"
 * button labels as plain Romanian text.
 */
package ro.priretro.pravila

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    val updateAvailableTitle: @Composable () -> Unit = {
        Text("Actualizare disponibilă")
    }

    val updateButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Actualizează")
    }

    val laterButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Mai târziu")
    }
}
