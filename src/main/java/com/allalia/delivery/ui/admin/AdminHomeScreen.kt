/*
 * Shows the admin's orders fetched from the API, split into four status tabs, with actions for
 * each order. AdminHomeScreen holds the order list, the selected tab, and the loading and error
 * state. Its local load() refetches everything and passes each order to appViewModel for status
 * tracking. The accept and reject actions call the API and then call load() again. AdminOrderCard
 * keeps no state: it draws one order, picks its buttons from the status, and forwards each click
 * to a callback from the screen.
 */
package com.allalia.delivery.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.allalia.delivery.data.api.ApiClient
import com.allalia.delivery.data.models.Order
import com.allalia.delivery.ui.components.EmptyState
import com.allalia.delivery.ui.components.AllaliaTopBar
import com.allalia.delivery.ui.components.LoadingBox
import com.allalia.delivery.ui.components.StatusBadge
import com.allalia.delivery.viewmodel.AppViewModel
import kotlinx.coroutines.launch

@Composable
fun AdminHomeScreen(
    appViewModel: AppViewModel,
    onOrderClick: (Int) -> Unit,
    onAssign: (Int) -> Unit
) {
    // Only a successful load() replaces this list, so a failed fetch leaves the previous orders in
    // place.
    var orders by remember { mutableStateOf<List<Order>>(emptyList()) }
    // Index into tabs below; the when branches in filtered depend on the same 0 to 3 order.
    var tab by remember { mutableIntStateOf(0) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Each call starts its own coroutine. It shows the spinner and clears any old error before
    // fetching, and the finally block hides the spinner whether the fetch succeeds or throws.
    fun load() {
        scope.launch {
            isLoading = true
            error = null
            try {
                orders = ApiClient.service.getOrders()
                // Every reload passes all fetched orders again, including ones passed on earlier
                // loads.
                orders.forEach(appViewModel::trackOrderStatus)
            } catch (e: Exception) {
                error = "Could not load dashboard."
            } finally {
                isLoading = false
            }
        }
    }

    // The labels are matched by position, so reordering them without changing the filter branches
    // would put the wrong orders under each label.
    val tabs = listOf("Pending", "Active", "Completed", "Rejected")

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    // This is recomputed only when orders or tab changes. Tab 1 is a catch-all that excludes
    // statuses: with statuses pending, accepted, delivered and picked_up, tab 1 shows accepted and
    // picked_up.
    val filtered = remember(orders, tab) {
        when (tab) {
            0 -> orders.filter { it.status == "pending" }
            1 -> orders.filter {
                it.status !in listOf("pending", "rejected", "completed", "delivered")
            }
            // Both completed and delivered count as Completed.
            2 -> orders.filter { it.status in listOf("completed", "delivered") }
            else -> orders.filter { it.status == "rejected" }
        }
    }

    Scaffold(
        topBar = {
            AllaliaTopBar(
                title = "Admin Dashboard",
                actions = {
                    TextButton(onClick = { load() }) {
                        Text("Refresh")
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            ScrollableTabRow(
                selectedTabIndex = tab,
                edgePadding = 8.dp,
                tabs = {
                    tabs.forEachIndexed { index, label ->
                        Tab(
                            selected = tab == index,
                            onClick = { tab = index },
                            text = { Text(label) }
                        )
                    }
                }
            )

            // The branch order matters: the spinner wins over an error, and an error wins over the
            // list. An accept or reject failure therefore replaces the whole list with the message
            // and a Retry button.
            when {
                isLoading -> LoadingBox()
                error != null -> Column(Modifier.padding(24.dp)) {
                    Text(error!!, color = MaterialTheme.colorScheme.error)
                    Button(onClick = { load() }) { Text("Retry") }
                }
                filtered.isEmpty() -> EmptyState("No orders in this tab.")
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Items are keyed by order id so rows keep their identity across reloads;
                    // LazyColumn requires these keys to be unique.
                    items(filtered, key = { it.id }) { order ->
                        AdminOrderCard(
                            order = order,
                            onOpen = { onOrderClick(order.id) },
                            onAssign = { onAssign(order.id) },
                            onAccept = {
                                scope.launch {
                                    // The list is reloaded only after the accept call returns. If
                                    // it throws, load() is skipped and only the error is set.
                                    try {
                                        ApiClient.service.acceptOrder(order.id)
                                        load()
                                    } catch (e: Exception) {
                                        error = "Could not accept order."
                                    }
                                }
                            },
                            onReject = {
                                scope.launch {
                                    // This works the same way as accept: reload on success, and
                                    // set an error message on failure.
                                    try {
                                        ApiClient.service.rejectOrder(order.id)
                                        load()
                                    } catch (e: Exception) {
                                        error = "Could not reject order."
                                    }
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one order and its buttons. It changes nothing itself; every action is a callback that the
 * caller wires to API calls or navigation.
 */
@Composable
internal fun AdminOrderCard(
    order: Order,
    onOpen: () -> Unit,
    onAssign: () -> Unit,
    onAccept: () -> Unit,
    onReject: () -> Unit
) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.SpaceBetween,
                Alignment.Top
            ) {
                Text(
                    "Order #${order.id}",
                    fontWeight = FontWeight.Bold
                )
                StatusBadge(
                    status = order.status,
                    label = order.status_display
                )
            }

            // A null customer_name falls back to the word Customer, and the price is shown after a
            // rupee sign.
            Text(
                "${order.customer_name ?: "Customer"} • ₹${order.price}",
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                "${order.from_address} → ${order.to_address}",
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2
            )
            Text(
                "Payment: ${order.payment_status_display}",
                style = MaterialTheme.typography.labelMedium
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedButton(
                    onClick = onOpen,
                    Modifier.weight(1f)
                ) { Text("Open") }

                // The buttons depend on status. Pending adds Accept and Reject, accepted adds
                // Assign, and any other status leaves only Open. Every button has weight 1f, so
                // the row splits into thirds, halves or one full-width button.
                when (order.status) {
                    "pending" -> {
                        Button(onAccept, Modifier.weight(1f)) { Text("Accept") }
                        OutlinedButton(
                            onReject,
                            Modifier.weight(1f)
                        ) {
                            Text(
                                "Reject",
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                    "accepted" -> Button(onAssign, Modifier.weight(1f)) {
                        Text("Assign")
                    }
                }
            }
        }
    }
}
