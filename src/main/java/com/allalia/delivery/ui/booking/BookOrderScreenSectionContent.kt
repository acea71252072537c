/*
 * Renders the booking map section: two filter chips choose whether a map tap sets the pickup or
 * the drop point, and a map view below shows the given markers and polylines centered on the
 * pickup coordinates. All form state lives in MutableState objects handed in by the caller, so the
 * chips and the tap handler write straight into that shared state. A tap runs on the supplied
 * coroutine scope. It moves the chosen point, rewrites that point's address text and clears the
 * route, quote and error.
 */
package com.allalia.delivery.ui.booking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allalia.delivery.ola.MapMarker
import com.allalia.delivery.ola.MapPolyline
import com.allalia.delivery.ola.OlaMapView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class BookOrderScreenSectionContent(
    private val olaApiKey: String,
    private val markers: List<MapMarker>,
    private val polylines: List<MapPolyline>,
    private val mapModeState: MutableState<MapMode>,
    private val pickupLatState: MutableState<Double>,
    private val pickupLngState: MutableState<Double>,
    private val dropLatState: MutableState<Double?>,
    private val scope: CoroutineScope,
    private val fromAddressState: MutableState<String>,
    private val dropLngState: MutableState<Double?>,
    private val toAddressState: MutableState<String>,
    private val skipPayment: Boolean,
    private val weightState: MutableState<String>,
    private val routePolylineState: MutableState<List<Pair<Double, Double>>?>,
    private val quoteTextState: MutableState<String?>,
    private val errorState: MutableState<String?>,
) {
    /**
     * Emits the chip row, an 8 dp spacer and the 240 dp map in that order, so they stack top to
     * bottom inside the caller's column.
     */
    @Composable
    fun invoke(
        sectionScope: ColumnScope,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Selection is read from mapModeState on every recomposition, so the chip matching the
            // current mode shows as selected. Clicking a chip only changes the mode and moves no
            // point.
            FilterChip(
                selected = mapModeState.value == MapMode.PICKUP,
                onClick = {
                    mapModeState.value = MapMode.PICKUP
                },
                label = { Text("Tap sets pickup") },
            )
            FilterChip(
                selected = mapModeState.value == MapMode.DROP,
                onClick = {
                    mapModeState.value = MapMode.DROP
                },
                label = { Text("Tap sets drop") },
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // The map centers on the pickup point. fitBounds is passed true only once a drop latitude
        // has been set, and taps are enabled only when the API key is non-blank.
        OlaMapView(
            apiKey = olaApiKey,
            centerLat = pickupLatState.value,
            centerLng = pickupLngState.value,
            zoom = 13.0,
            markers = markers,
            polylines = polylines,
            fitBounds = dropLatState.value != null,
            clickable = olaApiKey.isNotBlank(),
            // A tap moves the pin chosen by the mode chips above.
            onMapClick = { tapLat, tapLng ->
                scope.launch {
                    // Any mode other than PICKUP updates the drop point. For example, a DROP-mode
                    // tap at 12.97, 77.59 sets dropLat to 12.97, dropLng to 77.59 and toAddress to
                    // "Drop (12.97, 77.59)".
                    if (mapModeState.value == MapMode.PICKUP) {
                        pickupLatState.value = tapLat
                        pickupLngState.value = tapLng
                        fromAddressState.value = "Pickup ($tapLat, $tapLng)"
                    } else {
                        dropLatState.value = tapLat
                        dropLngState.value = tapLng
                        toAddressState.value = "Drop ($tapLat, $tapLng)"
                    }
                    // Clearing after either branch ensures no route, quote or error from the
                    // earlier points survives the move.
                    routePolylineState.value = null
                    quoteTextState.value = null
                    errorState.value = null
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(240.dp),
        )
    }
}
