/*
 * Carries a payment-creation reply; every field is nullable and defaults to null, so each needs
 * checking before use.
 */
package com.allalia.delivery.data.models

data class PaymentCreateResponse(
    val skip_payment: Boolean? = null,
    val razorpay_key_id: String? = null,
    val razorpay_order_id: String? = null,
    val amount_in_paise: Int? = null,
    val amount: Double? = null,
    val currency: String? = null,
    val order_id: Int? = null
)
