// Stand-in for Google Play services' location entry point and its small value classes (a device
// service); see FusedLocationProviderClient.
package com.google.android.gms.location

import android.content.Context
import android.location.Location

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

class LocationRequest private constructor(val priority: Int, val intervalMillis: Long, val maxUpdates: Int) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var maxUpdates = Int.MAX_VALUE

        /**
         * Accepts zero or negative counts, which Play services' builder rejects with an exception.
         */
        fun setMaxUpdates(maxUpdates: Int) = apply { this.maxUpdates = maxUpdates }

        fun build() = LocationRequest(priority, intervalMillis, maxUpdates)
    }
}
