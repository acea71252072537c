/*
 * Wraps the weight MutableState as a (String) -> Unit callback that stores each value unparsed.
 */
package com.allalia.delivery.ui.booking

import androidx.compose.runtime.MutableState

private class BookOrderScreenWeightSetter(
    private val weightState: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        weightState.value = value
    }
}
