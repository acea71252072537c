/*
 * Wraps the from-address MutableState as a (String) -> Unit callback, where each call replaces the
 * held text.
 */
package com.allalia.delivery.ui.booking

import androidx.compose.runtime.MutableState

private class BookOrderScreenFromAddressSetter(
    private val fromAddressState: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        fromAddressState.value = value
    }
}
