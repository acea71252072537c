/*
 * Holds app-wide state for Compose screens: the signed-in user mirrored in SessionStore, remote
 * config fetched once at creation, and the last seen status of each tracked order.
 * trackOrderStatus feeds that map into NotificationHelper, so only status changes after the first
 * sighting notify. For payments, startRazorpayPayment records the pending order and emits Started.
 * MainActivity later reports back through onPaymentSuccess or onPaymentError, which emit on
 * paymentResult. Logout clears the map, so orders seen in the next session start fresh.
 */
package com.allalia.delivery.viewmodel

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.allalia.delivery.PaymentState
import com.allalia.delivery.data.api.ApiClient
import com.allalia.delivery.data.local.SessionStore
import com.allalia.delivery.data.models.AppConfig
import com.allalia.delivery.data.models.AssignOrderRequest
import com.allalia.delivery.data.models.Order
import com.allalia.delivery.data.models.User
import com.allalia.delivery.util.NotificationHelper
import com.razorpay.Checkout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppViewModel(
    private val sessionStore: SessionStore,
    private val appContext: Context,
) : ViewModel() {

    var user: User? by mutableStateOf(sessionStore.user)
        private set

    var config: AppConfig? by mutableStateOf(null)
        private set

    var isLoadingConfig by mutableStateOf(true)
        private set

    /**
     * With no replay, results emitted while nothing collects are dropped. The one-slot buffer lets
     * emit return without waiting on a slow collector.
     */
    private val _paymentResult = MutableSharedFlow<PaymentResult>(extraBufferCapacity = 1)
    val paymentResult: SharedFlow<PaymentResult> = _paymentResult.asSharedFlow()

    /**
     * Maps order id to last seen status. A missing key means the order is untracked, so its next
     * sighting records without notifying.
     */
    private val trackedStatuses = mutableMapOf<Int, String>()

    init {
        viewModelScope.launch {
            try {
                config = ApiClient.service.getConfig()
            } catch (_: Exception) {
                // Config stays null if the request fails.
            } finally {
                // Runs on success and failure alike, so the UI can tell a failed load from one
                // still in progress by config staying null.
                isLoadingConfig = false
            }
        }
    }

    fun onLogin(user: User) {
        this.user = user
    }

    fun refreshUser() {
        viewModelScope.launch {
            try {
                val updated = ApiClient.service.me()
                user = updated
                // Persisting keeps the session's stored user in step, since it seeds the user
                // property on the next creation.
                sessionStore.updateUser(updated)
            } catch (_: Exception) {
                // Keep the current user on failure.
            }
        }
    }

    fun logout() {
        sessionStore.clear()
        user = null
        trackedStatuses.clear()
    }

    fun trackOrderStatus(order: Order) {
        // Read before overwriting, otherwise previous would equal the new status and no change
        // would ever notify.
        val previous = trackedStatuses[order.id]
        trackedStatuses[order.id] = order.status
        NotificationHelper.notifyIfStatusChanged(
            context = appContext,
            orderId = order.id,
            previousStatus = previous,
            newStatus = order.status,
            statusDisplay = order.status_display,
        )
    }

    /** Removes an order whose tracking is over, so no further status change notifies. */
    fun clearTrackedOrder(orderId: Int) {
        trackedStatuses.remove(orderId)
    }

    /** Assigns driver and vehicle; a failed call throws to the caller. */
    suspend fun assignOrder(orderId: Int, driverId: Int, vehicleId: Int) {
        // The returned order passes through tracking, so an already tracked order whose status
        // changed gets a notification.
        trackOrderStatus(ApiClient.service.assignOrder(orderId, AssignOrderRequest(driverId, vehicleId)))
    }

    /**
     * Opens the checkout for the payment order created on the server. The result comes back to
     * MainActivity, which verifies it for PaymentState.pendingOrderId.
     */
    fun startRazorpayPayment(context: Context, orderId: Int, paymentOrderId: String) {
        // Set before checkout opens so MainActivity knows which order the asynchronous result
        // belongs to.
        PaymentState.pendingOrderId = orderId
        viewModelScope.launch { _paymentResult.emit(PaymentResult.Started) }
        val checkout = Checkout()
        checkout.setKeyID(config?.razorpay_key_id.orEmpty())
        // The context must be an Activity; any other context makes this cast throw.
        checkout.open(context as Activity, JSONObject().put("name", "Allalia Delivery").put("order_id", paymentOrderId))
    }

    fun onPaymentSuccess(orderId: Int) {
        viewModelScope.launch {
            _paymentResult.emit(PaymentResult.Success(orderId, "Payment successful."))
        }
    }

    fun onPaymentError(message: String) {
        viewModelScope.launch {
            _paymentResult.emit(PaymentResult.Error(message))
        }
    }

    sealed class PaymentResult {
        data class Success(val orderId: Int, val message: String) : PaymentResult()
        data class Error(val message: String) : PaymentResult()
        data object Started : PaymentResult()
    }
}
