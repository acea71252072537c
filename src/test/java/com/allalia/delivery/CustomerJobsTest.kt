/*
 * Robolectric UI tests of the customer's flows in MainActivity: home, booking by map taps, the
 * order list and detail, payment, live tracking and notifications. Test data is created directly
 * through Backend, including the admin and driver actions; then the UI is driven and checked. The
 * maps are WebViews, so the helpers reach them through the view tree. tapMap calls the page
 * bridge's onMapClick the way a tap would. mapConfigs parses the last updateMap script each page
 * evaluated, and routes, point and ends read polyline coordinates from it.
 */
package com.allalia.delivery

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.allalia.delivery.data.models.AuthResponse
import com.allalia.delivery.data.models.Order
import com.google.gson.Gson
import com.razorpay.PaymentData
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The customer's jobs (PROJECT.md 6-11, 19) through MainActivity against the stand-in servers. */
@RunWith(AndroidJUnit4::class)
class CustomerJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun homeShowsServiceAreaSwitchesTabsAndTracksById() {
        val customer = Backend.newCustomer()
        val order = Backend.order(customer)
        launchAs(customer)
        // This text only appears once the home screen has its content, so the checks below can run
        // after it.
        compose.waitForText("Mathura city and Vrindavan")
        compose.onNodeWithText("Welcome, ${customer.user.username}").assertExists()
        scrollClick("Select delivery location", substring = true)
        compose.waitForText("Book delivery")
        compose.onNodeWithText("Home").performClick()
        scrollClick("View order history")
        compose.waitForText("My Orders")
        compose.onNodeWithText("Home").performClick()
        // The order was placed through Backend, not the UI, so tracking needs only its typed id.
        compose.onNodeWithText("Order ID").performTextInput("${order.id}")
        scrollClick("Track delivery", substring = true)
        compose.waitForText("Live Tracking • #${order.id}")
    }

    @Test
    fun mapTapsSetPickupAndDropWithQuoteAndPlaceTheOrder() {
        val customer = Backend.newCustomer()
        val scenario = launchAs(customer)
        compose.onNodeWithText("Book").performClick()
        compose.waitForText("Tap the map to set the pickup point")
        // The first tap sets the pickup and the prompt then moves on to the drop, so the order of
        // the taps matters.
        tapMap(scenario, 27.5, 77.67)
        compose.waitForText("Tap the map to set the drop point")
        // The address for a tap appears some time after the tap, so this waits instead of
        // asserting at once.
        compose.waitForText("Near Mathura", substring = true)
        tapMap(scenario, 27.58, 77.7)
        compose.waitForText("Near Vrindavan", substring = true)
        compose.waitForText("Total: ₹", substring = true)
        // Reads the quote line's text from the semantics so it can be compared later with the
        // distance and price the server stores.
        val quote = compose.onNodeWithText("Total: ₹", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text][0].text
        // Waits until a map's last config has exactly one route line. The next line then requires
        // that this is the only map config and that its line runs from the pickup tap to the drop
        // tap.
        compose.waitUntil(10_000) { mapConfigs(scenario).any { routes(it).size == 1 } }
        assertEquals(listOf(27.5 to 77.67, 27.58 to 77.7), routes(mapConfigs(scenario).single())[0].ends())
        compose.onNodeWithText("Sender phone").performTextInput("900000001")
        compose.onNodeWithText("Receiver name").performTextInput("Ravi")
        compose.onNodeWithText("Receiver phone").performTextInput("900000002")
        // The customer is new, so the click settles once the server lists exactly one order for
        // them.
        compose.onNodeWithText("Place order").performScrollTo().clickAndSettle { orders(customer).size() == 1 }
        val placed = Gson().fromJson(orders(customer)[0], Order::class.java)
        compose.waitForText("Order #${placed.id}")
        assertTrue(placed.from_address.startsWith("Near Mathura") && placed.to_address.startsWith("Near Vrindavan"))
        // The quote must match the stored order. For an order stored with distance 7.5 and price
        // 120, it must start with "Distance: 7.5 km" and end with "Total: ₹120".
        assertTrue(quote.startsWith("Distance: ${placed.distance} km") && quote.endsWith("Total: ₹${placed.price}"))
    }

    @Test
    fun weightThatIsNotANumberShowsErrorAndPlacesNothing() {
        val customer = Backend.newCustomer()
        launchAs(customer)
        compose.onNodeWithText("Book").performClick()
        compose.waitForText("Weight (kg)")
        // Replacement clears any prefilled weight, so the field holds only text that does not
        // parse as a number.
        compose.onNodeWithText("Weight (kg)").performTextReplacement("two")
        scrollClick("Place order")
        compose.waitForText("Invalid weight")
        // No order exists, so validation stopped the request before it reached the server.
        assertEquals(0, orders(customer).size())
    }

    @Test
    fun ordersTabListsTheCustomersOrdersAndOpensOne() {
        val customer = Backend.newCustomer()
        val first = Backend.order(customer)
        val second = Backend.order(customer)
        launchAs(customer)
        compose.onNodeWithText("Orders").performClick()
        compose.waitForText("Order #${second.id}")
        compose.onNodeWithText("Order #${first.id}").performClick()
        compose.waitForText("Status Timeline")
        compose.onNodeWithText("Order #${first.id}").assertExists()
        compose.onNodeWithText("Order #${second.id}").assertDoesNotExist()
    }

    @Test
    fun orderDetailShowsStatusDetailsTimelineAndRefreshes() {
        val customer = Backend.newCustomer()
        val order = Backend.order(customer)
        openOrder(customer, order.id)
        listOf("Delivery: Awaiting confirmation", "Mathura", "Vrindavan", "Parcel, 2 kg", "2.0 kg", "Order placed")
            .forEach { compose.onNodeWithText(it).assertExists() }
        compose.onAllNodesWithText("Pending").assertCountEquals(2) // the status badge and the timeline
        // Accepting through the admin API changes nothing on screen until Refresh reloads the
        // order.
        accept(order.id)
        scrollClick("Refresh")
        compose.waitForText("Accepted by admin")
        compose.onNodeWithText("Delivery: Confirmed").assertExists()
        compose.onAllNodesWithText("Accepted").assertCountEquals(2)
    }

    @Test
    fun payOpensCheckoutAndOnlyASignedPaymentIsVerified() {
        val customer = Backend.newCustomer()
        val order = Backend.order(customer)
        val scenario = openOrder(customer, order.id)
        // The click settles once the order is recorded as awaiting payment. The checkout then
        // reports failure, but the pending id stays set, so a later success callback can still be
        // matched to this order.
        compose.onNodeWithText("Pay Delivery").performScrollTo().clickAndSettle { PaymentState.pendingOrderId == order.id }
        compose.waitForText("Payment failed: Payment cancelled or failed.")
        assertEquals(order.id, PaymentState.pendingOrderId)
        // The server still marks the payment pending after the failed checkout.
        assertEquals("pending", Backend.getOrder(order.id, customer.access).payment_status)
        val rzpOrderId = razorpayOrderId(order.id)
        scenario.onActivity { it.onPaymentSuccess("pay_1", PaymentData(rzpOrderId, "pay_1", "0".repeat(64))) }
        compose.waitForText("Payment failed: Payment verification failed.")
        // The test requires that only a lowercase-hex HMAC-SHA256 of "gatewayOrderId|paymentId",
        // keyed with the backend's key secret, is verified. The earlier callback's signature was
        // not made that way and was refused.
        val signature = hmac(Backend.stub.paymentKeySecret, "$rzpOrderId|pay_2")
        scenario.onActivity { it.onPaymentSuccess("pay_2", PaymentData(rzpOrderId, "pay_2", signature)) }
        compose.waitForText("Payment successful!")
        assertEquals("completed", Backend.getOrder(order.id, customer.access).payment_status)
    }

    @Test
    fun liveTrackingShowsStatusPollsTheDriversPositionAndDrawsTheRoutes() {
        val customer = Backend.newCustomer()
        val order = Backend.order(customer)
        val admin = Backend.admin().access
        // An order must be accepted before it can be assigned; the first available driver and
        // vehicle are then taken.
        accept(order.id)
        val driver = Backend.call("GET", "admin/drivers/?available=true", admin).asJsonArray[0].asJsonObject
        val vehicle = Backend.call("GET", "admin/vehicles/?available=true", admin).asJsonArray[0].asJsonObject
        Backend.call("POST", "admin/orders/${order.id}/assign/", admin, mapOf("driver_id" to driver["id"].asInt, "vehicle_id" to vehicle["id"].asInt))
        val driverToken = driver["username"].asString.let { Backend.login(it, "${it}pass").access } // seed passwords
        fun driverAt(lat: Double, lng: Double) =
            Backend.call("POST", "orders/${order.id}/driver-location/", driverToken, mapOf("latitude" to lat, "longitude" to lng))
        try {
            // The first position is posted before the screen opens, so the tracking map can show
            // it on its first load.
            driverAt(27.53, 77.68)
            val scenario = openOrder(customer, order.id)
            scrollClick("Track Order")
            compose.waitForText("Live Tracking • #${order.id}")
            compose.waitForText("Status: Assigned")
            compose.waitUntil(10_000) { trackingMap(scenario, 27.53 to 77.68) != null }
            driverAt(27.55, 77.69)
            // Advances the compose clock so the screen's position poll runs again without waiting
            // in real time.
            compose.mainClock.advanceTimeBy(10_000)
            var lines = emptyList<JSONArray>() // the order's route, then the driver's route to the pickup
            compose.waitUntil(10_000) {
                lines = trackingMap(scenario, 27.55 to 77.69)?.let(::routes).orEmpty()
                // Requires both lines and a second line that starts at the new driver position, so
                // a config drawn before the move does not pass.
                lines.size == 2 && lines[1].point(0) == 27.55 to 77.69
            }
            val from = order.from_latitude to order.from_longitude
            assertEquals(listOf(from, order.to_latitude to order.to_longitude), lines[0].ends())
            // The driver's line ends at the order's pickup point.
            assertEquals(from, lines[1].ends()[1])
        } finally { // frees the driver and the vehicle for other tests
            // Pickup comes before deliver, as the order's status steps require.
            listOf("pickup", "deliver").forEach { Backend.call("POST", "driver/orders/${order.id}/$it/", driverToken, emptyMap<String, Any>()) }
        }
    }

    @Test
    fun statusChangeNotifiesAndTheNotificationOpensTheOrderOnce() {
        val customer = Backend.newCustomer()
        val order = Backend.order(customer)
        val first = launchAs(customer)
        compose.onNodeWithText("Orders").performClick()
        compose.waitForText("Order #${order.id}")
        accept(order.id)
        compose.onNodeWithText("Refresh").performClick()
        val nm = shadowOf(ApplicationProvider.getApplicationContext<AllaliaApp>().getSystemService(NotificationManager::class.java))
        // A notification is posted only after Refresh loads the changed status.
        compose.waitUntil(10_000) { nm.allNotifications.isNotEmpty() }
        // The lookup uses the order id as the notification id.
        val notification = nm.getNotification(order.id)
        assertEquals(AllaliaApp.CHANNEL_ORDERS, notification.channelId)
        assertEquals("Order #${order.id} updated", notification.extras.getString(Notification.EXTRA_TITLE))
        first.close()
        // Launching with the notification's content intent must open that order's detail directly.
        val opened = launchAs(customer, shadowOf(notification.contentIntent).savedIntent)
        compose.waitForText("Status Timeline")
        compose.onNodeWithText("Order #${order.id}").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Welcome", substring = true)
        compose.onNodeWithText("Profile").performClick()
        compose.onNodeWithText("Address").performTextReplacement("Holi Gate")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.waitForText("Address: Holi Gate") // the refreshed user
        // After going back and saving the profile, which refreshes the user, the detail must not
        // reopen. This shows the notification's intent is acted on only once.
        compose.onNodeWithText("Status Timeline").assertDoesNotExist()
        compose.onNodeWithText("Home").performClick()
        // Recreating the activity keeps its launch intent, so the order must still not open.
        opened.recreate()
        compose.waitForText("Welcome", substring = true)
        compose.onNodeWithText("Order #${order.id}").assertDoesNotExist()
    }

    private fun scrollClick(text: String, substring: Boolean = false) {
        compose.onNodeWithText(text, substring).performScrollTo().performClick()
    }

    /**
     * Launches as the customer and opens the order from the Orders tab, returning the scenario for
     * payment callbacks and map checks.
     */
    private fun openOrder(customer: AuthResponse, id: Int): ActivityScenario<MainActivity> {
        val scenario = launchAs(customer)
        compose.onNodeWithText("Orders").performClick()
        compose.waitForText("Order #$id")
        compose.onNodeWithText("Order #$id").performClick()
        compose.waitForText("Status Timeline")
        return scenario
    }

    private fun accept(id: Int) = Backend.call("POST", "admin/orders/$id/accept/", Backend.admin().access, emptyMap<String, Any>())

    /**
     * The customer's orders as the server lists them, used to count the orders that were placed.
     */
    private fun orders(customer: AuthResponse) = Backend.call("GET", "orders/", customer.access).asJsonArray

    private fun webViews(scenario: ActivityScenario<MainActivity>): List<WebView> {
        // Walks the view tree depth first and collects every WebView; a view that is not a
        // ViewGroup counts as having no children.
        fun find(v: View): List<WebView> =
            if (v is WebView) listOf(v) else (0 until ((v as? ViewGroup)?.childCount ?: 0)).flatMap { find((v as ViewGroup).getChildAt(it)) }
        var views = emptyList<WebView>()
        // onActivity runs the block on the main thread before returning, so views holds the result
        // here.
        scenario.onActivity { views = find(it.window.decorView) }
        return views
    }

    /** A map tap as the page reports it: the AndroidBridge object that OlaMapView adds. */
    private fun tapMap(scenario: ActivityScenario<MainActivity>, lat: Double, lng: Double) {
        // single() requires exactly one WebView on the screen, the booking map.
        val bridge = shadowOf(webViews(scenario).single()).getJavascriptInterface("AndroidBridge")
        // Made accessible so the reflective call works whatever the method's visibility, then
        // invoked with the tap's coordinates.
        bridge.javaClass.getMethod("onMapClick", Double::class.java, Double::class.java)
            .apply { isAccessible = true }.invoke(bridge, lat, lng)
        compose.waitForIdle()
    }

    /** The map configs last pushed to the pages (`updateMap("<json>")`). */
    private fun mapConfigs(scenario: ActivityScenario<MainActivity>): List<JSONObject> =
        webViews(scenario).mapNotNull { shadowOf(it).lastEvaluatedJavascript }.map {
            // Each script is "updateMap(" followed by a JSON string literal. JSONTokener reads
            // that literal back into the config text, which is then parsed as an object.
            JSONObject(JSONTokener(it.removePrefix("updateMap(").removeSuffix(");")).nextValue() as String)
        }

    /** The tracking map's last config when it shows the driver at [at]. */
    private fun trackingMap(scenario: ActivityScenario<MainActivity>, at: Pair<Double, Double>) = mapConfigs(scenario).firstOrNull { c ->
        val markers = c.getJSONArray("markers")
        (0 until markers.length()).map { markers.getJSONObject(it) }
            .any { it.getString("title") == "Driver" && it.getDouble("lat") to it.getDouble("lng") == at }
    }

    /** The points of each route line in a map config. */
    private fun routes(config: JSONObject) = config.getJSONArray("polylines").let { l -> (0 until l.length()).map { l.getJSONObject(it).getJSONArray("points") } }

    /**
     * Each point is a two-element array holding latitude, then longitude.
     */
    private fun JSONArray.point(i: Int) = getJSONArray(i).let { it.getDouble(0) to it.getDouble(1) }

    /**
     * The first and last points; a route of five points gives point(0) and point(4).
     */
    private fun JSONArray.ends() = listOf(point(0), point(length() - 1))

    /** The gateway order id that the backend stand-in keeps for an order's payment. */
    private fun razorpayOrderId(orderId: Int): String {
        // Reads the backend's private orders map by reflection; it is keyed by the app's order id.
        val orders = Backend.stub.javaClass.getDeclaredField("orders").apply { isAccessible = true }.get(Backend.stub) as Map<*, *>
        // The !! fails the test if the backend kept no payment record for the order.
        val order = orders[orderId]!!
        return order.javaClass.getDeclaredField("paymentOrderId").apply { isAccessible = true }.get(order) as String
    }

    private fun hmac(secret: String, data: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        // Writes each byte as two lowercase hex digits, so a SHA-256 MAC becomes 64 characters.
        return mac.doFinal(data.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    companion object {
        @BeforeClass @JvmStatic fun servers() = Backend.start()
    }
}
