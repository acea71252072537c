/*
 * Shows an order's route by handing OlaMapView two fixed markers, green for pickup and red for
 * drop, centred on the pickup and fitted to the bounds. The route line is added only when polyline
 * has points, so an empty list draws the two markers alone.
 */
package com.allalia.delivery.ui.orders

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.allalia.delivery.ola.MapMarker
import com.allalia.delivery.ola.MapPolyline
import com.allalia.delivery.ola.OlaMapView

/** An order's pickup and drop on the map, with the route line once it is known. */
@Composable
fun RouteMap(
    apiKey: String,
    fromLat: Double,
    fromLng: Double,
    toLat: Double,
    toLng: Double,
    polyline: List<Pair<Double, Double>>,
    modifier: Modifier = Modifier,
) {
    OlaMapView(
        apiKey = apiKey,
        centerLat = fromLat,
        centerLng = fromLng,
        markers = listOf(MapMarker(fromLat, fromLng, "Pickup", "#2E7D32"), MapMarker(toLat, toLng, "Drop", "#C62828")),
        polylines = if (polyline.isEmpty()) emptyList() else listOf(MapPolyline(polyline)),
        fitBounds = true,
        modifier = modifier,
    )
}
