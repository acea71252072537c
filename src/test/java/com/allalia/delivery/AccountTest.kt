/*
 * Robolectric UI tests of sign-in, sign-up, sign-out, token refresh, profile saving and the
 * notification permission request. Each test launches MainActivity through launchAs, with either
 * null or an AuthResponse to start from. The servers are started once per class by Backend.start.
 * The tests drive the screens and then check both what is shown and what SessionStore holds. The
 * session lives in the application context and is shared between launches, so a test that signs in
 * clears it before the next launch.
 */
package com.allalia.delivery

import android.Manifest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.allalia.delivery.data.local.SessionStore
import com.allalia.delivery.data.models.AuthResponse
import com.allalia.delivery.data.models.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AccountTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so every read builds a new SessionStore over the application context and reports
     * what the app has stored at that moment.
     */
    private val session get() = SessionStore(ApplicationProvider.getApplicationContext())

    /**
     * By default the click waits until a user is stored. Callers that expect sign-in to fail pass
     * a condition that is already true, so the click does not wait for a session that never comes.
     */
    private fun signIn(username: String, password: String, settled: () -> Boolean = { session.user != null }) {
        compose.onNodeWithText("Username").performTextInput(username)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNode(hasText("Sign in") and hasClickAction()).clickAndSettle(settled)
    }

    @Test
    fun signInShowsTheTabsOfEachRole() {
        val customer = Backend.newCustomer()
        // Each role is checked in its own launch, together with the tab labels it must show. The
        // customer account is created fresh, while the admin and driver accounts already exist on
        // the server.
        listOf(
            Triple("admin", "admin123", listOf("Dashboard", "Orders", "Profile")),
            Triple("driver1", "driver1pass", listOf("Home", "Deliveries", "Profile")),
            Triple(customer.user.username, "secret1", listOf("Home", "Book", "Orders", "Profile")),
        ).forEach { (name, password, tabs) ->
            launchAs(null).use {
                signIn(name, password)
                compose.waitForText("Profile")
                tabs.forEach { compose.onNodeWithText(it).assertExists() }
                assertEquals(name, session.user?.username)
            }
            // Clearing after each role keeps the next launch from starting signed in as the
            // previous user.
            session.clear()
        }
    }

    @Test
    fun wrongPasswordShowsTheServersErrorAndStaysOnSignIn() {
        launchAs(null)
        // The settle condition is already true because a wrong password stores no session to wait
        // for.
        signIn("admin", "wrong") { true }
        compose.waitForText("Invalid username or password.")
        compose.onNodeWithText("New here? Create an account").assertExists()
        // A null token shows that the failed attempt stored nothing.
        assertNull(session.getToken())
    }

    @Test
    fun signUpCreatesACustomerAndSignsIn() {
        // The nanoTime suffix makes a clash with accounts left by earlier runs unlikely; taking it
        // modulo 100000 keeps the suffix to at most five digits.
        val name = "newcomer${System.nanoTime() % 100000}"
        launchAs(null)
        compose.onNodeWithText("New here? Create an account").performClick()
        compose.onNodeWithText("Username").performTextInput(name)
        compose.onNodeWithText("Email").performTextInput("$name@test")
        compose.onNodeWithText("Phone number").performTextInput("900001111")
        compose.onNodeWithText("Password").performTextInput("pw12345")
        compose.onNodeWithText("Sign up").clickAndSettle { session.user != null }
        compose.waitForText("Welcome, $name")
        // Logging in directly against the backend confirms that the account exists with the typed
        // password and was given the customer role.
        assertEquals("customer", Backend.login(name, "pw12345").user.user_type)
    }

    @Test
    fun signOutClearsTheSessionAndReturnsToSignIn() {
        launchAs(Backend.newCustomer())
        compose.onNodeWithText("Profile").performClick()
        compose.onNodeWithText("Logout").performScrollTo().performClick()
        compose.waitForText("New here? Create an account")
        assertNull(session.getToken())
        assertNull(session.user)
        // A fresh launch after logout must still land on sign-in, which shows the cleared session
        // was persisted and not only dropped from memory.
        launchAs(null)
        compose.waitForText("New here? Create an account")
    }

    @Test
    fun staleAccessTokenIsRefreshedOnceAndSaved() {
        val customer = Backend.newCustomer()
        val order = Backend.order(customer)
        // The access token is not one the server issued, but the refresh token is real, so the
        // first orders call must fail, refresh and then succeed.
        launchAs(AuthResponse("stale-token", customer.refresh, customer.user))
        compose.onNodeWithText("Orders").performClick()
        compose.waitForText("Order #${order.id}")
        val saved = session.getToken()!!
        assertNotEquals("stale-token", saved)
        // The saved token must differ from the bad one and be accepted by auth/me/ for the same
        // user, which shows the refreshed token was stored.
        assertEquals(customer.user.id, Backend.get<User>("GET", "auth/me/", saved).id)
    }

    @Test
    fun unknownRefreshTokenLeavesTheCallFailed() {
        val customer = Backend.newCustomer()
        launchAs(AuthResponse("stale-token", "unknown-refresh", customer.user))
        compose.onNodeWithText("Orders").performClick()
        compose.waitForText("Could not load orders.")
        // A refresh that fails leaves the stored token unchanged and the orders call failed, so
        // the screen shows its load error.
        assertEquals("stale-token", session.getToken())
    }

    @Test
    fun profileShowsSupportAndSavesPhoneAndAddressWithAStaleToken() {
        val customer = Backend.newCustomer()
        launchAs(AuthResponse("stale-token", customer.refresh, customer.user))
        compose.onNodeWithText("Profile").performClick()
        // Both support lines come from the app config that the server returns.
        compose.waitForText("Email: support@allalia.test")
        compose.onNodeWithText("Phone: +919876500000").assertExists()
        compose.onNodeWithText("Phone number").performTextReplacement("9811122233")
        compose.onNodeWithText("Address").performTextReplacement("12 Holi Gate, Mathura")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // Waiting for the read-only card line, not the edit field, shows that the screen received
        // a refreshed user after the save.
        compose.waitForText("Address: 12 Holi Gate, Mathura")
        val stored = Backend.get<User>("GET", "auth/me/", session.getToken())
        assertEquals("9811122233", stored.phone_number)
        // The stored session user is updated as well, so the new address survives beyond this
        // screen.
        assertEquals("12 Holi Gate, Mathura", session.user?.address)
    }

    @Test
    fun notificationPermissionIsAskedAfterSignIn() {
        launchAs(Backend.newCustomer()).onActivity { activity ->
            compose.waitForIdle()
            // lastRequestedPermission is null when nothing was requested; orEmpty turns that into
            // an empty array, so the assertion fails instead of throwing.
            val asked = shadowOf(activity).lastRequestedPermission?.requestedPermissions.orEmpty()
            assertTrue(Manifest.permission.POST_NOTIFICATIONS in asked)
        }
    }

    companion object {
        /**
         * Starts the backend once for the class, before any test launches an activity.
         */
        @BeforeClass @JvmStatic fun servers() = Backend.start()
    }
}
