/*
 * Reports a verification result: success is required, while order and detail default to null.
 */
package com.allalia.delivery.data.models

data class PaymentVerifyResponse(
    val success: Boolean,
    val order: Order? = null,
    val detail: String? = null
)
