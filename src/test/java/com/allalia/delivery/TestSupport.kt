package com.allalia.delivery

import android.content.Intent
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.allalia.delivery.data.local.SessionStore
import com.allalia.delivery.data.models.AuthResponse
import com.allalia.delivery.data.models.Order
import com.allalia.stubs.BackendStub
import com.allalia.stubs.OlaMapsStub
import com.google.gson.Gson
import com.google.gson.JsonElement
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.atomic.AtomicInteger

/** The stand-in servers, one per test JVM, and the calls tests make on them as other users. */
object Backend {
    /**
     * Started on first use, by start() or any call, and then shared by every test in the JVM.
     */
    val stub: BackendStub by lazy { BackendStub.start() }
    val ola: OlaMapsStub by lazy { OlaMapsStub.start("ola-test-key") }
    private val http = OkHttpClient()
    private val gson = Gson()
    /**
     * Together with the clock digits in newCustomer, this counter keeps generated usernames
     * distinct.
     */
    private val names = AtomicInteger()

    /** Points the app at the stand-ins; call before the app first uses ApiClient. */
    fun start() {
        System.setProperty("allalia.api.url", stub.url)
        System.setProperty("allalia.ola.url", ola.url)
    }

    /**
     * Sends a request relative to the backend stub's API root, with an optional bearer token and a
     * Gson-encoded JSON body. Any non-2xx answer throws IllegalStateException carrying the method,
     * path, status and reply text.
     */
    fun call(method: String, path: String, token: String? = null, body: Any? = null): JsonElement {
        val req = Request.Builder().url(stub.url + path)
            .method(method, body?.let { gson.toJson(it).toRequestBody("application/json".toMediaType()) })
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build()
        http.newCall(req).execute().use { r ->
            val text = r.body!!.string()
            check(r.isSuccessful) { "$method $path: ${r.code} $text" }
            return gson.fromJson(text, JsonElement::class.java)
        }
    }

    /**
     * Re-parses the JSON tree into T; it is reified so callers only name the type, as login does
     * with AuthResponse.
     */
    inline fun <reified T> get(method: String, path: String, token: String? = null, body: Any? = null): T =
        Gson().fromJson(call(method, path, token, body), T::class.java)

    fun login(username: String, password: String): AuthResponse =
        get("POST", "auth/login/", body = mapOf("username" to username, "password" to password))

    fun newCustomer(): AuthResponse {
        // For example, the third call at a nanoTime ending in 42017 gives customer3_42017.
        val name = "customer${names.incrementAndGet()}_${System.nanoTime() % 100000}"
        return get("POST", "auth/register/", body = mapOf("username" to name, "email" to "$name@test", "password" to "secret1"))
    }

    fun admin() = login("admin", "admin123")

    /** A customer's order from Mathura to Vrindavan, created through the backend. */
    fun order(customer: AuthResponse): Order = get(
        "POST", "orders/", customer.access, mapOf(
            "sender_name" to "Asha", "sender_phone" to "900000001", "receiver_name" to "Ravi",
            "receiver_phone" to "900000002", "from_address" to "Mathura", "from_latitude" to 27.4924,
            "from_longitude" to 77.6737, "to_address" to "Vrindavan", "to_latitude" to 27.5806,
            "to_longitude" to 77.7006, "weight" to 2.0,
        )
    )

    fun getOrder(id: Int, token: String): Order = get("GET", "orders/$id/", token)
}

/** Saves the session as sign-in does, then launches the app as Android would. */
fun launchAs(auth: AuthResponse?, intent: Intent? = null): ActivityScenario<MainActivity> {
    val context = ApplicationProvider.getApplicationContext<AllaliaApp>()
    auth?.let { SessionStore(context).saveSession(it.access, it.refresh, it.user) }
    return ActivityScenario.launch(intent ?: Intent(context, MainActivity::class.java))
}

/**
 * Polls the merged tree until at least one node matches, exactly or as a substring, and fails
 * after timeoutMs (ten seconds by default).
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Under the compose test rule a coroutine of the app goes on on the HTTP client's thread once a
 * call returns (on Android, on the main thread), so a navigation after it must pass the
 * main-thread check of its lifecycle. The click's calls are let finish while the main thread
 * waits, so that the two threads never change the screen's state at once.
 */
fun SemanticsNodeInteraction.clickAndSettle(settled: () -> Boolean) = anyThreadAsMain {
    performClick()
    val end = System.currentTimeMillis() + 10_000
    // A thread whose name starts this way is an OkHttp async call still running, since OkHttp
    // renames its dispatcher thread after the URL while a call executes; the wait gives up after
    // ten seconds.
    while (!settled() || Thread.getAllStackTraces().keys.any { it.name.startsWith("OkHttp http") }) {
        check(System.currentTimeMillis() < end) { "the click's calls did not settle" }
        Thread.sleep(10)
    }
}

/**
 * Makes every arch-component main-thread check pass while block runs, while keeping the default
 * disk and main-thread executors. The default delegate comes back even if block throws.
 */
private fun <T> anyThreadAsMain(block: () -> T): T {
    val default = DefaultTaskExecutor()
    ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
        override fun executeOnDiskIO(runnable: Runnable) = default.executeOnDiskIO(runnable)
        override fun postToMainThread(runnable: Runnable) = default.postToMainThread(runnable)
        override fun isMainThread() = true
    })
    try {
        return block()
    } finally {
        ArchTaskExecutor.getInstance().setDelegate(null)
    }
}
