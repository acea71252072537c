package com.allalia.delivery

/**
 * Stores the pending order ID so MainActivity (Razorpay callback) can verify
 * the payment for it.
 */
object PaymentState {
    /**
     * Must be set before checkout starts. While it is null, a successful payment is never
     * verified.
     */
    var pendingOrderId: Int? = null
}
