package com.allalia.delivery.ui.booking

import androidx.compose.runtime.MutableState
import com.allalia.delivery.util.reverseGeocodeOla
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lambda: onLocationPicked(lat, lng) — reverse geocode, set pickup/drop from mode, refresh route and quote. */
private class LocationPickedHandler(
    private val scope: CoroutineScope,
    private val olaApiKey: String,
    private val mapMode: MutableState<MapMode>,
    private val pickupLat: MutableState<Double>,
    private val pickupLng: MutableState<Double>,
    private val fromAddress: MutableState<String>,
    private val dropLat: MutableState<Double?>,
    private val dropLng: MutableState<Double?>,
    private val toAddress: MutableState<String>,
    private val skipPayment: Boolean,
    private val weight: MutableState<String>,
    private val routePolyline: MutableState<List<Pair<Double, Double>>>,
    private val quoteText: MutableState<String?>,
    private val error: MutableState<String?>,
) : Function2<Double, Double, Unit> {
    override fun invoke(lat: Double, lng: Double) {
        // Returns at once; the geocode and all state writes happen later in scope. Mode is read at
        // the tap, so switching mode during the lookup still sends this point to its target.
        val mode = mapMode.value
        scope.launch {
            val addr = reverseGeocodeOla(olaApiKey, lat, lng)
            when (mode) {
                MapMode.PICKUP -> {
                    pickupLat.value = lat
                    pickupLng.value = lng
                    fromAddress.value = addr
                }
                MapMode.DROP -> {
                    dropLat.value = lat
                    dropLng.value = lng
                    toAddress.value = addr
                }
            }
            // Runs after either branch, so the route and quote follow every pick; drop coordinates
            // may still be null here.
            refreshRouteAndQuote(
                scope,
                dropLat,
                dropLng,
                olaApiKey,
                skipPayment,
                weight,
                pickupLat,
                pickupLng,
                routePolyline,
                quoteText,
                error,
            )
        }
    }
}
