/*
 * Robolectric UI tests of the driver and admin screens: the driver home, pickup and delivery,
 * location sharing from the route screen, and the admin dashboard, detail and assign screens. Each
 * test instance creates its own customer and uses the admin session to place orders through
 * Backend. Orders are moved along with admin and driver API calls before or while the UI is
 * driven. Drivers and vehicles are shared between tests, so every order given to a driver is
 * recorded in assigned and delivered after each test, which frees them again. inCard finds a label
 * inside one order's card by scrolling the screen's list to it.
 */
package com.allalia.delivery

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.allalia.delivery.data.models.AuthResponse
import com.allalia.delivery.data.models.DriverLocationResponse
import com.allalia.delivery.data.models.Order
import com.allalia.delivery.data.models.User
import com.allalia.delivery.data.models.Vehicle
import com.allalia.delivery.service.DriverLocationService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class DriverAdminJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<AllaliaApp>()
    private val admin = Backend.admin()
    /**
     * JUnit creates one instance per test, so every test gets a new customer and its orders never
     * mix with another test's.
     */
    private val customer = Backend.newCustomer()
    private val assigned = mutableListOf<Pair<Int, AuthResponse>>()

    /**
     * Delivering frees the driver and vehicle; deliver skips steps an order is already past, so
     * orders a test finished itself are not moved again.
     */
    @After fun freeDrivers() = assigned.forEach { (id, driver) -> deliver(id, driver) }

    @Test
    fun driverHomeListsActiveAndCompletedAndRefreshesOpensAndRoutes() {
        val done = order(accept = true)
        val driver = assign(done.id)
        // The delivered order gives this driver a completed entry and no active one.
        deliver(done.id, driver)
        launchAs(driver)
        compose.waitForText("No active deliveries right now.")
        compose.onNodeWithText("Active deliveries (0)").assertExists()
        // The expected count comes from the server, since the same driver may have completed
        // orders in other tests.
        val completed = Backend.get<Array<Order>>("GET", "orders/", driver.access).count { it.status == "delivered" }
        compose.onNodeWithText("Recently completed ($completed)").assertExists()
        show(done.id)

        val active = order(accept = true)
        // The order is assigned to the same driver after the screen loaded, so it appears only
        // after Refresh.
        assign(active.id, driver.user.id)
        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.waitForText("Active deliveries (1)")
        inCard(active.id, "Open").performClick()
        compose.waitForText("Confirm Pickup")
        compose.onNodeWithContentDescription("Back").performClick()
        inCard(active.id, "Route").performClick()
        compose.waitForText("Route • Order #${active.id}")
    }

    @Test
    fun driverConfirmsPickupThenDeliveryInOrderDetail() {
        val o = order(accept = true)
        launchAs(assign(o.id))
        inCard(o.id, "Open").performClick()
        compose.waitForText("Delivery: Driver assigned")
        tap("Confirm Pickup")
        compose.waitForText("Delivery: On the way")
        assertEquals("picked_up", status(o.id))
        tap("Confirm Delivery")
        compose.waitForText("Delivery: Delivered")
        assertEquals("delivered", status(o.id))
    }

    @Test
    fun driverRouteAsksForLocationThenSharesEachFixWhileOpen() {
        val o = order(accept = true)
        launchAs(assign(o.id))
        inCard(o.id, "Route").performClick()
        compose.waitForText("Allow location")
        // No service has started before the permission is granted.
        assertNull(shadowOf(app).peekNextStartedService())

        // The permissions are granted before the click, so the app's request finds them granted.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        compose.onNodeWithText("Allow location").performClick()
        compose.waitForText("Live location is being shared", substring = true)
        val started = shadowOf(app).nextStartedService
        assertEquals(DriverLocationService::class.java.name, started.component?.className)
        // Robolectric records started services without running them: run the one the app started.
        val service = Robolectric.buildService(DriverLocationService::class.java, started).create().startCommand(0, 1)
        // The running service must be in the foreground with a notification on the location
        // channel.
        assertEquals(AllaliaApp.CHANNEL_LOCATION, shadowOf(service.get()).lastForegroundNotification.channelId)

        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        for (lat in listOf(27.51, 27.55)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)) // the request's interval
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = 77.69; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // Idling the main looper delivers the simulated fix to the app's listener.
            shadowOf(Looper.getMainLooper()).idle()
            // Each fix must reach the server; the latitude read back there matches 27.51 first and
            // then 27.55.
            compose.waitUntil(10_000) { sharedLatitude(o.id) == lat }
        }

        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Active deliveries (1)")
        // Leaving the route screen stops the service that sharing had started.
        assertEquals(DriverLocationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
    }

    @Test
    fun driverRouteLeftBeforeAnyFixStopsAskingForOne() {
        val o = order(accept = true)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        launchAs(assign(o.id))
        inCard(o.id, "Route").performClick()
        compose.waitForText("Live location is being shared", substring = true)
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        assertEquals(1, gps.getLocationRequests(LocationManager.GPS_PROVIDER).size) // the screen's wait for a fresh fix
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Active deliveries (1)")
        // Leaving before any fix arrives must remove the screen's pending location request.
        assertEquals(0, gps.getLocationRequests(LocationManager.GPS_PROVIDER).size)
    }

    @Test
    fun adminDashboardSortsByStatusAcceptsRejectsOpensAssignsAndRefreshes() {
        // A finished order, so the Completed tab has something to show.
        val done = order(accept = true).also { deliver(it.id, assign(it.id)) }
        val toAccept = order()
        val toReject = order()
        launchAs(admin)
        compose.waitForText("Order #${toReject.id}")
        val fresh = order()
        compose.onNodeWithText("Refresh").performClick()
        // An order placed after the dashboard loaded appears only after Refresh.
        compose.waitForText("Order #${fresh.id}")

        inCard(toAccept.id, "Accept").performClick()
        // Waits both for the server status and for the card to leave the list currently shown.
        compose.waitUntil(10_000) { status(toAccept.id) == "accepted" && gone(toAccept.id) }
        inCard(toReject.id, "Reject").performClick()
        compose.waitUntil(10_000) { status(toReject.id) == "rejected" && gone(toReject.id) }

        inCard(fresh.id, "Open").performClick()
        compose.waitForText("Delivery: Awaiting confirmation")
        compose.onNodeWithContentDescription("Back").performClick()

        // Each tab must list an order of its status. Active is clicked last, so it stays selected
        // for the assign step below.
        for ((tab, o) in listOf("Completed" to done, "Rejected" to toReject, "Active" to toAccept)) {
            compose.waitForText(tab)
            compose.onNodeWithText(tab).performClick()
            show(o.id)
        }
        inCard(toAccept.id, "Open").assertIsDisplayed()
        inCard(toAccept.id, "Assign").performClick()
        compose.waitForText("Assign Order #${toAccept.id}")
    }

    @Test
    fun adminAssignsAvailableDriverAndVehicle() {
        val o = order(accept = true)
        val driver = Backend.get<Array<User>>("GET", "admin/drivers/?available=true", admin.access).first()
        val vehicle = Backend.get<Array<Vehicle>>("GET", "admin/vehicles/?available=true", admin.access).first()
        openAssign(o.id)
        // The button must stay disabled until both a driver and a vehicle are selected.
        val button = compose.onNodeWithText("Assign and queue to driver").performScrollTo().assertIsNotEnabled()
        tap(driver.username)
        tap(vehicle.name)
        button.performScrollTo().assertIsEnabled().clickAndSettle { status(o.id) == "assigned" }
        compose.waitForText("Admin Dashboard")
        // Recorded so the @After method delivers the order and frees the driver.
        assigned += o.id to Backend.login(driver.username, "${driver.username}pass")
        val after = Backend.getOrder(o.id, admin.access)
        assertEquals(listOf("assigned", driver.username, vehicle.name), listOf(after.status, after.driver_name, after.vehicle_name))
    }

    @Test
    fun adminAssignWithAllDriversBusyShowsEmptyListsAndDisabledButton() {
        // Assigns one accepted order to each available driver until none is left. The test then
        // expects no vehicle to be left either.
        repeat(Backend.get<Array<User>>("GET", "admin/drivers/?available=true", admin.access).size) { assign(order(accept = true).id) }
        openAssign(order(accept = true).id)
        compose.onNodeWithText("No available drivers.").assertExists()
        compose.onNodeWithText("No available vehicles.").assertExists()
        compose.onNodeWithText("Assign and queue to driver").assertIsNotEnabled()
    }

    @Test
    fun adminAcceptsAndRejectsFromOrderDetail() {
        val toAccept = order()
        val toReject = order()
        launchAs(admin)
        for ((o, action) in listOf(toAccept to "Accept", toReject to "Reject")) {
            inCard(o.id, "Open").performClick()
            compose.waitForText("Delivery: Awaiting confirmation")
            tap(action)
            compose.waitForText("${action}ed") // the status badge: Accepted, Rejected
            // lowercase() plus "ed" turns Accept and Reject into "accepted" and "rejected", the
            // status strings the server reports.
            assertEquals("${action.lowercase()}ed", status(o.id))
            compose.onNodeWithContentDescription("Back").performClick()
        }
    }

    private fun post(path: String, auth: AuthResponse) = Backend.call("POST", path, auth.access, emptyMap<String, Any>())

    /**
     * Accepting at creation lets the order be assigned straight away.
     */
    private fun order(accept: Boolean = false): Order =
        Backend.order(customer).also { if (accept) post("admin/orders/${it.id}/accept/", admin) }

    private fun status(id: Int) = Backend.getOrder(id, admin.access).status

    /** Assigns the order to a free driver (the given one if any) and vehicle; @After delivers it. */
    private fun assign(id: Int, driverId: Int? = null): AuthResponse {
        // first throws when no available driver matches, which fails the test; with a driverId,
        // only that driver is accepted.
        val d = Backend.get<Array<User>>("GET", "admin/drivers/?available=true", admin.access).first { driverId == null || it.id == driverId }
        val v = Backend.get<Array<Vehicle>>("GET", "admin/vehicles/?available=true", admin.access).first()
        Backend.call("POST", "admin/orders/$id/assign/", admin.access, mapOf("driver_id" to d.id, "vehicle_id" to v.id))
        // Logs in as the chosen driver and records the order so the @After method delivers it.
        return Backend.login(d.username, "${d.username}pass").also { assigned += id to it }
    }

    private fun deliver(id: Int, driver: AuthResponse) {
        // Each step runs only when the order is at the status just before it. An assigned order
        // goes through pickup and delivery, a picked-up one only through delivery, and a delivered
        // one is left as is.
        if (Backend.getOrder(id, driver.access).status == "assigned") post("driver/orders/$id/pickup/", driver)
        if (Backend.getOrder(id, driver.access).status == "picked_up") post("driver/orders/$id/deliver/", driver)
    }

    private fun openAssign(id: Int) {
        launchAs(admin)
        compose.waitForText("Active")
        compose.onNodeWithText("Active").performClick()
        inCard(id, "Assign").performClick()
        compose.waitForText("Select driver")
    }

    /**
     * Under the compose test rule the app's coroutine goes on on the HTTP client's thread once a call
     * returns (on Android, on the main thread), so navigating after it must pass the lifecycle's
     * main-thread check.
     */
    private fun sharedLatitude(id: Int) =
        runCatching { Backend.get<DriverLocationResponse>("GET", "orders/$id/driver-location/", admin.access).latitude }.getOrNull()

    /** A button or text in the card of order [id], scrolled into view in the screen's list. */
    private fun inCard(id: Int, label: String): SemanticsNodeInteraction {
        // Matches a node showing the label whose parent also has a child showing the order's
        // title, which keeps the match inside that order's card.
        val matcher = hasText(label) and hasParent(hasAnyChild(hasText("Order #$id")))
        // Waits until a scrollable list is on screen before scrolling it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        // Scrolls the first scrollable container until a matching node is composed, since lazy
        // lists do not compose cards that are off screen.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)
        return compose.onNode(matcher)
    }

    private fun show(id: Int) = inCard(id, "Order #$id").assertExists()

    /** Clicks the text's node after scrolling it into view, as a user would. */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * True when no node shows the order's title, so its card has left the list.
     */
    private fun gone(id: Int) = compose.onAllNodes(hasText("Order #$id")).fetchSemanticsNodes().isEmpty()

    companion object {
        @BeforeClass @JvmStatic fun servers() = Backend.start()
    }
}
