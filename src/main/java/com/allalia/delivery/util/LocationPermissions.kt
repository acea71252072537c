/*
 * Holds the location permissions the app requests and checks whether precise location is granted;
 * requests cover both entries, but the check reads only the fine one, so coarse-only grants count
 * as not granted.
 */
package com.allalia.delivery.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Foreground location permissions. */
object LocationPermissions {
    val required = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    fun hasFineLocation(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
}
