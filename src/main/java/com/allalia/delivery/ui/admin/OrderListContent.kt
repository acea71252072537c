/*
 * Builds the admin order list for a lazy column by acting as its content lambda, emitting one
 * AdminOrderCard per filtered order. Accept and reject actions share the view model, scope and
 * loading, error and orders states.
 */
package com.allalia.delivery.ui.admin

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.allalia.delivery.data.models.Order
import com.allalia.delivery.viewmodel.AppViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OrderListContent(
    private val filtered: List<Order>,
    private val onOrderClick: (Int) -> Unit,
    private val onAssign: (Int) -> Unit,
    private val scope: CoroutineScope,
    private val appViewModel: AppViewModel,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val orders: MutableState<List<Order>>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(
            count = filtered.size,
            key = { index -> orderKey(filtered[index]) },
            contentType = { null },
        ) { index ->
            val order = filtered[index]
            // Keyed on callback and order, so the lambda is rebuilt only when either changes.
            val orderClick = remember(onOrderClick, order) { orderClickAction(onOrderClick, order) }
            val orderAssign = remember(onAssign, order) { orderAssignAction(onAssign, order) }
            // Accept comes from acceptOrderAction on each composition; reject launches
            // rejectOrderAction in scope only when tapped.
            AdminOrderCard(
                order = order,
                onOpen = orderClick,
                onAssign = orderAssign,
                onAccept = acceptOrderAction(
                    scope = scope,
                    order = order,
                    appViewModel = appViewModel,
                    loading = loading,
                    error = error,
                    orders = orders,
                ),
                onReject = { scope.launch { rejectOrderAction(order, appViewModel, scope, loading, error, orders) } },
            )
        }
    }
}
