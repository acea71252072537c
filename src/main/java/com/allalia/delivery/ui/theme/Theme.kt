/*
 * Defines the app's light Material 3 colour scheme around tealPrimary, with white content on
 * primary and light teal containers. AllaliaTheme wraps its content in MaterialTheme using that
 * scheme, and any colour not set here keeps the Material default.
 */
package com.allalia.delivery.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The brand teal, the same as the map's default marker and route colour. */
val tealPrimary = Color(0xFF00695C)

private val colors = lightColorScheme(
    primary = tealPrimary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFB2DFDB),
    onPrimaryContainer = Color(0xFF00201C),
    secondaryContainer = Color(0xFFE0F2F1),
)

@Composable
fun AllaliaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
