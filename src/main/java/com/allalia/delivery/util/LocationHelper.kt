/*
 * Gives Compose screens remembered permission state plus a launcher for location and notification
 * permissions, and gives coroutines a one-shot location fix and a reverse-geocoded address. Each
 * permission helper returns a pair of the current grant flag and a lambda that shows the system
 * dialog. The dialog result updates the flag. getCurrentLocation returns null unless fine location
 * is already granted, and its coordinates can then be passed to reverseGeocodeOla.
 */
package com.allalia.delivery.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.allalia.delivery.ola.OlaMapsApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

@Composable
fun rememberLocationPermissionState(
    onGranted: () -> Unit = {},
): Pair<Boolean, () -> Unit> {
    val ctx = LocalContext.current
    // Read once on first composition; a grant changed elsewhere, such as in system settings, isn't
    // picked up until the launcher result arrives.
    var granted by remember { mutableStateOf(LocationPermissions.hasFineLocation(ctx)) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val fine = result[Manifest.permission.ACCESS_FINE_LOCATION] == true
        // Both fine and coarse are requested, but only the fine result counts: allowing just
        // approximate location leaves granted false and onGranted uncalled.
        granted = fine
        if (fine) onGranted()
    }
    // First is the grant flag, second launches the request for both location permissions.
    return granted to { launcher.launch(LocationPermissions.required) }
}

/** Android 13+ — asks for the notification permission. Always granted below 33. */
@Composable
fun rememberNotificationPermissionState(): Pair<Boolean, () -> Unit> {
    val ctx = LocalContext.current
    // The SDK level is fixed for the process, so this early return never changes which remember
    // calls run across recompositions.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        return true to {}
    }
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // A denial sets granted back to false.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        granted = ok
    }
    return granted to { launcher.launch(Manifest.permission.POST_NOTIFICATIONS) }
}

/** Best-effort current location — last known, else one-shot fresh fix. */
suspend fun getCurrentLocation(context: Context): Pair<Double, Double>? =
    suspendCancellableCoroutine { cont ->
        if (!LocationPermissions.hasFineLocation(context)) {
            // Callers get null both for no permission and for no available fix.
            cont.resume(null); return@suspendCancellableCoroutine
        }
        val client = LocationServices.getFusedLocationProviderClient(context)
        val locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Removing the callback first ends the request after its single delivery.
                client.removeLocationUpdates(this)
                val loc = result.lastLocation
                cont.resume(if (loc != null) loc.latitude to loc.longitude else null)
            }
        }
        // A caller that stops waiting (its screen left) ends the fresh-fix request too.
        cont.invokeOnCancellation { client.removeLocationUpdates(locationCallback) }
        // The cancellation handler is registered before this call, so a fresh-fix request started
        // later is still removed if the caller cancels.
        client.lastLocation
            .addOnSuccessListener { loc ->
                if (loc != null) {
                    cont.resume(loc.latitude to loc.longitude)
                } else {
                    // Request a fresh one-shot fix if last known is null
                    val request = LocationRequest.Builder(
                        Priority.PRIORITY_HIGH_ACCURACY, 5000L
                    ).setMaxUpdates(1).build()
                    // Asks for one high-accuracy update at a 5000 ms interval, delivered on the
                    // main looper to the callback above, which resumes with it.
                    client.requestLocationUpdates(request, locationCallback, context.mainLooper)
                }
            }
            .addOnFailureListener { cont.resume(null) }
    }

/** Reverse geocode via OlaMapsApi on the IO dispatcher. */
suspend fun reverseGeocodeOla(
    apiKey: String,
    latitude: Double,
    longitude: Double,
): String = withContext(Dispatchers.IO) {
    // Runs the API call off the main thread; its result or exception reaches the caller unchanged.
    OlaMapsApi.reverseGeocode(apiKey, latitude, longitude)
}
