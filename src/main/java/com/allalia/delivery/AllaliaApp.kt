/*
 * Sets up process-wide state when the app starts. It registers two notification channels and hooks
 * the API client's token refresh, so that each new access token is written to the session store.
 * appScope gives other code one long-lived coroutine scope.
 */
package com.allalia.delivery

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.allalia.delivery.data.api.ApiClient
import com.allalia.delivery.data.local.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class AllaliaApp : Application() {

    /**
     * The SupervisorJob means a failing child coroutine does not cancel the scope or its siblings,
     * and Dispatchers.Main runs children on the UI thread unless they switch.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()

        // Wire token-refresh callback — persists new access token when the API client refreshes it
        val sessionStore = SessionStore(this)
        sessionStore.getToken()
        // The lambda captures this SessionStore instance, which lives for as long as ApiClient
        // holds the callback.
        ApiClient.onTokenRefreshed = { newAccessToken ->
            sessionStore.updateAccessToken(newAccessToken)
        }
    }

    private fun createNotificationChannels() {
        val nm = getSystemService(NotificationManager::class.java)

        // Order status + payment notifications — default importance
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ORDERS,
                "Order updates",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = "Delivery status and payment alerts" }
        )

        // Live location sharing — low importance so it's not intrusive
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_LOCATION,
                "Driver location sharing",
                NotificationManager.IMPORTANCE_LOW
            ).apply { description = "Shows when your location is shared during delivery" }
        )
    }

    /**
     * These channel IDs identify the channels. Recreating a channel with an existing ID does not
     * change its importance, so a different importance needs a new ID.
     */
    companion object {
        const val CHANNEL_ORDERS   = "allalia_orders"
        const val CHANNEL_LOCATION = "allalia_location"
    }
}
