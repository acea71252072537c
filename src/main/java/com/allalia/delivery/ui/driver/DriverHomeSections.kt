/*
 * Small composables for the driver home screen: a greeting, section headers that show how many
 * orders each list holds, an empty-list message and a location permission prompt. Each one only
 * renders what it is given. The caller chooses which lists to pass and when to show the
 * placeholder or the prompt. The prompt leaves the actual permission request to the
 * requestLocation callback.
 */
package com.allalia.delivery.ui.driver

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.allalia.delivery.data.models.Order
import com.allalia.delivery.data.models.User

@Composable
internal fun DriverHeader(user: User) {
    Text("Hello, ${user.username}", style = MaterialTheme.typography.titleMedium)
}

@Composable
internal fun DriverActiveOrdersHeader(active: List<Order>) {
    // The count is the size of the list passed in, so a caller that passes only the active orders
    // shows that number, for example (1) for one active order out of three.
    Text("Active deliveries (${active.size})", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
}

@Composable
internal fun DriverHomeEmptyPlaceholder() {
    Text("No active deliveries right now.", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
internal fun DriverRecentCompletedHeader(done: List<Order>) {
    Text("Recently completed (${done.size})", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
}

/** Asks for location permission, which the route screen needs to share the driver's position. */
@Composable
internal fun permissionPromptContent(requestLocation: () -> Unit) {
    Column(Modifier.padding(16.dp)) {
        Text("Location permission is needed to share your live location with the customer.")
        // The button only invokes the callback; asking the system and reacting to the answer are
        // left to the caller.
        Button(onClick = requestLocation, modifier = Modifier.padding(top = 8.dp)) {
            Text("Allow location")
        }
    }
}
