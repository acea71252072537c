package com.allalia.delivery.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.allalia.delivery.ui.tracking.TrackOrderScreen
import com.allalia.delivery.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope

/** The signed-in shell with its tabs; the outer graph's screens are reached through callbacks. */
@Composable
fun MainRoute(appViewModel: AppViewModel, olaApiKey: String, scope: CoroutineScope, navController: NavHostController) {
    val user = appViewModel.user ?: return
    MainShell(
        user = user,
        appViewModel = appViewModel,
        olaApiKey = olaApiKey,
        onLogout = {
            appViewModel.logout()
            navController.navigate(Routes.LOGIN) { popUpTo(Routes.MAIN) { inclusive = true } }
        },
        onOrderClick = { navController.navigate(Routes.orderDetail(it)) },
        onTrack = { navController.navigate(Routes.track(it)) },
        onDriverRoute = { navController.navigate(Routes.driverRoute(it)) },
        onAdminAssign = { navController.navigate(Routes.adminAssign(it)) },
    )
}

private fun NavBackStackEntry.orderId(): Int = arguments?.getInt("orderId") ?: 0

@Composable
fun OrderDetailScreen(appViewModel: AppViewModel, olaApiKey: String, navController: NavHostController, entry: NavBackStackEntry) {
    com.allalia.delivery.ui.orders.OrderDetailScreen(
        orderId = entry.orderId(),
        appViewModel = appViewModel,
        olaApiKey = olaApiKey,
        onBack = { navController.popBackStack() },
        onTrack = { navController.navigate(Routes.track(it)) },
        onDriverRoute = { navController.navigate(Routes.driverRoute(it)) },
        onAdminAssign = { navController.navigate(Routes.adminAssign(it)) },
    )
}

@Composable
fun TrackScreen(olaApiKey: String, navController: NavHostController, entry: NavBackStackEntry) {
    TrackOrderScreen(entry.orderId(), olaApiKey, onBack = { navController.popBackStack() })
}

@Composable
fun DriverRouteScreen(olaApiKey: String, navController: NavHostController, entry: NavBackStackEntry) {
    com.allalia.delivery.ui.driver.DriverRouteScreen(entry.orderId(), olaApiKey, onBack = { navController.popBackStack() })
}

@Composable
fun AdminAssignScreen(appViewModel: AppViewModel, navController: NavHostController, entry: NavBackStackEntry) {
    com.allalia.delivery.ui.admin.AdminAssignScreen(
        orderId = entry.orderId(),
        appViewModel = appViewModel,
        onBack = { navController.popBackStack() },
        onAssigned = { navController.popBackStack() },
    )
}
