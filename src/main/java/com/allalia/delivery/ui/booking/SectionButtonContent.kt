/*
 * Renders one button whose click hands off to the supplied requestLocation callback, keeping no
 * state beyond that callback.
 */
package com.allalia.delivery.ui.booking

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Section card content: a full-width button that requests the current location. */
private class SectionButtonContent(
    private val requestLocation: () -> Unit,
) {
    @Composable
    fun invoke(columnScope: ColumnScope) {
        // requestLocation is passed as onClick directly, so every tap calls it again; the label is
        // fixed text.
        Button(
            onClick = requestLocation,
            modifier = Modifier.fillMaxWidth(),
            content = { Text("Allow location access") },
        )
    }
}
