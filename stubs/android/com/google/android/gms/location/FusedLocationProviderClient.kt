// Stand-in for Google Play services' fused location (a device service), backed by the platform's
// LocationManager and its GPS provider.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task

class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    val lastLocation: Task<Location?>
        get() = try {
            Task.completed(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
        } catch (e: SecurityException) {
            Task.failed(null, e)
        }

    /**
     * Play services honours the request's priority and fuses several sources; this ignores
     * priority and listens to GPS alone.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Unit> {
        var left = request.maxUpdates
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (left-- <= 0) return
                callback.onLocationResult(LocationResult(listOf(location)))
                if (left == 0) removeLocationUpdates(callback)
            }
        }
        listeners[callback] = listener
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, listener, looper)
        return Task.completed(Unit)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Unit> {
        listeners.remove(callback)?.let(manager::removeUpdates)
        return Task.completed(Unit)
    }
}
