// Stand-in for the payment gateway's result data: the gateway's order id, payment id and signature.
package com.razorpay

class PaymentData(val orderId: String, val paymentId: String, val signature: String)
