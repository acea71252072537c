package com.allalia.delivery.ui.booking

import androidx.compose.runtime.MutableState

/** Sets the map mode to drop-off. */
private class SetMapModeDrop(
    private val mapMode: MutableState<MapMode>,
) : () -> Unit {
    /**
     * Changes only the mode, so later picked points become the drop-off.
     */
    override fun invoke() {
        mapMode.value = MapMode.DROP
    }
}
