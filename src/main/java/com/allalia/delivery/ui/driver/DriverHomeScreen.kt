/*
 * Shows a driver's delivery orders fetched from the API and lets the driver open or route each
 * one. DriverHomeScreen keeps the order list, a loading flag and an error message in remembered
 * state. Its load function runs in a coroutine, fills that state and asks the view model to track
 * each order's status. The scaffold body checks loading first, then error, and shows the list only
 * when neither applies. DriverOrderCard draws one order and passes its button clicks to callbacks
 * from the caller.
 */
package com.allalia.delivery.ui.driver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.allalia.delivery.data.api.ApiClient
import com.allalia.delivery.data.models.Order
import com.allalia.delivery.data.models.User
import com.allalia.delivery.ui.components.AllaliaTopBar
import com.allalia.delivery.ui.components.LoadingBox
import com.allalia.delivery.ui.components.StatusBadge
import com.allalia.delivery.viewmodel.AppViewModel
import kotlinx.coroutines.launch

@Composable
fun DriverHomeScreen(
    user: User,
    onOrderClick: (Int) -> Unit,
    onDriverRoute: (Int) -> Unit,
    appViewModel: AppViewModel
) {
    val orders = remember { mutableStateOf<List<Order>>(emptyList()) }
    // Starts as true so the first frame shows the loading box instead of an empty list while the
    // first fetch is starting.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // This scope belongs to the composition, so a load still running is cancelled when the screen
    // leaves it.
    val scope = rememberCoroutineScope()

    // Fetches the orders and starts status tracking for each of them
    fun load() {
        scope.launch {
            // The error is cleared on every load so that a Retry which succeeds drops the error
            // view; a stale message would otherwise hide the new list.
            loading.value = true
            error.value = null
            try {
                orders.value = ApiClient.service.getOrders()
                // Every load that succeeds, including each Refresh and Retry, calls
                // trackOrderStatus again for every order returned.
                orders.value.forEach { order -> appViewModel.trackOrderStatus(order) }
            } catch (e: Exception) {
                // Any exception gives the same fixed message. If getOrders throws, the earlier
                // list stays in state but is hidden behind the error view.
                error.value = "Could not load deliveries."
            } finally {
                // Runs on failure as well, so the screen does not stay on the loading box after an
                // error.
                loading.value = false
            }
        }
    }

    // The constant Unit key runs this once each time the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        load()
    }

    Scaffold(
        topBar = {
            AllaliaTopBar(title = "Driver Dashboard") {
                IconButton(onClick = { load() }) {
                    Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                }
            }
        }
    ) { padding ->
        if (loading.value) {
            // Because loading is checked first, a refresh replaces both the list and any error
            // with the loading box until it finishes.
            LoadingBox(modifier = Modifier.padding(padding))
            return@Scaffold
        }
        error.value?.let { msg ->
            Column(modifier = Modifier.padding(padding).padding(24.dp)) {
                Text(text = msg, color = MaterialTheme.colorScheme.error)
                Button(onClick = { load() }) {
                    Text("Retry")
                }
            }
            return@Scaffold
        }
        // The builder receives the orders state holder itself rather than a snapshot of the list.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = DriverHomeListBuilder(user, orders, onOrderClick, onDriverRoute),
        )
    }
}

/**
 * Has no state of its own: it shows the id, status badge and both addresses, and forwards taps to
 * onOpen and onRoute.
 */
@Composable
internal fun DriverOrderCard(order: Order, onOpen: () -> Unit, onRoute: () -> Unit) {
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("Order #${order.id}", fontWeight = FontWeight.Bold)
                StatusBadge(order.status, order.status_display)
            }
            Text("Pickup: ${order.from_address}", style = MaterialTheme.typography.bodySmall)
            Text("Drop: ${order.to_address}", style = MaterialTheme.typography.bodySmall)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Both buttons use weight 1f, so they split the row's width equally.
                OutlinedButton(
                    modifier = Modifier.weight(1f),
                    onClick = onOpen
                ) {
                    Text("Open")
                }
                Button(
                    modifier = Modifier.weight(1f),
                    onClick = onRoute
                ) {
                    Text("Route")
                }
            }
        }
    }
}
