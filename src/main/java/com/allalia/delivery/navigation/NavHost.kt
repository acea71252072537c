/*
 * Builds the app's two-level navigation. An outer host switches between the sign-in screens, the
 * main shell and the per-order screens, each of which takes an integer orderId. The main shell
 * runs its own inner host of bottom-bar tabs, and the tabs offered depend on the user's type.
 * Order screens are reached through callbacks handed into the shell or through a deep-link id once
 * a user is present. Both levels share one AppViewModel and one resolved map key.
 */
package com.allalia.delivery.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.allalia.delivery.data.local.SessionStore
import com.allalia.delivery.data.models.User
import com.allalia.delivery.ola.OlaMapsApi
import com.allalia.delivery.util.rememberNotificationPermissionState
import com.allalia.delivery.viewmodel.AppViewModel

@Composable
fun AllaliaNavHost(
    sessionStore: SessionStore,
    appViewModel: AppViewModel,
    deepLinkOrderId: Int? = null,
) {
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()
    val user = appViewModel.user
    // The start route is chosen from whether the view model already holds a user: a null user
    // starts at LOGIN, and any other user starts at MAIN.
    val start = if (user != null) Routes.MAIN else Routes.LOGIN
    // This resolved key is passed to the main shell and to the order detail, track and driver
    // route screens.
    val olaApiKey = OlaMapsApi.resolveApiKey(appViewModel.config?.ola_maps_api_key)
    val (_, requestNotifications) = rememberNotificationPermissionState()

    // Keyed on user, so the notification permission request runs whenever the user changes to a
    // non-null value; a null user requests nothing.
    LaunchedEffect(user) {
        if (user != null) requestNotifications()
    }
    // Keyed on both the id and the user, so a deep link that arrives before sign-in opens the
    // order once a user is set. The opened id is kept, so a later user change does not open it
    // again.
    var openedOrderId by remember { mutableStateOf<Int?>(null) }
    LaunchedEffect(deepLinkOrderId, user) {
        // Example: id 42 arrives while user is null, so this is skipped. Once a user is set, 42
        // differs from the stored null, so 42 is recorded and opened. A later user change finds 42
        // equal to openedOrderId and does nothing.
        if (user != null && deepLinkOrderId != null && deepLinkOrderId != openedOrderId) {
            openedOrderId = deepLinkOrderId
            navController.navigate(Routes.orderDetail(deepLinkOrderId))
        }
    }

    NavHost(navController, startDestination = start) {
        composable(Routes.LOGIN) {
            LoginScreen(sessionStore, appViewModel, navController)
        }
        composable(Routes.SIGNUP) {
            SignupScreen(sessionStore, appViewModel, navController)
        }
        composable(Routes.MAIN) {
            MainRoute(appViewModel, olaApiKey, scope, navController)
        }
        // Each order route declares orderId as an IntType argument, and the screen receives the
        // back stack entry holding it.
        composable(
            Routes.ORDER_DETAIL,
            arguments = listOf(navArgument("orderId") { type = NavType.IntType }),
        ) {
            OrderDetailScreen(appViewModel, olaApiKey, navController, it)
        }
        composable(
            Routes.TRACK,
            arguments = listOf(navArgument("orderId") { type = NavType.IntType }),
        ) {
            TrackScreen(olaApiKey, navController, it)
        }
        composable(
            Routes.DRIVER_ROUTE,
            arguments = listOf(navArgument("orderId") { type = NavType.IntType }),
        ) {
            DriverRouteScreen(olaApiKey, navController, it)
        }
        composable(
            Routes.ADMIN_ASSIGN,
            arguments = listOf(navArgument("orderId") { type = NavType.IntType }),
        ) {
            AdminAssignScreen(appViewModel, navController, it)
        }
    }
}

/**
 * The tab graph runs on its own controller, while the callbacks hand order navigation back to the
 * caller.
 */
@Composable
internal fun MainShell(
    user: User,
    appViewModel: AppViewModel,
    olaApiKey: String,
    onLogout: () -> Unit,
    onOrderClick: (Int) -> Unit,
    onTrack: (Int) -> Unit,
    onDriverRoute: (Int) -> Unit,
    onAdminAssign: (Int) -> Unit,
) {
    // This is a separate controller from the outer one, so switching tabs only changes the inner
    // stack.
    val tabNav = rememberNavController()
    val backStackEntry by tabNav.currentBackStackEntryAsState()
    // This is null until the tab host has an entry, and it is passed to the bottom items so they
    // can tell which route is current.
    val currentRoute = backStackEntry?.destination?.route
    // The list is rebuilt only when user_type changes. Any type other than "admin" or "driver"
    // gets the four-tab list that includes Book.
    val items = remember(user.user_type) {
        when (user.user_type) {
            "admin" -> listOf(
                BottomItem(Routes.ADMIN_TAB, "Dashboard", Icons.Default.Dashboard),
                BottomItem(Routes.ORDERS_TAB, "Orders", Icons.AutoMirrored.Filled.List),
                BottomItem(Routes.PROFILE_TAB, "Profile", Icons.Default.Person),
            )
            "driver" -> listOf(
                BottomItem(Routes.HOME_TAB, "Home", Icons.Default.Home),
                BottomItem(Routes.ORDERS_TAB, "Deliveries", Icons.AutoMirrored.Filled.List),
                BottomItem(Routes.PROFILE_TAB, "Profile", Icons.Default.Person),
            )
            else -> listOf(
                BottomItem(Routes.HOME_TAB, "Home", Icons.Default.Home),
                BottomItem(Routes.BOOK_TAB, "Book", Icons.Default.LocalShipping),
                BottomItem(Routes.ORDERS_TAB, "Orders", Icons.AutoMirrored.Filled.List),
                BottomItem(Routes.PROFILE_TAB, "Profile", Icons.Default.Person),
            )
        }
    }
    Scaffold(
        bottomBar = {
            NavigationBar {
                BottomNavItems(items, currentRoute, tabNav)
            }
        },
    ) { padding ->
        NavHost(
            tabNav,
            startDestination = if (user.user_type == "admin") Routes.ADMIN_TAB else Routes.HOME_TAB,
            modifier = Modifier.padding(padding),
        ) {
            // The tab graph receives the inner controller for moves between tabs and the outer
            // callbacks for order screens and logout.
            mainTabGraph(
                navController = tabNav,
                user = user,
                onOrderClick = onOrderClick,
                onDriverRoute = onDriverRoute,
                appViewModel = appViewModel,
                onTrack = onTrack,
                olaApiKey = olaApiKey,
                onAdminAssign = onAdminAssign,
                onLogout = onLogout,
            )
        }
    }
}
