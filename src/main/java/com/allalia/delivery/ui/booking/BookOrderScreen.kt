/*
 * Lets a user book a delivery by setting pickup and drop points on a map, filling in sender,
 * receiver and weight details, checking a route and price, and placing the order. All form and map
 * data live in remembered state inside BookOrderScreen; the GPS fix and map taps write the
 * coordinates, and each chosen point is reverse-geocoded into its address field. A drop tap leads
 * to refreshRouteAndQuote, which fetches the directions polyline and a server quote, with a
 * counter so that only the newest request updates the screen. Placing an order needs a drop point
 * and a numeric weight; it sends every field to the server and passes the new order id to
 * onOrderCreated.
 */
package com.allalia.delivery.ui.booking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Scale
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.allalia.delivery.data.api.ApiClient
import com.allalia.delivery.data.models.CreateOrderRequest
import com.allalia.delivery.data.models.QuoteRequest
import com.allalia.delivery.data.models.User
import com.allalia.delivery.ola.MapMarker
import com.allalia.delivery.ola.MapPolyline
import com.allalia.delivery.ola.OlaMapsApi
import com.allalia.delivery.ui.components.SectionCard
import com.allalia.delivery.util.getCurrentLocation
import com.allalia.delivery.util.reverseGeocodeOla
import com.allalia.delivery.util.rememberLocationPermissionState
import kotlinx.coroutines.launch

// Default pickup point used until a GPS fix is available
internal const val MATHURA_LAT = 27.4924
internal const val MATHURA_LNG = 77.6737

/**
 * The opt-in covers the experimental Material 3 centered top app bar and its colour defaults used
 * in the scaffold.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookOrderScreen(
    user: User,
    olaApiKey: String,
    skipPayment: Boolean,
    onOrderCreated: (Int) -> Unit
) {
    // remember keeps this value across recompositions, so a later change to user does not reset a
    // name the user has already edited.
    var senderName by remember { mutableStateOf(user.username) }
    // A missing phone number starts as an empty field rather than null, because the text field
    // needs a String.
    var senderPhone by remember { mutableStateOf(user.phone_number ?: "") }
    var receiverName by remember { mutableStateOf("") }
    var receiverPhone by remember { mutableStateOf("") }
    var fromAddress by remember { mutableStateOf("") }
    var toAddress by remember { mutableStateOf("") }
    // Weight is kept as the raw field text and is parsed only when a quote or order needs it, so
    // partial input such as "1." can be typed.
    var weight by remember { mutableStateOf("1") }
    var pickupLat by remember { mutableStateOf(MATHURA_LAT) }
    var pickupLng by remember { mutableStateOf(MATHURA_LNG) }
    // Drop starts unset; several later steps use null here to mean no drop chosen, such as hiding
    // the drop marker, disabling refresh and refusing the order.
    var dropLat by remember { mutableStateOf<Double?>(null) }
    var dropLng by remember { mutableStateOf<Double?>(null) }
    var mapMode by remember { mutableStateOf(MapMode.PICKUP) }
    var routePolyline by remember { mutableStateOf<List<Pair<Double, Double>>>(emptyList()) }
    var quoteText by remember { mutableStateOf<String?>(null) }
    // Each refresh increments this counter and compares against it later; zero means no refresh
    // has run yet.
    var quoteRequest by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val (locationGranted, requestLocation) = rememberLocationPermissionState()

    // Reruns when permission is granted or the key changes; with a blank key or no location fix
    // the default pickup and its empty address stay.
    LaunchedEffect(locationGranted, olaApiKey) {
        if (locationGranted && olaApiKey.isNotBlank()) {
            val loc = getCurrentLocation(context)
            if (loc != null) {
                pickupLat = loc.first
                pickupLng = loc.second
                fromAddress = reverseGeocodeOla(olaApiKey, loc.first, loc.second)
            }
        }
    }

    fun refreshRouteAndQuote() {
        // The drop pair is read once here, so the !! reads inside the coroutine use the same
        // values that passed the null check.
        val dest = dropLat to dropLng
        if (dest.first == null || dest.second == null) return
        // Numbers each refresh, so only the latest one's route and price are shown.
        val request = ++quoteRequest
        scope.launch {
            try {
                // A weight that does not parse ends the refresh before any network call, leaving
                // the previous route and quote on screen.
                val w = weight.toDoubleOrNull() ?: return@launch
                // A null directions result leaves the old polyline in place; the route is drawn
                // before the quote call, so it can appear even if pricing later fails.
                OlaMapsApi.getDirections(olaApiKey, pickupLat, pickupLng, dest.first!!, dest.second!!)?.let { dir ->
                    if (request == quoteRequest) routePolyline = dir.points
                }
                val q = ApiClient.service.quote(
                    QuoteRequest(pickupLat, pickupLng, dest.first!!, dest.second!!, w)
                )
                // A newer refresh started while this quote was loading supersedes it, so this
                // result is dropped.
                if (request != quoteRequest) return@launch
                // For example distance 12.5, rate 10 and price 125 give "Distance: 12.5 km • Rate:
                // ₹10/km • Total: ₹125", plus the skip note if the server or the skipPayment
                // argument allows it.
                quoteText = "Distance: ${q.distance} km • Rate: ₹${q.rate_per_km}/km • Total: ₹${q.price}" +
                    if (q.skip_payment || skipPayment) " • Payment may be skipped" else ""
            } catch (_: Exception) {
                // Any failure in directions or quote ends up here; the message stays until an
                // order attempt clears it.
                error = "Could not calculate price."
            }
        }
    }

    // Rebuilt on every recomposition from current state; pickup is always marked, and the drop
    // only once both of its coordinates are set.
    val markers = buildList {
        add(MapMarker(pickupLat, pickupLng, "Pickup", "#2E7D32"))
        if (dropLat != null && dropLng != null) {
            add(MapMarker(dropLat!!, dropLng!!, "Drop", "#C62828"))
        }
    }
    // The polyline list stays empty until a directions call has returned points.
    val polylines = if (routePolyline.isNotEmpty()) {
        listOf(MapPolyline(routePolyline, "#00695C", 0.85f))
    } else emptyList()

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text("Book delivery", fontWeight = FontWeight.Bold)
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Shown only while permission is missing; once granted, the effect above takes over
            // and this card disappears.
            if (!locationGranted) {
                SectionCard("Location Access", "Allow GPS to center the map on you") {
                    Text(
                        "Your location helps us set pickup on the map.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    OutlinedButton(
                        onClick = { requestLocation() },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Allow location access")
                    }
                }
            }

            SectionCard("Choose on Map", "Same Ola Maps used on the website") {
                // The map is centred on the current pickup, which is the GPS fix, the default
                // point or the last pickup tap.
                AllaliaMap(
                    apiKey = olaApiKey,
                    centerLat = pickupLat,
                    centerLng = pickupLng,
                    markers = markers,
                    polylines = polylines,
                    mode = when (mapMode) {
                        // Translates the screen's own mode into the mode type the map component
                        // takes.
                        MapMode.PICKUP -> MapPickMode.PICKUP
                        MapMode.DROP -> MapPickMode.DROP
                    },
                    onPickOnMap = { lat, lng ->
                        if (mapMode == MapMode.PICKUP) {
                            // Pickup coordinates change at once so the marker moves before the
                            // address lookup finishes.
                            pickupLat = lat
                            pickupLng = lng
                            // Mode switches to drop only after the geocode returns, so a second
                            // tap before then still moves the pickup, and only the address of the
                            // latest tap is kept. The quote is not recomputed here; the refresh
                            // button does that against the new pickup.
                            scope.launch {
                                val address = reverseGeocodeOla(olaApiKey, lat, lng)
                                if (pickupLat == lat && pickupLng == lng) fromAddress = address
                                mapMode = MapMode.DROP
                            }
                        } else {
                            // The drop point is set at once, which also enables the refresh
                            // button.
                            dropLat = lat
                            dropLng = lng
                            scope.launch {
                                val address = reverseGeocodeOla(olaApiKey, lat, lng)
                                // A newer drop tap during the lookup wins, so a stale address is
                                // not written; the route refresh still runs with whatever drop is
                                // current.
                                if (dropLat == lat && dropLng == lng) toAddress = address
                                refreshRouteAndQuote()
                            }
                        }
                    },
                    modifier = Modifier.height(320.dp)
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The chips let the user switch modes by hand; a pickup tap also switches to
                    // drop on its own once its address arrives.
                    FilterChip(
                        selected = mapMode == MapMode.PICKUP,
                        onClick = { mapMode = MapMode.PICKUP },
                        label = { Text("Tap sets pickup") },
                        leadingIcon = { Icon(Icons.Default.Inventory2, null) }
                    )
                    FilterChip(
                        selected = mapMode == MapMode.DROP,
                        onClick = { mapMode = MapMode.DROP },
                        label = { Text("Tap sets drop") },
                        leadingIcon = { Icon(Icons.Default.LocalShipping, null) }
                    )
                }
            }

            SectionCard("Sender & Receiver") {
                OutlinedTextField(
                    value = senderName,
                    onValueChange = { senderName = it },
                    label = { Text("Sender name") },
                    leadingIcon = { Icon(Icons.Default.Person, null) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                OutlinedTextField(
                    value = senderPhone,
                    onValueChange = { senderPhone = it },
                    label = { Text("Sender phone") },
                    leadingIcon = { Icon(Icons.Default.Phone, null) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                )
                OutlinedTextField(
                    value = receiverName,
                    onValueChange = { receiverName = it },
                    label = { Text("Receiver name") },
                    leadingIcon = { Icon(Icons.Default.Person, null) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                OutlinedTextField(
                    value = receiverPhone,
                    onValueChange = { receiverPhone = it },
                    label = { Text("Receiver phone") },
                    leadingIcon = { Icon(Icons.Default.Phone, null) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                )
                // Address fields stay editable, but a later map tap overwrites the matching field
                // with the geocoded text.
                OutlinedTextField(
                    value = fromAddress,
                    onValueChange = { fromAddress = it },
                    label = { Text("Pickup address") },
                    leadingIcon = { Icon(Icons.Default.Inventory2, null) },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2
                )
                OutlinedTextField(
                    value = toAddress,
                    onValueChange = { toAddress = it },
                    label = { Text("Drop-off address") },
                    leadingIcon = { Icon(Icons.Default.LocalShipping, null) },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2
                )
                // The decimal keyboard does not restrict the text; invalid input is caught when
                // parsing for a quote or order.
                OutlinedTextField(
                    value = weight,
                    onValueChange = { weight = it },
                    label = { Text("Weight (kg)") },
                    leadingIcon = { Icon(Icons.Default.Scale, null) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
            }

            // Stays null until the first quote succeeds, then keeps the latest quote even after
            // the points change.
            quoteText?.let {
                Text(it, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
            }
            // Holds a quote or order failure message; starting an order clears it.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            // Enabled once a drop latitude exists; refreshRouteAndQuote also checks the longitude
            // itself.
            OutlinedButton(
                onClick = { refreshRouteAndQuote() },
                modifier = Modifier.fillMaxWidth(),
                enabled = dropLat != null
            ) {
                Icon(Icons.Default.Receipt, null)
                Spacer(Modifier.width(8.dp))
                Text("Refresh route & price")
            }

            Button(
                onClick = {
                    scope.launch {
                        // Setting loading disables this button until the request ends, so a second
                        // tap cannot send a duplicate order.
                        loading = true
                        error = null
                        try {
                            // Text such as "abc" makes this throw, and the catch below shows
                            // "Invalid weight".
                            val w = weight.toDoubleOrNull()
                                ?: throw IllegalArgumentException("Invalid weight")
                            // The order needs both points; without a drop point nothing is sent
                            // and the reason is shown.
                            val order = if (dropLat != null && dropLng != null) {
                                ApiClient.service.createOrder(
                                    CreateOrderRequest(
                                        sender_name = senderName,
                                        sender_phone = senderPhone,
                                        receiver_name = receiverName,
                                        receiver_phone = receiverPhone,
                                        weight = w,
                                        from_address = fromAddress,
                                        to_address = toAddress,
                                        from_latitude = pickupLat,
                                        from_longitude = pickupLng,
                                        to_latitude = dropLat!!,
                                        to_longitude = dropLng!!
                                    )
                                )
                            } else {
                                // Thrown inside the try, so this message is shown through the same
                                // error path as a server failure.
                                throw IllegalArgumentException("Choose the drop point on the map")
                            }
                            // The new order's id is handed to the caller only after the server has
                            // accepted the order.
                            onOrderCreated(order.id)
                        } catch (e: Exception) {
                            // Exceptions without a message fall back to a generic text.
                            error = e.message ?: "Order failed"
                        } finally {
                            // Runs on success and failure alike, so the button always becomes
                            // usable again.
                            loading = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading
            ) {
                // The spinner takes the label's place while the order request is in flight.
                if (loading) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = MaterialTheme.colorScheme.onPrimary)
                else Text("Place order")
            }
        }
    }
}
