package com.allalia.delivery.viewmodel

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.allalia.delivery.data.api.ApiClient
import com.allalia.delivery.data.local.SessionStore
import com.allalia.delivery.data.models.AppConfig
import com.allalia.delivery.data.models.Order
import com.allalia.delivery.data.models.User
import com.allalia.delivery.util.NotificationHelper
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class AppViewModel(
    private val sessionStore: SessionStore,
    private val appContext: Context,
) : ViewModel() {

    /**
     * Starts from the stored user, so a saved session shows as logged in before any refresh.
     */
    var user: User? by mutableStateOf(sessionStore.getUser())
        private set

    var config: AppConfig? by mutableStateOf(null)
        private set

    var isLoadingConfig by mutableStateOf(true)
        private set

    /**
     * With no replay, a result emitted while nothing collects is lost; the one-slot buffer lets
     * emit continue past a slow collector.
     */
    private val _paymentResult = MutableSharedFlow<PaymentResult>(extraBufferCapacity = 1)
    val paymentResult: SharedFlow<PaymentResult> = _paymentResult.asSharedFlow()

    /**
     * Last seen status per order id, held only in memory and cleared on logout so another
     * account's orders start fresh.
     */
    private val trackedStatuses = mutableMapOf<Int, String>()

    /**
     * isLoadingConfig turns false whether or not the request succeeded, so readers must handle a
     * null config.
     */
    init {
        viewModelScope.launch {
            try {
                config = ApiClient.service.getConfig()
            } catch (_: Exception) {
                // Config stays null if the request fails.
            } finally {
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
        // Read the old status before overwriting it; the first call for an order only stores it.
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
    }
}
