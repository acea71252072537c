/*
 * Renders the customer home screen as one scrolling column of cards: a greeting with the service
 * area, a booking entry, an order-ID tracking field, a fixed services list, pricing notes and an
 * order-history button. The only state the screen holds is the typed order ID. Booking, history
 * and tracking are handed to the caller through the onBook, onOrders and onTrackOrder callbacks.
 * ServiceRow draws each service line.
 */
package com.allalia.delivery.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.allalia.delivery.R
import com.allalia.delivery.data.models.AppConfig
import com.allalia.delivery.data.models.User
import com.allalia.delivery.ui.components.AllaliaTopBar
import com.allalia.delivery.ui.components.SectionCard
import com.allalia.delivery.ui.theme.tealPrimary

/**
 * Navigation stays with the caller; onTrackOrder receives an Int only after the typed text parses,
 * never the raw string.
 */
@Composable
fun CustomerHomeScreen(
    user: User,
    config: AppConfig?,
    onBook: () -> Unit,
    onOrders: () -> Unit,
    onTrackOrder: (Int) -> Unit,
) {
    // remember keeps the typed ID across recompositions but not across configuration changes,
    // because it is not rememberSaveable.
    var trackId by remember { mutableStateOf("") }
    // Falls back to the fixed region text when config is null or its service_area is null.
    val serviceArea = config?.service_area ?: "Mathura, Vrindavan, Govardhan & Braj region"

    // Scaffold padding is applied before verticalScroll so content clears the top bar. The inner
    // 16.dp padding sits inside the scrolled area and scrolls with it.
    Scaffold(topBar = { AllaliaTopBar(stringResource(R.string.customer_title)) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            ElevatedCard(
                Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
            ) {
                Row(Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A null contentDescription marks the logo as decorative for accessibility.
                    // Crop fills the 72dp square, trimming edges when the image aspect differs.
                    Image(
                        painter = painterResource(R.drawable.allalia_logo),
                        contentDescription = null,
                        modifier = Modifier.size(72.dp),
                        contentScale = ContentScale.Crop,
                    )
                    Spacer(Modifier.width(16.dp))
                    Column {
                        Text(text = "Welcome, ${user.username}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        Text(text = serviceArea, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
                        Text(text = "Fast local delivery at your doorstep", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            SectionCard(title = "Book a Delivery", subtitle = "Parcel, documents & cargo across Braj") {
                Text(text = "Tap below to choose pickup and drop on the map, get an instant price, and pay securely.")
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = onBook,
                    modifier = Modifier.fillMaxWidth(),
            content = {
                Icon(Icons.Default.LocalShipping, contentDescription = null)
                Text(text = " Select delivery location")
            },
                )
            }

            SectionCard(title = "Track Your Order", subtitle = "Live driver tracking after assignment") {
                OutlinedTextField(
                    value = trackId,
                    onValueChange = { trackId = it.filter { c -> c.isDigit() } },
                    modifier = Modifier.fillMaxWidth(),
                label = { Text("Order ID") },
                leadingIcon = { Icon(Icons.Default.Route, contentDescription = null) },
                singleLine = true,
            )
                Spacer(Modifier.height(8.dp))
                // The button is enabled only when text is present, but digit-only text can still
                // exceed Int range. For example, "99999999999" makes toIntOrNull return null and
                // the click does nothing.
                OutlinedButton(
                    onClick = { trackId.toIntOrNull()?.let(onTrackOrder) },
                    modifier = Modifier.fillMaxWidth(),
            enabled = trackId.isNotBlank(),
            content = { Text(" Track delivery") },
                )
            }

            SectionCard(title = "Our Services", subtitle = null) {
                // Titles come from string resources, while subtitles are fixed English text.
                ServiceRow(stringResource(R.string.service_parcels), "All sizes & weights")
                ServiceRow(stringResource(R.string.service_documents), "Fast & secure document delivery")
                ServiceRow(stringResource(R.string.service_urgent), "Same-area rapid dispatch")
            }

            SectionCard(title = "Pricing", subtitle = "Simple & transparent — pay per km") {
                Text("• Distance charges apply within service area")
                Text("• Book on the map to see your exact price")
            }

            // Opens order history through the caller's onOrders.
            OutlinedButton(onClick = onOrders, modifier = Modifier.fillMaxWidth(),
            content = { Text(stringResource(R.string.view_history)) },)
        }
    }
}

/**
 * Draws one service line as a teal pin icon beside a title over a dimmed subtitle.
 */
@Composable
private fun ServiceRow(title: String, subtitle: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.LocationOn, contentDescription = null, Modifier.size(18.dp), tint = tealPrimary)
        Spacer(Modifier.width(10.dp))
        Column {
            Text(text = title, fontWeight = FontWeight.Medium)
            // Alpha 0.65 dims the subtitle against the title. The greeting's area line uses 0.7.
            Text(text = subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f))
        }
    }
}
