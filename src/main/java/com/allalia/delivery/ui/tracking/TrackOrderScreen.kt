/*
 * Shows live tracking for one delivery order: a status card above a map with pickup, drop and
 * driver markers and up to two routes. One effect loads the order once and fetches the
 * pickup-to-drop route. A second effect polls the driver location every ten seconds and redraws
 * the driver's route. Both write into the remembered state below, and each change recomposes the
 * card and map. Routes are fetched only when the map key is not blank.
 */
package com.allalia.delivery.ui.tracking

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allalia.delivery.data.api.ApiClient
import com.allalia.delivery.data.models.Order
import com.allalia.delivery.ola.MapMarker
import com.allalia.delivery.ola.MapPolyline
import com.allalia.delivery.ola.OlaMapView
import com.allalia.delivery.ola.OlaMapsApi
import com.allalia.delivery.ui.booking.MATHURA_LAT
import com.allalia.delivery.ui.booking.MATHURA_LNG
import com.allalia.delivery.ui.components.AllaliaTopBar
import com.allalia.delivery.ui.components.LoadingBox

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

@Composable
fun TrackOrderScreen(orderId: Int, olaApiKey: String, onBack: () -> Unit) {
    var order by remember { mutableStateOf<Order?>(null) }
    var driverLat by remember { mutableStateOf<Double?>(null) }
    var driverLng by remember { mutableStateOf<Double?>(null) }
    var status by remember { mutableStateOf("") }
    var statusKey by remember { mutableStateOf("") }
    var routePolyline by remember { mutableStateOf<List<Pair<Double, Double>>>(emptyList()) }
    var driverRoutePolyline by remember { mutableStateOf<List<Pair<Double, Double>>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }

    // Runs once per orderId and key. Setting loading to false in finally clears the spinner
    // whether the fetch succeeds or fails.
    LaunchedEffect(orderId, olaApiKey) {
        try {
            order = ApiClient.service.getOrder(orderId)
            status = order?.status_display ?: ""
            statusKey = order?.status ?: ""
            order?.let { o ->
                if (olaApiKey.isNotBlank()) {
                    routePolyline = OlaMapsApi.getDirections(olaApiKey, o.from_latitude, o.from_longitude, o.to_latitude, o.to_longitude)?.points.orEmpty()
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen or changing a key stops the
            // coroutine instead of being reported as "Could not load order."
            throw e
        } catch (_: Exception) { error = "Could not load order." } finally { loading = false }
    }

    // Keyed on orderId and the map key, so the loop restarts for a new order or key and is
    // cancelled when the screen leaves composition. Errors are swallowed and retried on the next
    // cycle.
    LaunchedEffect(orderId, olaApiKey) {
        while (true) {
            try {
                val loc = ApiClient.service.getDriverLocation(orderId)
                if (loc.isSuccessful) {
                    val body = loc.body()
                    if (body?.latitude != null && body.longitude != null) {
                        driverLat = body.latitude
                        driverLng = body.longitude
                        order?.let { o ->
                            if (olaApiKey.isNotBlank()) {
                                // The driver's leg heads to the pickup until the status reaches
                                // picked_up, in_transit or delivered, and to the drop after that.
                                // For example, statusKey "assigned" targets from_latitude and
                                // from_longitude. statusKey here is still the value from before
                                // this cycle, because it is updated only below.
                                val destLat = if (statusKey in listOf("picked_up", "in_transit", "delivered")) o.to_latitude else o.from_latitude
                                val destLng = if (statusKey in listOf("picked_up", "in_transit", "delivered")) o.to_longitude else o.from_longitude
                                // The !! reads repeat the non-null check above. A failed or empty
                                // directions result clears the driver route to an empty list.
                                driverRoutePolyline = OlaMapsApi.getDirections(olaApiKey, body.latitude!!, body.longitude!!, destLat, destLng)?.points.orEmpty()
                            }
                        }
                    }
                    // A missing body or field keeps the last known status, so a partial reply
                    // never blanks the card.
                    status = body?.status_display ?: status
                    statusKey = body?.status ?: statusKey
                }
            } catch (_: Exception) {}
            // The delay follows every attempt, successful or not, so each cycle takes ten seconds
            // plus the request time.
            delay(10_000)
        }
    }

    // A local copy lets the null check smart-cast the delegated state property.
    val o = order
    val markers = buildList {
        if (o != null) {
            add(MapMarker(o.from_latitude, o.from_longitude, "Pickup", "#2E7D32"))
            add(MapMarker(o.to_latitude, o.to_longitude, "Drop", "#C62828"))
        }
        // The driver marker appears only after a poll returns both coordinates.
        if (driverLat != null && driverLng != null) add(MapMarker(driverLat!!, driverLng!!, "Driver", "#1565C0"))
    }
    val polylines = buildList {
        // An empty list (no key, failed directions or no points) adds no polyline.
        if (routePolyline.isNotEmpty()) add(MapPolyline(routePolyline, "#2E7D32", 0.55f))
        if (driverRoutePolyline.isNotEmpty()) add(MapPolyline(driverRoutePolyline, "#1565C0", 0.85f))
    }

    Scaffold(topBar = { AllaliaTopBar("Live Tracking • #$orderId", onBack) }) { paddingValues ->
        when {
            // Only the first order fetch drives the spinner. Driver polling never sets loading.
            loading -> LoadingBox(Modifier.padding(paddingValues))
            else -> Column(Modifier.fillMaxSize().padding(paddingValues)) {
                Card(Modifier.fillMaxWidth().padding(16.dp)) {
                    Column(Modifier.padding(16.dp)) {
                        Text("Status: $status", style = MaterialTheme.typography.bodyLarge)
                        // The load error is hidden once any driver position arrives.
                        if (driverLat == null && error != null) {
                            Text(error!!, color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
                // Centres on the pickup point, or on the MATHURA constants while the order is null
                // after a failed load.
                OlaMapView(
                    apiKey = olaApiKey,
                    centerLat = o?.from_latitude ?: MATHURA_LAT,
                    centerLng = o?.from_longitude ?: MATHURA_LNG,
                    zoom = 13.0,
                    markers = markers,
                    polylines = polylines,
                    fitBounds = true,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}
