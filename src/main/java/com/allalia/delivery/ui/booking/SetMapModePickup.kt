package com.allalia.delivery.ui.booking

import androidx.compose.runtime.MutableState

/** Sets the map mode to pickup. */
private class SetMapModePickup(
    private val mapMode: MutableState<MapMode>,
) : () -> Unit {
    /**
     * Changes only the mode, so later picked points become the pickup.
     */
    override fun invoke() {
        mapMode.value = MapMode.PICKUP
    }
}
