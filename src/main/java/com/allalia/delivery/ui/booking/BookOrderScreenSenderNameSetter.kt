/*
 * Wraps the sender-name MutableState as a (String) -> Unit callback, where each call replaces the
 * stored name.
 */
package com.allalia.delivery.ui.booking

import androidx.compose.runtime.MutableState

private class BookOrderScreenSenderNameSetter(
    private val senderNameState: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        senderNameState.value = value
    }
}
