/*
 * Wraps the receiver-name MutableState as a (String) -> Unit callback, where each call replaces
 * the stored name.
 */
package com.allalia.delivery.ui.booking

import androidx.compose.runtime.MutableState

private class BookOrderScreenReceiverNameSetter(
    private val receiverNameState: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        receiverNameState.value = value
    }
}
