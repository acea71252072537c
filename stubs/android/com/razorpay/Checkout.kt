// Stand-in for the payment gateway's checkout (billing is not rebuilt here). It takes no payment:
// every checkout answers unpaid, reporting a failed payment to the activity that opened it.
package com.razorpay

import android.app.Activity
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class Checkout {
    private var keyId: String = ""

    fun setKeyID(keyId: String) {
        this.keyId = keyId
    }

    /**
     * Opens no payment screen, unlike Razorpay's, and always reports an error.
     */
    fun open(activity: Activity, options: JSONObject) {
        val listener = activity as? PaymentResultWithDataListener ?: return
        val data = PaymentData(options.optString("order_id"), "", "")
        Handler(Looper.getMainLooper()).post {
            listener.onPaymentError(PAYMENT_CANCELED, "No payment was made (checkout stand-in).", data)
        }
    }

    companion object {
        const val PAYMENT_CANCELED = 0
    }
}
