package com.allalia.delivery.ui.booking

import androidx.compose.runtime.MutableState
import com.allalia.delivery.data.api.ApiClient
import com.allalia.delivery.data.models.CreateOrderRequest
import kotlinx.coroutines.CancellationException

/**
 * Sends the booking to the server and reports the id of the created order.
 */
internal class CreateOrderAction(
    private val dropLat: Double,
    private val dropLng: Double,
    private val onOrderCreated: (Int) -> Unit,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val weight: MutableState<String>,
    private val senderName: MutableState<String>,
    private val senderPhone: MutableState<String>,
    private val receiverName: MutableState<String>,
    private val receiverPhone: MutableState<String>,
    private val fromAddress: MutableState<String>,
    private val pickupLat: MutableState<Double>,
    private val pickupLng: MutableState<Double>,
    private val toAddress: MutableState<String>
) {

    /**
     * loading stays true from here until the finally block, on both success and failure.
     */
    suspend fun invoke() {
        loading.value = true
        // Clears the message from any earlier attempt before retrying.
        error.value = null
        try {
            // A weight that is not a number fails the booking like any other error
            val weightKg = weight.value.toDoubleOrNull() ?: throw IllegalArgumentException()
            // Text fields are sent trimmed. Pickup is read from state at call time, while the drop
            // point is the fixed dropLat/dropLng given at construction.
            val request = CreateOrderRequest(
                senderName.value.trim(),
                senderPhone.value.trim(),
                receiverName.value.trim(),
                receiverPhone.value.trim(),
                fromAddress.value.trim(),
                pickupLat.value,
                pickupLng.value,
                toAddress.value.trim(),
                dropLat,
                dropLng,
                weightKg
            )
            // onOrderCreated runs only when this call returns normally.
            val order = ApiClient.service.createOrder(request)
            onOrderCreated(order.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Every failure, whether bad weight, network or server, ends in this one message and
            // the exception is dropped.
            error.value = "Booking failed. Check all fields and locations."
        } finally {
            loading.value = false
        }
    }
}
