/*
 * Lets an admin pick one driver and one vehicle for a single order and submit that assignment.
 * When first shown for an orderId, it fetches the order, then the drivers, then the vehicles,
 * keeping each result in remembered state. A failure in any fetch skips the ones after it and
 * shows an error, and loading still ends. The form builds selectable chips from those lists. Its
 * button runs the assignment through the view model in a coroutine scope tied to the screen, and
 * calls onAssigned only when that call returns without throwing.
 */
package com.allalia.delivery.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allalia.delivery.data.api.ApiClient
import com.allalia.delivery.data.models.Order
import com.allalia.delivery.data.models.User
import com.allalia.delivery.data.models.Vehicle
import com.allalia.delivery.ui.components.AllaliaTopBar
import com.allalia.delivery.ui.components.LoadingBox
import com.allalia.delivery.viewmodel.AppViewModel
import kotlinx.coroutines.launch

@Composable
fun AdminAssignScreen(
    orderId: Int,
    appViewModel: AppViewModel,
    onBack: () -> Unit,
    onAssigned: () -> Unit,
) {
    val order = remember { mutableStateOf<Order?>(null) }
    val drivers = remember { mutableStateOf<List<User>>(emptyList()) }
    val vehicles = remember { mutableStateOf<List<Vehicle>>(emptyList()) }
    val selectedDriver = remember { mutableStateOf<User?>(null) }
    val selectedVehicle = remember { mutableStateOf<Vehicle?>(null) }
    val loading = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on orderId, so a different id restarts the load. The calls run one after another, so
    // if getOrder throws, drivers and vehicles stay empty and both "No available" notices appear
    // beside the error text.
    LaunchedEffect(orderId) {
        try {
            order.value = ApiClient.service.getOrder(orderId)
            drivers.value = ApiClient.service.getDrivers("true")
            vehicles.value = ApiClient.service.getVehicles("true")
        } catch (_: Exception) {
            message.value = "Could not load assignment data."
        } finally {
            loading.value = false
        }
    }
    Scaffold(topBar = { AllaliaTopBar("Assign Order #$orderId", onBack = onBack) }) { padding ->
        if (loading.value) { LoadingBox(Modifier.padding(padding)); return@Scaffold }
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            order.value?.let { item ->
                Text("Customer: ${item.customer_name ?: "-"}")
                Text("Route: ${item.from_address} → ${item.to_address}")
            }
            Text("Select driver", style = MaterialTheme.typography.titleMedium)
            if (drivers.value.isEmpty()) Text("No available drivers.", color = MaterialTheme.colorScheme.error)
            // Each chip click replaces selectedDriver, so at most one driver is selected.
            // Selection is matched by id, not by object identity.
            drivers.value.forEach { driver ->
                FilterChip(
                    selected = selectedDriver.value?.id == driver.id,
                    onClick = { selectedDriver.value = driver },
                    label = { Text(driver.username ?: driver.email ?: "Driver #${driver.id}") }
                )
            }
            Text("Select vehicle", style = MaterialTheme.typography.titleMedium)
            if (vehicles.value.isEmpty()) Text("No available vehicles.", color = MaterialTheme.colorScheme.error)
            vehicles.value.forEach { vehicle ->
                FilterChip(
                    selected = selectedVehicle.value?.id == vehicle.id,
                    onClick = { selectedVehicle.value = vehicle },
                    label = { Text(vehicle.name ?: vehicle.registration_number ?: "Vehicle #${vehicle.id}") }
                )
            }
            // message is shared by the load error, the validation text and the assignment failure.
            // Starting a save clears it, so an old error does not linger during a retry.
            message.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = {
                    val driver = selectedDriver.value
                    val vehicle = selectedVehicle.value
                    if (driver == null || vehicle == null) {
                        message.value = "Choose driver and vehicle."
                        return@Button
                    }
                    saving.value = true
                    message.value = null
                    scope.launch {
                        try {
                            appViewModel.assignOrder(orderId, driver.id, vehicle.id)
                            // Reached only if assignOrder returns normally. An exception skips
                            // navigation and shows the failure text instead.
                            onAssigned()
                        } catch (_: Exception) {
                            message.value = "Failed to assign order."
                        } finally {
                            // Runs on success and on failure, so the button is always re-enabled
                            // once the call ends.
                            saving.value = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving.value && selectedDriver.value != null && selectedVehicle.value != null
            ) { if (saving.value) CircularProgressIndicator(Modifier.height(20.dp)) else Text("Assign and queue to driver") }
        }
    }
}
