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
     * Draws the seven fields full width, in the same top-to-bottom order as they appear on screen.
     * Each field is controlled: typed text shows only because its callback writes it back into the
     * state.
     */
    @Composable
    fun invoke(sectionCard: ColumnScope) {
        // Reading the state here, during composition, makes this field redraw whenever the state
        // changes, including writes made from outside this class.
        val senderNameText = senderName.value
        val senderNameModifier = Modifier.fillMaxWidth()
        val onSenderNameChange = { it: String -> senderName.value = it }
        OutlinedTextField(
            value = senderNameText,
            onValueChange = onSenderNameChange,
            modifier = senderNameModifier,
            label = { Text("Sender name") }
        )
        val senderPhoneText = senderPhone.value
        val senderPhoneModifier = Modifier.fillMaxWidth()
        val onSenderPhoneChange = { it: String -> senderPhone.value = it }
        OutlinedTextField(
            value = senderPhoneText,
            onValueChange = onSenderPhoneChange,
            modifier = senderPhoneModifier,
            label = { Text("Sender phone") }
        )
        val receiverNameText = receiverName.value
        val receiverNameModifier = Modifier.fillMaxWidth()
        val onReceiverNameChange = { it: String -> receiverName.value = it }
        OutlinedTextField(
            value = receiverNameText,
            onValueChange = onReceiverNameChange,
            modifier = receiverNameModifier,
            label = { Text("Receiver name") }
        )
        val receiverPhoneText = receiverPhone.value
        val receiverPhoneModifier = Modifier.fillMaxWidth()
        val onReceiverPhoneChange = { it: String -> receiverPhone.value = it }
        OutlinedTextField(
            value = receiverPhoneText,
            onValueChange = onReceiverPhoneChange,
            modifier = receiverPhoneModifier,
            label = { Text("Receiver phone") }
        )
        val fromAddressText = fromAddress.value
        val fromAddressModifier = Modifier.fillMaxWidth()
        val onFromAddressChange = { it: String -> fromAddress.value = it }
        OutlinedTextField(
            value = fromAddressText,
            onValueChange = onFromAddressChange,
            modifier = fromAddressModifier,
            label = { Text("From address") }
        )
        val toAddressText = toAddress.value
        val toAddressModifier = Modifier.fillMaxWidth()
        val onToAddressChange = { it: String -> toAddress.value = it }
        OutlinedTextField(
            value = toAddressText,
            onValueChange = onToAddressChange,
            modifier = toAddressModifier,
            label = { Text("To address") }
        )
        // Weight is kept as free text and only parsed when the order is created, so "12,5" is
        // accepted here but later fails the booking.
        val weightText = weight.value
        val weightModifier = Modifier.fillMaxWidth()
        val onWeightChange = { it: String -> weight.value = it }
        OutlinedTextField(
            value = weightText,
            onValueChange = onWeightChange,
            modifier = weightModifier,
            label = { Text("Weight") }
        )
    }
}
