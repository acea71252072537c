/*
 * Hosts the Compose UI and receives Razorpay checkout results. The activity builds AppViewModel
 * with the shared SessionStore and reads a one-shot order ID from its launching intent for the
 * navigation host. On payment success it sends the gateway's order ID, payment ID and signature to
 * the backend for PaymentState.pendingOrderId, then reports the verified result or an error to the
 * view model.
 */
package com.allalia.delivery

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.allalia.delivery.data.api.ApiClient
import com.allalia.delivery.data.local.SessionStore
import com.allalia.delivery.data.models.PaymentVerifyRequest
import com.allalia.delivery.navigation.AllaliaNavHost
import com.allalia.delivery.ui.theme.AllaliaTheme
import com.allalia.delivery.viewmodel.AppViewModel
import com.razorpay.PaymentData
import com.razorpay.PaymentResultWithDataListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity(), PaymentResultWithDataListener {

    /**
     * Lazy creation defers building the store until first use in onCreate, when the activity's
     * context is ready; the view model factory reads the same instance.
     */
    private val sessionStore by lazy { SessionStore(this) }

    /**
     * A factory is needed because AppViewModel takes constructor arguments. viewModels keeps the
     * instance across configuration changes, so the factory runs only on first creation; the
     * application context avoids tying the view model to this activity.
     */
    private val appViewModel: AppViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                AppViewModel(sessionStore, applicationContext) as T
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        sessionStore.getToken()

        setContent {
            AllaliaTheme {
                // Deep-link: order_id passed via Intent extra
                val deepLinkOrderId = intent?.getIntExtra("order_id", 0)
                    ?.takeIf { it > 0 }
                // Clear extra so it only fires once
                LaunchedEffect(deepLinkOrderId) {
                    // Removing the extra makes later reads return 0, which takeIf maps to null.
                    // For example, an extra of 42 opens order 42 once, and a missing or
                    // non-positive extra gives null.
                    if (deepLinkOrderId != null) {
                        intent.removeExtra("order_id")
                    }
                }
                AllaliaNavHost(
                    sessionStore = sessionStore,
                    appViewModel = appViewModel,
                    deepLinkOrderId = deepLinkOrderId,
                )
            }
        }
    }

    // ── Razorpay callbacks ────────────────────────────────────────────────────

    override fun onPaymentSuccess(razorpayPaymentId: String?, paymentData: PaymentData?) {
        // With no pending order or no payment data, it returns without reporting anything to the
        // view model.
        val orderId = PaymentState.pendingOrderId ?: return
        val data = paymentData ?: return
        // This scope is not tied to the activity lifecycle, so verification keeps running if the
        // activity is destroyed mid-call.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val res = ApiClient.service.verifyPayment(
                    orderId,
                    PaymentVerifyRequest(
                        razorpay_order_id = data.orderId,
                        razorpay_payment_id = data.paymentId,
                        razorpay_signature = data.signature,
                    )
                )
                // The order is passed to tracking only when the backend returned one. A failed
                // verification shows the backend's detail, or a fallback message when detail is
                // null.
                if (res.success) {
                    res.order?.let { appViewModel.trackOrderStatus(it) }
                    appViewModel.onPaymentSuccess(orderId)
                } else {
                    appViewModel.onPaymentError(res.detail ?: "Payment verification failed.")
                }
            } catch (_: Exception) {
                // Any exception, such as a network or parsing failure, maps to this one message.
                appViewModel.onPaymentError("Payment verification failed. Contact support.")
            }
        }
    }

    override fun onPaymentError(code: Int, response: String?, paymentData: PaymentData?) {
        // The same message is shown for every error code and response.
        appViewModel.onPaymentError("Payment cancelled or failed.")
    }
}
