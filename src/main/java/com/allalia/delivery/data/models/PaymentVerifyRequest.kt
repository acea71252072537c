/*
 * Groups three required Razorpay strings: order id, payment id and signature.
 */
package com.allalia.delivery.data.models

data class PaymentVerifyRequest(
    val razorpay_order_id: String,
    val razorpay_payment_id: String,
    val razorpay_signature: String
)
