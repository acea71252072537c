package com.allalia.delivery.ui.booking

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.allalia.delivery.data.api.ApiClient
import com.allalia.delivery.data.models.QuoteRequest
import com.allalia.delivery.ola.MapMarker
import com.allalia.delivery.ola.MapPolyline
import com.allalia.delivery.ola.OlaMapView
import com.allalia.delivery.ola.OlaMapsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Which point the next map tap sets on the booking screen. */
enum class MapMode { PICKUP, DROP }

/** The map component's own pick mode, kept one to one with MapMode. */
enum class MapPickMode { PICKUP, DROP }

/** The booking map: a tappable Ola map with a line saying which point a tap sets. */
@Composable
fun AllaliaMap(
    apiKey: String,
    centerLat: Double,
    centerLng: Double,
    markers: List<MapMarker>,
    polylines: List<MapPolyline>,
    mode: MapPickMode,
    onPickOnMap: (Double, Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    Text(
        if (mode == MapPickMode.PICKUP) "Tap the map to set the pickup point" else "Tap the map to set the drop point",
        style = MaterialTheme.typography.bodySmall,
    )
    OlaMapView(
        apiKey = apiKey,
        centerLat = centerLat,
        centerLng = centerLng,
        markers = markers,
        polylines = polylines,
        fitBounds = markers.size > 1,
        clickable = true,
        onMapClick = onPickOnMap,
        modifier = modifier.fillMaxWidth(),
    )
}

/**
 * Recomputes the route line and the price for the current pickup and drop, as the booking screen
 * does: nothing until both drop coordinates are set or while the weight is not a number.
 */
internal fun refreshRouteAndQuote(
    scope: CoroutineScope,
    dropLat: State<Double?>,
    dropLng: State<Double?>,
    olaApiKey: String,
    skipPayment: Boolean,
    weight: State<String>,
    pickupLat: State<Double>,
    pickupLng: State<Double>,
    routePolyline: MutableState<List<Pair<Double, Double>>>,
    quoteText: MutableState<in String>,
    error: MutableState<String?>,
) {
    val toLat = dropLat.value ?: return
    val toLng = dropLng.value ?: return
    scope.launch {
        try {
            val w = weight.value.toDoubleOrNull() ?: return@launch
            OlaMapsApi.getDirections(olaApiKey, pickupLat.value, pickupLng.value, toLat, toLng)?.let { dir ->
                routePolyline.value = dir.points
            }
            val q = ApiClient.service.quote(QuoteRequest(pickupLat.value, pickupLng.value, toLat, toLng, w))
            quoteText.value = "Distance: ${q.distance} km • Rate: ₹${q.rate_per_km}/km • Total: ₹${q.price}" +
                if (q.skip_payment || skipPayment) " • Payment may be skipped" else ""
        } catch (_: Exception) {
            error.value = "Could not calculate price."
        }
    }
}
