package com.allalia.delivery.ui.admin

import androidx.compose.runtime.MutableState
import com.allalia.delivery.data.api.ApiClient
import com.allalia.delivery.data.models.Order
import com.allalia.delivery.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A lazy-list key that stays with the order when the list reorders. */
internal fun orderKey(order: Order): Any = order.id

internal fun orderClickAction(onOrderClick: (Int) -> Unit, order: Order): () -> Unit = { onOrderClick(order.id) }

internal fun orderAssignAction(onAssign: (Int) -> Unit, order: Order): () -> Unit = { onAssign(order.id) }

/** Accepts the order, then reloads the list from the server, as the dashboard does. */
internal fun acceptOrderAction(
    scope: CoroutineScope,
    order: Order,
    appViewModel: AppViewModel,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    orders: MutableState<List<Order>>,
): () -> Unit = {
    scope.launch {
        try {
            ApiClient.service.acceptOrder(order.id)
            reloadOrders(appViewModel, loading, error, orders)
        } catch (_: Exception) {
            error.value = "Could not accept order."
        }
    }
}

/** Rejects the order, then reloads the list from the server, as the dashboard does. */
internal suspend fun rejectOrderAction(
    order: Order,
    appViewModel: AppViewModel,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    orders: MutableState<List<Order>>,
) {
    try {
        ApiClient.service.rejectOrder(order.id)
        scope.launch { reloadOrders(appViewModel, loading, error, orders) }
    } catch (_: Exception) {
        error.value = "Could not reject order."
    }
}

private suspend fun reloadOrders(
    appViewModel: AppViewModel,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    orders: MutableState<List<Order>>,
) {
    loading.value = true
    error.value = null
    try {
        orders.value = ApiClient.service.getOrders()
        orders.value.forEach(appViewModel::trackOrderStatus)
    } catch (_: Exception) {
        error.value = "Could not load dashboard."
    } finally {
        loading.value = false
    }
}
