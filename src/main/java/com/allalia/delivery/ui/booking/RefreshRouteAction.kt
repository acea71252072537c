/*
 * Wraps a route and quote refresh as a () -> Unit so it can be passed to any callback slot that
 * takes a plain function. The scope, key, payment flag and state holders are fixed at
 * construction.
 */
package com.allalia.delivery.ui.booking

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Recomputes the route polyline and the price quote for the current pickup and drop points.
 */
internal class RefreshRouteAction(
    private val scope: CoroutineScope,
    private val dropLat: MutableState<Double>,
    private val dropLng: MutableState<Double>,
    private val olaApiKey: String,
    private val skipPayment: Boolean,
    private val weight: MutableState<String>,
    private val pickupLat: MutableState<Double>,
    private val pickupLng: MutableState<Double>,
    private val routePolyline: MutableState<List<Pair<Double, Double>>>,
    private val quoteText: MutableState<String>,
    private val error: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        // Passes the state holders rather than their values, so the callee sees pickup, drop and
        // weight as they are when invoked.
        refreshRouteAndQuote(scope, dropLat, dropLng, olaApiKey, skipPayment, weight, pickupLat, pickupLng, routePolyline, quoteText, error)
    }
}
