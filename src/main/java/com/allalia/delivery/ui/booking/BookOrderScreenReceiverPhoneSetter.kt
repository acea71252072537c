/*
 * Wraps the receiver-phone MutableState as a (String) -> Unit callback, where each call replaces
 * the stored text.
 */
package com.allalia.delivery.ui.booking

import androidx.compose.runtime.MutableState

private class BookOrderScreenReceiverPhoneSetter(
    private val receiverPhoneState: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        receiverPhoneState.value = value
    }
}
