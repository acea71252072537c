/*
 * Renders the booking form's seven text inputs as full-width outlined fields, emitted one after
 * another, each bound two-way to a MutableState<String> passed in at construction. The caller owns
 * these states, so the fields hold no state of their own, and anything typed is visible to all
 * other code that holds the same state objects. Input is stored exactly as typed, with no
 * trimming, parsing or validation.
 */
package com.allalia.delivery.ui.booking

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Text fields for the sender, receiver, addresses and weight inside the booking section card.
 */
internal class BookOrderFields(
    private val senderName: MutableState<String>,
    private val senderPhone: MutableState<String>,
    private val receiverName: MutableState<String>,
    private val receiverPhone: MutableState<String>,
    private val fromAddress: MutableState<String>,
    private val toAddress: MutableState<String>,
    private val weight: MutableState<String>
) {

    /**
     * The fields are emitted in the order of these calls, so their order in the parent layout
     * follows this sequence. Each onValueChange writes the new text straight into its state, which
     * recomposes the field with the updated value.
     */
    @Composable
    fun invoke(sectionCard: ColumnScope) {
        OutlinedTextField(
            value = senderName.value,
            onValueChange = { senderName.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Sender name") }
        )
        OutlinedTextField(
            value = senderPhone.value,
            onValueChange = { senderPhone.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Sender phone") }
        )
        OutlinedTextField(
            value = receiverName.value,
            onValueChange = { receiverName.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Receiver name") }
        )
        OutlinedTextField(
            value = receiverPhone.value,
            onValueChange = { receiverPhone.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Receiver phone") }
        )
        OutlinedTextField(
            value = fromAddress.value,
            onValueChange = { fromAddress.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("From address") }
        )
        OutlinedTextField(
            value = toAddress.value,
            onValueChange = { toAddress.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("To address") }
        )
        // No numeric filter applies to this input, so any text is accepted, including an empty
        // string.
        OutlinedTextField(
            value = weight.value,
            onValueChange = { weight.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Weight") }
        )
    }
}
