/*
 * Renders the profile screen: a read-only card built from the user, an edit card whose phone and
 * address fields start from the user's values, support contacts from the optional config, and a
 * logout button. Saving sends the trimmed fields to the API on a coroutine tied to this
 * composition, then shows a success or failure message. On success it also calls onProfileSaved,
 * which lets the caller supply a refreshed user. Because the edit fields are keyed on the user,
 * that refresh resets them to the stored values.
 */
package com.allalia.delivery.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allalia.delivery.data.api.ApiClient
import com.allalia.delivery.data.models.AppConfig
import com.allalia.delivery.data.models.User
import com.allalia.delivery.ui.components.AllaliaTopBar
import com.allalia.delivery.ui.components.SectionCard
import kotlinx.coroutines.launch

/** The user's details, editable phone number and address, support contacts and logout. */
@Composable
fun ProfileScreen(
    user: User,
    config: AppConfig?,
    onLogout: () -> Unit,
    onProfileSaved: () -> Unit,
) {
    // Keyed on the user, so a refreshed user after saving shows the stored values.
    var phone by remember(user) { mutableStateOf(user.phone_number ?: "") }
    var address by remember(user) { mutableStateOf(user.address ?: "") }
    // Not keyed on the user, so the saving flag and the message survive the user refresh that
    // onProfileSaved can cause, and "Profile saved." stays visible afterwards.
    var saving by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // The scope belongs to this composition, so leaving the screen cancels a save that is still in
    // flight.
    val scope = rememberCoroutineScope()

    Scaffold(topBar = { AllaliaTopBar("Profile") }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard(user.username, user.user_type_display) {
                Text("Email: ${user.email}")
                // These lines read the user object, not the edit fields, so they change only when
                // a save is followed by a new user.
                Text("Phone: ${user.phone_number ?: "-"}")
                Text("Address: ${user.address ?: "-"}")
            }
            SectionCard("Edit profile") {
                OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Phone number") }, singleLine = true)
                OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), label = { Text("Address") }, minLines = 2)
                Button(
                    onClick = {
                        saving = true
                        message = null
                        scope.launch {
                            try {
                                // Both values are always sent, trimmed, so a blank phone field
                                // goes out as an empty string rather than being left out.
                                ApiClient.service.updateProfile(mapOf("phone_number" to phone.trim(), "address" to address.trim()))
                                message = "Profile saved."
                                // Reached only when the call returns without throwing; a failure
                                // skips it and leaves the fields as typed.
                                onProfileSaved()
                            } catch (_: Exception) {
                                message = "Could not save profile."
                            } finally {
                                // Runs on success, on failure and on cancellation, so the Save
                                // button is re-enabled in every case.
                                saving = false
                            }
                        }
                    },
                    enabled = !saving,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Save") }
                message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            }
            SectionCard("Support") {
                // With no config loaded, both support lines fall back to "-".
                Text("Phone: ${config?.support_phone ?: "-"}")
                Text("Email: ${config?.support_email ?: "-"}")
            }
            OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("Logout") }
        }
    }
}
