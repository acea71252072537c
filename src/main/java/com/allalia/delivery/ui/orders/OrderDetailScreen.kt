/*
 * Shows one delivery order by id: its status, a route map, its details, a status timeline and the
 * actions allowed for the signed-in user's role. reload() fetches the order and then the current
 * user, passes the order to the view model's status tracking, and clears the loading flag whatever
 * happens. It runs when orderId changes, after each payment result and on Refresh. A separate
 * effect fetches directions whenever the order or map key changes and feeds the points to
 * RouteMap. Action buttons call the API and assign the returned order straight into state, so the
 * screen recomposes without a full reload.
 */
package com.allalia.delivery.ui.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.allalia.delivery.data.api.ApiClient
import com.allalia.delivery.data.models.Order
import com.allalia.delivery.ola.OlaMapsApi
import com.allalia.delivery.ui.components.EmptyState
import com.allalia.delivery.ui.components.AllaliaTopBar
import com.allalia.delivery.ui.components.LoadingBox
import com.allalia.delivery.ui.components.SectionCard
import com.allalia.delivery.ui.components.StatusBadge
import com.allalia.delivery.ui.components.driverDeliverLabel
import com.allalia.delivery.ui.components.driverPickupLabel
import com.allalia.delivery.viewmodel.AppViewModel
import kotlinx.coroutines.launch

/**
 * Navigation is left to the caller through the callbacks, and each one receives this screen's
 * orderId.
 */
@Composable
fun OrderDetailScreen(
    orderId: Int,
    appViewModel: AppViewModel,
    olaApiKey: String,
    onBack: () -> Unit,
    onTrack: (Int) -> Unit,
    onDriverRoute: (Int) -> Unit,
    onAdminAssign: (Int) -> Unit
) {
    // Coroutines launched here are cancelled when the screen leaves composition, so a pending
    // request's result is then dropped.
    val scope = rememberCoroutineScope()
    // The context is captured during composition because startRazorpayPayment needs it inside the
    // click coroutine.
    val ctx = LocalContext.current
    // Stays null until the first successful fetch. If that fetch fails, the screen shows "Order
    // not found." once loading turns false.
    var order by remember { mutableStateOf<Order?>(null) }
    // Seeded from the view model so role-based actions can render before me() returns. reload
    // replaces it with the fetched user.
    var user by remember { mutableStateOf(appViewModel.user) }
    // Starts true and is only ever set to false. Later reloads and Refresh therefore keep the
    // current content on screen instead of showing a spinner.
    var loading by remember { mutableStateOf(true) }
    // Holds a single line of feedback shared by loading, payment and every action. Nothing in this
    // function sets it back to null, so the last text stays until another one replaces it.
    var message by remember { mutableStateOf<String?>(null) }
    // Holds latitude/longitude pairs for the route line. An empty list means there is no line to
    // draw.
    var routePolyline by remember { mutableStateOf<List<Pair<Double, Double>>>(emptyList()) }
    // A missing config counts as false, so the payment button still appears.
    val skipPayment = appViewModel.config?.skip_payment == true

    // Runs the two calls in sequence. If getOrder throws, me() is skipped and user keeps its old
    // value. If me() throws, the new order is still shown together with the error text.
    // trackOrderStatus runs only when both calls succeed.
    fun reload() {
        scope.launch {
            try {
                order = ApiClient.service.getOrder(orderId)
                user = ApiClient.service.me()
                order?.let { appViewModel.trackOrderStatus(it) }
            } catch (_: Exception) {
                message = "Could not load order."
            } finally {
                loading = false
            }
        }
    }

    // Keyed on orderId, so a different id triggers a fresh fetch. Because loading is not reset,
    // the previous order stays visible until that fetch returns.
    LaunchedEffect(orderId) { reload() }
    // Keyed on the order value itself. Every reload or action that assigns a new order therefore
    // fetches directions again.
    LaunchedEffect(order, olaApiKey) {
        val o = order ?: return@LaunchedEffect
        // With a blank key no request is made, and any earlier polyline is left unchanged.
        if (olaApiKey.isNotBlank()) {
            val dir = OlaMapsApi.getDirections(
                olaApiKey,
                o.from_latitude,
                o.from_longitude,
                o.to_latitude,
                o.to_longitude
            )
            // A null directions result clears the line rather than keeping stale points.
            routePolyline = dir?.points ?: emptyList()
        }
    }

    // The Unit key keeps one collector alive for as long as the screen is composed. Each payment
    // result replaces the message and then reloads the order.
    LaunchedEffect(Unit) {
        appViewModel.paymentResult.collect { result ->
            message = when (result) {
                is AppViewModel.PaymentResult.Success ->
                    "Payment successful!"
                is AppViewModel.PaymentResult.Error ->
                    "Payment failed: ${result.message}"
                AppViewModel.PaymentResult.Started ->
                    "Payment started. Complete in Razorpay."
            }
            // Reloading picks up the server's payment_status, which decides whether the pay button
            // is shown.
            reload()
        }
    }

    Scaffold(topBar = { AllaliaTopBar(title = "Order #$orderId", onBack = onBack) }) { pad ->
        when {
            loading -> LoadingBox(modifier = Modifier.padding(pad))
            order == null -> EmptyState(message = "Order not found.", modifier = Modifier.padding(pad))
            else -> {
                // Safe here because the earlier branch already handled null. o is a snapshot for
                // this composition pass.
                val o = order!!
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(pad)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        StatusBadge(o.status, o.status_display)
                        Surface(color = MaterialTheme.colorScheme.secondaryContainer, shape = MaterialTheme.shapes.small) {
                            Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
                                Text("Delivery: ${o.delivery_status_label}", fontWeight = FontWeight.Medium)
                                if (!o.delivery_status_detail.isNullOrBlank()) {
                                    Text(o.delivery_status_detail, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }

                    SectionCard("Route Map") {
                        RouteMap(
                            apiKey = olaApiKey,
                            fromLat = o.from_latitude,
                            fromLng = o.from_longitude,
                            toLat = o.to_latitude,
                            toLng = o.to_longitude,
                            polyline = routePolyline,
                            modifier = Modifier.fillMaxWidth().height(200.dp)
                        )
                    }

                    SectionCard("Delivery Details") {
                        DetailRow("From", o.from_address)
                        DetailRow("To", o.to_address)
                        DetailRow("Package", o.package_details)
                        DetailRow("Weight", "${o.weight} kg")
                        // Swaps the first-found separator T for a space, then keeps at most 16
                        // characters. For an ISO-style timestamp this leaves the date followed by
                        // hours and minutes. Shorter strings are kept whole.
                        DetailRow("Delivery time", o.delivery_time.replace("T", " ").take(16))
                        // The driver row appears only when a driver name is present.
                        o.driver_name?.let { DetailRow("Driver", it) }
                    }

                    SectionCard("Status Timeline") {
                        // An empty history leaves this card with only its title.
                        o.status_history.forEach { h ->
                            Column(modifier = Modifier.padding(vertical = 4.dp)) {
                                Text(h.status, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                                Text(h.timestamp.replace("T", " ").take(16), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                                // Notes are optional per entry, so blank ones add no line.
                                if (h.notes.isNotBlank()) Text(h.notes, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }

                    message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

                    // Customer actions
                    if (user?.user_type == "customer") {
                        // Shown for every status while payment is not completed, including failed,
                        // where the label changes to a retry.
                        if (o.payment_status != "completed" && !skipPayment) {
                            Button(
                                onClick = {
                                    scope.launch {
                                        // A thrown error becomes null and goes through the same
                                        // branch as a response without a payment order id.
                                        val resp = try {
                                            ApiClient.service.createPayment(orderId)
                                        } catch (_: Exception) { null }
                                        val paymentOrderId = resp?.razorpay_order_id
                                        if (paymentOrderId != null) {
                                            // This message is later overwritten by the
                                            // paymentResult collector when the payment flow
                                            // reports back.
                                            appViewModel.startRazorpayPayment(ctx, orderId, paymentOrderId)
                                            message = "Opening Razorpay app..."
                                        } else {
                                            // Falls back to a fixed text when no payment order was
                                            // created.
                                            message = "Could not start payment."
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(if (o.payment_status == "failed") "Retry Delivery Payment" else "Pay Delivery")
                            }
                        }
                        // Tracking is hidden while the order is pending or rejected and after it
                        // is completed.
                        if (o.status !in listOf("pending", "rejected", "completed")) {
                            Button(onClick = { onTrack(orderId) }, modifier = Modifier.fillMaxWidth()) {
                                Text("Track Order")
                            }
                        }
                    }

                    // Driver actions
                    if (user?.user_type == "driver") {
                        // The label helpers return null for statuses that have no driver step,
                        // which hides the button entirely.
                        driverPickupLabel(o.status)?.let { label ->
                            OutlinedButton(
                                onClick = {
                                    scope.launch {
                                        try {
                                            // The returned order replaces the state directly. This
                                            // re-renders the buttons for the new status and
                                            // refetches the route.
                                            order = ApiClient.service.confirmPickup(orderId)
                                            order?.let { appViewModel.trackOrderStatus(it) }
                                        } catch (_: Exception) {
                                            message = "Could not update status."
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) { Text(label) }
                        }
                        // As with pickup, a null label means no deliver step applies to the
                        // current status.
                        driverDeliverLabel(o.status)?.let { label ->
                            Button(
                                onClick = {
                                    scope.launch {
                                        try {
                                            order = ApiClient.service.confirmDelivery(orderId)
                                            order?.let { appViewModel.trackOrderStatus(it) }
                                        } catch (_: Exception) {
                                            message = "Could not update status."
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) { Text(label) }
                        }
                        // The same three statuses as the customer tracking check, listed in a
                        // different order.
                        if (o.status !in listOf("completed", "rejected", "pending")) {
                            OutlinedButton(
                                onClick = { onDriverRoute(orderId) },
                                modifier = Modifier.fillMaxWidth()
                            ) { Text("Navigate / View Route") }
                        }
                    }

                    // Admin actions
                    if (user?.user_type == "admin") {
                        // Accept and Reject are offered only while the order awaits an admin
                        // decision.
                        if (o.status == "pending") {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Button(
                                    onClick = {
                                        scope.launch {
                                            try {
                                                // Unlike the driver actions, this path refreshes the
                                                // user and does not call trackOrderStatus.
                                                order = ApiClient.service.acceptOrder(orderId)
                                                appViewModel.refreshUser()
                                            } catch (_: Exception) {
                                                message = "Could not accept order."
                                            }
                                        }
                                    },
                                    modifier = Modifier.weight(1f)
                                ) { Text("Accept") }
                                OutlinedButton(
                                    onClick = {
                                        scope.launch {
                                            try {
                                                // On success the new order state drops this
                                                // pending-only row from the screen.
                                                order = ApiClient.service.rejectOrder(orderId)
                                                appViewModel.refreshUser()
                                                // Runs only after a successful reject, so a failed
                                                // call leaves tracking in place.
                                                appViewModel.clearTrackedOrder(orderId)
                                            } catch (_: Exception) {
                                                // the current order stays shown
                                                message = "Could not reject order."
                                            }
                                        }
                                    },
                                    modifier = Modifier.weight(1f)
                                ) { Text("Reject") }
                            }
                        }
                        // Assignment is handed off to another screen through onAdminAssign.
                        if (o.status == "accepted") {
                            Button(onClick = { onAdminAssign(orderId) }, modifier = Modifier.fillMaxWidth()) {
                                Text("Assign Driver")
                            }
                        }
                    }

                    // Reuses reload, so a failed refresh shows the load error text while keeping
                    // the current order visible.
                    OutlinedButton(
                        onClick = { reload() },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Refresh") }
                }
            }
        }
    }
}

/**
 * Shows a dimmed label above its value. bold defaults to false, and no caller in this file passes
 * it.
 */
@Composable
private fun DetailRow(label: String, value: String, bold: Boolean = false) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
        Text(value, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
    }
}
