package com.allalia.delivery.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.allalia.delivery.AllaliaApp
import com.allalia.delivery.R
import com.allalia.delivery.data.api.ApiClient
import com.allalia.delivery.util.LocationPermissions
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Shares the driver's position for one order while the route screen is open: a foreground
 * service on the location channel that posts every fix to the order's driver-location endpoint.
 */
class DriverLocationService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var client: FusedLocationProviderClient? = null
    private var orderId = 0

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val loc = result.lastLocation ?: return
            val id = orderId
            scope.launch {
                try {
                    ApiClient.service.updateDriverLocation(id, mapOf("latitude" to loc.latitude, "longitude" to loc.longitude))
                } catch (_: Exception) {
                    // The next fix is sent anyway.
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        orderId = intent?.getIntExtra(EXTRA_ORDER_ID, 0) ?: 0
        val notification = NotificationCompat.Builder(this, AllaliaApp.CHANNEL_LOCATION)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Sharing your location")
            .setContentText("Order #$orderId: your live location is shared while the route is open.")
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        if (client == null && LocationPermissions.hasFineLocation(this)) {
            client = LocationServices.getFusedLocationProviderClient(this).also {
                val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10_000L).build()
                it.requestLocationUpdates(request, callback, Looper.getMainLooper())
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        client?.removeLocationUpdates(callback)
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_ORDER_ID = "order_id"
        private const val NOTIFICATION_ID = 2001

        fun start(context: Context, orderId: Int) {
            val intent = Intent(context, DriverLocationService::class.java).putExtra(EXTRA_ORDER_ID, orderId)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, DriverLocationService::class.java))
        }
    }
}
