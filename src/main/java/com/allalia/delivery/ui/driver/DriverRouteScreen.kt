/*
 * Shows a driver the route for one delivery order: it fetches the order, asks Ola Maps for
 * directions from pickup to drop, and draws both points, the driver's position and the route line
 * on a map. Two launched effects fill Compose state independently: one loads the order and route
 * and then clears the loading flag, and the other starts location sharing and reads a position
 * once permission is granted. A disposable effect stops the sharing service when the screen leaves
 * or the order id changes. Markers and the polyline are rebuilt from this state on each
 * recomposition.
 */
package com.allalia.delivery.ui.driver

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.allalia.delivery.data.api.ApiClient
import com.allalia.delivery.data.models.Order
import com.allalia.delivery.ola.MapMarker
import com.allalia.delivery.ola.MapPolyline
import com.allalia.delivery.ola.OlaMapView
import com.allalia.delivery.ola.OlaMapsApi
import com.allalia.delivery.service.DriverLocationService
import com.allalia.delivery.ui.booking.MATHURA_LAT
import com.allalia.delivery.ui.booking.MATHURA_LNG
import com.allalia.delivery.ui.components.AllaliaTopBar
import com.allalia.delivery.ui.components.LoadingBox
import com.allalia.delivery.util.getCurrentLocation
import com.allalia.delivery.util.rememberLocationPermissionState
import kotlinx.coroutines.CancellationException

@Composable
fun DriverRouteScreen(orderId: Int, olaApiKey: String, onBack: () -> Unit) {
    val context = LocalContext.current
    var order by remember { mutableStateOf<Order?>(null) }
    var loading by remember { mutableStateOf(true) }
    var driverLat by remember { mutableStateOf<Double?>(null) }
    var driverLng by remember { mutableStateOf<Double?>(null) }
    var routePolyline by remember { mutableStateOf<List<Pair<Double, Double>>>(emptyList()) }
    var message by remember { mutableStateOf<String?>(null) }
    val (locationGranted, requestLocation) = rememberLocationPermissionState()

    // Reruns on a new order or key; the directions request only starts after the order has loaded,
    // because it needs the order's coordinates.
    LaunchedEffect(orderId, olaApiKey) {
        try {
            order = ApiClient.service.getOrder(orderId)
            order?.let { o ->
                if (olaApiKey.isNotBlank()) {
                    // With a blank key no directions call is made, and a null directions result
                    // becomes an empty list, so no polyline is drawn in either case.
                    routePolyline = OlaMapsApi.getDirections(
                        olaApiKey, o.from_latitude, o.from_longitude, o.to_latitude, o.to_longitude
                    )?.points ?: emptyList()
                }
            }
        } catch (e: CancellationException) {
            // A key change cancels this run; the new run reports its own outcome.
            throw e
        } catch (e: Exception) {
            // Any failure, including in getOrder, ends up here; if the order fetch failed, order
            // stays null and the map shows no pickup or drop markers.
            message = "Could not load route."
        } finally {
            // Runs on success and on error, so the spinner never stays up after a failed load.
            loading = false
        }
    }

    LaunchedEffect(locationGranted, orderId) {
        if (locationGranted) {
            // Sharing starts before the position fix is read, and only a single fix is taken here,
            // so the "You" marker is not refreshed by this effect afterwards.
            DriverLocationService.start(context, orderId)
            val loc = getCurrentLocation(context)
            if (loc != null) { driverLat = loc.first; driverLng = loc.second }
        }
    }

    // The dispose also runs when orderId changes, stopping the service before the location effect
    // starts it again for the new order.
    DisposableEffect(orderId) {
        onDispose { DriverLocationService.stop(context) }
    }

    val o = order
    // Pickup and drop come first, then the driver, so the list has zero, one, two or three entries
    // depending on which state has arrived.
    val markers = mutableListOf<MapMarker>()
    o?.let {
        markers.add(MapMarker(it.from_latitude, it.from_longitude, "Pickup", "#2E7D32"))
        markers.add(MapMarker(it.to_latitude, it.to_longitude, "Drop", "#C62828"))
    }
    if (driverLat != null && driverLng != null) {
        markers.add(MapMarker(driverLat!!, driverLng!!, "You", "#1565C0"))
    }
    // An empty route, from a blank key, a failed call or a null result, yields no polyline rather
    // than a zero-point line.
    val polylines = if (routePolyline.isNotEmpty()) {
        listOf(MapPolyline(routePolyline, "#00695C", 0.85f))
    } else emptyList()

    Scaffold(
        topBar = { AllaliaTopBar("Route • Order #$orderId", onBack = onBack) }
    ) { padding ->
        if (loading) {
            LoadingBox(Modifier.padding(padding))
        } else {
            Column(Modifier.fillMaxSize().padding(padding)) {
                // Without permission, a prompt card replaces the sharing notice, but the map still
                // renders below it.
                if (!locationGranted) {
                    Card(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        permissionPromptContent(requestLocation)
                    }
                } else {
                    Text(
                        "Live location is being shared via Ola Maps route view.",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The error text sits above the map rather than replacing it, so the fallback
                // center still applies.
                message?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
                // Center on the driver, else the pickup point, else a fixed default position
                OlaMapView(
                    apiKey = olaApiKey,
                    centerLat = driverLat ?: o?.from_latitude ?: MATHURA_LAT,
                    centerLng = driverLng ?: o?.from_longitude ?: MATHURA_LNG,
                    zoom = 13.0,
                    markers = markers,
                    polylines = polylines,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}
