/*
 * Pairs a navigation route string with the label and vector icon shown for it.
 */
package com.allalia.delivery.navigation

import androidx.compose.ui.graphics.vector.ImageVector

internal data class BottomItem(val route: String, val label: String, val icon: ImageVector)
