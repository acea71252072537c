package com.allalia.delivery

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun withoutSessionShowsSignInAndCreatesChannels() {
        launchAs(null)
        compose.onNodeWithText("New here? Create an account").assertExists()
        val nm = ApplicationProvider.getApplicationContext<AllaliaApp>().getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(AllaliaApp.CHANNEL_ORDERS))
        assertNotNull(nm.getNotificationChannel(AllaliaApp.CHANNEL_LOCATION))
    }

    @Test
    fun savedSessionShowsTabsAndConfig() {
        val customer = Backend.newCustomer()
        launchAs(customer)
        compose.waitForText("Mathura city and Vrindavan")
        listOf("Home", "Book", "Orders", "Profile").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Welcome, ${customer.user.username}").assertExists()
    }

    companion object {
        /**
         * Runs before any test, so the app's first API call already sees the stub URLs.
         */
        @BeforeClass @JvmStatic fun servers() = Backend.start()
    }
}
